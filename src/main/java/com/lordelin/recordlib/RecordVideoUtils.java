package com.lordelin.recordlib;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

/**
 * Video helpers for the record screens.
 */
public class RecordVideoUtils {

    /**
     * First frame of the video as a mutable bitmap, so callers can draw on it with a Canvas.
     * Returns null when no frame can be read.
     */
    public static Bitmap getVideoFristImage(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            Bitmap frame = retriever.getFrameAtTime();
            return frame == null ? null : frame.copy(Bitmap.Config.ARGB_8888, true);
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
