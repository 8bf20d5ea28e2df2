/*
 * Stores single-chat messages in one SQLite table; save flattens a MessageContainerModel and its
 * ChatModel content into a row, and the query methods rebuild both objects from rows. Every column
 * is text, so read flags are kept as the strings true and false, and the unread queries match on
 * String.valueOf(false). Listings page ten rows at a time, with page 1 as the first page and
 * newest rows picked first by descending id. Each method obtains the database through
 * getWritableDatabase when it runs, so there is no setup call to make first.
 */
package cn.drateria.edao.doctor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import cn.drateria.edao.doctor.model.ChatModel;
import cn.drateria.edao.doctor.model.MessageContainerModel;

import com.nigel.library.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Description:单聊消息本地存储
 */
public class SingleChatKeeper extends SQLiteOpenHelper {


    /**
     * Assigned in the constructor; onCreate runs only when a database is first opened, by which
     * time this already holds single_chat.
     */
    private String TAB_NAME = null;
    /**
     * Raising it makes SQLiteOpenHelper call onUpgrade on existing databases, and that method
     * leaves the table as it is.
     */
    private static final int VERSION = 1;


    public SingleChatKeeper(Context context) {
        super(context, "edao_doctor.db", null, VERSION);
        TAB_NAME = "single_chat";
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        StringBuffer chatTable = new StringBuffer();
        // The autoincrement id records insert order, which every query below uses to find the
        // newest rows; all other columns have text affinity.
        chatTable.append("CREATE TABLE IF NOT EXISTS ")
                .append(TAB_NAME).append("(")
                //主键 id 值
                .append("id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("talk_type").append(" VARCHAR ,")
                .append("sessionid").append(" VARCHAR ,")
                .append("msg_id").append(" VARCHAR ,")
                .append("send").append(" VARCHAR ,")
                .append("time").append(" VARCHAR ,")
                .append("read").append(" VARCHAR ,")
                //Content
                .append("msg_type").append(" VARCHAR ,")
                .append("content").append(" VARCHAR ,")
                .append("web_img").append(" VARCHAR ,")
                .append("web_url").append(" VARCHAR ,")
                .append("recode_time").append(" VARCHAR ,")
                .append("itemTag").append(" VARCHAR ,")
                .append("read_msg").append(" VARCHAR ")
                .append(")");

        sqLiteDatabase.execSQL(chatTable.toString());
    }

    /**
     * Empty, so a version change keeps the existing table and its rows unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }


    /**
     * 更新读取状态
     */
    public void updateRead(String sessionid) {
        // Marks every row of the session read by writing the string true; the unread count and the
        // unread lookup match only false, so these rows drop out of both.
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("read_msg", String.valueOf(true));
        database.update(TAB_NAME, values,
                "sessionid= ?", new String[]{sessionid});
        if (database.isOpen()) {
        }
    }

    /**
     * 插入消息
     */
    public void save(MessageContainerModel model) {
        // Writes one row per call; the same msg_id saved twice gives two rows, because nothing
        // here checks for duplicates.
        SQLiteDatabase database = getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            LogUtil.error("model.get_id():" + model.get_id());
            values.put("sessionid", model.getSessionid());
            values.put("msg_id", model.get_id());
            values.put("send", model.getSend());
            // Falls back to the session creation time when the message has no time; if both are
            // empty, the time column is left null.
            if (TextUtils.isEmpty(model.getTime())){
                if (!TextUtils.isEmpty(model.getCreateTime())){
                    LogUtil.error("插入创建会话时间:"+model.get_id());
                    values.put("time", model.getCreateTime());
                }
            }else {
                LogUtil.error("插入消息时间:"+model.get_id());
                values.put("time", model.getTime());
            }
            // From here the content model is read on every line; if it is null the exception is
            // caught and logged, and no row is inserted.
            values.put("read", model.getRead());
            values.put("talk_type", model.getType());

            //Content
            values.put("content", model.getContent().getContent());
            values.put("msg_type", model.getContent().getType());
            values.put("web_url", model.getContent().getUrl());
            values.put("web_img", model.getContent().getImg());
            values.put("itemTag", model.getContent().getItemTag());

            LogUtil.error("save isread =" + model.getContent().isRead() + "");
            // Stored as the text true or false, which is what updateRead writes, what the unread
            // queries match and what Boolean.valueOf reads back.
            values.put("read_msg", model.getContent().isRead() + "");
            values.put("recode_time", model.getContent().getTime());

            // insert returns the new row id, or -1 when the insert fails; the value is only
            // logged.
            long id = database.insert(TAB_NAME, null, values);
            LogUtil.error("insert push msg=" + id);
        } catch (Exception e) {
            LogUtil.error(e.getMessage());
        } finally {
            if (database.isOpen()) {
            }
        }

    }

