/*
 * Hosts a portrait camera preview with a capture bar at the bottom and turns the bar's callbacks
 * into photos and videos. onResume opens and configures the camera, and the preview starts once
 * both the camera exists and the surface is ready, whichever happens second. Photos build up in
 * mPhotos until a confirm, a cancel or the burst limit. A recording borrows the camera through
 * MediaRecorder and gives it back in stopRecord. Results go out through JCameraListener and
 * failures through ErrorListener.
 */
package com.dravibex.iwop.Camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.bilibili.boxing.model.entity.impl.ImageMedia;
import com.generallibrary.utils.Logger;
import com.lordelin.recordlib.RecordVideoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Portrait camera on android.hardware.Camera: a SurfaceView preview with CaptureLayout at the
 * bottom. Photos (JPEG, the media quality) go to the picture dir; after each one the count shows
 * on the shutter, "确定" hands the photos over, and reaching the max burst count (at least 1)
 * hands them over at once. With recording in the features a long press records an MP4 through
 * MediaRecorder, handed over with its thumbnail when the press ends.
 */
public class CameraView extends FrameLayout implements SurfaceHolder.Callback, CaptureListener,
        TypeLisenter, ReturnLisenter {
    private final SurfaceView mSurfaceView;
    private final CaptureLayout mCaptureLayout;
    private final CameraPresenter mPresenter = CameraPresenter.create();
    /**
     * Photos taken since the last cancel; confirm hands over a copy, so only cancel empties this
     * list.
     */
    private final ArrayList<ImageMedia> mPhotos = new ArrayList<>();
    /**
     * Null before onResume, after onPause and when opening failed; the capture, record, zoom and
     * preview paths each check it first.
     */
    private Camera mCamera;
    /**
     * Non-null only while a recording is being set up or running, so stopRecord uses it as the
     * is-recording flag.
     */
    private MediaRecorder mRecorder;
    private String mVideoPath;
    /**
     * Set by the surface callbacks; startPreview waits for it so the preview is never attached to
     * a surface that does not exist yet.
     */
    private boolean mIsSurfaceReady;
    private String mPicDir;
    /**
     * A value of 0 or below still means one photo per burst, because onTakePhoto compares against
     * Math.max(mMaxBurstCount, 1).
     */
    private int mMaxBurstCount;
    /**
     * Video bitrate in bits per second: 1600000 is 1.6 Mbit/s until setMediaQuality changes it.
     */
    private int mBitrate = 1600000;
    /**
     * Reaches the camera parameters only in onResume, so a later change affects photos from the
     * next resume, while thumbnails use it at once.
     */
    private int mQuality = 70;
    private ErrorListener mErrorListener;
    private JCameraListener mJCameraListener;

    /**
     * The surface is added first and the bar second, so the bar draws over the bottom of the
     * preview; this view listens to the surface holder and to all three bar callbacks.
     */
    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(this);
        addView(mSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mCaptureLayout = new CaptureLayout(context);
        addView(mCaptureLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        mCaptureLayout.setCaptureLisenter(this);
        mCaptureLayout.setTypeLisenter(this);
        mCaptureLayout.setReturnLisenter(this);
    }

    /**
     * Longest recording in ms.
     */
    public void setDuration(int duration) {
        // Only forwarded; the capture bar keeps the limit.
        mCaptureLayout.setDuration(duration);
    }

    /**
     * Read each time a photo is saved, so a change made mid-burst applies from the next photo.
     */
    public void setMaxBurstCount(int maxBurstCount) {
        mMaxBurstCount = maxBurstCount;
    }

    /**
     * Photos and videos are both written here; nothing here creates the directory, and if it is
     * missing the photo write fails and is logged.
     */
    public void setPicDir(String picDir) {
        mPicDir = picDir;
    }

    /**
     * 257 photos only, 259 photos and video.
     */
    public void setFeatures(int features) {
        mCaptureLayout.setButtonFeatures(features);
    }

    /**
     * bitrate of recorded video, quality (0-100) of the JPEG photos and thumbnails.
     */
    public void setMediaQuality(int bitrate, int quality) {
        mBitrate = bitrate;
        mQuality = quality;
    }

    public void setErrorListener(ErrorListener errorListener) {
        mErrorListener = errorListener;
    }

    public void setJCameraListener(JCameraListener jCameraListener) {
        mJCameraListener = jCameraListener;
    }

    /**
     * Display and JPEG rotation are both set to 90 so the preview and the saved photos are upright
     * in portrait. Any RuntimeException leaves mCamera null and reports onError. If the surface is
     * not ready yet, surfaceCreated starts the preview instead.
     */
    public void onResume() {
        try {
            mCamera = Camera.open();
            mCamera.setDisplayOrientation(90);
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setRotation(90);
            parameters.setJpegQuality(mQuality);
            mCamera.setParameters(parameters);
        } catch (RuntimeException e) {
            Logger.i(1, "camera open failed:" + e);
            mCamera = null;
            if (mErrorListener != null) mErrorListener.onError();
            return;
        }
        startPreview();
    }

    public void onPause() {
        // A running recording is dropped and its file deleted before release, because the recorder
        // holds the unlocked camera and stopRecord locks it again.
        stopRecord(false);
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private void startPreview() {
        // Called from both onResume and surfaceCreated; this guard lets whichever comes second do
        // the work.
        if (mCamera == null || !mIsSurfaceReady) return;
        try {
            mCamera.setPreviewDisplay(mSurfaceView.getHolder());
            mCamera.startPreview();
        } catch (IOException e) {
            Logger.i(1, "camera preview failed:" + e);
            if (mErrorListener != null) mErrorListener.onError();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mIsSurfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag is cleared; the preview stops together with the camera in onPause.
        mIsSurfaceReady = false;
    }

    @Override
    public void onTakePhoto() {
        if (mCamera == null) return;
        // takePicture is asynchronous and stops the preview, so the JPEG arrives in this callback
        // and the preview is restarted there first.
        mCamera.takePicture(null, null, (data, camera) -> {
            camera.startPreview();
            File file = new File(mPicDir, System.currentTimeMillis() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
            } catch (IOException e) {
                Logger.i(1, "photo save failed:" + e);
                return;
            }
            // Only a saved file is counted; a failed write returns before this line and leaves the
            // list and the count unchanged.
            mPhotos.add(new ImageMedia.Builder(file.getName(), file.getAbsolutePath()).setSize(file.length()).build());
            mCaptureLayout.updateShutterCount(mPhotos.size());
            mCaptureLayout.setTextConfirmVisible();
            // With a maximum of 3, the third saved photo hands over all three at once; with 0,
            // each photo is handed over as soon as it is saved.
            if (mPhotos.size() >= Math.max(mMaxBurstCount, 1)) {
                confirm();
            }
        });
    }

    @Override
    public void onRecordStart() {
        if (mCamera == null) return;
        // The path is set before the recorder is built, so stopRecord can delete the file
        // whichever later step fails.
        mVideoPath = new File(mPicDir, System.currentTimeMillis() + ".mp4").getAbsolutePath();
        mRecorder = new MediaRecorder();
        try {
            // The video is encoded at the current preview size.
            Camera.Size size = mCamera.getParameters().getPreviewSize();
            // unlock hands the camera to MediaRecorder; stopRecord calls lock to take it back.
            mCamera.unlock();
            mRecorder.setCamera(mCamera);
            // MediaRecorder needs this order: sources, then output format, then encoders, size and
            // bitrate, then output file, then prepare and start.
            mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mRecorder.setVideoSize(size.width, size.height);
            mRecorder.setVideoEncodingBitRate(mBitrate);
            // Marks the file as rotated by 90 degrees so players show it in portrait, matching
            // setDisplayOrientation(90).
            mRecorder.setOrientationHint(90);
            mRecorder.setOutputFile(mVideoPath);
            mRecorder.setPreviewDisplay(mSurfaceView.getHolder().getSurface());
            mRecorder.prepare();
            mRecorder.start();
        } catch (Exception e) {
            // Typically the microphone permission is missing.
            Logger.i(1, "record start failed:" + e);
            // stopRecord releases the half-built recorder, locks the camera again and deletes the
            // file; the bar is then told that no recording is running.
            stopRecord(false);
            mCaptureLayout.isRecord(false);
            if (mErrorListener != null) mErrorListener.AudioPermissionError();
        }
    }

    /**
     * Stops and releases the recorder. Returns the video path when kept; otherwise, or when
     * nothing was recorded, the file is deleted and null returned.
     */
    private String stopRecord(boolean keep) {
        // A null recorder means nothing is running, so repeated calls, such as onPause after
        // onRecordEnd, do nothing.
        if (mRecorder == null) return null;
        try {
            // stop throws a RuntimeException when no valid data was recorded, for example after a
            // very short take, and the file is then deleted.
            mRecorder.stop();
        } catch (RuntimeException e) {
            keep = false;
        }
        mRecorder.release();
        mRecorder = null;
        mCamera.lock();
        if (!keep) new File(mVideoPath).delete();
        return keep ? mVideoPath : null;
    }

    @Override
    public void onRecordEnd(long time) {
        // stopRecord can still return null here if stop failed; in that case nothing is handed
        // over and the file is already gone.
        String path = stopRecord(true);
        if (path == null || mJCameraListener == null) return;
        ArrayList<ImageMedia> list = new ArrayList<>();
        File video = new File(path);
        // If no first frame could be read, the thumbnail path is passed on as null.
        list.add(new ImageMedia.Builder(video.getName(), path).setThumbnailPath(createThumbnail(path)).setSize(video.length()).build());
        mJCameraListener.recordSuccess(list);
    }

    /**
     * The press ended before the shortest recording.
     */
    @Override
    public void onRecordVideo(long time) {
        // Below the minimum time the recording is discarded along with its file, and the bar shows
        // a message that it was too short.
        stopRecord(false);
        mCaptureLayout.setTextWithAnimation("录制时间过短");
    }

    @Override
    public void onRecordZoom(float zoom) {
        if (mCamera == null) return;
        Camera.Parameters parameters = mCamera.getParameters();
        if (parameters.isZoomSupported()) {
            // The 0..1 zoom is scaled to the camera's zoom index: with getMaxZoom 30, 0.5 gives
            // 15, and the cast truncates, so 0.99 gives 29.
            parameters.setZoom((int) (zoom * parameters.getMaxZoom()));
            mCamera.setParameters(parameters);
        }
    }

    @Override
    public void onRecordError() {
        // The same cleanup as a too-short recording, plus an error report.
        stopRecord(false);
        if (mErrorListener != null) mErrorListener.onError();
    }

    /**
     * Writes path.png and path-thumb.png from the first frame; returns the thumbnail path, or null
     * when no frame can be read.
     */
    private String createThumbnail(String path) {
        try {
            Bitmap frame = RecordVideoUtils.getVideoFristImage(path);
            if (frame == null) return null;
            mPresenter.createVideoFirstImage(getContext(), path, frame, mQuality);
            // This path is built here from path rather than read back from the presenter, so it
            // has to match the name that createVideoFirstImage writes.
            return path + "-thumb.png";
        } catch (Exception e) {
            Logger.i(1, "thumbnail failed:" + e);
            return null;
        }
    }

    /**
     * Discards the photos taken so far.
     */
    @Override
    public void cancel() {
        // Deletes each photo file before clearing the list, so the files, the list and the count
        // on the shutter all go back to empty together.
        for (ImageMedia media : mPhotos) {
            new File(media.getPath()).delete();
        }
        mPhotos.clear();
        mCaptureLayout.updateShutterCount(0);
    }

    @Override
    public void confirm() {
        if (!mPhotos.isEmpty() && mJCameraListener != null) {
            // A copy is handed over, so later photos or a cancel do not change the listener's
            // list; this list is kept, so a second confirm hands over the same photos again.
            mJCameraListener.captureSuccess(new ArrayList<>(mPhotos));
        }
    }

    @Override
    public void onReturn() {
        // Only forwards the quit; what happens to photos already taken is left to the listener.
        if (mJCameraListener != null) mJCameraListener.quit();
    }
}
