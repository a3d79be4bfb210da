/*
 * Controls how an Android window's status bar looks: whether content is laid out under it, its
 * color, and on API 23 and above whether its icons use the light-bar (dark icon) style, with the
 * matching MIUI extra flag set through reflection. It can also insert a white view the height of
 * the status bar, whose alpha a 300 ms animator fades between 0 and 1. createIndeStatusBg or
 * setStatusBarActive must create that view first; until then setStatusBarBgVisible returns at
 * once. Every method works on the Window passed to that call.
 */
package com.dravibex.iwop.handler;

import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.generallibrary.utils.DifWindowUtils;
import com.generallibrary.utils.Logger;
import com.dravibex.iwop.ApplicationIWOP;
import com.dravibex.iwop.R;

import java.lang.reflect.Method;

public class StatusHandler {
    private Window mWindow;
    private boolean mIsStatusLightEnable;
    /**
     * Starts true from the first constructor. MIUISetStatusBarLightMode sets it false after a
     * failed reflection attempt, so later calls skip the lookup, and sets it true again on
     * success.
     */
    private boolean mIsMIUIStatusEnable;
    /**
     * Shared by both creator methods: whichever ran last owns the background view and the animator
     * that setStatusBarBgVisible drives. A tag keyed by the view's own id stores whether the view
     * is currently shown.
     */
    private ObjectAnimator mOjAnimStatusBg;
    private View mViewStatusBg;

    private View mViewTarget;
    /**
     * The static block gives all three the same value, SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, so they
     * are interchangeable.
     */
    public static int FLAG_NORMAL_TRANS, FLAG_TRANSE_LIGHT, FLAG_TRANSE_DARK;

    static {
        FLAG_TRANSE_LIGHT = FLAG_NORMAL_TRANS = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        FLAG_TRANSE_DARK = FLAG_NORMAL_TRANS;
    }

