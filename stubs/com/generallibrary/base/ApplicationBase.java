// Stand-in for the general library's ApplicationBase: counts this app's started activities (foreground when any is started).
package com.generallibrary.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ApplicationBase extends Application {
    private static ApplicationBase sApp;
    private int mStartedActivities;

    /** Activities of the running app between onStart and onStop. */
    public static int getStartedActivityCount() {
        return sApp == null ? 0 : sApp.mStartedActivities;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sApp = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                mStartedActivities++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                mStartedActivities--;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
