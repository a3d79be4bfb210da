/*
 * Robolectric tests cover entry into the app from outside links (SSO ticket and deep link), the
 * re-login forced by a push message, and logout, each against its own stub server. open checks
 * that the system would resolve a link URI to the expected exported activity, then builds that
 * activity with the same intent. runningTask replaces the task list that ActivityManager reports,
 * so the code that checks which screen is running sees the given one. Results are read from
 * toasts, dialogs, the queue of started activities and UserManager.
 */
package com.dravibex.iwop.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.dravibex.iwop.AppHost;
import com.dravibex.iwop.R;
import com.dravibex.iwop.activity.AlertActivity;
import com.dravibex.iwop.activity.DeepLinkActivity;
import com.dravibex.iwop.activity.SSOLinkActivity;
import com.dravibex.iwop.activity.SplashActivity;
import com.dravibex.iwop.activity.login.LoginActivity;
import com.dravibex.iwop.activity.main.MainActivity;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.net.RetrofitManager;
import com.umeng.message.PushAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import okhttp3.Dispatcher;
import stubserver.Server;

/** Links from other apps (SSO ticket, deep link), the forced re-login and logout. */
@RunWith(RobolectricTestRunner.class)
public class LinkAndLogoutTest {
    /**
     * The test application, used both for package-manager lookups and as the target of the
     * Robolectric shadows.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Server server;

    @Before
    public void start() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void ssoLinkLogsInAndABadTicketFails() {
        ActivityController<SSOLinkActivity> sso = open(SSOLinkActivity.class, "iwopcrtg://sso?ticket=ST-unknown");
        // newIntent delivers the valid ticket to the same activity while the unknown one is still
        // pending; the first fails with a toast and the second signs in user "1001".
        sso.newIntent(link("iwopcrtg://sso?ticket=ST-zhangsan")); // a second link while the first is under way
        AppHost.waitFor(() -> "登录失败:单点登录票据无效".equals(ShadowToast.getTextOfLatestToast()));
        AppHost.next(MainActivity.class);
        assertEquals("1001", UserManager.getInstance().getUser().mId);
    }

    @Test
    public void deepLinkOpensTheSplashUnlessTheLoginOrMainScreenRuns() {
        open(DeepLinkActivity.class, "iwopcrtg://deeplink?code=abc");
        // getNextStartedActivity removes the recorded start; with no task reported, the deep link
        // starts SplashActivity.
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        runningTask(LoginActivity.class);
        // With LoginActivity reported as running, the deep-link screen finishes and starts
        // nothing, so the queue is empty.
        assertTrue(open(DeepLinkActivity.class, "iwopcrtg://deeplink?code=abc").get().isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void forcedReLoginPushShowsTheAlertThenTheLoginScreen() throws Exception {
        AppHost.signIn("zhangsan", "Passw0rd");
        Robolectric.buildActivity(MainActivity.class).setup();
        runningTask(MainActivity.class);
        // The push payload nests a custom JSON body whose type is 1, which the test expects to
        // trigger the forced re-login alert.
        PushAgent.getInstance(app).deliver("{\"display_type\":\"custom\",\"body\":{\"custom\":\"{\\\"type\\\":1}\"}}");
        AlertActivity alert = AppHost.next(AlertActivity.class);
        // The bind id is already cleared while the alert is still showing, before the user
        // confirms.
        assertNull(UserManager.getInstance().getBindId());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.next(LoginActivity.class);
        assertTrue(alert.isFinishing());
    }

    @Test
    public void logoutEndsTheServersSessionAndBindingAndClearsTheUser() {
        AppHost.signIn("zhangsan", "Passw0rd");
        String bindId = UserManager.getInstance().getBindId();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.navigation_my).performClick();
        AppHost.idle(100);
        main.findViewById(R.id.main_my_exit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.next(LoginActivity.class);
        assertNull(UserManager.getInstance().getBindId());
        assertNull(UserManager.getInstance().getUser().mId);
        assertNull(AppSettingManager.getInstance().getAppList());
        Dispatcher calls = RetrofitManager.getInstance().getClient().dispatcher();
        // Waits until OkHttp has no running or queued calls, so the logout request has finished
        // before the old bind id is restored.
        AppHost.waitFor(() -> calls.runningCallsCount() + calls.queuedCallsCount() == 0);

        UserManager.getInstance().saveBindId(bindId); // the server has dropped it: auto-login is refused
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Auto-login with the dropped bind id fails, so the splash screen goes to login and clears
        // the bind id again.
        AppHost.next(LoginActivity.class);
        assertNull(UserManager.getInstance().getBindId());
    }

    /** Opens a link as another app does: the system resolves it to an exported activity. */
    private <T extends Activity> ActivityController<T> open(Class<T> expected, String uri) {
        // resolveActivity with no flags matches the VIEW and BROWSABLE intent against the
        // manifest, and the exported check shows that other apps may start it.
        ResolveInfo target = app.getPackageManager().resolveActivity(link(uri), 0);
        assertEquals(expected.getName(), target.activityInfo.name);
        assertTrue(target.activityInfo.exported);
        // The explicit class name keeps the link's data and category while building exactly the
        // activity that was resolved.
        return Robolectric.buildActivity(expected, link(uri).setClassName(app, expected.getName())).setup();
    }

    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    /** What the system reports as running. */
    private void runningTask(Class<?> base) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // The same component serves as both base and top, and setTasks replaces the whole list
        // with this single task.
        task.baseActivity = task.topActivity = new ComponentName(app, base);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }
}
