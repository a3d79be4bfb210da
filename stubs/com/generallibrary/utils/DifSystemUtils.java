// Stand-in for the general library's DifSystemUtils: whether this app is in the foreground (one of its activities is started).
package com.generallibrary.utils;

import com.generallibrary.base.ApplicationBase;

public class DifSystemUtils {

    public static boolean isRunningForeground() {
        return ApplicationBase.getStartedActivityCount() > 0;
    }
}
