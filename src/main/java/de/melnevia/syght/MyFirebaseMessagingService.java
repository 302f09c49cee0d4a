/*
 * Turns every incoming push message into a broadcast with action "de.melnevia.syght" and the extra
 * push set to "true". The message content is ignored, and token refreshes are only logged.
 */
package de.melnevia.syght;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    public MyFirebaseMessagingService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Intent intent = new Intent("de.melnevia.syght");
        intent.putExtra("push", "true");
        sendBroadcast(intent);
    }

    @Override
    public void onNewToken(final String token) {
        // Called when the FCM registration token is generated or refreshed.

        Log.d(TAG, "Refreshed token");
    }

}
