// Stand-in for WCDB's SQLException (WCDB's native SQLite can't load on the JVM): what the stand-in throws for android.database SQL errors.
package com.tencent.wcdb;

public class SQLException extends RuntimeException {

    public SQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
