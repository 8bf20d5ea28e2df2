/*
 * Runs as a sticky Android background service that keeps a MINA text-line socket open to a chat
 * server and turns each incoming JSON line into a stored, broadcast and sometimes notified chat
 * message. A connect attempt runs on its own thread and blocks until the session closes. It then
 * sleeps ten seconds and starts the next attempt unless onDestroy has set destroyed; a
 * connectivity receiver also starts attempts or disposes the connector. When the server sends an
 * OK-type reply, or onStartCommand finds a live session, register asks for a location fix, and the
 * first good fix sends a login line carrying the token and coordinates. Ids of received messages
 * are batched through the handler and reported as read over HTTP after three quiet seconds.
 */
package cn.drateria.edao.doctor.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import cn.drateria.edao.doctor.R;
import cn.drateria.edao.doctor.activity.MessageActivity;
import cn.drateria.edao.doctor.application.MainApplication;
import cn.drateria.edao.doctor.constants.ChatContentType;
import cn.drateria.edao.doctor.constants.MessageChatType;
import cn.drateria.edao.doctor.constants.MessageReciveType;
import cn.drateria.edao.doctor.constants.MessageSessionType;
import cn.drateria.edao.doctor.db.SingleChatKeeper;
import cn.drateria.edao.doctor.model.ChatModel;
import cn.drateria.edao.doctor.model.MessageContainerModel;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.android.volley.ext.HttpCallback;
import com.android.volley.ext.RequestInfo;
import com.android.volley.ext.tools.HttpTools;
import com.google.gson.Gson;
import com.nigel.library.constants.BaseSimpleConstants;
import com.nigel.library.util.BitmapUtil;
import com.nigel.library.util.LogUtil;
import com.nigel.library.util.PhoneMsgUtil;
import com.nigel.library.util.ToolsUtil;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.filter.keepalive.KeepAliveFilter;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;
import org.apache.mina.filter.keepalive.KeepAliveRequestTimeoutHandler;
import org.apache.mina.transport.socket.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the AMap location listener so register can pass this service itself as the callback
 * for location fixes.
 */
public class PushService extends Service implements AMapLocationListener {

    /** Held only by this app (signature permission of the manifest): receive_msg_doc goes to and comes from it alone. */
    public static final String MSG_PERMISSION = "cn.drateria.edao.doctor.permission.RECEIVE_MSG";
    /**
     * Socket endpoint; newSocket builds a fresh InetSocketAddress from these two values on each
     * connection attempt.
     */
    public final String HOST = "chat-server.example";
    public final int PORT = 3001;
    private NioSocketConnector socketConnector = null;
    private InetSocketAddress addr;
    /**
     * Future of the latest connect call; onStartCommand and sendMsg treat the link as usable only
     * when it is connected and its session exists and is not closing.
     */
    private ConnectFuture cf;
    private ConnectionChangeReceiver myReceiver;
    /**
     * Request and response are the same literal, so the keep-alive factory recognises either
     * direction by plain string equality.
     */
    private final String HEARTBEATREQUEST = "xt";
    private final String HEARTBEATRESPONSE = "xt";
    private MainApplication application;
    /**
     * Guards newSocket so only one attempt runs its body at a time; a call made while it is true
     * returns at once without scheduling a retry, so the running loop stays the only one.
     */
    boolean isNew = false;
    /**
     * Written in onDestroy on the main thread and read by the reconnect loop on another thread;
     * volatile so that thread sees the change and stops scheduling attempts.
     */
    private volatile boolean destroyed = false;
    private NotificationManager manager;
    private SingleChatKeeper singleChatKeeper;
    private LocationManagerProxy mLocationManagerProxy;
    private HttpTools tools;
    /**
     * Joins the batched ids into one report, e.g. ids a, b and c become "a,b,c", then empties the
     * list and posts the report.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            StringBuffer stringBuffer = new StringBuffer();
            // A comma follows every id but the last; with an empty list the joined string is
            // empty.
            for (int i = 0; i < readIds.size(); i++) {
                stringBuffer.append(readIds.get(i));
                if (i < readIds.size() - 1) {
                    stringBuffer.append(",");
                }
            }
            // Cleared before the request goes out, so ids added afterwards start a new batch.
            readIds.clear();
            messageRead(stringBuffer.toString());
        }
    };
    /**
     * Ids waiting for the next read report; sendReadmsg fills it and runnable drains it.
     */
    List<String> readIds = new ArrayList<>();
    /**
     * Built during field initialisation, so it posts to the looper of the thread constructing the
     * service, which for a service is the main thread.
     */
    Handler handler = new Handler();

