/*
 * A single Robolectric test of signing in and out. It checks that ActivityMain without an account
 * goes to ActivityLogin and finishes. Signing in queues a restart of ActivityMain, and creating
 * that activity ends the process with status 0. The settings logout clears the Google account and
 * returns to ActivityLogin. assertStarted skips started intents that have no component.
 */
package de.melnevia.syght;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends AppTest {

    // Sign in and out: no account -> ActivityLogin; sign-in -> ActivityMain "restart" ends the process; settings' logout -> ActivityLogin
    @Test
    public void signInAndOut() {
        // Only create runs; that is enough for the missing account to send the user to
        // ActivityLogin.
        ActivityMain first = Robolectric.buildActivity(ActivityMain.class).create().get();
        assertStarted(first, ActivityLogin.class);
        assertTrue(first.isFinishing());

        signIn("Ada", "Lovelace", "ada@example.org");
        // Sign-in starts ActivityMain again through the application.
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), restart.getComponent().getClassName());
        // Creating the restarted main screen ends the process, which surfaces here as
        // ExitException with status 0.
        ExitException exit = assertThrows(ExitException.class, () -> Robolectric.buildActivity(ActivityMain.class, restart).create());
        assertEquals(0, exit.status);

        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        settings.findViewById(R.id.logout).performClick();
        idle();
        assertNull(GoogleSignIn.getLastSignedInAccount(settings));
        assertStarted(settings, ActivityLogin.class);
        assertTrue(settings.isFinishing());
    }

    private static void assertStarted(Activity from, Class<?> expected) {
        Intent next;
        // Skips implicit intents, which have no component; if no explicit start is queued, next
        // becomes null and the loop throws.
        do next = shadowOf(from).getNextStartedActivity(); while (next.getComponent() == null);
        assertEquals(expected.getName(), next.getComponent().getClassName());
    }
}
