/*
 * Shows the signed-in Google account and six switches for push notifications, WLAN-only upload and
 * offers. Each switch change is sent through GlobalSettings, and the switches are redrawn whenever
 * GlobalSettings reports a change. onCreate registers this activity as a GlobalSettings listener,
 * attaches one shared listener to every switch and ends with setSettings. onDataChanged re-runs
 * setSettings on the UI thread, and onDestroy unregisters. setSettings detaches the shared
 * listener while it copies stored values into the switches, so loading values never sends them
 * back. It enables the switches only while _WebInterface reports being online.
 */
package de.melnevia.syght;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NavUtils;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import java.util.Date;
import java.util.Objects;

/**
 * Implements DataChangedNotifier so that GlobalSettings can call onDataChanged when the stored
 * settings change.
 */
public class ActivitySettings extends AppCompatActivity implements DataChangedNotifier {
    TextView profileName,profileEmail;
    GlobalSettings globalSettings;
    /**
     * A single listener instance is shared by all six switches, so setSettings can detach it and
     * reattach the same object.
     */
    CompoundButton.OnCheckedChangeListener listener;
    public SwitchCompat pushFriend,pushOwnComment,pushFriendComment,pushLike,uploadWLAN,allowOffer;
    GoogleSignInAccount alreadyloggedAccount;
    private GoogleSignInClient googleSignInClient;
    _WebInterface webInterface_;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        globalSettings = GlobalSettings.getInstance(this.getApplicationContext());
        // The registration is paired with removeListener in onDestroy, so the singleton stops
        // notifying this activity once it is destroyed.
        globalSettings.addListener(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        LinearLayout frameView = findViewById(R.id.layout);
        frameView.setBackgroundResource(R.drawable.settingswallpaper);
        // An alpha of 200 out of 255 leaves the wallpaper slightly see-through behind the
        // settings.
        frameView.getBackground().setAlpha(200);

        TextView version = findViewById(R.id.textViewVersion);
        Date date = new Date(1738872668298L );
        version.setText("v3.108  " + _DateTime.getDateFormatDisplay().format(date));

        // requireNonNull throws at once if the theme provides no action bar, instead of failing
        // later at the setTitle call.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(false);

        getSupportActionBar().setTitle("Settings");

        TextView textViewLogout = findViewById(R.id.logout);
        textViewLogout.setText(R.string.LogoutFromApp);

        profileName = findViewById(R.id.profile_text2);
        profileEmail = findViewById(R.id.profile_email2);
        pushFriend = findViewById(R.id.pushFriend);
        pushOwnComment = findViewById(R.id.pushOwnComment);
        pushFriendComment = findViewById(R.id.pushFriendComment);
        pushLike = findViewById(R.id.pushLike);
        uploadWLAN = findViewById(R.id.uploadWLAN);
        allowOffer = findViewById(R.id.allowOffer);

        // The method reference matches OnCheckedChangeListener's (CompoundButton, boolean)
        // signature, so every toggle is routed to saveSettings.
        listener = this::saveSettings;

        pushFriend.setOnCheckedChangeListener(listener);
        pushOwnComment.setOnCheckedChangeListener(listener);
        pushFriendComment.setOnCheckedChangeListener(listener);
        pushLike.setOnCheckedChangeListener(listener);
        uploadWLAN.setOnCheckedChangeListener(listener);
        allowOffer.setOnCheckedChangeListener(listener);

        webInterface_ = new _WebInterface(this);

        // The client asks for the email scope; on this screen it is used only to sign out.
        googleSignInClient = GoogleSignIn.getClient(this, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build());
        alreadyloggedAccount = GoogleSignIn.getLastSignedInAccount(getBaseContext());

        // addOnCompleteListener runs whether or not sign-out succeeded. Login is then opened with
        // CLEAR_TOP and this activity finishes, so Back does not return to settings.
        textViewLogout.setOnClickListener(v -> googleSignInClient.signOut().addOnCompleteListener(
                task -> {
                    Intent myIntent = new Intent(this, ActivityLogin.class);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(myIntent);
                    finish();
                }));

        alreadyloggedAccount = GoogleSignIn.getLastSignedInAccount(this);
        // Without a signed-in account, the profile name and email keep whatever text the layout
        // defines.
        if (alreadyloggedAccount != null) {
            String userName = alreadyloggedAccount.getGivenName() + " " + alreadyloggedAccount.getFamilyName();
            String userEmail = alreadyloggedAccount.getEmail();
            profileName.setText(userName);
            profileEmail.setText(userEmail);
        }

        setSettings();
    }

