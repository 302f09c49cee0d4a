/*
 * Checks the settings screen against the stub server. It covers what the screen shows, how each
 * switch writes its setting back, that a closed screen stops following downloads, that the screen
 * locks when offline, and that a lost download answer makes no thread crash. Progress is measured
 * by a listener on GlobalSettings that counts finished downloads, so each switch click is expected
 * to end in exactly one new download.
 */
package de.melnevia.syght;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.WebServer;

public class SettingsTest extends AppTest {

    // Settings: profile name, email and version; the six switches show and change the server's settings; disabled offline
    @Test
    public void settingsFollowTheServer() throws Exception {
        String id = signIn("Ada", "Lovelace", "ada@example.org");
        // allowOffer starts true on the server, so it is the only switch expected to be on when
        // the screen opens.
        call(id, "uploadSetting", "settingName", "allowOffer", "settingValue", "true");
        ActivityController<ActivitySettings> controller = Robolectric.buildActivity(ActivitySettings.class).setup();
        ActivitySettings settings = controller.get();
        assertEquals("Ada Lovelace", ((TextView) settings.findViewById(R.id.profile_text2)).getText().toString());
        assertEquals("ada@example.org", ((TextView) settings.findViewById(R.id.profile_email2)).getText().toString());
        assertTrue(((TextView) settings.findViewById(R.id.textViewVersion)).getText().toString().startsWith("v3.108"));
        // The switch states arrive with the background download, after setup has returned.
        waitUntil("settings downloaded", () -> settings.allowOffer.isChecked());

        AtomicInteger downloads = new AtomicInteger();
        // The listener is added after the first download, so that download is not counted.
        settings.globalSettings.addListener(l -> downloads.incrementAndGet());
        CompoundButton[] switches = {settings.uploadWLAN, settings.pushFriend, settings.pushOwnComment, settings.pushFriendComment, settings.pushLike, settings.allowOffer};
        String[] names = {"uploadWLAN", "pushFriend", "pushOwnComment", "pushFriendComment", "pushLike", "allowOffer"};
        for (int i = 0; i < switches.length; i++) {
            // The first five switches start off and get turned on; i = 5 is allowOffer, which
            // starts on and gets turned off.
            boolean on = i < 5;
            assertEquals(!on, switches[i].isChecked());
            switches[i].performClick();
            int n = i + 1;
            // n is a fixed copy for the lambda. The count must reach i+1, one download per click,
            // before the server is read.
            waitUntil(names[i], () -> downloads.get() == n);
            // The server stores each switch as 1 or 0, and it is read while holding its lock.
            synchronized (server) { assertEquals(on ? 1 : 0, (int) server.users.get(id).settings.get(names[i])); }
        }
        assertFalse(settings.allowOffer.isChecked());
        assertTrue(settings.pushLike.isChecked());

        // A closed settings screen is no longer refreshed.
        controller.pause().stop().destroy();
        call(id, "uploadSetting", "settingName", "allowOffer", "settingValue", "true");
        settings.globalSettings.downloadSettings();
        waitUntil("settings downloaded", () -> downloads.get() == 7);
        assertFalse(settings.allowOffer.isChecked());

        // With no active network, a new screen shows the toast and disables all six switches. It
        // still shows the last known values, for example pushLike on.
        shadowOf((ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        ActivitySettings offline = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        assertEquals("Please connect to the internet to change settings", ShadowToast.getTextOfLatestToast());
        for (CompoundButton s : new CompoundButton[]{offline.uploadWLAN, offline.pushFriend, offline.pushOwnComment,
                offline.pushFriendComment, offline.pushLike, offline.allowOffer}) assertFalse(s.isEnabled());
        assertTrue(offline.pushLike.isChecked());
    }

    // Settings rule: a settings download whose answer is lost (the connection drops) crashes nothing
    @Test
    public void lostAnswer() throws Exception {
        signIn("Ada", "Lovelace", "ada@example.org");
        // The stub's HttpServer is private, so it is reached by reflection. A handler is then
        // registered for the downloadSettings path that closes the exchange without sending any
        // answer.
        Field f = WebServer.class.getDeclaredField("server");
        f.setAccessible(true);
        AtomicInteger dropped = new AtomicInteger();
        ((HttpServer) f.get(server)).createContext("/syght/downloadSettings", ex -> { dropped.incrementAndGet(); ex.close(); });
        AtomicReference<Throwable> crash = new AtomicReference<>();
        // Records an uncaught exception from any thread instead of letting it end the run.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash.set(e));
        try {
            GlobalSettings.getInstance(RuntimeEnvironment.getApplication()).downloadSettings();
            waitUntil("dropped", () -> dropped.get() > 0);
            // Gives the download thread time to fail after the dropped connection before the
            // check.
            Thread.sleep(500);
            assertNull(crash.get());
        } finally {
            // Removes the recording handler so later tests handle uncaught exceptions normally
            // again.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }
}
