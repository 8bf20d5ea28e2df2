/*
 * Shows a one-to-one chat session with a patient and lets the doctor send text, voice, images and
 * several kinds of structured messages. The fragment arguments fix the session and the peer, and
 * an optional consultation model seeds the list with its opening messages before onCreateView
 * appends the locally stored history; a broadcast receiver then appends incoming messages for the
 * same session. Outgoing messages follow one order: buildSendModel adds the row to the shared
 * list, redraws and saves it locally, and sendMsg then posts it to the server. Images and voice
 * are first uploaded and pushed only once the upload returns a key. Pull-to-refresh loads older
 * pages on a worker thread and merges them on the main thread, while the isLast flag, kept by the
 * scroll listener, decides whether new rows scroll the list to the bottom.
 */
package cn.drateria.edao.doctor.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.activity.AddCodeActivity;
import cn.drateria.edao.doctor.activity.ChatActivity;
import cn.drateria.edao.doctor.activity.ChatOnlyActivity;
import cn.drateria.edao.doctor.activity.DiagnoseTimeActivity;
import cn.drateria.edao.doctor.activity.FastReplyActivity;
import cn.drateria.edao.doctor.activity.PublishedDocActivity;
import cn.drateria.edao.doctor.activity.VisitPlanActivity;
import cn.drateria.edao.doctor.adapter.MainWorkAdapter;
import cn.drateria.edao.doctor.adapter.ChatAdapter;
import cn.drateria.edao.doctor.application.MainApplication;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.application.ParentFragment;
import cn.drateria.edao.doctor.constants.ChatContentType;
import cn.drateria.edao.doctor.constants.keeper.RecoderConstants;
import cn.drateria.edao.doctor.db.SingleChatKeeper;
import cn.drateria.edao.doctor.dialog.CloseChatDialog;
import cn.drateria.edao.doctor.model.ChatModel;
import cn.drateria.edao.doctor.model.DiagnoseMessageModel;
import cn.drateria.edao.doctor.model.DiagnoseModel;
import cn.drateria.edao.doctor.model.DocModel;
import cn.drateria.edao.doctor.model.FastReplyModel;
import cn.drateria.edao.doctor.model.MessageContainerModel;
import cn.drateria.edao.doctor.model.VisitPlanModel;
import cn.drateria.edao.doctor.service.PushService;
import cn.drateria.edao.doctor.util.upload.UpdataEntity;
import cn.drateria.edao.doctor.util.upload.UploadCallback;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.android.volley.ext.tools.HttpTools;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.PhoneMsgUtil;
import com.nigel.library.util.SoundsUtil;
import com.nigel.library.util.ToolsUtil;
import com.nigel.library.widget.RecodingView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Implements ImageResult so the host activity's photo dialog can hand a picked or captured image
 * back through onResult, which sends it like any other message.
 */
