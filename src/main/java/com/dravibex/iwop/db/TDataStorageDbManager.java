/*
 * Stores key/value strings in a storage table, each row scoped by server domain, user id, current
 * app id and tenant id. The scope is read fresh from the user, URL and app-setting singletons on
 * each call, so scoped reads and deletes see only rows written under the same login and app.
 * Writes and deletes run inside a transaction, and failures are caught, logged and put as an error
 * on a WebCallbackBean rather than thrown. Most methods then pass that bean and a success flag to
 * the optional callback. One writable handle is opened in the constructor and kept until closeDB.
 */
package com.dravibex.iwop.db;

import android.content.Context;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.ApplicationIWOP;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.models.UrlBean;
import com.dravibex.iwop.models.UserBean;
import com.dravibex.iwop.models.WebCallbackBean;
import com.tencent.wcdb.Cursor;
import com.tencent.wcdb.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

public class TDataStorageDbManager {
    /**
     * Opened once by either constructor and used by every method, so calls made after closeDB act
     * on a closed handle.
     */
    private SQLiteDatabase mDB;
    private TDataStorageDBHelper mDBHelper;
    /**
     * Null when built with the one-argument constructor, in which case results are only returned
     * by the methods that return them, or dropped.
     */
    private SimpleResultCallback2 mCallback;

    public TDataStorageDbManager(Context context) {
        this.mDBHelper = new TDataStorageDBHelper(context);
        this.mDB = this.mDBHelper.getWritableDatabase();
    }

    public TDataStorageDbManager(Context context, SimpleResultCallback2 callback) {
        this.mDBHelper = new TDataStorageDBHelper(context);
        this.mDB = this.mDBHelper.getWritableDatabase();
        this.mCallback = callback;
    }

    /**
     * Takes the four scope columns from taskBean rather than the current user, and returns true
     * only if the insert commits.
     */
    public boolean addData(String callbackId, StorageBean taskBean) {
        WebCallbackBean callbackBean = WebCallbackBean.create();
        boolean isOk = false;

        try {
            this.mDB.beginTransaction();
            // Clears any row for this key in the current user's scope so the key keeps one row;
            // the null callbackId stops deleteByKey from reporting, and its transaction nests
            // inside this one.
            this.deleteByKey(null, taskBean.FKey);
            Object[] objects = new Object[]{
                    taskBean.FServerId, taskBean.FUserId, taskBean.FAppId,
                    taskBean.FTenantId, taskBean.FKey, taskBean.FData};
            // NULL fills the first column, and the six values fill the following columns in order.
            this.mDB.execSQL("INSERT OR REPLACE INTO storage VALUES(NULL,?,?,?,?,?,?)", objects);
            this.mDB.setTransactionSuccessful();
            isOk = true;
        } catch (Exception e) {
            Logger.e(1, "addData error");
            callbackBean.errorCode("ERR_MSG_SETSTORAGE").errorDetails(e.toString());
        } finally {
            this.mDB.endTransaction();
        }
        // Runs after endTransaction, so the callback sees a committed or rolled-back state.
        if (this.mCallback != null) {
            this.mCallback.onResult(callbackId, callbackBean, isOk);
        }
        return isOk;
    }

    /**
     * Inserts without first removing an existing row for the key, so repeated calls with one key
     * leave several rows for it.
     */
    public void addData(String callbackId,String key, String data) {
        boolean isOk = false;
        final UserBean userBean = UserManager.getInstance().getUser();
        final UrlBean urlBean = ApplicationIWOP.getInstance().getUrlBean();
        WebCallbackBean callbackBean = WebCallbackBean.create();

        try {
            this.mDB.beginTransaction();
            // Values go in column order: server domain, user id, app id, tenant id, key, data; a
            // tenant id of 7 is bound as the string "7".
            String[] args = new String[]{urlBean.domain, userBean.mId,
                    AppSettingManager.getInstance().getCurrentAppId(), String.valueOf(userBean.mTenantId), key, data};
            this.mDB.execSQL("INSERT INTO storage VALUES(NULL,?,?,?,?,?,?)", args);
            this.mDB.setTransactionSuccessful();
            isOk = true;
        } catch (Exception e) {
            Logger.e(1, "addData error");
            callbackBean.errorCode("ERR_MSG_SETSTORAGE").errorDetails(e.toString());
        } finally {
            this.mDB.endTransaction();
        }
        if (this.mCallback != null) {
            this.mCallback.onResult(callbackId, callbackBean, isOk);
        }
    }