    /**
     * Light mode is marked available only from API 23 (M), where SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
     * exists. The MIUI path starts enabled.
     */
    public StatusHandler(Window window) {
        mWindow = window;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            mIsStatusLightEnable = true;
        } else {
            mIsStatusLightEnable = false;
        }
        mIsMIUIStatusEnable = true;
        init();
    }

    /**
     * This constructor leaves mIsMIUIStatusEnable at its default false, so setStatusBarLightMode
     * never tries the MIUI flag for this instance.
     */
    public StatusHandler(Window window, boolean statusLightEnable){
        mWindow = window;
        mIsStatusLightEnable = statusLightEnable;
        init();
    }

    public void setStatusLightEnable(boolean statusLightEnable) {
        mIsStatusLightEnable = statusLightEnable;
    }

    private void init(){
    }

    /**
     * Clears fullscreen so the status bar shows. On API 23 and above, content is laid out under a
     * transparent bar with dark icons; FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is required for
     * setStatusBarColor to take effect. Older versions fall back to the translucent-status flag.
     */
    public void initNormalStatusBar(Window window){
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Read, modify, write, so that flags already set on the decor view are kept.
            int flag = window.getDecorView().getSystemUiVisibility();
            flag |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            window.getDecorView().setSystemUiVisibility(flag);
            setStatusBarLightMode(window, true);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        else {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Opaque variant: the bar keeps its normal layout and takes the title-bar color with dark
     * icons. Below API 23 only fullscreen is cleared.
     */
    public void initSimpleStatusBar(Window window){

        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setStatusBarLightMode(window, true);
            window.setStatusBarColor(ContextCompat.getColor(window.getContext(), R.color.colorTitleBg));
        }
    }

    /**
     * Sets or clears only the light-status-bar bit, keeping the other bits, then mirrors the same
     * choice to MIUI. Does nothing below API 23.
     */
    public void setStatusBarLightMode(Window window, boolean light){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            int flag = window.getDecorView().getSystemUiVisibility();
            if (light)
                flag |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            else
                flag &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            window.getDecorView().setSystemUiVisibility(flag);
            MIUISetStatusBarLightMode(window, light);
        }
    }

    public boolean isStatusBarLight(Window window) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Compares the flags with a copy that has the light bit cleared. The two differ only
            // when that bit was set, so the negation is true exactly for a light bar. For example,
            // flags holding only the light bit compare against 0, which is unequal, so the result
            // is true; without the bit both sides match and the result is false.
            return !(window.getDecorView().getSystemUiVisibility()
                    == (window.getDecorView().getSystemUiVisibility()
                    & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));
        }
        return false;
    }

    /**
     * Returns true when the MIUI call went through. Passing the flag as the value sets it and
     * passing 0 clears it, while the second argument masks the change to that one flag. Any
     * exception, such as the class being absent, disables further attempts.
     */
    private boolean MIUISetStatusBarLightMode(Window window, boolean darkmode) {
        boolean result = false;
        if(!mIsMIUIStatusEnable) {
            return false;
        }
        try {
            Class clazz = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            // For a static field the object passed to getInt is ignored.
            int darkModeFlag = clazz.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(clazz);
            Method extraFlagField = window.getClass().getMethod("setExtraFlags", int.class, int.class);
            extraFlagField.invoke(window, darkmode ? darkModeFlag : 0, darkModeFlag);
            result = true;
            mIsMIUIStatusEnable = true;
        } catch (Exception e) {
            Logger.i(1, "not MI");
            mIsMIUIStatusEnable = false;
        }

        return result;
    }

    /**
     * Adds the fading background as a child of contentView, which must be a ViewGroup. If a view
     * with id_indie_status_bg already exists under it, nothing is created and the fields keep
     * their earlier values. The view starts at alpha 0 with its tag false, meaning hidden.
     */
    public void createIndeStatusBg(View contentView){
        if(contentView.findViewById(R.id.id_indie_status_bg) == null){
            mViewStatusBg = new View(ApplicationIWOP.getInstance());
            mViewStatusBg.setId(R.id.id_indie_status_bg);
            ViewGroup.LayoutParams vp = new ViewGroup.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, DifWindowUtils.getStatusBarHeight(ApplicationIWOP.getInstance()));
            mViewStatusBg.setLayoutParams(vp);
            mViewStatusBg.setAlpha(0);
            mViewStatusBg.setTag(mViewStatusBg.getId(), false);
            mViewStatusBg.setBackgroundColor(Color.WHITE);
            ViewGroup viewGroup = (ViewGroup) contentView;
            viewGroup.addView(mViewStatusBg);

            // start() plays alpha from 0 to 1 and reverse() plays it back to 0, each over 300 ms.
            mOjAnimStatusBg = ObjectAnimator.ofFloat(mViewStatusBg, "alpha", 0f, 1f).setDuration(300);
        }
    }
    /**
     * Same as createIndeStatusBg, but it attaches to the decor view under id_status_bg and turns
     * on light mode first. It acts only on API 23 and above, so below that isStatusActive stays
     * false unless the other method ran.
     */
    public void setStatusBarActive(Window curWindow){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setStatusBarLightMode(curWindow, true);
            if(curWindow.getDecorView().findViewById(R.id.id_status_bg) == null){
                mViewStatusBg = new View(ApplicationIWOP.getInstance());
                mViewStatusBg.setId(R.id.id_status_bg);
                ViewGroup.LayoutParams vp = new ViewGroup.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, DifWindowUtils.getStatusBarHeight(ApplicationIWOP.getInstance()));
                mViewStatusBg.setLayoutParams(vp);
                mViewStatusBg.setAlpha(0);
                mViewStatusBg.setTag(mViewStatusBg.getId(), false);
                mViewStatusBg.setBackgroundColor(Color.WHITE);
                ViewGroup viewGroup = (ViewGroup) curWindow.getDecorView();
                viewGroup.addView(mViewStatusBg);

                mOjAnimStatusBg = ObjectAnimator.ofFloat(mViewStatusBg, "alpha", 0f, 1f).setDuration(300);
            }
        }
    }

    /**
     * Uses one value both for the fade and for the light-icon choice.
     */
    public void setStatusBarBgVisible(Window curWindow, boolean bgVisiblePara) {
        setStatusBarBgVisible(curWindow, bgVisiblePara, bgVisiblePara);
    }

    /**
     * bgVisibleDeter drives the light-icon flag on every call. bgVisiblePara drives the fade and
     * is ignored when it matches the stored tag. For example, with the tag false, a call (true,
     * true) sets the tag true and starts the fade-in; a second identical call only reapplies light
     * mode and returns.
     */
    public void setStatusBarBgVisible(Window curWindow, boolean bgVisiblePara, boolean bgVisibleDeter) {
        if(!isStatusActive()){
            return;
        }

        setStatusBarLightMode(curWindow, bgVisibleDeter);
        if(mViewStatusBg.getTag(mViewStatusBg.getId()) != null){
            boolean isNowBgShow = (boolean) mViewStatusBg.getTag(mViewStatusBg.getId());
            if(isNowBgShow == bgVisiblePara){
                return;
            }
        }
        // The tag is updated before animating, so a repeated call during the animation is filtered
        // by the check above.
        mViewStatusBg.setTag(mViewStatusBg.getId(), bgVisiblePara);
        if(mViewStatusBg != null && mOjAnimStatusBg != null){
            if(bgVisiblePara){
                mOjAnimStatusBg.start();
            } else {
                mOjAnimStatusBg.reverse();
            }
        }
    }

    public boolean isStatusActive() {
        return mViewStatusBg != null;
    }
}
