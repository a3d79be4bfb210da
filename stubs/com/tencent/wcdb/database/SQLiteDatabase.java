// Stand-in for WCDB's SQLiteDatabase (WCDB's native SQLite can't load on the JVM): hands on to android.database.sqlite, SQL errors as com.tencent.wcdb.SQLException.
package com.tencent.wcdb.database;

import android.content.ContentValues;
import android.database.CursorWrapper;

import com.tencent.wcdb.Cursor;
import com.tencent.wcdb.SQLException;

import java.io.File;
import java.util.function.Supplier;

public class SQLiteDatabase {
    final android.database.sqlite.SQLiteDatabase mDb;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        mDb = db;
    }

    /** The factory type of the open-helper constructor (callers pass null). */
    public interface CursorFactory {
    }

    public static boolean deleteDatabase(File file) {
        return android.database.sqlite.SQLiteDatabase.deleteDatabase(file);
    }

    static <T> T run(Supplier<T> action) {
        try {
            return action.get();
        } catch (android.database.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    public void execSQL(String sql) {
        run(() -> {
            mDb.execSQL(sql);
            return null;
        });
    }

    public void execSQL(String sql, Object[] bindArgs) {
        run(() -> {
            mDb.execSQL(sql, bindArgs);
            return null;
        });
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return run(() -> new WcdbCursor(mDb.rawQuery(sql, selectionArgs)));
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return run(() -> mDb.insert(table, nullColumnHack, values));
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return run(() -> mDb.update(table, values, whereClause, whereArgs));
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return run(() -> mDb.delete(table, whereClause, whereArgs));
    }

    public SQLiteStatement compileStatement(String sql) {
        return run(() -> new SQLiteStatement(mDb.compileStatement(sql)));
    }

    public void beginTransaction() {
        mDb.beginTransaction();
    }

    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    public void endTransaction() {
        run(() -> {
            mDb.endTransaction();
            return null;
        });
    }

    public void close() {
        mDb.close();
    }

    private static class WcdbCursor extends CursorWrapper implements Cursor {
        WcdbCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
