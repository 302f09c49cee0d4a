// Stand-in for Google Play services' GoogleSignInClient: its sign-in intent opens the stand-in
// sign-in screen, signOut forgets the kept account.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    public Intent getSignInIntent() {
        return new Intent(context, SignInStandInActivity.class);
    }

    /** Forgets the signed-in account; the id kept per email stays, so signing in again gives the same id. */
    public Task<Void> signOut() {
        GoogleSignIn.prefs(context).edit().remove("email").remove("givenName").remove("familyName").apply();
        return Tasks.forResult(null);
    }
}
