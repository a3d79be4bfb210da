package com.dravibex.iwop.general;

/**
 * status: 5 tenant changed, 10 online, 11 offline, 12 need login, 13 refresh notify dot.
 */
public class EventMsgSimple {
    public int status;
    public String msg;

    public EventMsgSimple(int status) {
        this.status = status;
    }

    public EventMsgSimple(int status, String msg) {
        this.status = status;
        this.msg = msg;
    }
}
