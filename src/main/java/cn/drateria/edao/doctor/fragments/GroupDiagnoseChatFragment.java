/*
 * Runs one group consultation chat session: it shows stored and incoming messages and sends new
 * text, image and sound messages. onCreate reads the session id, the member list and the closed
 * flag from the arguments. It registers a receiver for pushed messages and marks the session read
 * on a worker thread. After the view exists, the profile of every other member is requested and
 * the first page of stored messages is loaded. Pulling down loads the next page and prepends it.
 * Worker threads hand their results to the handler, so talkList and the adapter change only on the
 * main thread. A send shows the message at once, then uploads any image or sound before posting
 * the message.
 */
package cn.drateria.edao.doctor.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.activity.GroupChatActivity;
import cn.drateria.edao.doctor.adapter.GroupChatAdapter;
import cn.drateria.edao.doctor.application.MainApplication;
import cn.drateria.edao.doctor.application.ParentActivity;
import cn.drateria.edao.doctor.application.ParentFragment;
import cn.drateria.edao.doctor.constants.ChatContentType;
import cn.drateria.edao.doctor.db.SingleChatKeeper;
import cn.drateria.edao.doctor.model.ChatModel;
import cn.drateria.edao.doctor.model.DiagnoseChatMemberModel;
import cn.drateria.edao.doctor.model.MessageContainerModel;
import cn.drateria.edao.doctor.model.PatientGroupModel;
import cn.drateria.edao.doctor.service.PushService;
import cn.drateria.edao.doctor.util.upload.UpdataEntity;
import cn.drateria.edao.doctor.util.upload.UploadCallback;
import cn.drateria.edao.doctor.view.ChatSendView;

import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.android.volley.ext.tools.HttpTools;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.BitmapUtil;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.PhoneMsgUtil;
import com.nigel.library.util.ToolsUtil;
import com.nigel.library.widget.StickyLayout;
import com.nigel.library.widget.dialog.TakePhotoDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

public class GroupDiagnoseChatFragment extends ParentFragment implements ChatSendView.RecodeCallback, ChatSendView.SendCallback, PullToRefreshBase.OnRefreshListener, StickyLayout.OnGiveUpTouchEventListener {

    private ListView listView;
    private PullToRefreshListView refreshListView;
    /**
     * The adapter's data, shared with it; older pages are inserted at index 0 and new messages
     * appended at the end.
     */
    private List<MessageContainerModel> talkList = new ArrayList<>();
    private GroupChatAdapter adapter;
    private String sessionid = "";
    private ChatSendView sendFootor;
    private HttpTools httpTools;
    private MainApplication mainApplication;
    private TakePhotoDialog takePhotoDialog;
    private ArrayList<DiagnoseChatMemberModel> uuidList;
    private ArrayList<PatientGroupModel> memberList = new ArrayList<>();
    private SingleChatKeeper keeper;
    private StickyLayout stickyLayout;
    private ReciveMessageBroadCast broadCast;
    /**
     * True while the last row is visible; an incoming message scrolls the list to the bottom only
     * when this is true.
     */
    private boolean isLast = true;
    private TextView header_title;
    private TextView header_content;
    private boolean close;
    /**
     * Page of stored messages last requested; it starts at 1 and grows by one on each
     * pull-to-refresh.
     */
    private int page = 1;

    /**
     * Ends the chat on this device only: it hides the input bar and stores and shows a local
     * "talk_close" record with item tag 4 and the text "会诊已结束". No HTTP request is made here.
     */
    public void closeChat() {
        this.sendFootor.setVisibility(View.GONE);
        MessageContainerModel messageContainerModel = new MessageContainerModel();
        messageContainerModel.setSessionid(sessionid);
        messageContainerModel.setType("talk_close");
        messageContainerModel.setSend(mainApplication.getAccount().getUid());
        messageContainerModel.setTime(new Date().getTime() + "");
        ChatModel chatModel = new ChatModel();
        chatModel.setItemTag(4);
        chatModel.setContent("会诊已结束");
        chatModel.setRead(true);
        chatModel.setType(ChatContentType.txt.name());
        messageContainerModel.setContent(chatModel);
        keeper.save(messageContainerModel);
        talkList.add(messageContainerModel);
        notifyData();
    }

