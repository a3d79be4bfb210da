// Stand-in for the MobSDK privacy dialog listener.
package com.mob.commons.dialog;

public interface OnDialogListener {
    void onAgree();

    void onDisagree();

    void onError(Throwable e);
}
