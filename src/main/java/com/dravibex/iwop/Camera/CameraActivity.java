/*
 * Hosts a full-screen, portrait camera screen and returns the captured media to whichever activity
 * started it. actionStart packs the caller's JSON params, a callback id and the app files
 * directory into the launch intent. initVar and initView read these back and configure the
 * CameraView from them. Results go back through setResult: a 4001 result carrying only the
 * callback id is set first. The JCameraListener callbacks then replace it with RESULT_OK plus the
 * photoUrls list before finishing, and onResume and onPause keep the view in step with the
 * activity lifecycle.
 */
package com.dravibex.iwop.Camera;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.bilibili.boxing.model.entity.impl.ImageMedia;
import com.generallibrary.base.DifBaseActivity;
import com.generallibrary.utils.Logger;
import com.dravibex.iwop.R;
import com.dravibex.iwop.utils.FileHandler;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraActivity extends DifBaseActivity {

    private CameraView mCameraView;
    private String mCallbackId;
    private String mParams;
    /**
     * The launching activity must match this request code in its onActivityResult to pick out this
     * screen's result.
     */
    public static final int REQUEST_CODE = 546;

    public static void actionStart(Activity context, String callbackId, String params) {
        Intent intent = new Intent();
        intent.setClass(context, CameraActivity.class);
        // If params is not valid JSON or lacks an integer "count", the exception is only printed
        // and maxBurstCount stays out of the intent, so initView falls back to 0; the raw params
        // string is still forwarded below.
        try {
            JSONObject obj = new JSONObject(params);
            intent.putExtra("maxBurstCount", obj.getInt("count"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        intent.putExtra("filePath", context.getFilesDir().getAbsolutePath());
        intent.putExtra("id", callbackId);
        intent.putExtra("params", params);
        context.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void initVar() {
        mCallbackId = getIntent().getStringExtra("id");
        mParams = getIntent().getStringExtra("params");
        // Default result posted before any capture, so a finish through quit, an error or the back
        // key still gives the caller resultCode 4001 with its callback id.
        Intent intent = new Intent();
        intent.putExtra("callbackId", mCallbackId);
        setResult(4001, intent);
    }

    @Override
    protected void initView() {
        // 全屏显示
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_camera);
        Intent mintent = getIntent();
        // When the screen is started through actionStart, only maxBurstCount, filePath, id and
        // params are present, so the other extras take the defaults shown here.
        int maxBurstCount = mintent.getIntExtra("maxBurstCount", 0);
        int encodingType = mintent.getIntExtra("encodingType", 0);
        int targetWidth = mintent.getIntExtra("targetWidth", -1);
        int targetHeight = mintent.getIntExtra("targetHeight", -1);
        int quality = mintent.getIntExtra("quality", 70);
        boolean allowVideo = mintent.getBooleanExtra("allowVideo", true);
        int maxDuration = mintent.getIntExtra("maxDuration", 15 * 1000);
        String dirPath = mintent.getStringExtra("filePath");
        mCameraView = findViewById(R.id.jcameraview);
        // One extra second is added to the allowed duration, so the default 15000 ms becomes 16000
        // ms.
        mCameraView.setDuration(maxDuration + 1000);
        mCameraView.setMaxBurstCount(maxBurstCount);
        mCameraView.setPicDir(FileHandler.getTempPath());
        // 按是否允许录像设置按钮功能
        if(allowVideo) {
            mCameraView.setFeatures(259);
        }else {
            mCameraView.setFeatures(257);
        }
        //设置视频质量
        mCameraView.setMediaQuality(1600000, quality);
        mCameraView.setErrorListener(new ErrorListener() {
            @Override
            public void onError() {
                //错误监听
                CameraActivity.this.finish();
            }

            @Override
            public void AudioPermissionError() {
                Toast.makeText(CameraActivity.this, "请到 设置-权限 打开录音权限", Toast.LENGTH_SHORT).show();
            }
        });
        //JCameraView监听
        mCameraView.setJCameraListener(new JCameraListener() {
            @Override
            public void captureSuccess(ArrayList<ImageMedia> photoUrls) {
                Intent intent = new Intent();
                intent.putExtra("photoUrls", photoUrls);
                intent.putExtra("callbackId", mCallbackId);
                intent.putExtra("params", mParams);
                CameraActivity.this.setResult(RESULT_OK, intent);
                Logger.i(1, "camera done:"+photoUrls);
                CameraActivity.this.finish();
            }

            @Override
            public void recordSuccess(ArrayList<ImageMedia> photoUrls) {
                Intent intent = new Intent();
                intent.putExtra("photoUrls", photoUrls);
                intent.putExtra("callbackId", mCallbackId);
                CameraActivity.this.setResult(RESULT_OK, intent);
                CameraActivity.this.finish();
            }

            @Override
            public void quit() {
                CameraActivity.this.finish();
            }
        });
    }

    @Override
    protected void initListener() {
    }

    @Override
    protected void loadData() {
    }

    @Override
    public void handleMessage(Message msg) {
    }

    @Override
    protected void onStart() {
        super.onStart();
        // These flags are reapplied on every onStart because the system can clear them once the
        // window is left, which would bring the status and navigation bars back.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwarded so the camera view resumes and pauses together with the activity.
        mCameraView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mCameraView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
