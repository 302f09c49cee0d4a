/*
 * Keeps the signed-in user's contacts in memory, loaded from the server's downloadContacts call,
 * and splits them into all non-offer contacts and the accepted friends. getInstance creates the
 * singleton, which downloads at once when a Google account is already signed in. uploadUser sends
 * a friend action and, on success, triggers the same download. Each download rebuilds both lists
 * on the main thread. It calls notifyListeners only when the colon-joined id string from toString
 * differs from the one saved at the previous notification.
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

public class GlobalFriends extends Listener {

    /**
     * Id string of the last announced list. Because it starts empty, a first download with at
     * least one contact notifies, while an empty result does not.
     */
    private String oldState = "";

    private static GlobalFriends globalFriends = null;
    /**
     * Every downloaded contact whose areLinked value is not "offer". getUser hands out this live
     * list, so callers see it cleared and refilled in place.
     */
    private final ArrayList<User> userList;
    private final ArrayList<User> acceptedUserList;
    private final _WebInterface webInterface_;

    @Override
    public String toString() {
        // Joins the ids with ":", e.g. ids a, b, c give "a:b:c" and an empty list gives "".
        // GlobalMapData sends this string as its viewIds.
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < userList.size(); i++) {
            ids.append(userList.get(i).getId());
            if (i < userList.size() - 1) {
                ids.append(":");
            }
        }
        return ids.toString();
    }

    private GlobalFriends(Context context) {

        GoogleSignInAccount alreadyloggedAccount = GoogleSignIn.getLastSignedInAccount(context);

        userList = new ArrayList<>();
        acceptedUserList = new ArrayList<>();
        webInterface_ = new _WebInterface(context);

        if (alreadyloggedAccount != null) {
            downloadFriends();
        }

    }

    public static GlobalFriends getInstance(Context context) {
        if (globalFriends == null) {
            globalFriends = new GlobalFriends(context);
        }
        return globalFriends;
    }

    public ArrayList<User> getUser() {
        return this.userList;
    }

    public ArrayList<User> getAcceptedUser() {
        return this.acceptedUserList;
    }
    public User getAcceptedUser(int position) {
        return this.acceptedUserList.get(position);
    }


    public User getUser(int position) {
        return this.userList.get(position);
    }

    /**
     * Linear search that returns the first match, or null when no contact in userList has that id.
     * Offers are never stored in userList, so their ids also give null.
     */
    public User getUserById(String id_p) {
        for (int i = 0; i < userList.size(); i++) {
            if (userList.get(i).getId().equals(id_p)) {
                return userList.get(i);
            }
        }
        return null;
    }

    public void downloadFriends() {

        Log.d("Syght", "Download Friends aufgerufen");

        HashMap<String, String> nameValuePairs = new HashMap<>();
        webInterface_.webConnect("downloadContacts", nameValuePairs, false, new Consumer<Object>() {
            @Override
            public void accept(Object o_p) {
                // The adapters read the list on the UI thread, so it is replaced there.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    new Handler(Looper.getMainLooper()).post(() -> accept(o_p));
                    return;
                }

                JSONArray response = (JSONArray) o_p;
                userList.clear();
                acceptedUserList.clear();

                for (int i = 0; i < response.length(); i++) {

                    try {

                        JSONObject json_obj_re = response.getJSONObject(i);

                        User newUser = new User(_AndroidApplication.getContext());

                        // A contact lacking any of these keys throws before it is added and is
                        // skipped; the rest of the array is still read.
                        newUser.setId(json_obj_re.getString("userId"));
                        newUser.setName(json_obj_re.getString("userName"));
                        newUser.setFriendStatus(json_obj_re.getString("areLinked"));
                        newUser.setProfilePicture(json_obj_re.getString("profilePicture"));
                        newUser.setEmail(json_obj_re.getString("email"));
                        newUser.setLastLogin(json_obj_re.getLong("lastLogin"));
                        newUser.setCountImages(json_obj_re.getLong("countImages"));

                        // Status decides placement: "offer" goes to neither list, "friends" goes
                        // to both, and any other value goes only to userList.
                        if (!newUser.getFriendStatus().equals("offer")) {
                            userList.add(newUser);
                        }

                        if (newUser.getFriendStatus().equals("friends")) {
                            acceptedUserList.add(newUser);
                        }

                    } catch (JSONException e) {
                        Log.e("Syght", "downloadFriends aufgerufen:" + e);
                        e.printStackTrace(System.out);
                    }

                }

                // Only the ids and their order are compared, so a changed name, status or picture
                // with the same ids raises no notification.
                if (!oldState.equals(GlobalFriends.this.toString())) {
                    oldState = GlobalFriends.this.toString();
                    notifyListeners();
                }

            }

        });

    }

    /**
     * Sends friendId and action to uploadUserRequest and downloads the contacts again when the
     * reply's status is true. A reply without status, or one that is not a JSONObject, is only
     * logged.
     */
    void uploadUser(String friendId_p, String action_p) {
        HashMap<String, String> nameValuePairs = new HashMap<>();
        nameValuePairs.put("friendId", friendId_p);
        nameValuePairs.put("action", action_p);
        webInterface_.webConnect("uploadUserRequest", nameValuePairs, true, o_p -> {
            try {
                JSONObject jobject = (JSONObject) o_p;
                if (jobject.getBoolean("status")) {
                    downloadFriends();
                }
            } catch (Exception e) {
                Log.e("Syght", "Upload User aufgerufen:" + e);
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