    /**
     * Seconds between location updates requested in register, where it is multiplied by 1000 to
     * give 30000 ms.
     */
    private int spaceTime = 30;

    public PushService() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = (MainApplication) getApplication();
        manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Shared flag telling the rest of the app that the service is running.
        MainApplication.serviceRun = true;
        // Listens for network changes for the whole life of the service; onDestroy unregisters it.
        registerReceiver();
        tools = new HttpTools(this);
        singleChatKeeper = new SingleChatKeeper(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // With a live session, sends a heartbeat and restarts the location-based login; otherwise
        // starts a connection attempt, which does nothing if a loop is already running.
        if (cf != null && cf.isConnected() && cf.getSession() != null && !cf.getSession().isClosing()) {
            cf.getSession().write(HEARTBEATREQUEST);
            register();
        } else {
            createSocket();
        }
        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // this method again with a null intent; the intent is never read here, so that case needs
        // no check.
        return START_STICKY;
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        myReceiver = new ConnectionChangeReceiver();
        registerReceiver(myReceiver, filter);
    }

    @Override
    public void onDestroy() {
        LogUtil.error("PushService 已被停止");
        // Set before the connector is disposed, so the loop woken by the closing session sees it
        // after its pause and starts no further attempt.
        destroyed = true;
        unregisterReceiver(myReceiver);
        if (mLocationManagerProxy != null) {
            mLocationManagerProxy.removeUpdates(this);
        }
        // Disposing the connector closes its session, which releases the close-future wait in
        // newSocket.
        if (socketConnector != null && !socketConnector.isDisposed()) {
            socketConnector.dispose();
            socketConnector = null;
        }
        super.onDestroy();
    }

    @Override
    public ComponentName startService(Intent service) {
        return super.startService(service);
    }

