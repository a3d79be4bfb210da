/*
 * Abstract callback that reports whether a task is blocked and carries the task string it
 * concerns.
 */
package com.dravibex.iwop.handler;

public abstract class BlockTaskCallback {
    private String mTaskStr;

    public abstract void onBlocked(boolean isBlocked,String msg,boolean isDataUploaded);

    public void onNotContain(){}

    public String getTaskStr() {
        return mTaskStr;
    }

    public void setTaskStr(String taskStr) {
        mTaskStr = taskStr;
    }
}
