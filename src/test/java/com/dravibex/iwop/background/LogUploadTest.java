/*
 * Tests that log rows kept in the local database are uploaded only once more than 200 are waiting
 * or the last upload is over six hours old. UploadActivity's setup triggers the check each time.
 * The test first clears earlier leftovers and records a failed handshake as a row. It then builds
 * UploadActivity three times: with few rows, after 200 more rows, and with the last upload time
 * moved back past six hours. Uploads are counted in the log client's posted list.
 */
package com.dravibex.iwop.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.aliyun.sls.android.sdk.request.PostLogRequest;
import com.dravibex.iwop.AppHost;
import com.dravibex.iwop.ApplicationIWOP;
import com.dravibex.iwop.activity.UploadActivity;
import com.dravibex.iwop.db.LogDBManager;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.handler.LogCreator;
import com.dravibex.iwop.handler.LogManager;
import com.dravibex.iwop.presenter.HandShakeHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubserver.Server;

@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {

    @Test
    public void rowsAreKeptAndUploadedPast200OrAfterSixHours() throws Exception {
        Server server = AppHost.startServer();
        // The client keeps every request it is given in this list, and the test counts uploads
        // here.
        List<PostLogRequest> posted = ApplicationIWOP.getInstance().getSLSClient().posted;
        LogManager.getInstance().upLogToSLS(); // what earlier runs left
        // Uploading and then clearing starts the test from empty.
        posted.clear();
        // A fresh upload time keeps the six-hour rule from firing early.
        AppSettingManager.getInstance().saveLogUpTime(System.currentTimeMillis());

        boolean[] refused = new boolean[1];
        // With no sign-in the handshake fails at the session stage, which records a row.
        HandShakeHandler.getInstance().handShake(new HandShakeHandler.shakeResultCallback() {
            @Override
            protected void onSuccess() {
            }

            @Override
            protected void onSessionFailed() {
                refused[0] = true;
            }

            @Override
            protected void onCheckFailed(boolean isOffLine, boolean isNeedLogin) {
            }
        });
        AppHost.waitFor(() -> refused[0]);
        // The first pending row is that failure, saved at level W with the 417 status in its text.
        JSONObject failed = new JSONObject(LogDBManager.getInstance().getNeedUpLogs().get(0).content);
        assertEquals("W", failed.getString("level"));
        assertTrue(failed.getString("content"), failed.getString("content").contains("417"));

        Robolectric.buildActivity(UploadActivity.class).setup(); // few rows, uploaded lately: kept
        assertTrue(posted.isEmpty());
        // With the handshake row there are at least 201 rows, so the next setup uploads them.
        for (int i = 0; i < 200; i++) LogCreator.log("row", String.valueOf(i)).save();
        Robolectric.buildActivity(UploadActivity.class).setup();
        assertEquals(1, posted.size());
        JSONObject group = new JSONObject(posted.get(0).logGroup.LogGroupToJsonString());
        assertEquals(" no ip ", group.getString("__source__"));
        assertTrue(group.getJSONArray("__logs__").length() > 200);
        // Uploaded rows leave the pending list, so none of the 200 remains.
        for (LogDBManager.LogDBHolder row : LogDBManager.getInstance().getNeedUpLogs()) assertFalse(row.content.contains("row-"));

        // 6 × 3,600,000 ms + 60,000 ms = 21,660,000 ms ago, one minute past the limit.
        AppSettingManager.getInstance().saveLogUpTime(System.currentTimeMillis() - 6 * 3600_000L - 60_000);
        // One row is far below 200, so only the age of the last upload can send it.
        LogCreator.log("late").save();
        Robolectric.buildActivity(UploadActivity.class).setup();
        assertEquals(2, posted.size());
        assertTrue(posted.get(1).logGroup.LogGroupToJsonString().contains("late-"));
        server.stop();
    }
}
