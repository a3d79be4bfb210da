package com.dravibex.iwop.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.bilibili.boxing_impl.ui.BoxingActivity;
import com.dravibex.iwop.AppHost;
import com.dravibex.iwop.Camera.CameraActivity;
import com.dravibex.iwop.PageHost;
import com.dravibex.iwop.R;
import com.dravibex.iwop.utils.FileHandler;
import com.lordelin.recordlib.view.SendViewLittle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import stubserver.Server;

/** chooseImage, chooseAttachments and recordAudio: the source window, album, camera and recorder. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageHost.RecordingWebView.class)
public class CaptureJobsTest {
    private static File sAlbumImage;
    private Server server;
    private PageHost page;
    private ShadowActivity.IntentForResult mStarted;

    @Before
    public void openPage() throws Exception {
        server = AppHost.startServer();
        AppHost.signIn("zhangsan", "Passw0rd");
        page = PageHost.openApp("web");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void chooseImageOffersItsSourcesAndAnswersCompressedAlbumImages() throws Exception {
        String closed = page.call("chooseImage", new JSONObject().put("sourceType", new JSONArray().put("album").put("audio")));
        View window = sourceWindow();
        assertNull(window.findViewWithTag("audio"));
        window.findViewById(R.id.tv_cmd_cancel).performClick();
        assertEquals("window.iwop&&window.iwop.triggerFail('" + closed + "')", page.answer(closed));

        sAlbumImage = new File(RuntimeEnvironment.getApplication().getCacheDir(), "album.png");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", sAlbumImage);
        Robolectric.setupContentProvider(MediaStoreWithOneImage.class, MediaStore.AUTHORITY);
        String id = page.call("chooseImage", new JSONObject().put("count", 3));
        sourceWindow().findViewWithTag("album").performClick();
        BoxingActivity album = started(BoxingActivity.class, 2048);
        GridView grid = (GridView) ((ViewGroup) ((ViewGroup) album.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        grid.performItemClick(null, 0, 0);
        tap(album.findViewById(android.R.id.content), "完成(1/3)");
        returned(album);
        JSONObject res = result(page.answer(id));
        String url = res.getJSONArray("tempFilePaths").getString(0);
        assertTrue(url, url.startsWith("iwop://temp/") && url.endsWith("_album.jpg"));
        assertEquals(new File(FileHandler.fixUrlToPath(url)).length(), res.getJSONArray("tempFiles").getJSONObject(0).getLong("size"));
    }

    @Test
    public void cameraAnswersAPhotoOrAVideoAndFailsOnReturn() throws Exception {
        String photo = page.call("chooseAttachments", new JSONObject().put("sourceType", new JSONArray().put("camera")).put("count", 1));
        View shutter = shutter(openCamera());
        press(shutter, 0);
        returned(mCamera);
        assertTrue(page.answer(photo), result(page.answer(photo)).getJSONArray("tempFilePaths").getString(0).matches("iwop://temp/\\d+\\.jpg"));

        String video = page.call("chooseAttachments", new JSONObject().put("sourceType", new JSONArray().put("camera")));
        press(shutter(openCamera()), ViewConfiguration.getLongPressTimeout() + 1500);
        returned(mCamera);
        assertTrue(page.answer(video), result(page.answer(video)).getJSONArray("tempFilePaths").getString(0).matches("iwop://temp/\\d+\\.mp4"));

        String back = page.call("chooseAttachments", new JSONObject().put("sourceType", new JSONArray().put("camera")));
        tap(openCamera().findViewById(R.id.jcameraview), "取消");
        returned(mCamera);
        assertEquals("window.iwop&&window.iwop.triggerFail('" + back + "')", page.answer(back));
    }

    @Test
    public void recordAudioAnswersTheMp3AndFailsOnCloseOrWithoutMicrophone() throws Exception {
        String id = page.call("chooseAttachments", new JSONObject().put("sourceType", new JSONArray().put("audio")));
        sourceWindow().findViewWithTag("audio").performClick();
        View recorder = recorder();
        press(recorder.findViewById(com.lordelin.recordlib.R.id.main_press_control), ViewConfiguration.getLongPressTimeout() + 1000);
        ((SendViewLittle) recorder.findViewById(R.id.view_send)).selectLayout.performClick();
        JSONObject res = result(page.answer(id));
        String url = res.getJSONArray("tempFilePaths").getString(0);
        assertTrue(url, url.matches("iwop://temp/\\d+\\.mp3"));
        long size = res.getJSONArray("tempFiles").getJSONObject(0).getLong("size");
        assertTrue(size > 0 && size == new File(FileHandler.fixUrlToPath(url)).length());

        String closed = page.call("recordAudio", new JSONObject());
        recorder().findViewById(R.id.btn_close).performClick();
        assertEquals("window.iwop&&window.iwop.triggerFail('" + closed + "')", page.answer(closed));

        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        String denied = page.call("recordAudio", new JSONObject());
        View noMic = recorder();
        press(noMic.findViewById(com.lordelin.recordlib.R.id.main_press_control), ViewConfiguration.getLongPressTimeout() + 500);
        ShadowAudioRecord.clearSource();
        assertEquals("没有麦克风权限", ShadowToast.getTextOfLatestToast());
        noMic.findViewById(R.id.btn_close).performClick();
        assertEquals("window.iwop&&window.iwop.triggerFail('" + denied + "')", page.answer(denied));
    }

    /** The album as the media store lists it: one image. */
    public static class MediaStoreWithOneImage extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{1, sAlbumImage.getAbsolutePath(), sAlbumImage.length()});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private Activity mCamera;

    private Activity openCamera() {
        sourceWindow().findViewWithTag("camera").performClick();
        return mCamera = started(CameraActivity.class, CameraActivity.REQUEST_CODE);
    }

    private static View shutter(Activity camera) {
        ViewGroup captureLayout = (ViewGroup) ((ViewGroup) camera.findViewById(R.id.jcameraview)).getChildAt(1);
        return captureLayout.getChildAt(0);
    }

    /** The source window's content, once it is up. */
    private static View sourceWindow() {
        AppHost.idle(300);
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** The recorder the page put over itself. */
    private View recorder() {
        AppHost.idle(300);
        return page.activity.getSupportFragmentManager().findFragmentByTag("fg").getView();
    }

    /** A finger on the view for ms, then lifted. */
    private static void press(View view, long ms) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        AppHost.idle(ms);
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, 5, 5, 0));
        AppHost.idle(100);
    }

    private static void tap(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) tap(((ViewGroup) root).getChildAt(i), text);
        }
    }

    private <T extends Activity> T started(Class<T> screen, int requestCode) {
        AppHost.waitFor(() -> (mStarted = shadowOf(page.activity).getNextStartedActivityForResult()) != null);
        assertEquals(screen.getName(), mStarted.intent.getComponent().getClassName());
        assertEquals(requestCode, mStarted.requestCode);
        return Robolectric.buildActivity(screen, mStarted.intent).setup().get();
    }

    private void returned(Activity screen) {
        assertTrue(screen.isFinishing());
        shadowOf(page.activity).receiveResult(mStarted.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private static JSONObject result(String script) throws Exception {
        return new JSONObject(script.substring(script.indexOf(", ") + 2, script.length() - 1));
    }
}
