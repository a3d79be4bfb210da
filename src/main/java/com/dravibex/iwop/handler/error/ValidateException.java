package com.dravibex.iwop.handler.error;

/**
 * A failed session check: offline, or the user must log in again.
 */
public class ValidateException extends Exception {
    public boolean isOffLine;
    public boolean isNeedLogin;

    public ValidateException(boolean isOffLine, boolean isNeedLogin) {
        super("validate failed, offline:" + isOffLine + ", needLogin:" + isNeedLogin);
        this.isOffLine = isOffLine;
        this.isNeedLogin = isNeedLogin;
    }
}
