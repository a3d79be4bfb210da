package com.dravibex.iwop.models;

/**
 * Gson wrapper of a {code, msg, data} answer.
 */
public class WrapperRspEntity<T> {
    public int code;
    public String msg;
    public T data;
}
