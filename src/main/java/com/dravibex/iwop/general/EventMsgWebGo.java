/*
 * Event that carries a result code and a JSON answer for the web call identified by callbackId.
 */
package com.dravibex.iwop.general;

public class EventMsgWebGo {
    public int code;
    public String callbackId;
    public String json;

    public EventMsgWebGo(int code, String callbackId, String json) {
        this.code = code;
        this.callbackId = callbackId;
        this.json = json;
    }

    @Override
    public String toString() {
        return "{code:" + code + ", callbackId:" + callbackId + ", json:" + json + "}";
    }
}
