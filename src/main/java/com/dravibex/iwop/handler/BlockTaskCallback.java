package com.dravibex.iwop.handler;

public abstract class BlockTaskCallback {
    private String mTaskStr;

    public abstract void onBlocked(boolean retry,String taskStr,boolean contains);

    public void onNotContain(){}

    public String getTaskStr() {
        return mTaskStr;
    }

    public void setTaskStr(String taskStr) {
        mTaskStr = taskStr;
    }
}
