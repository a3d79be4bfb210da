/*
 * Stores notification messages as JSON text in the notify table and reads, updates and deletes
 * them by group or by message id. Nearly every method scopes its SQL to the current user id from
 * UserManager and the server domain from AppSettingManager, so rows written under one user or
 * server are invisible to the others. deleteAll is the one call that ignores this scope. Each
 * instance opens its own writable database through NotifyDbHelper in the constructor, and all
 * methods share that mDB.
 */
package com.dravibex.iwop.db;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.general.UserManager;
import com.tencent.wcdb.Cursor;
import com.tencent.wcdb.SQLException;
import com.tencent.wcdb.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Notify数据管理
 */

public class NotifyDBManager {

    private NotifyDbHelper mDBHelper;

    private SQLiteDatabase mDB;


    /**
     * Opens iwopNotify.db, NotifyDbHelper's default file.
     */
    public NotifyDBManager(Context context) {
        mDBHelper = new NotifyDbHelper(context);
        mDB = mDBHelper.getWritableDatabase();
    }

    /**
     * Lets callers keep separate notify databases by file name; NotifyDbHelper.onDelete later
     * removes the file with that same name.
     */
    public NotifyDBManager(Context context, String dbName) {
        mDBHelper = new NotifyDbHelper(context, dbName);
        mDB = mDBHelper.getWritableDatabase();
    }

    /**
     * 批量增加数据
     */
    public boolean addDatas(int group, String groupType, JSONArray msjList) {
        boolean isOk = false;
        try {
            mDB.beginTransaction();


            // User and server are read once before the loop, so every message in this batch is
            // stored under the same scope.
            String userId = UserManager.getInstance().getUser().mId;
            String server = AppSettingManager.getInstance().getUrlInfo().domain;

            for (int i = 0; i < msjList.length(); i++) {
                JSONObject json = msjList.optJSONObject(i);
                String messageId = json.optString("msgId");
                // Entries without a msgId are skipped, and state falls back to 0 through optInt
                // when absent. The whole JSON object, state included, is stored as the content.
                if (!TextUtils.isEmpty(messageId)) {
                    int state = json.optInt("state");
                    Object[] objects = new Object[]{userId, server, String.valueOf(group), groupType, messageId, state, json.toString()};
                    // FMsgId is UNIQUE in the schema, so a msgId that is already stored replaces
                    // that row with a new Fid, whichever user or group the old row belonged to.
                    mDB.execSQL("INSERT OR REPLACE INTO notify VALUES(NULL,?,?,?,?,?,?,?)", objects);
                }
            }
            // This is reached only if every insert succeeds; otherwise endTransaction in finally
            // rolls back the whole batch.
            mDB.setTransactionSuccessful();
            isOk = true;
        } catch (SQLException e) {
            Logger.e(1, "addData error");
            e.printStackTrace();
        } finally {
            mDB.endTransaction();
        }
        return isOk;
    }

    /**
     * 使用replace into，当存在的插入值为pk的数据时，会直接替换原来的值
     */
    public boolean addData(int group, String groupType, String messageId, int state, String content) {
        boolean isOk = false;
        try {
            mDB.beginTransaction();

            String userId = UserManager.getInstance().getUser().mId;
            String server = AppSettingManager.getInstance().getUrlInfo().domain;

            // group is stored as text to match the VARCHAR FGroup column and the String arguments
            // that the queries bind.
            Object[] objects = new Object[]{userId, server, String.valueOf(group), groupType, messageId, state, content};
            mDB.execSQL("INSERT OR REPLACE INTO notify VALUES(NULL,?,?,?,?,?,?,?)", objects);
            mDB.setTransactionSuccessful();
            isOk = true;
        } catch (SQLException e) {
            Logger.e(1, "addData error");
            e.printStackTrace();
        } finally {
            mDB.endTransaction();
        }
        return isOk;
    }


    /**
     * 根据group和groupType查询所有数据
     */
    private Cursor rawQueryAllDataByGroup(int group, String groupType) {
        String userId = UserManager.getInstance().getUser().mId;
        String server = AppSettingManager.getInstance().getUrlInfo().domain;

        // Binding String.valueOf(group) mirrors how the add methods wrote it, so a group of 5
        // matches the stored '5'.
        String args[] = {String.valueOf(group), groupType, userId, server};

        return mDB.rawQuery("SELECT * FROM notify WHERE FGroup = ? and FGroupType = ? " +
                "and FUserId = ? and FServerId = ?" +
                "ORDER BY FMsgId DESC", args);
    }

