/*
 * Collects a finger-drawn signature and returns it to the calling activity as a PNG file path.
 * initVar sets the cancel result before anything else, and save replaces it with RESULT_OK and the
 * path, then finishes. SignView keeps finished strokes in an offscreen bitmap, which save
 * compresses and the clear button erases.
 */
package com.dravibex.iwop.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.R;
import com.dravibex.iwop.utils.FileHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Signature pad. The signature is saved as a PNG in the temp folder and its path goes back under
 * "signatureUrl" with the "callbackId"; closing without saving returns 4001 (cancel).
 */
public class SignUpActivity extends AppBaseActivity {
    /**
     * Callers compare against this in onActivityResult to pick out the signature result.
     */
    public static final int REQUEST_CODE = 1036;
    private String mCallbackId;
    private SignView mSignView;

    /**
     * context must be an Activity: the result comes back to its onActivityResult.
     */
    public static void actionStart(Context context, String callbackId) {
        Intent intent = new Intent(context, SignUpActivity.class);
        intent.putExtra("callbackId", callbackId);
        ((Activity) context).startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void initVar() {
        // Null if the screen was started without the extra; it is passed back unchanged in both
        // results.
        mCallbackId = getIntent().getStringExtra("callbackId");
        Intent intent = new Intent();
        intent.putExtra("callbackId", mCallbackId);
        // Set before anything else, so leaving the screen by any route still delivers a result
        // carrying the callbackId.
        setResult(4001, intent);
    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_sign_up);
        initTitleSecondary("签名");
        // Created in code and added to the container; its bitmap only exists once the container
        // gives it a size.
        mSignView = new SignView(mContext);
        ((ViewGroup) findViewById(R.id.f_layout_sign)).addView(mSignView);
    }

    @Override
    protected void initListener() {
        findViewById(R.id.btn_clear).setOnClickListener(v -> mSignView.clear());
        findViewById(R.id.btn_save).setOnClickListener(v -> save());
    }

    @Override
    protected void loadData() {
    }

    @Override
    public void handleMessage(Message msg) {
    }

    private void save() {
        // mIsSigned is only set when a stroke is released, so a press still in progress does not
        // count.
        if (!mSignView.mIsSigned) {
            toastGo("请先签名");
            return;
        }
        // The time in ms in the name keeps successive signatures apart in the temp folder.
        File file = new File(FileHandler.getTempPath(), "sign_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG keeps the transparent background; for a lossless format the quality value 100 is
            // ignored.
            mSignView.mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            toastGo("签名保存失败");
            return;
        }
        Logger.i(1, "signature:" + file.getAbsolutePath());
        Intent intent = new Intent();
        intent.putExtra("callbackId", mCallbackId);
        intent.putExtra("signatureUrl", file.getAbsolutePath());
        // Replaces the 4001 result set in initVar.
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Draws the finger's strokes onto a transparent bitmap of the view's size.
     */
    private static class SignView extends View {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mPath = new Path();
        private Bitmap mBitmap;
        private Canvas mCanvas;
        private boolean mIsSigned;

        SignView(Context context) {
            super(context);
            mPaint.setColor(Color.BLACK);
            mPaint.setStyle(Paint.Style.STROKE);
            // 6 dp converted to pixels: on a screen with density 3, the stroke is 18 px wide.
            mPaint.setStrokeWidth(6 * context.getResources().getDisplayMetrics().density);
            // Round caps make a tap, with down and up at one point, leave a dot instead of
            // nothing.
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // A resize throws away what was drawn: the bitmap is recreated empty and the signed
            // flag is reset.
            mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
            mIsSigned = false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The current stroke lives in mPath and onDraw draws it live; on release it is
                    // burned into the bitmap and the path is reset, so the bitmap holds only
                    // finished strokes.
                    mPath.moveTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    mPath.lineTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_UP:
                    mPath.lineTo(event.getX(), event.getY());
                    mCanvas.drawPath(mPath, mPaint);
                    mPath.reset();
                    mIsSigned = true;
                    break;
            }
            // Redraws on every event so the stroke follows the finger.
            invalidate();
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The bitmap goes first and the unfinished stroke on top.
            if (mBitmap != null) canvas.drawBitmap(mBitmap, 0, 0, null);
            canvas.drawPath(mPath, mPaint);
        }

        void clear() {
            mPath.reset();
            // Erases the pixels but keeps the bitmap and its size.
            if (mBitmap != null) mBitmap.eraseColor(Color.TRANSPARENT);
            mIsSigned = false;
            invalidate();
        }
    }
}
