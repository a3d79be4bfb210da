/*
 * Reports a recorded audio path and thumbnail, or a cancellation, for a callback id.
 */
package com.dravibex.iwop.fragment;

public interface AudioRecordFragmentListener {
    void onAudioPathGet(String callbackId, String path, String thumbnailPath);

    void onAudioCancel(String callbackId, String msg);
}
