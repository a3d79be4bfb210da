// Stand-in for the Aliyun log service SDK's own debug log switch (the stand-in writes no log).
package com.aliyun.sls.android.sdk;

public class SLSLog {
    public static void enableLog() {
    }

    public static void disableLog() {
    }
}
