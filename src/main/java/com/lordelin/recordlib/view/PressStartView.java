/*
 * Press-and-hold record button: a touch held past the system long-press timeout starts recording.
 * A main-thread Handler then animates the button and advances a ring progress bar from elapsed
 * time until release or the configured maximum. Touch events, the delayed start runnable and
 * Handler messages all share the progress, startTime and isRecording fields. The release path and
 * the max-time path run the same stop sequence: reset progress, cancel ring ticks, reverse the
 * animation and report btn_StopRecord. Set the listener and call setMaxTime before the user
 * presses, because a zero maximum ends the ring on its first tick.
 */
package com.lordelin.recordlib.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordelin.recordlib.R;
import com.lordelin.recordlib.RecordButtonInterface;
import com.lordelin.recordlib.Utils;

public class PressStartView extends RelativeLayout {
    private TextView mRecorderBtn;
    private CircleProgressBar progressBar;
    public final int CENTER_WHAT = 100;
    public final int RING_WHAT = 101;
    private RecordButtonInterface mOnRecordButtonListener;
    /**
     * mViewHeight is in dp and picks the layout; mRingMax is compared with elapsed milliseconds,
     * so it acts as a time in ms.
     */
    private int mViewHeight, mRingMax;
    /**
     * timeSpan is the ring tick interval in ms; startTime is the wall-clock start that each tick
     * subtracts to get progress.
     */
    private long timeSpan = 100, startTime;
    private float progress;
    private boolean isRecording = false;
    private Runnable mLongPressRunnable;

    public PressStartView(Context context) {
        this(context, null);
    }

    public PressStartView(final Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PressStartView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.__record_PressStartView);
        // Height in dp from XML, defaulting to 180 when the attribute is absent.
        mViewHeight = a.getInt(R.styleable.__record_PressStartView___record_mViewHeight, 180);
        a.recycle();


