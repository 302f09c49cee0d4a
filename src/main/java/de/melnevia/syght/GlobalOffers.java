/*
 * Keeps the signed-in user's pending contact offers, loaded from the downloadContactsOffers
 * endpoint. getInstance creates the singleton and downloads at once when an account is signed in.
 * Each reply is parsed on the main thread into a freshly cleared offerList. notifyListeners runs
 * only when the colon-joined id string from toString has changed.
 */
package de.melnevia.syght;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.util.Consumer;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlobalOffers extends Listener {

    /**
     * Id string of the last announced offers. An empty reply matches the initial "" and notifies
     * nobody.
     */
    private String oldState = "";
    private static GlobalOffers globalOffers = null;
    private final _WebInterface webInterface_;
    final GoogleSignInAccount alreadyloggedAccount;
    /**
     * Static list that getOffers returns live. Each download clears and refills it in place.
     */
    private static ArrayList<User> offerList;

    @Override
    public String toString() {
        // E.g. offers with ids x and y give "x:y". downloadOffers compares this string against
        // oldState to detect a changed set of offers.
        StringBuilder ids = new StringBuilder();
        for(int i=0; i < offerList.size(); i++) {
            ids.append(offerList.get(i).getId());
            if(i < offerList.size()-1) {
                ids.append(":");
            }
        }
        return ids.toString();
    }

    private GlobalOffers(Context context) {
        // The sign-in lookup uses the application context from _AndroidApplication rather than the
        // passed context.
        alreadyloggedAccount = GoogleSignIn.getLastSignedInAccount(_AndroidApplication.getContext());

        offerList = new ArrayList<>();

        webInterface_ = new _WebInterface(context);

        if (alreadyloggedAccount != null) {
            downloadOffers();
        }
    }

    public static GlobalOffers getInstance(Context context) {
        if (globalOffers == null) {
            globalOffers = new GlobalOffers(context.getApplicationContext());
        }
        return globalOffers;
    }

    public ArrayList<User> getOffers() {
        return offerList;
    }
    public User getOffer(int position_p) {
        return offerList.get(position_p);
    }

    public void downloadOffers() {

        Log.d("Syght", "Download Offers aufgerufen");

        HashMap<String, String> nameValuePairs = new HashMap<>();
        webInterface_.webConnect("downloadContactsOffers", nameValuePairs, false, new Consumer<Object>() {
            @Override
            public void accept(Object o_p) {
                // The adapters read the list on the UI thread, so it is replaced there.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    new Handler(Looper.getMainLooper()).post(() -> accept(o_p));
                    return;
                }

                JSONArray response = (JSONArray)o_p;
                offerList.clear();

                for (int i = 0; i < response.length(); i++) {

                    try {

                        JSONObject json_obj_re = response.getJSONObject(i);

                        User newUser = new User(_AndroidApplication.getContext());

                        newUser.setId(json_obj_re.getString("userId"));
                        newUser.setName(json_obj_re.getString("userName"));
                        newUser.setFriendStatus(json_obj_re.getString("areLinked"));
                        newUser.setProfilePicture(json_obj_re.getString("profilePicture"));
                        newUser.setEmail(json_obj_re.getString("email"));
                        newUser.setLastLogin(json_obj_re.getLong("lastLogin"));
                        newUser.setCountImages(json_obj_re.getLong("countImages"));

                        // Only entries whose areLinked value is "offer" are kept, even from this
                        // endpoint; any others are dropped.
                        if (newUser.getFriendStatus().equals("offer")) {
                            offerList.add(newUser);
                        }

                    } catch (JSONException e) {
                        // An entry lacking any key is skipped without a log line, and parsing
                        // continues with the next entry.
                        e.printStackTrace(System.out);
                    }

                }

                // Only ids are compared, so a changed name or picture among the same offers raises
                // no notification.
                if(!oldState.equals(GlobalOffers.this.toString())) {
                    oldState = GlobalOffers.this.toString();
                    notifyListeners();
                }

            }
        });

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
