/*
 * Robolectric tests of the upload queue that a web page fills through calls such as addUploadTask,
 * getUploadTaskList, stopUploadTask, removeUploadTask and clearUploadTask. The tests then run the
 * queue from UploadActivity, from a stop made while a request is still open, from an old database,
 * or from a Wi-Fi connectivity broadcast. They check what the stub server received and the state
 * each task reports: 0 while waiting or after a failed upload, 1 once uploaded, 2 once stopped.
 * addTask, task and tasks wrap the page calls, and success() cuts the JSON data out of a
 * triggerSuccess answer. setUp signs in and releases the queue singleton, so each test builds the
 * queue again.
 */
package com.dravibex.iwop.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.dravibex.iwop.AppHost;
import com.dravibex.iwop.PageHost;
import com.dravibex.iwop.R;
import com.dravibex.iwop.activity.UploadActivity;
import com.dravibex.iwop.activity.main.MainActivity;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.general.UserSetting;
import com.dravibex.iwop.handler.UploadTaskContainer;
import com.dravibex.iwop.presenter.NotifyReadStateHelper;
import com.dravibex.iwop.utils.FileHandler;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.Server;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageHost.RecordingWebView.class)
public class UploadQueueTest {
    private Server server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        AppHost.signIn("zhangsan", "Passw0rd");
        UploadTaskContainer.getInstance().release(); // a fresh start: the queue is built again
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    @Config(instrumentedPackages = "com.dravibex.iwop.handler") // its clock is Robolectric's, which stands still while a task is added
    public void pageQueuesTasksAndTheUploadScreenRunsThem() throws Exception {
        PageHost page = PageHost.openApp("web");
        byte[] photo = "photo bytes".getBytes(StandardCharsets.UTF_8);
        for (String name : new String[]{"photo.jpg", "a.jpg", "b.jpg"}) Files.write(new File(FileHandler.getTempPath(), name).toPath(), photo);
        // The good task posts to the app's own path. The bad one posts to a path the server
        // answers with 404, as the lastError check below expects.
        int good = addTask(page, "/apps/web/api/tasks", "photo.jpg", "a.jpg", "b.jpg");
        int bad = addTask(page, "/apps/none/api/tasks", "photo.jpg");

        JSONObject added = task(page, good);
        // Just after it is added, a task is waiting (state 0).
        assertEquals(0, added.getInt("state"));
        JSONObject attachment = new JSONArray(added.getString("attachments")).getJSONObject(0);
        String key = attachment.getString("key");
        // Each attachment is already copied to its own uploadPath when the task is added, with the
        // same bytes as the source file.
        assertArrayEquals(photo, Files.readAllBytes(new File(FileHandler.fixUrlToPath(attachment.getString("uploadPath"))).toPath()));

        UploadActivity screen = Robolectric.buildActivity(UploadActivity.class).setup().get();
        // Both tasks count as still to upload.
        assertEquals("2", text(screen, R.id.tv_to_up_count));
        screen.findViewById(R.id.btn_start_or_pause_update).performClick();
        // The uploaded counter reaches 1: the good task went through and the bad one did not.
        AppHost.waitFor(() -> "1".equals(text(screen, R.id.tv_has_up_count)));

        JsonObject sent = server.tasks().get(0);
        assertEquals("1", sent.get("tenantId").getAsString());
        // data reaches the server as a JSON object, not as the string the page passed.
        assertEquals("{\"title\":\"巡检\"}", sent.get("data").toString());
        assertEquals(3, sent.getAsJsonObject("attachments").size()); // copied within one millisecond, each under its own key
        // The attachment key the page was given maps, on the server, to the key its upload was
        // stored under.
        String savedKey = sent.getAsJsonObject("attachments").get(key).getAsString();
        assertArrayEquals(photo, server.upload(savedKey));
        assertEquals(1, task(page, good).getInt("state"));
        // A failed upload sets lastError but leaves the task in state 0; it is not marked stopped.
        AppHost.waitFor(() -> !task(page, bad).optString("lastError").isEmpty());
        assertTrue(task(page, bad).getString("lastError").startsWith("upload error:404"));
        assertEquals(0, task(page, bad).getInt("state"));

        // The stop answer carries the task with state 2.
        assertTrue(page.answer(page.call("stopUploadTask", new JSONObject().put("taskId", bad))).contains("\"state\":2"));
        assertTrue(page.answer(page.call("removeUploadTask", new JSONObject().put("taskId", good))).contains("triggerSuccess"));
        // Removing the same id again fails with the not-found code, the same code the stop call
        // uses.
        assertTrue(page.answer(page.call("removeUploadTask", new JSONObject().put("taskId", good))).contains("ERR_MSG_STOPUPLOADTASK_NOTFOUND"));
        assertTrue(page.answer(page.call("clearUploadTask", new JSONObject())).contains("triggerSuccess"));
        // An empty taskIds array lists every task, so an empty result shows the queue was cleared.
        assertEquals(0, tasks(page, new JSONArray()).length());
    }

    @Test
    public void aTaskStoppedWhileItsDataUploadFailsEndsStopped() throws Exception {
        // A loopback socket on a free port with a backlog of 1 that answers nothing until the test
        // writes. The upload stays open and leaves a window to stop the task mid-request, and the
        // 20-second timeout ends a hanging accept with an error.
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            slow.setSoTimeout(20_000);
            PageHost page = PageHost.openApp("web");
            // No attachments, so only the task's data is sent, to an absolute URL on the socket.
            int taskId = addTask(page, "http://127.0.0.1:" + slow.getLocalPort() + "/api/tasks");
            Robolectric.buildActivity(UploadActivity.class).setup().get().findViewById(R.id.btn_start_or_pause_update).performClick();
            // The stop call is made after the connection is accepted, and only then is the 500
            // written, so the data upload fails while the stop is pending.
            try (Socket upload = slow.accept()) { // the task's data is on its way
                String stop = page.call("stopUploadTask", new JSONObject().put("taskId", taskId));
                upload.getOutputStream().write("HTTP/1.1 500 Server Error\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                // The stop must win over the failure: the task ends in state 2 rather than in the
                // 0 that a failed upload leaves.
                assertTrue(page.answer(stop).contains("\"state\":2"));
            }
            assertEquals(2, task(page, taskId).getInt("state"));
        }
    }

