package com.dravibex.iwop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dravibex.iwop.net.RetrofitManager;
import com.dravibex.iwop.utils.FileHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;
import stubserver.Server;

/** Bridge commands of a signed-in user's web app: uploads and session, navigation, pop-ups, page events, bad calls. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageHost.RecordingWebView.class)
public class PageCommandsTest {
    private Server server;
    private PageHost page;

    @Before
    public void openWebApp() throws Exception {
        server = AppHost.startServer();
        AppHost.signIn("zhangsan", "Passw0rd");
        page = PageHost.openApp("web");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The script answering the call (its triggerSuccess or triggerFail, not a progress). */
    private String answer(String id) {
        String[] found = new String[1];
        AppHost.waitFor(() -> (found[0] = page.find("Success('" + id + "'")) != null || (found[0] = page.find("Fail('" + id + "'")) != null);
        return found[0];
    }

    @Test
    public void uploadFileSessionAndUserInfo() throws Exception {
        byte[] bytes = "巡检记录 2024".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(FileHandler.getTempPath(), "note.txt").toPath(), bytes);
        String up = page.call("uploadFile", new JSONObject().put("filePath", "iwop://temp/note.txt"));
        String answer = answer(up);
        Matcher key = Pattern.compile("triggerSuccess\\('" + up + "', \\{\"savedKey\":\"itask\\\\/(\\w+\\.txt)\"\\}\\)").matcher(answer);
        assertTrue(answer, key.find());
        assertArrayEquals(bytes, server.upload("itask/" + key.group(1)));
        assertNotNull(page.find("triggerProgress('" + up + "', 1.0, " + bytes.length + ", "));

        String user = answer(page.call("getUserInfo", new JSONObject()));
        assertTrue(user, user.contains("{\"userId\":\"1001\",\"userName\":\"张三\",\"userPhone\":\"13800138000\",\"currentTenantId\":1,\"currentTenantName\":\"一号项目部\"}"));

        String alive = page.call("checkSession", new JSONObject());
        assertTrue(answer(alive).endsWith("triggerSuccess('" + alive + "')"));

        // the session ends on the server (its /logout, through the app's client and cookie jar)
        RetrofitManager.getInstance().getClient().newCall(new Request.Builder().url("http://127.0.0.1:" + server.port() + "/logout").build()).execute().close();
        String gone = page.call("checkSession", new JSONObject());
        assertTrue(answer(gone).endsWith("triggerFail('" + gone + "', 'session not authenticated')"));
        String refused = page.call("uploadFile", new JSONObject().put("filePath", "iwop://temp/note.txt"));
        assertTrue(answer(refused).contains("triggerFail('" + refused + "', 'ERR_MSG_UPLOAD_SIGNATURE', "));
    }
}
