// Stand-in for WCDB's DatabaseErrorHandler (WCDB's native SQLite can't load on the JVM): the type only, callers pass null.
package com.tencent.wcdb;

import com.tencent.wcdb.database.SQLiteDatabase;

public interface DatabaseErrorHandler {
    void onCorruption(SQLiteDatabase db);
}
