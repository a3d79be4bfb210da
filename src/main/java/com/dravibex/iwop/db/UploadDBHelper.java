/*
 * Opens a versioned database holding an uploadTask table, one row per upload task with its scope,
 * URLs, payload, attachments, result, state and timestamps. onCreate makes the table from the
 * current schema. onUpgrade rebuilds it from that same schema and copies over the columns the old
 * and new tables share, whatever the old version was. onDelete removes the database file by name.
 */
package com.dravibex.iwop.db;

import android.content.Context;
import android.text.TextUtils;

import com.generallibrary.utils.Logger;
import com.tencent.wcdb.Cursor;
import com.tencent.wcdb.database.SQLiteDatabase;
import com.tencent.wcdb.database.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UploadDBHelper extends SQLiteOpenHelper {
    // Constants & Data
    private static final String DEFAULT_NAME = "plain.db";
    /**
     * Raising this makes the open helper call onUpgrade on an existing database file.
     */
    private static final int DEFAULT_VERSION = 3;

    /**
     * Used by both onCreate and onUpgrade, so the schema is defined once.
     */
    private final static String SQL_CREATE =
            "CREATE TABLE IF NOT EXISTS uploadTask (" +
                    "Fid INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "FServerId VARCHAR(40) ," +
                    "FUserId VARCHAR(20) ," +
                    "FAppId VARCHAR(20) ," +
                    "FTenantId VARCHAR(10) ," +
                    "FURL VARCHAR(100), " +
                    "FSsoURL VARCHAR(100), " +
                    "FData TEXT, " +
                    "FAttachments TEXT, " +
                    "FResult TEXT, " +
                    "FState INTEGER, " +
                    "FCreateDate INTEGER, " +
                    "FLastError VARCHAR(255), " +
                    "FLastDate INTEGER" +
                    " )";

    private final static String SQL_RENAME_TO_TEMP =
            "ALTER TABLE uploadTask RENAME to uploadTask_old";
    /**
     * Filled with the columns both tables have, so an old table of any earlier version fits; the
     * columns it lacks keep their defaults.
     */
    private final static String SQL_INSERT_FROM_OLD =
            "INSERT INTO uploadTask (%1$s) SELECT %1$s FROM uploadTask_old";
    private final static String SQL_DROP_TEMP =
            "DROP TABLE uploadTask_old";


    private Context mContext;

    public UploadDBHelper(Context context) {
        super(context, DEFAULT_NAME, null, DEFAULT_VERSION, null);
        this.mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.i(1, "update");
        // Renaming first frees the name so the current schema can be created next to the old rows.
        db.execSQL(SQL_RENAME_TO_TEMP);
        db.execSQL(SQL_CREATE);
        // LIMIT 0 returns no rows but still exposes each table's column names.
        Cursor oldTable = db.rawQuery("SELECT * FROM uploadTask_old LIMIT 0", null);
        Cursor newTable = db.rawQuery("SELECT * FROM uploadTask LIMIT 0", null);
        List<String> columns = new ArrayList<>(Arrays.asList(newTable.getColumnNames()));
        // Keeps the new table's column order and drops names the old table lacks; if the old table
        // had no FTenantId, that column is left out and copied rows get its default.
        columns.retainAll(Arrays.asList(oldTable.getColumnNames()));
        oldTable.close();
        newTable.close();
        // Fid is in both tables, so copied rows keep their ids.
        db.execSQL(String.format(SQL_INSERT_FROM_OLD, TextUtils.join(",", columns)));
        db.execSQL(SQL_DROP_TEMP);
    }

    /**
     * Resolves DEFAULT_NAME in the app's database directory and returns whether the delete
     * succeeded.
     */
    public boolean onDelete() {
        File file = mContext.getDatabasePath(DEFAULT_NAME);
        return SQLiteDatabase.deleteDatabase(file);
    }
}
