/*
 * Persists a queue of images waiting for upload as a JSON array in a per-account file under the
 * external cache directory, and sends the images one at a time. Every 2.5 seconds a main-thread
 * timer checks whether the queue is non-empty and the connection fits the uploadWLAN setting. If
 * so, it goes through checkUploadPermission to startUpload, which sends the head entry. The upload
 * callback removes the sent entry by its imageUri, rewrites the file and notifies listeners. A
 * failed upload leaves the entry at the head for the next tick, and appendImageToQueue adds
 * entries, saves the file and notifies listeners.
 */
package de.melnevia.syght;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlobalUploadImageQueue extends Listener {

    private static GlobalUploadImageQueue globalImageQueue = null;
    /**
     * Each entry needs description, latitude, longitude, userId and imageUri, which startUpload
     * reads from the head entry.
     */
    private JSONArray imageArray;
    private final _WebInterface webInterface_;
    private final GlobalSettings globalSettings;
    final GoogleSignInAccount alreadyloggedAccount;
    private final Handler timerHandle;
    /**
     * True from the start of an upload until its callback, so a tick starts no second upload.
     */
    private volatile boolean uploading = false;
    /**
     * True once the permissions were asked for; a new image in the queue lets them be asked again.
     */
    private boolean permissionRequested = false;
    /**
     * Named after the account id. It stays null when no account is signed in.
     */
    File jsonFile;

    private GlobalUploadImageQueue(Context context) {

        alreadyloggedAccount = GoogleSignIn.getLastSignedInAccount(context);

        imageArray = new JSONArray();

        webInterface_ = new _WebInterface(context);

        globalSettings = GlobalSettings.getInstance(context);

        if (alreadyloggedAccount != null) {

            jsonFile = new File(context.getExternalCacheDir() + "/syght/", alreadyloggedAccount.getId() + ".json");

            readJSON();

            notifyListeners();
        }

        timerHandle = new Handler(Looper.getMainLooper());
        timerHandle.post(new Runnable() {
            @Override
            public void run() {

                // Without an account the task returns before rescheduling, so the timer stops
                // after its first run.
                if (alreadyloggedAccount != null) {

                    // Uploads on WLAN when uploadWLAN is set, on any connection otherwise. A tick
                    // starts nothing while an upload is still running.
                    if ((imageArray.length() > 0) &&
                            ((webInterface_.checkWifiOnAndConnected() && globalSettings.isUploadWLAN()) || //nur hochladen wenn WLAN an ist
                                    (webInterface_.isOnline() && !globalSettings.isUploadWLAN()) //oder Online ist und UploadWLAN aus
                            )) {
                        checkUploadPermission();
                    }

                    // With an account, the task is rescheduled on every tick, whether or not an
                    // upload was started.
                    timerHandle.postDelayed(this, 2500);
                }

            }
        });
    }

    public static GlobalUploadImageQueue getInstance(Context context) {
        if (globalImageQueue == null) {
            globalImageQueue = new GlobalUploadImageQueue(context.getApplicationContext());
        }
        return globalImageQueue;
    }

    public void checkUploadPermission() {

        // Uploads directly only when both permissions are granted; otherwise it asks through the
        // main activity, once until a new image is queued.
        if ((ContextCompat.checkSelfPermission(_AndroidApplication.getContext(), Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(_AndroidApplication.getContext(), Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED))
        {
            //Permission hat schon... Desshalb direkt starten
            startUpload();
        } else if (!permissionRequested) {
            // Set before asking, so later ticks don't request again until appendImageToQueue
            // clears it.
            permissionRequested = true;

            String[] permission = new String[]{Manifest.permission.INTERNET, Manifest.permission.READ_MEDIA_IMAGES};
            // The request goes to ActivityMain's current instance under REQUEST_UPLOAD_CODE, the
            // code that onRequestPermissionsResult checks.
            ActivityCompat.requestPermissions(ActivityMain.getInstance(), permission, _Constants.REQUEST_UPLOAD_CODE);
        }

    }

    /**
     * Startet den Upload, wenn die angefragte Permission erteilt wurde.
     */
    public void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        // Only the first result decides whether the upload starts; in checkUploadPermission's
        // order, that is INTERNET.
        if (requestCode == _Constants.REQUEST_UPLOAD_CODE) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startUpload();
                }
            }
        }
    }

    public synchronized void readJSON() {
        // An existing file replaces the in-memory queue. An empty or unparsable file throws
        // JSONException, which leaves the queue empty.
        if (jsonFile.exists()) {
            try {
                imageArray = new JSONArray(readFromFile(jsonFile));
            } catch (JSONException e) {
                e.printStackTrace(System.out);
            }
        } else {
            try {
                // A missing file is created empty, together with its folders. writeJSON writes
                // only to an existing file, so it can save later.
                if (!Objects.requireNonNull(jsonFile.getParentFile()).exists() && !jsonFile.getParentFile().mkdirs()) {
                    System.out.println("was not successful.");
                }
                if (!jsonFile.exists() && !jsonFile.createNewFile()) {
                    System.out.println("was not successful.");
                }
            } catch (IOException e) {
                e.printStackTrace(System.out);
            }
        }
    }

    private String readFromFile(File file_p) {

        // Lines are joined without separators, which keeps the JSON intact. On an IOException, the
        // text read so far is returned.
        StringBuilder text = new StringBuilder();

        try (FileInputStream fIn = new FileInputStream(file_p)) {
            InputStreamReader isr = new InputStreamReader(fIn);

            BufferedReader reader = new BufferedReader(isr);
            String line = reader.readLine();

            while (line != null) {
                text.append(line);
                line = reader.readLine();
            }

            isr.close();

        } catch (IOException e) {
            Log.e("Syght", "FragmentMap - Exception " + e);
            e.printStackTrace(System.out);
        }

        return text.toString();
    }

    /**
     * Sendet das oberste Bild am Stapel an den Server
     */

    public void startUpload() {

        try {

            // Returns when the queue is empty or an earlier upload still awaits its callback, so
            // at most one image is in flight.
            if(imageArray.length() == 0 || uploading) {
                return;
            }

            JSONObject jImageObj = (JSONObject) imageArray.get(0);

            String comment = jImageObj.getString("description");
            double latitude = jImageObj.getDouble("latitude");
            double longitude = jImageObj.getDouble("longitude");
            String userId = jImageObj.getString("userId");
            final String imageUri = jImageObj.getString("imageUri");

            // Set only after every field was read, so an entry missing a key throws above without
            // blocking later ticks.
            uploading = true;
            webInterface_.uploadImage(imageUri, userId, longitude, latitude, comment, o_p -> {
                String uploadedUri = (String)o_p;
                // A null result keeps the entry at the head, so the next permitted tick sends the
                // same image again.
                if (uploadedUri != null) {
                    removeImageUriFromJSON(uploadedUri);
                }
                // Cleared in either case, so the next tick can start another upload.
                uploading = false;
            });

        } catch (JSONException e) {
            e.printStackTrace(System.out);
        }

    }

    public int getCurrentImageQueueSize() {
        return imageArray.length();
    }

    //Entfernt Bild aus einem Kollektiv von ausstehenden Upload-Bildern und speichert es Persistent ab
    private void removeImageUriFromJSON(String imgUri_p) {
        // Removes each entry whose imageUri matches, saving and notifying after each removal.
        for (int i = 0; i < imageArray.length(); i++) {
            try {
                JSONObject item = (JSONObject) imageArray.get(i);
                if (item.getString("imageUri").equals(imgUri_p)) {
                    imageArray.remove(i);
                    try {
                        writeJSON();
                        notifyListeners();
                    } catch (Exception e) {
                        e.printStackTrace(System.out);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace(System.out);
            }
        }
    }
    private synchronized void writeJSON() throws Exception {

        if (jsonFile.exists()) {
            // Pretty-printed with an indent of 4. Nothing is written when the file does not exist.
            String strJSON = imageArray.toString(4);
            FileOutputStream fOut = new FileOutputStream(jsonFile);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
            myOutWriter.append(strJSON);
            myOutWriter.close();
            fOut.flush();
            fOut.close();
        }

    }

    /**
     * Fuegt das Bild der Warteschlange hinzu, damit es auf den
     * Server gesendet wird, und speichert die Warteschlange ab.
     */
    public void appendImageToQueue(JSONObject imageObj_p) {

        try {

            imageArray.put(imageObj_p);
            // A new image allows one more permission request.
            permissionRequested = false;

            // Without an account jsonFile is null, so saving throws and is caught below. The image
            // then stays only in memory, and no notification is sent.
            writeJSON();

            notifyListeners();

        } catch (Exception e) {
            e.printStackTrace(System.out);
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
