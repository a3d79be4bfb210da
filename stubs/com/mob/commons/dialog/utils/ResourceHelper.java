// Stand-in for the MobSDK resource helper: looks a style up by name in the app's resources.
package com.mob.commons.dialog.utils;

import android.content.Context;
import android.content.res.Resources;

public class ResourceHelper {
    public static int getStyleRes(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "style", context.getPackageName());
        if (id == 0) {
            throw new Resources.NotFoundException("style " + name);
        }
        return id;
    }
}
