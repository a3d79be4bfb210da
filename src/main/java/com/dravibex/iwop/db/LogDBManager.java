/*
 * Keeps one shared handle on the log database and runs an upload queue on it. addData stores a log
 * with FState 0, getNeedUpLogs and getNeedUpCount read rows still at 0, setLogState moves the
 * given ids to 1, and deleteOldLog removes rows at 1. The constructor opens the writable database
 * once and every method uses that handle, so callers go through getInstance.
 */
package com.dravibex.iwop.db;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.ApplicationIWOP;
import com.dravibex.iwop.models.LogBean;
import com.dravibex.iwop.utils.CollectionUtils;
import com.tencent.wcdb.Cursor;
import com.tencent.wcdb.SQLException;
import com.tencent.wcdb.database.SQLiteDatabase;
import com.tencent.wcdb.database.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public class LogDBManager {

    private static volatile LogDBManager instance = null;
    private LogDBHelper mDBHelper;
    private SQLiteDatabase mDB;

    /**
     * Double-checked locking: the volatile field lets the unlocked check see a fully built
     * instance, and the lock stops two threads from each constructing one.
     */
    public static LogDBManager getInstance(){
        if (instance == null){
            synchronized (LogDBManager.class){
                if (instance==null){
                    Logger.i("数据库管理类DataBaseManager--->单例初始化！");
                    instance=new LogDBManager();
                }
            }
        }
        return instance;
    }

    private LogDBManager(){
        mDBHelper = new LogDBHelper(ApplicationIWOP.getContext());
        mDB = mDBHelper.getWritableDatabase();
    }

    public boolean addData(LogBean logBean) {
        boolean isOk = false;
        try {
            mDB.beginTransaction();

            Object[] objects = new Object[]{logBean.mVersion,logBean.mTime, 0, logBean.toJSON()};
            // With Fid passed as NULL, SQLite assigns a new id, so each call adds a row; only an
            // SQLException makes the method return false.
            mDB.execSQL("INSERT OR REPLACE INTO iwopLog VALUES(NULL,?,?,?,?)", objects);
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
     * 获取所有需要上传的数据
     * @return List<LogDBHolder>
     */
    public List<LogDBHolder> getNeedUpLogs() {
        Cursor c = null;
        List<LogDBHolder> list = new ArrayList<>();
        try {
            c = rawQueryAllLogUnUpload();
            while (c.moveToNext()) {
                // An exception stops the loop, and the rows read so far are returned after the
                // cursor is closed.
                LogDBHolder holder = new LogDBHolder(c.getInt(c.getColumnIndex("Fid")), c.getString(c.getColumnIndex("FLogContent")));
                list.add(holder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return list;
    }

    private Cursor rawQueryAllLogUnUpload() {
        String args[] = {"0"};

        return mDB.rawQuery("SELECT * FROM iwopLog WHERE FState = ?" +
                "ORDER BY FId DESC", args);

    }

    /**
     * Counts rows in any state and returns 0 if the statement fails.
     */
    public long getAllCount() {
        try {
            SQLiteStatement s = mDB.compileStatement("SELECT count(*) FROM iwopLog ");
            return s.simpleQueryForLong();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }



    public long getNeedUpCount(){
        // There is no catch here, unlike getAllCount, so a failing query throws to the caller.
        SQLiteStatement s = mDB.compileStatement("SELECT count(*) FROM iwopLog WHERE FState = 0");
        long count = s.simpleQueryForLong();
        return count;
    }

    /**
     * 删除已标记为上传成功的日志
     * @return 是否删除成功
     */
    public boolean deleteOldLog() {
        boolean isOk = false;
        try {
            mDB.beginTransaction();
            String args[] = {"1"};
            mDBHelper.getReadableDatabase().delete("iwopLog", "FState=?", args);
            mDBHelper.getReadableDatabase().setTransactionSuccessful();
            isOk = true;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(1, "delete old log error");
        } finally {
            mDBHelper.getReadableDatabase().endTransaction();
        }
        return isOk;
    }

    /**
     * 将这些id的本地日志标识为上传成功的
     *
     * @param ids 日志id
     */
    public void setLogState(List<Integer> ids) {
        if (ids == null || ids.size() == 0)
            return;
        // splitList is called with 1000, and each part it returns becomes one UPDATE, all inside
        // the single transaction begun below.
        List<List<Integer>> partIdsList = CollectionUtils.splitList(ids, 1000);
        mDBHelper.getWritableDatabase().beginTransaction();

        for (List<Integer> partIds : partIdsList) {//分批处理
            if (partIds.isEmpty())
                continue;
            try {
                // The ids go into the SQL text rather than being bound; for [3, 7, 9] the
                // statement ends in Fid IN (3,7,9). The FState = 0 condition leaves rows already
                // at 1 untouched.
                String sql = "UPDATE iwopLog SET FState = 1 WHERE FState = 0 and Fid IN (";
                StringBuilder builder = new StringBuilder(sql);
                for (int j = 0; j < partIds.size(); j++) {
                    builder.append(partIds.get(j));
                    if (j != partIds.size() - 1) {
                        builder.append(",");
                    }
                }
                builder.append(")");
                Logger.i(1, "SQL:" + builder.toString());
                mDB.execSQL(builder.toString());

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        mDBHelper.getWritableDatabase().setTransactionSuccessful();
        mDBHelper.getWritableDatabase().endTransaction();
    }

    /**
     * Holds the Fid and FLogContent of one queued row, so callers can upload the content and then
     * pass the ids back to setLogState.
     */
    public static class LogDBHolder {
        public final int id;
        public final String content;

        LogDBHolder(int id, String content) {
            this.id = id;
            this.content = content;
        }
    }
}
