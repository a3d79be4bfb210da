/*
 * Opens PageActivity under Robolectric the way the app does, with WebView shadowed by Engine, and
 * exercises the bridge's commands against a stub server. Setup clears the user, starts the server,
 * records its base URL and signs in; teardown clears the user again and stops the server. Tests
 * talk to the page through PageHost: call sends a command with JSON parameters, and answer gives
 * the script the activity evaluated in reply. The helpers ok and data read that script as a
 * success carrying a JSON result. Engine keeps the callback of each evaluated script, so a test
 * can answer as the page would.
 */
package com.dravibex.iwop.page;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.dravibex.iwop.AppHost;
import com.dravibex.iwop.PageHost;
import com.dravibex.iwop.R;
import com.dravibex.iwop.activity.PageActivity;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.models.NotifyExtraBean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import stubserver.Server;

/** PageActivity opened as the app opens it, and the bridge's system, storage, file and request commands. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageContainerTest.Engine.class)
public class PageContainerTest {
    private Server server;
    /**
     * Base URL of the current stub server, used to build absolute URLs and to look up cookies.
     */
    private String base;

    @Before
    public void signIn() throws Exception {
        // a login keeps the tenant last chosen, and UserManager lives on across tests: start logged out
        UserManager.getInstance().clearUser();
        server = AppHost.startServer();
        base = "http://127.0.0.1:" + server.port();
        AppHost.signIn("zhangsan", "Passw0rd");
    }

    @After
    public void stopServer() {
        UserManager.getInstance().clearUser();
        server.stop();
    }

    @Test
    public void opensByTheUrlRulesAfterSsoAndHandshake() throws Exception {
        // from the home grid: a relative URL, the JSON headers, the session in the web view, the app's name as title
        PageHost grid = PageHost.openApp("web");
        Engine view = (Engine) grid.shadow();
        // The app's relative URL is resolved against the server's base.
        assertEquals(base + "/apps/web/index.html", view.getLastLoadedUrl());
        assertEquals("true", view.getLastAdditionalHttpHeaders().get("x-client-mobile"));
        assertEquals("application/json", view.getLastAdditionalHttpHeaders().get("accept"));
        assertTrue(CookieManager.getInstance().getCookie(base).contains("SESSION="));
        assertEquals("任务", text(grid.activity, R.id.tv_title_bar_title));
        // The badge count arrives asynchronously, so the test waits for it instead of asserting at
        // once.
        AppHost.waitFor(() -> "3".equals(text(grid.activity, R.id.tv_notify_badge)));
        // the page has no window.iwop when loaded: iwop.js goes in, then iwopOnReady is called
        finishLoading(grid);
        // Answering true to the probe script means the page lacks the bridge, so the activity
        // evaluates the injected script; the test takes it as the first remaining pending entry.
        view.pending.remove("!(window.iwop)").onReceiveValue("true");
        String injected = view.pending.keySet().iterator().next();
        assertTrue(injected.contains("window.iwop = {"));
        // Answering the injection with null completes it, after which the activity evaluates the
        // script that calls iwopOnReady.
        view.pending.remove(injected).onReceiveValue("null");
        assertNotNull(grid.find("window.iwopOnReady && window.iwopOnReady.call(window)"));
        // a blank page or another site's page reached by a link gets no answer from the bridge; the app's page again does
        WebView shown = (WebView) grid.activity.mWebView.getView();
        // Each non-app URL becomes the current page through onPageStarted; a call made there gets
        // an id, and after idling no evaluated script holds that id in quotes, so no answer was
        // sent.
        for (String other : new String[]{"about:blank", "https://other.example/tasks"}) {
            view.getWebViewClient().onPageStarted(shown, other, null);
            String refused = grid.call("getSystemInfo", new JSONObject());
            AppHost.idle(100);
            assertNull(grid.find("'" + refused + "'"));
        }
        // Returning to the app's own URL brings answers back.
        view.getWebViewClient().onPageStarted(shown, base + "/apps/web/index.html", null);
        ok(grid.answer(grid.call("getSystemInfo", new JSONObject())));
        grid.activity.findViewById(R.id.iv_close).performClick();
        assertTrue(grid.activity.isFinishing());

        // appId://path of a web app: the app's SSO URL is fetched first; the URL's nav config sets the bar
        PageHost web = PageHost.loaded(start("web://apps/web/index.html?iwop_nav_title=巡查&iwop_nav_bgcolor=ff0000", "web", -1));
        assertEquals(base + "/apps/web/index.html?iwop_nav_title=巡查&iwop_nav_bgcolor=ff0000", web.shadow().getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(base).contains("SSO_web="));
        finishLoading(web);
        assertEquals("巡查", text(web.activity, R.id.tv_title_bar_title));
        // A colour given without '#' is stored with one, so ff0000 becomes #ff0000.
        assertEquals("#ff0000", web.activity.mTitleBar.getConfig().mBackgroundColor);
        // a colour given with its '#' is taken; one the bar can't show keeps the last
        shown = (WebView) web.activity.mWebView.getView();
        // %23 decodes to '#', so #0000ff is taken; the later value blue is not, and show() keeps
        // #0000ff.
        web.shadow().getWebViewClient().onPageStarted(shown, base + "/apps/web/index.html?iwop_nav_bgcolor=%230000ff", null);
        web.shadow().getWebViewClient().onPageStarted(shown, base + "/apps/web/index.html?iwop_nav_bgcolor=blue", null);
        web.activity.mTitleBar.show();
        assertEquals("#0000ff", web.activity.mTitleBar.getConfig().mBackgroundColor);

        // appId://path of a module app: refused until its package is unpacked, then its local file
        start("module://index.html?x=1", "module", -1);
        AppHost.waitFor(() -> "URL验证失败,应用没有下载".equals(ShadowToast.getTextOfLatestToast()));
        // A module app's files live under the app's files dir at iwop/apps/<appId>; writing
        // index.html there stands for its unpacked package.
        File module = new File(RuntimeEnvironment.getApplication().getFilesDir(), "iwop/apps/module");
        assertTrue(module.mkdirs());
        Files.write(new File(module, "index.html").toPath(), "<html></html>".getBytes(UTF_8));
        PageHost local = PageHost.loaded(start("module://index.html?x=1", "module", -1));
        assertEquals("file://" + module + "/index.html", local.shadow().getLastLoadedUrl());
        ok(local.answer(local.call("getSystemInfo", new JSONObject())));
        // a harmless mistake: an app id the user doesn't have
        start("nosuch://index.html", "nosuch", -1);
        AppHost.waitFor(() -> "URL验证失败,对不起,您没有此应用权限".equals(ShadowToast.getTextOfLatestToast()));

        // a notification for the other tenant: the prompt switches tenant, then the absolute URL; the page's title
        PageActivity.Companion.actionStartNotify(host(), new NotifyExtraBean(2, "任务提醒", base + "/apps/web/index.html?task=201", "201", 2));
        PageActivity notified = AppHost.next(PageActivity.class);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("需要切换租户", ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        // After the switch is accepted the user's tenant id is 2, and the page loads the
        // notification's absolute URL.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PageHost page = PageHost.loaded(notified);
        assertEquals(base + "/apps/web/index.html?task=201", page.shadow().getLastLoadedUrl());
        assertEquals(2, UserManager.getInstance().getUser().mTenantId);
        // A title reported by the page replaces the one in the title bar.
        page.shadow().getWebChromeClient().onReceivedTitle((WebView) page.activity.mWebView.getView(), "工地巡查");
        assertEquals("工地巡查", text(page.activity, R.id.tv_title_bar_title));

        // a notification without a URL falls back to the offline sample page
        PageActivity.Companion.actionStartNotify(host(), new NotifyExtraBean());
        // This falls back to a fixed sample page under external storage.
        assertEquals("file://" + Environment.getExternalStorageDirectory() + "/sample/test-app.example/app-itask-offline/index.html",
                PageHost.loaded(AppHost.next(PageActivity.class)).shadow().getLastLoadedUrl());
    }

    @Test
    public void systemInfoNetworkAndClipboard() throws Exception {
        PageHost page = PageHost.openApp("web");
        JSONObject info = data(call(page, "getSystemInfo"));
        assertEquals(Build.MODEL, info.getString("model"));
        assertEquals("Android" + Build.VERSION.RELEASE, info.getString("system"));
        assertEquals("1.4.1", info.getString("version"));
        assertTrue(info.getInt("screenWidth") > 0 && info.getInt("windowWidth") <= info.getInt("screenWidth"));
        ConnectivityManager cm = (ConnectivityManager) page.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An LTE mobile network reports 4g; with no active network the command reports none.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        assertEquals("4g", data(call(page, "getNetworkType")).getString("result"));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("none", data(call(page, "getNetworkType")).getString("result"));
        // an empty clipboard fails without a code
        assertTrue(call(page, "getClipboardData").endsWith("triggerFail('cb4')"));
        ok(call(page, "setClipboardData", "text", "工单 42"));
        // The text lands in the system clipboard, and getClipboardData then reads it back.
        assertEquals("工单 42", ((ClipboardManager) page.activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        assertEquals("工单 42", data(call(page, "getClipboardData")).getString("text"));
    }

    @Test
    public void storageIsKeptPerServerUserAppAndTenant() throws Exception {
        PageHost web = PageHost.openApp("web");
        ok(call(web, "setStorage", "key", "k", "data", "v1"));
        // A second setStorage on the same key replaces the value, so getStorage gives v2.
        ok(call(web, "setStorage", "key", "k", "data", "v2"));
        // The value is stored as the string given and comes back unparsed.
        ok(call(web, "setStorage", "key", "n", "data", "{\"a\":1}"));
        assertEquals("v2", data(call(web, "getStorage", "key", "k")).getString("data"));
        assertEquals("[\"k\",\"n\"]", data(call(web, "getStorageInfo")).getJSONArray("keys").toString());
        ok(call(web, "removeStorage", "key", "k"));
        // stored checks only for a data field, so a missing key gives a success without data, not
        // a failure.
        assertFalse(stored(web, "k")); // a key that is not there: no data, no error
        assertEquals("{\"a\":1}", data(call(web, "getStorage", "key", "n")).getString("data"));
        ok(call(web, "clearStorage"));
        assertEquals(0, data(call(web, "getStorageInfo")).getJSONArray("keys").length());
        ok(call(web, "setStorage", "key", "k", "data", "t1"));

        // another app (a test page opens as "testPage")
        assertFalse(stored(PageHost.loaded(start("/apps/web/index.html", "testPage", -1)), "k"));
        // the same app in the user's other tenant
        PageActivity switching = start("/apps/web/index.html", "web", 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PageHost tenant2 = PageHost.loaded(switching);
        assertFalse(stored(tenant2, "k"));
        ok(call(tenant2, "setStorage", "key", "k", "data", "t2"));
        // another user in that tenant
        AppHost.signIn("lisi", "123456");
        assertFalse(stored(PageHost.loaded(start("/apps/web/index.html", "web", -1)), "k"));
        // the same user and app on another server (on the first, zhangsan's "web" has "k" in both tenants)
        Server other = AppHost.startServer();
        try {
            AppHost.signIn("zhangsan", "Passw0rd");
            assertFalse(stored(PageHost.loaded(start("/apps/web/index.html", "web", -1)), "k"));
        } finally {
            other.stop();
        }
    }

    @Test
    public void filesAndBundlesInTheAppsFileSpace() throws Exception {
        PageHost page = PageHost.openApp("web");
        Application app = RuntimeEnvironment.getApplication();
        String zip = data(call(page, "downloadFile", "url", base + "/apps/module.zip")).getString("tempFilePath");
        assertEquals("iwop://temp/download/module.zip", zip);
        byte[] zipBytes = Files.readAllBytes(new File(app.getFilesDir(), "iwop/temp/download/module.zip").toPath());
        JSONObject info = data(call(page, "getFileInfo", "filePath", zip));
        assertEquals(zipBytes.length, info.getLong("size"));
        // With no algorithm given the digest is MD5, as lower-case hex.
        assertEquals(digest("MD5", zipBytes), info.getString("digest"));
        byte[] index = Files.readAllBytes(Paths.get("stubs/server/www/apps/module/index.html"));
        // This reads one entry of the zip without unpacking it; digestAlgorithm picks SHA-1 and
        // returnContent adds the entry's text.
        JSONObject inBundle = data(call(page, "getFileInfoInBundle", "bundlePath", zip, "filePath", "index.html",
                "digestAlgorithm", "SHA-1", "returnContent", true));
        assertEquals(digest("SHA-1", index), inBundle.getString("digest"));
        assertEquals(new String(index, UTF_8), inBundle.getString("content"));

        String saved = data(call(page, "saveFile", "tempFilePath", zip)).getString("savedFilePath");
        assertTrue(saved, saved.matches("iwop://files/module\\d+\\.zip"));
        JSONObject listed = data(call(page, "getSavedFileList")).getJSONArray("fileList").getJSONObject(0);
        assertEquals(saved, listed.getString("filePath"));
        assertEquals(zipBytes.length, listed.getLong("size"));
        ok(call(page, "removeSavedFile", "filePath", saved));
        assertEquals(0, data(call(page, "getSavedFileList")).getJSONArray("fileList").length());
        // Saving a temp path that does not exist fails with ERR_MSG_SAVEFILE_NOTEMP.
        assertTrue(call(page, "saveFile", "tempFilePath", "iwop://temp/none.zip").endsWith("'ERR_MSG_SAVEFILE_NOTEMP')"));

        JSONObject bundle = data(call(page, "unBundleFile", "filePath", zip, "bundleName", "m"));
        assertEquals("iwop://bundles/m", bundle.getString("bundlePath"));
        assertEquals(index.length, bundle.getLong("size"));
        JSONObject listedBundle = data(call(page, "getBundleList")).getJSONArray("bundleList").getJSONObject(0);
        assertEquals("iwop://bundles/m", listedBundle.getString("bundlePath"));
        assertEquals(index.length, listedBundle.getLong("size"));
        assertEquals(index.length, data(call(page, "getFileInfo", "filePath", "iwop://bundles/m/index.html")).getLong("size"));
        ok(call(page, "removeBundle", "bundlePath", "iwop://bundles/m"));
        // After removeBundle, its files are no longer found.
        assertTrue(call(page, "getFileInfo", "filePath", "iwop://bundles/m/index.html").endsWith("'ERR_MSG_FILEPATH_NOFOUND')"));

        // openDocument hands the file to a viewer through the file provider
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        String readme = data(call(page, "downloadFile", "url", base + "/download/iwop/README.txt")).getString("tempFilePath");
        ok(call(page, "openDocument", "filePath", readme));
        Intent view = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals("content://com.dravibex.iwopcrtg.file.provider/iwop/temp/download/README.txt", view.getData().toString());
        // A path without an extension fails with ERR_MSG_OPENDOCUMENT_FILEEXTEISON.
        assertTrue(call(page, "openDocument", "filePath", "iwop://temp/download/README").contains("'ERR_MSG_OPENDOCUMENT_FILEEXTEISON'"));
        // With activity checking on, starting a viewer that nothing resolves fails, which the
        // command reports as ERR_MSG_OPENDOCUMENT_LINK.
        shadowOf(app).checkActivities(true); // no app on the device views text
        assertTrue(call(page, "openDocument", "filePath", readme).contains("'ERR_MSG_OPENDOCUMENT_LINK'"));

        // saveImageToPhotosAlbum copies into the pictures folder and has the media scanner pick it up
        String png = data(call(page, "downloadFile", "url", base + "/img/head.png")).getString("tempFilePath");
        ok(call(page, "saveImageToPhotosAlbum", "filePath", png));
        File[] album = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, album.length);
        assertArrayEquals(Files.readAllBytes(new File(app.getFilesDir(), "iwop/temp/download/head.png").toPath()), Files.readAllBytes(album[0].toPath()));
        // The last broadcast asks the media scanner to scan the copied picture by its file URI.
        Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(album[0]), scan.getData());
        // A missing source file fails with ERR_MSG_SAVE_ALBUM.
        assertTrue(call(page, "saveImageToPhotosAlbum", "filePath", "iwop://temp/none.png").endsWith("'ERR_MSG_SAVE_ALBUM')"));
    }

    @Test
    public void requestThroughTheSessionAndTheAppsSso() throws Exception {
        // opened by its relative URL no SSO is fetched, so the first call meets a 417, fetches the SSO URL and retries
        PageHost page = PageHost.openApp("web");
        // On a GET the data object becomes the query string; the stub echoes the method, path and
        // query.
        JSONObject got = data(call(page, "request", "url", "/apps/web/api/items", "data", "{\"q\":\"1\"}")).getJSONObject("data");
        assertEquals("GET /apps/web/api/items", got.getString("method") + " " + got.getString("path"));
        assertEquals("1", got.getJSONObject("query").getString("q"));
        // Against the stub, POST stores the body, PATCH merges into it, PUT replaces it and DELETE
        // clears it.
        assertEquals("{\"a\":1}", request(page, "POST", "{\"a\":1}").getJSONObject("stored").toString());
        assertEquals("{\"a\":1,\"b\":2}", request(page, "PATCH", "{\"b\":2}").getJSONObject("stored").toString());
        assertEquals("{\"c\":3}", request(page, "PUT", "{\"c\":3}").getJSONObject("stored").toString());
        assertTrue(request(page, "DELETE", "").isNull("stored"));
        ok(call(page, "request", "url", "/apps/web/api/items", "method", "HEAD"));

        // An absolute URL of an app that does not exist gives a 404; the failure carries the
        // status text and a JSON string with code, message and response body.
        String refused = call(page, "request", "url", base + "/apps/nosuch/api/x", "header", new JSONObject());
        assertTrue(refused, refused.contains("'ERR_MSG_REQUEST', [\"Not Found\"], '{\\\"statusCode\\\":404,\\\"statusMessage\\\":\\\"Not Found\\\",\\\"resBody\\\":"));
        assertTrue(refused.contains("应用不存在"));
        // the answer's text reaches the page whole, a quote in it too
        assertTrue(call(page, "request", "url", base + "/download/O'Brien.txt").contains("O\\'Brien.txt"));
        // Data that is not a JSON object, whether form text or a JSON array, fails with
        // ERR_MSG_REQUEST_METHOD and an empty argument.
        assertTrue(call(page, "request", "url", "/apps/web/api/items", "data", "q=1").endsWith("'ERR_MSG_REQUEST_METHOD', [\"\"])"));
        assertTrue(call(page, "request", "url", "/apps/web/api/items", "data", "[1,2]").endsWith("'ERR_MSG_REQUEST_METHOD', [\"\"])"));
        server.stop();
        // With the server stopped the request fails as a network error.
        assertTrue(call(page, "request", "url", "/apps/web/api/items").contains("'ERR_MSG_NETWORK_ERROR'"));
    }

    /** The web engine's part: keeps each evaluated script's result callback, to be answered as the page would. */
    @Implements(WebView.class)
    public static class Engine extends PageHost.RecordingWebView {
        /**
         * Keyed by script text, so the same script evaluated twice keeps only the later callback.
         */
        final Map<String, ValueCallback<String>> pending = new HashMap<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            // Scripts evaluated without a callback are recorded by the parent only.
            if (callback != null) pending.put(script, callback);
        }
    }

    private static Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Opens a page as TestPageActivity, a notification or openApp do (no AppsBean), and gives the activity. */
    private static PageActivity start(String url, String appId, int tenantId) {
        // Passes null for the app bean and one later argument; a tenant id of 2 where the user is
        // not in tenant 2 brings up the switch prompt, as the storage test shows.
        PageActivity.Companion.actionStart(host(), null, url, appId, null, tenantId);
        return AppHost.next(PageActivity.class);
    }

    /** The engine reports the page's load started and finished. */
    private static void finishLoading(PageHost page) {
        WebView view = (WebView) page.activity.mWebView.getView();
        // Both events use the view's current URL, so the activity sees its own page load; the idle
        // lets it evaluate its follow-up scripts.
        page.shadow().getWebViewClient().onPageStarted(view, view.getUrl(), null);
        page.shadow().getWebViewClient().onPageFinished(view, view.getUrl());
        AppHost.idle(50);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String call(PageHost page, String command, Object... params) throws Exception {
        JSONObject json = new JSONObject();
        // Parameters come in key/value pairs, so call(page, "getStorage", "key", "k") sends
        // {"key":"k"}; an odd count throws on the missing value.
        for (int i = 0; i < params.length; i += 2) json.put((String) params[i], params[i + 1]);
        return page.answer(page.call(command, json));
    }

    private static JSONObject request(PageHost page, String method, String body) throws Exception {
        return data(call(page, "request", "url", "/apps/web/api/items", "method", method, "header", new JSONObject().put("x-trace", "7"), "data", body)).getJSONObject("data");
    }

    private static boolean stored(PageHost page, String key) throws Exception {
        return data(call(page, "getStorage", "key", key)).has("data");
    }

    private static void ok(String answer) {
        assertTrue(answer, answer.contains("triggerSuccess("));
    }

    private static JSONObject data(String answer) throws Exception {
        ok(answer);
        // Takes the text after the first ", " up to the final ')', so an answer ending in
        // triggerSuccess('id', {"x":1}) parses to {"x":1}.
        return new JSONObject(answer.substring(answer.indexOf(", ") + 2, answer.length() - 1));
    }

    private static String digest(String algorithm, byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Each byte becomes two lower-case hex digits, with 0x0a written as 0a, to match the
        // bridge's digest strings.
        for (byte b : MessageDigest.getInstance(algorithm).digest(bytes)) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
