package com.lordelin.recordlib;

/**
 * Events of the record buttons (PressStartView, ClickStartView).
 */
public interface RecordButtonInterface {
    void btn_StartRecord();

    void btn_StopRecord();

    /**
     * true while the finger moves up from the button, false otherwise.
     */
    void btn_Zoom(boolean zoomStatus);
}
