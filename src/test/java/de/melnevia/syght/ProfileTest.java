/*
 * Robolectric tests for the profile tab (tab 2 of the main screen), run against the stub server
 * from AppTest: one for the signed-in user's own profile and one for other users' profiles. Each
 * test first puts users, pictures or friend requests on the server. It then starts the main screen
 * and waits until the header row shows the expected name and follow-button text before it clicks
 * anything. Clicks that change server state are checked by polling the server while holding its
 * lock. Clicks that leave the app are checked through the intents Robolectric records on the
 * activity.
 */
package de.melnevia.syght;

import static de.melnevia.syght.FeedTest.linked;
import static de.melnevia.syght.FeedTest.shownProfile;
import static de.melnevia.syght.FeedTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

public class ProfileTest extends AppTest {

    /**
     * The profile header sits at adapter position 0. The result is null while that position is not
     * laid out, and the cast fails if another kind of holder sits there.
     */
    static ViewHolderProfile header(RecyclerView list) {
        return (ViewHolderProfile) list.findViewHolderForAdapterPosition(0);
    }

    /** Waits for the shown profile to be loaded, and the header to show its name and friend status. */
    static void shows(RecyclerView list, String name, String status) {
        // The wait label is the name plus the status, so a timeout names the state that never
        // arrived. header(list) is looked up again on every poll because the list may rebind its
        // holder between polls.
        waitUntil(name + " " + status, () -> shownProfile().equals(name) && header(list) != null
                && text(header(list).ownProfileName).equals(name) && text(header(list).ownProfileFollow).equals(status));
    }

    // Own profile, and its picture in full view: counts, email, images, settings, share, new picture.
    @Test
    public void ownProfile() throws Exception {
        // signIn returns the id the server keys this user by. The same id is used below for her
        // user record, her picture and the server lookups.
        String me = signIn("Ada", "Lovelace", "ada@example.org");
        FeedTest.user(me, "Ada Lovelace");
        // A single own picture, so the header's picture count is 1 and row 1 shows its
        // description.
        uploadPicture(me, 8.5, 47.3, 1700000000L, "#Mine");
        ActivityMain main = startMain();
        RecyclerView list = FeedTest.tab(main, 2).findViewById(R.id.recycler);
        // On the own profile the follow button has empty text.
        shows(list, "Ada Lovelace", "");
        waitUntil("own image row", () -> FeedTest.row(list, 1) != null);
        assertEquals("#Mine", text(FeedTest.row(list, 1).txtDescription));
        ViewHolderProfile h = header(list);
        assertEquals("1", text(h.ownProfilePics));
        assertEquals("ada@example.org", text(h.ownProfileEmail));
        assertEquals(View.VISIBLE, h.ownProfileEmail.getVisibility());
        // The email is shown and the last-online line hidden only on the own profile; otherProfile
        // checks the opposite.
        assertEquals(View.GONE, h.ownProfileLastLogin.getVisibility());

        h.ownProfileSettings.performClick();
        assertEquals(ActivitySettings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The share button opens a chooser, and the link travels as EXTRA_TEXT of the wrapped
        // intent.
        Intent share = FeedTest.started(main, h.shareProfile);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        String link = ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The link must end with the hash the server issued for this user. It reads the first user
        // hash while holding the server lock, so the map does not change during the read.
        synchronized (server) { assertTrue(link, link.endsWith("/profile?userHash=" + server.userHashes.keySet().iterator().next())); }

        // A 60x40 JPEG written to the cache dir; the picker result below returns this file.
        File jpeg = new File(main.getCacheDir(), "pick.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        h.changeProfilePic.performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Sending RESULT_OK with the file Uri to the pick request hands the picture to the
        // activity as a finished pick.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
        // The upload counts as stored once the server's picture name is no longer template.png,
        // the name the user had before.
        waitUntil("picture stored", () -> { synchronized (server) { return !server.users.get(me).profilePicture.equals("template.png"); } });
        // The header's image gets a click listener only once a picture is shown, so this waits for
        // that rebind.
        waitUntil("picture shown", () -> header(list) != null && header(list).ownProfileImage.hasOnClickListeners());
        header(list).ownProfileImage.performClick();
        Intent full = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityView.class.getName(), full.getComponent().getClassName());
        // The full view gets a URL built from the server's pics path plus the stored file name.
        synchronized (server) { assertEquals("https://syght.example/syght/pics/" + server.users.get(me).profilePicture, full.getStringExtra("url")); }
    }

    // Another's profile: last online, add, accept and end friendship, close -> own profile.
    @Test
    public void otherProfile() throws Exception {
        String me = signIn("Ada", "Lovelace", "ada@example.org");
        FeedTest.user(me, "Ada Lovelace");
        FeedTest.user("42", "Bob Builder");
        FeedTest.user("43", "Cy Twombly");
        // User 43 asks Ada for friendship before the app starts, so her view of 43 offers
        // acceptance instead of a request.
        call("43", "uploadUserRequest", "friendId", me, "action", "request");
        ActivityMain main = startMain();
        RecyclerView list = FeedTest.tab(main, 2).findViewById(R.id.recycler);

        // gotoProfile opens another user's profile in the same tab and list, so header(list) now
        // shows that user.
        main.sectionsPagerAdapter.gotoProfile("42");
        shows(list, "Bob Builder", main.getString(R.string.AddFriend));
        // Other users show their last-online time and no email.
        assertTrue(text(header(list).ownProfileLastLogin).startsWith("Last online"));
        assertEquals(View.GONE, header(list).ownProfileEmail.getVisibility());
        header(list).ownProfileFollow.performClick();
        // Waits until the server holds Ada's request to 42, not yet accepted.
        waitUntil("request sent", () -> linked(server, me, "42", false));

        // The app reloads the profile while its request is on the way: it is opened again once the server has it.
        main.sectionsPagerAdapter.gotoProfile("43");
        shows(list, "Cy Twombly", main.getString(R.string.AcceptFriendship));
        header(list).ownProfileFollow.performClick();
        waitUntil("accepted", () -> linked(server, "43", me, true));
        // Reopening 43 loads the accepted state, so the button now offers to end the friendship.
        main.sectionsPagerAdapter.gotoProfile("43");
        shows(list, "Cy Twombly", main.getString(R.string.ExitFriend));

        // Ending a friendship asks for confirmation first; the positive button of the latest
        // dialog confirms it.
        header(list).ownProfileFollow.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("ended", () -> !linked(server, "43", me, true));
        main.sectionsPagerAdapter.gotoProfile("43");
        // With the link gone the button falls back to offering a new request.
        shows(list, "Cy Twombly", main.getString(R.string.AddFriend));

        // On another user's profile this button closes that profile and returns to the own one,
        // whose follow text is empty.
        header(list).ownProfileSettings.performClick();
        shows(list, "Ada Lovelace", "");
    }
}
