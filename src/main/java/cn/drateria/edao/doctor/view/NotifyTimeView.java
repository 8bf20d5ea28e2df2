/*
 * Shows two checkboxes, one to notify the user and one to notify the patient. Each label turns
 * notify_time_text_color when checked and gray when unchecked.
 */
package cn.drateria.edao.doctor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import cn.drateria.edao.doctor.R;

public class NotifyTimeView extends LinearLayout implements CompoundButton.OnCheckedChangeListener{
    private float notifyTime=24;
    private CheckBox notifyMe,notifyPatient;
    public NotifyTimeView(Context context) {
        super(context);
        init();
    }
    public NotifyTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NotifyTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    private void init(){
        inflate(getContext(),R.layout.view_select_notify_time,this);
        // Setting any click listener, even an empty one, makes the parent clickable, so taps on it
        // are consumed here instead of passing to views behind it.
        findViewById(R.id.notify_parent).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
       notifyMe=(CheckBox)findViewById(R.id.notify_notifyme);
        notifyPatient=(CheckBox)findViewById(R.id.anotify_notifypatient);

        // Colors change only in response to toggles, not when the view is first built.
        notifyMe.setOnCheckedChangeListener(this);
        notifyPatient.setOnCheckedChangeListener(this);
    }

 @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

     // One listener serves both boxes, so the source is identified by view id, and any other id
     // changes nothing.
     if(R.id.notify_notifyme==buttonView.getId()) {
         if (isChecked) {
             notifyMe.setTextColor(getResources().getColor(R.color.notify_time_text_color));
         } else {
             notifyMe.setTextColor(getResources().getColor(R.color.gray));
         }

     }else if(R.id.anotify_notifypatient==buttonView.getId()) {
         if (isChecked) {
             notifyPatient.setTextColor(getResources().getColor(R.color.notify_time_text_color));
         } else {
             notifyPatient.setTextColor(getResources().getColor(R.color.gray));
         }
     }
    }
}