    @Test
    public void tasksOfAnOlderInstallAreKept() throws Exception {
        // Opens the app's own database file directly, to put it into the shape an older install
        // left.
        try (SQLiteDatabase old = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("plain.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            old.execSQL("DROP TABLE uploadTask"); // a table from before FLastError and FLastDate
            old.execSQL("CREATE TABLE uploadTask (Fid INTEGER PRIMARY KEY AUTOINCREMENT, FServerId VARCHAR(40), FUserId VARCHAR(20), FAppId VARCHAR(20), "
                    + "FTenantId VARCHAR(10), FURL VARCHAR(100), FSsoURL VARCHAR(100), FData TEXT, FAttachments TEXT, FResult TEXT, FState INTEGER, FCreateDate INTEGER)");
            // One waiting row for user 1001 under the current server domain, with no FLastError or
            // FLastDate column.
            old.execSQL("INSERT INTO uploadTask (FServerId, FUserId, FAppId, FTenantId, FURL, FData, FAttachments, FState) VALUES (?, '1001', 'web', '1', ?, '{}', '[]', 0)",
                    new Object[]{AppSettingManager.getInstance().getUrlInfo().domain, "/apps/web/api/tasks"});
            // A stored version below the open helper's makes the app's helper upgrade this file
            // when it next opens it.
            old.setVersion(1);
        }
        UploadTaskContainer.getInstance().release(); // the app starts again on the old database
        PageHost page = PageHost.openApp("web");
        // The old row survives the upgrade and is listed with its url.
        assertEquals("/apps/web/api/tasks", tasks(page, new JSONArray()).getJSONObject(0).getString("url"));
    }

    @Test
    public void onWifiTheNetworkChangeHandshakeRunsStoredTasksAndPendingReads() throws Exception {
        UserManager.getInstance().updateSetting(new UserSetting()); // auto-upload off, as installed
        // Rebuilt so that the queue starts under the default settings just stored.
        UploadTaskContainer.getInstance().release();
        // MainActivity up, as after a normal start.
        Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("pageState", 1)).setup();
        PageHost page = PageHost.openApp("web");
        Files.write(new File(FileHandler.getTempPath(), "photo.jpg").toPath(), new byte[]{1, 2, 3});
        int taskId = addTask(page, "/apps/web/api/tasks", "photo.jpg");

        UploadActivity screen = Robolectric.buildActivity(UploadActivity.class).setup().get();
        // Turning auto-upload on shows the mobile-data switch.
        screen.findViewById(R.id.switch_is_auto).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.switch_is_3G).getVisibility());
        AppHost.idle(1000); // on mobile data without its switch nothing starts
        // The task is still waiting after that second.
        assertEquals(0, task(page, taskId).getInt("state"));

        UploadTaskContainer.getInstance().release(); // the next start
        // A read that is stored locally and not yet sent to the server.
        new NotifyReadStateHelper(RuntimeEnvironment.getApplication()).addToNotifyReadList("1", "1700000000101");
        // The active network becomes a connected Wi-Fi network, and the connectivity broadcast
        // tells the app.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        AppHost.waitFor(() -> page.find("onNetworkStatusChange") != null);
        // The page is told of the change with isConnected true and networkType wifi.
        assertTrue(page.find("onNetworkStatusChange").contains("{\"isConnected\":true,\"networkType\":\"wifi\"}"));
        // Both pending jobs run on Wi-Fi: the stored read reaches the server and the task reaches
        // state 1.
        AppHost.waitFor(() -> server.readMessages("1001").contains("1700000000101") && task(page, taskId).optInt("state") == 1);
        // The server received the task exactly once.
        assertEquals(1, server.tasks().size());
    }

    private static int addTask(PageHost page, String url, String... files) throws Exception {
        JSONArray attachments = new JSONArray();
        for (String file : files) attachments.put(new JSONObject().put("filePath", "iwop://temp/" + file).put("product", "itask"));
        JSONObject params = new JSONObject().put("url", url).put("data", "{\"title\":\"巡检\"}").put("attachments", attachments);
        return success(page.answer(page.call("addUploadTask", params))).getInt("taskId");
    }

    /**
     * Wraps the checked exception in an AssertionError, so callers such as the waitFor conditions
     * need not declare Exception.
     */
    private static JSONObject task(PageHost page, int taskId) {
        try {
            return tasks(page, new JSONArray().put(taskId)).getJSONObject(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Passing an empty ids array lists all tasks.
     */
    private static JSONArray tasks(PageHost page, JSONArray ids) throws Exception {
        return success(page.answer(page.call("getUploadTaskList", new JSONObject().put("taskIds", ids)))).getJSONArray("tasks");
    }

    /** The data of a triggerSuccess('id', {...}) answer. */
    private static JSONObject success(String script) throws Exception {
        assertTrue(script, script.contains("triggerSuccess"));
        // Takes everything from the first '{' to the last '}'; for example, triggerSuccess('7',
        // {"taskId":3}) gives {"taskId":3}.
        return new JSONObject(script.substring(script.indexOf('{'), script.lastIndexOf('}') + 1));
    }

    /**
     * The text of a TextView on the upload screen, as a String.
     */
    private static String text(UploadActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
