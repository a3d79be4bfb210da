/*
 * Event that reports the progress and total of the web call identified by callbackId.
 */
package com.dravibex.iwop.general;

public class EventProgress {
    public String callbackId;
    public float progress;
    public long total;

    public EventProgress(String callbackId, float progress, long total) {
        this.callbackId = callbackId;
        this.progress = progress;
        this.total = total;
    }
}
