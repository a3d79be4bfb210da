package com.lordelin.recordlib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Live wave of a recording. MP3Recorder appends one amplitude per read to getRecList(), one bar
 * per dp from the left; stopView keeps the final wave as a bitmap.
 */
public class AudioWaveView extends View {
    private static final long REFRESH_SPAN = 50;
    private final ArrayList<Short> mRecList = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mStep;
    private Bitmap mCompleBitmap;

    private final Runnable mRefresh = new Runnable() {
        @Override
        public void run() {
            invalidate();
            postDelayed(this, REFRESH_SPAN);
        }
    };

    public AudioWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mStep = context.getResources().getDisplayMetrics().density;
        mPaint.setColor(0xFF1AAD19);
        mPaint.setStrokeWidth(mStep / 2);
    }

    public ArrayList<Short> getRecList() {
        return mRecList;
    }

    public void startView() {
        synchronized (mRecList) {
            mRecList.clear();
        }
        mCompleBitmap = null;
        removeCallbacks(mRefresh);
        post(mRefresh);
    }

    public void stopView() {
        removeCallbacks(mRefresh);
        if (getWidth() > 0 && getHeight() > 0) {
            mCompleBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            mCompleBitmap.eraseColor(Color.WHITE);
            drawWave(new Canvas(mCompleBitmap));
        }
        invalidate();
    }

    /**
     * The wave as it was at stopView; null before the first stop or while the view has no size.
     */
    public Bitmap getmCompleBitmap() {
        return mCompleBitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawWave(canvas);
    }

    private void drawWave(Canvas canvas) {
        float mid = getHeight() / 2f;
        canvas.drawLine(0, mid, getWidth(), mid, mPaint);
        synchronized (mRecList) {
            for (int i = 0; i < mRecList.size(); i++) {
                float h = Math.abs(mRecList.get(i)) / 32768f * mid;
                canvas.drawLine(i * mStep, mid - h, i * mStep, mid + h, mPaint);
            }
        }
    }
}
