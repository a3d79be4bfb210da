package com.dravibex.iwop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.dravibex.iwop.activity.PageActivity;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.models.AppsBean;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * A web page's side of PageActivity under Robolectric, where a WebView runs no JavaScript: calls
 * go to the `command` object the app registers, and answers are read from the scripts the app
 * evaluates in the web view. Test classes using it declare
 * {@code @Config(shadows = PageHost.RecordingWebView.class)}.
 */
public final class PageHost {
    public final PageActivity activity;
    private int mNextId;

    private PageHost(PageActivity activity) {
        this.activity = activity;
    }

    /** Opens a signed-in user's app as the home grid does, and waits until the page is loaded. */
    public static PageHost openApp(String appId) {
        for (AppsBean app : AppSettingManager.getInstance().getAppList()) {
            if (app.mId.equals(appId)) {
                PageActivity.Companion.actionStart(Robolectric.buildActivity(Activity.class).setup().get(), app, app.url, app.mId, app.mSsoUrl, -1);
                return loaded(AppHost.next(PageActivity.class));
            }
        }
        throw new AssertionError("no app " + appId);
    }

    /** Waits until the activity has loaded its page in the web view. */
    public static PageHost loaded(PageActivity activity) {
        PageHost page = new PageHost(activity);
        AppHost.waitFor(() -> page.shadow().getLastLoadedUrl() != null);
        return page;
    }

    public RecordingWebView shadow() {
        return Shadow.extract((WebView) activity.mWebView.getView());
    }

    /** Posts {callbackId, command, params} as a page's iwop.js does; gives the callbackId. */
    public String call(String command, JSONObject params) throws Exception {
        String id = "cb" + (++mNextId);
        post(new JSONObject().put("callbackId", id).put("command", command).put("params", params).toString());
        return id;
    }

    public void post(String message) throws Exception {
        Object command = shadow().getJavascriptInterface("command");
        Method postMessage = command.getClass().getMethod("postMessage", String.class);
        postMessage.setAccessible(true);
        postMessage.invoke(command, message);
    }

    /** Waits for the script that answers the call (triggerSuccess/triggerFail) and gives it. */
    public String answer(String callbackId) {
        String[] found = new String[1];
        AppHost.waitFor(() -> (found[0] = find("triggerSuccess('" + callbackId + "'")) != null
                || (found[0] = find("triggerFail('" + callbackId + "'")) != null);
        return found[0];
    }

    /** The first evaluated script containing the text, or null. */
    public String find(String text) {
        for (String script : new ArrayList<>(shadow().scripts)) {
            if (script.contains(text)) return script;
        }
        return null;
    }

    /** Robolectric's WebView shadow, keeping every script the app evaluates. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        public final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }
}