    /**
     * Reports a JSON object, {"data": value} when the key is found in the current scope and {}
     * when it is not; a missing key still counts as success.
     */
    public void getDataByKey(String callbackId, String key) {
        boolean isOk = false;
        Cursor c = null;
        final UserBean userBean = UserManager.getInstance().getUser();
        final UrlBean urlBean = ApplicationIWOP.getInstance().getUrlBean();
        WebCallbackBean callbackBean = WebCallbackBean.create();
        try {
            JSONObject res = new JSONObject();
            String data = null;
            String[] args = new String[]{key, urlBean.domain, userBean.mId,
                    AppSettingManager.getInstance().getCurrentAppId(),
                    String.valueOf(userBean.mTenantId)};

            // keeps the value of the last matching row
            c = this.mDB.rawQuery("SELECT * FROM storage WHERE FKey = ? and FServerId = ? and FUserId = ? and FAppId = ? and FTenantId = ?", args);
            while (c.moveToNext()) {
                data = c.getString(c.getColumnIndex("FData"));
            }
            Logger.i(1, "sssss:" + data);
            if (null != data) {
                res.put("data", data);
            }
            callbackBean.res(res.toString());
            isOk = true;
        } catch (Exception e) {
            e.printStackTrace();
            // A failed read carries no error code, only the exception text.
            callbackBean.errorCode(null).errorDetails(e.toString());
        } finally {
            if (c != null) {
                c.close();
            }
            // Called from finally, so the callback runs once whether or not the query threw.
            if (this.mCallback != null) {
                this.mCallback.onResult(callbackId, callbackBean, isOk);
            }
        }

    }

    /**
     * True when any row in the current scope has a non-null FKey; an error before such a row is
     * seen leaves it false.
     */
    public boolean haskey(){
        boolean hasKey = false;

        Cursor c = null;
        try {
            for (c = rawQueryAllData(); c.moveToNext();) {
                String key = c.getString(c.getColumnIndex("FKey"));
                if(null != key){
                    hasKey = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }

        }
        return hasKey;
    }

    /**
     * Reports {"keys": [...]} with the FKey of each scoped row in cursor order; a key with several
     * rows appears several times, and an empty scope gives an empty array.
     */
    public void getStorageInfo(String callbackId) {
        boolean isOk = false;
        Cursor c = null;
        JSONObject resJo = new JSONObject();
        WebCallbackBean callbackBean = WebCallbackBean.create();
        try {
            JSONArray jsonArray = new JSONArray();
            for (c = rawQueryAllData(); c.moveToNext(); ) {
                String key = c.getString(c.getColumnIndex("FKey"));
                jsonArray.put(key);
            }
            resJo.put("keys", jsonArray);
            callbackBean.res(resJo.toString());
            isOk = true;
        } catch (Exception e) {
            e.printStackTrace();
            callbackBean.errorCode(null).errorDetails(e.toString());
        } finally {
            if (c != null) {
                c.close();
            }

            if (this.mCallback != null) {
                this.mCallback.onResult(callbackId, callbackBean, isOk);
            }

        }
    }

    /**
     * 获取所有TDataStorage的数据
     */
    public void getAllData(String callbackId) {
        // Reports a bare JSON array of every scoped FData value without its key; on failure the
        // bean gets no error code and isOk stays false.
        WebCallbackBean callbackBean = WebCallbackBean.create();
        boolean isOk = false;
        Cursor c = null;
        try {
            JSONArray jsonArray = new JSONArray();
            for (c = rawQueryAllData(); c.moveToNext(); ) {
                String data = c.getString(c.getColumnIndex("FData"));
                jsonArray.put(data);
            }
            callbackBean.res(jsonArray.toString());
            isOk = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }

            if (this.mCallback != null) {
                this.mCallback.onResult(callbackId, callbackBean, isOk);
            }

        }
    }

