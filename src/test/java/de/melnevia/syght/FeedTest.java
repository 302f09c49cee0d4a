/*
 * Tests the feed tab end to end against the web server, and the paging rule of HistoryLoadImages.
 * It also provides static helpers the other tab tests share: users and friendships made on the
 * server through call, a recorder for one endpoint's request bodies, tab selection, view lookups
 * and checks on friendship links. The feed test has a friend upload a photo, then drives the row's
 * tap, comment, like, name and map link through the real activities, waiting on each result.
 */
package de.melnevia.syght;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.WebServer;

/** The feed tab, and helpers that the profile, friends, news and image tests share. */
public class FeedTest extends AppTest {

    static void user(String id, String name) throws Exception {
        call(id, "uploadUser", "userName", name, "email", name.split(" ")[0].toLowerCase() + "@example.org", "firebaseId", "t");
    }

    static void befriend(String me, String other, String otherName) throws Exception {
        user(me, "Ada Lovelace");
        user(other, otherName);
        // The other user sends the request and me accepts it; before that, me is uploaded again as
        // Ada Lovelace.
        call(other, "uploadUserRequest", "friendId", me, "action", "request");
        call(me, "uploadUserRequest", "friendId", other, "action", "accept");
    }

    /** Records the bodies posted to an endpoint; answers with answer, or lets the stand-in server answer. */
    static List<String> record(WebServer server, String endpoint, String answer) throws Exception {
        Method handle = WebServer.class.getDeclaredMethod("handle", HttpExchange.class);
        handle.setAccessible(true);
        List<String> bodies = new CopyOnWriteArrayList<>();
        ((HttpServer) ReflectionHelpers.getField(server, "server")).createContext("/syght/" + endpoint, ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            bodies.add(new String(body));
            if (answer != null) {
                // The length is the String length, which equals the byte count only for
                // single-byte text.
                ex.sendResponseHeaders(200, answer.length());
                ex.getResponseBody().write(answer.getBytes());
                ex.close();
                return;
            }
            // The consumed body is put back as a fresh stream, so the private handle method,
            // called by reflection, reads the same request; passing null keeps the original
            // response stream.
            ex.setStreams(new ByteArrayInputStream(body), null);
            try { handle.invoke(server, ex); } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
        });
        return bodies;
    }

    /** Selects a tab of the main screen and returns its fragment's view. */
    static View tab(ActivityMain main, int position) {
        main.setPage(position);
        idle();
        // requireView throws if the fragment returned for this position has no view yet.
        return main.sectionsPagerAdapter.createFragment(position).requireView();
    }

    static ViewHolderImageItem row(RecyclerView list, int position) {
        return (ViewHolderImageItem) list.findViewHolderForAdapterPosition(position);
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    static String shownProfile() {
        return GlobalVisibleProfile.getInstance(RuntimeEnvironment.getApplication()).getUser().getName();
    }

    static boolean linked(WebServer s, String from, String to, boolean accepted) {
        synchronized (s) { return s.links.stream().anyMatch(l -> l.from.equals(from) && l.to.equals(to) && l.accepted == accepted); }
    }

    /** Clicks and waits for the activity it starts (share sheets start from a worker thread). */
    static Intent started(Activity a, View button) {
        while (shadowOf(a).getNextStartedActivity() != null) ;
        // The loop above drains earlier started intents, so the intent returned is the one this
        // click caused.
        button.performClick();
        waitUntil("next activity", () -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    // Feed and image detail (back refreshes the lists): a friend's photo in the feed; tap, like, name, map link.
    @Test
    public void feedShowsFriendsPhotos() throws Exception {
        String me = signIn("Ada", "Lovelace", "ada@example.org");
        befriend(me, "42", "Bob Builder");
        String img = uploadPicture("42", 8.5, 47.3, 1700000000L, "#Zurich");
        ActivityMain main = startMain();
        RecyclerView list = tab(main, 1).findViewById(R.id.recycler);
        waitUntil("feed row", () -> row(list, 0) != null);
        assertEquals("Bob Builder", text(row(list, 0).txtName));
        assertEquals("#Zurich", text(row(list, 0).txtDescription));

        row(list, 0).itemView.performClick();
        // The tap starts the detail for a result, and its url extra is the path the server gave
        // the upload.
        Intent detail = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ActivityViewImageDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals(img, detail.getStringExtra("url"));
        ActivityViewImageDetail d = Robolectric.buildActivity(ActivityViewImageDetail.class, detail).setup().get();
        waitUntil("details", () -> text(d.userEditText).equals("Bob Builder"));
        d.commentInput.setText("Nice");
        d.findViewById(R.id.submit).performClick();
        waitUntil("commented", () -> text(d.commentsEditText).equals("1"));
        // The feed row still shows 0 here, because the lists refresh only when the detail goes
        // back.
        assertEquals("0", text(row(list, 0).comments));
        d.onBackPressed();
        assertEquals(ActivityMain.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
        waitUntil("feed refreshed", () -> text(row(list, 0).comments).equals("1"));

        row(list, 0).likeIcon.performClick();
        waitUntil("like shown", () -> text(row(list, 0).likes).equals("1"));
        synchronized (server) { assertTrue(server.images.get(0).likes.contains(me)); }

        row(list, 0).txtName.performClick();
        waitUntil("Bob's profile", () -> shownProfile().equals("Bob Builder"));
        // Tapping the name switches to the profile tab at position 2; the map link below switches
        // to position 0.
        assertEquals(2, main.viewPager.getCurrentItem());

        row(list, 0).mapLink.performClick();
        waitUntil("map centred", () -> main.sectionsPagerAdapter.map.maps.getCameraPosition().target.latitude == 47.3);
        assertEquals(0, main.viewPager.getCurrentItem());
        waitUntil("info window with thumbnail", () -> main.findViewById(R.id.imageView) != null
                && ((ImageView) main.findViewById(R.id.imageView)).getDrawable() != null);
    }

    // Rule: HistoryLoadImages asks by offset (the count held) and drops calls while a page is loading.
    @Test
    public void historyPagesByOffsetAndDropsCallsWhileLoading() throws Exception {
        signIn("Ada", "Lovelace", "ada@example.org");
        // 25 uploads make one full page of 20 and a second page of 5.
        for (int i = 0; i < 25; i++) uploadPicture("42", 8.5, 47.3, 1700000000L + i, "#" + i);
        List<String> bodies = record(server, "downloadHistory", null);
        HistoryLoadImages history = new HistoryLoadImages(RuntimeEnvironment.getApplication(), "42");
        history.loadHistory();
        waitUntil("two pages", () -> {
            // The second loadHistory is made only once the first page of 20 has arrived, so no
            // call is dropped and exactly two bodies are recorded.
            if (history.size() == 20) history.loadHistory();
            return history.size() == 25;
        });
        assertEquals(2, bodies.size());
        assertTrue(bodies.get(0), bodies.get(0).contains("offset=0"));
        // The second offset is the 20 items already held.
        assertTrue(bodies.get(1), bodies.get(1).contains("offset=20"));
        // Newest first: the last upload, #24 with the latest time, is item 0, and the first upload
        // is item 24.
        assertEquals("#24", history.get(0).getDescription());
        assertEquals("#0", history.get(24).getDescription());
    }
}
