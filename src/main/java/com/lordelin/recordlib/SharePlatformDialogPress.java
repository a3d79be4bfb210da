/*
 * Shows a recording screen whose window is sized to the full display width and 220 dp high,
 * anchored at the bottom, and records an mp3 into the directory given as the mp3_path extra while
 * drawing a live wave. The PressStartView button reports start and stop through
 * RecordButtonInterface. Stopping swaps the recording layout for the finished wave bitmap and
 * wires SendViewLittle's back and select actions. Back deletes the file and reopens the recording
 * layout; select writes a thumbnail beside the mp3 and returns its path as the result. Every other
 * way out goes through finish, so the path is kept only through returnVideoPath.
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
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lordelin.recordlib.view.AudioPlayer;
import com.lordelin.recordlib.view.AudioWaveView;
import com.lordelin.recordlib.view.MP3Recorder;
import com.lordelin.recordlib.view.PressStartView;
import com.lordelin.recordlib.view.SendViewLittle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SharePlatformDialogPress extends Activity implements RecordButtonInterface {

    /**
     * Extra key for the directory the recordings are written into; resolveRecord builds each file
     * path from it, so the caller must supply it.
     */
    public static final String RECORD_MP3_PATH = "mp3_path";



    private MP3Recorder mRecorder;
    private String mp3Path;
    /** The file of the latest recording, in mp3Path. */
    private String mp3File;
    /**
     * Longest recording in milliseconds, handed to the record button; read from the max_time
     * extra, with 60000 when the extra is absent.
     */
    private int maxTime;

    private ImageView iv_complebitmap;
    private SendViewLittle send;

    private AudioWaveView audioWave;

    private View menuView;
    private PressStartView mRecorderBtn;
    private RelativeLayout recordLayout;
    private RelativeLayout recorder_cancel;

    private AudioPlayer audioPlayer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() != null) {
            mp3Path = getIntent().getStringExtra(RECORD_MP3_PATH);
            maxTime = getIntent().getIntExtra("max_time",60000);
        }

        initMenuDialog();

    }

    /**
     * 初始化
     */
    private void initMenuDialog() {

        menuView = View.inflate(this, R.layout.__record_share_platforms_press, null);
        setContentView(menuView);
        setDialogLayout();
    }

    /**
     * 设置DialogLayout
     */
    private void setDialogLayout() {

        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();

        // 220 dp converted to pixels, e.g. 660 px at density 3, while the width spans the whole
        // display.
        lp.height = (int) (220 * getResources().getDisplayMetrics().density);
        lp.width = getResources().getDisplayMetrics().widthPixels;
        lp.gravity = Gravity.BOTTOM;
        audioWave = findViewById(R.id.audioWave);
        send = findViewById(R.id.view_send);

        recordLayout = findViewById(R.id.recording_layout);
        mRecorderBtn = findViewById(R.id.recorder_mediastartview);
        // This activity receives the button's start, stop and zoom callbacks.
        mRecorderBtn.setOnRecordButtonListener(this);
        mRecorderBtn.setMaxTime(maxTime);
        recorder_cancel = findViewById(R.id.btn_close);
        iv_complebitmap = findViewById(R.id.iv_complebitmap);

        recorder_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    /**
     * Tests whether a touch lies outside the decor view by more than the system window touch slop:
     * negative coordinates, or ones past the view's width or height plus the slop, count as
     * outside.
     */
    private boolean isOutOfBounds(Context context, MotionEvent event) {
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        final int slop = ViewConfiguration.get(context).getScaledWindowTouchSlop();
        final View decorView = getWindow().getDecorView();
        return (x < -slop) || (y < -slop)
                || (x > (decorView.getWidth() + slop))
                || (y > (decorView.getHeight() + slop));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Returning true for an outside ACTION_DOWN keeps Activity's own outside-touch handling in
        // super from running, so a tap outside does not close the screen.
        if (event.getAction() == MotionEvent.ACTION_DOWN && isOutOfBounds(SharePlatformDialogPress.this, event)
                && getWindow().peekDecorView() != null) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_UP) {
            // The menu key closes the screen through finish, which also discards any recording.
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                dismissMenu();
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * dismiss
     */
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
    public void btn_Zoom(boolean isZoom) {

    }

    private void resolveRecord() {
        // Each start makes a new file named by the current time in milliseconds, so a new
        // recording does not overwrite an earlier one.
        mp3File = new File(mp3Path, System.currentTimeMillis() + ".mp3").getPath();
        mRecorder = new MP3Recorder(new File(mp3File));
        // Number of 1 dp columns across the screen width, e.g. 1080 px / 3 px = 360 at density 3,
        // handed to the recorder together with the wave view's list.
        int size = Utils.getInstance().getWidthPixels(this)/Utils.getInstance().dp2px(this,1);
        mRecorder.setDataList(audioWave.getRecList(),size);

        mRecorder.setErrorHandler(new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The toast treats the recorder's error as a missing microphone permission.
                if(msg.what == MP3Recorder.WHAT_ERROR){
                    Toast.makeText(SharePlatformDialogPress.this,
                            "没有麦克风权限",
                            Toast.LENGTH_SHORT).show();
                    resolveError();
                }
            }
        });

        // The wave view starts only after start() returns; an IOException shows a toast and
        // removes the partly created file.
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
     * 异常处理，删除文件，停止录音的view
     */
    private void resolveError(){
        // Before any recording this does nothing at all.
        if(mp3File!=null){
            File fileDelete = new File(mp3File);
            if(fileDelete.exists()){
                fileDelete.delete();
            }
            if(mRecorder!=null&&mRecorder.isRecording()){
                mRecorder.stop();
                audioWave.stopView();
            }
        }


    }


    private void resolveStopRecord() {
        // A stop without a running recorder, such as after a failed start, leaves the screen
        // unchanged.
        if (mRecorder != null && mRecorder.isRecording()) {
            mRecorder.setPause(false);
            mRecorder.stop();
           audioWave.stopView();

            // The recording controls are hidden and the finished wave bitmap takes their place;
            // the send buttons are wired only here, so they act only on a completed recording.
            recordLayout.setVisibility(View.INVISIBLE);
            iv_complebitmap.setVisibility(View.VISIBLE);
            iv_complebitmap.setImageBitmap(audioWave.getmCompleBitmap());
            send.backLayout.setOnClickListener(backClick);
            send.selectLayout.setOnClickListener(selectClick);
            send.startAnim();

        }
    }

    private  View.OnClickListener backClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            cancelVideo();

        }
    };
    /**
     * 拍短视频该预览界面，点击取消按钮的事件
     */
    public void cancelVideo() {
        // Only the file is removed and the layout restored; the next start creates a fresh
        // recorder and a new file.
        send.stopAnim();
        File file = new File(mp3File);
        if(file.exists()){
            file.delete();
        }

        recordLayout.setVisibility(View.VISIBLE);
        iv_complebitmap.setVisibility(View.GONE);
    }

    private  View.OnClickListener selectClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            useVideo();
        }
    };

    /**
     * 在预览界面，点击确认后的事件
     */
    public void useVideo() {
        // The thumbnail is the wave view's finished bitmap, compressed as JPEG at quality 100,
        // written to the mp3 path with -thumb.png appended, then offered to the media scanner.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            //创建一个位图输出流
            audioWave.getmCompleBitmap().compress(Bitmap.CompressFormat.JPEG, 100, baos);
            //把位图输出流写到字节数组中
            String fileName = mp3File+ "-thumb.png";

            FileOutputStream fos = new FileOutputStream(fileName);
            fos.write(baos.toByteArray());
            fos.flush();
            fos.close();
            //步骤二：创建一个通用的多媒体扫描器
            Intent intent2 = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            //步骤三：设置要扫描的文件路径
            Uri uri = Uri.fromFile(new File(fileName));
            intent2.setData(uri);
            //步骤四：发送广播
            sendBroadcast(intent2);
        } catch (IOException e) {
            // A failed thumbnail write is only logged; the recording's path is returned either
            // way.
            e.printStackTrace();
        }

        returnVideoPath(mp3File);
    }

    /**
     * 选择完成视频后，返回该视频位置信息
     */
    public void returnVideoPath(String videoPath) {
        Intent intent = new Intent();
        intent.putExtra("TAKE_VIDEO_PATH", videoPath);
        setResult(1000, intent);
        // super.finish is called directly so the overridden finish, which deletes the recording,
        // is skipped; the caller gets result code 1000 with the path under TAKE_VIDEO_PATH.
        super.finish();
        overridePendingTransition(-1, -1);
    }

    @Override
    public void finish() {
        // Every close except returnVideoPath deletes the recording's file and stops a running
        // recorder.
        resolveError();
        super.finish();
        overridePendingTransition(-1, -1);
    }
}
