package de.melnevia.syght;

import android.app.Activity;
import android.content.Intent;

/**
 * Hands share links to Android's share sheet.
 */
public class _SocialMediaLinks {

    /**
     * May be called from a worker thread; the chooser is started on the activity's UI thread.
     */
    public static void shareLink(Activity activity, String text, String url) {
        activity.runOnUiThread(() -> {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, text + " " + url);
            activity.startActivity(Intent.createChooser(send, text));
        });
    }
}
