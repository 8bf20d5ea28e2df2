package cn.drateria.edao.doctor.application;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;

import com.android.volley.ext.tools.BitmapTools;
import com.android.volley.ext.tools.HttpTools;
import com.google.gson.Gson;
import com.nigel.library.util.ScreenManager;
import com.nigel.library.widget.dialog.progress.SpotsDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the app's screens: the shared tools, the activity stack and the top bar of
 * layout/view_top_tab.xml. Subclasses make their own analytics calls.
 */
public class ParentActivity extends FragmentActivity {

    public MainApplication mainApplication;
    public HttpTools httpTools;
    public BitmapTools bitmapTools;
    public Gson gson;
    public SpotsDialog spotsDialog;
    public Activity activity;

    private View returnBtn;
    private TextView titleText;
    private TextView commitBtn;
    private ImageView imageBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        mainApplication = (MainApplication) getApplication();
        httpTools = new HttpTools(this);
        bitmapTools = new BitmapTools(this);
        gson = new Gson();
        spotsDialog = new SpotsDialog(this);
        ScreenManager.getScreenManager().pushActivity(this);
    }

    /**
     * Binds the top bar of the content view just set. The return button closes the screen
     * until a subclass sets its own click.
     */
    public void initTop(final Activity activity) {
        returnBtn = activity.findViewById(R.id.top_tab_return_btn);
        titleText = (TextView) activity.findViewById(R.id.top_tab_title);
        commitBtn = (TextView) activity.findViewById(R.id.top_tab_commit_btn);
        imageBtn = (ImageView) activity.findViewById(R.id.top_tab_image_btn);
        returnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScreenManager.getScreenManager().popActivity(activity);
            }
        });
    }

    public TextView getTitleText() {
        return titleText;
    }

    public TextView getCommitBtn() {
        return commitBtn;
    }

    public ImageView getImageBtn() {
        return imageBtn;
    }

    public View getreReturnBtn() {
        return returnBtn;
    }

    /**
     * Splits the server envelope {"code": .., "content": ..} into {code, content}; content is
     * read as text, so an object or array comes back as its JSON.
     */
    public static String[] parseJsonContent(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        return new String[]{object.getString("code"), object.getString("content")};
    }

    /**
     * Height of the system status bar in pixels, 0 when the platform does not name one.
     */
    public static int getStatusBarHeight(Activity activity) {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }
}
