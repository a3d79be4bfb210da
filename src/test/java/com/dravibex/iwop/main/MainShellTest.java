/*
 * Drives the main screen under Robolectric against a stub server that is started and signed into
 * before each test and stopped after it. Each test opens MainActivity, mostly through openMain
 * from a bare host activity, then checks one behaviour: tab switching, the offline banner and its
 * retry, the default-password prompt, how often the update check runs, start-up with a single app,
 * tenant switching, or the phone screen. The UserManager and AppSettingManager singletons carry
 * state between these steps, so tests set them before opening the screen.
 */
package com.dravibex.iwop.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravibex.iwop.AppHost;
import com.dravibex.iwop.R;
import com.dravibex.iwop.activity.PageActivity;
import com.dravibex.iwop.activity.SplashActivity;
import com.dravibex.iwop.activity.UpdateActivity;
import com.dravibex.iwop.activity.main.MainActivity;
import com.dravibex.iwop.activity.main.MyPhoneActivity;
import com.dravibex.iwop.activity.main.TenantSelectActivity;
import com.dravibex.iwop.activity.phone.SmsForResetActivity;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.models.TenantBean;
import com.dravibex.iwop.presenter.HandShakeHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Server;

@RunWith(RobolectricTestRunner.class)
public class MainShellTest {
    private Server server;
    private TenantBean tenant;

    @Before
    public void signIn() throws Exception {
        server = AppHost.startServer();
        tenant = AppHost.signIn("zhangsan", "Passw0rd");
        // With the last update notice recorded as now, opening the main screen shows no update
        // dialog; only updateCheckedAtMostEvery12Hours sets it back to zero to get one.
        AppSettingManager.getInstance().saveUpdateNoticeTime(System.currentTimeMillis());
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Starts MainActivity as another screen would, passing the offline flag and the tenant's name,
     * takes the activity AppHost.next gives for that start, and idles for 100 so start-up work
     * settles before views are read.
     */
    private MainActivity openMain(boolean offline) {
        MainActivity.actionStart(Robolectric.buildActivity(Activity.class).setup().get(), offline, tenant.name, null);
        MainActivity main = AppHost.next(MainActivity.class);
        AppHost.idle(100);
        return main;
    }

    @Test
    public void tabsSwitchPageAndTitle() {
        MainActivity main = openMain(false);
        ViewPager pager = main.findViewById(R.id.sections_main_viewpager);
        TextView title = main.findViewById(R.id.tv_title_bar_title);
        assertEquals("首页", title.getText().toString());
        main.findViewById(R.id.navigation_notify).performClick();
        // Pager items are indexed in tab order, so the second and third tabs give 1 and 2, and the
        // title bar follows each switch.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("通知", title.getText().toString());
        main.findViewById(R.id.navigation_my).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals("我的", title.getText().toString());
        assertEquals("张三", ((TextView) main.findViewById(R.id.tv_account)).getText().toString());
    }

    @Test
    public void offlineBannerShowsAndTapRetriesHandshake() throws Exception {
        MainActivity main = openMain(false);
        View banner = main.findViewById(R.id.tv_offline);
        assertEquals(View.GONE, banner.getVisibility());
        // With the server down the handshake fails, which is what makes the banner appear.
        server.stop();
        HandShakeHandler.getInstance().handShakeWithLogin(null);
        AppHost.waitFor(() -> banner.getVisibility() == View.VISIBLE);
        // A new server and a fresh sign-in must be in place before the tap, because the tap
        // retries the handshake and only a successful one hides the banner again.
        server = AppHost.startServer();
        AppHost.signIn("zhangsan", "Passw0rd");
        banner.performClick();
        AppHost.waitFor(() -> banner.getVisibility() == View.GONE);
    }

    @Test
    public void defaultPasswordPromptLeadsToReset() {
        // Marking the user as still on the default password makes the main screen open a dialog
        // whose positive button leads to SmsForResetActivity.
        UserManager.getInstance().getUser().mIsReset = true;
        openMain(false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppHost.next(SmsForResetActivity.class);
    }

    @Test
    public void updateCheckedAtMostEvery12Hours() {
        // A notice time of zero puts the last check far enough back that the update dialog
        // appears.
        AppSettingManager.getInstance().saveUpdateNoticeTime(0);
        openMain(false);
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("修复已知问题", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppHost.next(UpdateActivity.class);
        // The notice time is recorded again, so a second open must not show a new dialog;
        // assertSame proves the latest dialog is still the first one.
        openMain(false);
        AppHost.idle(1000);
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void theOnlyAppOpensAfterLogin() {
        // This user has a single app, so the splash screen goes to the main screen and straight on
        // to that app's page.
        AppHost.signIn("lisi", "123456");
        Robolectric.buildActivity(SplashActivity.class).setup();
        AppHost.next(MainActivity.class);
        PageActivity page = AppHost.next(PageActivity.class);
        assertEquals("web2", page.getIntent().getStringExtra("appId"));
    }

    @Test
    public void tenantSelectSwitchesTenantAndHomeFollows() {
        MainActivity main = openMain(false);
        TextView label = main.findViewById(R.id.main_home_tenant);
        // The tenant kept after sign-in is not fixed, so the test reads the label and taps the
        // other row: row 0 gives tenant id 1, row 1 gives id 2.
        boolean onFirst = label.getText().toString().equals("一号项目部");
        TenantSelectActivity select = Robolectric.buildActivity(TenantSelectActivity.class).setup().get();
        AppHost.idle(100);
        RecyclerView list = select.findViewById(R.id.rv_simple);
        list.findViewHolderForAdapterPosition(onFirst ? 1 : 0).itemView.performClick();
        AppHost.waitFor(select::isFinishing);
        assertEquals(onFirst ? 2 : 1, UserManager.getInstance().getUser().mTenantId);
        AppHost.waitFor(() -> label.getText().toString().equals(onFirst ? "二号项目部" : "一号项目部"));
        ViewGroup apps = main.findViewById(R.id.l_layout_app_box);
        // The home grid is rebuilt for the new tenant, with 1 app for tenant 2 and 3 for tenant 1.
        AppHost.waitFor(() -> apps.getChildCount() == (onFirst ? 1 : 3));
    }

    @Test
    public void myPhoneShowsTitleAndPhone() {
        MyPhoneActivity phone = Robolectric.buildActivity(MyPhoneActivity.class).setup().get();
        assertEquals("我的手机号", ((TextView) phone.findViewById(R.id.tv_title_bar_title)).getText().toString());
        // The phone number is shown in the form getPhoneWithX returns.
        assertEquals(UserManager.getInstance().getUser().getPhoneWithX(), ((TextView) phone.findViewById(R.id.tv_phone)).getText().toString());
    }
}
