// Stand-in for the MobSDK FakeActivity: a page run inside a host Activity (set with setActivity).
package com.mob.tools;

import android.app.Activity;
import android.view.View;

public class FakeActivity {
    protected Activity activity;

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void onCreate() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    public void setContentView(View view) {
        activity.setContentView(view);
    }
}
