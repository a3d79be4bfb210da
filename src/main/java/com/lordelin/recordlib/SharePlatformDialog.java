/*
 * Records audio into an MP3 file whose path comes from the launching intent, inside an activity
 * laid out as a panel at the bottom of the screen, then lets the user keep or discard the take.
 * The record button view calls btn_StartRecord and btn_StopRecord. Starting creates a recorder
 * that shares the wave view's sample list. Stopping freezes the wave into a bitmap and shows
 * back/select controls. Keeping the take writes a thumbnail beside the audio and returns the path
 * as result code 1000, while the overridden finish deletes the file at mp3Path.
 */
package com.lordelin.recordlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lordelin.recordlib.view.AudioPlayer;
import com.lordelin.recordlib.view.AudioWaveView;
import com.lordelin.recordlib.view.ClickStartView;
import com.lordelin.recordlib.view.MP3Recorder;
import com.lordelin.recordlib.view.SendViewLittle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SharePlatformDialog extends Activity implements RecordButtonInterface {


    private View menuView;

    private ImageView recorder_cancel;

    private AudioWaveView audioWave;

    private SendViewLittle send;

    private ImageView iv_complebitmap;

    private LinearLayout recordLayout;

    /**
     * Destination of the recording. It is deleted on cancel and on finish, and the thumbnail name
     * is derived from it.
     */
    private String mp3Path;

    private MP3Recorder mRecorder;

    /**
     * Passed unchanged to the record button; it is 6000 when the "max_time" extra is absent.
     */
    private int maxTime;

    private AudioPlayer audioPlayer;


    /**
     * Intent extra key under which the caller supplies the output file path.
     */
    public static final String RECORD_MP3_PATH = "mp3_path";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Both extras are read before initMenuDialog, because setDialogLayout hands maxTime to the
        // record button.
        if (getIntent() != null) {
            mp3Path = getIntent().getStringExtra(RECORD_MP3_PATH);
            maxTime = getIntent().getIntExtra("max_time", 6000);
        }


        initMenuDialog();
    }

    private void initMenuDialog() {

        menuView = View.inflate(this, R.layout.__record_share_platforms, null);

        setContentView(menuView);

        setDialogLayout();

    }

    @SuppressWarnings("deprecation")
    private void setDialogLayout() {

        final Window dialogWindow = getWindow();

        final WindowManager.LayoutParams lp = dialogWindow.getAttributes();

        //设置宽度与高度
        lp.height = (int) (220 * getResources().getDisplayMetrics().density);
        lp.width = getResources().getDisplayMetrics().widthPixels;

        lp.gravity = Gravity.BOTTOM;

        audioWave = findViewById(R.id.audioWave);

        send = findViewById(R.id.view_send);

        recordLayout = findViewById(R.id.recording_layout);


        recorder_cancel = findViewById(R.id.recorder_cancel);
        iv_complebitmap = findViewById(R.id.iv_complebitmap);


        // Goes through the overridden finish, so a partial or stopped take is deleted.
        recorder_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ClickStartView mRecorderBtn = findViewById(R.id.recorder_videobtn);
        // This activity receives the button's start, stop and zoom callbacks.
        mRecorderBtn.setOnRecordButtonListener(this);
        mRecorderBtn.setMaxTime(maxTime);


    }


    //判断是否点击其他区域
    private boolean isOutOfBounds(Context context, MotionEvent event) {
        // Touch coordinates are relative to this window, so taps outside the panel give negative
        // or too-large values; the slop tolerates small overshoot, e.g. with a slop of 16 px, y =
        // -20 counts as outside but y = -10 does not.
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        final int slop = ViewConfiguration.get(context).getScaledWindowTouchSlop();
        final View decorView = getWindow().getDecorView();
        return (x < -slop) || (y < -slop) || (x > (decorView.getWidth() + slop))
                || (y > (decorView.getHeight() + slop));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Outside touches are consumed instead of closing the activity, provided the window
        // already has a decor view.
        if (event.getAction() == MotionEvent.ACTION_DOWN && isOutOfBounds(this, event)) {
            final Window window = getWindow();
            if (window.peekDecorView() != null) {
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    //点击物理菜单键取消
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            dismissMenu();
        }

        return super.onKeyUp(keyCode, event);
    }

    //关闭界面
    public void dismissMenu() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }


    @Override
    public void btn_StartRecord() {

        resolveRecord();


    }

    @Override
    public void btn_StopRecord() {
        resolveStopRecord();
    }

    @Override
    public void btn_Zoom(boolean zoomStatus) {

    }

    private void resolveRecord() {
        // A new recorder is built for every take. The width is the screen's pixel width divided by
        // the pixel size of 1 dp, e.g. 1080 / 3 = 360 at 3 px per dp.
        mRecorder = new MP3Recorder(new File(mp3Path));
        int width = Utils.getInstance().getWidthPixels(this) / Utils.getInstance().dp2px(this, 1.0F);

        mRecorder.setDataList(audioWave.getRecList(), width);

        // The recorder's error message is handled as a missing microphone permission and discards
        // the partial recording.
        mRecorder.setErrorHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The Handler is created without an explicit looper on the main thread, so the
                // toast and the cleanup run on the UI thread.
                if (msg.what == MP3Recorder.WHAT_ERROR) {
                    Toast.makeText(SharePlatformDialog.this, "没有麦克风权限", Toast.LENGTH_SHORT).show();
                    resolveError();
                }
            }
        });

        // If start throws, the wave view is never started and the file is removed.
        try {
            mRecorder.start();
            audioWave.startView();


        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "录音出现异常", Toast.LENGTH_SHORT).show();
            resolveError();
        }
    }


    /**
     * Shared cleanup for both error paths and for finish. It deletes the output file, then stops
     * the recorder and the wave view if recording is still running. Nothing happens when mp3Path
     * is null.
     */
    private void resolveError() {
        if (mp3Path != null) {
            File file = new File(mp3Path);
            if (file.exists()) {
                file.delete();
            }

            if (mRecorder != null && mRecorder.isRecording()) {
                mRecorder.stop();
                audioWave.stopView();
            }
        }
    }


    private void resolveStopRecord() {
        // Stop only acts on an active recording, so a repeated stop, or a stop without a start,
        // changes nothing.
        if (mRecorder != null && mRecorder.isRecording()) {
            mRecorder.setPause(false);
            mRecorder.stop();
            audioWave.stopView();
            recordLayout.setVisibility(View.INVISIBLE);
            recorder_cancel.setVisibility(View.INVISIBLE);
            iv_complebitmap.setVisibility(View.VISIBLE);
            // The live recording controls are swapped for the frozen wave bitmap of the finished
            // take.
            iv_complebitmap.setImageBitmap(audioWave.getmCompleBitmap());
            // The back and select listeners are attached only here, so they act once a take has
            // been stopped.
            send.backLayout.setOnClickListener(backClick);
            send.selectLayout.setOnClickListener(selectClick);
            send.startAnim();
        }
    }


    private View.OnClickListener backClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            cancelVideo();
        }
    };

    /**
     * Discards the take and restores the recording controls. The activity stays open, so another
     * take can start with a fresh recorder.
     */
    public void cancelVideo() {
        send.stopAnim();

        File file = new File(mp3Path);
        if (file.exists()) {
            file.delete();
        }
        recordLayout.setVisibility(View.VISIBLE);
        recorder_cancel.setVisibility(View.VISIBLE);
        iv_complebitmap.setVisibility(View.GONE);
    }

    private View.OnClickListener selectClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            useVideo();
        }
    };

    public void useVideo() {
        try {
            // The bitmap is compressed in memory, then written to mp3Path + "-thumb.png", e.g.
            // "a.mp3" becomes "a.mp3-thumb.png". A write failure is only logged, and the audio
            // path is still returned.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            Bitmap bitmap = audioWave.getmCompleBitmap();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            String filename = mp3Path + "-thumb.png";
            FileOutputStream fos = new FileOutputStream(filename);
            fos.write(bos.toByteArray());
            fos.flush();
            fos.close();

            // Broadcast that asks the media scanner to index the thumbnail file.
            Intent localIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            Uri localUri = Uri.parse(filename);
            localIntent.setData(localUri);
            this.sendBroadcast(localIntent);
        } catch (IOException e) {
            e.printStackTrace();
        }
        returnVideoPath(mp3Path);
    }

    /**
     * Returns the path under "TAKE_VIDEO_PATH" with result code 1000. It calls super.finish
     * directly because the overridden finish would delete the very file being returned.
     */
    public void returnVideoPath(String videoFilePath) {
        Intent intent = new Intent();
        intent.putExtra("TAKE_VIDEO_PATH", videoFilePath);
        setResult(1000, intent);
        super.finish();
        this.overridePendingTransition(-1, -1);
    }

    @Override
    public void finish() {
        // Any close through this override first deletes the take and stops a running recorder.
        resolveError();

        super.finish();
        this.overridePendingTransition(-1, -1);
    }

}
