/*
 * Keeps upload tasks in a local WCDB table named uploadTask and reads them back limited to the
 * current server, user, app and tenant. Inserts stamp each row with that scope through getBaseCV,
 * and reads filter on the same columns through rawQueryData and rawQueryAllData. With isAll set, a
 * read covers every app and tenant of the user on the server; otherwise it is narrowed to the
 * current app and tenant. Updates by id go through the helper's getReadableDatabase, while reads
 * and deletes use mDB, so those calls belong before closeDB. Failures are caught and reported as
 * false, -1 or absent JSON keys instead of being thrown.
 */
package com.dravibex.iwop.db;

import android.content.ContentValues;
import android.content.Context;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.ApplicationIWOP;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.general.ResultBoxObject;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.models.UploadTaskBean;
import com.dravibex.iwop.models.UrlBean;
import com.dravibex.iwop.models.UserBean;
import com.tencent.wcdb.Cursor;
import com.tencent.wcdb.SQLException;
import com.tencent.wcdb.database.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadDbManager {
    private UploadDBHelper mDBHelper;
    private SQLiteDatabase mDB;

    private SimpleResultCallback2 mCallback;

    /**
     * Opens the database as soon as the manager is built and keeps the handle in mDB for every
     * query and delete below.
     */
    public UploadDbManager(Context context) {
        mDBHelper = new UploadDBHelper(context);
        mDB = mDBHelper.getWritableDatabase();
    }

    public UploadDbManager(Context context, SimpleResultCallback2 callback) {
        mDBHelper = new UploadDBHelper(context);
        mDB = mDBHelper.getWritableDatabase();

        mCallback = callback;
    }


    /**
     * Returns the new row id cast to int. Android's insert contract gives -1 when the insert
     * fails. Each new task starts with FState 0, so it counts in counts[0] of getTaskStateCount. A
     * null ssoUrl leaves FSsoURL unset rather than writing it.
     */
    public int addTask(String url, String ssoUrl, String data, String attachments) {

        ContentValues cv = getBaseCV();
        cv.put("FURL", url);
        if (ssoUrl != null) {
            cv.put("FSsoURL", ssoUrl);
        }
        cv.put("FData", data);
        cv.put("FState", 0);
        cv.put("FAttachments", attachments);

        cv.put("FCreateDate", System.currentTimeMillis());

        long rowid = mDBHelper.getReadableDatabase().insert("uploadTask", null, cv);

        return (int) rowid;
    }

    /**
     * Same as updateSavedKey, which it calls without changing anything.
     */
    public boolean updateAttrs(int taskId, String attr) {
        return updateSavedKey(taskId, attr);
    }

    /**
     * Replaces the attachment string and touches FLastDate for the row with this id only, without
     * the user or server scope. The row count from update is ignored, so true only means nothing
     * threw, even when no row matched.
     */
    public boolean updateSavedKey(int taskId, String attr) {

        ContentValues cv = new ContentValues();
        cv.put("FAttachments", attr);
        cv.put("FLastDate", System.currentTimeMillis());

        String where = "Fid=?";
        String[] whereValues = {String.valueOf(taskId)};

        boolean isOk = false;
        try {
            mDBHelper.getReadableDatabase().update("uploadTask", cv, where, whereValues);
            isOk = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isOk;
    }

    /**
     * Returns the number of rows changed, or -1 if the update threw. A null error or result leaves
     * the stored value as it was, so passing only a state keeps the last error text. Only states 0
     * to 2 are counted by getTaskStateCount.
     */
    public int updateData(int taskId, int state, String error, String result) {

        ContentValues cv = new ContentValues();
        cv.put("FState", state);

        if (error != null) {
            cv.put("FLastError", error);
        }

        if (result != null) {
            cv.put("FResult", result);
        }
        cv.put("FLastDate", System.currentTimeMillis());

        String where = "Fid=?";
        String[] whereValues = {String.valueOf(taskId)};

        long rowCount = -1;
        try {
            rowCount = mDBHelper.getReadableDatabase().update("uploadTask", cv, where, whereValues);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return (int) rowCount;
    }

    /**
     * Reads the current user, server domain, app id and tenant when it is called, so a task
     * belongs to whoever is active at insert time. Tenant is stored as a Long.
     */
    private ContentValues getBaseCV() {
        UserBean userBean = UserManager.getInstance().getUser();
        UrlBean urlBean = ApplicationIWOP.getInstance().getUrlBean();
        ContentValues cv = new ContentValues();
        cv.put("FServerId", urlBean.domain);
        cv.put("FUserId", userBean.mId);
        cv.put("FAppId", AppSettingManager.getInstance().getCurrentAppId());
        cv.put("FTenantId", Long.valueOf(userBean.mTenantId));

        return cv;
    }

    /**
     * Builds {"isOk":true,"task":{...}} for a task in the current full scope. If no row matches,
     * only isOk is present. If anything throws, isOk is missing and msg keeps whatever was put
     * before the failure.
     */
    public JSONObject getTask(int taskId) {
        Cursor cursor = null;
        JSONObject msg = new JSONObject();
        try {
            cursor = rawQueryData(taskId);
            while (cursor.moveToNext()) {
                JSONObject data = new JSONObject();
                data.put("taskId", cursor.getInt(cursor.getColumnIndex("Fid")));
                data.put("url", cursor.getString(cursor.getColumnIndex("FURL")));
                data.put("ssoUrl", cursor.getString(cursor.getColumnIndex("FSsoURL")));
                data.put("data", cursor.getString(cursor.getColumnIndex("FData")));
                data.put("attachments", cursor.getString(cursor.getColumnIndex("FAttachments")));
                data.put("state", cursor.getInt(cursor.getColumnIndex("FState")));
                data.put("createDate", cursor.getLong(cursor.getColumnIndex("FCreateDate")));
                data.put("result", cursor.getString(cursor.getColumnIndex("FResult")));

                data.put("lastError", cursor.getString(cursor.getColumnIndex("FLastError")));
                data.put("userId", cursor.getString(cursor.getColumnIndex("FUserId")));
                data.put("serverId", cursor.getString(cursor.getColumnIndex("FServerId")));
                data.put("lastDate", cursor.getLong(cursor.getColumnIndex("FLastDate")));
                data.put("tenantId", cursor.getLong(cursor.getColumnIndex("FTenantId")));

                // Each row read overwrites "task", so if several rows matched only the last one
                // would remain.
                msg.put("task", data);

            }

            msg.put("isOk", true);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Runs in finally, so the message is logged on failure as well.
            Logger.i(1, "msg:" + msg.toString());
        }
        return msg;
    }

    /**
     * Returns the ok flag with the list. On an exception the flag is false and the list still
     * holds the rows read before the failure. Unlike getTasksJSON, the tenant is read here as an
     * int.
     */
    public ResultBoxObject<List<UploadTaskBean>> getTaskList(boolean isAll) {
        Cursor cursor = null;
        List<UploadTaskBean> list = new ArrayList<UploadTaskBean>();
        boolean isOk = false;
        try {
            cursor = rawQueryAllData(isAll);
            while (cursor.moveToNext()) {
                UploadTaskBean taskBean = new UploadTaskBean();

                taskBean.taskId = cursor.getInt(cursor.getColumnIndex("Fid"));
                taskBean.url = cursor.getString(cursor.getColumnIndex("FURL"));
                taskBean.ssoUrl = cursor.getString(cursor.getColumnIndex("FSsoURL"));
                taskBean.setData(cursor.getString(cursor.getColumnIndex("FData")));
                taskBean.attachments = cursor.getString(cursor.getColumnIndex("FAttachments"));
                taskBean.state = cursor.getInt(cursor.getColumnIndex("FState"));
                taskBean.createDate = cursor.getLong(cursor.getColumnIndex("FCreateDate"));
                taskBean.result = cursor.getString(cursor.getColumnIndex("FResult"));

                taskBean.lastError = cursor.getString(cursor.getColumnIndex("FLastError"));
                taskBean.lastDate = cursor.getLong(cursor.getColumnIndex("FLastDate"));
                taskBean.userId = cursor.getString(cursor.getColumnIndex("FUserId"));
                taskBean.serverId = cursor.getString(cursor.getColumnIndex("FServerId"));
                taskBean.tenantId = cursor.getInt(cursor.getColumnIndex("FTenantId"));

                list.add(taskBean);

            }
            isOk = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return new ResultBoxObject<List<UploadTaskBean>>(isOk, list);
    }

    /**
     * Produces {"tasks":[...]} with no isOk key. Because "tasks" is put only after the loop ends,
     * a failure while reading leaves the object empty instead of holding a partial array.
     */
    public JSONObject getTasksJSON(boolean isAll) {
        Cursor cursor = null;
        JSONObject msg = new JSONObject();
        try {
            cursor = rawQueryAllData(isAll);
            JSONArray jsonArray = new JSONArray();

            while (cursor.moveToNext()) {
                JSONObject data = new JSONObject();

                data.put("taskId", cursor.getInt(cursor.getColumnIndex("Fid")));
                data.put("url", cursor.getString(cursor.getColumnIndex("FURL")));
                data.put("ssoUrl", cursor.getString(cursor.getColumnIndex("FSsoURL")));
                data.put("data", cursor.getString(cursor.getColumnIndex("FData")));
                data.put("attachments", cursor.getString(cursor.getColumnIndex("FAttachments")));
                data.put("state", cursor.getInt(cursor.getColumnIndex("FState")));
                data.put("createDate", cursor.getLong(cursor.getColumnIndex("FCreateDate")));
                data.put("result", cursor.getString(cursor.getColumnIndex("FResult")));

                data.put("lastError", cursor.getString(cursor.getColumnIndex("FLastError")));
                data.put("lastDate", cursor.getLong(cursor.getColumnIndex("FLastDate")));
                data.put("userId", cursor.getString(cursor.getColumnIndex("FUserId")));
                data.put("serverId", cursor.getString(cursor.getColumnIndex("FServerId")));
                data.put("tenantId", cursor.getLong(cursor.getColumnIndex("FTenantId")));


                jsonArray.put(data);

            }

            msg.put("tasks", jsonArray);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            Logger.i(1, "msg:" + msg.toString());
        }
        return msg;
    }

    /**
     * Counts tasks per state in a three-slot array indexed by state. For example, states 0, 2, 2
     * and 5 give [1, 0, 2]; the 5 is dropped by the range check, and so is any negative state.
     */
    public ResultBoxObject<int[]> getTaskStateCount(boolean isAll) {

        boolean isOk = false;
        Cursor cursor = null;

        int[] counts = new int[3];

        try {
            cursor = rawQueryAllData(isAll);


            while (cursor.moveToNext()) {
                int state = cursor.getInt(cursor.getColumnIndex("FState"));
                if (state > -1 && state < 3) {
                    counts[state] += 1;
                }

            }

            isOk = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }


        return new ResultBoxObject<int[]>(isOk, counts);
    }

    /**
     * The id is an int concatenated into the SQL, so no quoting is needed. The delete matches on
     * the id alone, not the user or server scope. It returns true whenever execSQL raised no
     * SQLException, even if no row matched, and other exception types are not caught here.
     */
    public boolean removeTask(int taskId) {
        boolean isOk = false;
        try {
            String sql = "DELETE FROM uploadTask WHERE Fid = " + taskId;

            mDB.execSQL(sql);
            isOk = true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return isOk;
    }

    /**
     * With isAll it removes all of the user's tasks on the current server across apps and tenants;
     * otherwise it removes only those of the current app and tenant. The single delete runs in a
     * transaction. The transaction commits only if setTransactionSuccessful is reached, because
     * endTransaction in finally rolls back otherwise.
     */
    public boolean clearTask(boolean isAll) {
        boolean isOk = false;
        String sql;
        String args[];
        UserBean userBean = UserManager.getInstance().getUser();
        UrlBean urlBean = ApplicationIWOP.getInstance().getUrlBean();
        try {
            mDB.beginTransaction();

            if (isAll) {
                sql = "DELETE FROM uploadTask WHERE FServerId = ? and FUserId = ?";
                args = new String[]{
                        urlBean.domain,
                        userBean.mId
                };

            } else {
                sql = "DELETE FROM uploadTask WHERE FServerId = ? and FUserId = ? and FAppId = ? and FTenantId = ?";
                args = new String[]{
                        urlBean.domain,
                        userBean.mId,
                        AppSettingManager.getInstance().getCurrentAppId(),
                        String.valueOf(userBean.mTenantId)
                };
            }

            mDB.execSQL(sql, args);

            mDB.setTransactionSuccessful();
            isOk = true;
        } catch (Exception e) {
            Logger.e(1, "addData error");
        } finally {
            mDB.endTransaction();
        }
        return isOk;
    }

    /**
     * Selects one task by id, but only within the full scope. A task created under another user,
     * app or tenant is not found, even when the id exists. The domain comes from the same
     * application url bean that getBaseCV stores.
     */
    private Cursor rawQueryData(int taskId) {
        String sql;
        String args[];
        UserBean userBean = UserManager.getInstance().getUser();
        UrlBean urlBean = ApplicationIWOP.getInstance().getUrlBean();


        sql = "SELECT * FROM uploadTask WHERE FServerId = ? and FUserId = ? and FAppId = ? and FTenantId = ? and FId = ?";
        args = new String[]{
                urlBean.domain,
                userBean.mId,
                AppSettingManager.getInstance().getCurrentAppId(),
                String.valueOf(userBean.mTenantId),
                String.valueOf(taskId)
        };

        // The caller owns the cursor and must close it; getTask does so in its finally block.
        return mDB.rawQuery(sql, args);

    }

    /**
     * Shared by the list, JSON and count readers, so all three see the same rows for the same
     * isAll value. The server domain here comes from AppSettingManager.getUrlInfo rather than from
     * the application url bean that getBaseCV writes.
     */
    private Cursor rawQueryAllData(boolean isAll) {

        UserBean userBean = UserManager.getInstance().getUser();
        UrlBean urlBean = AppSettingManager.getInstance().getUrlInfo();
        String sql;
        String args[];

        if (isAll) {
            sql = "SELECT * FROM uploadTask WHERE FServerId = ? and FUserId = ?";
            args = new String[]{
                    urlBean.domain,
                    userBean.mId
            };

        } else {
            sql = "SELECT * FROM uploadTask WHERE FServerId = ? and FUserId = ? and FAppId = ? and FTenantId = ?";
            args = new String[]{
                    urlBean.domain,
                    userBean.mId,
                    AppSettingManager.getInstance().getCurrentAppId(),
                    String.valueOf(userBean.mTenantId),
            };

        }

        // The caller owns the cursor; each reader closes it in finally.
        return mDB.rawQuery(sql, args);

    }

    /**
     * Closes only the mDB handle opened in the constructor; removeTask, clearTask and the readers
     * all depend on it.
     */
    public void closeDB() {
        mDB.close();
    }

    /**
     * Hands deletion of the database to the helper's onDelete and returns its result unchanged.
     */
    public Boolean deleteDatabase() {
        return mDBHelper.onDelete();
    }
}
