// Stand-in for the general library's DifCommonUtils: disables a view for a while against double clicks.
package com.generallibrary.utils;

import android.view.View;

public class DifCommonUtils {

    /** Disables v and enables it again after time milliseconds. */
    public static void disableViewForSeconds(final View v, int time) {
        v.setEnabled(false);
        v.postDelayed(() -> v.setEnabled(true), time);
    }
}