public class ChatOnlyFragment extends ParentFragment implements
        ImageResult {

    /**
     * Patient id, passed only to the invite-code screen so it can build a code for this patient.
     */
    private String userId;
    /**
     * Session id that keys the local history queries, the read marking, the server push and the
     * filter on incoming broadcasts.
     */
    private String session;
    private String nickName;
    private String portrait;
    /**
     * Account token read once in onCreate and reused as the request header for pushes and as the
     * credential for uploads.
     */
    private String token;

    /**
     * Created and registered in onCreate and unregistered in onDestroy, so its lifetime matches
     * the fragment's.
     */
    private ReciveMessageBroadCast broadCast;

    private ArrayList<Object> datas = new ArrayList<>();
    private ListView chartContent;
    private RecodingView recodeStateView;
    private ImageView recoderbutton;
    private TextView recodeChart;
    private View parentEdit;
    private View btnChart;
    private EditText editChart;
    private GridView inputType;
    private ImageView addBtn;
    private TextView changeBtn;

    private InputMethodManager inputMethodManager;
    private PullToRefreshListView refreshListView;
    private String recoderUrl;
    private SoundsUtil soundsUtil;

    /**
     * Request codes: each pairs a grid item that starts an activity with the branch of
     * onActivityResult that turns that activity's result into a chat message.
     */
    private final int fastReplay = 1001, publishedDoc = 1002, visitPlan = 1003, diagnoseTime = 1004, addcode = 1005;
    private ChatAdapter adapter;

    private SingleChatKeeper keeper;


    /**
     * Wall-clock time of the last press on the voice button; the release time minus this gives the
     * recording length in seconds.
     */
    private long touchdownTime;
    /**
     * Absolute vertical distance in pixels between the press point and the finger, reset to 0 on
     * each press so a tap with no drag counts as no movement.
     */
    private int nowY;
    /**
     * Y coordinate of the press, the reference point for nowY.
     */
    private int oldY;

    /**
     * Backing list shared with ChatAdapter by reference: sends and broadcasts append to it,
     * refreshes insert into it, and each change is followed by notifyDataSetChanged on the main
     * thread.
     */
    private List<MessageContainerModel> list = new ArrayList<>();
    //加载页数
    int page = 1;

    //是否在最底部
    private boolean isLast = true;
    /**
     * Non-null puts the fragment in consultation mode: it seeds the opening messages, adds the
     * close-chat grid item and changes which loader the refresh uses.
     */
    private DiagnoseModel diagnoseModel;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Registers this fragment as the image callback with whichever of the two host activity
        // types holds it; under any other host no image results are delivered.
        if (getActivity() instanceof ChatActivity) {
            ((ChatActivity) getActivity()).setCallback(this);
        } else if (getActivity() instanceof ChatOnlyActivity) {
            ((ChatOnlyActivity) getActivity()).setCallback(this);
        }

        // The arguments must be present, since their keys are read without a null check.
        Bundle bundle = getArguments();

        userId = bundle.getString("user");
        session = bundle.getString("session");
        nickName = bundle.getString("nickName");
        portrait = bundle.getString("portrait");

        //问诊
        diagnoseModel = bundle.getParcelable("model");

        // Each opening consultation message is wrapped in a container stamped with the
        // consultation's creation time and given item tag 2, the tag the receiver gives incoming
        // messages, while locally sent messages use 1.
        if (diagnoseModel != null) {
            LogUtil.error("diagnoseModel not null");

            List<DiagnoseMessageModel> models = diagnoseModel.getInitMessage();
            for (int i = 0; i < models.size(); i++) {
                DiagnoseMessageModel messageModel = models.get(i);
                MessageContainerModel containerModel = new MessageContainerModel();
                containerModel.setTime(diagnoseModel.getCreateTime());
                ChatModel chatModel = new ChatModel();
                chatModel.setType(messageModel.getType());
                chatModel.setTime(messageModel.getTime());
                chatModel.setContent(messageModel.getContent());
                chatModel.setItemTag(2);
                containerModel.setContent(chatModel);

                list.add(containerModel);
            }
        }


        //注册广播
        broadCast = new ReciveMessageBroadCast();
        // The receiver is registered with PushService.MSG_PERMISSION as the required permission,
        // so only senders holding that permission can deliver messages to it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("receive_msg_doc");
        getActivity().registerReceiver(broadCast, filter, PushService.MSG_PERMISSION, null);

        keeper = new SingleChatKeeper(getActivity());

        //设置已读
        new Thread(new Runnable() {
            @Override
            public void run() {
                keeper.updateRead(session);
            }
        }).start();


        token = ((MainApplication) getActivity().getApplication()).getAccount().getToken();

    }

    /**
     * Hides the grid and opens the close dialog; on success it hides the input bar and grid so
     * nothing more can be sent. It is reached only from grid item 7, which initInputType adds only
     * when diagnoseModel is set, so getSessionid always has a model to call.
     */
    public void closeChat() {
        inputType.setVisibility(View.GONE);
        CloseChatDialog closeChatDialog = new CloseChatDialog(getActivity());
        closeChatDialog.setCallback(new CloseChatDialog.Callback() {
            @Override
            public void call(boolean success) {
                if (success) {
                    parentEdit.setVisibility(View.GONE);
                    inputType.setVisibility(View.GONE);
                }
            }
        });
        closeChatDialog.build(diagnoseModel.getSessionid(), ((MainApplication) getActivity().getApplication()).getAccount().getToken());
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        getActivity().unregisterReceiver(broadCast);
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops any voice playback in the adapter once the fragment is no longer visible; the
        // adapter is created in onCreateView, which runs before onStop.
        adapter.stopSound();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, null);

        createHidden();

        createShow();

        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        refreshListView = (PullToRefreshListView) view
                .findViewById(R.id.list_chartContent);

        // Only pulling down at the top triggers a refresh, which is how older history is
        // requested.
        refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        refreshListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                    @Override
                    public void onRefresh(
                            PullToRefreshBase<ListView> refreshView) {

                        //获取列表
                        page++;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final List<MessageContainerModel> older;
                                // In consultation mode getList also removes rows sent by
                                // "manager"; otherwise the store's page is used as it comes.
                                if (diagnoseModel != null) {
                                    older = getList();
                                } else {
                                    LogUtil.error("diagnoseModel is null");
                                    older = keeper.searchBySession(session, page);
                                }

                                // the list changes on the main thread only, where the ListView lays it out
                                refreshListView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // older history goes right after the initial consultation messages
                                        list.addAll(diagnoseModel != null ? diagnoseModel.getInitMessage().size() : 0, older);
                                        adapter.notifyDataSetChanged();
                                        // Hides the pull header; it runs inside the posted block,
                                        // so it follows the merge.
                                        refreshListView.onRefreshComplete();
                                    }
                                });

                            }
                        }).start();
                    }
                });
        chartContent = refreshListView.getRefreshableView();
        chartContent.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        // Removing the divider drawable and then setting its height leaves a 20 dp blank gap
        // between rows with no line drawn.
        chartContent.setDivider(null);
        chartContent
                .setDividerHeight(PhoneMsgUtil.dip2px(getActivity(), 20.0F));

        chartContent.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem == 0) {
                    LogUtil.error("滑到顶部");
                }
                // The last row is visible when first plus visible count reaches the total: with
                // first at 10, 8 visible and 18 in all, isLast is true; a list shorter than the
                // screen also gives true.
                if (visibleItemCount + firstVisibleItem == totalItemCount) {
                    LogUtil.error("滑到底部");
                    isLast = true;
                } else {
                    isLast = false;
                }
            }
        });


        recodeStateView = (RecodingView) view.findViewById(R.id.recodeStateView);
        recoderbutton = (ImageView) view.findViewById(R.id.recoderbutton);
        recodeChart = (TextView) view.findViewById(R.id.recode_chart);
        parentEdit = view.findViewById(R.id.parent_edit);
        btnChart = view.findViewById(R.id.btn_chart);
        changeBtn = (TextView) view.findViewById(R.id.btn_chart_change);
        editChart = (EditText) view.findViewById(R.id.edit_chart);
        addBtn = (ImageView) view.findViewById(R.id.btn_chart_add);

        editChart = (EditText) view.findViewById(R.id.edit_chart);
        editChart.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // An empty field shows the add button and a non-empty one shows the send label;
            // btnChart's handler checks changeBtn's visibility, so this watcher decides whether
            // that button sends or toggles the grid.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (editChart.getEditableText().toString().length() == 0) {
                    addBtn.setVisibility(View.VISIBLE);
                    changeBtn.setVisibility(View.GONE);
                } else {
                    addBtn.setVisibility(View.GONE);
                    changeBtn.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The grid starts hidden and is shown only from btnChart's handler.
        inputType = (GridView) view.findViewById(R.id.parent_inputType);
        inputType.setAdapter(new MainWorkAdapter(getActivity(), initInputType()));
        inputType.setVisibility(View.GONE);

        // Must run after the views above are bound, since it attaches listeners to them.
        addListener();

        // Appends page 1 of the history after any seeded consultation messages already placed in
        // the list by onCreate.
        list.addAll(getList());

        // The adapter receives the same list instance, so every later change to list only needs a
        // notify to appear.
        adapter = new ChatAdapter(getActivity(), list);
        adapter.setNickName(nickName);
        adapter.setPortrait("http://storage.example/" + portrait);
        adapter.setMyName(((MainApplication) getActivity().getApplication()).getBaseUserModel().getNickName());
        adapter.setMyPortrait("http://storage.example/" + ((MainApplication) getActivity().getApplication()).getBaseUserModel().getPortrait());
        adapter.setListView(chartContent);
        chartContent.setAdapter(adapter);
        // Jumps to the last row so the chat opens at its newest message.
        chartContent.setSelection(list.size());


        return view;
    }

    /**
     * Loads one page for the session and drops every row whose sender is "manager". The loop runs
     * from the end so a removal never shifts an unvisited row: with manager rows at indices 1 and
     * 2, index 2 goes first and then 1, and neither is skipped. A row with a null sender would
     * throw here.
     */
    private List<MessageContainerModel> getList() {
        List<MessageContainerModel> lists = keeper.searchBySession(session, page);
        for (int i = lists.size() - 1; i >= 0; i--) {
            MessageContainerModel tempModel = lists.get(i);
            LogUtil.error("from who" + tempModel.getSend());
            if (tempModel.getSend().equals("manager")) {
                lists.remove(i);
            }
        }
        return lists;
    }


    /**
     * The entry order fixes the positions the grid's click switch handles, 0 to 6 always and 7 for
     * close-chat only in consultation mode, so reordering entries means changing that switch too.
     * The chart_type array needs eight titles when diagnoseModel is set.
     */
    private ArrayList<HashMap<String, Object>> initInputType() {
        String[] chartType = getResources().getStringArray(R.array.chart_type);

        ArrayList<HashMap<String, Object>> arrayList = new ArrayList<HashMap<String, Object>>();
        arrayList.add(buildTypeMap(R.drawable.chart_send_image_click,
                chartType[0]));
        arrayList.add(buildTypeMap(R.drawable.chart_send_camera_click,
                chartType[1]));
        arrayList.add(buildTypeMap(R.drawable.chart_send_fastrelpy_click,
                chartType[2]));
        arrayList.add(buildTypeMap(R.drawable.chart_send_doc_click,
                chartType[3]));
        arrayList.add(buildTypeMap(R.drawable.chart_send_visite_click,
                chartType[4]));
        arrayList.add(buildTypeMap(R.drawable.chart_send_time_click,
                chartType[5]));
        arrayList.add(buildTypeMap(R.drawable.chart_send_addno_click,
                chartType[6]));

        //关闭聊天
        if (diagnoseModel != null) {
            arrayList.add(buildTypeMap(R.drawable.chart_close_click, chartType[7]));
        }
        return arrayList;
    }

    /**
     * Builds one grid cell as a map with the keys image and title for MainWorkAdapter.
     */
    private HashMap<String, Object> buildTypeMap(int imageRes, String title) {
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put("image", imageRes);
        hashMap.put("title", title);
        return hashMap;
    }

    private void createShow() {

    }

    private void createHidden() {

    }

    private void addListener() {
        // Toggles between voice mode, where the hold-to-talk label replaces the text field and the
        // keyboard is hidden, and text mode, where the field returns with focus and the keyboard
        // is forced open; the icon shows the mode the next tap switches to.
        recoderbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (recodeChart.getVisibility() == View.GONE) {
                    inputType.setVisibility(View.GONE);
                    recoderbutton.setImageResource(R.drawable.tool_ic_pen_click);
                    inputMethodManager.hideSoftInputFromWindow(
                            editChart.getWindowToken(), 0);
                    recodeChart.setVisibility(View.VISIBLE);
                    editChart.setVisibility(View.GONE);
                } else {
                    inputType.setVisibility(View.GONE);
                    recodeChart.setVisibility(View.GONE);
                    editChart.setVisibility(View.VISIBLE);
                    editChart.requestFocus();
                    recoderbutton
                            .setImageResource(R.drawable.tool_ic_vioce_click);
                    inputMethodManager.showSoftInput(editChart,
                            InputMethodManager.SHOW_FORCED);
                }
            }
        });

        soundsUtil = new SoundsUtil();
        recodeChart.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The raw action is compared without masking, so multi-touch pointer events match
                // no case and are ignored.
                int action = motionEvent.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        LogUtil.error("ACTION_DOWN");
                        // A press records the time and start point and begins recording to a new
                        // .amr file named by the current milliseconds; if starting fails,
                        // recoderUrl is set to null so the release sends nothing.
                        touchdownTime = System.currentTimeMillis();
                        recodeChart.setText("松开 发送");
                        recodeChart.setTextColor(getResources().getColor(R.color.white));
                        recodeChart.setBackgroundResource(R.drawable.bg_voicebutton_pressed);
                        oldY = (int) motionEvent.getY();
                        nowY = 0;
                        recodeStateView.setVisibility(View.VISIBLE);
                        recodeStateView.startRecode();
                        try {
                            recoderUrl = soundsUtil.startRecode(new RecoderConstants(getActivity()).RECODER__PATH() + System.currentTimeMillis() + ".amr");
                        } catch (IOException e) {
                            LogUtil.error(e.getMessage());
                            recoderUrl = null;
                            recodeChart.setText("录音出错 抬起重试");
                            recodeChart.setTextColor(getResources().getColor(R.color.content));
                            recodeChart.setBackgroundResource(R.drawable.bg_voicebutton_normal);
                        }

                        break;
                    case MotionEvent.ACTION_MOVE:
                        // With a press at y=800 and the finger at y=450 the distance is 350, above
                        // the 300 px limit, so the label switches to the cancel prompt; moving
                        // back within 300 restores the send prompt.
                        nowY = Math
                                .abs((int) motionEvent.getY() - oldY);
                        // dragging far enough away cancels the recording
                        if (nowY > 300) {
                            recodeChart.setText("抬起手指 取消发送");
                            recodeStateView.changeState(false);
                        } else {
                            recodeChart.setText("松开 发送");
                            recodeStateView.changeState(true);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        LogUtil.error("UP");
                        recodeChart.setBackgroundResource(R.drawable.bg_voicebutton_normal);
                        recodeChart.setText("按住 说话");
                        recodeChart.setTextColor(getResources().getColor(R.color.content));
                        soundsUtil.stopRecode();
                        recodeStateView.stopRecode();
                        recodeStateView.setVisibility(View.GONE);
                        long uptime = System.currentTimeMillis();
                        // The cast applies to the millisecond difference before the integer
                        // division, so the length is truncated to whole seconds: a 1.9 s hold
                        // gives 1 and is rejected as too short, a 2.4 s hold gives 2 and is sent.
                        int recodertime = (int) (uptime - touchdownTime) / 1000;
                        // A cancelled recording's file is deleted so it is neither shown nor
                        // uploaded.
                        if (nowY > 300) {
                            if (recoderUrl != null) {
                                File file = new File(recoderUrl);
                                if (file.exists())
                                    file.delete();
                            }

                        } else {
                            if (recodertime < 2) {
                                ToolsUtil.makeToast(getActivity(), "录音时间太短，取消发送");
                            } else if (recoderUrl != null) {
                                // The row is added locally first, with the local file path, so it
                                // shows at once; the server push happens only after updateSound's
                                // upload returns a key.
                                buildSendModel(ChatContentType.sound.name(), recoderUrl, null, null, String.valueOf(recodertime));

                                updateSound(recoderUrl, recodertime);
                            }
                        }

                        break;
                    case MotionEvent.ACTION_CANCEL:
                        // A cancelled gesture stops the recorder and resets the button, but the
                        // recorded file is neither sent nor deleted.
                        recodeChart.setBackgroundResource(R.drawable.bg_voicebutton_normal);
                        recodeChart.setText("按住 说话");
                        recodeChart.setTextColor(getResources().getColor(R.color.content));
                        soundsUtil.stopRecode();
                        recodeStateView.stopRecode();
                        recodeStateView.setVisibility(View.GONE);
                        break;
                }

                // Returning true consumes the press, which is what makes the following move and
                // release events arrive here.
                return true;
            }
        });

        // Forces text mode, then either sends the typed text or toggles the grid, depending on
        // which label the text watcher left visible.
        btnChart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recodeChart.setVisibility(View.GONE);
                editChart.setVisibility(View.VISIBLE);

                if (changeBtn.getVisibility() == View.VISIBLE) {
                    String msg = editChart.getEditableText().toString();
                    buildSendModel(ChatContentType.txt.name(), msg, null, null, null);
                    //发送文字内容
                    sendMsg(ChatContentType.txt.name(), msg, null, null, null);

                    // Clearing the field fires the watcher again, which swaps the send label back
                    // to the add button.
                    editChart.setText("");
                    chartContent.setSelection(chartContent.getCount());
                } else {
                    if (inputType.getVisibility() == View.VISIBLE) {
                        inputType.setVisibility(View.GONE);
                        editChart.requestFocus();
                        recoderbutton
                                .setImageResource(R.drawable.tool_ic_vioce_click);
                        inputMethodManager.showSoftInput(editChart,
                                InputMethodManager.SHOW_FORCED);
                    } else {
                        // With the keyboard open, it is hidden first and the grid is shown about
                        // 500 ms later from a worker thread, back on the UI thread, so the grid
                        // appears after the keyboard has gone instead of both on screen together.
                        if (inputMethodManager.isActive(editChart)) {
                            inputMethodManager.hideSoftInputFromWindow(
                                    editChart.getWindowToken(), 0);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            inputType.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }
                            }).start();

                        } else {
                            recoderbutton
                                    .setImageResource(R.drawable.tool_ic_vioce_click);
                            inputType.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });

        // Tapping into the field hides the grid; returning false lets the EditText still handle
        // the touch for focus and cursor.
        editChart.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (MotionEvent.ACTION_UP == motionEvent.getAction()) {
                    inputType.setVisibility(View.GONE);
                }
                return false;
            }
        });

        inputType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Positions follow the order built in initInputType.
                switch (position) {
                    case 0:

                        // Album and camera go through the host activity's photo dialog; the chosen
                        // image comes back through onResult.
                        if (getActivity() instanceof ChatActivity)
                            ((ChatActivity) getActivity()).takePhotoDialog.getAlbumPhoto();
                        else if (getActivity() instanceof ChatOnlyActivity)
                            ((ChatOnlyActivity) getActivity()).takePhotoDialog.getAlbumPhoto();
                        break;
                    case 1:
                        if (getActivity() instanceof ChatActivity)
                            ((ChatActivity) getActivity()).takePhotoDialog.getTakePhoto();
                        else if (getActivity() instanceof ChatOnlyActivity)
                            ((ChatOnlyActivity) getActivity()).takePhotoDialog.getTakePhoto();
                        break;
                    case 2:
                        //快捷回复
                        startActivityForResult(new Intent(getActivity(), FastReplyActivity.class), fastReplay);
                        break;
                    case 3:
                        //医生文章
                        Intent intent = new Intent(getActivity(), PublishedDocActivity.class);
                        intent.putExtra("type", 1);
                        startActivityForResult(intent, publishedDoc);
                        break;
                    case 4:
                        //随访计划
                        startActivityForResult(new Intent(getActivity(), VisitPlanActivity.class), visitPlan);
                        break;
                    case 5:
                        //接诊时间
                        Intent timeIntent = new Intent(getActivity(), DiagnoseTimeActivity.class);
                        timeIntent.putExtra("type", 1);
                        startActivityForResult(timeIntent, diagnoseTime);
                        break;
                    case 6:
                        //邀请码
                        startActivityForResult(new Intent(getActivity(), AddCodeActivity.class).putExtra("patientId", userId), addcode);
                        break;
                    case 7:
                        //关闭聊天
                        closeChat();
                        break;
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.error("onActivityResult in fragment:" + resultCode + ";" + requestCode);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case fastReplay:
                    //快捷回复
                    FastReplyModel fastReplyModel = data.getParcelableExtra("model");
                    buildSendModel(ChatContentType.txt.name(), fastReplyModel.getContent(), null, null, null);

                    //发送文字内容
                    sendMsg(ChatContentType.txt.name(), fastReplyModel.getContent(), null, null, null);
                    break;
                case publishedDoc:
                    //医生文章
                    DocModel docModel = data.getParcelableExtra("model");
                    buildSendModel(ChatContentType.web.name(), docModel.getTitle(), docModel.getUrl(), docModel.getImg(), null);

                    //发送文章内容
                    sendMsg(ChatContentType.web.name(), docModel.getTitle(), docModel.getUrl(), docModel.getImg(), null);
                    break;
                case visitPlan:
                    //随访计划
                    ArrayList<VisitPlanModel> lists = data.getParcelableArrayListExtra("models");
                    // The text is the title followed by one line per plan item, content and task
                    // time separated by two spaces and joined by CRLF; a title with two items
                    // gives three lines.
                    StringBuffer stringBuffer = new StringBuffer(data.getStringExtra("title"));
                    for (int i = 0; i < lists.size(); i++) {
                        VisitPlanModel model = lists.get(i);
                        stringBuffer.append("\r\n");
                        stringBuffer.append(model.getContent() + "  " + model.getTaskTime());
                    }
                    buildSendModel(ChatContentType.txt.name(), stringBuffer.toString(), null, null, null);

                    //发送文字内容
                    sendMsg(ChatContentType.txt.name(), stringBuffer.toString(), null, null, null);

                    break;
                case diagnoseTime:
                    //接诊时间
                    String times = data.getStringExtra("text");
                    buildSendModel(ChatContentType.txt.name(), times, null, null, null);

                    //发送文字内容
                    sendMsg(ChatContentType.txt.name(), times, null, null, null);
                    break;
                case addcode:
                    //邀请码
                    buildSendModel(ChatContentType.txt.name(), data.getStringExtra("string"), null, null, null);

                    //发送文字内容
                    sendMsg(ChatContentType.txt.name(), data.getStringExtra("string"), null, null, null);
                    break;
            }


        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 发送消息
     *
     * @param type    类型
     * @param content 内容
     */
    private void sendMsg(String type, String content, String url, String img, String time) {
        // Index of the last row, which is the one buildSendModel has just added; it is used only
        // in the log messages of the callbacks.
        final int pos = this.list.size() - 1;

        RequestInfo info = new RequestInfo();
        info.url = "https://chat.example:3000/iface/token/message/push";
        LogUtil.error("session:" + session + ";type:" + type + ";content:" + content);
        info.params.put("sessionid", session);
        info.params.put("type", type);
        info.params.put("content", content);

        // A web message without a url shows a toast and sends nothing, matching the same check in
        // buildSendModel, so no row appears and no request goes out.
        if (type.equals("web") && TextUtils.isEmpty(url)) {
            ToolsUtil.makeToast(getActivity(), "url 为空");
        } else {
            // Optional fields are added only when non-empty, so a plain text message carries just
            // session, type and content.
            if (!TextUtils.isEmpty(url))
                info.params.put("url", url);
            if (!TextUtils.isEmpty(img))
                info.params.put("img", img);
            if (!TextUtils.isEmpty(time))
                info.params.put("time", time);

            info.headers.put("token", token);

            new HttpTools(this.getActivity()).post(info, new HttpCallback() {
                @Override
                public void onStart() {
                    LogUtil.error("onStart:");
                }

                @Override
                public void onFinish() {
                }

                @Override
                public void onResult(String result) {
                    LogUtil.error("第" + pos + "条数据发送成功，onResult:" + result);
                    try {
                        // The reply is split into a status code and a message; when the status is
                        // not OK the server's message is shown, while the row already added
                        // locally stays in the list.
                        String[] strings = ParentActivity.parseJsonContent(result);
                        if (!BaseSimpleConstants.isOK(strings[0])) {
                            ToolsUtil.makeToast(chartContent.getContext(), strings[1]);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Exception ex) {
                    LogUtil.error("第" + pos + "条数据发送失败，onError:" + ex.getMessage());
                    ToolsUtil.makeToast(chartContent.getContext(), "信息发送失败");
                }

                @Override
                public void onCancelled() {

                }

                @Override
                public void onLoading(long count, long current) {

                }
            });
        }


    }

    @Override
    public void onResult(Drawable drawable, String path) {
        LogUtil.error("path:" + path);
        buildSendModel(ChatContentType.img.name(), path, null, null, null);
        updateImage(path);
    }

    private void updateImage(String path) {
        // On success the upload key, not the local path, becomes the pushed message's content; on
        // failure only a toast appears and the local row remains.
        UpdataEntity updataEntity = new UpdataEntity(new HttpTools(getActivity()), new UploadCallback() {
            @Override
            public void start() {

            }

            @Override
            public void progress(long cur, long count) {

            }

            @Override
            public void success(String key) {
                LogUtil.error("key:" + key);
                sendMsg(ChatContentType.img.name(), key, null, null, null);
            }

            @Override
            public void onError(Exception e) {
                ToolsUtil.makeToast(chartContent.getContext(), "信息发送失败");
            }
        });
        updataEntity.updata(path, token, "message_img");
    }

    /**
     * recodertime is final so the anonymous callback can use it; it travels as the time field of
     * the sound message.
     */
    private void updateSound(String path, final int recodertime) {
        UpdataEntity updataEntity = new UpdataEntity(new HttpTools(getActivity()), new UploadCallback() {
            @Override
            public void start() {

            }

            @Override
            public void progress(long cur, long count) {
                LogUtil.error("cur:" + cur + ";count:" + count);
            }

            @Override
            public void success(String key) {
                LogUtil.error("key:" + key);
                // The recording is pushed only after its upload succeeds, with the returned key as
                // content and the duration in seconds as time.
                sendMsg(ChatContentType.sound.name(), key, null, null, String.valueOf(recodertime));
            }

            @Override
            public void onError(Exception e) {
                ToolsUtil.makeToast(chartContent.getContext(), "信息发送失败");
            }
        });
        updataEntity.updata(path, token, "message_img");
    }

    private void buildSendModel(String type, String content, String url, String img, String time) {
        // Item tag 1 marks the row as sent by this side, and sent rows are flagged read from the
        // start.
        ChatModel chatSendModel = new ChatModel();
        chatSendModel.setType(type);
        chatSendModel.setContent(content);
        chatSendModel.setItemTag(1);
        chatSendModel.setRead(true);

        if (type.equals("web") && TextUtils.isEmpty(url)) {
            ToolsUtil.makeToast(getActivity(), "url 为空");
        } else {
            if (!TextUtils.isEmpty(url))
                chatSendModel.setUrl(url);
            if (!TextUtils.isEmpty(img))
                chatSendModel.setImg(img);
            if (!TextUtils.isEmpty(time))
                chatSendModel.setTime(time);

            addModelNotify(chatSendModel);
        }


    }

    /**
     * Wraps the message with the session, type "talk", the current milliseconds as time and this
     * account's uid as sender, appends and redraws it, scrolls only when the user was already at
     * the bottom, and finally saves it to the local store on the calling thread.
     */
    private void addModelNotify(ChatModel chatSendModel) {
        MessageContainerModel messageContainerModel = new MessageContainerModel();
        messageContainerModel.setSessionid(session);
        messageContainerModel.setType("talk");
        messageContainerModel.setTime(String.valueOf(System.currentTimeMillis()));
        messageContainerModel.setContent(chatSendModel);
        messageContainerModel.setSend(((MainApplication) getActivity().getApplication()).getAccount().getUid());

        LogUtil.error("isLast:" + isLast);

        list.add(messageContainerModel);

        adapter.notifyDataSetChanged();
        // When the user has scrolled up to read history, the new row is added without pulling the
        // view down.
        if (isLast) {
            chartContent.setSelection(list.size());
        }

        keeper.save(messageContainerModel);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page tracking is started here and ended in onPause with the same class name, so the two
        // calls stay paired.
        MobclickAgent.onPageStart(ToolsUtil.getClassName(this.getClass()));
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(ToolsUtil.getClassName(this.getClass()));
    }

    /**
     * Handles pushed messages; only those whose session id equals this chat's are shown, with item
     * tag 2 so they render as received, appended and scrolled the same way as sent rows.
     */
    private class ReciveMessageBroadCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent must carry a MessageContainerModel under "msg" with a session id, since
            // both are used without a null check.
            MessageContainerModel messageContainerModel = (MessageContainerModel) intent.getSerializableExtra("msg");
            String id = messageContainerModel.getSessionid();
            if (id.equals(session)) {
                ChatModel chatModel = messageContainerModel.getContent();
                chatModel.setItemTag(2);
                LogUtil.error("接收成功:" + chatModel.getContent());

                list.add(messageContainerModel);
                adapter.notifyDataSetChanged();
                if (isLast) {
                    chartContent.setSelection(list.size());
                }
            }

        }
    }
}
