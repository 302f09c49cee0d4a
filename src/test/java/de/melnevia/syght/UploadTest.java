/*
 * Robolectric tests for posting a picture: the camera screen, the map's gallery upload, and the
 * upload queue that sends queued posts to the stub server's upload.php. Photos are small real
 * JPEGs with chosen EXIF tags. The queue is checked through its size, the per-account JSON file it
 * writes, and the images the server stored. Timing rests on two clocks: the main looper is
 * advanced by hand so the queue's timer fires, and short real sleeps let background HTTP threads
 * run. restart() clears the queue singleton so a test can act out a new process.
 */
package de.melnevia.syght;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.exifinterface.media.ExifInterface;

import com.google.android.gms.maps.model.LatLng;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import stubserver.WebServer;

/**
 * MapTest.Places is installed as a shadow; cameraPostGoesToQueue sets its found list to get the
 * locality hint.
 */
@Config(shadows = MapTest.Places.class)
public class UploadTest extends AppTest {
    /**
     * Uses the EXIF DateTime layout "yyyy:MM:dd HH:mm:ss". queueUploadsPost parses it in the
     * default time zone to get the expected upload time in seconds.
     */
    static final String TIME = "2023:11:14 22:13:20";

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** A JPEG with the given EXIF time and position (either may be null). */
    static File jpeg(String time, double[] latLong) throws IOException {
        // A temp file in the app cache, so every call gives a new path.
        File f = File.createTempFile("photo", ".jpg", app().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The EXIF tags are written after the JPEG exists because saveAttributes rewrites that
        // file. If both arguments are null, the photo has neither a time nor a position.
        ExifInterface exif = new ExifInterface(f.getPath());
        if (time != null) exif.setAttribute(ExifInterface.TAG_DATETIME, time);
        if (latLong != null) exif.setLatLong(latLong[0], latLong[1]);
        exif.saveAttributes();
        return f;
    }

    /**
     * Counts entries in the queue held by the current singleton, which restart() replaces.
     */
    static int queued() {
        return GlobalUploadImageQueue.getInstance(app()).getCurrentImageQueueSize();
    }

    static JSONArray queueFile(String account) throws Exception {
        // The queue's file: a JSON array at <external cache>/syght/<account>.json, with one object
        // per post holding description, latitude and imageUri.
        return new JSONArray(new String(Files.readAllBytes(new File(app().getExternalCacheDir() + "/syght/", account + ".json").toPath())));
    }

    static String firstQueued(String account) throws Exception {
        return queueFile(account).getJSONObject(0).getString("description");
    }

    /** The user taps the map's upload button and picks the photo. */
    static void pick(ActivityMain main, View upload, File photo) {
        // The upload button starts the picker, and its result is fed back as if the user had
        // chosen this file.
        upload.performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    static Intent cameraStarted(ActivityMain main) {
        Intent camera = shadowOf(main).getNextStartedActivity();
        // Fails unless the next started activity is the camera screen; the intent is returned so
        // its extras can be checked.
        assertEquals(ActivityCamera.class.getName(), camera.getComponent().getClassName());
        return camera;
    }

    /** Posts a gallery photo at 47.37/8.54, as the map hands it to the camera screen. */
    static void post(Uri photo, String description) {
        // The uriPath, lat and lon extras are how the map hands a gallery photo to the camera
        // screen.
        ActivityCamera cam = Robolectric.buildActivity(ActivityCamera.class, new Intent(app(), ActivityCamera.class)
                .putExtra("uriPath", photo.toString()).putExtra("lat", 47.37).putExtra("lon", 8.54)).setup().get();
        ((EditText) cam.findViewById(R.id.view_description)).setText(description);
        // Submit queues the post for whichever account is signed in at that moment, as
        // cameraScreenRules checks.
        cam.findViewById(R.id.submit).performClick();
    }

    /**
     * Lets the queue's timer tick (if asked) until the condition holds, else waits without ticks;
     * paused frames keep the clock still.
     */
    static void await(boolean tick, String what, BooleanSupplier condition) throws InterruptedException {
        ShadowChoreographer.setPaused(true);
        // The 15 s limit is real wall time and does not depend on the looper's virtual time.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            // A real sleep lets the HTTP and file threads progress before the looper runs their
            // posted results.
            Thread.sleep(30);
            // Each tick moves virtual time on by 2.5 s; with 30 ms sleeps the 15 s limit allows
            // about 500 ticks. idle() runs only work that is already due.
            if (tick) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
            else shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The server refuses the next upload (it gets it without its photo). */
    AtomicInteger refuseOneUpload() throws Exception {
        // The stub keeps its HttpServer and handle(HttpExchange) private, so both are reached by
        // reflection to wrap the upload path.
        Field f = WebServer.class.getDeclaredField("server");
        f.setAccessible(true);
        Method handle = WebServer.class.getDeclaredMethod("handle", HttpExchange.class);
        handle.setAccessible(true);
        AtomicInteger refused = new AtomicInteger();
        ((HttpServer) f.get(server)).createContext("/syght/upload.php", ex -> {
            // The body is read in full first so it can be passed on or dropped.
            byte[] body = ex.getRequestBody().readAllBytes();
            boolean refuse = refused.get() == 0;
            // setStreams swaps the request body: the first upload reaches the stub's handler with
            // an empty body, later uploads with their real bytes. Passing null leaves the response
            // stream as it is.
            ex.setStreams(new ByteArrayInputStream(refuse ? new byte[0] : body), null);
            try { handle.invoke(server, ex); } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
            // The counter is raised only after the stub has handled the request, so a waiter sees
            // 1 only once the refused request is done.
            if (refuse) refused.incrementAndGet();
        });
        return refused;
    }

    // Camera post (and its rule: refused without photo, then without position): photo, GPS fix, locality hint, emoji -> queue.
    @Test
    public void cameraPostGoesToQueue() throws Exception {
        String me = signIn("Ada", "Lovelace", "ada@example.org");
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The shadow reports one place at the GPS position used below, and that place becomes the
        // description hint.
        MapTest.Places.found = List.of(MapTest.place("Zürich", 47.37, 8.54));
        // Setup starts the capture immediately, and that request carries the output Uri the camera
        // should write to.
        ActivityCamera cam = Robolectric.buildActivity(ActivityCamera.class).setup().get();
        Intent capture = shadowOf(cam).getNextStartedActivityForResult().intent;
        View submit = cam.findViewById(R.id.submit);
        submit.performClick();
        assertEquals("Please take a photo...", ShadowToast.getTextOfLatestToast());
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        byte[] bytes = Files.readAllBytes(jpeg(TIME, null).toPath());
        // No camera writes the output Uri here, so the content resolver is made to answer it with
        // an EXIF-timed JPEG.
        shadowOf(app().getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(bytes));
        // With null result data, the screen reads the photo from its own output Uri.
        shadowOf(cam).receiveResult(capture, Activity.RESULT_OK, null);
        submit.performClick();
        // With a photo but no position the post is refused and nothing is queued.
        assertEquals("No GPS position found. Please try again...", ShadowToast.getTextOfLatestToast());
        assertEquals(0, queued());
        // Delivers a GPS location at 47.37, 8.54 to the screen.
        MapTest.fix(47.37, 8.54);

        EditText text = cam.findViewById(R.id.view_description);
        assertEquals("#Zürich", text.getHint().toString());
        // A long click copies the hint into the text and adds a trailing space.
        text.performLongClick();
        assertEquals("#Zürich ", text.getText().toString());
        cam.findViewById(R.id.emojicon_text_view).performClick();
        // Item 0 of the emoji dialog is appended after that space.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("#Zürich \uD83D\uDE00", text.getText().toString());
        submit.performClick();

        // Submitting finishes the screen and writes one entry holding the text, the latitude and
        // the capture Uri.
        assertTrue(cam.isFinishing());
        assertEquals(1, queued());
        JSONObject entry = queueFile(me).getJSONObject(0);
        assertEquals("#Zürich \uD83D\uDE00", entry.getString("description"));
        assertEquals(47.37, entry.getDouble("latitude"), 1e-9);
        assertEquals(photo.toString(), entry.getString("imageUri"));
    }

    // Camera post rules: both permissions are needed and asked once; a sign-in made meanwhile and the photo
    // and position kept through a recreation are used; GPS stops with the screen.
    @Test
    public void cameraScreenRules() throws Exception {
        // Only the camera and coarse location are granted, so the screen has to ask for the rest.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityCamera denied = Robolectric.buildActivity(ActivityCamera.class).setup().get();
        ShadowActivity.PermissionsRequest ask = shadowOf(denied).getLastRequestedPermission();
        // {0, -1} means one permission granted and one denied (PERMISSION_GRANTED,
        // PERMISSION_DENIED); a single denial is enough for the camera toast.
        denied.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{0, -1});
        assertEquals("You don´t have permission for the camera.", ShadowToast.getTextOfLatestToast());
        // The same request object means the screen did not ask a second time.
        assertSame(ask, shadowOf(denied).getLastRequestedPermission());

        Uri gallery = Uri.fromFile(jpeg(TIME, null));
        // This screen is built before the sign-in; its submit must still use the account signed in
        // afterwards.
        ActivityCamera before = Robolectric.buildActivity(ActivityCamera.class, new Intent(app(), ActivityCamera.class)
                .putExtra("uriPath", gallery.toString()).putExtra("lat", 47.37).putExtra("lon", 8.54)).setup().get();
        String me = signIn("Ada", "Lovelace", "ada@example.org");
        before.findViewById(R.id.submit).performClick();
        assertTrue(before.isFinishing());
        assertEquals(1, queued());
        // Clears the queue singleton, as after a new start.
        restart();

        shadowOf(app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<ActivityCamera> controller = Robolectric.buildActivity(ActivityCamera.class).setup();
        ActivityCamera first = controller.get();
        Intent capture = shadowOf(first).getNextStartedActivityForResult().intent;
        // The photo is taken on the first instance, before the recreation.
        shadowOf(first).receiveResult(capture, Activity.RESULT_OK, null);
        MapTest.fix(47.37, 8.54);
        // recreate destroys the first instance and builds a new one, and the photo and GPS
        // position must carry over to it.
        ActivityCamera cam = controller.recreate().get();
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // The destroyed instance must no longer be registered for location updates.
        assertFalse(shadowOf(locations).getLocationUpdateListeners().contains(first));
        cam.findViewById(R.id.submit).performClick();
        JSONObject entry = queueFile(me).getJSONObject(0);
        // The entry points at the photo taken before the recreation.
        assertEquals(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString(), entry.getString("imageUri"));
        assertEquals(47.37, entry.getDouble("latitude"), 1e-9);
    }

    // Upload from the gallery: a pick without EXIF time is refused; with EXIF GPS -> camera screen there; without -> tap map, confirm.
    @Test
    public void galleryUpload() throws Exception {
        String me = signIn("Ada", "Lovelace", "ada@example.org");
        shadowOf(app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.ACCESS_MEDIA_LOCATION);
        // An own picture gives the map a marker that it can hide and show again.
        String mine = uploadPicture(me, 8.5, 47.3, 1700000000L, "#Zurich");
        ActivityMain main = startMain();
        FragmentMap map = MapTest.mapOf(main);
        // Waits until MapTest.shown reports "1/1", which is the own picture's marker.
        waitUntil("own marker", () -> MapTest.shown(map).equals("1/1"));
        // The permission intents from start-up are drained next, so getNextStartedActivity
        // afterwards sees only what a pick starts.
        View upload = map.requireView().findViewById(R.id.uploadItem);
        while (shadowOf(main).getNextStartedActivity() != null) ; // permission requests of the start

        // A photo with a GPS position but no EXIF time is refused with a toast, and no camera is
        // started.
        pick(main, upload, jpeg(null, new double[]{47.37, 8.54}));
        assertEquals("This picture can´t be uploaded due to missing timestamp", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        File withGps = jpeg(TIME, new double[]{47.37, 8.54});
        pick(main, upload, withGps);
        Intent camera = cameraStarted(main);
        // The camera opens at the EXIF position. The tolerance is 1e-4 because the position went
        // through EXIF storage.
        assertEquals(47.37, camera.getDoubleExtra("lat", 0), 1e-4);
        assertEquals(withGps.getPath(), Uri.parse(camera.getStringExtra("uriPath")).getPath());

        // Without a position, the map asks for a marker and hides the own markers while it waits.
        pick(main, upload, jpeg(TIME, null));
        assertEquals("Set a marker on the map where you took the picture", ShadowToast.getTextOfLatestToast());
        assertFalse(MapTest.markerOf(map, mine).isVisible());
        // Tapping upload before a marker is set starts nothing.
        upload.performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        // A map tap sets the user marker at 46.95, 7.45. The next upload opens the camera there,
        // and the own markers return.
        map.maps.performMapClick(new LatLng(46.95, 7.45));
        assertTrue(map.userMarker.isVisible());
        upload.performClick();
        camera = cameraStarted(main);
        assertEquals(46.95, camera.getDoubleExtra("lat", 0), 1e-9);
        assertTrue(MapTest.markerOf(map, mine).isVisible());
    }

    // Upload queue: the queued post is uploaded (upload.php with EXIF time), removed; map counter and profile follow.
    @Test
    public void queueUploadsPost() throws Exception {
        String me = signIn("Ada", "Lovelace", "ada@example.org");
        shadowOf(app()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.READ_MEDIA_IMAGES);
        ActivityMain main = startMain();
        FragmentMap map = MapTest.mapOf(main);
        main.setPage(4); // leaving the map tab destroys its view; it is made anew on return
        idle();
        main.setPage(0);
        idle();
        server.stop(); // an upload that can't reach the server keeps its post
        post(Uri.fromFile(jpeg(TIME, null)), "#Queued");
        // One timer tick of 2.5 s virtual time tries the upload, and 1.5 s of real time lets the
        // failed request finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        Thread.sleep(1500);
        assertEquals(1, queued());
        // A new stub on port 443 with version "3.108"; it is assigned to the shared field so the
        // later checks read it.
        server = WebServer.start(443, "3.108");
        TextView count = map.requireView().findViewById(R.id.count);
        // The map's counter, on the view rebuilt after the tab switch, shows one waiting post.
        assertEquals("1", count.getText().toString());
        assertEquals("#Queued", firstQueued(me));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // ticks while it uploads start no second upload
        await(true, "uploaded", () -> queued() == 0);
        // Lets the server finish storing the image after the queue has emptied.
        Thread.sleep(500);
        synchronized (server) {
            assertEquals(1, server.images.size());
            WebServer.Image i = server.images.get(0);
            assertEquals(me, i.ownerId);
            assertEquals("#Queued", i.description);
            // The stored time equals the EXIF time read in the default time zone, in seconds.
            assertEquals(new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault()).parse(TIME).getTime() / 1000, i.time);
        }
        waitUntil("counter hidden", () -> count.getVisibility() == View.INVISIBLE);
        // The file is rewritten as an empty array rather than removed.
        assertEquals(0, queueFile(me).length());
        main.setPage(2);
        idle();
        RecyclerView list = main.sectionsPagerAdapter.createFragment(2).requireView().findViewById(R.id.recycler);
        // The profile's picture count follows the upload.
        waitUntil("profile count", () -> list.findViewHolderForAdapterPosition(0) != null
                && ((ViewHolderProfile) list.findViewHolderForAdapterPosition(0)).ownProfilePics.getText().toString().equals("1"));
    }

    // Upload queue rule: the queue is kept per account and survives a restart.
    @Test
    public void queueKeptPerAccount() throws Exception {
        // There is no network, so every post stays queued for the whole test.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        String ada = signIn("Ada", "Lovelace", "ada@example.org");
        post(Uri.fromFile(jpeg(TIME, null)), "#Ada");
        assertEquals(1, queued());
        // Bob's sign-in followed by a restart loads Bob's queue, which is empty.
        signIn("Bob", "Builder", "bob@example.org");
        restart();
        assertEquals(0, queued());
        post(Uri.fromFile(jpeg(TIME, null)), "#Bob");
        // Back to Ada: after a restart her queue holds one post again, her own, and Bob's post is
        // not in it.
        signIn("Ada", "Lovelace", "ada@example.org");
        restart();
        assertEquals(1, queued());
        assertEquals("#Ada", firstQueued(ada));
    }

    // the process restarts after a sign-in
    static void restart() throws Exception {
        // Sets the private static singleton to null, so the next getInstance builds a new queue
        // from the current account's file.
        Field f = GlobalUploadImageQueue.class.getDeclaredField("globalImageQueue");
        f.setAccessible(true);
        f.set(null, null);
    }

    // Upload queue rules: with the Wi-Fi setting on nothing is sent off Wi-Fi; oldest first; an entry stays until its upload answers with its uri.
    @Test
    public void queueWaitsForWifiAndAnswer() throws Exception {
        String me = signIn("Ada", "Lovelace", "ada@example.org");
        // Upload only over Wi-Fi.
        call(me, "uploadSetting", "settingName", "uploadWLAN", "settingValue", "true");
        shadowOf(app()).grantPermissions(Manifest.permission.INTERNET);
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        // With Wi-Fi off, no queued post may be sent.
        wifi.setWifiEnabled(false);
        ActivityMain main = startMain();
        // The setting arrives with a background download, so this waits for it before posting.
        waitUntil("setting", () -> GlobalSettings.getInstance(app()).isUploadWLAN());
        post(Uri.fromFile(jpeg(TIME, null)), "#First");
        post(Uri.fromFile(jpeg(TIME, null)), "#Second");
        // Eight seconds of timer ticks while off Wi-Fi.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        ShadowActivity.PermissionsRequest ask = shadowOf(main).getLastRequestedPermission();
        assertTrue(ask == null || ask.requestCode != _Constants.REQUEST_UPLOAD_CODE); // the queue asks for its permissions before an upload

        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Turns Wi-Fi on and gives it connection info with network id 1, so the device now counts
        // as connected to Wi-Fi.
        shadowOf(info).setNetworkId(1);
        shadowOf(wifi).setConnectionInfo(info);
        // The first upload reaches the server without its photo.
        AtomicInteger refused = refuseOneUpload();
        // One tick with Wi-Fi on: the queue first asks for its upload permissions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        ask = shadowOf(main).getLastRequestedPermission();
        assertEquals(_Constants.REQUEST_UPLOAD_CODE, ask.requestCode);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertSame(ask, shadowOf(main).getLastRequestedPermission()); // asked once
        shadowOf(app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // new int[2] holds two zeros, which is PERMISSION_GRANTED for each permission.
        main.onRequestPermissionsResult(_Constants.REQUEST_UPLOAD_CODE, ask.requestedPermissions, new int[2]); // both granted
        // Waits with no timer ticks, so no further attempt is started while waiting.
        await(false, "refused", () -> refused.get() == 1);
        // The refused answer carries no uri, so both entries stay queued.
        assertEquals(2, queued());

        await(true, "first upload", () -> queued() == 1);
        // The oldest entry leaves first, so the second post is now at the head.
        assertEquals("#Second", firstQueued(me));
        await(true, "second upload", () -> queued() == 0);
        synchronized (server) {
            assertEquals(2, server.images.size());
            // The server received the posts in the order they were queued.
            assertEquals("#First", server.images.get(0).description);
        }
    }
}
