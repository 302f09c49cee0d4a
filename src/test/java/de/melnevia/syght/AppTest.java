/*
 * Base for the app's Robolectric tests. Before each test it installs a security manager that turns
 * System.exit from the app's activities into ExitException, clears the static fields of the
 * singletons and ActivityMain, starts the web server on port 443 and creates Picasso's content
 * provider. After each test it stops the server. Subclasses use signIn, call and uploadPicture to
 * make accounts and data as devices would, startMain to open the app, and idle or waitUntil to let
 * replies from background threads reach the main looper.
 */
package de.melnevia.syght;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.EditText;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.SignInStandInActivity;
import com.google.android.gms.common.SignInButton;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.WebServer;

/**
 * Runs each test against a fresh stand-in web server, with the app's singletons reset (they live
 * as long as the process) and System.exit turned into an exception, so the JVM survives the app's
 * restart.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    /**
     * Set fresh in startServer for each test; callers lock on it when reading its lists, because
     * its handlers run on other threads.
     */
    protected WebServer server;

    /** Thrown instead of ending the JVM. */
    static class ExitException extends SecurityException {
        /**
         * Lets a test read the exit code the app asked for.
         */
        final int status;
        ExitException(int status) { super("System.exit(" + status + ")"); this.status = status; }
    }

    @SuppressWarnings("removal")
    @Before
    public void startServer() throws Exception {
        // Installed once per JVM; later tests find the NoExit already in place and keep it.
        if (!(System.getSecurityManager() instanceof NoExit)) System.setSecurityManager(new NoExit());
        for (Class<?> c : new Class<?>[]{GlobalFeed.class, GlobalFriends.class, GlobalMapData.class, GlobalNews.class,
                GlobalOffers.class, GlobalSettings.class, GlobalUploadImageQueue.class, GlobalVisibleProfile.class, ActivityMain.class}) {
            for (Field f : c.getDeclaredFields()) {
                // Only static, non-final reference fields are set to null, which makes getInstance
                // build each singleton anew. Primitive fields cannot hold null, and final fields
                // cannot be reassigned.
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !f.getType().isPrimitive()) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        server = WebServer.start(443, "3.108");
        // Creates Picasso's provider under this authority, so Picasso has a context to load images
        // with.
        Robolectric.setupContentProvider(PicassoProvider.class, "de.melnevia.syght.com.squareup.picasso");
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /** Signs in through ActivityLogin and the stand-in sign-in screen; returns the account id. */
    protected String signIn(String givenName, String familyName, String email) {
        Activity login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        SignInButton button = login.findViewById(R.id.sign_in_button);
        button.getChildAt(0).performClick();
        // Robolectric records started activities but does not run them, so the sign-in intent is
        // taken from the shadow and built by hand.
        Intent signInIntent = shadowOf(login).getNextStartedActivityForResult().intent;
        ActivityController<SignInStandInActivity> signIn = Robolectric.buildActivity(SignInStandInActivity.class, signInIntent).setup();
        SignInStandInActivity screen = signIn.get();
        ((EditText) screen.findViewById(com.google.android.gms.auth.api.signin.R.id.signin_given_name)).setText(givenName);
        ((EditText) screen.findViewById(com.google.android.gms.auth.api.signin.R.id.signin_family_name)).setText(familyName);
        ((EditText) screen.findViewById(com.google.android.gms.auth.api.signin.R.id.signin_email)).setText(email);
        screen.findViewById(com.google.android.gms.auth.api.signin.R.id.signin_button).performClick();
        // Handing the sign-in screen's result code and intent back to ActivityLogin completes the
        // flow as a returned result would, and idle then lets the login handle it.
        shadowOf(login).receiveResult(signInIntent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
        return GoogleSignIn.getLastSignedInAccount(RuntimeEnvironment.getApplication()).getId();
    }

    /** Calls the server as another user's device does; keyValues alternate key and value. */
    protected static String call(String userId, String endpoint, String... keyValues) throws IOException {
        StringBuilder body = new StringBuilder();
        // Each pair becomes &key=value without URL encoding, so values must not contain & or =,
        // and an odd number of arguments throws on the last key. For example, a, 1, b, 2 gives
        // &a=1&b=2.
        for (int i = 0; i < keyValues.length; i += 2) body.append('&').append(keyValues[i]).append('=').append(keyValues[i + 1]);
        HttpURLConnection c = (HttpURLConnection) new URL("https://syght.example/syght/" + endpoint + "?version=3.108&userId=" + userId).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        // getInputStream throws on an error status, so the error body is read instead, and tests
        // can check failure answers too.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Uploads a photo as another user's device does; returns its image path on the server. */
    protected String uploadPicture(String userId, double longitude, double latitude, long time, String description) throws IOException {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A blank 40 by 30 bitmap, compressed to JPEG at quality 90, is enough file content for an
        // upload.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        HttpURLConnection c = (HttpURLConnection) new URL("https://syght.example/syght/upload.php?userId=" + userId
                + "&version=3.108&description=" + URLEncoder.encode(description, "UTF-8")).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");
        OutputStream out = c.getOutputStream();
        // The multipart body is built by hand. The file part comes first, then longitude, latitude
        // and time as text parts, each opened by --*****, and the whole body is closed by
        // --*****--.
        out.write("--*****\r\nContent-Disposition: form-data; name=\"uploaded_file\";filename=p.jpg\r\n\r\n".getBytes(StandardCharsets.UTF_8));
        out.write(jpeg.toByteArray());
        String[][] fields = {{"longitude", "" + longitude}, {"latitude", "" + latitude}, {"time", "" + time}};
        for (String[] f : fields)
            out.write(("\r\n--*****\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1]).getBytes(StandardCharsets.UTF_8));
        out.write("\r\n--*****--\r\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
        // The path is taken from the server's newest stored image, so no other upload may land
        // between the request and this read.
        synchronized (server) {
            return server.images.get(server.images.size() - 1).imgpath;
        }
    }

    /** Starts the main screen as the launcher does. */
    protected ActivityMain startMain() {
        return Robolectric.buildActivity(ActivityMain.class).setup().get();
    }

    /** Lets the main looper run while the app's requests come back on their threads. */
    protected static void idle() {
        // Runs main-looper tasks for 300 ms of simulated time; replies posted later from worker
        // threads need another call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Idles until the condition holds; fails after 15 seconds. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        // Wall-clock time bounds the wait because replies come from real threads; each round
        // sleeps 30 ms and then idles.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try { Thread.sleep(30); } catch (InterruptedException e) { throw new RuntimeException(e); }
            idle();
        }
        // A last idle lets work queued by the change that made the condition true run before the
        // test goes on.
        idle();
    }

    private static class NoExit extends SecurityManager {
        @Override public void checkPermission(Permission perm) { }
        @Override public void checkPermission(Permission perm, Object context) { }
        @Override public void checkExit(int status) {
            // Exit is refused only when a class whose name starts with de.melnevia.syght.Activity
            // is on the stack; any other caller, such as the test runner, may still exit.
            for (StackTraceElement e : Thread.currentThread().getStackTrace())
                if (e.getClassName().startsWith("de.melnevia.syght.Activity")) throw new ExitException(status);
        }
    }
}
