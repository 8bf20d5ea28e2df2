/*
 * Binds user appraisals to rows showing the author's avatar, nickname, a rating tag, the
 * appraisal's creation time and its comment text. getView inflates a row layout only when no
 * recycled view is passed in. It then looks up every child view again, stores them in fields
 * shared across calls, and fills them from the model at that position. One BitmapTools instance,
 * made in the constructor, loads all avatars.
 */
package cn.drateria.edao.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.model.AppraiseModel;

import com.android.volley.ext.tools.BitmapTools;
import com.nigel.library.util.DateFormatUtil;
import com.nigel.library.widget.CircleImageView;

import java.text.ParseException;
import java.util.List;

public class UserEvalutionListAdapter extends BaseAdapter {

    private Context context;
    private List<AppraiseModel> list;
    private LayoutInflater layoutInflater;
    private BitmapTools bitmapTools;

    /**
     * Scratch references overwritten on every getView call. They point at the children of
     * whichever row was bound last.
     */
    private CircleImageView userHeader;
    private TextView userName;
    private TextView tag;
    private TextView answerTime;
    private TextView problemDescription;

    public UserEvalutionListAdapter(Context context, List<AppraiseModel> list) {
        this.context = context;
        this.list = list;
        layoutInflater = LayoutInflater.from(context);
        bitmapTools = new BitmapTools(context);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.user_evaluation_list_item, null);
        }
        userHeader = (CircleImageView) convertView.findViewById(R.id.user_header);
        userName = (TextView) convertView.findViewById(R.id.user_name);
        tag = (TextView) convertView.findViewById(R.id.tag);
        answerTime = (TextView) convertView.findViewById(R.id.answer_time);
        problemDescription = (TextView) convertView.findViewById(R.id.problem_description);
        AppraiseModel appraiseModel = list.get(position);
        // The avatar address is the fixed base followed by the model's portrait value, and the
        // mipmap resource is passed as the default image.
        bitmapTools.display(userHeader, "http://avatar-store.example/" + appraiseModel.getPortrait(), R.mipmap.img_default_avata);
        userName.setText(appraiseModel.getNickname());
        // Ratings 1, 2 and 3 each get their own label and background. Any other value, including 0
        // or a negative number, is shown exactly like 3.
        int state = appraiseModel.getNum();
        if (state == 1) {
            tag.setText("不满意");
            tag.setBackgroundResource(R.drawable.bg_evalution_bad);
        } else if (state == 2) {
            tag.setText("一般");
            tag.setBackgroundResource(R.drawable.bg_evalution_nomel);
        } else if (state == 3) {
            tag.setText("满意");
            tag.setBackgroundResource(R.drawable.bg_evalution_good);
        } else {
            tag.setText("满意");
            tag.setBackgroundResource(R.drawable.bg_evalution_good);
        }

        try {
            // If the creation time cannot be parsed, the raw string is shown instead of the
            // formatted one.
            answerTime.setText(DateFormatUtil.getApartNow(appraiseModel.getCreateTime()));
        } catch (ParseException e) {
            e.printStackTrace();
            answerTime.setText(appraiseModel.getCreateTime());
        }

        problemDescription.setText(appraiseModel.getComment());


        return convertView;
    }
}
