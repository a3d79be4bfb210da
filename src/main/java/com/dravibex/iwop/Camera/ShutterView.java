/*
 * Draws the round shutter and turns raw touches into photo, record, zoom and record-end callbacks
 * for its CaptureListener. When recording is enabled, a press schedules mStartRecord after the
 * long-press timeout; a release before then counts as a tap, and a release after it ends the
 * recording. While recording, mTick redraws the progress ring every 50 ms and ends the recording
 * at the maximum duration. onDraw reads the same mIsRecording and mStartTime that the touch
 * handling sets.
 */
package com.dravibex.iwop.Camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Round shutter of CaptureLayout, size x size px. A tap takes a photo. With recording in the
 * features (259 = photo + video, 257 = photo only) a long press records until release or the max
 * duration: onRecordEnd, or onRecordVideo when released before MIN_RECORD_TIME. Moving the finger
 * up while recording sends a zoom of 0..1. The count of photos taken is drawn in the middle.
 */
public class ShutterView extends View {
    /**
     * Bits tested in mFeatures: 259 has bits 1 and 2 set, so it captures and records, while 257
     * has only bit 1, so it only captures.
     */
    private static final int FEATURE_CAPTURE = 1;
    private static final int FEATURE_RECORD = 2;
    /**
     * Milliseconds, measured on the same uptime clock as mStartTime.
     */
    private static final int MIN_RECORD_TIME = 1000;
    /**
     * Redraw interval in ms while recording, about 20 frames a second for the ring.
     */
    private static final long TICK = 50;
    private final int mSize;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private CaptureListener mListener;
    private int mFeatures = 259;
    /**
     * Stays 0 until set, and tick then ends a recording on its first run, since the elapsed time
     * is at least 0.
     */
    private int mMaxDuration;
    private int mPicCount;
    private boolean mIsRecording;
    /**
     * True once a recording began during the current press, so that a release after the recording
     * already ended at the maximum duration is not also taken as a tap.
     */
    private boolean mIsLongPress;
    private long mStartTime;
    private float mDownY;
    /**
     * Kept as fields so that removeCallbacks cancels the same Runnable instances that were posted.
     */
    private final Runnable mStartRecord = this::startRecord;
    private final Runnable mTick = this::tick;

    public ShutterView(Context context, int size) {
        super(context);
        mSize = size;
    }

    public void setCaptureListener(CaptureListener listener) {
        mListener = listener;
    }

    public void setMaxDuration(int maxDuration) {
        mMaxDuration = maxDuration;
    }

    public void setButtonFeatures(int state) {
        mFeatures = state;
    }

    public void updatePicCount(int count) {
        mPicCount = count;
        invalidate();
    }

    /**
     * false drops a running recording without callbacks, e.g. when the recorder could not start.
     */
    public void isRecord(boolean record) {
        // mIsLongPress stays set, so the release of this press takes no photo either.
        if (!record && mIsRecording) {
            removeCallbacks(mTick);
            mIsRecording = false;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always size x size, whatever the parent's measure specs.
        setMeasuredDimension(mSize, mSize);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getY();
                mIsLongPress = false;
                if ((mFeatures & FEATURE_RECORD) != 0) {
                    // Without the record bit nothing is scheduled, so every release is treated as
                    // a tap.
                    postDelayed(mStartRecord, ViewConfiguration.getLongPressTimeout());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mIsRecording && mListener != null) {
                    // Zoom grows as the finger moves up: with a size of 200 px, a point 300 px
                    // above the press gives 300/600 = 0.5, and moving below the press gives a
                    // negative value that is clamped to 0.
                    float zoom = (mDownY - event.getY()) / (mSize * 3f);
                    mListener.onRecordZoom(Math.max(0f, Math.min(1f, zoom)));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Cancels the pending long press, so a release before the timeout never starts a
                // recording.
                removeCallbacks(mStartRecord);
                // A cancelled gesture can end a recording but never takes a photo.
                if (mIsRecording) {
                    endRecord();
                } else if (event.getAction() == MotionEvent.ACTION_UP && !mIsLongPress
                        && (mFeatures & FEATURE_CAPTURE) != 0 && mListener != null) {
                    mListener.onTakePhoto();
                }
                break;
        }
        return true;
    }

    private void startRecord() {
        mIsLongPress = true;
        mIsRecording = true;
        // uptimeMillis is the clock postDelayed uses, and it is not moved by wall-clock changes.
        mStartTime = SystemClock.uptimeMillis();
        // The first tick is queued before the listener runs and executes after this callback
        // returns.
        post(mTick);
        if (mListener != null) mListener.onRecordStart();
    }

    private void tick() {
        // With a maximum of 10000 ms, the recording ends at the first tick at or past 10 s, up to
        // 50 ms late.
        if (SystemClock.uptimeMillis() - mStartTime >= mMaxDuration) {
            endRecord();
        } else {
            invalidate();
            postDelayed(mTick, TICK);
        }
    }

    private void endRecord() {
        removeCallbacks(mTick);
        mIsRecording = false;
        invalidate();
        long time = SystemClock.uptimeMillis() - mStartTime;
        if (mListener == null) return;
        // For example, 800 ms goes to onRecordVideo and 1500 ms goes to onRecordEnd.
        if (time < MIN_RECORD_TIME) {
            mListener.onRecordVideo(time);
        } else {
            mListener.onRecordEnd(time);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float c = mSize / 2f;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0xEEDDDDDD);
        canvas.drawCircle(c, c, mIsRecording ? c : c * 0.75f, mPaint);
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(c, c, mIsRecording ? c * 0.4f : c * 0.55f, mPaint);
        if (mIsRecording) {
            float stroke = mSize / 30f;
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(stroke);
            mPaint.setColor(0xFF1AAD19);
            // The rect is inset by half the stroke, so the outer edge of the ring stays inside the
            // view.
            mRect.set(stroke / 2, stroke / 2, mSize - stroke / 2, mSize - stroke / 2);
            // The sweep grows clockwise from the top: 5 s of a 10 s maximum draws 180 degrees.
            canvas.drawArc(mRect, -90, 360f * (SystemClock.uptimeMillis() - mStartTime) / mMaxDuration, false, mPaint);
        } else if (mPicCount > 0) {
            mPaint.setColor(Color.BLACK);
            mPaint.setTextSize(mSize / 4f);
            mPaint.setTextAlign(Paint.Align.CENTER);
            // The baseline is lowered by a third of the text size (size/12 against size/4) so the
            // digits sit about centred.
            canvas.drawText(String.valueOf(mPicCount), c, c + mSize / 12f, mPaint);
        }
    }
}
