/*
 * Mirrors the user's settings from the server as integer flags and exposes them as booleans; only
 * the value 1 counts as true. downloadSettings fetches all six flags when the device is online and
 * then notifies listeners. sendSetting uploads one changed value and then downloads the whole set
 * again, so the fields come from the server rather than from the local change. Before the first
 * successful download every flag is 0, so each getter returns false.
 */
package de.melnevia.syght;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GlobalSettings extends Listener {

    private int allowOffer;
    private int uploadWLAN;
    private int pushFriend;
    private int pushOwnComment;
    private int pushFriendComment;
    private int pushLike;

    private static GlobalSettings globalSettings = null;
    final GoogleSignInAccount alreadyloggedAccount;
    final _WebInterface webInterface_;

    public boolean isAllowOffer() {
        return allowOffer == 1;
    }

    public boolean isUploadWLAN() {
        return uploadWLAN == 1;
    }

    public boolean isPushFriend() {
        return pushFriend == 1;
    }

    public boolean isPushOwnComment() {
        return pushOwnComment == 1;
    }

    public boolean isPushFriendComment() {
        return pushFriendComment == 1;
    }

    public boolean isPushLike() {
        return pushLike == 1;
    }

    private GlobalSettings(Context context) {
        this.alreadyloggedAccount = GoogleSignIn.getLastSignedInAccount(context);
        webInterface_ = new _WebInterface(context);
        if (this.alreadyloggedAccount != null) {
            downloadSettings();
        }
    }

    public static GlobalSettings getInstance(Context context) {
        if (globalSettings == null) {
            globalSettings = new GlobalSettings(context.getApplicationContext());
        }
        return globalSettings;
    }

    public void downloadSettings() {

        // Offline, nothing is requested and the fields keep their previous values.
        if(webInterface_.isOnline()) {

            Log.d("Syght", "Download Settings aufgerufen");

            HashMap<String, String> nameValuePairs = new HashMap<>();
            webInterface_.webConnect("downloadSettings", nameValuePairs, true, o_p ->
            {

                try {

                    // Keys are read one after another. If a key is missing, the fields read before
                    // it already hold new values, the later ones keep their old values, and no
                    // notification is sent.
                    JSONObject jobject = (JSONObject) o_p;
                    //Rueckgabe 1 = true, ansonsten false...
                    uploadWLAN = jobject.getInt("uploadWLAN");
                    pushFriend = jobject.getInt("pushFriend");
                    pushOwnComment = jobject.getInt("pushOwnComment");
                    pushFriendComment = jobject.getInt("pushFriendComment");
                    pushLike = jobject.getInt("pushLike");
                    allowOffer = jobject.getInt("allowOffer");

                    notifyListeners();

                } catch (JSONException e) {
                    e.printStackTrace(System.out);
                }


            });
        }
    }

    void sendSetting(String settingName_p, Boolean value_p) {

        if(webInterface_.isOnline()) {
            Log.d("Syght", "Send Setting aufgerufen");

            HashMap<String, String> nameValuePairs = new HashMap<>();
            nameValuePairs.put("settingName", settingName_p);
            // String.valueOf turns the Boolean into "true" or "false", not the 1 or 0 that the
            // download returns.
            nameValuePairs.put("settingValue", String.valueOf(value_p));

            webInterface_.webConnect("uploadSetting", nameValuePairs, true, o_p ->
            {
                try {
                    JSONObject jobject = (JSONObject) o_p;
                    // The status value is read but not tested; only a reply lacking the key skips
                    // the reload below.
                    jobject.getBoolean("status");
                    //Settings werden gleich wieder runtergeladen
                    downloadSettings();
                } catch (JSONException e) {
                    e.printStackTrace(System.out);
                }
            });
        }
    }
    @Override
    public boolean equals(Object obj) {
        return false;
    }

    @Override
    public int hashCode() {
        return 0;
    }
}
