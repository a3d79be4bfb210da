/*
 * Tests Hikvision live view and the video players through the web bridge under Robolectric, on a
 * phone-sized screen. The two Hikvision tests each start the replacement server, sign in, open the
 * "web" app page and call a bridge command. They then build whatever activity that command started
 * through next, which takes the app's next started intent. Video boxes are reached by index under
 * snap_sc's first child. label reads a box's last child as its camera name. tap clicks the first
 * shown row in the camera list whose text matches. MediaPlayer instances are recorded in players
 * through ShadowMediaPlayer's create listener, so their state and data source can be checked.
 */
package com.dravibex.iwop.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravibex.iwop.AppHost;
import com.dravibex.iwop.PageHost;
import com.dravibex.iwop.R;
import com.dravibex.iwop.activity.AvPlayerActivity;
import com.dravibex.iwop.activity.HikPlayActivity;
import com.dravibex.iwop.activity.HikPlayV2Activity;
import com.dravibex.iwop.hk_go.view.VideoBox;
import com.dravibex.iwop.hk_go.view.VideoBoxTexture;
import com.hikvision.sdk.VMSNetSDK;
import com.tencent.liteav.demo.play.iwopPlayer.PlayerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import stubserver.Server;

/**
 * Hikvision live view (V1 through the VMS SDK, V2 through the Artemis preview URL) and the video
 * player, on a phone-sized screen where the camera list shows under the four boxes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageHost.RecordingWebView.class, qualifiers = "w411dp-h891dp")
public class VideoJobsTest {
    /**
     * JUnit builds a new instance for each test, so this list holds only the current test's
     * players, in creation order.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Test
    public void showHikVisionLogsInPlaysTheTreeAndControlsTheBoxes() throws Exception {
        Server server = AppHost.startServer();
        AppHost.signIn("zhangsan", "Passw0rd");
        PageHost page = PageHost.openApp("web");
        // call returns the request id, and the bridge's answer must be exactly the triggerSuccess
        // script for that id.
        String id = page.call("showHikVision", new JSONObject().put("address", "vms.example").put("username", "admin").put("password", "pw"));
        assertEquals("window.iwop&&window.iwop.triggerSuccess('" + id + "')", page.answer(id));
        ActivityController<HikPlayActivity> hik = next(HikPlayActivity.class);
        Activity screen = hik.get();
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        // The wait ends once boxes 0 and 1 show the two cameras.
        AppHost.waitFor(() -> "摄像头一".equals(label(screen, 0)) && "摄像头二".equals(label(screen, 1)));
        // SDK slots 1 and 2 must both report playing. Pausing the screen stops both, and resuming
        // restarts them.
        assertTrue(live(1) && live(2));
        hik.pause();
        assertFalse(live(1) || live(2));
        hik.resume();
        AppHost.waitFor(() -> live(1) && live(2));
        // each play's worker thread ends once the SDK has answered
        AppHost.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().startsWith(VideoBox.class.getName() + "$")));

        // The zoom button toggles its selected state on each click.
        screen.findViewById(R.id.btn_zoom).performClick();
        assertTrue(screen.findViewById(R.id.btn_zoom).isSelected());
        // The clear-level button opens a choice dialog. The idle lets it show, and choosing item 0
        // sets the button's text to "高清".
        screen.findViewById(R.id.btn_clear_level).performClick();
        AppHost.idle(100);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("高清", ((TextView) screen.findViewById(R.id.btn_clear_level)).getText().toString());

        // the list first opened from box 2's add button plays into box 2; from the camera bar, into the selected box
        box(screen, 2).findViewById(R.id.iv_add_cam).performClick();
        // tap returns false until the row is shown, so each waitFor retries. The area row is
        // tapped first so that its camera rows appear.
        AppHost.waitFor(() -> tap(screen, "区域一"));
        AppHost.waitFor(() -> tap(screen, "摄像头二"));
        AppHost.waitFor(() -> "摄像头二".equals(label(screen, 2)));
        // The camera bar opens the list for the selected box, which the wait below expects to be
        // box 0.
        screen.findViewById(R.id.l_layout_came_select).performClick();
        AppHost.waitFor(() -> tap(screen, "摄像头二"));
        AppHost.waitFor(() -> "摄像头二".equals(label(screen, 0)));
        server.stop();
    }

    @Test
    public void showHikVisionV2PlaysTheCameraThroughItsSignedPreviewUrl() throws Exception {
        Server server = AppHost.startServer();
        AppHost.signIn("zhangsan", "Passw0rd");
        PageHost page = PageHost.openApp("web");
        page.call("showHikVisionV2", new JSONObject().put("orgId", 1));
        Activity screen = next(HikPlayV2Activity.class).get();
        // Robolectric's media player needs media info registered for a data source. Here that is a
        // 600000 ms duration with a 10 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("rtsp://127.0.0.1:554/openUrl/cam-0001"), new ShadowMediaPlayer.MediaInfo(600000, 10));
        // The listener is set before any player is created, so the first player lands at index 0.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        box(screen, 1).findViewById(R.id.iv_add_cam).performClick();
        AppHost.waitFor(() -> tap(screen, "一号工地监控"));
        AppHost.waitFor(() -> tap(screen, "大门"));
        // The wait ends once box 1 holds the chosen camera node.
        AppHost.waitFor(() -> ((VideoBoxTexture) box(screen, 1)).getCameraNode() != null);
        // a pull to refresh reloads the list and the spinner stops
        SwipeRefreshLayout refresh = screen.findViewById(R.id.fragment_box).findViewById(R.id.refresh_layout);
        // setRefreshing does not call the refresh listener, so the listener is read from the
        // private field mListener and called by hand.
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        // The wait ends only once the reload has turned the spinner off.
        AppHost.waitFor(() -> !refresh.isRefreshing());
        screen.findViewById(R.id.l_layout_came_select).performClick();
        AppHost.waitFor(() -> tap(screen, "一号工地监控"));
        AppHost.waitFor(() -> tap(screen, "大门"));
        // Box 0 is the selected box, so the camera-bar choice lands there.
        VideoBoxTexture box = (VideoBoxTexture) box(screen, 0);
        AppHost.waitFor(() -> box.getCameraNode() != null);
        TextureView texture = box.getSurfaceView();
        // Robolectric creates no real surface, so the texture listener is handed a 320x240
        // SurfaceTexture by hand.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 320, 240);
        AppHost.waitFor(() -> "大门".equals(label(screen, 0)));
        // The first recorded player must have started, and on the preview URL registered above.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        assertEquals(DataSource.toDataSource("rtsp://127.0.0.1:554/openUrl/cam-0001"), shadowOf(players.get(0)).getDataSource());
        server.stop();
    }

    @Test
    public void playerPlaysTheUrlWithItsTitleAndSwitchesPlayMode() {
        String url = "http://media.example/v/site.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 10));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // actionStart needs a starting context, so a bare Activity is built just for that.
        PlayerActivity.actionStart(Robolectric.buildActivity(Activity.class).setup().get(), url, "工地巡查");
        PlayerActivity player = next(PlayerActivity.class).get();
        // The idle lets the 10 ms preparation finish so the player can reach STARTED.
        AppHost.idle(100);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        assertEquals("工地巡查", ((TextView) player.findViewById(R.id.superplayer_tv_title)).getText().toString());
        // Fullscreen requests landscape. A back press in fullscreen only returns to portrait and
        // does not finish the screen.
        player.findViewById(R.id.superplayer_tv_fullscreen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
        player.onBackPressed();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());
        assertFalse(player.isFinishing());
        player.findViewById(R.id.superplayer_tv_pause).performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(players.get(0)).getState());
        // The title bar's back button, unlike the system back press above, finishes the screen.
        player.findViewById(R.id.superplayer_tv_back).performClick();
        assertTrue(player.isFinishing());

        // The sample URL is registered before AvPlayerActivity starts, because it is given no URL
        // yet must play this one as the second player.
        String sample = "http://media.example/app/sample/a789267152f7034d8ea9e8c9b1b4e2e2.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sample), new ShadowMediaPlayer.MediaInfo(60000, 10));
        AvPlayerActivity.actionStart(player);
        next(AvPlayerActivity.class);
        AppHost.idle(100);
        assertEquals(DataSource.toDataSource(sample), shadowOf(players.get(1)).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(1)).getState());
    }

    /**
     * The SDK's return value for the slot is taken as whether that slot is playing.
     */
    private static boolean live(int slot) {
        return VMSNetSDK.getInstance().zoomLiveOpt(slot, true, null, null);
    }

    private static <T extends Activity> ActivityController<T> next(Class<T> screen) {
        // setup runs create, start and resume on the activity built from the intent the app
        // started last.
        return Robolectric.buildActivity(screen, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
    }

    private static View box(Activity screen, int index) {
        // Boxes sit in order inside snap_sc's first child, so index 0 is the first box.
        return ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.snap_sc)).getChildAt(0)).getChildAt(index);
    }

    /** The camera name shown at the foot of a video box. */
    private static String label(Activity screen, int index) {
        ViewGroup box = (ViewGroup) box(screen, index);
        // The camera name is taken from the box's last child, so that child must stay a TextView.
        return ((TextView) box.getChildAt(box.getChildCount() - 1)).getText().toString();
    }

    /** Taps the camera list's row showing text; false when no such row is shown yet. */
    private static boolean tap(Activity screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches text that contains the string, ignoring case, so a longer
        // name holding it also matches.
        screen.findViewById(R.id.fragment_box).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            // The search climbs from the matched text to the nearest ancestor with a click
            // listener, stopping at the top of the tree.
            View row = view;
            while (!row.hasOnClickListeners() && row.getParent() instanceof View) row = (View) row.getParent();
            // Matches that are not shown are skipped, so the caller's waitFor retries until the
            // list has drawn the row.
            if (row.isShown()) {
                row.performClick();
                AppHost.idle(100);
                return true;
            }
        }
        return false;
    }
}
