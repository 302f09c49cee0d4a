/*
 * Binds one profile card in a RecyclerView and fills it from public fields that the caller sets.
 * The constructor looks up the views, hides the friend-status label and wires two buttons. The
 * camera button hands off to the own-profile tab of the pager adapter, and the QR button asks the
 * server for a share link. After setting the counters, name, email, picture name, link state and
 * last-login time, the caller runs update. update writes these into the views, loads the picture
 * with Picasso, picks the friend-status text or the share button from areLinked, and shows how
 * long ago the user was last online.
 */
package de.melnevia.syght;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewHolderProfile extends RecyclerView.ViewHolder {
    /**
     * Built per holder from the context, so the signed-in Google account is read once, here.
     */
    final _WebInterface webInterface_;
    private final Context mcontext;
    private final Activity mactivity;
    private final SectionsPagerAdapter sectionsPagerAdapter_;
    public final TextView ownProfilePics;
    public final TextView ownProfileFriends;
    public final TextView ownProfileLikes;
    public final TextView ownProfileComments;
    public final TextView ownProfileViews;
    public final TextView ownProfileEmail;
    public final TextView ownProfileName;
    public final TextView ownProfileLastLogin;
    public final ImageView ownProfileImage;
    public final TextView ownProfileFollow;
    public final FloatingActionButton changeProfilePic;
    public final FloatingActionButton ownProfileSettings;
    public final FloatingActionButton shareProfile;
    public String email;
    public String areLinked = ""; // optional wenn anderes Nutzerprofil
    /**
     * Counters shown as plain numbers by update; they stay 0 until the caller sets them.
     */
    public long ownComments=0;
    public long ownPics=0;
    public long ownViews=0;
    public long ownFriends=0;
    public long ownLikes=0;
    public String userName;
    public String profilePic;
    /**
     * Unix time in seconds; update subtracts it from the current second count, and 0 means no
     * last-login text is shown.
     */
    public long lastLogin;

    public ViewHolderProfile(Context context, Activity activity, SectionsPagerAdapter sectionsPagerAdapter, View view) {
        super(view);
        this.mcontext = context;
        this.mactivity = activity;
        webInterface_ = new _WebInterface(mcontext);
        sectionsPagerAdapter_ = sectionsPagerAdapter;
        changeProfilePic = view.findViewById(R.id.changeProfilePic);
        ownProfilePics = view.findViewById(R.id.ownProfilePics);
        ownProfileFriends = view.findViewById(R.id.ownProfileFriends);
        ownProfileLikes = view.findViewById(R.id.ownProfileLikes);
        ownProfileComments = view.findViewById(R.id.ownProfileComments);
        ownProfileViews = view.findViewById(R.id.ownProfileViews);
        ownProfileEmail = view.findViewById(R.id.ownProfileEmail);
        ownProfileName = view.findViewById(R.id.ownProfileName);
        ownProfileLastLogin = view.findViewById(R.id.ownProfileLastLogin);
        ownProfileImage = view.findViewById(R.id.profile_image);
        ownProfileFollow = view.findViewById(R.id.friendStatus);
        // Stays hidden until update chooses a friendship state.
        ownProfileFollow.setVisibility(View.INVISIBLE);
        ownProfileSettings = view.findViewById(R.id.settingsIcon);

        // The own profile tab owns the picture picker, so the click is routed through it rather
        // than handled here.
        changeProfilePic.setOnClickListener(v -> sectionsPagerAdapter_.getOwnProfile().takeProfilePic(changeProfilePic));

        shareProfile = view.findViewById(R.id.qr);
        shareProfile.setOnClickListener(v -> generateUserHash());
    }

    /**
     * Posts an empty field map, to which webConnect adds the email, and asks for a JSON object
     * reply. The reply must hold both status and url, and the link is shared only when status is
     * true. The callback runs on webConnect's worker thread, and nothing happens at all if the
     * user has no id or the device is offline.
     */
    private void generateUserHash() {
        Log.d("Syght", "User Hash generieren");
        // online zu webInterface_
        HashMap<String, String> parameter = new HashMap<>();
        webInterface_.webConnect("generateUserHash", parameter, true, response -> {
            JSONObject obj = (JSONObject) response;
            try {
                boolean ok = obj.getBoolean("status");
                // Read before status is checked, so a reply without url ends in the JSONException
                // branch even when status is false.
                String url = obj.getString("url");
                if (ok) _SocialMediaLinks.shareLink(mactivity, mcontext.getResources().getString(R.string.shareProfile), url);
            } catch (JSONException e) {
                Log.e("Syght", "generateUserHash aufgerufen:" + e);
                e.printStackTrace(System.out);
            }
        });
    }

    /**
     * Needs userName and areLinked to be non-null, because the name is split and the link state is
     * switched on, and both would throw on null.
     */
    public void update() {
        ownProfilePics.setText(String.valueOf(ownPics));
        ownProfileViews.setText(String.valueOf(ownViews));
        ownProfileComments.setText(String.valueOf(ownComments));
        ownProfileFriends.setText(String.valueOf(ownFriends));
        ownProfileLikes.setText(String.valueOf(ownLikes));
        ownProfileName.setText(userName);
        ownProfileEmail.setText(email);

        // Vornamen des Profils in Tab benennen
        sectionsPagerAdapter_.setProfileNameTab(userName.split(" ")[0]);

        // Loads the low-resolution copy of the picture; only after it loads does a tap open the
        // full-size file in ActivityView, passed as the url extra.
        Picasso.get().load("https://syght.example/syght/pics/low/" + profilePic).into(ownProfileImage, new Callback() {
            @Override
            public void onSuccess() {
                ownProfileImage.setOnClickListener(view -> {
                    Intent i = new Intent(mcontext, ActivityView.class);
                    i.putExtra("url", "https://syght.example/syght/pics/" + profilePic);
                    mcontext.startActivity(i);
                });
            }
            @Override
            public void onError(Exception e) {
                // Holders are recycled, so a listener left by an earlier successful load is
                // removed and the placeholder drawable is shown instead.
                ownProfileImage.setOnClickListener(null);    // remove listener
                ownProfileImage.setImageResource(R.drawable.index);
            }
        });


        // Only the default branch shows the share button, so it appears when areLinked matches
        // none of the four friendship states, for example its initial empty string.
        shareProfile.setVisibility(View.GONE); // default
        switch (areLinked) {
            case "noFriends":
                // hinzufügen
                ownProfileFollow.setVisibility(View.VISIBLE);
                ownProfileFollow.setText(R.string.AddFriend);
                break;
            case "acceptRequest":
                // akzeptieren
                ownProfileFollow.setVisibility(View.VISIBLE);
                ownProfileFollow.setText(R.string.AcceptFriendship);
                break;
            case "sentRequest":
                // Anfrage gesendet
                ownProfileFollow.setVisibility(View.VISIBLE);
                ownProfileFollow.setText(R.string.SendFriendship);
                break;
            case "friends":
                // freunde, entfreunden
                ownProfileFollow.setVisibility(View.VISIBLE);
                ownProfileFollow.setText(R.string.ExitFriend);
                break;
            default:
                // nur teilen
                ownProfileFollow.setVisibility(View.GONE);
                ownProfileFollow.setText("");
                shareProfile.setVisibility(View.VISIBLE);   // kann eigenes Profil teilen
                break;
        }

        // lastLogin
        if (lastLogin != 0) {
            // wenn letzte Zeit 0: nicht eingeloggt!
            String text = "Last online " + _DateTime.convertTimestampToText((System.currentTimeMillis() / 1000L) - lastLogin);
            ownProfileLastLogin.setText(text);
        } else {
            ownProfileLastLogin.setText("");
        }

    }
}
