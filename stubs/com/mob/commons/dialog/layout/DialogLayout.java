// Stand-in for the MobSDK privacy page layout: an empty page behind the dialog.
package com.mob.commons.dialog.layout;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

public class DialogLayout {
    private final Activity mActivity;

    public DialogLayout(Activity activity) {
        mActivity = activity;
    }

    public View getLayout() {
        return new FrameLayout(mActivity);
    }
}
