/*
 * Robolectric tests that drive push handling from sign-in to the screens a push opens, against a
 * stub server started fresh for each test. setUp signs in and takes the PushAgent, and the tests
 * check what it registered and deliver pushes through it. Each delivery is followed by checks on
 * the unread badge, on the started activity that a notification's click produces, or on the log
 * upload or sign-out that a custom message causes. deliver() clears all notifications first, so a
 * test can always take notification 0 as the one it just delivered.
 */
package com.dravibex.iwop.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import com.aliyun.sls.android.sdk.request.PostLogRequest;
import com.dravibex.iwop.AppHost;
import com.dravibex.iwop.PageHost;
import com.dravibex.iwop.R;
import com.dravibex.iwop.activity.AlertActivity;
import com.dravibex.iwop.activity.MiPushReceiveActivity;
import com.dravibex.iwop.activity.NoticeDetailsActivity;
import com.dravibex.iwop.activity.PageActivity;
import com.dravibex.iwop.activity.SplashActivity;
import com.dravibex.iwop.activity.main.MainActivity;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.handler.LogCreator;
import com.dravibex.iwop.presenter.NotifyReadStateHelper;
import com.google.gson.JsonObject;
import com.umeng.message.PushAgent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubserver.Server;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageHost.RecordingWebView.class)
public class PushTest {
    /**
     * Robolectric's application for this test; every system service below is read from it, so its
     * shadows record notifications, started activities and tasks.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Server server;
    private PushAgent agent;

    @Before
    public void setUp() throws Exception {
        // The server is started before sign-in and stopped in tearDown, so each test works against
        // its own instance.
        server = AppHost.startServer();
        AppHost.signIn("zhangsan", "Passw0rd");
        agent = PushAgent.getInstance(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void tokenTagsAliasThenANotificationRefreshesTheBadgeAndItsClickOpensThePage() throws Exception {
        // The server's record for user 1001 must carry the push registration id both as its device
        // id and as its push id.
        JsonObject device = server.device("1001");
        assertEquals(agent.getRegistrationId(), device.get("deviceId").getAsString());
        assertEquals(agent.getRegistrationId(), device.get("pushId").getAsString());
        List<String> tags = new ArrayList<>();
        // The callback appends whatever tags it is given, and the assertion after it reads the
        // list without waiting, so the tags must already have arrived when getTags returns.
        agent.getTagManager().getTags((ok, list) -> tags.addAll(list));
        // The list itself is the failure message, so a mismatch shows the tags actually bound.
        assertTrue(tags.toString(), tags.containsAll(List.of("tenant-1", "tenant-2")));
        startMain();
        // The alias is checked only after MainActivity is up, so it is expected to be set by then.
        assertEquals("user-1001", agent.getAlias("id"));

        PageHost page = PageHost.openApp("web");
        TextView badge = page.activity.findViewById(R.id.tv_notify_badge);
        // The count starts at 3. The read below is stored on the server first, and the badge is
        // expected to show 2 only once the notification has been delivered after it.
        AppHost.waitFor(() -> "3".equals(badge.getText().toString()));
        new NotifyReadStateHelper(app).setNotifyRead("1", "1700000000101"); // read on another screen
        AppHost.waitFor(() -> server.readMessages("1001").contains("1700000000101"));
        deliver("notification", new JSONObject().put("group", 2).put("msgId", "1700000200201").put("tenantId", 1)
                .put("url", "/apps/web/index.html?task=201"));
        AppHost.waitFor(() -> "2".equals(badge.getText().toString()));

        while (shadowOf(app).getNextStartedActivity() != null) ;
        // deliver() cancelled all earlier notifications, so index 0 is the one just posted; send()
        // fires its content PendingIntent as a tap would.
        shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0).contentIntent.send();
        Intent opened = started();
        // A group-2 push with a url opens PageActivity with that url.
        assertEquals(PageActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("/apps/web/index.html?task=201", opened.getStringExtra("url"));
        // A group-1 push without a url; its click must start a screen that carries the msgId.
        deliver("notification", new JSONObject().put("group", 1).put("msgId", "1700000100102").put("tenantId", 1));
        shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0).contentIntent.send();
        assertEquals("1700000100102", started().getStringExtra("msgId"));
        // Same message, but for tenant 9; its click is expected to fail with the permission toast
        // and to start nothing.
        deliver("notification", new JSONObject().put("group", 2).put("msgId", "1700000200201").put("tenantId", 9).put("url", "/apps/web/index.html"));
        shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0).contentIntent.send();
        AppHost.waitFor(() -> "打开消息失败:没有权限".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aClickWhileTheAppIsNotRunningGoesThroughTheSplashThenOn() throws Exception {
        // A click while the app is not running arrives as a MiPushReceiveActivity start whose body
        // extra nests the push. Here "custom" is a JSON object, while deliver() passes it as a
        // string.
        Robolectric.buildActivity(MiPushReceiveActivity.class, new Intent(app, MiPushReceiveActivity.class).putExtra("body",
                "{\"body\":{\"after_open\":\"go_custom\",\"custom\":{\"group\":1,\"msgId\":\"1700000000101\",\"tenantId\":1}}}")).setup();
        // The screens are expected in this order: splash, then main, then the notice details for
        // the pushed msgId.
        AppHost.next(SplashActivity.class);
        AppHost.next(MainActivity.class);
        assertEquals("1700000000101", AppHost.next(NoticeDetailsActivity.class).getIntent().getStringExtra("msgId"));
    }

    @Test
    public void customMessagesUploadTheLogsOrLogOut() throws Exception {
        // The app must look as if it is running in front before the custom pushes arrive.
        startMain();
        LogCreator.log("before the push").save();
        // The live list of requests the SLS client has posted; the waitFor below reads it again on
        // each check.
        List<PostLogRequest> posted = ApplicationIWOP().getSLSClient().posted;
        int before = posted.size(); // the start's own log check may have sent its rows
        // A custom message of type 2 uploads the saved logs; the first request posted after the
        // push must hold the row saved above.
        deliver("custom", new JSONObject().put("type", 2));
        AppHost.waitFor(() -> posted.size() > before);
        assertTrue(posted.get(before).logGroup.LogGroupToJsonString().contains("before the push"));

        // Type 1 signs the user out: an AlertActivity follows, and both the user id and the push
        // alias are cleared.
        deliver("custom", new JSONObject().put("type", 1));
        AppHost.next(AlertActivity.class);
        assertNull(UserManager.getInstance().getUser().mId);
        assertNull(agent.getAlias("id"));
    }

    /**
     * The application singleton, reached with its full name because this helper has the same name
     * as the class.
     */
    private static com.dravibex.iwop.ApplicationIWOP ApplicationIWOP() {
        return com.dravibex.iwop.ApplicationIWOP.getInstance();
    }

