// Stand-in for Google Play services' GoogleSignIn: the account is the one kept on the device
// by the stand-in sign-in screen (SignInStandInActivity).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.SharedPreferences;

public final class GoogleSignIn {
    static final String PREFS = "google_signin_standin";

    private GoogleSignIn() {
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The kept account, or null while nobody is signed in. */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences p = prefs(context);
        String email = p.getString("email", null);
        if (email == null)
            return null;
        return new GoogleSignInAccount(p.getString("id:" + email, null), email,
                p.getString("givenName", null), p.getString("familyName", null));
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context);
    }
}
