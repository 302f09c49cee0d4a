/*
 * Holds the image markers for the map. Each refresh asks the downloadMap endpoint for the images
 * of every friend id plus the signed-in user's own id over the whole globe, then replaces mapList
 * with the result. The singleton registers itself with GlobalFriends and GlobalUploadImageQueue
 * through addListener. It reloads through onDataChanged, which also runs once at construction.
 * Listeners are notified after every fully parsed reply, and readers get a copy of the list
 * through getMapList.
 */
package de.melnevia.syght;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Die GlobalMapData Klasse holt über GlobalFriends die befreundeten IDs damit
 * deren Bilder auf der Karte angezeigt werden.
 */
public class GlobalMapData extends Listener implements DataChangedNotifier {

    private static GlobalMapData globalMapData = null;
    private final _WebInterface webInterface_;
    private final GlobalFriends globalFriends;
    private final GlobalUploadImageQueue globalUploadImageQueue;
    private ArrayList<ImageItem> mapList;
    /**
     * Empty without a signed-in account. getDownloadMapParams then appends it as an empty last id.
     */
    private String userId = "";

    private GlobalMapData(Context context) {
        webInterface_ = new _WebInterface(context);
        mapList = new ArrayList<>();
        GoogleSignInAccount alreadyloggedAccount = GoogleSignIn.getLastSignedInAccount(_AndroidApplication.getContext());

        //Wenn sich eine der Listen veraendert....
        globalFriends = GlobalFriends.getInstance(context);
        GlobalVisibleProfile.getInstance(context);
        globalFriends.addListener(this);

        globalUploadImageQueue = GlobalUploadImageQueue.getInstance(context);
        globalUploadImageQueue.addListener(this);

        // userId is set before the first onDataChanged below, so the initial request already
        // includes the user's own images.
        if (alreadyloggedAccount != null) {
            userId = alreadyloggedAccount.getId();
        }

        //neu gezwungen die Liste neu zu laden
        onDataChanged(this);

    }

    public ArrayList<ImageItem> getMapList() {
        // Shallow copy: outside code cannot alter the list itself, but the ImageItem objects are
        // shared.
        return new ArrayList<>(mapList);
    }

    public static GlobalMapData getInstance(Context context) {
        if (globalMapData == null) {
            globalMapData = new GlobalMapData(context.getApplicationContext());
        }
        return globalMapData;
    }

    public void updateImage(String imgId_p) {

        for (int i = 0; i < mapList.size(); i++) {
            ImageItem imgItem = mapList.get(i);
            // Images are matched on their path, and only the first match refreshes its details.
            if (imgItem.getImagePath().equals(imgId_p)) {
                imgItem.downloadImageDetails();
                return;
            }
        }

    }

    public void downloadMap(String idString_p) {
        Log.d("Syght", "Download Map gestartet");

        HashMap<String, String> nameValuePairs = getDownloadMapParams(idString_p);

        webInterface_.webConnect("downloadMap", nameValuePairs, false, o_p ->
        {
            try {
                JSONArray jsonArrayRep = (JSONArray) o_p;

                // A null reply leaves the old list and sends no notification. A JSONException
                // mid-array leaves the list partly filled, also without a notification.
                if (jsonArrayRep != null) {

                    mapList.clear();

                    for (int i = 0; i < jsonArrayRep.length(); i++) {

                        JSONObject jobject = (JSONObject) jsonArrayRep.get(i);

                        double longitude = jobject.getDouble("longitude");
                        double latitude = jobject.getDouble("latitude");
                        String mapUserId = jobject.getString("userId");
                        String imgpath = jobject.getString("imgpath");
                        String description = jobject.getString("description");
                        long time = jobject.getLong("time");
                        String userName = jobject.getString("userName");

                        ImageItem imgItem = new ImageItem(_AndroidApplication.getContext(), mapUserId,
                                longitude, latitude, imgpath, description, time,
                                userName, 0L, 0L, 0L, false);

                        mapList.add(imgItem);
                    }

                    notifyListeners();
                }

            } catch (JSONException e) {
                Log.e("Syght", "GlobalMap Data Exception " + e);
            }
        });
    }

    private HashMap<String, String> getDownloadMapParams(String idString_p) {
        //IDS der befreundeten Personen (getrennt durch :)
        idString_p += ((idString_p.isEmpty()) ? this.userId : ":" + this.userId);

        HashMap<String, String> nameValuePairs = new HashMap<>();
        nameValuePairs.put("viewIds", idString_p);

        // Fixed bounds cover all longitudes and latitudes, so the area never narrows the result.
        nameValuePairs.put("longitude_min", "-180");
        nameValuePairs.put("longitude_max", "180");
        nameValuePairs.put("latitude_min", "-90");
        nameValuePairs.put("latitude_max", "90");
        return nameValuePairs;
    }

    @Override
    public void onDataChanged(Listener sender) {
        // Always reloads with the current friend ids, whichever sender changed.
        downloadMap(globalFriends.toString());
    }
}
