package com.dravibex.iwop.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.WindowManager;

/**
 * Dialog whose content view is set in the constructor, so subclasses can reach their views before
 * show().
 */
public abstract class BaseDialog extends Dialog {

    public BaseDialog(Context context) {
        super(context);
        setContentView(setLayoutView());
    }

    protected abstract int setLayoutView();

    /**
     * Window width as a share of the screen width, e.g. 1.0 for the full width.
     */
    protected void setWidthFullScreen(double ratio) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * ratio);
        getWindow().setAttributes(lp);
    }
}
