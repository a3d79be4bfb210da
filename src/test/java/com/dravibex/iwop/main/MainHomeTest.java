/*
 * Opens the main screen for a user signed in on the first tenant and checks the home tab: the app
 * tiles built from the server's list, how each kind of app opens, the maintenance notice and
 * switching tenants. openHome sets the tenant, signs in, records the current time as the update
 * notice time, starts MainActivity from a throwaway activity and waits for three tiles, so each
 * test starts with the grid complete. Tiles are found by their app id tag through tile, and
 * nextStarted reads the intents the app started from the application shadow.
 */
package com.dravibex.iwop.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravibex.iwop.AppHost;
import com.dravibex.iwop.R;
import com.dravibex.iwop.activity.NoticeDetailsActivity;
import com.dravibex.iwop.activity.PageActivity;
import com.dravibex.iwop.activity.main.MainActivity;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.utils.FileHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.Server;

@RunWith(RobolectricTestRunner.class)
public class MainHomeTest {
    private Server server;
    private MainActivity main;
    private ViewGroup apps;

    @Before
    public void openHome() throws Exception {
        server = AppHost.startServer();
        UserManager.getInstance().update().tenantId(1).apply();
        AppHost.signIn("zhangsan", "Passw0rd");
        AppSettingManager.getInstance().saveUpdateNoticeTime(System.currentTimeMillis());
        // MainActivity is launched from a bare Activity built only to start it, with the first
        // tenant's name.
        MainActivity.actionStart(Robolectric.buildActivity(Activity.class).setup().get(), false, "一号项目部", null);
        main = AppHost.next(MainActivity.class);
        apps = main.findViewById(R.id.l_layout_app_box);
        // The three tiles are the web, module and standalone apps that the tests below use.
        AppHost.waitFor(() -> apps.getChildCount() == 3);
    }

    @After
    public void stop() {
        server.stop();
    }

    private View tile(String appId) {
        // findViewWithTag searches the grid's subtree, so a tile is found by the app id set as its
        // tag, or null when no tile carries it.
        return apps.findViewWithTag(appId);
    }

    private Intent nextStarted() {
        // A one-element array lets the lambda keep the intent it read, because a lambda cannot
        // assign a local variable; getNextStartedActivity also removes that intent from the queue,
        // so each call returns the next one.
        Intent[] intent = new Intent[1];
        AppHost.waitFor(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return intent[0];
    }

    @Test
    public void gridFromServerOpensWebApp() {
        assertEquals("任务", ((TextView) tile("web").findViewById(R.id.tv_app_title)).getText().toString());
        tile("web").performClick();
        PageActivity page = AppHost.next(PageActivity.class);
        assertEquals("/apps/web/index.html", page.getIntent().getStringExtra("url"));
        assertEquals("web", page.getIntent().getStringExtra("appId"));
        // Opening a web app is expected to make a request to that app's sso path on the server.
        AppHost.waitFor(() -> server.requests().contains("GET /apps/web/sso"));
    }

    @Test
    public void moduleAppIsUnpackedOpenedLocallyAndKept() throws Exception {
        TextView version = tile("module").findViewById(R.id.tv_version);
        // The version text reaching 1.0.0 shows that the module package has arrived.
        AppHost.waitFor(() -> version.getText().toString().equals("1.0.0"));
        File index = new File(FileHandler.getAppsPath(main, "module"), "index.html");
        // Overwriting the unpacked index with a marker lets the test detect any later download
        // that would replace it.
        Files.write(index.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        tile("module").performClick();
        PageActivity page = AppHost.next(PageActivity.class);
        // Module apps open from the local file, not from the server.
        assertEquals("file://" + index.getPath(), page.getIntent().getStringExtra("url"));

        // pull to refresh: the tiles are rebuilt, the kept version downloads nothing
        View oldTile = tile("module");
        SwipeRefreshLayout refresh = main.findViewById(R.id.refresh_layout);
        // SwipeRefreshLayout has no public way to fire its listener, so the private mListener
        // field is read and onRefresh is called as a pull-down would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // A different tile object means the grid was rebuilt, and the spinner being off means the
        // reload has finished.
        AppHost.waitFor(() -> tile("module") != oldTile && !refresh.isRefreshing());
        assertEquals(View.GONE, tile("module").findViewById(R.id.prg).getVisibility());
        assertEquals("ver: 1.0.0", ((TextView) tile("module").findViewById(R.id.tv_version)).getText().toString());
        // The pause gives any background download time to run, so the marker surviving afterwards
        // shows that nothing was downloaded.
        Thread.sleep(500);
        AppHost.idle(100);
        assertEquals("kept", new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void standaloneAppGetsItsDataOrIsOfferedForDownload() {
        tile("standalone").performClick();
        // No package is installed for the standalone app, so the tap offers to install it.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("应用还没有安装,是否去安装?", ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        offer.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Confirming starts an intent whose data is the app's package name.
        assertEquals("com.dravibex.video", nextStarted().getDataString());

        ComponentName video = new ComponentName("com.dravibex.video", "com.dravibex.video.Main");
        // Registering an activity of that package with a filter for the action and the iwopvideo
        // scheme makes the app appear installed, so the second tap launches it.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(video);
        IntentFilter filter = new IntentFilter("i.dravibex.vip");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("iwopvideo");
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(video, filter);
        tile("standalone").performClick();
        Intent launch = nextStarted();
        assertEquals("i.dravibex.vip", launch.getAction());
        // The launch URI carries the login id and the current tenant id, 1, as query parameters.
        assertEquals("zhangsan", launch.getData().getQueryParameter("loginId"));
        assertEquals("1", launch.getData().getQueryParameter("tenantId"));
    }

    @Test
    public void maintenanceNoticeOpensDetails() {
        View notice = main.findViewById(R.id.f_layout_notice);
        TextView title = main.findViewById(R.id.tv_notice);
        // The notice bar stays hidden until the server's notice has arrived.
        AppHost.waitFor(() -> notice.getVisibility() == View.VISIBLE);
        assertEquals("系统维护通知", title.getText().toString());
        notice.performClick();
        NoticeDetailsActivity details = AppHost.next(NoticeDetailsActivity.class);
        assertEquals("本周六 22:00-24:00 系统维护。", ((TextView) details.findViewById(R.id.tv_content)).getText().toString());
    }

    @Test
    public void tenantDialogSwitchesTenantAndReloadsApps() {
        main.findViewById(R.id.f_layout_tenant_box).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Row 1 of the tenant dialog is the second tenant, whose list holds a single app, web2.
        shadowOf(dialog.getListView()).performItemClick(1);
        AppHost.waitFor(() -> apps.getChildCount() == 1);
        assertTrue(tile("web2") != null);
        assertEquals("二号项目部", ((TextView) main.findViewById(R.id.main_home_tenant)).getText().toString());
        assertEquals(2, UserManager.getInstance().getUser().mTenantId);
        assertEquals("切换租户成功", ShadowToast.getTextOfLatestToast());
    }
}