    /**
     * 清空数据
     */
    public void clearRelation() {
        // A null where clause deletes every row, across all sessions.
        SQLiteDatabase database = getWritableDatabase();
        try {
            database.delete(TAB_NAME, null, null);
        } catch (Exception e) {
            LogUtil.error(e.getMessage());
        } finally {
            if (database.isOpen()) {
            }
        }
    }

    /**
     * 根据sessionid查询
     */
    public List<MessageContainerModel> searchBySession(String sessionid, int page) {
        LogUtil.error("session:" + sessionid);
        // Converts the 1-based page into a row offset, for example page 3 gives offset 20 and the
        // limit string 20,10, meaning skip 20 rows and take 10.
        int index = (page - 1) * 10;
        List<MessageContainerModel> list = search("sessionid=?", new String[]{sessionid}, index + "," + 10, "id desc");
        // The query takes the newest ten rows first; reversing puts that page in oldest-to-newest
        // order, while higher pages still reach further back in time.
        Collections.reverse(list);
        return list;
    }

    /**
     * 查询未读数量
     */
    public int searchNotReadCount() {
        SQLiteDatabase database = getWritableDatabase();
        // count(*) is aliased listSize so getColumnIndex can find it; a count query always returns
        // exactly one row, so moveToFirst has a row to land on.
        String sql = "select count(*) listSize  from " + TAB_NAME + " where read_msg=?";
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(false)});
        cursor.moveToFirst();

        int count = cursor.getInt(cursor.getColumnIndex("listSize"));
        LogUtil.error("count:" + count);

        if (database.isOpen()) {
        }
        return count;
    }

    /**
     * 查询未读 第一条
     */
    public MessageContainerModel searchNotReadOnlyOne() {
        // With descending id and limit 0,1, this is the most recently inserted unread row, or null
        // when there is none.
        List<MessageContainerModel> list = search("read_msg=?", new String[]{String.valueOf(false)}, "0,1", "id desc");
        LogUtil.error("list.s=" + list.size());
        return (list.size() == 0) ? null : list.get(0);
    }

    /**
     * 查询会话中是否有 itemTag 为 4 的消息
     */
    public boolean searchHasEnd(String sessionid) {
        SQLiteDatabase database = getWritableDatabase();
        String sql = "select count(*) listSize  from " + TAB_NAME + " where itemTag=? and sessionid=? ";
        // Because the column has text affinity, an integer itemTag is stored as text, so the
        // argument is the string 4.
        Cursor cursor = database.rawQuery(sql, new String[]{"4", sessionid});
        cursor.moveToFirst();

        int count = cursor.getInt(cursor.getColumnIndex("listSize"));
        LogUtil.error("count:" + count);
        // True when the session holds at least one such message.
        return count != 0;
    }

    /**
     * 根据sessionid分组
     */
    public List<MessageContainerModel> searchGroupBySession(int page) {
        // Lists one row per session, namely each session's last inserted message, with the most
        // recently active sessions first.
        int index = (page - 1) * 10;
        List<MessageContainerModel> list = new ArrayList<>();
        // For example, if session A has ids 1 and 4 and session B has ids 2 and 3, the subquery
        // yields (A,4) and (B,3), and the join returns rows 4 then 3.
        String sql = "select * from single_chat t inner join " +
                "(select sessionid,max(id) id from single_chat  group by sessionid) temp " +
                "on t.id = temp.id order by id desc limit  ?,10  ";
        SQLiteDatabase database = getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, new String[]{index + ""});

            // The join yields id and sessionid twice; because of the join condition both copies
            // hold equal values, so whichever one getColumnIndex picks is correct.
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                LogUtil.error(i + ":" + cursor.getColumnName(i));
            }
            cursor.moveToFirst();

            // An empty result returns before the do-while reads a row; the finally block still
            // closes the cursor.
            if (cursor.getCount() == 0) {
                return list;
            }
            LogUtil.error("cursor.getCount():" + cursor.getCount());
            do {
                MessageContainerModel model = new MessageContainerModel();

                model.setDbid(cursor.getInt(cursor.getColumnIndex("id")));
                model.setSessionid(cursor.getString(cursor.getColumnIndex("sessionid")));
                model.set_id(cursor.getString(cursor.getColumnIndex("msg_id")));
                model.setSend(cursor.getString(cursor.getColumnIndex("send")));
                model.setTime(cursor.getString(cursor.getColumnIndex("time")));
                model.setType(cursor.getString(cursor.getColumnIndex("talk_type")));
                model.setRead(cursor.getString(cursor.getColumnIndex("read")));

                ChatModel chatModel = new ChatModel();
                chatModel.setContent(cursor.getString(cursor.getColumnIndex("content")));
                chatModel.setType(cursor.getString(cursor.getColumnIndex("msg_type")));

                chatModel.setUrl(cursor.getString(cursor.getColumnIndex("web_url")));
                chatModel.setImg(cursor.getString(cursor.getColumnIndex("web_img")));
                // Integer.parseInt throws on a null or non-numeric itemTag; the catch logs it, and
                // the list keeps only the rows read before that one.
                chatModel.setItemTag(Integer.parseInt(cursor.getString(cursor.getColumnIndex("itemTag"))));
                // Boolean.valueOf is true only for the text true in any case; null or anything
                // else gives false.
                chatModel.setRead(Boolean.valueOf(cursor.getString(cursor.getColumnIndex("read_msg"))));

                chatModel.setTime(cursor.getString(cursor.getColumnIndex("recode_time")));

                model.setContent(chatModel);

                list.add(model);
            } while (cursor.moveToNext());

        } catch (Exception e) {
            LogUtil.error(e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (database.isOpen()) {
            }
        }
        return list;
    }


    /**
     * 消息列表查询方法
     */
    public List<MessageContainerModel> search(String condition, String[] conditionValues, String limit, String order) {
        // Shared row loader for searchBySession and searchNotReadOnlyOne: condition and its
        // arguments form the where clause, order is the order-by text, and limit takes the
        // offset,count form.
        List<MessageContainerModel> list = new ArrayList<>();
        SQLiteDatabase database = getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query(TAB_NAME,
                    new String[]{"id", "sessionid", "msg_id", "send", "time", "talk_type", "read", "content", "msg_type", "web_url", "web_img", "itemTag", "read_msg", "recode_time"},
                    condition,
                    conditionValues,
                    null,
                    null,
                    order,
                    limit);
            // Same reading loop as searchGroupBySession, so a bad itemTag likewise ends the list
            // early, keeping only the rows read before it.
            cursor.moveToFirst();

            if (cursor.getCount() == 0) {
                return list;
            }
            LogUtil.error("cursor.getCount():" + cursor.getCount());
            do {
                MessageContainerModel model = new MessageContainerModel();

                model.setDbid(cursor.getInt(cursor.getColumnIndex("id")));
                model.setSessionid(cursor.getString(cursor.getColumnIndex("sessionid")));
                model.set_id(cursor.getString(cursor.getColumnIndex("msg_id")));
                model.setSend(cursor.getString(cursor.getColumnIndex("send")));
                model.setTime(cursor.getString(cursor.getColumnIndex("time")));
                model.setType(cursor.getString(cursor.getColumnIndex("talk_type")));
                model.setRead(cursor.getString(cursor.getColumnIndex("read")));

                ChatModel chatModel = new ChatModel();
                chatModel.setContent(cursor.getString(cursor.getColumnIndex("content")));
                chatModel.setType(cursor.getString(cursor.getColumnIndex("msg_type")));

                chatModel.setUrl(cursor.getString(cursor.getColumnIndex("web_url")));
                chatModel.setImg(cursor.getString(cursor.getColumnIndex("web_img")));
                chatModel.setItemTag(Integer.parseInt(cursor.getString(cursor.getColumnIndex("itemTag"))));
                chatModel.setRead(Boolean.valueOf(cursor.getString(cursor.getColumnIndex("read_msg"))));

                chatModel.setTime(cursor.getString(cursor.getColumnIndex("recode_time")));

                model.setContent(chatModel);

                list.add(model);
            } while (cursor.moveToNext());

        } catch (Exception e) {
            LogUtil.error(e.getMessage());
        } finally {

            // Runs on the early empty-result return as well as after the loop or an exception.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (database.isOpen()) {
            }
        }
        return list;
    }

}
