/*
 * Robolectric tests drive the sign-in and password screens against a stub server started before
 * each test and stopped after it. Each test moves from screen to screen by typing and tapping
 * through the helpers and by taking the activity it expects to be started next from AppHost.next.
 * Handshake results arrive through callbacks, which write into a one-element array that the test
 * polls with AppHost.waitFor. restart clears the static self-typed fields of AppSettingManager and
 * RetrofitManager, so a test can check that settings come back from storage.
 */
package com.dravibex.iwop.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dravibex.iwop.AppHost;
import com.dravibex.iwop.R;
import com.dravibex.iwop.activity.TestActivity;
import com.dravibex.iwop.activity.login.ForgetPasswordActivity;
import com.dravibex.iwop.activity.login.LoginActivity;
import com.dravibex.iwop.activity.login.ModServerActivity;
import com.dravibex.iwop.activity.main.MainActivity;
import com.dravibex.iwop.activity.phone.PhoneForResetActivity;
import com.dravibex.iwop.activity.phone.SMSActivity;
import com.dravibex.iwop.activity.phone.SmsForResetActivity;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.net.RetrofitManager;
import com.dravibex.iwop.presenter.HandShakeHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Server;

/** The private-cloud setting, the forgotten password, and the password and phone changed while signed in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Set by start and stopped by stop, so each test talks to its own stub server.
     */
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
    public void privateCloudSettingSurvivesARestartAndTakesTheNextRequests() throws Exception {
        // Starts from rebuilt singletons, so that in-memory settings from an earlier test do not
        // hide what is stored.
        restart();
        AppSettingManager.getInstance().closeModServerInfo(); // the default server, as installed
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        tap(login, R.id.btn_set_private_cloud);
        ModServerActivity mod = AppHost.next(ModServerActivity.class);
        ((CompoundButton) mod.findViewById(R.id.switch_is_mod_server)).setChecked(true);
        // Points the private cloud at the stub server's port, so that the handshake after the
        // restart reaches it.
        type(mod, R.id.input_server, "127.0.0.1:" + server.port());
        tap(mod, R.id.btn_save_mod_server);
        // A valid address closes the screen; the malformed one below keeps it open.
        assertTrue(mod.isFinishing());

        // The second restart means the button label and the handshake target can only come from
        // the stored setting.
        restart();
        login = Robolectric.setupActivity(LoginActivity.class);
        assertEquals("登录私有云", ((TextView) login.findViewById(R.id.btn_account_login)).getText().toString());
        String[] answer = new String[1];
        // Plain handShake is used, so a missing session is reported through onSessionFailed and
        // not retried with a login.
        HandShakeHandler.getInstance().handShake(new HandShakeHandler.shakeResultCallback() {
            @Override
            protected void onSuccess() {
                answer[0] = "session";
            }

            @Override
            protected void onSessionFailed() {
                answer[0] = "no session"; // the saved server's 417
            }

            @Override
            protected void onCheckFailed(boolean isOffLine, boolean isNeedLogin) {
                answer[0] = "failed";
            }
        });
        // The callback may fire after handShake returns, so the test waits until one of the three
        // branches has filled the array.
        AppHost.waitFor(() -> answer[0] != null);
        assertEquals("no session", answer[0]);
    }

    @Test
    public void privateCloudAddressWithHttpsMalformedOrEmpty() {
        ModServerActivity mod = Robolectric.setupActivity(ModServerActivity.class);
        ((CompoundButton) mod.findViewById(R.id.switch_is_https)).setChecked(true);
        type(mod, R.id.input_server, "127.0.0.1:8443");
        tap(mod, R.id.btn_save_mod_server);
        assertEquals("https://127.0.0.1:8443", AppSettingManager.getInstance().getValidUrlMain());

        mod = Robolectric.setupActivity(ModServerActivity.class);
        // A fresh screen reads the https switch back from the saved setting.
        assertTrue(((CompoundButton) mod.findViewById(R.id.switch_is_https)).isChecked());
        type(mod, R.id.input_server, "bad host");
        tap(mod, R.id.btn_save_mod_server);
        assertEquals("url格式错误", ((TextInputLayout) mod.findViewById(R.id.input_server)).getError().toString());
        assertFalse(mod.isFinishing());

        // An empty address with the private server switched off is accepted, unlike "bad host",
        // and the main URL falls back to the default.
        type(mod, R.id.input_server, "");
        ((CompoundButton) mod.findViewById(R.id.switch_is_mod_server)).setChecked(false);
        tap(mod, R.id.btn_save_mod_server);
        assertTrue(mod.isFinishing());
        assertFalse(AppSettingManager.getInstance().getModServerInfo().mIsModServer);
        assertEquals("https://app.example", AppSettingManager.getInstance().getValidUrlMain());
    }

    @Test
    public void debugAddressTappedFiveTimesOpensTheTestScreens() {
        ModServerActivity mod = Robolectric.setupActivity(ModServerActivity.class);
        type(mod, R.id.input_server, "debug");
        // Five taps on the shade view while the field reads "debug" switch on debug mode, which is
        // confirmed by the toast.
        for (int i = 0; i < 5; i++) tap(mod, R.id.view_shadow);
        toast("已进入调试模式");
        AppHost.signIn("zhangsan", "Passw0rd");
        // Once debug mode is on and a user is signed in, the main screen's test entry opens
        // TestActivity.
        tap(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.view_go_test);
        AppHost.next(TestActivity.class);
    }

    @Test
    public void forgottenPasswordIsResetByPhoneOrByLoginId() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        tap(login, R.id.btn_forget_password);
        ForgetPasswordActivity forget = AppHost.next(ForgetPasswordActivity.class);
        type(forget, R.id.edt_user_name, "13800138000");
        tap(forget, R.id.btnDone);
        SMSActivity sms = AppHost.next(SMSActivity.class);
        // A wrong three-digit code keeps the done button hidden; only the code the stub server
        // recorded for the number shows it.
        type(sms, R.id.edt_verification_code, "123");
        assertEquals(View.GONE, sms.findViewById(R.id.btnDone).getVisibility());
        type(sms, R.id.edt_verification_code, server.smsCode("13800138000"));
        assertEquals(View.VISIBLE, sms.findViewById(R.id.btnDone).getVisibility());
        type(sms, R.id.input_new_pwd, "12345");
        tap(sms, R.id.btnDone);
        // The five-digit password is refused, so the SMS screen stays and a valid one can be typed
        // into the same field.
        toast("重设密码失败:密码不符合规范");
        type(sms, R.id.input_new_pwd, "NewPass1");
        tap(sms, R.id.btnDone);
        AppHost.next(LoginActivity.class);
        AppHost.signIn("zhangsan", "NewPass1");

        // Reuses the first forget screen, still held in the local, to reset by login id rather
        // than by phone.
        type(forget, R.id.edt_user_name, "zhangsan");
        tap(forget, R.id.btnDone);
        sms = AppHost.next(SMSActivity.class);
        // Advancing 61 seconds lets the resend countdown run out; the disabled button after the
        // click shows that a new countdown has begun.
        AppHost.idle(61_000); // no SMS came: after the countdown, ask again
        View again = sms.findViewById(R.id.btn_get_verification_code);
        again.performClick();
        AppHost.waitFor(() -> !again.isEnabled());
        // The stub server records the code under the login id used for the request.
        type(sms, R.id.edt_verification_code, server.smsCode("zhangsan"));
        type(sms, R.id.input_new_pwd, "Passw0rd2");
        tap(sms, R.id.btnDone);
        AppHost.next(LoginActivity.class);
        AppHost.signIn("zhangsan", "Passw0rd2");
    }

    @Test
    public void meTabChangesThePasswordAfterTheHandshakeWithTheSession() {
        AppHost.signIn("zhangsan", "Passw0rd");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main, R.id.navigation_my);
        AppHost.idle(100);
        tap(main, R.id.main_my_pass);
        SmsForResetActivity reset = AppHost.next(SmsForResetActivity.class);
        // The reset screen fills in the signed-in user's phone, which is the key the stub server
        // uses for the code.
        assertEquals("13800138000", text(reset, R.id.edt_account));
        tap(reset, R.id.btn_get_verification_code);
        // Waits until the stub server has issued a code, because the request runs asynchronously
        // after the tap.
        AppHost.waitFor(() -> server.smsCode("13800138000") != null);
        type(reset, R.id.edt_verification_code, server.smsCode("13800138000"));
        type(reset, R.id.input_new_pwd, "NewPass1");
        tap(reset, R.id.btn_commit);
        AppHost.next(LoginActivity.class);
        AppHost.signIn("zhangsan", "NewPass1");
    }

    @Test
    public void phoneIsBoundThenTheDefaultPasswordPromptReachesTheResetWithoutASession() {
        // Starts SmsForResetActivity from a bare activity; because this user has no phone, the
        // test expects it to go on to PhoneForResetActivity.
        AppHost.signIn("lisi", "123456"); // default password, no phone yet
        SmsForResetActivity.actionStart(Robolectric.setupActivity(Activity.class));
        AppHost.next(SmsForResetActivity.class);
        PhoneForResetActivity phone = AppHost.next(PhoneForResetActivity.class);
        type(phone, R.id.input_phone, "13900139000");
        tap(phone, R.id.btn_get_verification_code);
        AppHost.waitFor(() -> server.smsCode("13900139000") != null);
        type(phone, R.id.input_verification, server.smsCode("13900139000"));
        tap(phone, R.id.btn_commit);
        // After binding, the reset screen opens again with the newly bound number in the account
        // field.
        assertEquals("13900139000", text(AppHost.next(SmsForResetActivity.class), R.id.edt_account));

        RetrofitManager.getInstance().clearCookie(); // the session has ended since
        AppSettingManager.getInstance().saveUpdateNoticeTime(System.currentTimeMillis()); // no update check now
        Robolectric.buildActivity(MainActivity.class).setup();
        // The main screen shows a dialog for the default password; its positive button must reach
        // the reset screen even with no cookie.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.next(SmsForResetActivity.class);
    }

    @Test
    public void expiredSessionsReLogInForEachCallerAndWithoutBindIdAskForLogin() {
        AppHost.signIn("zhangsan", "Passw0rd");
        // Each of the two rounds clears the session cookie, and handShakeWithLogin still succeeds,
        // so it signs in again on every call.
        for (int i = 0; i < 2; i++) {
            RetrofitManager.getInstance().clearCookie();
            assertEquals("ok", shake());
        }
        RetrofitManager.getInstance().clearCookie();
        // With no bind id there is nothing to re-login with, so the callback reports online but
        // needing login.
        UserManager.getInstance().removeBindId();
        assertEquals("offline false, need login true", shake());
    }

    /**
     * Returns "ok" or the onCheckFailed flags as text: for example, false and true give "offline
     * false, need login true".
     */
    private static String shake() {
        String[] answer = new String[1];
        HandShakeHandler.getInstance().handShakeWithLogin(new HandShakeHandler.shakeResultCallback() {
            @Override
            protected void onSuccess() {
                answer[0] = "ok";
            }

            @Override
            protected void onCheckFailed(boolean isOffLine, boolean isNeedLogin) {
                answer[0] = "offline " + isOffLine + ", need login " + isNeedLogin;
            }
        });
        AppHost.waitFor(() -> answer[0] != null);
        return answer[0];
    }

    /** A process restart: the app's singletons are built again from what it stored. */
    private static void restart() throws Exception {
        // Only fields of the class's own type are cleared; set(null, null) works only for static
        // ones, so these singleton holders must be static.
        for (Class<?> c : new Class<?>[]{AppSettingManager.class, RetrofitManager.class}) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    private static void type(Activity screen, int id, String text) {
        View view = screen.findViewById(id);
        // Accepts either a TextInputLayout id or a plain text view id, unwrapping the layout to
        // its EditText.
        if (view instanceof TextInputLayout) view = ((TextInputLayout) view).getEditText();
        ((TextView) view).setText(text);
    }

    private static String text(Activity screen, int id) {
        // The id must be a TextInputLayout that has an EditText, or the cast or getText fails.
        return ((TextInputLayout) screen.findViewById(id)).getEditText().getText().toString();
    }

    private static void tap(Activity screen, int id) {
        // performClick runs the listener on the calling thread; any asynchronous effects are
        // awaited separately with AppHost.waitFor or AppHost.next.
        screen.findViewById(id).performClick();
    }

    private static void toast(String text) {
        // Waits until the latest toast has exactly this text, so an older toast with other text
        // does not satisfy it.
        AppHost.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
