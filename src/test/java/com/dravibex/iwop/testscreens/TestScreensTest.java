/*
 * Drives the app's debug menu (TestActivity) and its page launcher (TestPageActivity) under
 * Robolectric, tapping views by their visible text and checking the screens, toasts, log lines and
 * server answers that follow. Before each test, setUp starts the replacement server and signs in;
 * tearDown clears the WeChat system property and stops that server, so every test begins with its
 * own server and session. tap walks the whole window through the recursive find, clicks the first
 * TextView with exactly that text, then idles so posted work runs before the next check. logged
 * searches Robolectric's captured log, which is how values the app only writes to the log are
 * observed.
 */
package com.dravibex.iwop.testscreens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dravibex.iwop.AppHost;
import com.dravibex.iwop.BindAccountActivity;
import com.dravibex.iwop.CommonDefine;
import com.dravibex.iwop.PageHost;
import com.dravibex.iwop.R;
import com.dravibex.iwop.activity.AlertActivity;
import com.dravibex.iwop.activity.HikPlayActivity;
import com.dravibex.iwop.activity.NotifyGroupActivity;
import com.dravibex.iwop.activity.PageActivity;
import com.dravibex.iwop.activity.TestActivity;
import com.dravibex.iwop.activity.TestPageActivity;
import com.dravibex.iwop.activity.UpdateActivity;
import com.dravibex.iwop.activity.UploadActivity;
import com.dravibex.iwop.fragment.BLETestFragment;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.net.RetrofitManager;
import com.dravibex.iwop.net.api.LoginApi;
import com.dravibex.iwop.open_id.OpenIdPageActivity;
import com.dravibex.zxing_library.activity.CaptureActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.Server;

