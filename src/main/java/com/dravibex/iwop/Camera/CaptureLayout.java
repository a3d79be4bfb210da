/*
 * Builds the bottom control strip of the camera screen in code: a ShutterView, a cancel text, a
 * hidden confirm text, a tip line and, created on first need, a pair of result buttons. Its size
 * is fixed at construction from the screen width, and every child's margins derive from the same
 * layout_width and mShutterWidth. Shutter events are relayed to the CaptureListener set from
 * outside, and the recording events also fade the tip once. After a capture, startTypeBtnAnimator
 * swaps the shutter for the result buttons. A click on either result button reports through
 * TypeLisenter and swaps them back.
 */
package com.dravibex.iwop.Camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.R;

public class CaptureLayout extends FrameLayout {

    private ShutterView mViewShutter;

    private TextView tv_return;
    private TextView tv_confirm;
    private TextView txt_tip;
    /**
     * Guards startAlphaAnimation so the tip fades out only the first time; it is never reset.
     */
    private boolean isFirst = true;
    private CaptureListener captureLisenter;   //拍照按钮监听
    private TypeLisenter typeLisenter;  //拍照或录像后 点击确定的按钮监听
    private ReturnLisenter returnLisenter;  //退出按钮的监听
    private int layout_width;
    private int layout_height;
    private int mShutterWidth;
    private TypeButton mBtnCancel;
    private TypeButton btn_confirm;

    public void setTypeLisenter(TypeLisenter typeLisenter) {
        this.typeLisenter = typeLisenter;
    }

    public void setCaptureLisenter(CaptureListener captureLisenter) {
        this.captureLisenter = captureLisenter;
    }

    public void setReturnLisenter(ReturnLisenter returnLisenter) {
        this.returnLisenter = returnLisenter;
    }

    public CaptureLayout(Context context) {
        this(context, null);
    }

