/*
 * Tests MainActivity's return from the background in four states: an expired session renewed by
 * auto-login, the same renewal on UploadActivity's start, a removed bind id that leads to a
 * re-login prompt, and a stopped server that shows the offline banner. Each state is set up by
 * clearing cookies or the bind id, or by stopping the server. MainActivity is then cycled through
 * pause, stop, restart and resume. The steps run in one method because each depends on the sign-in
 * and the state left by the step before.
 */
package com.dravibex.iwop.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.dravibex.iwop.AppHost;
import com.dravibex.iwop.R;
import com.dravibex.iwop.activity.UploadActivity;
import com.dravibex.iwop.activity.login.LoginActivity;
import com.dravibex.iwop.activity.main.MainActivity;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.net.RetrofitManager;
import com.dravibex.iwop.presenter.HandShakeHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Server;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {
    /**
     * Its shadow gives the activities the app has started.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void backFromTheBackgroundTheSessionIsRenewedOrTheUserIsAsked() throws Exception {
        Server server = AppHost.startServer();
        AppHost.signIn("zhangsan", "Passw0rd");
        // Built through resume, so the offline view exists when the checks run.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("pageState", 1)).setup();
        View offline = main.get().findViewById(R.id.tv_offline);

        RetrofitManager.getInstance().clearCookie(); // the session has expired: 417, then auto-login
        backFromBackground(main);
        boolean[] shaken = new boolean[1];
        // Starts a handshake whenever none is running and polls until one succeeds. The
        // one-element array carries the result out of the callback.
        AppHost.waitFor(() -> {
            if (!HandShakeHandler.getInstance().isShaking()) HandShakeHandler.getInstance().handShake(new HandShakeHandler.shakeResultCallback() {
                @Override
                protected void onSuccess() {
                    shaken[0] = true;
                }

                @Override
                protected void onCheckFailed(boolean isOffLine, boolean isNeedLogin) {
                }
            });
            return shaken[0];
        });
        // A renewed session leaves the offline banner hidden.
        assertEquals(View.GONE, offline.getVisibility());

        RetrofitManager.getInstance().clearCookie(); // again, now on the upload screen
        ActivityController<UploadActivity> upload = Robolectric.buildActivity(UploadActivity.class).setup();
        // UploadActivity shows a loading dialog while the session is renewed. The renewal is over
        // when the dialog closes.
        Dialog loading = ShadowDialog.getLatestDialog();
        AppHost.waitFor(() -> !loading.isShowing());
        // Torn down so that it plays no part in the later steps.
        upload.pause().stop().destroy();

        // With the bind id removed, the next return ends in a login prompt and no silent renewal.
        UserManager.getInstance().removeBindId();
        RetrofitManager.getInstance().clearCookie();
        backFromBackground(main);
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message asks the user to log in again.
        assertTrue(((TextView) login.findViewById(android.R.id.message)).getText().toString().contains("请重新登录"));
        while (shadowOf(app).getNextStartedActivity() != null) ;
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A short idle lets the click start the login screen.
        AppHost.idle(10);
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        server.stop(); // no server: the offline banner
        backFromBackground(main);
        // Polls until the banner shows, once the failed connection has been handled.
        AppHost.waitFor(() -> offline.getVisibility() == View.VISIBLE);
    }

    private static void backFromBackground(ActivityController<MainActivity> main) {
        // Pausing and stopping first makes restart and resume replay the callbacks of a real
        // return.
        main.pause().stop().restart().resume(); // restart() starts it again
    }
}
