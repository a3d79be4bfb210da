/*
 * Robolectric tests of a page's device calls. Each call returns an id, the test works the screen
 * or window the call opens, and it checks the script answer page.answer gives for that id.
 * started() waits for the activity the page started for a result, checks its class and request
 * code and builds it; returned() hands that screen's result back to the page. Both share mStarted
 * and mScreen, so started() must come first. Shadows supply the device: a camera whose pictures
 * hold bytes, a media store with one image, an audio source, the location manager and a QR frame
 * fed into the scanner's preview. result() and fail() parse or build the success and failure
 * scripts.
 */
package com.dravibex.iwop.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bilibili.boxing_impl.ui.BoxingActivity;
import com.bilibili.boxing_impl.ui.BoxingViewActivity;
import com.dravibex.iwop.AppHost;
import com.dravibex.iwop.Camera.CameraActivity;
import com.dravibex.iwop.PageHost;
import com.dravibex.iwop.R;
import com.dravibex.iwop.activity.SignUpActivity;
import com.dravibex.iwop.utils.FileHandler;
import com.dravibex.zxing_library.activity.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import stubserver.Server;

/**
 * A page's device commands: the source window with album, camera and recorder, recordAudio,
 * scanCode, signUp, getImageInfo, previewImage and getLocation, on the host's device shadows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageHost.RecordingWebView.class, DeviceJobsTest.CameraWithPictures.class})
public class DeviceJobsTest {
    // Static because Robolectric creates the content provider itself, and the provider reads the
    // image from here.
    private static File sAlbumImage;
    private Server server;
    private PageHost page;
    // The last started-for-result record, kept for returned().
    private ShadowActivity.IntentForResult mStarted;
    // The last screen built by started(), whose result returned() sends back.
    private Activity mScreen;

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
        // The call asks for album and audio, but the window offers no audio source; cancelling it
        // fails the call with only its id.
        String closed = page.call("chooseImage", new JSONObject().put("sourceType", new JSONArray().put("album").put("audio")));
        View window = sourceWindow();
        assertNull(window.findViewWithTag("audio"));
        window.findViewById(R.id.tv_cmd_cancel).performClick();
        assertEquals(fail(closed), page.answer(closed));

        sAlbumImage = new File(RuntimeEnvironment.getApplication().getCacheDir(), "album.png");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", sAlbumImage);
        // Robolectric registers the one-image provider under the media store authority, so the
        // album lists that image.
        Robolectric.setupContentProvider(MediaStoreWithOneImage.class, MediaStore.AUTHORITY);
        String id = page.call("chooseImage", new JSONObject().put("count", 3));
        sourceWindow().findViewWithTag("album").performClick();
        // The album opens with request code 2048.
        View album = started(BoxingActivity.class, 2048).findViewById(android.R.id.content);
        ((GridView) ((ViewGroup) ((ViewGroup) album).getChildAt(0)).getChildAt(1)).performItemClick(null, 0, 0);
        // After one of at most three images is picked, the finish button's label shows 1/3.
        tap(album, "完成(1/3)");
        returned();
        JSONObject res = result(page.answer(id));
        String url = res.getJSONArray("tempFilePaths").getString(0);
        // The album image comes back as a JPEG in temp storage, with a name ending in _album.jpg.
        assertTrue(url, url.startsWith("iwop://temp/") && url.endsWith("_album.jpg"));
        // The reported size is the length of the file actually written.
        assertEquals(new File(FileHandler.fixUrlToPath(url)).length(), res.getJSONArray("tempFiles").getJSONObject(0).getLong("size"));
    }

    @Test
    public void cameraAnswersAPhotoOrAVideoAndFailsOnReturn() throws Exception {
        String photo = page.call("chooseAttachments", new JSONObject().put("sourceType", new JSONArray().put("camera")).put("count", 1));
        // A press with no hold takes a photo.
        press(shutter(), 0);
        returned();
        JSONObject shot = result(page.answer(photo)).getJSONArray("tempFiles").getJSONObject(0);
        assertTrue(shot.getString("path").matches("iwop://temp/\\d+\\.jpg"));
        long size = new File(FileHandler.fixUrlToPath(shot.getString("path"))).length();
        // The shadow camera's picture is not empty, so the saved file has a size above 0, and the
        // answer reports that size.
        assertTrue(size > 0 && size == shot.getLong("size"));

        String video = page.call("chooseAttachments", new JSONObject().put("sourceType", new JSONArray().put("camera")));
        // A hold longer than the long-press timeout records a video instead.
        press(shutter(), ViewConfiguration.getLongPressTimeout() + 1500);
        returned();
        assertTrue(result(page.answer(video)).getJSONArray("tempFilePaths").getString(0).matches("iwop://temp/\\d+\\.mp4"));

        String back = page.call("chooseAttachments", new JSONObject().put("sourceType", new JSONArray().put("camera")));
        shutter();
        // The camera's cancel button closes it without a result, so the call fails with only its
        // id.
        tap(mScreen.findViewById(R.id.jcameraview), "取消");
        returned();
        assertEquals(fail(back), page.answer(back));
    }

    @Test
    public void recordAudioAnswersTheMp3AndFailsOnCloseOrWithoutMicrophone() throws Exception {
        String id = page.call("chooseAttachments", new JSONObject().put("sourceType", new JSONArray().put("audio")));
        sourceWindow().findViewWithTag("audio").performClick();
        View recorder = recorder();
        // A hold past the long-press timeout records; the send layout then delivers the file.
        press(recorder.findViewById(com.lordelin.recordlib.R.id.main_press_control), ViewConfiguration.getLongPressTimeout() + 1000);
        ((SendViewLittle) recorder.findViewById(R.id.view_send)).selectLayout.performClick();
        JSONObject res = result(page.answer(id));
        String url = res.getJSONArray("tempFilePaths").getString(0);
        // Recordings come back as MP3 in temp storage.
        assertTrue(url, url.matches("iwop://temp/\\d+\\.mp3"));
        long size = res.getJSONArray("tempFiles").getJSONObject(0).getLong("size");
        assertTrue(size > 0 && size == new File(FileHandler.fixUrlToPath(url)).length());

        String closed = page.call("recordAudio", new JSONObject());
        View held = recorder();
        View button = held.findViewById(com.lordelin.recordlib.R.id.main_press_control);
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        AppHost.idle(100);
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(1f, button.getScaleX(), 0f); // too short to record: nothing to stop, no stop animation
        // The number of temp files before the recording that is closed mid-way.
        int files = new File(FileHandler.getTempPath()).list().length;
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        AppHost.idle(ViewConfiguration.getLongPressTimeout() + 500);
        held.findViewById(R.id.btn_close).performClick(); // closed while recording: stopped, its file gone
        assertEquals(fail(closed), page.answer(closed));
        // No file is left from the closed recording.
        assertEquals(files, new File(FileHandler.getTempPath()).list().length);

        // Reads that fail as an invalid operation are expected to be taken as a missing microphone
        // permission.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        String denied = page.call("recordAudio", new JSONObject());
        View noMic = recorder();
        press(noMic.findViewById(com.lordelin.recordlib.R.id.main_press_control), ViewConfiguration.getLongPressTimeout() + 500);
        // Restores the default source so the recorder works again for the rest of the run.
        ShadowAudioRecord.clearSource();
        // The no-microphone-permission toast.
        assertEquals("没有麦克风权限", ShadowToast.getTextOfLatestToast());
        noMic.findViewById(R.id.btn_close).performClick();
        assertEquals(fail(denied), page.answer(denied));
    }

    @Test
    public void scanCodeAnswersTheDecodedTextAndFailsOnCancel() throws Exception {
        // Camera permission and one camera, so the scanner can open camera 0.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        String id = page.call("scanCode", new JSONObject());
        // The scanner opens with request code 3001.
        CaptureActivity scanner = started(CaptureActivity.class, 3001);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) scanner.findViewById(com.dravibex.zxing_library.R.id.capture_preview)).getFakeSurfaceHolder();
        // The fake holder does not call its callbacks itself, so surfaceCreated is called on each
        // to start the camera.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        // The scanner's camera is private, so it is read by reflection to feed it a preview frame.
        Field camera = CaptureActivity.class.getDeclaredField("mCamera");
        camera.setAccessible(true);
        BitMatrix qr = new QRCodeWriter().encode("http://example.com/a?b=1", BarcodeFormat.QR_CODE, 240, 240);
        // A 640 by 480 frame of 460800 bytes, first 307200 luminance bytes and then half as many
        // again; only the luminance is drawn.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        // The 240 by 240 code is drawn black on white with its corner at (200, 100). Its module
        // (0, 0) lands at index 100 * 640 + 200 = 64200.
        for (int y = 0; y < 240; y++) for (int x = 0; x < 240; x++) if (qr.get(x, y)) frame[(y + 100) * 640 + x + 200] = 0;
        shadowOf((Camera) camera.get(scanner)).invokePreviewCallback(frame);
        returned();
        // The decoded text comes back with its slashes escaped as \/ by the JSON encoding.
        assertEquals("window.iwop&&window.iwop.triggerSuccess('" + id + "', {\"result\":\"http:\\/\\/example.com\\/a?b=1\"})", page.answer(id));

        String cancelled = page.call("scanCode", new JSONObject());
        // Backing out of the scanner fails the call.
        started(CaptureActivity.class, 3001).onBackPressed();
        returned();
        assertEquals(fail(cancelled), page.answer(cancelled));
    }

    @Test
    public void signUpAnswersTheSavedSignatureAndFailsOnCancel() throws Exception {
        String id = page.call("signUp", new JSONObject());
        // The pad opens with the request code that SignUpActivity declares.
        SignUpActivity pad = started(SignUpActivity.class, SignUpActivity.REQUEST_CODE);
        pad.findViewById(R.id.btn_save).performClick();
        // Saving an empty pad only shows the sign-first toast and returns nothing.
        assertEquals("请先签名", ShadowToast.getTextOfLatestToast());
        View sign = ((ViewGroup) pad.findViewById(R.id.f_layout_sign)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // One stroke drawn on the pad's first child: down, move, up.
        sign.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        sign.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 60, 40, 0));
        sign.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 90, 20, 0));
        pad.findViewById(R.id.btn_save).performClick();
        returned();
        JSONObject res = result(page.answer(id));
        String path = res.getString("tempFilePath");
        // The signature is saved as a PNG in temp storage with the sign_ prefix.
        assertTrue(path, path.startsWith("iwop://temp/sign_") && path.endsWith(".png"));
        long size = new File(FileHandler.fixUrlToPath(path)).length();
        assertTrue(size > 0 && size == res.getJSONObject("tempFile").getLong("size"));
        assertEquals(path, res.getJSONObject("tempFile").getString("path"));

        String cancelled = page.call("signUp", new JSONObject());
        // Finishing the pad without saving fails the call.
        started(SignUpActivity.class, SignUpActivity.REQUEST_CODE).finish();
        returned();
        assertEquals(fail(cancelled), page.answer(cancelled));
    }

    @Test
    public void getImageInfoGivesAThumbnailAndFailsForAMissingFile() throws Exception {
        ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "png", new File(FileHandler.getTempPath(), "info.png"));
        // An 80 by 60 PNG with a requested 20 by 10 thumbnail.
        String id = page.call("getImageInfo", new JSONObject().put("src", "iwop://temp/info.png")
                .put("thumbnail", new JSONObject().put("width", 20).put("height", 10)));
        JSONObject res = result(page.answer(id));
        // The answered size is the requested thumbnail size.
        assertEquals(20, res.getInt("width"));
        assertEquals(10, res.getInt("height"));
        assertTrue(res.getString("dataURL").length() > 0);
        // wma shows the sound-wave icon as mp3 does; a video without a decodable frame gets the video icon
        String[] media = {"a.mp3", "b.wma", "c.mp4"};
        String[] dataURL = new String[3];
        for (int i = 0; i < 3; i++) {
            Files.write(new File(FileHandler.getTempPath(), media[i]).toPath(), new byte[]{1, 2, 3});
            dataURL[i] = result(page.answer(page.call("getImageInfo", new JSONObject().put("src", "iwop://temp/" + media[i])
                    .put("thumbnail", new JSONObject().put("width", 20).put("height", 10))))).getString("dataURL");
        }
        assertEquals(dataURL[0], dataURL[1]);

        String missing = page.call("getImageInfo", new JSONObject().put("src", "iwop://temp/none.png"));
        // A missing file fails with a message.
        assertEquals("window.iwop&&window.iwop.triggerFail('" + missing + "', 'file not exists!')", page.answer(missing));
    }

    @Test
    public void previewImageShowsTheImagesFromTheCurrentOneAndAnswersWhenClosed() throws Exception {
        for (String name : new String[]{"a.png", "b.png"}) {
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(FileHandler.getTempPath(), name));
        }
        String id = page.call("previewImage", new JSONObject()
                .put("urls", new JSONArray(Arrays.asList("iwop://temp/a.png", "iwop://temp/b.png")))
                .put("current", "iwop://temp/b.png"));
        // The viewer opens with request code 9086.
        BoxingViewActivity viewer = started(BoxingViewActivity.class, 9086);
        // The pager is nested two levels inside the content view; each of its children shows one
        // image.
        ViewGroup pager = (ViewGroup) ((ViewGroup) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // Images load asynchronously, so the test waits until both have a drawable.
        AppHost.waitFor(() -> ((ImageView) pager.getChildAt(0)).getDrawable() != null && ((ImageView) pager.getChildAt(1)).getDrawable() != null);
        ArrayList<View> index = new ArrayList<>();
        viewer.getWindow().getDecorView().findViewsWithText(index, "2/2", View.FIND_VIEWS_WITH_TEXT);
        // current is the second of two URLs, so the index reads 2/2.
        assertEquals(1, index.size());
        viewer.onBackPressed();
        returned();
        // Closing the viewer answers success with no data.
        assertEquals("window.iwop&&window.iwop.triggerSuccess('" + id + "')", page.answer(id));
    }

    @Test
    public void getLocationAnswersTheFixInTheAskedCoordinatesOrFailsWithoutProvider() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager gps = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
        // Only the GPS provider is enabled, and the fix below is reported through it.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        fix.setAltitude(50);
        fix.setAccuracy(5);
        fix.setSpeed(1.5f);
        String wgs84 = page.call("getLocation", new JSONObject());
        // Lets the request register before the fix arrives.
        AppHost.idle(50);
        gps.simulateLocation(fix);
        // The default answer gives the fix's own values; accuracy is reported as accuracy, and
        // vertical and horizontal accuracy as 0.
        assertEquals(new JSONObject("{\"latitude\":39.9,\"longitude\":116.4,\"speed\":1.5,\"accuracy\":5,\"altitude\":50,"
                + "\"verticalAccuracy\":0,\"horizontalAccuracy\":0}").toString(), result(page.answer(wgs84)).toString());

        String gcj02 = page.call("getLocation", new JSONObject().put("type", "gcj02"));
        AppHost.idle(50);
        gps.simulateLocation(fix);
        JSONObject res = result(page.answer(gcj02));
        double dLat = res.getDouble("latitude") - 39.9;
        double dLng = res.getDouble("longitude") - 116.4;
        // For gcj02 the answer is shifted from the fix: latitude up by 0.001 to 0.002 and
        // longitude up by 0.005 to 0.007.
        assertTrue(dLat + "," + dLng, dLat > 0.001 && dLat < 0.002 && dLng > 0.005 && dLng < 0.007);

        gps.setLocationEnabled(false);
        String off = page.call("getLocation", new JSONObject());
        // With location off, the call fails with a message and an array holding the same message.
        assertEquals("window.iwop&&window.iwop.triggerFail('" + off + "', 'no location provider enabled', [\"no location provider enabled\"])", page.answer(off));
    }

    /** A camera whose pictures hold bytes, as a device's do (Robolectric's are empty). */
    @Implements(Camera.class)
    public static class CameraWithPictures extends ShadowCamera {
        @RealObject
        private Camera mCamera;

        /**
         * The JPEG callback runs at once, with four bytes and this camera; the shutter and raw
         * callbacks are not called.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            jpeg.onPictureTaken(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9}, mCamera);
        }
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
            // Returns true, which Android takes as a successful start of the provider.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is reported as a PNG image.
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

    /** Opens the camera from the source window and gives its shutter. */
    private View shutter() {
        // Opens the camera from the source window and checks the CameraActivity request code. The
        // shutter is the first child of the camera view's second child.
        sourceWindow().findViewWithTag("camera").performClick();
        started(CameraActivity.class, CameraActivity.REQUEST_CODE);
        return ((ViewGroup) ((ViewGroup) mScreen.findViewById(R.id.jcameraview)).getChildAt(1)).getChildAt(0);
    }

    /** The source window's content, once it is up. */
    private static View sourceWindow() {
        // Gives the popup window time to show before it is read.
        AppHost.idle(300);
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** The recorder the page put over itself. */
    private View recorder() {
        AppHost.idle(300);
        // The recorder is the fragment with the tag "fg" on the page's activity.
        return page.activity.getSupportFragmentManager().findFragmentByTag("fg").getView();
    }

    /** A finger on the view for ms, then lifted. */
    private static void press(View view, long ms) {
        // The up event is timed ms after the down event, so the press lasts ms both in looper time
        // and in event time.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        AppHost.idle(ms);
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, 5, 5, 0));
        // Lets the effects of the release run before the caller checks them.
        AppHost.idle(100);
    }

    private static void tap(View root, String text) {
        // Every TextView with the text in the tree is clicked, not only the first.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) tap(((ViewGroup) root).getChildAt(i), text);
        }
    }

    /** The screen the page started for a result, created and shown. */
    private <T extends Activity> T started(Class<T> screen, int requestCode) {
        // Keeps the record in mStarted for returned().
        AppHost.waitFor(() -> (mStarted = shadowOf(page.activity).getNextStartedActivityForResult()) != null);
        assertEquals(screen.getName(), mStarted.intent.getComponent().getClassName());
        assertEquals(requestCode, mStarted.requestCode);
        // Built from the very intent the page sent, so the screen sees the extras of the call.
        T started = Robolectric.buildActivity(screen, mStarted.intent).setup().get();
        mScreen = started;
        return started;
    }

    /** Hands the finished screen's result back to the page, as the system does. */
    private void returned() {
        // The screen must already be finishing, as when it has set its result and closed.
        assertTrue(mScreen.isFinishing());
        // Delivers that screen's result code and data to the page's activity, matched by the
        // original intent.
        shadowOf(page.activity).receiveResult(mStarted.intent, shadowOf(mScreen).getResultCode(), shadowOf(mScreen).getResultIntent());
    }

    private static String fail(String id) {
        // A failure answer that carries only the call id.
        return "window.iwop&&window.iwop.triggerFail('" + id + "')";
    }

    private static JSONObject result(String script) throws Exception {
        // The JSON between the first ", " and the closing ')'; for triggerSuccess('3', {"a":1}) it
        // gives {"a":1}.
        return new JSONObject(script.substring(script.indexOf(", ") + 2, script.length() - 1));
    }
}
