// Stand-in for WCDB's SQLiteStatement (WCDB's native SQLite can't load on the JVM): hands on to android.database.sqlite.SQLiteStatement.
package com.tencent.wcdb.database;

public class SQLiteStatement {
    private final android.database.sqlite.SQLiteStatement mStatement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        mStatement = statement;
    }

    public long simpleQueryForLong() {
        return SQLiteDatabase.run(mStatement::simpleQueryForLong);
    }
}
