/*
 * Event that reports the success or failure of the web call identified by callbackId, with a
 * message.
 */
package com.dravibex.iwop.general;

public class EventWebCall {
    public String callbackId;
    public String msg;
    public boolean isSuccess;

    public EventWebCall(String callbackId, String msg, boolean isSuccess) {
        this.callbackId = callbackId;
        this.msg = msg;
        this.isSuccess = isSuccess;
    }
}
