/*
 * Drives the sign-in screens under Robolectric against a stub server that is started fresh for
 * each test, and checks which screen each path ends on and what the user store then holds. Every
 * test begins with no signed-in user and no stored bind id, so a test that needs a stored login
 * calls AppHost.signIn itself. Screens are worked through the small type, tap and toast helpers,
 * and authorise plays the part of the authorisation web page. The WeChat identity seen by the
 * login code is set through the sharesdk.wechat.id system property, which stop clears after each
 * test.
 */
package com.dravibex.iwop.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.dravibex.iwop.AppHost;
import com.dravibex.iwop.BindAccountActivity;
import com.dravibex.iwop.R;
import com.dravibex.iwop.activity.SplashActivity;
import com.dravibex.iwop.activity.login.LoginActivity;
import com.dravibex.iwop.activity.main.MainActivity;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.open_id.OpenIdPageActivity;
import com.dravibex.iwop.open_id.OpenWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.net.URL;

import stubserver.Server;

/** Splash, the login screen's ways in (password, SMS code, WeChat, authorisation page) and binding. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Created in freshInstall and stopped in stop; the offline tests also stop it partway through.
     */
    private Server server;

    @Before
    public void freshInstall() throws Exception {
        // Clearing both the stored user and the bind id gives a fresh install; without this, a
        // login left by one test would let the splash screen sign in on its own in the next.
        server = AppHost.startServer();
        UserManager.getInstance().clearUser();
        UserManager.getInstance().removeBindId();
    }

    @After
    public void stop() {
        server.stop();
        // Cleared so that a WeChat id set by one test does not reach the next.
        System.clearProperty("sharesdk.wechat.id");
    }

    @Test
    public void splashAutoLoginWithTheStoredBindIdOpensMainOnTheUsersTenant() {
        AppHost.signIn("zhangsan", "Passw0rd");
        UserManager.getInstance().update().tenantId(2).apply(); // the user had switched to tenant 2
        // With a stored login now on tenant 2, the main screen is expected to open online and
        // carry the second tenant's name rather than the first's.
        Robolectric.buildActivity(SplashActivity.class).setup();
        MainActivity main = AppHost.next(MainActivity.class);
        assertEquals("二号项目部", main.getIntent().getStringExtra("tenantName"));
        assertFalse(main.getIntent().getBooleanExtra("isOffLine", true));
    }

    @Test
    public void splashWithTheServerUnreachableOpensMainOffline() {
        AppHost.signIn("zhangsan", "Passw0rd");
        // Stopping the server after sign-in leaves a stored login but no network, so splash is
        // expected to fall back to offline mode, the first tenant's name and an offline loading
        // message.
        server.stop();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        MainActivity main = AppHost.next(MainActivity.class);
        assertTrue(main.getIntent().getBooleanExtra("isOffLine", false));
        assertEquals("一号项目部", main.getIntent().getStringExtra("tenantName"));
        assertEquals("以离线模式进入...", ((TextView) splash.findViewById(R.id.tv_loading)).getText().toString());
    }

    @Test
    public void splashLaunchParamLogsInWithTheWeChatCode() {
        // The launch parameter is in query-string form and carries a WeChat code; splash is
        // expected to sign in with it without showing the login screen, and the stored user name
        // then comes from the server.
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .putExtra("launchParam", "code=wx-zhangsan&state=s1");
        Robolectric.buildActivity(SplashActivity.class, launch).setup();
        AppHost.next(MainActivity.class);
        assertEquals("张三", UserManager.getInstance().getUser().userName);
    }

    @Test
    public void passwordLoginGoesThroughTenantsAndAppsToMain() {
        // The password path ends on main with the first tenant and user id 1001 stored, and the
        // login screen finishing.
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.edt_user_name, "zhangsan");
        type(login, R.id.edt_user_pwd, "Passw0rd");
        tap(login, R.id.btn_account_login);
        MainActivity main = AppHost.next(MainActivity.class);
        assertEquals("一号项目部", main.getIntent().getStringExtra("tenantName"));
        assertEquals("1001", UserManager.getInstance().getUser().mId);
        assertEquals(1, UserManager.getInstance().getUser().mTenantId);
        assertTrue(login.isFinishing());
    }

    @Test
    public void passwordLoginShowsTheServersReasonOrTheNetworkFailure() {
        // Two failures on one screen: a wrong password shows the server's reason in the toast,
        // then with the server stopped a correct password shows the network failure; the screen
        // stays open through both.
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.edt_user_name, "zhangsan");
        type(login, R.id.edt_user_pwd, "wrong");
        tap(login, R.id.btn_account_login);
        toast("登录失败:用户名或密码错误");
        server.stop();
        type(login, R.id.edt_user_pwd, "Passw0rd");
        tap(login, R.id.btn_account_login);
        toast("登录失败:网络错误");
        assertFalse(login.isFinishing());
    }

    @Test
    public void smsCodeLoginRefusesAWrongCodeAndTakesThePrintedOne() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // The number goes into the account field first so the test can check that switching to SMS
        // login carries it into the phone field.
        type(login, R.id.edt_user_name, "13800138000");
        tap(login, R.id.btn_to_sms_login); // the number typed as the account moves to the phone field
        assertEquals("13800138000", ((TextView) login.findViewById(R.id.edt_phone_num)).getText().toString());
        TextView getCode = login.findViewById(R.id.btn_get_verification_code);
        // After a code is requested the button shows a countdown and is disabled, so a second
        // request is blocked until it ends.
        getCode.performClick();
        AppHost.waitFor(() -> getCode.getText().toString().endsWith("s后重新获取"));
        assertFalse(getCode.isEnabled());
        type(login, R.id.edt_verification_code, "bad");
        tap(login, R.id.btn_sms_login);
        toast("登录失败:验证码错误或已过期");
        // The stub server reports the code it issued for this number, so the test can sign in
        // without a real SMS.
        type(login, R.id.edt_verification_code, server.smsCode("13800138000"));
        tap(login, R.id.btn_sms_login);
        AppHost.next(MainActivity.class);
    }

    @Test
    public void weChatLoginBindsAnUnboundIdThenLogsItInAtOnce() {
        // The stubbed WeChat sign-in yields this id, which has no account bound to it, so the
        // login screen sends the user to the bind screen.
        System.setProperty("sharesdk.wechat.id", "wx-new");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        tap(login, R.id.iv_wechat_login);
        BindAccountActivity bind = AppHost.next(BindAccountActivity.class);
        type(bind, R.id.edt_user_name, "zhangsan");
        type(bind, R.id.edt_user_pwd, "Passw0rd");
        tap(bind, R.id.btn_account_login);
        // Binding with a password both links the WeChat id and signs in; the later WeChat tap
        // expects main directly, with no bind screen, because the id is now bound.
        AppHost.next(MainActivity.class);
        toast("绑定成功");
        tap(login, R.id.iv_wechat_login);
        AppHost.next(MainActivity.class);
    }

    @Test
    public void authorisationPageLogsInOrLeadsToBindingTheAccount() throws Exception {
        // First pass: an account already bound to user 1001 goes straight to main. Second pass: an
        // unbound one leads to binding as lisi, after which a third pass reaches main as user
        // 1002.
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        tap(login, R.id.btn_auth_login);
        authorise(AppHost.next(OpenIdPageActivity.class), "crssg-zhangsan");
        AppHost.next(MainActivity.class);
        assertEquals("1001", UserManager.getInstance().getUser().mId);

        tap(login, R.id.btn_auth_login);
        authorise(AppHost.next(OpenIdPageActivity.class), "crssg-lisi"); // no account bound to it yet
        BindAccountActivity bind = AppHost.next(BindAccountActivity.class);
        type(bind, R.id.edt_user_name, "lisi");
        type(bind, R.id.edt_user_pwd, "123456");
        tap(bind, R.id.btn_account_login);
        AppHost.next(MainActivity.class);
        tap(login, R.id.btn_auth_login);
        authorise(AppHost.next(OpenIdPageActivity.class), "crssg-lisi");
        AppHost.next(MainActivity.class);
        assertEquals("1002", UserManager.getInstance().getUser().mId);
    }

    /** The page's part: its form asks the server for a code, its script hands it to iwopAuthCallback. */
    private void authorise(OpenIdPageActivity page, String account) throws Exception {
        // OpenWebView wraps the real WebView, whose shadow records the loaded URL and the
        // registered JavaScript interfaces.
        WebView web = (WebView) ((OpenWebView) page.findViewById(R.id.forum_context)).getView();
        // The page must have loaded the stub server's auth page; this same URL is replayed through
        // onPageStarted further down.
        assertEquals("http://127.0.0.1:" + server.port() + "/auth/index.html", shadowOf(web).getLastLoadedUrl());
        // Fetching the authorize URL stands in for the page's form submission, so the server has
        // issued a code for this account before it is handed over.
        new URL("http://127.0.0.1:" + server.port() + "/auth/authorize?account=" + account).openStream().close();
        // The bridge object is taken from the WebView's registered interfaces, and setAuthResult
        // is called by reflection, as the page's script would call it.
        Object js = shadowOf(web).getJavascriptInterface("iwopAuthCallback");
        Method set = js.getClass().getDeclaredMethod("setAuthResult", String.class, String.class);
        set.setAccessible(true);
        // another site's page reached by a link can't hand a code over; the auth page again can
        int dialogs = ShadowDialog.getShownDialogs().size();
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://other.example/", null);
        set.invoke(js, "crssg", server.authCode(account));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        // Marking the auth page as started again lets the second call through, and that code is
        // what moves the app on to main or to binding.
        shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        set.invoke(js, "crssg", server.authCode(account));
    }

    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    private static void tap(Activity screen, int id) {
        // performClick runs the view's click listener straight away on the test thread, as a tap
        // would.
        screen.findViewById(id).performClick();
    }

    private static void toast(String text) {
        // Only the latest toast is compared, so an older toast with the same text no longer
        // matches once a newer one has shown.
        AppHost.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
