package com.dravibex.iwop.general;

/**
 * Result flag plus message. status is 1 for ok and -1 for fail; isOk follows it.
 */
public class ResultBox {
    public boolean isOk;
    public int status;
    public String msg;

    public ResultBox(int status, String msg) {
        this.status = status;
        this.isOk = status > 0;
        this.msg = msg;
    }

    public ResultBox(boolean isOk, String msg) {
        this(isOk ? 1 : -1, msg);
    }
}
