// Stand-in for WCDB's Cursor (WCDB's native SQLite can't load on the JVM): an android.database.Cursor.
package com.tencent.wcdb;

public interface Cursor extends android.database.Cursor {
}
