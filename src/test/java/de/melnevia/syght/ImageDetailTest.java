/*
 * Robolectric tests for ActivityViewImageDetail, the screen opened with an image path ("url") and
 * its owner ("viewId"). One test covers someone else's photo: its fields, comments, like,
 * pull-to-refresh, full view, navigation, map and profile intents. A second covers the owner's
 * share, hashtag edit and confirmed delete. The third feeds ImageItem a details answer with two
 * images and checks it keeps its values. The helpers open the screen once its details have loaded,
 * read the shown comment subtitles, and drive a pull-down gesture.
 */
package de.melnevia.syght;

import static de.melnevia.syght.FeedTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ImageDetailTest extends AppTest {

    /**
     * The user field turning visible marks that the details answer has arrived and been shown.
     */
    static ActivityViewImageDetail open(String img, String owner) {
        Intent i = new Intent().putExtra("url", img).putExtra("viewId", owner);
        ActivityViewImageDetail d = Robolectric.buildActivity(ActivityViewImageDetail.class, i).setup().get();
        waitUntil("details", () -> d.userEditText.getVisibility() == View.VISIBLE);
        return d;
    }

    /**
     * Reads only laid-out rows, in list order.
     */
    static List<String> comments(ListView list) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) shown.add(text(list.getChildAt(i).findViewById(R.id.commentSubtitle)));
        return shown;
    }

    /** Pulls the screen down as a finger does; ends the spinner's animation, which Robolectric never ends. */
    static void pull(View v) {
        // Every event uses t as both down time and event time.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // Thirty move events, 20 pixels apart, carry the finger from y=10 down to y=610.
        for (int y = 30; y <= 610; y += 20) v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 610, 0));
        idle();
        // Reaches into the view's field named mCircleView, so this only works on a view that has
        // that field.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(v, "mCircleView"), "onAnimationEnd");
    }

    // Image detail of someone else's photo, its full view, and the rule that an empty comment sends nothing.
    @Test
    public void detailOfAFriendsPhoto() throws Exception {
        String me = signIn("Ada", "Lovelace", "ada@example.org");
        FeedTest.user(me, "Ada Lovelace");
        FeedTest.user("42", "Bob Builder");
        String img = uploadPicture("42", 8.5, 47.3, 1700000000L, "#Zurich");
        call("42", "uploadComment", "imgPath", img, "comment", "Hello");
        // sent gathers the app's uploadComment requests from here on, so Bob's "Hello" sent above
        // is not in it.
        List<String> sent = FeedTest.record(server, "uploadComment", null);
        ActivityViewImageDetail d = open(img, "42");
        assertEquals("Bob Builder", text(d.userEditText));
        assertEquals("#Zurich", text(d.descEditText));
        // The view count reads 1 after this one opening.
        assertEquals("1", text(d.viewsEditText));
        // The stored time is in seconds, so it is multiplied by 1000 before formatting.
        assertEquals(_DateTime.getDateFormatDisplay().format(1700000000000L), text(d.timeEditText));
        // The delete button is gone on a photo the viewer does not own.
        assertEquals(View.GONE, d.delete.getVisibility());
        waitUntil("comment shown", () -> comments(d.list).equals(List.of("Hello")));

        // The first click has empty input and must send nothing; only "Nice" reaches the server,
        // so sent ends with one entry.
        d.findViewById(R.id.submit).performClick();
        d.commentInput.setText("Nice");
        d.findViewById(R.id.submit).performClick();
        waitUntil("comment added", () -> comments(d.list).equals(List.of("Hello", "Nice")) && text(d.commentsEditText).equals("2"));
        assertEquals(1, sent.size());
        assertTrue(sent.get(0), sent.get(0).contains("comment=Nice"));

        d.like.performClick();
        // After liking, the count reads 1 and the like button is gone.
        waitUntil("liked", () -> text(d.likesEditText).equals("1") && d.like.getVisibility() == View.GONE);
        synchronized (server) { assertTrue(server.images.get(0).likes.contains(me)); }

        // Bob's third comment arrives after the screen has loaded, so only the pull-to-refresh
        // shows it and raises the count to 3.
        call("42", "uploadComment", "imgPath", img, "comment", "Thanks");
        pull(d.findViewById(R.id.swipeRefreshLayout));
        waitUntil("refreshed", () -> text(d.commentsEditText).equals("3"));

        d.findViewById(R.id.imageView2).performClick();
        Intent full = shadowOf(d).getNextStartedActivity();
        // The full view URL is the media host's content path followed by the image path.
        assertEquals("https://media.example/syght/content/" + img, full.getStringExtra("url"));
        ImageView photo = Robolectric.buildActivity(ActivityView.class, full).setup().get().findViewById(R.id.imageView);
        waitUntil("full view", () -> photo.getDrawable() != null);
        assertEquals(40, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

        d.navigate.performClick();
        Intent nav = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, nav.getAction());
        // uploadPicture takes longitude before latitude, so (8.5, 47.3) becomes
        // daddr=47.300000,8.500000 with six decimals, latitude first.
        assertEquals("http://maps.google.com/maps?daddr=47.300000,8.500000 (Syght)", nav.getDataString());

        d.map.performClick();
        Intent map = shadowOf(d).getNextStartedActivity();
        assertEquals("gotoMap", map.getStringExtra("action"));
        assertEquals(47.3, map.getDoubleExtra("latitude", 0), 0);
        assertEquals(img, map.getStringExtra("imgPath"));
        // Opening the map also finishes the detail screen.
        assertTrue(d.isFinishing());
        d.userEditText.performClick();
        Intent profile = shadowOf(d).getNextStartedActivity();
        assertEquals("gotoUserProfile", profile.getStringExtra("action"));
        assertEquals("42", profile.getStringExtra("viewId"));
    }

    // Image detail of an own photo: share, edit the hashtag, delete after confirming.
    @Test
    public void ownerSharesEditsAndDeletes() throws Exception {
        String me = signIn("Ada", "Lovelace", "ada@example.org");
        FeedTest.user(me, "Ada Lovelace");
        String img = uploadPicture(me, 8.5, 47.3, 1700000000L, "#Zurich");
        ActivityViewImageDetail d = open(img, me);
        // The like button is gone on an own photo.
        assertEquals(View.GONE, d.like.getVisibility());

        Intent share = FeedTest.started(d, d.share);
        // The chooser carries the actual send intent in EXTRA_INTENT, and the link is its
        // EXTRA_TEXT.
        String link = ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // Only one image hash exists on the server, so its first key is the one the link must end
        // with.
        synchronized (server) { assertTrue(link, link.endsWith("/image?imgHash=" + server.imageHashes.keySet().iterator().next())); }

        // The first click starts editing and the second click saves the typed text.
        d.editHashtag.performClick();
        d.descEditText.setText("#Alps & more");
        d.editHashtag.performClick();
        // Waits for the server to store the hashtag, then for the field to show it, since the two
        // can happen at different times.
        waitUntil("hashtag saved", () -> { synchronized (server) { return server.images.get(0).description.equals("#Alps & more"); } });
        waitUntil("hashtag shown", () -> text(d.descEditText).equals("#Alps & more"));

        d.delete.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("deleted", () -> { synchronized (server) { return server.images.isEmpty(); } });
        // After deleting, the screen opens the owner's own profile and finishes.
        Intent profile = shadowOf(d).getNextStartedActivity();
        assertEquals("gotoUserProfile", profile.getStringExtra("action"));
        assertEquals(me, profile.getStringExtra("viewId"));
        assertTrue(d.isFinishing());
    }

    // Rule: ImageItem refuses a details answer with more than one image and keeps its values.
    @Test
    public void imageItemRefusesMoreThanOneImage() throws Exception {
        String me = signIn("Ada", "Lovelace", "ada@example.org");
        FeedTest.user("42", "Bob Builder");
        String img = uploadPicture("42", 8.5, 47.3, 1700000000L, "#Zurich");
        String one = call(me, "downloadImageDetails", "imgPath", img, "increaseViews", "false");
        // one is a JSON array of one image; for one = "[{a}]" this builds "[{a},{a}]", the same
        // image twice.
        FeedTest.record(server, "downloadImageDetails", "[" + one.substring(1, one.length() - 1) + "," + one.substring(1));
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        // The refusal is thrown on a background thread, so uncaught exceptions are collected into
        // thrown; the finally block puts the old handler back for later tests.
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
        List<Listener> heard = new ArrayList<>();
        try {
            ImageItem item = new ImageItem(RuntimeEnvironment.getApplication(), img, false);
            item.addListener(heard::add);
            waitUntil("refusal", () -> !thrown.isEmpty());
            assertEquals("Habe zuviele Bilder erhalten!", thrown.get(0).getMessage());
            // The user name stays empty and no listener is called.
            assertEquals("", item.getUserName());
            assertTrue(heard.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }
}
