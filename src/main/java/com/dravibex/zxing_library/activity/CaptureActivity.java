/*
 * The camera may only open once both the preview surface and the camera permission exist, so
 * onResume, surfaceCreated and the permission result all call startCamera and whichever arrives
 * last opens it; onPause and surfaceDestroyed release it. Each preview frame reaches
 * onPreviewFrame, which decodes it with the shared reader using the preview size saved when the
 * camera opened. The first decoded frame stops the camera and finishes the activity.
 */
package com.dravibex.zxing_library.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dravibex.zxing_library.R;
import com.dravibex.zxing_library.utils.ScanBoxDrawable;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.util.List;

/**
 * QR code scanner: shows the camera preview and decodes every preview frame with ZXing. The first
 * decoded text is returned with RESULT_OK in the extra "result"; back returns RESULT_CANCELED.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public static final String RESULT = "result";
    private static final String TAG = "capture";
    private static final int REQUEST_CAMERA = 1;

    /**
     * Reused for every frame and reset after each decode.
     */
    private final MultiFormatReader mReader = new MultiFormatReader();
    private Camera mCamera;
    private SurfaceHolder mHolder;
    /**
     * Set in startCamera and read by decode to locate the luminance bytes.
     */
    private int mPreviewWidth;
    private int mPreviewHeight;

    public static void actionStart(Context context) {
        context.startActivity(new Intent(context, CaptureActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        findViewById(R.id.capture_scan_box).setBackground(new ScanBoxDrawable());
        ((SurfaceView) findViewById(R.id.capture_preview)).getHolder().addCallback(this);
        if (!hasCameraPermission()) {
            // When granted, the camera opens from onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The requestCode is not checked; the current permission state alone decides, and refusal
        // closes the scanner.
        if (hasCameraPermission()) {
            startCamera();
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Can run before the surface exists; startCamera then returns early and surfaceCreated
        // opens the camera later.
        startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing on pause lets other apps take the camera while this one is in the background.
        stopCamera();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        startCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so that startCamera will not attach the camera to a destroyed surface.
        mHolder = null;
        stopCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Called for every preview frame; most frames give null and are dropped.
        String text = decode(data);
        if (text == null) {
            return;
        }
        Log.i(TAG, "scan result:" + text);
        // Stopping first removes the preview callback, so no second result arrives before finish.
        stopCamera();
        setResult(RESULT_OK, new Intent().putExtra(RESULT, text));
        finish();
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Opens the back camera once the surface exists and the permission is granted.
     */
    private void startCamera() {
        // The mCamera check prevents a second open when several of the three callers run.
        if (mCamera != null || mHolder == null || !hasCameraPermission()) {
            return;
        }
        try {
            // Turned into an exception so the catch below closes the activity.
            if (Camera.getNumberOfCameras() == 0) {
                throw new IllegalStateException("no camera");
            }
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(0, info);
            mCamera = Camera.open(0);
            // Rotation is 0 to 3, giving 0 to 270 degrees; a sensor at 90 on an unrotated display
            // gives 90, and at display rotation 1 gives 0.
            int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
            mCamera.setDisplayOrientation((info.orientation - degrees + 360) % 360);
            Camera.Parameters params = mCamera.getParameters();
            List<String> focusModes = params.getSupportedFocusModes();
            // Continuous focus is set only when the camera lists it.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                mCamera.setParameters(params);
            }
            // The preview size is never set here, so this is the camera's current default.
            Camera.Size size = params.getPreviewSize();
            mPreviewWidth = size.width;
            mPreviewHeight = size.height;
            mCamera.setPreviewDisplay(mHolder);
            // This callback form delivers every frame in a newly allocated buffer.
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "open camera failed", e);
            // Releases a camera that opened before the failure.
            stopCamera();
            finish();
        }
    }

    private void stopCamera() {
        if (mCamera == null) {
            return;
        }
        // The callback is removed before stopping so no frame arrives for a released camera.
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }

    /**
     * Decodes one NV21 preview frame (its Y plane), or returns null when it holds no code.
     */
    private String decode(byte[] data) {
        // In NV21 the first width × height bytes are the Y plane, e.g. 640 × 480 needs 307200 of
        // the 460800 frame bytes; a shorter buffer cannot hold it.
        if (data == null || data.length < mPreviewWidth * mPreviewHeight) {
            return null;
        }
        try {
            // The crop covers the whole frame, unmirrored.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, mPreviewWidth, mPreviewHeight,
                    0, 0, mPreviewWidth, mPreviewHeight, false);
            return mReader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            // A ReaderException means this frame holds no readable code.
            return null;
        } finally {
            // Clears the reader's state so the next frame starts fresh.
            mReader.reset();
        }
    }
}
