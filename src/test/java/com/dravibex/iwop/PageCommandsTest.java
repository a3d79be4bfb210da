/*
 * Tests the bridge commands of a loaded web app. Before each test the user signs in against the
 * stub server and opens the "web" app through PageHost. Each test posts JSON commands to the
 * page's command object. It then polls the scripts the app evaluates for triggerSuccess,
 * triggerFail, triggerProgress or triggerEvent text that carries the callback id. Because matching
 * is by callback id, answers may arrive in any order. Tests share no state: the server, the
 * sign-in and the page are made again for each one.
 */
package com.dravibex.iwop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;
import android.widget.Toast;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dravibex.iwop.activity.PageActivity;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.handler.EventHanlder;
import com.dravibex.iwop.net.RetrofitManager;
import com.dravibex.iwop.utils.FileHandler;

import org.json.JSONArray;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;
import stubserver.Server;

/** Bridge commands of a signed-in user's web app: uploads and session, navigation, pop-ups, page events, bad calls. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageHost.RecordingWebView.class)
public class PageCommandsTest {
    /**
     * Started afresh for each test and stopped in leavePage.
     */
    private Server server;
    private PageHost page;

    @Before
    public void openWebApp() throws Exception {
        server = AppHost.startServer();
        // Signing in first gives the app its user and the app list that PageHost.openApp searches
        // for the id.
        AppHost.signIn("zhangsan", "Passw0rd");
        page = PageHost.openApp("web");
    }

    /** The page is left as a user leaves it (paused, stopped: off the event bus, which outlives the test). */
    @After
    public void leavePage() {
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        system.callActivityOnPause(page.activity);
        system.callActivityOnStop(page.activity);
        // Stopped last, once the page no longer runs.
        server.stop();
    }

    /** The script answering the call (its triggerSuccess or triggerFail, not a progress). */
    private String answer(String id) {
        // A one-element array, because the lambda can only capture effectively final locals and
        // must still hand back its match.
        String[] found = new String[1];
        // The closing quote after the id keeps "cb1" from matching "cb10". Success is tried before
        // Fail on each poll.
        AppHost.waitFor(() -> (found[0] = page.find("Success('" + id + "'")) != null || (found[0] = page.find("Fail('" + id + "'")) != null);
        return found[0];
    }

    @Test
    public void uploadFileSessionAndUserInfo() throws Exception {
        // Mixed Chinese and ASCII text, so the byte-for-byte check catches any re-encoding. In
        // UTF-8 it is 4 × 3 + 1 + 4 = 17 bytes.
        byte[] bytes = "巡检记录 2024".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(FileHandler.getTempPath(), "note.txt").toPath(), bytes);
        String up = page.call("uploadFile", new JSONObject().put("filePath", "iwop://temp/note.txt"));
        String answer = answer(up);
        // The answer carries the key as itask/<name>.txt, with the slash escaped as \/ in the
        // JSON. That is why the pattern has doubled backslashes. The group captures the file name.
        Matcher key = Pattern.compile("triggerSuccess\\('" + up + "', \\{\"savedKey\":\"itask\\\\/(\\w+\\.txt)\"\\}\\)").matcher(answer);
        assertTrue(answer, key.find());
        // The stub server returns what it stored under that key, which shows that every byte
        // arrived.
        assertArrayEquals(bytes, server.upload("itask/" + key.group(1)));
        // The finished upload reports a ratio of 1.0 and the total byte count, 17 here.
        assertNotNull(page.find("triggerProgress('" + up + "', 1.0, " + bytes.length + ", "));

        // The profile comes from the signed-in user held by the stub server.
        String user = answer(page.call("getUserInfo", new JSONObject()));
        assertTrue(user, user.contains("{\"userId\":\"1001\",\"userName\":\"张三\",\"userPhone\":\"13800138000\",\"currentTenantId\":1,\"currentTenantName\":\"一号项目部\"}"));

        String alive = page.call("checkSession", new JSONObject());
        assertTrue(answer(alive).endsWith("triggerSuccess('" + alive + "')"));

        // the session ends on the server (its /logout, through the app's client and cookie jar)
        RetrofitManager.getInstance().getClient().newCall(new Request.Builder().url("http://127.0.0.1:" + server.port() + "/logout").build()).execute().close();
        // The same call now fails, because the server no longer knows the cookie.
        String gone = page.call("checkSession", new JSONObject());
        assertTrue(answer(gone).endsWith("triggerFail('" + gone + "', 'session not authenticated')"));
        String refused = page.call("uploadFile", new JSONObject().put("filePath", "iwop://temp/note.txt"));
        // Without a session the upload fails at its signature step. contains is used because
        // further detail follows the code.
        assertTrue(answer(refused).contains("triggerFail('" + refused + "', 'ERR_MSG_UPLOAD_SIGNATURE', "));
    }

    @Test
    public void navigationTitleConfigAppsPageAndRotation() throws Exception {
        PageActivity activity = page.activity;
        TextView title = activity.findViewById(R.id.tv_title_bar_title);
        // The title command changes the bar's text view, and this is checked as soon as the answer
        // arrives.
        String set = page.call("setNavigationBarTitle", new JSONObject().put("title", "巡检单"));
        assertTrue(answer(set).endsWith("triggerSuccess('" + set + "')"));
        assertEquals("巡检单", title.getText().toString());

        // only the keys listed in usableKeys are taken
        String config = page.call("setNavigationBarConfig", new JSONObject().put("usableKeys", new JSONArray().put("title").put("backgroundColor"))
                .put("title", "配置").put("backgroundColor", "ff0000").put("style", "translate"));
        // The merged config. style stays "default" though "translate" was sent, because style was
        // not in usableKeys. The hex colour gains a leading #.
        String expected = "{\"title\":\"配置\",\"style\":\"default\",\"backgroundColor\":\"#ff0000\",\"foregroundColor\":\"black\",\"buttonStyle\":\"default\"}";
        String configured = answer(config);
        // The config comes back alongside the bar's size. The statusBarHeight value is not
        // checked, only the key.
        assertTrue(configured, configured.contains("{\"config\":" + expected + ",\"size\":{\"statusBarHeight\":"));
        assertTrue(configured.contains("\"navigationBarHeight\":55"));
        // Idling lets any posted UI work run before the title is read.
        AppHost.idle(100);
        assertEquals("配置", title.getText().toString());
        // a later config without a background keeps the red one
        answer(page.call("setNavigationBarConfig", new JSONObject().put("usableKeys", new JSONArray().put("foregroundColor")).put("foregroundColor", "white")));
        AppHost.idle(100);
        // and so does one with a colour the bar can't show
        answer(page.call("setNavigationBarConfig", new JSONObject().put("usableKeys", new JSONArray().put("backgroundColor")).put("backgroundColor", "blue")));
        AppHost.idle(100);
        // White text shows the foregroundColor call took effect, even with a later config call in
        // between.
        assertEquals(Color.WHITE, title.getCurrentTextColor());
        String get = page.call("getNavigationBarConfig", new JSONObject());
        // The stored config combines both calls. The background stays ff0000 from the first call,
        // the foreground is white from the second, and "blue" is dropped.
        assertTrue(answer(get).endsWith("triggerSuccess('" + get + "', " + expected.replace("black", "white") + ")"));
        // Color.RED is #ff0000, so the bar still shows the first colour.
        assertEquals(Color.RED, ((ColorDrawable) activity.findViewById(R.id.titleBar).getBackground()).getColor());

        // Pairs of appId and expected message: not found, jumping not supported, not downloaded,
        // and invalid appId for the empty id.
        String[][] refused = {{"nope", "没有找到应用"}, {"standalone", "此应用不支持跳转"}, {"module", "应用没有下载"}, {"", "无效的appId"}};
        for (String[] app : refused) {
            String open = page.call("openApp", new JSONObject().put("appId", app[0]));
            // The message arrives as a one-element JSON array after the ERR_COMMAND_INVOKE code.
            assertTrue(answer(open).endsWith("triggerFail('" + open + "', 'ERR_COMMAND_INVOKE', [\"" + app[1] + "\"])"));
        }
        String open = page.call("openApp", new JSONObject().put("appId", "web"));
        assertTrue(answer(open).endsWith("triggerSuccess('" + open + "')"));
        // Opening an app starts another PageActivity. Its extras are the app's id and its title
        // from the app list.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PageActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("web", started.getStringExtra("appId"));
        assertEquals("任务", started.getStringExtra("title"));
        // the opened page closes: the page beneath keeps its app's storage
        ActivityController<PageActivity> opened = Robolectric.buildActivity(PageActivity.class, started).setup();
        // Waits for the second page to load, so its setup is complete before it is torn down.
        PageHost.loaded(opened.get());
        opened.pause().stop().destroy();
        // The first page is resumed, as it would be after the page on top closes.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        String stored = page.call("getStorage", new JSONObject().put("key", "k"));
        // An empty object means key k holds nothing in this app's storage, which is a success and
        // not a failure.
        assertTrue(answer(stored).endsWith("triggerSuccess('" + stored + "', {})"));

        String base = "http://127.0.0.1:" + server.port();
        // A path with a leading slash is resolved against the server's base URL.
        String replace = page.call("replacePage", new JSONObject().put("url", "/apps/web/index.html?step=2"));
        assertTrue(answer(replace).endsWith("triggerSuccess('" + replace + "')"));
        assertEquals(base + "/apps/web/index.html?step=2", page.shadow().getLastLoadedUrl());
        // A path without the slash resolves the same way. apps/web/index.html?step=4 becomes base
        // + /apps/web/index.html?step=4.
        replace = page.call("replacePage", new JSONObject().put("url", "apps/web/index.html?step=4"));
        answer(replace);
        assertEquals(base + "/apps/web/index.html?step=4", page.shadow().getLastLoadedUrl());
        String noUrl = page.call("replacePage", new JSONObject());
        // With no url the call fails with neither a code nor a message.
        assertTrue(answer(noUrl).endsWith("triggerFail('" + noUrl + "')"));
        // with no app list kept (cleared), an app is not found
        AppSettingManager.getInstance().clearApps();
        // The same appId that opened before is now refused with "app not found".
        String noList = page.call("openApp", new JSONObject().put("appId", "web"));
        assertTrue(answer(noList).endsWith("triggerFail('" + noList + "', 'ERR_COMMAND_INVOKE', [\"没有找到应用\"])"));

        // showStatusBar false turns the page landscape, hides the title bar and sets the
        // full-screen window flag. resetView restores portrait and the bar.
        String rotate = page.call("rotateView", new JSONObject().put("showStatusBar", false));
        assertTrue(answer(rotate).endsWith("triggerSuccess('" + rotate + "')"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(View.GONE, activity.mTitleBar.getVisibility());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        String reset = page.call("resetView", new JSONObject());
        assertTrue(answer(reset).endsWith("triggerSuccess('" + reset + "')"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(View.VISIBLE, activity.mTitleBar.getVisibility());

        String close = page.call("closePage", new JSONObject());
        assertTrue(answer(close).endsWith("triggerSuccess('" + close + "')"));
        // isFinishing is true once finish() has been called.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void popupsAnsweredByTheUsersTap() throws Exception {
        // A duration of 3 gives Toast.LENGTH_LONG.
        String toast = page.call("showToast", new JSONObject().put("text", "已保存").put("duration", 3));
        assertTrue(answer(toast).endsWith("triggerSuccess('" + toast + "')"));
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        // The loading view is placed inside progress_box.
        ViewGroup box = page.activity.findViewById(R.id.progress_box);
        String loading = page.call("showLoading", new JSONObject().put("text", "稍候").put("mask", true));
        assertTrue(answer(loading).endsWith("triggerSuccess('" + loading + "')"));
        assertEquals("稍候", ((TextView) box.findViewById(R.id.tv_dialog_content)).getText().toString());
        // The box consumes the touch, so mask true blocks the page beneath. Once hideLoading has
        // emptied the box, the same touch is not consumed.
        assertTrue(box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        String hide = page.call("hideLoading", new JSONObject());
        assertTrue(answer(hide).endsWith("triggerSuccess('" + hide + "')"));
        assertEquals(0, box.getChildCount());
        assertFalse(box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));

        String sheet = page.call("showActionSheet", new JSONObject().put("title", "上传方式").put("itemList", new JSONArray().put("拍照").put("相册")));
        // The sheet opens in its own window, and a second of looper time lets it appear before it
        // is searched.
        AppHost.idle(1000);
        ((View) shown("相册").getParent()).performClick();
        assertTrue(answer(sheet).endsWith("triggerSuccess('" + sheet + "', {\"buttonIndex\":1})"));
        String cancelled = page.call("showActionSheet", new JSONObject().put("itemList", new JSONArray().put("拍照")).put("cancelButton", "算了"));
        AppHost.idle(1000);
        // Tapping the cancel button answers buttonIndex -1.
        shown("算了").performClick();
        assertTrue(answer(cancelled).endsWith("triggerSuccess('" + cancelled + "', {\"buttonIndex\":-1})"));
        String back = page.call("showActionSheet", new JSONObject().put("itemList", new JSONArray().put("拍照")));
        AppHost.idle(1000);
        // The root of the sheet's window takes the back key as a down and up pair, as a real press
        // sends it. This also answers -1.
        View sheetWindow = shown("拍照").getRootView();
        sheetWindow.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        sheetWindow.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(answer(back).endsWith("triggerSuccess('" + back + "', {\"buttonIndex\":-1})"));

        String alert = page.call("showAlert", new JSONObject().put("title", "提示").put("message", "保存成功").put("buttonName", "好"));
        // The alert is shown while the command is handled, so no wait is needed before taking the
        // latest dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("好", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(answer(alert).endsWith("triggerSuccess('" + alert + "')"));

        // no confirmText: the confirm button falls back to 知道了
        String confirm = page.call("showModal", new JSONObject().put("title", "删除").put("content", "确定删除?").put("cancelText", "不删"));
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("知道了", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirm button answers buttonIndex 0, and the cancel button -1 below.
        assertTrue(answer(confirm).endsWith("triggerSuccess('" + confirm + "', {\"buttonIndex\":0})"));
        String refuse = page.call("showModal", new JSONObject().put("content", "确定删除?").put("cancelText", "不删"));
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("不删", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(answer(refuse).endsWith("triggerSuccess('" + refuse + "', {\"buttonIndex\":-1})"));
    }

    @Test
    public void eventsReachThePage() throws Exception {
        TextView title = page.activity.findViewById(R.id.tv_title_bar_title);
        // Two clicks in quick succession count as a double click on the title.
        title.performClick();
        title.performClick();
        assertNotNull(page.find("triggerEvent('onTitleDoubleClick')"));

        // the device goes offline: the app's network receiver tells the page
        shadowOf((ConnectivityManager) page.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The receiver is registered after the network is set to none, so the broadcast below
        // finds both in place.
        ApplicationIWOP.getInstance().registerNetWorkReceiver();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is delivered through the looper, so the test polls until the page is told.
        AppHost.waitFor(() -> page.find("triggerEvent('onNetworkStatusChange', {\"isConnected\":false,\"networkType\":\"none\"})") != null);

        // a download's progress reaches the page through EventHanlder, with the file's size as the total
        String down = page.call("downloadFile", new JSONObject().put("url", "http://127.0.0.1:" + server.port() + "/download/iwop/README.txt"));
        answer(down);
        // Ratio, bytes and total: 1.0 × 126 gives 126.0.
        assertNotNull(page.find("triggerProgress('" + down + "', 1.0, 126, 126.0)"));

        // web calls answered later: sticky ones wait while the page is stopped, plain ones are lost
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        system.callActivityOnPause(page.activity);
        assertNotNull(page.find("triggerEvent('onPagePause')"));
        system.callActivityOnStop(page.activity);
        // true makes the answer sticky. It is held while the page is stopped and evaluated on
        // resume.
        EventHanlder.callbackSuccess("later", "{\"ok\":1}", true);
        // A plain failure sent while the page is stopped is dropped and never reaches the page.
        EventHanlder.callbackFaile("lost", "ERR_X");
        assertNull(page.find("'later'"));
        system.callActivityOnRestart(page.activity);
        system.callActivityOnStart(page.activity);
        system.callActivityOnResume(page.activity);
        assertNotNull(page.find("triggerSuccess('later', {\"ok\":1})"));
        assertNotNull(page.find("triggerEvent('onPageResume')"));
        assertNull(page.find("'lost'"));
        // With the page running again, answers go straight to the page.
        EventHanlder.callbackFaile("now", "ERR_X");
        EventHanlder.callbackProgress("now", 0.5f, 2048);
        assertNotNull(page.find("triggerFail('now', 'ERR_X')"));
        assertEquals(1, page.shadow().scripts.stream().filter(s -> s.contains("triggerFail('now'")).count()); // answered once
        // The fourth value is the ratio times the given size: 0.5 × 2048 = 1024.0.
        assertNotNull(page.find("triggerProgress('now', 0.5, 2048, 1024.0)"));
    }

    @Test
    public void unknownCommandAndMissingParameterFail() throws Exception {
        String unknown = page.call("flyAway", new JSONObject());
        // An unknown command fails with the text of a NoSuchMethodException under
        // ERR_SYSTEM_ERROR.
        assertTrue(answer(unknown).contains("triggerFail('" + unknown + "', 'ERR_SYSTEM_ERROR', [\"java.lang.NoSuchMethodException: "));
        String noTitle = page.call("setNavigationBarTitle", new JSONObject());
        // A missing required parameter comes back as a JSONException, behind the app's own prefix.
        assertTrue(answer(noTitle).endsWith("triggerFail('" + noTitle + "', 'ERR_SYSTEM_ERROR', [\"java has caused a exception:org.json.JSONException: No value for title\"])"));
        // A raw message with no params fails before any command runs. It is answered under the id
        // it gave.
        page.post("{\"callbackId\":\"bare\",\"command\":\"getUserInfo\"}");
        assertTrue(answer("bare").endsWith("triggerFail('bare', 'ERR_SYSTEM_ERROR', [\"org.json.JSONException: No value for params\"])"));
    }

    /** The view showing the text in any window on screen (the activity's, a dialog's, a popup's). */
    private static View shown(String text) {
        // Every window root is tracked here, so dialogs and popups are searched along with the
        // activity.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            ArrayList<View> found = new ArrayList<>();
            windows.getRootView(name).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            // The first match wins, in the order the roots are listed.
            if (!found.isEmpty()) return found.get(0);
        }
        throw new AssertionError("not shown: " + text);
    }
}
