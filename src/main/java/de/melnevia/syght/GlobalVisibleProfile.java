/*
 * Singleton that holds the profile currently on screen: one User and its HistoryLoadImages image
 * history, both for the same id. It listens to both objects and to the upload queue. A change from
 * the User or the history is passed on to its own listeners. A signal from any other sender
 * rebuilds both objects for the same id. updateVisibleProfile swaps in fresh objects, which then
 * load asynchronously.
 */
package de.melnevia.syght;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class GlobalVisibleProfile extends Listener implements DataChangedNotifier {

    private User user;
    private HistoryLoadImages images;
    private static GlobalVisibleProfile globalVisibleProfile = null;

    private GlobalVisibleProfile(Context context) {
        
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);

        // Registered with or without an account, so an upload finishing reloads the shown profile.
        GlobalUploadImageQueue.getInstance(context).addListener(this);

        // Without a signed-in account, user and images stay null until updateVisibleProfile is
        // called.
        if(account == null)
            return;

        String vid = account.getId();


        user = new User(context,vid);
        user.addListener(this);

        images = new HistoryLoadImages(context,vid);
        images.addListener(this);
        
    }

    public static GlobalVisibleProfile getInstance(Context context) {
        if (globalVisibleProfile == null) {
            // The application context is stored so the long-lived singleton, and the User and
            // history it creates, hold no Activity.
            globalVisibleProfile = new GlobalVisibleProfile(context.getApplicationContext());
        }
        return globalVisibleProfile;
    }

    public User getUser() { return user; }
    public HistoryLoadImages getImages() { return images; }

    public void updateVisibleProfile(String vid) {

        // Detaching from the old objects stops their pending server responses from reaching this
        // profile. Nothing is notified here; listeners hear once the new objects finish loading.
        if(user != null) {
            user.removeListener(this);
        }
        if(images != null) {
            images.removeListener(this);
        }

        user = new User(_AndroidApplication.getContext(),vid);
        user.addListener(this);

        images = new HistoryLoadImages(_AndroidApplication.getContext(),vid);
        images.addListener(this);

    }

    public void updateVisibleProfile() {
        updateVisibleProfile(user.getId());
    }

    /**
     * Refreshes only the first image whose path matches. The change then bubbles up through the
     * history to this profile. No match does nothing.
     */
    public void updateImage(String imgPath) {
        for(int i = 0; i < images.size(); i++) {
            if(images.get(i).getImagePath().equals(imgPath)) {
                images.get(i).downloadImageDetails();
                return;
            }
        }
    }

    public void loadMoreImages() {
        images.loadHistory();
    }

    // Wenn sich der Subcontroller Änderungen, dann ändert sich dieser Controller ebenfalls
    @Override
    public void onDataChanged(Listener listener) {


        // A sender that is neither a User nor a HistoryLoadImages, such as the upload queue,
        // reloads both for the current id; with no user, nothing happens.
        if(!(listener instanceof  User) && !(listener instanceof HistoryLoadImages)) {
            // Neuer Upload wurde erstellt
            if (user != null) {
                updateVisibleProfile(user.getId());
            }
        } else {
            // User oder Bilderliste wurde verändert
            notifyListeners();
        }
    }
}
