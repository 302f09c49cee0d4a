/*
 * Holds one user's profile data and counters. The constructor that takes an id starts a server
 * download at once. Until it answers, fields hold defaults (empty strings, "template.png", zero
 * counts); on success all fields, including the id, are replaced from the response before
 * listeners are notified. The constructor without an id makes an empty user that never downloads,
 * and its fields are filled only through the setters.
 */
package de.melnevia.syght;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends Listener {

    private String name;
    private String id;
    private String email;
    private String friendStatus;
    private String profilePic;
    /**
     * Defaults to true and is not changed by the profile download.
     */
    private Boolean isVisibleOnMap = true;

    private long countViews;
    private long countComments;
    private long countLikes;
    private long countFriends;
    private long countImages;
    private long lastLogin;
    private final _WebInterface webInterface_;

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public Boolean getVisibleOnMap() {
        return isVisibleOnMap;
    }

    public void setVisibleOnMap(Boolean visibleOnMap) {
        isVisibleOnMap = visibleOnMap;
    }

    public void setCountImages(long countImages) { this.countImages = countImages; }

    public long getCountComments() { return countComments; }

    public long getCountViews() {return countViews;}

    public long getCountLikes() {return countLikes;}

    public long getCountFriends() {return countFriends;}

    public long getCountImages() {return countImages;}

    public long getLastLogin() {return lastLogin;}

    /**
     * Returns the same value as getFriendStatus.
     */
    public String getAreLinked() {return friendStatus;}

    // Leerer User ohne Profil-Download
    public User(Context context) {
        webInterface_ = new _WebInterface(context);

        this.name = "";
        this.id = "";
        this.email = "";
        this.friendStatus = "";
        this.profilePic = "template.png";
    }

    public User(Context context, String id) {
        webInterface_ = new _WebInterface(context);

        this.name = "";
        this.id = id;
        this.email = "";
        this.friendStatus = "";
        this.profilePic = "template.png";

        loadUserProfile(id);
    }

    private void loadUserProfile(String vid) {

        Log.d("Syght", "Download User aufgerufen");

        HashMap<String, String> params = new HashMap<>();
        params.put("viewId", vid);

        webInterface_.webConnect("downloadUserDetails", params, true, response -> {
            try {
                JSONObject res = (JSONObject) response;
                if(res != null) {
                    name = res.getString("userName");
                    email = res.getString("email");
                    countImages = res.getLong("countImages");
                    countViews = res.getLong("countViews");
                    countComments = res.getLong("countComments");
                    countFriends = res.getLong("countFriends");
                    countLikes = res.getLong("countLikes");
                    lastLogin = res.getLong("lastLogin");
                    friendStatus = res.getString("areLinked");
                    profilePic = res.getString("profilePicture");
                    // The id is overwritten with the server's userId, so getId afterwards reflects
                    // the response, not the requested id.
                    id = res.getString("userId");
                    // Notification comes only after every field is set. A missing key throws
                    // part-way, leaving the earlier fields updated and listeners not notified.
                    notifyListeners();
                }
            } catch (JSONException e) {
                Log.e("Syght","Load User Profile aufgerufen:" + e);
                e.printStackTrace(System.out);
            }
        });
    }

    public String getId() {
        return id;
    }

    public void setId(String id) { this.id = id; }

    public String getEmail() {return email;}

    public void setEmail(String email) { this.email = email; }

    public String getFriendStatus() {return friendStatus;}

    public void setFriendStatus(String friendStatus) { this.friendStatus = friendStatus; }

    public void setProfilePicture(String profilePic) {this.profilePic = profilePic;}

    public String getProfilePicture() {
        return profilePic;
    }

    public String getLastLoginString() {

        // Zero means no login time is known and gives an empty string.
        if (getLastLogin() != 0) {
            // lastLogin is compared with the current time in seconds: with now at 1000600 and
            // lastLogin 1000000, 600 seconds passed is handed to _DateTime for the text.
            long secondsPassed = ((System.currentTimeMillis() / 1000 - getLastLogin()));
            return "Last online " + _DateTime.convertTimestampToText(secondsPassed);
        } else {
            return "";
        }
    }

    public void setLastLogin(long timestamp) {
        this.lastLogin = timestamp;
    }
}
