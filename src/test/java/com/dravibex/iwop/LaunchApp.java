/*
 * Runs the app from its launch intent and builds each activity that Robolectric records as
 * started, until five seconds pass with no new start. It then draws the final activity into a PNG.
 * The loop holds one pending intent at a time. The first is the launch intent, and after that it
 * is whatever the activity just built has started. Each build resets the quiet timer.
 */
package com.dravibex.iwop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.Server;

/**
 * The start: the replacement server, the app pointed at it through its private-cloud setting,
 * the manifest's LAUNCHER activity run until no new activity starts, each activity reached
 * printed, and a screenshot of the last one. Not part of `mvn test` (its name doesn't end in Test):
 * tools/start.sh runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        // Started first, so that the first network calls of the first activity already find it.
        // Its port is printed for whoever runs the tool.
        Server server = AppHost.startServer();
        System.out.println("Replacement server on 127.0.0.1:" + server.port());
        Context ctx = RuntimeEnvironment.getApplication();
        // The package manager resolves the manifest's LAUNCHER activity. This intent seeds the
        // loop in place of one read from the started-activity queue.
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Activity activity = null;
        // Each pass idles the main looper for 100 ms. The loop ends once 5000 ms go by with no new
        // activity. For example, an activity built at 2 s keeps the run going until about 7 s.
        for (long quietSince = System.currentTimeMillis(); System.currentTimeMillis() - quietSince < 5000; AppHost.idle(100)) {
            // Taking the next started intent removes it from the application shadow's queue, so
            // each activity is built once.
            if (intent == null) intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent == null) continue;
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the activity through create, start and resume. Anything it starts in
            // those callbacks is queued for the next pass.
            activity = Robolectric.buildActivity(cls, intent).setup().get();
            System.out.println("Reached " + cls.getName());
            intent = null;
            // Each new activity gets a further five seconds in which to start another.
            quietSince = System.currentTimeMillis();
        }
        // At w360dp-h640dp and xhdpi's scale of 2, a full-screen decor view is 720 × 1280 pixels.
        View root = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode makes this draw real pixels into the bitmap.
        root.draw(new Canvas(bmp));
        // The "screenshot" system property can set the path, for example -Dscreenshot=out/a.png.
        // It is made absolute so that the printed path is complete and its parent is never null.
        File out = new File(System.getProperty("screenshot", "target/screenshots/launch.png")).getAbsoluteFile();
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("Ended on " + activity.getClass().getName() + "; screenshot " + out);
        server.stop();
    }
}
