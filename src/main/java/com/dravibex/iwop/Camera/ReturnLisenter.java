package com.dravibex.iwop.Camera;

/**
 * The cancel text of CaptureLayout was tapped.
 */
public interface ReturnLisenter {
    void onReturn();
}
