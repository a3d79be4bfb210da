/*
 * Event that carries the three task counts: waiting to upload, uploaded and terminated.
 */
package com.dravibex.iwop.general;

public class EventTaskCountChange {
    public int mToUpCount;
    public int mUploadedCount;
    public int mTerminatedCount;

    public EventTaskCountChange(int toUp, int uploaded, int terminated) {
        mToUpCount = toUp;
        mUploadedCount = uploaded;
        mTerminatedCount = terminated;
    }
}
