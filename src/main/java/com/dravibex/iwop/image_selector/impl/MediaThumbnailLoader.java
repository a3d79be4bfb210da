/*
 * Sorts file extensions into image, video or audio groups and builds scaled, rotation-corrected
 * thumbnails from media files. getThumbnailAsync hands the work to a DifWorker task. That task
 * reads rotation metadata and a frame through FFmpegMediaMetadataRetriever, scales the frame,
 * rotates it with rotateImageView when needed, and passes the result, or null, to the listener. No
 * state is kept between calls.
 */
package com.dravibex.iwop.image_selector.impl;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;

import com.generallibrary.utils.DifWorker;
import com.generallibrary.utils.Logger;
import com.dravibex.iwop.ApplicationIWOP;

import java.util.HashMap;

import wseemann.media.FFmpegMediaMetadataRetriever;

/**
 * 多媒体缩略图提取接口
 */
public class MediaThumbnailLoader {

    public static MediaThumbnailLoader create() {
        return new MediaThumbnailLoader();
    }

    /**
     * Returns 0 for the first four extensions (images), 1 for the next four (video), 2 for the
     * last three (audio), and -1 for null or no match. Matching ignores case and also accepts a
     * prefix, so "MP4" gives 1 and "jpgx" gives 0.
     */
    public int getViewType(String extName) {
        if (extName == null) return -1;
        extName = extName.toLowerCase();
        String[] extArray = {"jpg", "jpeg", "png", "gif", "mp4", "flv", "m3u8", "wmv", "mp3", "wav", "wma"};
        int viewType = -1;
        for (int i = 0; i < extArray.length; i++) {
            if (extArray[i].equals(extName) || extName.startsWith(extArray[i])) {
                if (i < 4) {
                    viewType = 0;
                    break;
                }
                if (i < 8) {
                    viewType = 1;
                    break;
                }
                if (i < extArray.length) {
                    viewType = 2;
                    break;
                }
            }
        }
        return viewType;
    }

    /**
     * Works only for paths under the app's files directory that contain ".mp3": ".../song.mp3"
     * becomes ".../song-thumbnail.png", and every other path gives null.
     */
    private String getThumbnailPath(String filePath) {
        String thumbnailPath = null;
        if (filePath.startsWith(ApplicationIWOP.getContext().getFilesDir().getAbsolutePath())) {
            if (filePath.contains(".mp3")) {
                thumbnailPath = filePath.substring(0, filePath.lastIndexOf(".mp3")) + "-thumbnail.png";
            }
        }
        return thumbnailPath;
    }

    /**
     * 异步获取缩略图
     */
    public void getThumbnailAsync(String filePath, int width, int height, onThumbnailGetListener listener) {
        DifWorker.getInstance().executeTask(() -> {
            FFmpegMediaMetadataRetriever ffR = new FFmpegMediaMetadataRetriever();
            ffR.setDataSource(filePath, new HashMap<>());
            String rotation = ffR.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            Logger.i(1, "rotation:" + rotation);
            ffR.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_ALBUM);
            ffR.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_ARTIST);
            //获得Bitmap
            Bitmap b = ffR.getFrameAtTime();
            // The retriever is released right after the frame is read, so everything after this
            // works only on bitmaps.
            ffR.release();
            // Audio, or media without a decodable frame, has no thumbnail.
            if (b == null) {
                listener.onThumbnailGet(null);
                return;
            }
            Bitmap cb = ThumbnailUtils.extractThumbnail(b, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            int ro = 0;
            // A null or non-numeric rotation makes parseInt throw, which leaves ro at 0, so the
            // thumbnail is not rotated.
            try {
                ro = Integer.parseInt(rotation);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if (ro > 0) {
                cb = rotateImageView(ro, cb);
            }
            Logger.i(1, "origin thumb size:" + b.getWidth() + "," + b.getHeight());
            Logger.i(1, "thumb size:" + cb.getWidth() + "," + cb.getHeight());
            b.recycle();
            listener.onThumbnailGet(cb);
        });
    }

    /**
     * Returns a new rotated bitmap and recycles the input, so callers must use only the returned
     * one.
     */
    private static Bitmap rotateImageView(int angle, Bitmap bitmap) {
        //旋转图片动作
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        //旋转后的图片
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        bitmap.recycle();
        return resizedBitmap;
    }

    /**
     * Receives null when the retriever returns no frame.
     */
    public interface onThumbnailGetListener {
        /**
         * 缩略图生成完毕后回调
         *
         * @param thumbnail 缩略图
         */
        void onThumbnailGet(Bitmap thumbnail);
    }

}
