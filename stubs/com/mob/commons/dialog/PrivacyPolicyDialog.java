// Stand-in for the MobSDK privacy dialog: an AlertDialog with the policy, agree and disagree.
package com.mob.commons.dialog;

import android.app.Activity;
import android.app.AlertDialog;

public class PrivacyPolicyDialog {
    private final Activity mActivity;
    private final PolicyInfo mPolicyInfo;
    private final OnDialogListener mListener;

    public PrivacyPolicyDialog(Activity activity, PolicyInfo policyInfo, OnDialogListener listener) {
        mActivity = activity;
        mPolicyInfo = policyInfo;
        mListener = listener;
    }

    public void show() {
        try {
            new AlertDialog.Builder(mActivity)
                    .setTitle(mPolicyInfo.title)
                    .setMessage(mPolicyInfo.content)
                    .setCancelable(false)
                    .setPositiveButton("同意", (d, which) -> mListener.onAgree())
                    .setNegativeButton("不同意", (d, which) -> mListener.onDisagree())
                    .show();
        } catch (Throwable t) {
            mListener.onError(t);
        }
    }
}
