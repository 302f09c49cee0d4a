/*
 * Robolectric tests for app links and sharing. The first test starts ActivityMain with a VIEW
 * intent carrying a profile link from the stub server. It then feeds three more links through
 * new-intent cycles and checks that only the image link opens a detail screen. The second test
 * taps the share buttons on the own profile and on an own image. It then maps the shared hash back
 * through the server's hash tables.
 */
package de.melnevia.syght;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LinksTest extends AppTest {

    // App links (ActivityMain.checkAppLinks): a profile link opens that profile; an image link, also while the app runs and with
    // a further parameter without value, opens its detail; other paths and links without a query do nothing
    @Test
    public void appLinksOpenProfileAndImage() throws Exception {
        signIn("Ada", "Lovelace", "ada@example.org");
        call("42", "uploadUser", "userName", "Bob Builder");
        String img = uploadPicture("42", 8.5, 47.3, 1700000000L, "#Zurich");
        // The server hands out both links; the profile link's part after "?" is what carries the
        // hash.
        String profileLink = new JSONObject(call("42", "generateUserHash")).getString("url");
        String imageLink = new JSONObject(call("42", "generateImageHash", "imgPath", img)).getString("url");

        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class, view(profileLink)).setup();
        ActivityMain main = controller.get();
        // A profile link switches to tab 2 and shows that user's name.
        waitUntil("Bob's profile", () -> main.currentTab == 2 && main.findViewById(R.id.ownProfileName) != null
                && ((TextView) main.findViewById(R.id.ownProfileName)).getText().toString().equals("Bob Builder"));

        // The links are a /feed path, the profile link without its query, and the image link with
        // a valueless "&ref" parameter; only the last should open a detail screen.
        for (String link : new String[]{imageLink.replace("/image?", "/feed?"), profileLink.split("\\?")[0], imageLink + "&ref"}) {
            // Each link goes through pause, stop, new intent, restart and resume, as a link does
            // while the app is already running.
            controller.pause().stop();
            controller.newIntent(view(link));
            controller.restart().resume();
        }
        // peek leaves the intent queued, so the getNextStartedActivity below still returns it.
        waitUntil("image detail", () -> detailStarted(shadowOf(main).peekNextStartedActivity()));
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(img, detail.getStringExtra("url"));
        assertEquals("42", detail.getStringExtra("viewId"));
        // Drains the rest of the started intents; none may be a second detail screen.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) assertEquals(false, detailStarted(i));
    }

    // Share: the own profile's and an own image's share buttons hand their link to Android's share sheet
    @Test
    public void shareProfileAndImage() throws Exception {
        String id = signIn("Ada", "Lovelace", "ada@example.org");
        String img = uploadPicture(id, 8.5, 47.3, 1700000000L, "#Zurich");
        ActivityMain main = startMain();
        main.setPage(2);
        waitUntil("own profile", () -> main.findViewById(R.id.qr) != null && main.findViewById(R.id.qr).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.qr).performClick();
        String hash = sharedLink(main).split("userHash=")[1];
        synchronized (server) { assertEquals(id, server.userHashes.get(hash)); }

        ActivityViewImageDetail detail = Robolectric.buildActivity(ActivityViewImageDetail.class,
                new Intent().putExtra("url", img).putExtra("viewId", id)).setup().get();
        detail.share.performClick();
        hash = sharedLink(detail).split("imgHash=")[1];
        synchronized (server) { assertEquals(img, server.imageHashes.get(hash)); }
    }

    private static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    /**
     * Implicit intents have no component, so they are not counted as detail starts.
     */
    private static boolean detailStarted(Intent i) {
        return i != null && i.getComponent() != null && i.getComponent().getClassName().equals(ActivityViewImageDetail.class.getName());
    }

    /** Waits for the share sheet and returns the link its send intent carries. */
    private static String sharedLink(Activity from) {
        waitUntil("share sheet", () -> shadowOf(from).peekNextStartedActivity() != null
                && Intent.ACTION_CHOOSER.equals(shadowOf(from).peekNextStartedActivity().getAction()));
        Intent send = shadowOf(from).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        return text.substring(text.indexOf("https://"));
    }
}
