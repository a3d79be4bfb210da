package com.dravibex.iwop.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.bilibili.boxing_impl.ui.BoxingViewActivity;
import com.dravibex.iwop.AppHost;
import com.dravibex.iwop.PageHost;
import com.dravibex.iwop.R;
import com.dravibex.iwop.activity.SignUpActivity;
import com.dravibex.iwop.utils.FileHandler;
import com.dravibex.zxing_library.activity.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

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
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.imageio.ImageIO;

import stubserver.Server;

/** Media commands of the page bridge: scan, signature, image info and preview. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageHost.RecordingWebView.class)
public class MediaJobsTest {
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
    public void scanCodeAnswersTheDecodedTextAndFailsOnCancel() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        String id = page.call("scanCode", new JSONObject());
        CaptureActivity scanner = started(CaptureActivity.class, 3001);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) scanner.findViewById(com.dravibex.zxing_library.R.id.capture_preview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        Field camera = CaptureActivity.class.getDeclaredField("mCamera");
        camera.setAccessible(true);
        shadowOf((Camera) camera.get(scanner)).invokePreviewCallback(qrFrame("http://example.com/a?b=1", 640, 480));
        returned(scanner);
        assertEquals("window.iwop&&window.iwop.triggerSuccess('" + id + "', {\"result\":\"http:\\/\\/example.com\\/a?b=1\"})", page.answer(id));

        String cancelled = page.call("scanCode", new JSONObject());
        CaptureActivity again = started(CaptureActivity.class, 3001);
        again.onBackPressed();
        returned(again);
        assertEquals("window.iwop&&window.iwop.triggerFail('" + cancelled + "')", page.answer(cancelled));
    }

    @Test
    public void signUpAnswersTheSavedSignatureAndFailsOnCancel() throws Exception {
        String id = page.call("signUp", new JSONObject());
        SignUpActivity pad = started(SignUpActivity.class, SignUpActivity.REQUEST_CODE);
        pad.findViewById(R.id.btn_save).performClick();
        assertEquals("请先签名", ShadowToast.getTextOfLatestToast());
        View sign = ((ViewGroup) pad.findViewById(R.id.f_layout_sign)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        sign.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        sign.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 60, 40, 0));
        sign.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 90, 20, 0));
        pad.findViewById(R.id.btn_save).performClick();
        returned(pad);
        JSONObject res = result(page.answer(id));
        String path = res.getString("tempFilePath");
        assertTrue(path, path.startsWith("iwop://temp/sign_") && path.endsWith(".png"));
        assertTrue(new File(FileHandler.fixUrlToPath(path)).length() > 0);
        assertEquals(path, res.getJSONObject("tempFile").getString("path"));

        String cancelled = page.call("signUp", new JSONObject());
        SignUpActivity again = started(SignUpActivity.class, SignUpActivity.REQUEST_CODE);
        again.finish();
        returned(again);
        assertEquals("window.iwop&&window.iwop.triggerFail('" + cancelled + "')", page.answer(cancelled));
    }

    @Test
    public void getImageInfoGivesAThumbnailAndFailsForAMissingFile() throws Exception {
        BufferedImage image = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(image, "png", new File(FileHandler.getTempPath(), "info.png"));
        String id = page.call("getImageInfo", new JSONObject().put("src", "iwop://temp/info.png")
                .put("thumbnail", new JSONObject().put("width", 20).put("height", 10)));
        JSONObject res = result(page.answer(id));
        assertEquals(20, res.getInt("width"));
        assertEquals(10, res.getInt("height"));
        assertTrue(res.getString("dataURL").length() > 0);

        String missing = page.call("getImageInfo", new JSONObject().put("src", "iwop://temp/none.png"));
        assertEquals("window.iwop&&window.iwop.triggerFail('" + missing + "', 'file not exists!')", page.answer(missing));
    }

    @Test
    public void previewImageShowsTheImagesAndAnswersWhenClosed() throws Exception {
        String id = page.call("previewImage", new JSONObject()
                .put("urls", new JSONArray(Arrays.asList("iwop://temp/a.png", "iwop://temp/b.png")))
                .put("current", "iwop://temp/b.png"));
        BoxingViewActivity viewer = started(BoxingViewActivity.class, 9086);
        AppHost.idle(100);
        viewer.onBackPressed();
        returned(viewer);
        assertEquals("window.iwop&&window.iwop.triggerSuccess('" + id + "')", page.answer(id));
    }

    /** The screen the page started for a result, created and shown. */
    private <T extends Activity> T started(Class<T> screen, int requestCode) {
        AppHost.waitFor(() -> (mStarted = shadowOf(page.activity).getNextStartedActivityForResult()) != null);
        assertEquals(screen.getName(), mStarted.intent.getComponent().getClassName());
        assertEquals(requestCode, mStarted.requestCode);
        return Robolectric.buildActivity(screen, mStarted.intent).setup().get();
    }

    /** Hands the finished screen's result back to the page, as the system does. */
    private void returned(Activity screen) {
        assertTrue(screen.isFinishing());
        shadowOf(page.activity).receiveResult(mStarted.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private static JSONObject result(String script) throws Exception {
        return new JSONObject(script.substring(script.indexOf(", ") + 2, script.length() - 1));
    }

    /** An NV21 preview frame whose luminance plane holds the QR code of text. */
    private static byte[] qrFrame(String text, int width, int height) throws Exception {
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < qr.getHeight(); y++) {
            for (int x = 0; x < qr.getWidth(); x++) {
                if (qr.get(x, y)) frame[(y + 100) * width + x + 200] = 0;
            }
        }
        return frame;
    }
}