/** TestActivity's items and TestPageActivity, tapped as a user does, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageHost.RecordingWebView.class)
public class TestScreensTest {
    /**
     * The replacement server for the current test; its port goes into every expected local URL.
     */
    private Server server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        AppHost.signIn("zhangsan", "Passw0rd");
    }

    @After
    public void tearDown() {
        // testMenuSwitchesAndAccountItems sets this property, and the ShareSDK Platform stub
        // builds the key as "sharesdk." + "wechat" + ".id" from the name Wechat, so leaving it set
        // would let later WeChat lookups succeed.
        System.clearProperty("sharesdk.wechat.id");
        server.stop();
    }

    @Test
    public void testMenuOpensItsScreens() throws Exception {
        // The device id and MAC address are set before the menu is built; the "测试1" item must then
        // log exactly these two values as JSON.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dev-42");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("aa:bb:cc:dd:ee:ff");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        TestActivity menu = Robolectric.buildActivity(TestActivity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA); // for the scanner
        tap(menu, "web测试页");
        AppHost.next(TestPageActivity.class);
        tap(menu, "测试1");
        AppHost.next(CaptureActivity.class);
        assertTrue(logged("{\"device_id\":\"dev-42\",\"mac\":\"aa:bb:cc:dd:ee:ff\"}"));
        tap(menu, "通知页");
        AppHost.next(NotifyGroupActivity.class);
        tap(menu, "推送跳转web页");
        AppHost.next(AlertActivity.class);
        tap(menu, "应用更新页");
        AppHost.next(UpdateActivity.class);
        tap(menu, "任务管理页");
        AppHost.next(UploadActivity.class);
        tap(menu, "账号绑定页");
        AppHost.next(BindAccountActivity.class);
        tap(menu, "测试3");
        OpenIdPageActivity auth = AppHost.next(OpenIdPageActivity.class);
        // The OpenID screen gets the auth page on the local server as its "url" extra.
        assertEquals("http://127.0.0.1:" + server.port() + "/auth/index.html", auth.getIntent().getStringExtra("url"));

        tap(menu, "打开监控"); // the Hikvision stand-in logs in without a network call
        AppHost.next(HikPlayActivity.class);
        // waitFor keeps polling until the latest toast reads the login success text.
        AppHost.waitFor(() -> "登录成功".equals(ShadowToast.getTextOfLatestToast()));

        tap(menu, "测试2");
        // The idle gives the fragment transaction time to commit into fg_box before the check.
        AppHost.idle(100);
        assertTrue(menu.getSupportFragmentManager().findFragmentById(R.id.fg_box) instanceof BLETestFragment);
        tap(menu, "初始化");
        // "初始化" is tapped before "生成byte", and the bytes it generates are expected in the log
        // written as [27,64].
        tap(menu, "生成byte");
        assertTrue(logged("[27,64]"));

        // the example page: each command its buttons call is answered through the bridge
        tap(menu, "接口示例");
        PageHost page = PageHost.loaded(AppHost.next(PageActivity.class));
        String url = "file:///android_asset/www/IWOP/example/index.html";
        assertEquals(url, page.shadow().getLastLoadedUrl());
        String html = new String(readAll(url.substring("file:///android_asset/".length())), StandardCharsets.UTF_8);
        // This matches calls such as run('cmd', {"k":1}): group 1 is the command name and group 2
        // a flat JSON object. Because of [^}]*, an argument with nested braces is not matched.
        Matcher run = Pattern.compile("run\\('(\\w+)', (\\{[^}]*\\})\\)").matcher(html);
        int commands = 0;
        while (run.find()) {
            // Each command goes through the bridge by page.call, and the request id it returns is
            // passed to page.answer. The script sent back must contain triggerSuccess.
            String answer = page.answer(page.call(run.group(1), new JSONObject(run.group(2))));
            assertTrue(answer, answer.contains("triggerSuccess"));
            commands++;
        }
        // Requiring at least three matches means a page the regex no longer fits fails, rather
        // than passing with zero commands.
        assertTrue(commands >= 3);
    }

    @Test
    public void testMenuSwitchesAndAccountItems() throws Exception {
        // Both settings are reset first so the toggle is predictable: from false, the first tap
        // toasts "已忽略应用市场" and the second "已恢复应用市场".
        CommonDefine.INSTANCE.setMINOR_VERSION_LEVEL(0);
        CommonDefine.INSTANCE.setIS_IGNORE_MARKET(false);
        TestActivity menu = Robolectric.buildActivity(TestActivity.class).setup().get();
        tap(menu, "版本号减1");
        assertEquals("版本号-1", ShadowToast.getTextOfLatestToast());
        tap(menu, "忽略/恢复应用市场渠道更新");
        assertEquals("已忽略应用市场", ShadowToast.getTextOfLatestToast());
        tap(menu, "忽略/恢复应用市场渠道更新");
        assertEquals("已恢复应用市场", ShadowToast.getTextOfLatestToast());

        // The Platform stub's showUser reads this id, so "wx-test" should appear in the log once
        // authorization completes.
        System.setProperty("sharesdk.wechat.id", "wx-test");
        tap(menu, "微信授权");
        AppHost.waitFor(() -> logged("wx-test"));
        // the server's answer to the unbind, as AuthPresenter logs it before the view's toast
        tap(menu, "取消绑定");
        AppHost.waitFor(() -> logged("code=200, message=OK, url=http://127.0.0.1:" + server.port() + "/services/weChat-account}"));

        // The tenant id is captured before the tap; the wait ends as soon as the signed-in user's
        // id differs from it.
        long before = UserManager.getInstance().getUser().mTenantId;
        tap(menu, "更改租户");
        AppHost.waitFor(() -> UserManager.getInstance().getUser().mTenantId != before);

        tap(menu, "清除session");
        // After the session is cleared, handShake is expected to answer 417. The call's checked
        // IOException cannot leave the lambda, so it is rethrown as an AssertionError.
        LoginApi api = RetrofitManager.getInstance().createReq(LoginApi.class);
        AppHost.waitFor(() -> {
            try {
                return api.handShake().execute().code() == 417;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void testPageOpensUrlOrFolderAndRefusesOthers() throws Exception {
        // The controller is kept so the screen can be paused at the end; the entries are expected
        // to survive into a new instance after that pause.
        ActivityController<TestPageActivity> controller = Robolectric.buildActivity(TestPageActivity.class).setup();
        TestPageActivity screen = controller.get();
        EditText path = screen.findViewById(R.id.edt_path);
        View go = screen.findViewById(R.id.btn_test_page_go);
        // An empty path is refused before any prefix check.
        path.setText("");
        go.performClick();
        assertEquals("路径不可为空", ShadowToast.getTextOfLatestToast());
        path.setText("ftp://x");
        go.performClick();
        assertEquals("路径不合法,必须以'http'或'https'或'/'开头", ShadowToast.getTextOfLatestToast());

        String url = "http://127.0.0.1:" + server.port() + "/apps/web/index.html";
        path.setText(url);
        // This switch turns SSO on, so the sso field's text is expected in the ssoUrl extra.
        screen.<View>findViewById(R.id.switch_sso).performClick();
        EditText sso = ((android.support.design.widget.TextInputLayout) screen.findViewById(R.id.input_sso)).getEditText();
        sso.setText("http://127.0.0.1:" + server.port() + "/apps/web/sso");
        go.performClick();
        // getNextStartedActivity removes the intent from Robolectric's queue, so the later call
        // sees only the next launch.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PageActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(url, opened.getStringExtra("url"));
        assertEquals("testPage", opened.getStringExtra("appId"));
        assertEquals(sso.getText().toString(), opened.getStringExtra("ssoUrl"));
        // The PageActivity is built from the captured intent to check that its WebView loads the
        // same URL.
        PageHost page = PageHost.loaded(Robolectric.buildActivity(PageActivity.class, opened).setup().get());
        assertEquals(url, page.shadow().getLastLoadedUrl());

        // Folder mode prefills the path with "iwop/".
        screen.<View>findViewById(R.id.rb_file).performClick();
        assertEquals("iwop/", path.getText().toString());
        path.setText("demo");
        go.performClick();
        assertEquals("路径不合法,必须以'iwop'开头", ShadowToast.getTextOfLatestToast());
        // The prefix is valid, but no index.html exists in that folder yet.
        path.setText("iwop/demo/");
        go.performClick();
        assertEquals("没有找到index.html", ShadowToast.getTextOfLatestToast());
        File folder = new File(Environment.getExternalStorageDirectory(), "iwop/demo");
        // mkdirs returns false when the folder already exists, so isDirectory is accepted too.
        assertTrue(folder.mkdirs() || folder.isDirectory());
        Files.write(new File(folder, "index.html").toPath(), "<html></html>".getBytes(StandardCharsets.UTF_8));
        // A second click turns SSO off again, so the folder launch carries no ssoUrl extra.
        screen.<View>findViewById(R.id.switch_sso).performClick();
        go.performClick();
        opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("file://" + folder + "/index.html", opened.getStringExtra("url"));
        assertEquals(null, opened.getStringExtra("ssoUrl"));

        // both entries are kept for the next visit
        controller.pause();
        // A fresh instance shows the saved http URL at once, and switching it to folder mode
        // brings back the saved folder path.
        TestPageActivity again = Robolectric.buildActivity(TestPageActivity.class).setup().get();
        assertEquals(url, again.<EditText>findViewById(R.id.edt_path).getText().toString());
        again.<View>findViewById(R.id.rb_file).performClick();
        assertEquals("iwop/demo/", again.<EditText>findViewById(R.id.edt_path).getText().toString());
    }

    /**
     * Reads a whole asset into memory; try-with-resources closes the stream even when the read
     * fails.
     */
    private static byte[] readAll(String asset) throws Exception {
        try (java.io.InputStream in = RuntimeEnvironment.getApplication().getAssets().open(asset)) {
            return in.readAllBytes();
        }
    }

    /**
     * Any message logged since the test began counts, and a null message is skipped rather than
     * compared.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains(text)) return true;
        }
        return false;
    }

    /** Taps the row showing the text, as a user does. */
    private static void tap(Activity activity, String text) {
        View row = find(activity.getWindow().getDecorView(), text);
        // The text is the failure message, so a missing item is named in the report.
        assertNotNull(text, row);
        row.performClick();
        // The short idle lets the click's posted work and any activity start run before the caller
        // checks.
        AppHost.idle(50);
    }

    private static View find(View view, String text) {
        // The search is depth first in child order, so the first exact match wins. contentEquals
        // compares against any CharSequence, styled text included.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
