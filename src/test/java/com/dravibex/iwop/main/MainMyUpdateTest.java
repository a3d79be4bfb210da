/*
 * Checks the Me tab and the update screen against the stub server. meTabShowsUserAndLeadsToItsJobs
 * signs in and walks the tab's entries in order: profile, WeChat bind and unbind, the slider
 * colour switch, then the uploads, update and exit entries. The update tests open UpdateActivity
 * directly through openUpdate, which returns once the title is filled, and steer its outcome
 * through the server's data file, the external storage state and the activities the shadow package
 * manager reports. There is no shared setup, so each test starts its own server, and stop then
 * stops it.
 */
package com.dravibex.iwop.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dravibex.iwop.AppHost;
import com.dravibex.iwop.R;
import com.dravibex.iwop.activity.UpdateActivity;
import com.dravibex.iwop.activity.UploadActivity;
import com.dravibex.iwop.activity.login.LoginActivity;
import com.dravibex.iwop.activity.main.MainActivity;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.widget.slide.SliderConfigManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import stubserver.Server;

@RunWith(RobolectricTestRunner.class)
public class MainMyUpdateTest {
    /**
     * Assigned by each test itself; stop dereferences it, so every test has to start a server.
     */
    private Server server;

    @After
    public void stop() {
        server.stop();
    }

    private static Intent nextStarted() {
        Intent[] intent = new Intent[1];
        // Reads the next started intent once one exists; the array lets the lambda keep what it
        // read.
        AppHost.waitFor(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return intent[0];
    }

    /**
     * Presses the positive button on the most recent dialog, which must be a support-library
     * AlertDialog or the cast fails.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    private static UpdateActivity openUpdate() {
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        TextView title = update.findViewById(R.id.tv_new_v_title);
        // The title is empty until the version check answers, so a non-empty title marks the
        // result as shown.
        AppHost.waitFor(() -> title.getText().length() > 0);
        return update;
    }

    @Test
    public void meTabShowsUserAndLeadsToItsJobs() throws Exception {
        server = AppHost.startServer();
        UserManager.getInstance().update().tenantId(1).apply();
        AppHost.signIn("zhangsan", "Passw0rd");
        AppSettingManager.getInstance().saveUpdateNoticeTime(System.currentTimeMillis());
        MainActivity.actionStart(Robolectric.buildActivity(Activity.class).setup().get(), false, "一号项目部", null);
        MainActivity main = AppHost.next(MainActivity.class);
        main.findViewById(R.id.navigation_my).performClick();
        assertEquals("张三", ((TextView) main.findViewById(R.id.tv_account)).getText().toString());
        // The phone number is shown masked, with its middle four digits hidden.
        assertEquals("138****8000", ((TextView) main.findViewById(R.id.tv_phone_content)).getText().toString());
        // The avatar image is fetched from the server.
        AppHost.waitFor(() -> server.requests().contains("GET /img/head.png"));

        // The stubbed WeChat sign-in yields this id, which the bind entry links to the signed-in
        // user.
        System.setProperty("sharesdk.wechat.id", "wx-zhangsan");
        main.findViewById(R.id.main_bind_wechat).performClick();
        AppHost.waitFor(() -> "绑定微信成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_unbind_wechat).getVisibility());
        main.findViewById(R.id.main_unbind_wechat).performClick();
        // Unbinding asks for confirmation first, and the toast comes only after confirm.
        confirm();
        AppHost.waitFor(() -> "解绑成功!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!UserManager.getInstance().getUser().isContainsPlatform("wechat"));

        SwitchCompat white = main.findViewById(R.id.switch_white_slider);
        boolean wasWhite = white.isChecked();
        white.performClick();
        // A non-zero border colour in the slider config marks the white style, so the switch must
        // flip it relative to its earlier state.
        assertEquals(!wasWhite, SliderConfigManager.getInstance().getConfig(main).mColorBorder != 0);

        main.findViewById(R.id.main_my_uploads).performClick();
        AppHost.next(UploadActivity.class);
        main.findViewById(R.id.main_check_update).performClick();
        AppHost.next(UpdateActivity.class);
        main.findViewById(R.id.main_my_exit).performClick();
        // Exit also asks for confirmation and then leads back to the login screen.
        confirm();
        AppHost.next(LoginActivity.class);
    }

    @Test
    public void updateScreenSaysNoUpdateWhenTheBuildIsCurrent() throws Exception {
        // A copy of the stub data with the latest build lowered from 49 to 48 is written to its
        // own folder, with the key file copied beside it, so the server reports this build as
        // current.
        Path dir = Files.createDirectories(Paths.get("target/update-current"));
        String data = new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8);
        Files.write(dir.resolve("data.json"), data.replace("\"build\": 49", "\"build\": 48").getBytes(StandardCharsets.UTF_8));
        Files.copy(Paths.get("stubs/server/login-key.pem"), dir.resolve("login-key.pem"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        System.setProperty("stubserver.data", dir.resolve("data.json").toString());
        try {
            server = AppHost.startServer();
        } finally {
            System.clearProperty("stubserver.data");
        }
        UpdateActivity update = openUpdate();
        assertEquals("当前版本为最新", ((TextView) update.findViewById(R.id.tv_new_v_title)).getText().toString());
        // With nothing newer, the action button offers to check again.
        assertEquals("重新检查", ((Button) update.findViewById(R.id.btn_state_go)).getText().toString());
    }

    @Test
    public void updateGoesToMarketElseDownloadsApkForInstallerOrOpensWebPage() throws Exception {
        server = AppHost.startServer();
        // The APK is written under external storage, which must report mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        UpdateActivity update = openUpdate();
        assertEquals("发现新版本: 1.4.2", ((TextView) update.findViewById(R.id.tv_new_v_title)).getText().toString());
        Button go = update.findViewById(R.id.btn_state_go);
        // With no market app present, the first tap downloads the APK and opens the installer
        // through the file provider, leaving progress at 100 and the button reading install.
        go.performClick();
        Intent install = nextStarted();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.dravibex.iwopcrtg.file.provider", install.getData().getAuthority());
        assertEquals(100, ((ProgressBar) update.findViewById(R.id.progress)).getProgress());
        assertEquals("安装", go.getText().toString());
        File apk = new File(Environment.getExternalStorageDirectory(), "iwop_download/iwopcrtg.apk");
        assertTrue(apk.length() > 0);
        assertTrue(apk.delete()); // gone before the tap on 安装: no installer, back to 立即更新
        // With the file gone, the tap shows the damaged-package toast and starts no activity.
        go.performClick();
        assertEquals("安装包损坏或不存在,请重新下载", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        update.findViewById(R.id.btn_web_update).performClick();
        // The web update button opens the server's download page.
        assertEquals("http://127.0.0.1:" + server.port() + "/download/android", nextStarted().getDataString());

        ComponentName market = new ComponentName("com.example.market", "com.example.market.Details");
        // Once an activity handles view intents with the market scheme, a freshly opened update
        // screen sends the tap to the store's details page for this package instead of
        // downloading.
        shadowOf(update.getPackageManager()).addActivityIfNotPresent(market);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        shadowOf(update.getPackageManager()).addIntentFilterForActivity(market, filter);
        openUpdate().findViewById(R.id.btn_state_go).performClick();
        assertEquals("market://details?id=com.dravibex.iwopcrtg", nextStarted().getDataString());
    }
}
