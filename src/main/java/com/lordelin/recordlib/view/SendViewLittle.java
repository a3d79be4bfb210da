/*
 * Compact send bar with the same two child layouts, the same 360 px slide apart on startAnim, and
 * the same slide back and hide on stopAnim. It is inflated from a separate layout and sized to
 * screen width minus 20 dp by 80 dp. The view starts GONE and becomes visible only in startAnim.
 */
package com.lordelin.recordlib.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.lordelin.recordlib.R;
import com.lordelin.recordlib.Utils;

public class SendViewLittle extends RelativeLayout {
    /**
     * Public so callers can reach the two inflated child layouts directly.
     */
    public RelativeLayout backLayout, selectLayout;

    public SendViewLittle(Context context) {
        super(context);
        init(context);
    }

    public SendViewLittle(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SendViewLittle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


    private void init(final Context context) {
        // Width subtracts the converted 20 dp from the screen width in pixels, e.g. a 1080 px
        // screen where 20 dp converts to 60 px gives 1020 px; height is 80 dp.
        LayoutParams lp = new LayoutParams(Utils.getInstance().getWidthPixels(context) - Utils.getInstance().dp2px(context, 20), Utils.getInstance().dp2px(context, 80));
        this.setLayoutParams(lp);
        RelativeLayout rootLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.__record_widget_send_little, null, false);
        rootLayout.setLayoutParams(lp);
        backLayout = rootLayout.findViewById(R.id.return_layout);
        selectLayout = rootLayout.findViewById(R.id.select_layout);
        this.addView(rootLayout);
        // Stays hidden until startAnim is called.
        setVisibility(GONE);
    }



    public void startAnim() {
        this.setVisibility(VISIBLE);
        AnimatorSet animatorSet = new AnimatorSet();
        // Same fixed 360 px offsets as the larger bar, so on this narrower view they cover a
        // larger share of the width.
        ObjectAnimator backAnim = ObjectAnimator.ofFloat(backLayout, "translationX", 0F, -360F);
        ObjectAnimator selectAnim = ObjectAnimator.ofFloat(selectLayout, "translationX", 0F, 360F);
        animatorSet.playTogether(backAnim, selectAnim);
        animatorSet.setDuration(250).start();
    }

    public void stopAnim() {
        AnimatorSet animatorSet = new AnimatorSet();
        // Starts from the fixed offsets, so the layouts snap to -360 and 360 first even if
        // startAnim was still running.
        ObjectAnimator backAnim = ObjectAnimator.ofFloat(backLayout, "translationX", -360F, 0F);
        ObjectAnimator selectAnim = ObjectAnimator.ofFloat(selectLayout, "translationX", 360F, 0F);
        animatorSet.playTogether(backAnim, selectAnim);
        animatorSet.setDuration(250).start();
        setVisibility(GONE);
    }

}
