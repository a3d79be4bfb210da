package com.dravibex.iwop.general;

/**
 * Result flag plus a value.
 */
public class ResultBoxObject<T> {
    public boolean isOk;
    public T value;

    public ResultBoxObject(boolean isOk, T value) {
        this.isOk = isOk;
        this.value = value;
    }
}
