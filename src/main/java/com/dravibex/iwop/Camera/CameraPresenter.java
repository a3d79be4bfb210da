/*
 * Writes camera bitmaps to disk as JPEG and plays a shutter sound. saveBitmap and savePicAsync
 * hand the write to the shared DifWorker and return at once. createVideoFirstImage writes on the
 * calling thread and lets IO errors propagate to its caller. The only state kept across calls is
 * the cached MediaPlayer used by shootSound.
 */
package com.dravibex.iwop.Camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.generallibrary.utils.DifWorker;
import com.generallibrary.utils.Logger;
import com.dravibex.iwop.R;
import com.dravibex.iwop.utils.FileHandler;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraPresenter {
    public static CameraPresenter create() {
        return new CameraPresenter();
    }

    public String saveBitmap(final Context context, final String jpegName, final Bitmap b, final int pictureQuality) {
        FileHandler.getPicDirPath(context);
        // The path is returned without waiting for this task, so the file may not be written yet
        // when the caller first uses it; an IOException is only printed.
        DifWorker.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                try {
                    FileOutputStream fout = new FileOutputStream(jpegName);
                    BufferedOutputStream bos = new BufferedOutputStream(fout);
                    b.compress(Bitmap.CompressFormat.JPEG, pictureQuality, bos);
                    bos.flush();
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        return jpegName;
    }

    public void savePicAsync(final Bitmap bitmap, final String path, final String imageName, final int quality, final imageSaveCallback callback) {
        DifWorker.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                // The path savePic returns is dropped, and onSaved fires even when savePic
                // returned null, so the callback signals completion rather than success.
                CameraPresenter.this.savePic(bitmap, path, imageName, quality);
                callback.onSaved();
            }
        });
    }

    /**
     * Returns the absolute path of path/imageName, or null when the directory cannot be created or
     * the write throws.
     */
    private String savePic(Bitmap bitmap, String path, String imageName, int quality) {
        String image = null;
        File parentFile = new File(path);
        // mkdirs is tried only when the directory is missing; an existing directory goes straight
        // to the write branch.
        if (!parentFile.exists() && !parentFile.mkdirs()) {
            Logger.w("CameraPresenter", "分享 创建文件夹失败");
        } else {
            File file = new File(parentFile, imageName);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);

                // The JPEG is encoded fully in memory first, then written to the file in a single
                // call.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                fos.write(baos.toByteArray());
                fos.flush();
                image = file.getAbsolutePath();
                Logger.i(1, "imagePath:"+image);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return image;
    }

    /**
     * Writes two files next to url: url.png holds the frame as given, and url-thumb.png holds a
     * copy with the record-video icon centred on it. Both hold JPEG data, and the .png suffix is
     * only part of the name.
     */
    public void createVideoFirstImage(Context context, String url, Bitmap bitmap, final int pictureQuality) throws Exception {
        // A mutable ARGB_8888 copy is needed because a Canvas can only draw into a mutable bitmap,
        // and it keeps the icon off the original frame.
        Bitmap bitmapCopy = bitmap.copy(Bitmap.Config.ARGB_8888, true);

        String mediaFilePath = url+ ".png";
        File jpegName = new File(mediaFilePath);
        FileOutputStream fout = new FileOutputStream(jpegName);
        BufferedOutputStream bos = new BufferedOutputStream(fout);
        bitmap.compress(Bitmap.CompressFormat.JPEG, pictureQuality, bos);
        bos.flush();
        bos.close();

        String mediaThumbFilePath = url+"-thumb.png";
        File jpegName2 = new File(mediaThumbFilePath);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Canvas canvas = new Canvas(bitmapCopy);
        Bitmap mIconBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.__record_video);
        int width = mIconBmp.getWidth();
        int height = mIconBmp.getHeight();
        Paint paint = new Paint();
        // Centres the icon: for a 720x1280 frame and a 96x96 icon it is drawn at (312, 592).
        canvas.drawBitmap(mIconBmp, (bitmapCopy.getWidth() - width) / 2, (bitmapCopy.getHeight() - height) / 2, paint);
        bitmapCopy.compress(Bitmap.CompressFormat.JPEG, pictureQuality, out);
        FileOutputStream stream = new FileOutputStream(jpegName2);
        stream.write(out.toByteArray());
        stream.close();
    }

    /**
     * Created on the first sound and reused on later calls.
     */
    private MediaPlayer mMediaPlayer;

    public void shootSound(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Stays 0 when no AudioManager is available, which also suppresses the sound.
        int volume = 0;
        if (audioManager != null) {
            volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        }
        //静音时不播放快门声
        if (volume != 0) {
            if (mMediaPlayer == null) {
                mMediaPlayer = MediaPlayer.create(context,
                        Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
            }
            // create answers null where the device has no such sound file
            if (mMediaPlayer != null) {
                mMediaPlayer.start();
            }
        }
    }

    public interface imageSaveCallback {
        void onSaved();
    }
}