    public CaptureLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CaptureLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(outMetrics);
        // In landscape only half the screen width is used. For a 1080-pixel-wide portrait screen,
        // mShutterWidth = (int)(1080 / 4.5f) = 240 and layout_height = 240 + 48 * 2 + 100 = 436.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            layout_width = outMetrics.widthPixels;
        } else {
            layout_width = outMetrics.widthPixels / 2;
        }
        mShutterWidth = (int) (layout_width / 4.5f);
        layout_height = mShutterWidth + (mShutterWidth / 5) * 2 + 100;
        initView();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super measures the children first, and the strip's own size is then forced to the
        // precomputed values whatever the parent's specs ask for.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(layout_width, layout_height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    private void initView() {
        //首先解决Canvas在ViewGroup里不会执行onDraw()方法
        setWillNotDraw(false);
        mViewShutter = new ShutterView(getContext(), mShutterWidth);
        LayoutParams lpShutter = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lpShutter.gravity = Gravity.CENTER;
        mViewShutter.setLayoutParams(lpShutter);
        // Initial 10 second limit, which setDuration replaces with the caller's value.
        mViewShutter.setMaxDuration(10 * 1000);
        // Each event is passed on only when a listener has been set, and the three recording
        // events also trigger the one-time tip fade.
        mViewShutter.setCaptureListener(new CaptureListener() {
            @Override
            public void onTakePhoto() {
                if (captureLisenter != null) {
                    captureLisenter.onTakePhoto();
                }
            }

            @Override
            public void onRecordVideo(long time) {
                if (captureLisenter != null) {
                    captureLisenter.onRecordVideo(time);
                }
                startAlphaAnimation();
            }

            @Override
            public void onRecordStart() {
                if (captureLisenter != null) {
                    captureLisenter.onRecordStart();
                }
                startAlphaAnimation();
            }

            @Override
            public void onRecordEnd(long time) {
                if (captureLisenter != null) {
                    captureLisenter.onRecordEnd(time);
                }
                startAlphaAnimation();
            }

            @Override
            public void onRecordZoom(float zoom) {
                if (captureLisenter != null) {
                    captureLisenter.onRecordZoom(zoom);
                }
            }

            @Override
            public void onRecordError() {
                if (captureLisenter != null) {
                    captureLisenter.onRecordError();
                }
            }
        });

        tv_return = new TextView(getContext());
        LayoutParams tv_cancel_param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        tv_cancel_param.gravity = Gravity.CENTER_VERTICAL;
        // The left margin can be negative: at 1080 pixels, 1080 / 5 - 240 = -24.
        tv_cancel_param.setMargins(layout_width / 5 - mShutterWidth, 0, 0, 0);
        tv_return.setText("取消");
        tv_return.setTextColor(0xffffffff);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            tv_return.setTextAppearance(R.style.text_style);
        } else {
            tv_return.setTextAppearance(getContext(), R.style.text_style);
        }
        tv_return.setGravity(Gravity.CENTER);
        tv_return.setLayoutParams(tv_cancel_param);
        tv_return.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The return action needs a CaptureListener as well as a ReturnLisenter; with
                // either one missing the tap does nothing.
                if (captureLisenter != null && returnLisenter != null) {
                    returnLisenter.onReturn();
                }
            }
        });

        tv_confirm = new TextView(getContext());
        LayoutParams tv_confirm_param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        tv_confirm_param.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        tv_confirm_param.setMargins(0, 0, layout_width / 5 - mShutterWidth, 0);
        tv_confirm.setText("确定");
        tv_confirm.setTextColor(0xffffffff);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            tv_confirm.setTextAppearance(R.style.text_style);
        } else {
            tv_confirm.setTextAppearance(getContext(), R.style.text_style);
        }
        tv_confirm.setGravity(Gravity.CENTER);
        tv_confirm.setLayoutParams(tv_confirm_param);
        tv_confirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (typeLisenter != null) {
                    typeLisenter.confirm();
                }
            }
        });
        // Hidden until setTextConfirmVisible is called.
        tv_confirm.setVisibility(INVISIBLE);
        txt_tip = new TextView(getContext());
        LayoutParams txt_param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        txt_param.gravity = Gravity.CENTER_HORIZONTAL;
        txt_param.setMargins(0, 0, 0, 0);
        txt_tip.setTextColor(0xffffffff);
        txt_tip.setGravity(Gravity.CENTER);
        txt_tip.setLayoutParams(txt_param);
        // Children are drawn in the order added, so the tip text lies above the shutter and the
        // two text buttons.
        addView(mViewShutter);
        addView(tv_return);
        addView(tv_confirm);
        addView(txt_tip);
    }

    /**
     * Runs once, lazily, from startTypeBtnAnimator; the mBtnCancel null check there keeps the
     * buttons from being added twice.
     */
    private void initTypeBtn() {
        //拍照录像结果按钮
        mBtnCancel = new TypeButton(getContext(), 1, mShutterWidth);
        LayoutParams btn_cancel_param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        btn_cancel_param.gravity = Gravity.CENTER_VERTICAL;
        // With a width of 1080 and a shutter of 240, the margin is 270 - 120 = 150 pixels; the
        // confirm button mirrors it on the right.
        btn_cancel_param.setMargins(layout_width / 4 - mShutterWidth / 2, 0, 0, 0);
        mBtnCancel.setLayoutParams(btn_cancel_param);
        // Cancelling reports to TypeLisenter and then restores the capture state: the result
        // buttons are hidden, and the shutter and cancel text are shown again.
        mBtnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.i(1, "typeButton cancel");
                if (typeLisenter != null) {
                    typeLisenter.cancel();
                }
                startAlphaAnimation();
                mBtnCancel.setVisibility(View.INVISIBLE);
                btn_confirm.setVisibility(View.INVISIBLE);
                mViewShutter.setVisibility(View.VISIBLE);
                tv_return.setVisibility(View.VISIBLE);
            }
        });
        btn_confirm = new TypeButton(getContext(), 2, mShutterWidth);
        LayoutParams btn_confirm_param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        btn_confirm_param.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        btn_confirm_param.setMargins(0, 0, layout_width / 4 - mShutterWidth / 2, 0);
        btn_confirm.setLayoutParams(btn_confirm_param);
        // Confirm makes the same restore as cancel after calling typeLisenter.confirm.
        btn_confirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (typeLisenter != null) {
                    typeLisenter.confirm();
                }
                startAlphaAnimation();
                mBtnCancel.setVisibility(View.INVISIBLE);
                btn_confirm.setVisibility(View.INVISIBLE);
                mViewShutter.setVisibility(View.VISIBLE);
                tv_return.setVisibility(View.VISIBLE);
            }
        });
        addView(mBtnCancel);
        addView(btn_confirm);
    }

    //拍照or录制结果后的动画
    public void startTypeBtnAnimator() {
        //讲两个按钮缓慢显示出来
        if (mBtnCancel == null) {
            initTypeBtn();
        }
        mViewShutter.setVisibility(View.INVISIBLE);
        tv_return.setVisibility(View.INVISIBLE);
        mBtnCancel.setVisibility(View.VISIBLE);
        btn_confirm.setVisibility(View.VISIBLE);

        // Taps are blocked while the buttons slide so a half-animated button cannot fire. The end
        // listener on the confirm animator re-enables both, relying on the two animations sharing
        // the same 200 ms.
        mBtnCancel.setClickable(false);
        btn_confirm.setClickable(false);
        // Cancel starts a quarter width to the right and confirm a quarter width to the left, for
        // example 270 and -270 pixels at 1080, so both slide outward from the centre to their
        // resting spots.
        ObjectAnimator animator_cancel = ObjectAnimator.ofFloat(mBtnCancel, "translationX",
                layout_width / 4, 0);
        animator_cancel.setDuration(200);
        animator_cancel.start();
        ObjectAnimator animator_confirm = ObjectAnimator.ofFloat(btn_confirm, "translationX",
                -layout_width / 4, 0);
        animator_confirm.setDuration(200);
        animator_confirm.start();
        // Added after start, which still works because onAnimationEnd fires only when the 200 ms
        // run finishes.
        animator_confirm.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mBtnCancel.setClickable(true);
                btn_confirm.setClickable(true);
            }
        });
    }

    public void startAlphaAnimation() {
        if (isFirst) {
            // Fades out whatever tip is showing over 500 ms. Later calls do nothing, though
            // setTextWithAnimation can still show a new tip.
            ObjectAnimator animator_txt_tip = ObjectAnimator.ofFloat(txt_tip, "alpha", 1f, 0f);
            animator_txt_tip.setDuration(500);
            animator_txt_tip.start();
            isFirst = false;
        }
    }


    /**
     * 设置带有动画的按钮提示语
     *
     * @param tip 提示
     */
    public void setTextWithAnimation(String tip) {
        txt_tip.setText(tip);
        // The four values are spread evenly over 2500 ms: about 833 ms fading in, 833 ms fully
        // visible and 833 ms fading out, leaving the tip transparent.
        ObjectAnimator animator_txt_tip = ObjectAnimator.ofFloat(txt_tip, "alpha", 0f, 1f, 1f, 0f);
        animator_txt_tip.setDuration(2500);
        animator_txt_tip.start();
    }

    public void updateShutterCount(int count) {
        mViewShutter.updatePicCount(count);
    }

    public void setTextConfirmVisible() {
        tv_confirm.setVisibility(View.VISIBLE);
    }

    /**
     * 设置最大录制时间
     *
     * @param duration
     */
    public void setDuration(int duration) {
        mViewShutter.setMaxDuration(duration);
    }

    public void isRecord(final boolean record) {
        mViewShutter.isRecord(record);
    }

    /**
     * 设置按钮功能（拍照和录像）
     *
     * @param state
     */
    public void setButtonFeatures(int state) {
        // Only state 259 sets a tip text; with any other value txt_tip keeps whatever text it had,
        // empty if none was set.
        if (state == 259) {
            txt_tip.setText("轻触拍照，长按摄像");
        }
        this.mViewShutter.setButtonFeatures(state);
    }
}
