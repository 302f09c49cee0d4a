/*
 * Tests two rules directly, without going through screens: the relative-time text of _DateTime,
 * and how GlobalFriends and GlobalOffers split the contacts that come from the server.
 */
package de.melnevia.syght;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class RulesTest extends AppTest {

    // _DateTime.convertTimestampToText: each unit starts just above its bound, counts round down
    @Test
    public void timeTextAtBounds() {
        // Seconds are paired with texts by index. A value one second above a bound moves to the
        // next unit, and counts round down. For example, 7199 s is 1.99 hours and reads "1 hour
        // ago"; 86400 s still reads "24 hours ago"; 1209600 s (2×604800) reads "2 weeks ago";
        // 31449601 s, one past 52 weeks, reads "years ago".
        long[] seconds = {0, 60, 61, 3600, 3601, 7199, 86400, 86401, 604800, 604801, 1209600, 31449600, 31449601};
        String[] texts = {"right now", "right now", "1 min ago", "60 min ago", "1 hour ago", "1 hour ago", "24 hours ago",
                "1 day ago", "7 days ago", "1 week ago", "2 weeks ago", "52 weeks ago", "years ago"};
        for (int i = 0; i < seconds.length; i++) assertEquals(texts[i], _DateTime.convertTimestampToText(seconds[i]));
    }

    // GlobalFriends keeps requests and friends in the server's order, friends also apart; offers go only to GlobalOffers
    @Test
    public void contactsSortedByAreLinked() throws Exception {
        String id = signIn("Ada", "Lovelace", "ada@example.org");
        call(id, "uploadUser", "userName", "Ada Lovelace");
        // Five other users; each call after this adds one kind of link or setting.
        for (String u : new String[]{"41", "42", "43", "44", "45"}) call(u, "uploadUser", "userName", "User " + u);
        call("41", "uploadUserRequest", "friendId", id, "action", "request");
        call(id, "uploadUserRequest", "friendId", "42", "action", "request");
        call("43", "uploadUserRequest", "friendId", id, "action", "request");
        call(id, "uploadUserRequest", "friendId", "43", "action", "accept");
        // User 44 allows offers and has no link to Ada, so it appears only among the offers.
        call("44", "uploadSetting", "settingName", "allowOffer", "settingValue", "true");
        Context app = RuntimeEnvironment.getApplication();
        GlobalFriends friends = GlobalFriends.getInstance(app);
        GlobalOffers offers = GlobalOffers.getInstance(app);
        // The lists fill in after the background download, so this waits for the accepted friend
        // (43, whose request Ada accepted) and the single offer.
        waitUntil("contacts", () -> friends.getAcceptedUser().size() == 1 && offers.getOffers().size() == 1);
        // Incoming request 41, outgoing request 42 and accepted friend 43 all stay in the full
        // list, in the server's order.
        assertEquals(List.of("41", "42", "43"), ids(friends.getUser()));
        assertEquals(List.of("43"), ids(friends.getAcceptedUser()));
        assertEquals(List.of("44"), ids(offers.getOffers()));
    }

    private static List<String> ids(List<User> users) {
        List<String> ids = new ArrayList<>();
        for (User u : users) ids.add(u.getId());
        return ids;
    }
}
