/*
 * Inflates a layout holding a progress ring and a text control, and tapping the control toggles
 * between startRecord and stopRecord, each of which tells the listener. While recording, a
 * runnable posted every 100 ms measures the wall-clock milliseconds since the start and feeds them
 * to the ring. The same runnable calls stopRecord itself once the elapsed time reaches mMaxTime,
 * so a recording ends either by a second tap or by the time limit.
 */
package com.lordelin.recordlib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordelin.recordlib.R;
import com.lordelin.recordlib.RecordButtonInterface;

/**
 * Tap-to-record button with a progress ring: one tap starts recording, the next tap or reaching
 * the max time stops it.
 */
public class ClickStartView extends RelativeLayout {
    private static final long TIME_SPAN = 100;
    private final CircleProgressBar mProgressBar;
    private RecordButtonInterface mOnRecordButtonListener;
    /**
     * In milliseconds, since it is compared with elapsed wall-clock time; it starts at 0, so
     * setMaxTime must come before the first tap or the first tick stops recording at once.
     */
    private int mMaxTime;
    private long mStartTime;
    private boolean mIsRecording;

    private final Runnable mRingTick = new Runnable() {
        @Override
        public void run() {
            long progress = System.currentTimeMillis() - mStartTime;
            // For example, with a max of 15000 the first tick at or past 15000 ms stops recording
            // instead of setting the ring.
            if (progress >= mMaxTime) {
                stopRecord();
            } else {
                mProgressBar.setProgress(progress);
                postDelayed(this, TIME_SPAN);
            }
        }
    };

    public ClickStartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.__record_widget_media_start, this, true);
        mProgressBar = findViewById(R.id.main_progress_bar);
        mProgressBar.setCancel(true);
        TextView control = findViewById(R.id.main_press_control);
        control.setText("点击录音");
        control.setOnClickListener(v -> {
            if (mIsRecording) {
                stopRecord();
            } else {
                startRecord();
            }
        });
    }

    private void startRecord() {
        mIsRecording = true;
        mStartTime = System.currentTimeMillis();
        if (mOnRecordButtonListener != null) {
            mOnRecordButtonListener.btn_StartRecord();
        }
        postDelayed(mRingTick, TIME_SPAN);
    }

    private void stopRecord() {
        // Removing the tick first keeps a pending run from setting progress again after setCancel
        // has cleared the ring.
        removeCallbacks(mRingTick);
        mIsRecording = false;
        mProgressBar.setCancel(true);
        if (mOnRecordButtonListener != null) {
            mOnRecordButtonListener.btn_StopRecord();
        }
    }

    public void setOnRecordButtonListener(RecordButtonInterface onRecordButtonListener) {
        mOnRecordButtonListener = onRecordButtonListener;
    }

    public void setMaxTime(int maxTime) {
        mMaxTime = maxTime;
        mProgressBar.setMaxTime(maxTime);
    }
}
