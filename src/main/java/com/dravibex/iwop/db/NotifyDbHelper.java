/*
 * Opens the notification database and creates the notify table on first open. When an older
 * version is opened, the table is dropped and recreated, so stored messages do not survive an
 * upgrade. FMsgId is NOT NULL and UNIQUE, which is what lets INSERT OR REPLACE in NotifyDBManager
 * overwrite a message that has the same id.
 */
package com.dravibex.iwop.db;

import android.content.Context;

import com.generallibrary.utils.Logger;
import com.tencent.wcdb.database.SQLiteDatabase;
import com.tencent.wcdb.database.SQLiteOpenHelper;

import java.io.File;

public class NotifyDbHelper  extends SQLiteOpenHelper {


    private static final String DEFAULT_NAME = "iwopNotify.db";


    /**
     * Raising this number makes onUpgrade run for existing files, which wipes the notify table.
     */
    private static final int DEFAULT_VERSION = 4;

    private Context mContext;
    private String mName;

    private static final String SQL_CREATE =
            "CREATE TABLE IF NOT EXISTS notify (" +
                    "Fid INTEGER PRIMARY KEY AUTOINCREMENT ," +
                    "FUserId VARCHAR(100), FServerId VARCHAR(100), " +
                    "FGroup VARCHAR(40), FGroupType VARCHAR(40)," +
                    "FMsgId VARCHAR(40) NOT NULL UNIQUE," +
                    "FState INT,"+
                    "FMsgContent TEXT )";

    private static final String SQL_RENAME_TO_TEMP = "ALTER TABLE notify RENAME to notify_old";
    private static final String SQL_INSERT_FROM_OLD = "INSERT INTO notify SELECT *,'' FROM notify_old";
    private static final String SQL_DROP_TEMP = "DROP TABLE notify_old";

    public NotifyDbHelper(Context context) {
        this(context, DEFAULT_NAME);
    }

    public NotifyDbHelper(Context context, String name) {
        super(context, name, null, DEFAULT_VERSION, null);
        this.mContext = context;
        this.mName = name;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE);
        Logger.i(1, "onCreate DB");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.i(1, "update");
        // The table is dropped and rebuilt from SQL_CREATE whatever oldVersion is, so no rows are
        // carried over.
        db.execSQL("DROP TABLE notify");
        db.execSQL(SQL_CREATE);
    }

    public boolean onDelete(){
        // Deletes the file named at construction, so a manager built with a custom name removes
        // its own database.
        File file = mContext.getDatabasePath(mName);
        return SQLiteDatabase.deleteDatabase(file);
    }
}