    private Cursor rawQueryAllDataByMsgId(String messageId) {
        String userId = UserManager.getInstance().getUser().mId;
        String server = AppSettingManager.getInstance().getUrlInfo().domain;

        String args[] = {messageId, userId, server};

        return mDB.rawQuery("SELECT * FROM notify WHERE FMsgId = ? " +
                "and FUserId = ? and FServerId = ?" +
                "ORDER BY FMsgId DESC", args);
    }

    /**
     * 该分组下所有消息JSON数组
     */
    public JSONArray getMsgArray(int group, String groupType) {
        Cursor c = null;
        JSONObject resJo = new JSONObject();
        JSONArray jsonArray = null;
        try {
            c = rawQueryAllDataByGroup(group, groupType);

            // The result is an empty array when the group has no rows, and null when any step
            // fails, including content that is not valid JSON.
            jsonArray = new JSONArray();
            while (c.moveToNext()) {
                int state = c.getInt(c.getColumnIndex("FState"));
                String data = c.getString(c.getColumnIndex("FMsgContent"));
                JSONObject jsonObject = new JSONObject(data);
                // The stored FState overrides any state inside the saved JSON, so the caller sees
                // the current value after updateMsgReadState.
                jsonObject.put("state",state);
                jsonArray.put(jsonObject);
            }
            resJo.put("keys",jsonArray);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return jsonArray;
    }

    /**
     * 根据MsgId获取那条消息Json
     */
    public JSONObject getMsg(String messageId) {
        Cursor c = null;
        JSONObject jsonObject = null;
        try {
            c = rawQueryAllDataByMsgId(messageId);

            // Only the first row is used, and with FMsgId unique there is at most one; when no row
            // matches, jsonObject stays null.
            while (c.moveToNext()) {
                String data = c.getString(c.getColumnIndex("FMsgContent"));
                int state = c.getInt(c.getColumnIndex("FState"));
                jsonObject = new JSONObject(data);
                jsonObject.put("state",state);
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return jsonObject;
    }

    /**
     * 更新某条消息为已读
     */
    public void updateMsgReadState(String messageId) {
        String userId = UserManager.getInstance().getUser().mId;
        String server = AppSettingManager.getInstance().getUrlInfo().domain;

        ContentValues cv = new ContentValues();
        // Sets FState to 0 for this message under the current user and server; a msgId with no
        // matching row changes nothing.
        cv.put("FState", 0);

        String args[] = {userId, server, messageId};
        mDB.update("notify", cv,
                "FUserId = ? and FServerId = ? and FMsgId=?",
                args);

    }


    /**
     * 根据group和groupType删除数据
     */
    public boolean deleteByGroup(int group, String groupType) {
        boolean isOk = false;
        // User and server are read before the transaction starts, so a failure there throws
        // instead of returning false.
        String userId = UserManager.getInstance().getUser().mId;
        String server = AppSettingManager.getInstance().getUrlInfo().domain;
        try {
            mDB.beginTransaction();


            String args[] = {String.valueOf(group), groupType, userId, server};
            mDB.execSQL("DELETE FROM notify WHERE FGroup = ? and FGroupType = ? " +
                    "and FUserId = ? and FServerId = ?", args);

            mDB.setTransactionSuccessful();
            isOk = true;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(1, "addData error");
        } finally {
            mDB.endTransaction();
        }
        return isOk;
    }

    /**
     * 根据messageId删除数据
     */
    public boolean deleteByMsgId(String messageId) {
        boolean isOk = false;
        try {
            mDB.beginTransaction();

            String userId = UserManager.getInstance().getUser().mId;
            String server = AppSettingManager.getInstance().getUrlInfo().domain;

            String args[] = {messageId, userId, server};
            mDB.execSQL("DELETE FROM notify WHERE FMsgId = ? and FUserId = ? and FServerId = ?", args);

            mDB.setTransactionSuccessful();
            isOk = true;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(1, "addData error");
        } finally {
            mDB.endTransaction();
        }
        return isOk;
    }

    /**
     * 删除所有数据
     */
    public boolean deleteAll() {
        boolean isOk = false;
        try {
            mDB.beginTransaction();

            // Clears the whole table across all users and servers, unlike the scoped deletes
            // above.
            mDB.execSQL("DELETE FROM notify");

            mDB.setTransactionSuccessful();
            isOk = true;
        } catch (Exception e) {
            Logger.e(1, "addData error");
        } finally {
            mDB.endTransaction();
        }
        return isOk;
    }


}
