package de.melnevia.syght;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * Process-wide singleton holding the feed: the image history of the friends and the own user. It
 * is built anew when the friends or the upload queue change, and re-broadcasts its images' changes.
 */
public class GlobalFeed extends Listener implements DataChangedNotifier {

    private static GlobalFeed globalFeed = null;
    private final Context context;
    private final GlobalFriends globalFriends;
    private HistoryLoadImages images;
    private String userId = "";

    private GlobalFeed(Context context) {
        this.context = context;

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account != null) {
            userId = account.getId();
        }

        globalFriends = GlobalFriends.getInstance(context);
        globalFriends.addListener(this);
        GlobalUploadImageQueue.getInstance(context).addListener(this);

        // Erste Liste laden
        onDataChanged(this);
    }

    public static GlobalFeed getInstance(Context context) {
        if (globalFeed == null) {
            globalFeed = new GlobalFeed(context.getApplicationContext());
        }
        return globalFeed;
    }

    public HistoryLoadImages getImages() { return images; }

    /**
     * Refreshes only the first item whose path matches; an unknown path does nothing.
     */
    public void updateImage(String imgPath) {
        for (int i = 0; i < images.size(); i++) {
            if (images.get(i).getImagePath().equals(imgPath)) {
                images.get(i).downloadImageDetails();
                return;
            }
        }
    }

    public void loadMoreImages() {
        images.loadHistory();
    }

    @Override
    public void onDataChanged(Listener listener) {
        if (listener instanceof HistoryLoadImages) {
            // Bilderliste wurde verändert
            notifyListeners();
            return;
        }

        // Freunde oder Upload-Warteschlange geändert: Liste neu aufbauen. The old list is detached
        // first so its late responses cannot notify this object.
        if (images != null) {
            images.removeListener(this);
        }
        // IDs der Freunde und die eigene, getrennt durch ":"
        String viewIds = globalFriends.toString();
        viewIds += viewIds.isEmpty() ? userId : ":" + userId;

        images = new HistoryLoadImages(context, viewIds);
        images.addListener(this);
        notifyListeners();
    }
}
