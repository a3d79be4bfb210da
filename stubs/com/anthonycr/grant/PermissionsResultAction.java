// Stand-in for the grant library's PermissionsResultAction: told once, onGranted when every asked permission is granted, else onDenied(first denied).
package com.anthonycr.grant;

import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public abstract class PermissionsResultAction {
    private final Set<String> mPending = new HashSet<>();

    public abstract void onGranted();

    public abstract void onDenied(String permission);

    void waitFor(String[] permissions) {
        mPending.addAll(Arrays.asList(permissions));
    }

    /** Takes one answer; true once this action has been told its result. */
    boolean onResult(String permission, int result) {
        if (!mPending.remove(permission)) {
            return false;
        }
        if (result != PackageManager.PERMISSION_GRANTED) {
            mPending.clear();
            onDenied(permission);
            return true;
        }
        if (mPending.isEmpty()) {
            onGranted();
            return true;
        }
        return false;
    }
}