    /** MainActivity shown, and in the device's task list as the system would have it. */
    private void startMain() {
        // Built up to resumed with the pageState extra set to 1.
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("pageState", 1)).setup();
        // Robolectric lists no tasks on its own, so one task is given with MainActivity as both
        // base and top activity, and code that reads the running tasks sees the app in front.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = task.topActivity = new ComponentName(app, MainActivity.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
    }

    /** A push as the Umeng channel hands it over; a notification's click goes to the app's custom action. */
    private void deliver(String type, JSONObject custom) throws Exception {
        // Clears earlier notifications so that the next read of notification 0 gets this push.
        app.getSystemService(NotificationManager.class).cancelAll();
        // The custom payload goes in as a string under a fixed title and text, with after_open set
        // to go_custom.
        JSONObject body = new JSONObject().put("title", "新任务").put("text", "请处理").put("after_open", "go_custom")
                .put("custom", custom.toString());
        // display_type is "notification" for a posted notification and "custom" for a silent
        // message.
        agent.deliver(new JSONObject().put("display_type", type).put("body", body).toString());
        // Lets the main looper run for 100 ms so the push is handled before the caller checks its
        // effects.
        AppHost.idle(100);
    }

    private Intent started() {
        // A one-element array, because the lambda cannot assign to a local variable.
        Intent[] intent = new Intent[1];
        // Waits until an activity start is recorded; reading it also takes it off the record.
        AppHost.waitFor(() -> (intent[0] = shadowOf(app).getNextStartedActivity()) != null);
        return intent[0];
    }
}