    /**
     * Runs in four passes: detach the listener, copy stored values, enable or disable, reattach.
     * setChecked fires OnCheckedChangeListener whenever the state changes, so without the detach
     * every refresh would call saveSettings and resend each value.
     */
    private void setSettings() {
        pushFriend.setOnCheckedChangeListener(null);
        pushOwnComment.setOnCheckedChangeListener(null);
        pushFriendComment.setOnCheckedChangeListener(null);
        pushLike.setOnCheckedChangeListener(null);
        uploadWLAN.setOnCheckedChangeListener(null);
        allowOffer.setOnCheckedChangeListener(null);

        pushFriend.setChecked(globalSettings.isPushFriend());
        pushOwnComment.setChecked(globalSettings.isPushOwnComment());
        pushFriendComment.setChecked(globalSettings.isPushFriendComment());
        pushLike.setChecked(globalSettings.isPushLike());
        uploadWLAN.setChecked(globalSettings.isUploadWLAN());
        allowOffer.setChecked(globalSettings.isAllowOffer());

        // Offline, the toast appears every time this runs, including each onDataChanged refresh,
        // and all six switches become read-only.
        if (webInterface_.isOnline()) {
            pushFriend.setEnabled(true);
            pushOwnComment.setEnabled(true);
            pushFriendComment.setEnabled(true);
            pushLike.setEnabled(true);
            uploadWLAN.setEnabled(true);
            allowOffer.setEnabled(true);
        }
        else {
            Toast.makeText(getBaseContext(),"Please connect to the internet to change settings",Toast.LENGTH_LONG).show();
            pushFriend.setEnabled(false);
            pushOwnComment.setEnabled(false);
            pushFriendComment.setEnabled(false);
            pushLike.setEnabled(false);
            uploadWLAN.setEnabled(false);
            allowOffer.setEnabled(false);
        }

        pushFriend.setOnCheckedChangeListener(listener);
        pushOwnComment.setOnCheckedChangeListener(listener);
        pushFriendComment.setOnCheckedChangeListener(listener);
        pushLike.setOnCheckedChangeListener(listener);
        uploadWLAN.setOnCheckedChangeListener(listener);
        allowOffer.setOnCheckedChangeListener(listener);
    }

    /**
     * Maps the toggled switch's view id to the key string passed to sendSetting. A view id not
     * listed here is silently ignored.
     */
    private void saveSettings(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.pushFriend) {
            globalSettings.sendSetting("pushFriend", isChecked);
        }
        else if (buttonView.getId() == R.id.pushOwnComment) {
            globalSettings.sendSetting("pushOwnComment", isChecked);
        }
        else if (buttonView.getId() == R.id.pushFriendComment) {
            globalSettings.sendSetting("pushFriendComment", isChecked);
        }
        else if (buttonView.getId() == R.id.pushLike) {
            globalSettings.sendSetting("pushLike", isChecked);
        }
        else if (buttonView.getId() == R.id.uploadWLAN) {
            globalSettings.sendSetting("uploadWLAN", isChecked);
        }
        else if (buttonView.getId() == R.id.allowOffer) {
            globalSettings.sendSetting("allowOffer", isChecked);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up button returns to the parent activity declared for this activity; any other item
        // goes to the default handling.
        if (id == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        globalSettings.removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onDataChanged(Listener listener) {
        // A notification may arrive off the main thread, and switches may only be touched on the
        // UI thread. runOnUiThread posts setSettings there, or runs it at once if already on it.
        runOnUiThread(this::setSettings);
    }
}
