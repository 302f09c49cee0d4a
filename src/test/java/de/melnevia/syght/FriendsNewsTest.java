/*
 * Robolectric tests for the friends tab (tab 3) and the news tab (tab 4) of ActivityMain, run
 * against the test's stub server. Each test signs in and seeds users, friend requests, settings or
 * pictures through server calls. It then starts the main screen and polls until the lists hold the
 * expected rows. Then it taps rows and buttons and checks the started intent, the shown profile or
 * the server's state. The helpers row and news look up what is laid out on screen and return null
 * for anything not currently bound, so each lookup sits inside a waitUntil.
 */
package de.melnevia.syght;

import static de.melnevia.syght.FeedTest.linked;
import static de.melnevia.syght.FeedTest.shownProfile;
import static de.melnevia.syght.FeedTest.tab;
import static de.melnevia.syght.FeedTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

public class FriendsNewsTest extends AppTest {

    /**
     * Scans only the list's laid-out children, not its adapter, so a row scrolled out of view
     * gives null; the first row whose title matches wins.
     */
    static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (text(v.findViewById(R.id.title)).equals(name)) return v;
        }
        return null;
    }

    // Friends tab: friends and requests (accept / decline), offers, tap -> profile, picture -> full view.
    @Test
    public void friendsTab() throws Exception {
        String me = signIn("Ada", "Lovelace", "ada@example.org");
        FeedTest.befriend(me, "44", "Dan Flavin");
        FeedTest.user("42", "Bob Builder");
        FeedTest.user("43", "Cy Twombly");
        FeedTest.user("45", "Eve Hesse");
        call("42", "uploadUserRequest", "friendId", me, "action", "request");
        call("43", "uploadUserRequest", "friendId", me, "action", "request");
        call("45", "uploadSetting", "settingName", "allowOffer", "settingValue", "true");
        ActivityMain main = startMain();
        View root = tab(main, 3);
        ListView friends = root.findViewById(R.id.listUser), offers = root.findViewById(R.id.listOffers);
        // Three rows are the one friend plus the two pending requests; Eve shows among the offers
        // because she allowed offers.
        waitUntil("lists", () -> friends.getChildCount() == 3 && row(offers, "Eve Hesse") != null);
        // The accept button is hidden for an existing friend and visible for a pending request.
        assertEquals(View.INVISIBLE, row(friends, "Dan Flavin").findViewById(R.id.annehmen).getVisibility());
        assertEquals(View.VISIBLE, row(friends, "Bob Builder").findViewById(R.id.annehmen).getVisibility());
        // A download with the same contacts notifies nobody, so the feed keeps its list.
        GlobalFriends contacts = GlobalFriends.getInstance(main);
        HistoryLoadImages feed = GlobalFeed.getInstance(main).getImages();
        // Keeps the current User object so the wait below can tell when the download has replaced
        // the list with new instances.
        User loaded = contacts.getUser(0);
        contacts.downloadFriends();
        waitUntil("download", () -> contacts.getUser(0) != loaded);
        assertSame(feed, GlobalFeed.getInstance(main).getImages());

        row(friends, "Bob Builder").findViewById(R.id.annehmen).performClick();
        // The button hides as soon as it is clicked, before the server confirms the link, and the
        // other request keeps its own button.
        assertEquals(View.INVISIBLE, row(friends, "Bob Builder").findViewById(R.id.annehmen).getVisibility());
        assertEquals(View.VISIBLE, row(friends, "Cy Twombly").findViewById(R.id.annehmen).getVisibility());
        waitUntil("accepted", () -> linked(server, "42", me, true));
        row(friends, "Cy Twombly").findViewById(R.id.ablehnen).performClick();
        // Declining removes Cy's row, so the count drops from 3 to 2.
        waitUntil("declined", () -> friends.getChildCount() == 2);
        synchronized (server) { assertTrue(server.links.stream().noneMatch(l -> l.from.equals("43"))); }

        // The thumbnail opens the full view with the picture URL expected here, the template
        // picture path.
        row(friends, "Dan Flavin").findViewById(R.id.thumbnail).performClick();
        Intent full = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityView.class.getName(), full.getComponent().getClassName());
        assertEquals("https://syght-host.example/syght/pics/template.png", full.getStringExtra("url"));

        // The position passed is the row's index among the laid-out children.
        friends.performItemClick(row(friends, "Dan Flavin"), friends.indexOfChild(row(friends, "Dan Flavin")), 0);
        waitUntil("Dan's profile", () -> "Dan Flavin".equals(shownProfile()));
        // Profiles are shown on page 2 of the view pager.
        assertEquals(2, main.viewPager.getCurrentItem());
        offers.performItemClick(row(offers, "Eve Hesse"), 0, 0);
        waitUntil("Eve's profile", () -> "Eve Hesse".equals(shownProfile()));
    }

    // News tab: paged news, unread marks, tap -> profile or image detail.
    @Test
    public void newsTab() throws Exception {
        String me = signIn("Ada", "Lovelace", "ada@example.org");
        FeedTest.befriend(me, "42", "Bob Builder");
        String img = null;
        // Twenty pictures with times 1700000000 to 1700000019; img ends as the last one, "#19",
        // which the detail check at the end expects in row 1.
        for (int i = 0; i < 20; i++) img = uploadPicture("42", 8.5, 47.3, 1700000000L + i, "#" + i);
        FeedTest.user("43", "Cy Twombly");
        call("43", "uploadUserRequest", "friendId", me, "action", "request");
        ActivityMain main = startMain();
        RecyclerView list = tab(main, 4).findViewById(R.id.recycler);
        // The first page is read on the server, so the alert check reloads it without unread marks.
        waitUntil("first page reloaded", () -> list.getAdapter().getItemCount() == 20 && news(list, 0) != null
                && news(list, 0).newsStar.getVisibility() == View.INVISIBLE);
        assertEquals("Cy Twombly möchte mit dir befreundet sein", text(news(list, 0).newsMessage));
        list.scrollToPosition(19);
        // Scrolling to the end of the first page loads two more items, so 20 becomes 22; row 0 is
        // Cy's request, rows 1 to 20 are pictures, and row 21 is Bob's request.
        waitUntil("second page", () -> list.getAdapter().getItemCount() == 22);
        list.scrollToPosition(21);
        waitUntil("last row", () -> news(list, 21) != null);
        assertEquals("Bob Builder möchte mit dir befreundet sein", text(news(list, 21).newsMessage));
        // Rows of the second page keep their unread star.
        assertEquals(View.VISIBLE, news(list, 21).newsStar.getVisibility());

        list.scrollToPosition(0);
        waitUntil("top", () -> news(list, 1) != null);
        news(list, 1).itemView.performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityViewImageDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals(img, detail.getStringExtra("url"));
        news(list, 0).itemView.performClick();
        waitUntil("Cy's profile", () -> "Cy Twombly".equals(shownProfile()));
        assertEquals(2, main.viewPager.getCurrentItem());
    }

    /**
     * Gives null for a position with no bound view holder, so callers wait until it is non-null.
     */
    static ViewHolderNews news(RecyclerView list, int position) {
        return (ViewHolderNews) list.findViewHolderForAdapterPosition(position);
    }
}
