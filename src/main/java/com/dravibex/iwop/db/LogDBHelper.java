/*
 * Opens the local log database through WCDB's SQLiteOpenHelper and creates the iwopLog table on
 * first open. The database file can also be deleted on request. Each row holds a version, a time,
 * a state flag and the log text, keyed by an autoincrement Fid.
 */
package com.dravibex.iwop.db;

import android.content.Context;

import com.generallibrary.utils.Logger;
import com.tencent.wcdb.database.SQLiteDatabase;
import com.tencent.wcdb.database.SQLiteOpenHelper;

import java.io.File;

public class LogDBHelper extends SQLiteOpenHelper {

    private static final String DEFAULT_NAME = "iwopLog.db";
    private static final int DEFAULT_VERSION = 1;

    private Context mContext;

    private static final String SQL_CREATE =
            "CREATE TABLE IF NOT EXISTS iwopLog (Fid INTEGER PRIMARY KEY AUTOINCREMENT ," +
                    "FVersion INTEGER,"+
                    "FTime BigInt,"+
                    "FState INTEGER,"+
                    "FLogContent TEXT )";

    public LogDBHelper(Context context) {
        this(context, DEFAULT_NAME);
    }

    public LogDBHelper(Context context, String name) {
        super(context, name, null, DEFAULT_VERSION, null);
        this.mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE);
        Logger.i(1,"onCreate DB");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.i(1,"update");
    }


    /**
     * Deletes the file at DEFAULT_NAME's path even when this helper was opened under another name,
     * and returns what deleteDatabase reports.
     */
    public boolean onDelete(){
        File file = mContext.getDatabasePath(DEFAULT_NAME);
        return SQLiteDatabase.deleteDatabase(file);
    }
}
