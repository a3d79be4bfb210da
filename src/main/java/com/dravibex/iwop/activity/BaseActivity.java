package com.dravibex.iwop.activity;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.generallibrary.base.DifBaseActivity;

/**
 * Base of the app's screens. DifBaseActivity sets mContext and mHandler and runs initVar →
 * initView → initListener → loadData in onCreate; this adds toasts, the progress dialog contract,
 * keyboard hiding and system bar setup.
 */
public abstract class BaseActivity extends DifBaseActivity {

    public void toastGo(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }

    public abstract void showProgressDialog(String... hint);

    public abstract void closeProgressDialog();

    /**
     * true: a touch outside the focused EditText hides the soft keyboard.
     */
    protected boolean isDispatchForInput() {
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && isDispatchForInput()) {
            View focus = getCurrentFocus();
            if (focus instanceof EditText) {
                Rect rect = new Rect();
                focus.getGlobalVisibleRect(rect);
                if (!rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Lays the content out under the status bar, which gets statusBarColor (0 is transparent).
     * isFullScreen also hides the status bar, isNavigationTranslucent makes the navigation bar
     * translucent and isLightStatusBar asks for dark status icons.
     */
    protected void setSystemBarTranslucent(boolean isFullScreen, boolean isNavigationTranslucent,
                                           boolean isLightStatusBar, int statusBarColor) {
        Window window = getWindow();
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        if (isFullScreen) flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        if (isLightStatusBar) flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        window.getDecorView().setSystemUiVisibility(flags);
        if (isNavigationTranslucent) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(statusBarColor);
    }
}
