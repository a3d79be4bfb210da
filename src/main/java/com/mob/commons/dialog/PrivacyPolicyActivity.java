/*
 * Shows the privacy policy dialog in a FakeActivity page and reports the user's choice. onCreate
 * applies the configured theme, falls back to a named translucent style, then sets the dialog
 * layout. Each onResume shows a new dialog built from the current policy info. Agreeing or
 * disagreeing submits the grant result to the SDK, notifies the callback and finishes; a dialog
 * error finishes and passes the throwable on.
 */
package com.mob.commons.dialog;

import com.mob.MobSDK;
import com.mob.OperationCallback;
import com.mob.RHolder;
import com.mob.commons.dialog.layout.DialogLayout;
import com.mob.commons.dialog.utils.ResourceHelper;
import com.mob.tools.FakeActivity;
import com.mob.tools.MobLog;

/**
 * 隐私协议授权页面
 */
public class PrivacyPolicyActivity extends FakeActivity {

    /**
     * May be null, in which case notifyCallback does nothing.
     */
    private OperationCallback<Boolean> callback;

    public PrivacyPolicyActivity(OperationCallback<Boolean> callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate() {
        int themeId = RHolder.getInstance().getActivityThemeId();
        try {
            activity.setTheme(themeId);
        } catch (Throwable t) {
            MobLog.getInstance().e(t);
            // If both theme attempts fail, the callback receives the first error and finish is
            // requested, but execution still continues into super.onCreate and setContentView.
            try {
                themeId = ResourceHelper.getStyleRes(activity, "mobcommon_TranslucentTheme");
                activity.setTheme(themeId);
            } catch (Throwable t1) {
                MobLog.getInstance().e(t1);
                notifyCallback(callback, t);
                activity.finish();
            }
        }

        super.onCreate();

        setContentView(new DialogLayout(activity).getLayout());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this page builds and shows another dialog.
        showPolicyDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void showPolicyDialog() {
        PolicyInfo policyInfo = PolicyManager.getInstance().getPolicyInfo();
        PrivacyPolicyDialog ppd = new PrivacyPolicyDialog(activity, policyInfo, new OnDialogListener() {
            @Override
            public void onAgree() {
                finishWithResult(true);
            }

            @Override
            public void onDisagree() {
                finishWithResult(false);
            }

            @Override
            public void onError(Throwable e) {
                // The error path submits no grant result.
                activity.finish();
                notifyCallback(callback, e);
            }
        });
        ppd.show();
    }

    private void submitPermissionResult(boolean agreed) {
        // The submission outcome is only logged; it does not affect the callback or finishing.
        MobSDK.submitPermissionGrantResult(agreed, PolicyManager.getInstance().getGrantPolicy(), new OperationCallback<Void>() {
            @Override
            public void onComplete(Void data) {
                MobLog.getInstance().d("Submit pp grnt rst: S.");
            }

            @Override
            public void onFailure(Throwable e) {
                MobLog.getInstance().d("Submit pp grnt rst: F.");
            }
        });
    }

    private void finishWithResult(boolean agreed) {
        // The order is submit first, then notify, then finish.
        submitPermissionResult(agreed);
        notifyCallback(callback, agreed);
        activity.finish();
    }

    /**
     * The listener runs on a new thread, not the UI thread, and may run after the page has
     * finished. A result that is neither Throwable nor Boolean is dropped, and exceptions thrown
     * by the listener are logged.
     */
    private void notifyCallback(final OperationCallback<Boolean> listener, final Object result) {
        if (listener == null) {
            return;
        }

        new Thread(new Runnable() {
            public void run() {
                try {
                    if (result instanceof Throwable) {
                        listener.onFailure((Throwable) result);
                    } else if (result instanceof Boolean) {
                        listener.onComplete((Boolean) result);
                    }
                } catch (Throwable t) {
                    MobLog.getInstance().e(t);
                }
            }
        }).start();
    }

}
