/*
 * Robolectric tests of ActivityMain's shell: its five tabs, the push token upload, the update
 * dialog and download, and the alert badges on tabs 3 (friends) and 4 (news). The tests use
 * signInWithReadRequest so Bob's request is already loaded and read, then add Carol's request.
 * This gives a friends badge of 2 and a news badge of 1. A further test recreates the activity and
 * checks that the tabs and the map fragment are rebuilt.
 */
package de.melnevia.syght;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import stubserver.WebServer;

public class MainScreenTest extends AppTest {

    // Main screen: five tabs switching icon and colour, push token to the server, update dialog -> download, alert badges
    @Test
    public void mainScreen() throws Exception {
        server.stop();
        // The replacement server reports version "4.0", which the update dialog's download URL
        // carries below.
        server = WebServer.start(443, "4.0");
        String id = signInWithReadRequest();
        // With Bob's read request and Carol's new one, the friends badge shows 2 and the news
        // badge shows 1.
        request("43", "Carol", id);
        ActivityMain main = startMain();
        assertEquals(5, ActivityMain.tabs.getTabCount());
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        waitUntil("push token", () -> { synchronized (server) { return token.equals(server.users.get(id).firebaseId); } });
        // Carol's request is the newest news item, so it sits at index 0.
        waitUntil("news reloaded", () -> GlobalNews.getInstance(main).size() == 2 && GlobalNews.getInstance(main).getNews(0).getCreatorId().equals("43"));
        assertBadges("2", "1");

        // A selected tab has white text and the "4" icon; an unselected one has gray text and the
        // "2" icon.
        assertTab(main, 0, Color.WHITE, R.drawable.world4);
        assertTab(main, 3, Color.GRAY, R.drawable.group2);
        ActivityMain.tabs.getTabAt(3).select();
        idle();
        assertTab(main, 0, Color.GRAY, R.drawable.world2);
        assertTab(main, 3, Color.WHITE, R.drawable.group4);
        ActivityMain.tabs.getTabAt(4).select();
        idle();
        // Selecting the news tab leaves the friends tab's badge gone.
        assertEquals(View.GONE, badge(3).getVisibility());

        waitUntil("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        // The single queued download is found through the id ActivityMain stored and points at the
        // apk of version 4.0.
        assertEquals("https://syght.example/syght/syght-4.0.apk", shadowOf(downloads.getRequest(main.downloadId)).getUri().toString());
    }

    // Push: a push message is broadcast; ActivityMain plays the notification sound and checks alerts again
    @Test
    public void pushPlaysSoundAndChecksAlerts() throws Exception {
        String id = signInWithReadRequest();
        Context app = RuntimeEnvironment.getApplication();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // Registers the default notification sound with ShadowMediaPlayer: a duration of 3600000
        // ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        startMain();
        // Only Bob's read request exists yet, so the friends badge shows and the news badge does
        // not.
        waitUntil("first alerts", () -> badge(3).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, badge(4).getVisibility());
        request("43", "Carol", id);
        // An empty push message is enough to start the alert check and the sound.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(new Bundle()));
        waitUntil("alerts after push", () -> badge(4).getVisibility() == View.VISIBLE);
        assertBadges("2", "1");
        // Exactly one player was created, and it was started.
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    // Main screen rule: a recreated main screen (turned, or restored after the process ended) builds its tabs anew
    @Test
    public void recreatedMainScreen() throws Exception {
        signIn("Ada", "Lovelace", "ada@example.org");
        // Builds, sets up and then recreates the activity before checking it.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().recreate().get();
        idle();
        assertEquals(5, ActivityMain.tabs.getTabCount());
        // The recreated adapter's map fragment has its view again.
        assertNotNull(main.sectionsPagerAdapter.map.getView());
    }

    /** Signs Ada in (known to the server) with Bob's friend request waiting, its news already loaded. */
    private String signInWithReadRequest() throws IOException {
        String id = signIn("Ada", "Lovelace", "ada@example.org");
        call(id, "uploadUser", "userName", "Ada Lovelace");
        request("42", "Bob", id);
        // One news item, Bob's request, must be loaded before the caller adds more.
        waitUntil("news read", () -> GlobalNews.getInstance(RuntimeEnvironment.getApplication()).size() == 1);
        return id;
    }

    /**
     * Names the sender on the server before it sends the friend request.
     */
    private static void request(String from, String name, String to) throws IOException {
        call(from, "uploadUser", "userName", name);
        call(from, "uploadUserRequest", "friendId", to, "action", "request");
    }

    private static void assertBadges(String friends, String news) {
        assertEquals(friends, badge(3).getText().toString());
        assertEquals(news, badge(4).getText().toString());
    }

    private static TextView badge(int tab) {
        return ActivityMain.tabs.getTabAt(tab).getCustomView().findViewById(R.id.number);
    }

    private static void assertTab(Context context, int tab, int colour, int icon) {
        View v = ActivityMain.tabs.getTabAt(tab).getCustomView();
        assertEquals(colour, ((TextView) v.findViewById(R.id.name)).getCurrentTextColor());
        // Compares constant states because getDrawable returns a new drawable each time.
        assertSame(context.getDrawable(icon).getConstantState(), ((ImageView) v.findViewById(R.id.image)).getDrawable().getConstantState());
    }
}
