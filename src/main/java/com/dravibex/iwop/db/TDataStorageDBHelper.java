/*
 * Opens TDataStorage.db through WCDB's SQLiteOpenHelper and, on first open, creates the storage
 * table. Each row holds a text key and data pair for a given server, user, app and tenant, and
 * StorageBean mirrors these columns.
 */
package com.dravibex.iwop.db;

import android.content.Context;

import com.generallibrary.utils.Logger;
import com.tencent.wcdb.database.SQLiteDatabase;
import com.tencent.wcdb.database.SQLiteOpenHelper;

import java.io.File;

public class TDataStorageDBHelper extends SQLiteOpenHelper {

    private static final String DEFAULT_NAME = "TDataStorage.db";
    private static final int DEFAULT_VERSION = 1;
    private Context mContext;

    private static final String SQL_CREATE =
            "CREATE TABLE IF NOT EXISTS storage (" +
                    "Fid INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "FServerId VARCHAR(120) ," +
                    "FUserId VARCHAR(40) ," +
                    "FAppId VARCHAR(40) ," +
                    "FTenantId VARCHAR(40) ," +
                    "FKey TEXT, " +
                    "FData TEXT )";

    /**
     * Unlike the log and notify helpers, this has no constructor that takes a file name, so every
     * instance opens the same file.
     */
    public TDataStorageDBHelper(Context context) {
        super(context, DEFAULT_NAME, null, DEFAULT_VERSION, null);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE);
        Logger.i(1, "onCreate DB");
    }

    /**
     * The version is 1 and this method does nothing, so raising DEFAULT_VERSION would leave the
     * existing table as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db,
                          int oldVersion,
                          int newVersion) {
    }

    public boolean onDelete() {
        File file = mContext.getDatabasePath(DEFAULT_NAME);
        return SQLiteDatabase.deleteDatabase(file);
    }
}