    @Override
    public void onDestroy() {
        // Undoes the registration done in onCreate; onCreate registers this receiver once per
        // fragment instance.
        getActivity().unregisterReceiver(broadCast);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainApplication = (MainApplication) getActivity().getApplication();
        httpTools = new HttpTools(getActivity());
        keeper = new SingleChatKeeper(getActivity());
        takePhotoDialog = new TakePhotoDialog(this);
        takePhotoDialog.setCallback(new TakePhotoDialog.TakePhotoCallback() {
            @Override
            public void setShowViewCallBack(Drawable drawable, String result) {
                sendFootor.sendImageCallback(drawable, result);
            }
        });
        // "session" and "model" are required; a missing member list makes the size and loop calls
        // in onCreateView and onViewCreated throw.
        sessionid = getArguments().getString("session");
        uuidList = getArguments().getParcelableArrayList("model");
        close = getArguments().getBoolean("close", false);
        broadCast = new ReciveMessageBroadCast();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("receive_msg_doc");
        // Only senders holding PushService.MSG_PERMISSION can deliver to this receiver. With no
        // scheduler handler given, onReceive runs on the main thread.
        getActivity().registerReceiver(broadCast, intentFilter, PushService.MSG_PERMISSION, null);
        keeper = new SingleChatKeeper(getActivity());
        //修改状态为已读
        new Thread(new Runnable() {
            public void run() {
                keeper.updateRead(sessionid);
            }
        }).start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group_chat, null);
        stickyLayout = (StickyLayout) view.findViewById(R.id.sticky_layout);
        stickyLayout.setOnGiveUpTouchEventListener(GroupDiagnoseChatFragment.this);
        refreshListView = (PullToRefreshListView) view.findViewById(R.id.content);
        // Pulling from the top fires onRefresh, which loads the next page of older messages.
        refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        refreshListView.setOnRefreshListener(GroupDiagnoseChatFragment.this);
        listView = refreshListView.getRefreshableView();
        // Makes the list jump to its bottom whenever the adapter reports changed data.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        adapter = new GroupChatAdapter(getActivity(), talkList);
        adapter.setListView(listView);
        listView.setAdapter(adapter);
        listView.setDividerHeight(PhoneMsgUtil.dip2px(getActivity(), 10));
        listView.setDivider(BitmapUtil.res2Drawable(getActivity(), R.drawable.divider_heigth));
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem == 0) {
                    LogUtil.error("滑到顶部");
                }
                // Example: first visible row 5 with 6 rows visible out of 11 gives 5 + 6 = 11, so
                // the last row is on screen.
                if (visibleItemCount + firstVisibleItem == totalItemCount) {
                    LogUtil.error("滑到底部");
                    isLast = true;
                } else {
                    isLast = false;
                }
            }
        });
        header_title = (TextView) view.findViewById(R.id.header_title);
        // The count shown is one less than the number of members passed in; for example, 4 members
        // gives "3".
        header_title.setText(String.format("本次会诊共有%s位专家参与", uuidList.size() - 1));
        header_content = (TextView) view.findViewById(R.id.header_content);
        sendFootor = (ChatSendView) view.findViewById(R.id.bottom_send);
        sendFootor.setPhotoDialog(takePhotoDialog);
        sendFootor.sendMsgCallback(this);
        sendFootor.sendRecodeCallback(this);
        if (close) {
            sendFootor.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Requests a profile for each member except the signed-in account; each reply updates the
        // header and the adapter separately.
        for (int i = 0; i < uuidList.size(); i++) {
            DiagnoseChatMemberModel diagnoseChatMemberModel = uuidList.get(i);
            if (!diagnoseChatMemberModel.getUid().equals(mainApplication.getAccount().getUid())) {
                getUserMsg(diagnoseChatMemberModel.getUid());
            }
        }
        getData();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean hasEnd = keeper.searchHasEnd(sessionid);
                Message msg = new Message();
                // arg1 1 means the session already has an end record, and 2 means it does not; the
                // handler acts only on 1.
                msg.arg1 = hasEnd ? 1 : 2;
                msg.what = 1;
                handler.sendMessage(msg);
            }
        }).start();
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        // The page number rises even if that page turns out empty, so later pulls ask for pages
        // further on.
        page++;
        getData();
    }

    private void getData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs the database query off the main thread and passes the result list to the
                // handler as what 0.
                handler.obtainMessage(0, keeper.searchBySession(sessionid, page)).sendToTarget();
            }
        }).start();
    }

    @Override
    public boolean giveUpTouchEvent(int firstCurY, int itemPos) {
        if (stickyLayout != null) {
            if (stickyLayout.getHeader() != null) {
                int headerVisiableHeight = firstCurY;
                // Returns true only when a sticky header exists, firstCurY is negative, itemPos is
                // above 0 and the list shows its first row. Every other case returns false.
                if (headerVisiableHeight < 0 && itemPos > 0) {
                    if (listView.getFirstVisiblePosition() == 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                // the list changes on the main thread only, where the ListView lays it out
                talkList.addAll(0, (List<MessageContainerModel>) msg.obj);
                adapter.notifyDataSetChanged();
                refreshListView.onRefreshComplete();
            } else if (msg.what == 1) {
                if (msg.arg1 == 1) {
                    // A finished session hides the input bar and the host's commit button; the
                    // cast requires the host to be a GroupChatActivity.
                    sendFootor.setVisibility(View.GONE);
                    ((GroupChatActivity) getActivity()).getCommitBtn().setVisibility(View.GONE);
                }
            }
            return false;
        }
    });

    private void notifyData() {
        LogUtil.error("刷新消息列表:" + talkList.size());
        adapter.notifyDataSetChanged();
        // Selects the last row; on an empty list this passes -1.
        listView.setSelection(talkList.size() - 1);
    }

    private class ReciveMessageBroadCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent must carry a MessageContainerModel under "msg" with a non-null session
            // id, or these lines throw.
            MessageContainerModel messageContainerModel = (MessageContainerModel) intent.getSerializableExtra("msg");
            //判断消息是否为这个界面
            String id = messageContainerModel.getSessionid();
            // Pushes for other sessions are ignored; matching ones are marked with item tag 2
            // before being appended.
            if (id.equals(sessionid)) {
                ChatModel content = messageContainerModel.getContent();
                content.setItemTag(2);
                LogUtil.error("接收成功:" + content.getContent());
                talkList.add(messageContainerModel);
                adapter.notifyDataSetChanged();
                if (isLast) {
                    listView.setSelection(talkList.size());
                }
            }
        }
    }

    @Override
    public void sendMsg(ChatModel chatModel) {
        MessageContainerModel messageContainerModel = new MessageContainerModel();
        messageContainerModel.setSessionid(sessionid);
        messageContainerModel.setType("talk");
        messageContainerModel.setSend("1");
        messageContainerModel.set_id("2");
        messageContainerModel.setTime(String.valueOf(System.currentTimeMillis()));
        chatModel.setRead(true);
        messageContainerModel.setContent(chatModel);
        keeper.save(messageContainerModel);
        talkList.add(messageContainerModel);
        notifyData();
        if (chatModel.getType().equals(ChatContentType.img.name())) {
            // Images are uploaded first, and the post sends the key returned by the upload in
            // place of the chat content.
            UpdataEntity updataEntity = new UpdataEntity(httpTools, new UploadCallback() {
                @Override
                public void start() {

                }

                @Override
                public void progress(long cur, long count) {

                }

                @Override
                public void success(String key) {
                    sendMsg("img", key, null);
                }

                @Override
                public void onError(Exception e) {
                    ToolsUtil.makeToast(mainApplication, "信息发送失败");
                }
            });

            updataEntity.updata(chatModel.getContent(), mainApplication.getAccount().getToken(), "message_img");
        } else if (chatModel.getType().equals(ChatContentType.sound.name())) {
            // The duration is read before the upload starts, so the callback can send it together
            // with the key.
            final String sound_time = chatModel.getTime();
            UpdataEntity updataEntity = new UpdataEntity(httpTools, new UploadCallback() {
                @Override
                public void start() {

                }

                @Override
                public void progress(long cur, long count) {

                }

                @Override
                public void success(String key) {
                    sendMsg("sound", key, sound_time);
                }

                @Override
                public void onError(Exception e) {
                    ToolsUtil.makeToast(mainApplication, "信息发送失败");
                }
            });
            // Sound files go to the same "message_img" upload category as images.
            updataEntity.updata(chatModel.getContent(), mainApplication.getAccount().getToken(), "message_img");

        } else if (chatModel.getType().equals(ChatContentType.txt.name())) {
            // Any other content type is only saved and shown locally.
            sendMsg("txt", chatModel.getContent(), null);
        }

    }

    @Override
    public void recodeStart() {
        ((GroupChatActivity) getActivity()).setViewPagerScrollable(false);
    }

    @Override
    public void recodeStateChange(boolean b) {

    }

    @Override
    public void recodeStop() {
        ((GroupChatActivity) getActivity()).setViewPagerScrollable(true);
    }

    private void sendMsg(String type, String content, String time) {
        RequestInfo requestInfo = new RequestInfo();
        requestInfo.url = "https://service.example:3000/iface/token/message/push";
        requestInfo.headers.put("token", mainApplication.getAccount().getToken());
        requestInfo.params.put("sessionid", sessionid);
        requestInfo.params.put("type", type);
        // The "time" parameter is sent only for sound messages; for example, ("sound", key, "5")
        // posts sessionid, type, time and content.
        if (type.equals("sound")) {
            requestInfo.params.put("time", time);
        }
        requestInfo.params.put("content", content);
        httpTools.post(requestInfo, new HttpCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onResult(String s) {
                LogUtil.error("onResult:" + s);
                try {
                    // The reply is split into a status and a message; a non-OK status shows that
                    // message as a toast, and a parse failure is only printed.
                    String[] strings = ParentActivity.parseJsonContent(s);
                    if (!BaseSimpleConstants.isOK(strings[0])) {
                        ToolsUtil.makeToast(getActivity(), strings[1]);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Exception e) {
                LogUtil.error("onError:" + e.getMessage());
                ToolsUtil.makeToast(mainApplication, "信息发送失败");
            }

            @Override
            public void onCancelled() {

            }

            @Override
            public void onLoading(long l, long l1) {

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.error("onActivityResult:" + resultCode + ";" + requestCode);
        if (takePhotoDialog != null) {
            // Passes camera or gallery results to the photo dialog, whose callback hands the image
            // to the input bar for sending.
            takePhotoDialog.result(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    //查询成员信息
    private void getUserMsg(final String uid) {

        RequestInfo requestInfo = new RequestInfo();
        requestInfo.url = "https://service.example:3000/iface/user";
        requestInfo.params.put("uid", uid);
        // Failures are ignored here, so a member whose request fails is left out of the header.
        httpTools.post(requestInfo, new HttpCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onResult(String s) {
                LogUtil.error("onResult:" + s);
                try {
                    String[] strings = ParentActivity.parseJsonContent(s);
                    if (BaseSimpleConstants.isOK(strings[0])) {
                        PatientGroupModel patientModel = new Gson().fromJson(strings[1], PatientGroupModel.class);
                        // The uid comes from the request, not from the reply, so each profile
                        // stays tied to the member it was asked for.
                        patientModel.setUuid(uid);
                        memberList.add(patientModel);
                        adapter.setMemberList(memberList);
                        // The header is rebuilt from the whole list on every reply and lists names
                        // in the order the replies arrived.
                        StringBuffer names = new StringBuffer(mainApplication.getBaseUserModel().getNickName()).append("、");
                        for (int i = 0; i < memberList.size(); i++) {
                            PatientGroupModel groupModel = memberList.get(i);
                            LogUtil.error("groupModel.getRole():" + groupModel.getRole());
                            // Patients are skipped. For example, nickname A, doctor B and patient
                            // C give "A、B、", which is cut to "A、B" at the last "、".
                            if (!groupModel.getRole().equals(PatientGroupModel.Role.patient.name())) {
                                names.append(groupModel.getShowName()).append("、");
                            }
                        }
                        String namesText = names.toString();
                        String content = namesText.substring(0, namesText.lastIndexOf("、"));
                        header_content.setText(content);
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Exception e) {

            }

            @Override
            public void onCancelled() {

            }

            @Override
            public void onLoading(long l, long l1) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause so each visit to this page is reported to analytics as
        // one span.
        MobclickAgent.onPageStart(ToolsUtil.getClassName(getClass()));
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(ToolsUtil.getClassName(getClass()));
    }
}
