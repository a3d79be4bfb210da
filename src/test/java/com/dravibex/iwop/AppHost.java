package com.dravibex.iwop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.handler.AppPreCheckHandler;
import com.dravibex.iwop.models.TenantBean;
import com.dravibex.iwop.presenter.LoginPresenter;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.security.Security;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.Server;

/**
 * The host side of a run: the replacement server, the app pointed at it through its own
 * private-cloud setting, BouncyCastle as a device's platform provides it, and the main looper
 * driven until the app has done what a test waits for.
 */
public final class AppHost {
    private AppHost() {}

    /** Starts the replacement server on a free loopback port and points the app at it. */
    public static Server startServer() throws Exception {
        if (Security.getProvider("BC") == null) Security.addProvider(new BouncyCastleProvider());
        Server server = Server.start(0);
        AppSettingManager.getInstance().saveModServerInfo(true, false, "127.0.0.1:" + server.port());
        return server;
    }

    /**
     * Signs in as the login screen does (LoginPresenter: login, session, tenants, tenant switch,
     * then the tenant's app list) and gives the tenant chosen.
     */
    public static TenantBean signIn(String user, String password) {
        TenantBean[] tenant = new TenantBean[1];
        String[] failure = new String[1];
        LoginPresenter.LoginViewCallback view = (LoginPresenter.LoginViewCallback) Proxy.newProxyInstance(
                AppHost.class.getClassLoader(), new Class<?>[]{LoginPresenter.LoginViewCallback.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onTenantChanged")) tenant[0] = (TenantBean) args[1];
                    if (method.getName().equals("onLoginFailed")) failure[0] = String.valueOf(args[1]);
                    return null;
                });
        LoginPresenter.create(view).login(user, password);
        waitFor(() -> tenant[0] != null || failure[0] != null);
        if (failure[0] != null) throw new AssertionError("login failed: " + failure[0]);
        boolean[] apps = new boolean[1];
        new AppPreCheckHandler().getMethodList(tenant[0], target -> apps[0] = true);
        waitFor(() -> apps[0]);
        return tenant[0];
    }

    /** Runs the main looper (and its clock) until the condition holds; fails after 20 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle(50);
        }
    }

    /** Lets the main looper's clock run on by ms, with real time for the network threads. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            Thread.sleep(10);
        } catch (InterruptedException ignored) {
        }
    }

    /** The next activity the app started, created and shown as the system would; waits for it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Class<T> expected) {
        Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        if (!expected.getName().equals(intent[0].getComponent().getClassName()))
            throw new AssertionError("started " + intent[0].getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent[0]).setup().get();
    }
}
