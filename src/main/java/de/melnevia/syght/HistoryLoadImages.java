/*
 * Loads a user's image history from the server page by page and keeps the results as ImageItem
 * objects in one growing list. Each loadHistory call asks for the next page, appends the parsed
 * items, subscribes to each item and notifies listeners once. When an item later refreshes its own
 * details, that change is passed straight on to this object's listeners.
 */
package de.melnevia.syght;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryLoadImages extends Listener implements DataChangedNotifier {

    private final Context context;
    private final _WebInterface webInterface_;
    private final String viewIds;
    private boolean isLoading;                  // Verhindert parallele Downloads
    private final ArrayList<ImageItem> imageList;


    public int size() { return imageList.size(); }
    public ImageItem get(int i) { return imageList.get(i); }

    public HistoryLoadImages(Context context, String viewIds) {

        this.context = context;
        webInterface_ = new _WebInterface(context);
        this.viewIds = viewIds;
        isLoading = false;
        imageList = new ArrayList<>();

        // An empty id skips the first page, leaving the list empty until loadHistory is called.
        if(!viewIds.isEmpty()) {
            loadHistory();
        }
    }

    public void loadHistory() {

        // A call made while a request is pending is dropped, not queued.
        if(isLoading)
            return;

        Log.d("Syght", "Download History aufgerufen");

        isLoading = true;

        HashMap<String, String> params = new HashMap<>();
        params.put("viewIds", viewIds);
        // The offset is the number of images already held, so pages follow on: after 20 items, the
        // next request is sent with offset "20".
        params.put("offset", String.valueOf(imageList.size()));

        webInterface_.webConnect("downloadHistory", params, true, response -> {
            try {
                JSONObject res = (JSONObject) response;
                JSONArray jsonArray = res.getJSONArray("images");
                for (int i=0; i < jsonArray.length(); i++) {

                    JSONObject item = (JSONObject) jsonArray.get(i);
                    double longitude    = item.getDouble("longitude");
                    double latitude     = item.getDouble("latitude");
                    String imgPath      = item.getString("imgpath");
                    String description  = item.getString("description");
                    long time           = item.getLong("time");
                    String userName     = item.getString("userName");
                    long comments       = item.getLong("comments");
                    long views          = item.getLong("views");
                    long likes          = item.getLong("likes");
                    boolean liked       = item.getBoolean("liked");
                    String ownerID      = item.getString("userId");

                    ImageItem imageItem = new ImageItem(
                            context,
                            ownerID,
                            longitude,
                            latitude,
                            imgPath,
                            description,
                            time,
                            userName,
                            comments,
                            views,
                            likes,
                            liked
                    );

                    imageList.add(imageItem);
                    // Subscribing each item lets its later detail refreshes reach this list's
                    // listeners through onDataChanged.
                    imageItem.addListener(this);
                }

                notifyListeners();
            } catch (JSONException e) {
                // A missing or mistyped field stops parsing. Items added before it stay in the
                // list, but listeners are not notified.
                Log.e("Syght", "loadHistory aufgerufen:" + e);
                e.printStackTrace(System.out);
            }
            // Reset after the catch, so a malformed response still allows the next loadHistory
            // call.
            isLoading = false;
        });
    }

    // Wenn sich der Subcontroller Änderungen, dann ändert sich dieser Controller ebenfalls
    @Override
    public void onDataChanged(Listener listener) {
        notifyListeners();
    }
}
