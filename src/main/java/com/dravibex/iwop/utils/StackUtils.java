package com.dravibex.iwop.utils;

/**
 * Stack frames counted from Thread.getStackTrace: 0 getStackTrace, 1 getClassWithLine, 2 the
 * LogBean constructor, 3 the LogManager method, 4 its caller.
 */
public class StackUtils {
    // the code that called LogManager.log(...)
    public static final int LEVEL_CURRENT = 4;
    // the code that called LogHolder.save(), one frame further
    public static final int LEVEL_CURRENT_1 = 5;
    public static final int LEVEL_CALLER_1 = 5;
    public static final int LEVEL_CALLER_2 = 6;

    /**
     * "Class.method(line)" of the frame at level, or "" past the end of the stack.
     */
    public static String getClassWithLine(int level) {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        if (level < 0 || level >= stack.length) {
            return "";
        }
        StackTraceElement e = stack[level];
        String cls = e.getClassName();
        return cls.substring(cls.lastIndexOf('.') + 1) + "." + e.getMethodName() + "(" + e.getLineNumber() + ")";
    }
}
