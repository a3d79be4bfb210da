/*
 * Callbacks the shutter control raises for photo taps and each stage of a recording.
 */
package com.dravibex.iwop.Camera;

/**
 * 拍照按钮的各种监听
 */
public interface CaptureListener {

    void onTakePhoto();

    void onRecordVideo(long time);

    void onRecordStart();

    void onRecordEnd(long time);

    void onRecordZoom(float zoom);

    void onRecordError();
}
