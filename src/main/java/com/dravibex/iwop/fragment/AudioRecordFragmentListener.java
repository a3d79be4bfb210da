package com.dravibex.iwop.fragment;

/**
 * Callbacks for a recording that finished or was cancelled, with its file path.
 */
public interface AudioRecordFragmentListener {
    void onAudioPathGet(String filePath, String time, String duration);

    void onAudioCancel(String filePath, String duration);
}