        // Full screen width in pixels and the dp height converted to pixels; the same params go on
        // this view and on the inflated root.
        LayoutParams lp = new LayoutParams(Utils.getInstance().getWidthPixels(context), Utils.getInstance().dp2px(context, mViewHeight));
        this.setLayoutParams(lp);
        RelativeLayout rootLayout;
        // Exactly 180 selects the media layout; any other height selects the mp3 layout.
        if (mViewHeight == 180) {
            rootLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.__record_widget_media_start, null, false);
        } else {
            rootLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.__record_widget_mp3_start, null, false);
        }
        rootLayout.setLayoutParams(lp);
        mRecorderBtn = rootLayout.findViewById(R.id.main_press_control);
        progressBar = rootLayout.findViewById(R.id.main_progress_bar);
        progressBar.setCancel(true);
        mRecorderBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // dy is 0 on every event, so the move test reports zoom-in only while the touch Y
                // is more than 10 px above the button's top edge, e.g. getY() of -15 gives 0 -
                // (-15) = 15 > 10.
                float dy = 0;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Recording starts only if the finger stays down for the system long-press
                        // timeout.
                        postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Removing the pending start first means a tap shorter than the timeout
                        // never reaches startRecord.
                        removeCallbacks(mLongPressRunnable);
                        progress = 0;
                        mHandler.removeMessages(RING_WHAT);
                        // A press that ended before recording started, or after the max time
                        // already stopped it, has nothing to stop.
                        if (!isRecording) break;
                        stopView(false);
                        if (mOnRecordButtonListener != null) {
                            mOnRecordButtonListener.btn_StopRecord();
                        }
                        isRecording = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float moveY = motionEvent.getY();
                        if ((dy - moveY) > 10) {
                            if (mOnRecordButtonListener != null) {
                                mOnRecordButtonListener.btn_Zoom(true);
                            }
                        } else {
                            if (mOnRecordButtonListener != null) {
                                mOnRecordButtonListener.btn_Zoom(false);
                            }
                        }
                        break;
                }
                // Consuming every event keeps MOVE and UP coming to this listener after DOWN.
                return true;
            }
        });
        this.addView(rootLayout);
        // Assigned in the constructor and only posted on ACTION_DOWN, so it is set before any
        // touch can use it.
        mLongPressRunnable = new Runnable() {
            @Override
            public void run() {
                startRecord();
            }
        };
    }


    /**
     * Runs on the UI thread once the long press completes; isRecording becomes true only when a
     * listener is set, and the release handler checks that flag.
     */
    private void startRecord() {
        if (mOnRecordButtonListener != null) {
            isRecording = true;
            mOnRecordButtonListener.btn_StartRecord();
        }
        startTime = System.currentTimeMillis();
        // The press animation runs 10 ms later and the first ring tick after one timeSpan, both as
        // mHandler messages.
        mHandler.sendEmptyMessageDelayed(CENTER_WHAT, 10);
        mHandler.sendEmptyMessageDelayed(RING_WHAT, timeSpan);
    }

    // CENTER_WHAT starts the press animation; RING_WHAT advances the ring until the max time is reached
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case CENTER_WHAT:
                    startView();
                    break;
                case RING_WHAT:
                    // progress holds the elapsed ms from the previous tick, so the stop comes one
                    // tick after passing the max: with mRingMax 10000 and 100 ms ticks, a tick
                    // that sets progress to about 10050 is followed by one that takes the else
                    // branch. A max of 0 stops on the first tick, since progress starts at 0.
                    if (progress < mRingMax) {
                        progress = System.currentTimeMillis() - startTime;
                        progressBar.setProgress(progress);
                        mHandler.sendEmptyMessageDelayed(RING_WHAT, timeSpan);
                    } else {
                        removeCallbacks(mLongPressRunnable);
                        progress = 0;
                        mHandler.removeMessages(RING_WHAT);
                        stopView(false);
                        if (mOnRecordButtonListener != null) {
                            mOnRecordButtonListener.btn_StopRecord();
                        }
                        isRecording = false;
                    }
                    break;
            }
        }
    };

    private void startView() {
        startAnim();
    }

    /**
     * Shared by the release and max-time paths; progress is cleared here as well as by both
     * callers.
     */
    private void stopView(boolean isSave) {
        stopAnim();
        progressBar.setCancel(true);
        progress = 0;
    }

    /**
     * Shrinks the button to half size and grows the ring to 1.3x, all four scales together over
     * 250 ms.
     */
    private void startAnim() {
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator xScaleStop = ObjectAnimator.ofFloat(mRecorderBtn, "scaleX", 1F, 0.5F);
        ObjectAnimator yScaleStop = ObjectAnimator.ofFloat(mRecorderBtn, "scaleY", 1F, 0.5F);
        ObjectAnimator pxScaleStop = ObjectAnimator.ofFloat(progressBar, "scaleX", 1F, 1.3F);
        ObjectAnimator pyScaleStop = ObjectAnimator.ofFloat(progressBar, "scaleY", 1F, 1.3F);
        animatorSet.playTogether(xScaleStop, yScaleStop, pxScaleStop, pyScaleStop);
        animatorSet.setDuration(250).start();
    }

    /**
     * Reverse of startAnim; the explicit start values make the views jump to 0.5 and 1.3 first if
     * the press animation had not finished.
     */
    private void stopAnim() {
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator xScaleStop = ObjectAnimator.ofFloat(mRecorderBtn, "scaleX", 0.5F, 1F);
        ObjectAnimator yScaleStop = ObjectAnimator.ofFloat(mRecorderBtn, "scaleY", 0.5F, 1F);
        ObjectAnimator pxScaleStop = ObjectAnimator.ofFloat(progressBar, "scaleX", 1.3F, 1F);
        ObjectAnimator pyScaleStop = ObjectAnimator.ofFloat(progressBar, "scaleY", 1.3F, 1F);
        animatorSet.playTogether(xScaleStop, yScaleStop, pxScaleStop, pyScaleStop);
        animatorSet.setDuration(250).start();
    }

    public void setOnRecordButtonListener(RecordButtonInterface onRecordButtonListener) {
        mOnRecordButtonListener = onRecordButtonListener;
    }

    /**
     * Sets both the limit checked by the tick handler and the progress bar's own maximum; call it
     * before a press starts.
     */
    public void setMaxTime(int maxTime) {
        mRingMax = maxTime;
        progressBar.setMaxTime(maxTime);
    }
}
