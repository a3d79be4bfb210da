/*
 * Starts the replacement server, launches the splash screen without signing in, and checks that
 * the next activity it starts, built through AppHost.next, is the login screen with its
 * account-login button present.
 */
package com.dravibex.iwop;

import static org.junit.Assert.assertNotNull;

import com.dravibex.iwop.activity.SplashActivity;
import com.dravibex.iwop.activity.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void splashWithNoStoredUserOpensLogin() throws Exception {
        AppHost.startServer();
        assertNotNull(ApplicationIWOP.getInstance());
        Robolectric.buildActivity(SplashActivity.class).setup();
        LoginActivity login = AppHost.next(LoginActivity.class);
        assertNotNull(login.findViewById(R.id.btn_account_login));
    }
}