    /**
     * newSocket blocks for the whole connection plus a ten-second pause, so it needs its own
     * thread; any exception is only logged and the thread ends.
     */
    private void createSocket() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    newSocket();
                } catch (Exception e) {
                    LogUtil.error(e.getMessage());
                }
            }
        }).start();
    }

    private void newSocket() {
        if (!isNew) {
            try {
                isNew = true;
                // A connector left from earlier that is not disposed is not rebuilt: the body is
                // skipped and the loop goes straight to the pause and retry, polling every ten
                // seconds until it is gone.
                if (socketConnector == null || socketConnector.isDisposed()) {
                    socketConnector = new NioSocketConnector();
                    SocketSessionConfig sessionConfig = socketConnector.getSessionConfig();
                    sessionConfig.setKeepAlive(true);
                    sessionConfig.setReadBufferSize(1024);
                    // Leaves Nagle's algorithm on, so small writes may be coalesced before
                    // sending.
                    sessionConfig.setTcpNoDelay(false);
                    KeepAliveMessageFactory heartBeatFactory = new KeepAliveMessageFactoryImpl();
                    // BOTH_IDLE makes the filter send a heartbeat when the session has neither
                    // read nor written for the request interval.
                    KeepAliveFilter heartBeat = new KeepAliveFilter(heartBeatFactory, IdleStatus.BOTH_IDLE);
                    // When no heartbeat answer arrives within the timeout, another request is
                    // written instead of closing the session.
                    heartBeat.setRequestTimeoutHandler(new KeepAliveRequestTimeoutHandler() {
                        @Override
                        public void keepAliveRequestTimedOut(KeepAliveFilter keepalivefilter,
                                                             IoSession session) throws Exception {
                            session.write(HEARTBEATREQUEST);
                        }
                    });
                    // Idle events are also passed on to ClientIoHandler.sessionIdle, which ignores
                    // them.
                    heartBeat.setForwardEvent(true);
                    heartBeat.setRequestInterval(5); // 5 秒
                    // Seconds to wait for an answer after each heartbeat request before the
                    // timeout handler runs.
                    heartBeat.setRequestTimeout(6);
                    DefaultIoFilterChainBuilder filterChain = socketConnector.getFilterChain();
                    //设置编码过滤器
                    filterChain.addLast("codec",
                            new ProtocolCodecFilter(
                                    new TextLineCodecFactory(
                                            Charset.forName("UTF-8"))));
                    // Added after the codec, so on the way in the heartbeat filter sees decoded
                    // strings, which is why the factory compares messages with String equality.
                    filterChain.addLast("heartbeat", heartBeat);
                    socketConnector.setConnectTimeoutMillis(12 * 1000);
                    socketConnector.setHandler(new ClientIoHandler());
                    addr = new InetSocketAddress(HOST, PORT);
                    // Connect is asynchronous; the 12 s connector timeout bounds the attempt,
                    // while this thread waits at most 3 s.
                    cf = socketConnector.connect(addr);
                    // If the connect failed or is not done after 3 s, getSession throws or returns
                    // null, so the next line fails into the catch block, which disposes the
                    // connector.
                    cf.awaitUninterruptibly(3 * 1000);
                    // Blocks until the session closes, which keeps isNew true for the whole
                    // connection.
                    cf.getSession().getCloseFuture().awaitUninterruptibly();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (socketConnector != null && !socketConnector.isDisposed()) {
                    socketConnector.dispose();
                    socketConnector = null;
                }
            } finally {
                // wait, then reconnect on a new thread (this one ends) unless the service is gone
                try {
                    Thread.sleep(10 * 1000);
                } catch (InterruptedException e) {
                    LogUtil.error(e.getMessage());
                }
                // Cleared only after the pause, so connectivity events during the wait cannot
                // start a second loop.
                isNew = false;
                if (!destroyed) {
                    createSocket();
                }
            }
        }
    }

    /**
     * Receives MINA session events on the connector's IO threads, so the parsing, storing and
     * broadcasting below run off the main thread.
     */
    class ClientIoHandler extends IoHandlerAdapter {

        @Override
        public void sessionCreated(IoSession session) throws Exception {
            super.sessionCreated(session);
        }

        @Override
        public void sessionOpened(IoSession session) throws Exception {
            LogUtil.error("sessionOpened");
        }

        @Override
        public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
        }

        @Override
        public void sessionClosed(IoSession session) throws Exception {
            // Disposing and nulling the connector here makes the next newSocket attempt build a
            // fresh one instead of skipping the body.
            session.close(true);
            if (socketConnector != null && !socketConnector.isDisposed()) {
                socketConnector.dispose();
            }
            socketConnector = null;
        }

        @Override
        public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
            // Errors are only logged; whether the session stays open is left to MINA.
            LogUtil.error("exceptionCaught=" + cause.getMessage());
        }

        @Override
        public void messageReceived(IoSession session, Object message) throws Exception {
            // Lines that are exactly the heartbeat text are consumed by the keep-alive filter and
            // never reach this method.
            String received = message.toString();
            LogUtil.error("messageReceived=" + received);
            // Keeps text up to and including the last closing brace, dropping anything appended
            // after the JSON; a line with no brace yields an empty string, which the JSONObject
            // constructor rejects with a JSONException.
            String tempString = received.substring(0, received.lastIndexOf("}") + 1);
            String type = new JSONObject(tempString).getString("type");
            // Lines starting with the heartbeat text are ignored, but the type was already parsed
            // above, so such a line must still hold valid JSON to get here.
            if (!received.substring(0, 2).equals(HEARTBEATRESPONSE)) {
                // An OK type from the server starts the location lookup that ends with
                // buildRegister sending the login line.
                if (BaseSimpleConstants.isOK(type)) {
                    register();
                } else if (type.equals(MessageReciveType.authentication_doctor.name())) {
                    // Sets the shared authentication field to 2 before telling activities through
                    // a broadcast sent without a permission.
                    application.getUserInfoModel().setAuthentication(2);
                    Intent intent = new Intent();
                    intent.setAction("auth_success_doc");
                    sendBroadcast(intent);
                    saveAndNotifyAuth(tempString);
                } else if (type.toLowerCase().equals("login")) {
                    // login replies need no handling
                } else if (type.equals(MessageReciveType.chitchat_talk.name())) {
                    saveAndNotifyChatTalk(tempString);
                } else if (type.equals(MessageReciveType.proficient_talk.name())) {
                    saveAndNotifyProfi(tempString);
                } else if (type.equals(MessageReciveType.shortcut_talk.name())) {
                    saveAndNotifyShortcut(tempString);
                } else if (type.equals(MessageReciveType.consultation_talk.name())) {
                    saveAndNotifyGroup(tempString);
                } else if (type.equals(MessageChatType.consultation_ready.name())
                        || type.equals(MessageChatType.consultation_close.name())) {
                    // Consultation state changes carry no chat content: a new ChatModel gets a
                    // text from resources, and the notice is shown whichever screen is in front.
                    MessageContainerModel messageContainerModel = new Gson().fromJson(tempString, MessageContainerModel.class);
                    ChatModel chatModel = new ChatModel();
                    messageContainerModel.setType(MessageSessionType.eDoctor.name());
                    messageContainerModel.setContent(chatModel);
                    messageContainerModel.getContent().setItemTag(2);
                    messageContainerModel.getContent().setRead(false);
                    messageContainerModel.getContent().setType(ChatContentType.txt.name());
                    if (type.equals(MessageChatType.consultation_ready.name())) {
                        messageContainerModel.getContent().setContent(getString(R.string.consultation_ready));
                    } else if (type.equals(MessageChatType.consultation_close.name())) {
                        messageContainerModel.getContent().setContent(getString(R.string.consultation_close));
                    }
                    showNotification("您有新消息", messageContainerModel.getContent().getContent());
                    // The store is created again here if missing; the other save paths use it as
                    // set in onCreate.
                    if (singleChatKeeper == null) {
                        singleChatKeeper = new SingleChatKeeper(PushService.this);
                    }
                    singleChatKeeper.save(messageContainerModel);
                    Intent intent = new Intent();
                    intent.setAction("receive_msg_doc");
                    intent.putExtra("msg", messageContainerModel);
                    sendBroadcast(intent, MSG_PERMISSION);
                    LogUtil.error("TYPE=" + type);
                    // Queues the id for the batched read report, like every save path.
                    sendReadmsg(messageContainerModel.get_id());
                }
            }
        }

        @Override
        public void messageSent(IoSession session, Object message) throws Exception {
            LogUtil.error("messageSent");
        }
    }

    /**
     * Stores the notice under the current time in milliseconds as its session id, so each
     * authentication notice gets its own session; it always notifies and is always marked unread.
     */
    private void saveAndNotifyAuth(String tempString) {
        MessageContainerModel messageContainerModel = new Gson().fromJson(tempString, MessageContainerModel.class);
        messageContainerModel.setSessionid(String.valueOf(new Date().getTime()));
        messageContainerModel.getContent().setItemTag(2);
        messageContainerModel.getContent().setRead(false);
        showNotification("您有新消息", messageContainerModel.getContent().getContentStr(this));
        singleChatKeeper.save(messageContainerModel);
        Intent intent = new Intent();
        intent.setAction("receive_msg_doc");
        intent.putExtra("msg", messageContainerModel);
        sendBroadcast(intent, MSG_PERMISSION);
        sendReadmsg(messageContainerModel.get_id());
    }

    /**
     * Parses the line, marks it read with no notification only when the single-chat screen shows
     * this session, stores it, broadcasts it to receivers holding MSG_PERMISSION and queues its id
     * for the read report.
     */
    private void saveAndNotifyChatTalk(String tempString) {
        MessageContainerModel messageContainerModel = new Gson().fromJson(tempString, MessageContainerModel.class);
        messageContainerModel.getContent().setItemTag(2);
        // The && short-circuits, so the session id is compared only when the single-chat screen is
        // on top.
        if (ToolsUtil.getTopActivity(this).equals("cn.drateria.edao.doctor.activity.ChatOnlyActivity")
                && messageContainerModel.getSessionid().equals(application.getSeesion())) {
            messageContainerModel.getContent().setRead(true);
        } else {
            messageContainerModel.getContent().setRead(false);
            showNotification("您有新消息", messageContainerModel.getContent().getContentStr(this));
        }
        singleChatKeeper.save(messageContainerModel);
        Intent intent = new Intent();
        intent.setAction("receive_msg_doc");
        intent.putExtra("msg", messageContainerModel);
        sendBroadcast(intent, MSG_PERMISSION);
        sendReadmsg(messageContainerModel.get_id());
    }

    /**
     * Same flow as the chat path but checked against ChatActivity; a message without content gets
     * a placeholder text model and its sender set to "manager", so later getContent calls never
     * see null.
     */
    private void saveAndNotifyProfi(String tempString) {
        MessageContainerModel messageContainerModel = new Gson().fromJson(tempString, MessageContainerModel.class);
        ChatModel chatModel = messageContainerModel.getContent();
        if (chatModel == null) {
            chatModel = new ChatModel();
            chatModel.setContent("您有新的问诊信息");
            chatModel.setType(ChatContentType.txt.name());
            messageContainerModel.setSend("manager");
        }
        messageContainerModel.setContent(chatModel);
        // Read without a notification only when ChatActivity is on top and the app's current
        // session matches the message's session id.
        if (ToolsUtil.getTopActivity(this).equals("cn.drateria.edao.doctor.activity.ChatActivity") && messageContainerModel.getSessionid().equals(application.getSeesion())) {
            messageContainerModel.getContent().setRead(true);
        } else {
            messageContainerModel.getContent().setRead(false);
            showNotification("您有新消息", messageContainerModel.getContent().getContentStr(this));
        }
        messageContainerModel.getContent().setItemTag(2);
        singleChatKeeper.save(messageContainerModel);
        Intent intent = new Intent();
        intent.setAction("receive_msg_doc");
        intent.putExtra("msg", messageContainerModel);
        sendBroadcast(intent, MSG_PERMISSION);
        sendReadmsg(messageContainerModel.get_id());
    }

    /**
     * Same flow as the consultation talk path, with no fallback when the content is missing.
     */
    private void saveAndNotifyShortcut(String tempString) {
        MessageContainerModel messageContainerModel = new Gson().fromJson(tempString, MessageContainerModel.class);
        if (ToolsUtil.getTopActivity(this).equals("cn.drateria.edao.doctor.activity.ChatActivity") && messageContainerModel.getSessionid().equals(application.getSeesion())) {
            messageContainerModel.getContent().setRead(true);
        } else {
            messageContainerModel.getContent().setRead(false);
            showNotification("您有新消息", messageContainerModel.getContent().getContentStr(this));
        }
        messageContainerModel.getContent().setItemTag(2);
        singleChatKeeper.save(messageContainerModel);
        Intent intent = new Intent();
        intent.setAction("receive_msg_doc");
        intent.putExtra("msg", messageContainerModel);
        sendBroadcast(intent, MSG_PERMISSION);
        sendReadmsg(messageContainerModel.get_id());
    }

    private void saveAndNotifyGroup(String tempString) {
        MessageContainerModel messageContainerModel = new Gson().fromJson(tempString, MessageContainerModel.class);
        // Group messages count as read only when the group chat screen is on top and showing their
        // session.
        if (ToolsUtil.getTopActivity(this).equals("cn.drateria.edao.doctor.activity.GroupChatActivity") && messageContainerModel.getSessionid().equals(application.getSeesion())) {
            messageContainerModel.getContent().setRead(true);
        } else {
            messageContainerModel.getContent().setRead(false);
            showNotification("您有新消息", messageContainerModel.getContent().getContentStr(this));
        }
        messageContainerModel.getContent().setItemTag(2);
        singleChatKeeper.save(messageContainerModel);
        Intent intent = new Intent();
        intent.setAction("receive_msg_doc");
        intent.putExtra("msg", messageContainerModel);
        sendBroadcast(intent, MSG_PERMISSION);
        sendReadmsg(messageContainerModel.get_id());
    }

    // batches message ids and reports them as read after 3 seconds of quiet
    private void sendReadmsg(String id) {
        readIds.add(id);
        // Removing the pending runnable before reposting restarts the 3 s wait, e.g. ids arriving
        // at 0 s and 2 s are reported together at 5 s.
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 3000);
    }

    /**
     * Because the request and response texts are equal, isRequest and isResponse both return true
     * for "xt".
     */
    private class KeepAliveMessageFactoryImpl implements KeepAliveMessageFactory {

        @Override
        public boolean isRequest(IoSession session, Object message) {
            if (message.equals(HEARTBEATREQUEST)) {
                LogUtil.error("客户端发送的信息是心跳包");
                return true;
            }
            LogUtil.error("客户端发送的信息是心跳包");
            return false;
        }

        @Override
        public boolean isResponse(IoSession session, Object message) {
            if (message.equals(HEARTBEATRESPONSE)) {
                LogUtil.error("服务器返回的信息是心跳包");
                return true;
            }
            LogUtil.error("服务器返回的信息不是心跳包");
            return false;
        }

        @Override
        public Object getRequest(IoSession session) {
            return HEARTBEATREQUEST;
        }

        /**
         * Returning null means an incoming heartbeat request gets no automatic reply.
         */
        @Override
        public Object getResponse(IoSession session, Object request) {
            return null;
        }

    }

    /**
     * Posts the comma-joined ids with the account token as a header; the result is only logged and
     * errors are ignored, so a failed batch is not sent again.
     */
    private void messageRead(String id) {
        RequestInfo requestInfo = new RequestInfo();
        requestInfo.url = "https://chat-server.example:3000/iface/token/message/read";
        LogUtil.error("id:" + id);
        requestInfo.params.put("messageids", id);
        requestInfo.headers.put("token", application.getAccount().getToken());
        tools.post(requestInfo, new HttpCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onResult(String string) {
                LogUtil.error("onResult:" + string);
            }

            @Override
            public void onError(Exception e) {

            }

            @Override
            public void onCancelled() {

            }

            @Override
            public void onLoading(long count, long current) {

            }
        });
    }

    /**
     * Writes only over a live session; otherwise the text is discarded, e.g. a login built during
     * a reconnect is lost until register runs again.
     */
    public void sendMsg(String msg) {
        if (cf != null && cf.isConnected() && cf.getSession() != null && !cf.getSession().isClosing()) {
            cf.getSession().write(msg);
        }
    }

    /**
     * Notification id 1 makes each new notice replace the previous one; request code 0 with
     * FLAG_UPDATE_CURRENT reuses one PendingIntent that opens MessageActivity.
     */
    private void showNotification(String title, String content) {
        Intent resultIntent = new Intent(this, MessageActivity.class);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setLargeIcon(BitmapUtil.res2Bitmap(this, R.drawable.doctor_notify_big))
                .setSmallIcon(R.drawable.doctor_notify_small)
                .setContentTitle(title).setContentText(content)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)//设置声音、震动、呼吸灯等浮动参数的综合
                .setContentIntent(resultPendingIntent);
        Notification notification = builder.build();
        manager.notify(1, notification);
    }

    /**
     * A change that leaves a network up starts an attempt, ignored while one is running; losing
     * the network disposes the connector, closing the session so the blocked loop moves on to its
     * pause.
     */
    public class ConnectionChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.error("网络产生改变");
            boolean connected = PhoneMsgUtil.isNetConnect(PushService.this);
            if (connected) {
                createSocket();
            } else {
                if (socketConnector != null && !socketConnector.isDisposed()) {
                    socketConnector.dispose();
                    socketConnector = null;
                }
            }
        }
    }

    /**
     * Requests AMap updates every 30 s or 15 m of movement, but only when the account has a token;
     * without one, no login is sent.
     */
    private void register() {
        mLocationManagerProxy = LocationManagerProxy.getInstance(this);
        if (!TextUtils.isEmpty(application.getAccount().getToken())) {
            LogUtil.error("开始定位");
            mLocationManagerProxy.requestLocationData("lbs", spaceTime * 1000, 15, this);
        }
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // Error code 0 is taken as success; updates stop at the first good fix, so each register
        // call sends at most one login.
        if (amapLocation != null && amapLocation.getAMapException().getErrorCode() == 0) {
            Double geoLat = amapLocation.getLatitude();
            Double geoLng = amapLocation.getLongitude();
            mLocationManagerProxy.removeUpdates(this);
            LogUtil.error("定位成功");
            buildRegister(geoLat, geoLng);
        }
    }

    /**
     * Builds a login line such as {"code":"login","token":…,"longitude":…,"latitude":…} and sends
     * it through sendMsg; JSONObject does not fix the key order.
     */
    private void buildRegister(Double latitude, Double longtitude) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", "login");
            jsonObject.put("token", ((MainApplication) getApplication()).getAccount().getToken());
            jsonObject.put("longitude", longtitude);
            jsonObject.put("latitude", latitude);
            String string = jsonObject.toString();
            sendMsg(string);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Plain Android listener callbacks required by the interface; AMap fixes arrive in the
     * AMapLocation overload above.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

}
