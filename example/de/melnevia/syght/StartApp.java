package de.melnevia.syght;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubserver.WebServer;

/**
 * The README's start example: does the host's part of starting the app. Robolectric creates the
 * application, the stand-in web server runs, the launcher activity is launched as Android does,
 * and the screen in front is saved as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartApp {

    @Test
    public void start() throws Exception {
        WebServer server = WebServer.start(443, "3.108");
        try {
            Context app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity front = launch(ActivityMain.class, launch);
            // An activity that finishes in onCreate hands over to the one it started.
            Intent next;
            while (front.isFinishing() && (next = shadowOf(front).getNextStartedActivity()) != null) {
                if (next.getComponent() != null) { // others, like the permission request, are the system's
                    front = launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
                }
            }
            for (int i = 0; i < 20; i++) { // the app's requests come back on other threads
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            }
            View decor = front.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("In front: " + front.getClass().getSimpleName() + " (picture: " + png.getAbsolutePath() + ")");
        } finally {
            server.stop();
        }
    }

    private static Activity launch(Class<? extends Activity> type, Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        // Android skips the later steps for an activity that finished in onCreate.
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        return controller.get();
    }
}