    /**
     * Shared by haskey, getStorageInfo and getAllData; the caller owns the returned cursor and
     * closes it.
     */
    private Cursor rawQueryAllData(){
        final UserBean userBean = UserManager.getInstance().getUser();
        final UrlBean urlBean = ApplicationIWOP.getInstance().getUrlBean();
        String[] args = new String[]{urlBean.domain, userBean.mId,
                AppSettingManager.getInstance().getCurrentAppId(), String.valueOf(userBean.mTenantId)};
        return this.mDB.rawQuery("SELECT * FROM storage WHERE FServerId = ? and FUserId = ? and FAppId = ? and FTenantId = ?", args);
    }


    /**
     * Removes every row for key in the current scope and reports only when callbackId is non-null,
     * even if a callback is set.
     */
    public void deleteByKey(String callbackId, String key) {
        boolean isOk = false;
        final UserBean userBean = UserManager.getInstance().getUser();
        final UrlBean urlBean = ApplicationIWOP.getInstance().getUrlBean();
        WebCallbackBean callbackBean = WebCallbackBean.create();
        try {
            this.mDB.beginTransaction();
            String[] args = new String[]{key, urlBean.domain, userBean.mId,
                    AppSettingManager.getInstance().getCurrentAppId(),
                    String.valueOf(userBean.mTenantId)};
            String sql = "DELETE FROM storage WHERE FKey = ? and FServerId = ? and FUserId = ? and FAppId = ? and FTenantId = ?";
            this.mDB.execSQL(sql, args);
            this.mDB.setTransactionSuccessful();
            isOk = true;
        } catch (Exception e) {
            Logger.e(1, "addData error");
            callbackBean.errorCode("ERR_MSG_REMOVESTORAGE").errorDetails(e.toString());
        } finally {
            this.mDB.endTransaction();
        }

        if (this.mCallback != null && callbackId != null) {
            this.mCallback.onResult(callbackId, callbackBean, isOk);
        }
    }

    /**
     * 根据应用id删除所有的存储信息
     */
    public void deleteAllInCurrentApp(String callbackId) {
        // Clears only the current scope's rows; rows under other servers, users, apps or tenants
        // stay.
        boolean isOk = false;
        final UserBean userBean = UserManager.getInstance().getUser();
        final UrlBean urlBean = ApplicationIWOP.getInstance().getUrlBean();
        WebCallbackBean callbackBean = WebCallbackBean.create();
        try {
            this.mDB.beginTransaction();
            String[] args = new String[]{urlBean.domain, userBean.mId,
                    AppSettingManager.getInstance().getCurrentAppId(),
                    String.valueOf(userBean.mTenantId)};
            this.mDB.execSQL("DELETE FROM storage WHERE FServerId = ? and FUserId = ? and FAppId = ? and FTenantId = ?", args);
            this.mDB.setTransactionSuccessful();
            isOk = true;
        } catch (Exception e) {
            Logger.e(1, "addData error");
            callbackBean.errorCode("ERR_MSG_REMOVESTORAGE").errorDetails(e.toString());
        } finally {
            this.mDB.endTransaction();
        }

        if (this.mCallback != null) {
            this.mCallback.onResult(callbackId, callbackBean, isOk);
        }
    }

    /**
     * 删除所有App存储的信息
     */
    public void deleteAll(String callbackId) {
        // Empties the whole table regardless of scope, and the callback receives a null bean with
        // just the success flag.
        boolean isOk = false;
        try {
            this.mDB.beginTransaction();
            this.mDB.execSQL("DELETE FROM storage");
            this.mDB.setTransactionSuccessful();
            isOk = true;
        } catch (Exception e) {
            Logger.e(1, "addData error");
        } finally {
            this.mDB.endTransaction();
        }

        if (this.mCallback != null) {
            this.mCallback.onResult(callbackId, null, isOk);
        }
    }

    public void closeDB() {
        this.mDB.close();
    }

    /**
     * Hands file removal to the helper's onDelete; mDB itself is not closed here.
     */
    public Boolean deleteDatabase(){
        return this.mDBHelper.onDelete();
    }

    private Cursor getAllPersonInfo() {
        return this.mDB.rawQuery("SELECT * FROM person", null);
    }

}
