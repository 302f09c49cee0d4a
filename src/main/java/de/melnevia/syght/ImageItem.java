/*
 * Holds one image's metadata, counters and comments, and sends server requests to change or
 * refresh them. An item is built either from a full history record or from a path alone; with a
 * path alone, placeholders are set and the details are fetched at once. Each change request
 * (description edit, like, comment) that the server confirms is followed by downloadImageDetails.
 * That call overwrites all fields and the comment list from the response, then notifies listeners.
 * The item also acts as a map cluster item, using its coordinates, with the user name as title and
 * the description as snippet.
 */
package de.melnevia.syght;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageItem extends Listener implements ClusterItem {

    private double longitude;
    private double latitude;
    private String imagePath;
    private String description;
    private long time;
    private String userName;
    private long comments;
    private long views;
    private long likes;
    private boolean liked;
    private String vid;
    /**
     * Filled only by downloadImageDetails; stays empty for items built from history records until
     * their details are downloaded.
     */
    private ArrayList<Comment> commentList;
    private _WebInterface webInterface;


    /**
     * Takes values that are already known, so no request is made; vid is stored as the owner id.
     */
    public ImageItem(Context context, String vid, double longitude, double latitude, String imagePath, String description, long time, String username, long comments, long views, long likes, boolean liked) {

        webInterface = new _WebInterface(context);

        commentList = new ArrayList<>();

        setDetails(
                vid,
                longitude,
                latitude,
                imagePath,
                description,
                time,
                username,
                comments,
                views,
                likes,
                liked
        );
    }

    /**
     * Placeholders (empty strings, zero coordinates and counters, not liked) stand until the
     * download answers. increaseViews is sent to the server as "true" or "false".
     */
    private void createImageItem(Context context, String imagePath, boolean increaseViews) {
        webInterface = new _WebInterface(context);

        commentList = new ArrayList<>();

        setDetails("", 0.0, 0.0, imagePath, "", 0, "", 0, 0, 0, false);

        downloadImageDetails(increaseViews);
    }

    public ImageItem(Context context, String imagePath, boolean increaseViews) {
        createImageItem(context, imagePath, increaseViews);
    }

    /**
     * Assigns every field in one place; used both at construction and when a detail download
     * answers.
     */
    private void setDetails(String vid, double longitude, double latitude, String imagePath, String description, long time, String userName, long comments, long views, long likes, boolean liked) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.imagePath = imagePath;
        this.description = description;
        this.time = time;
        this.userName = userName;
        this.comments = comments;
        this.views = views;
        this.likes = likes;
        this.liked = liked;
        this.vid = vid;
    }

    /**
     * Returns the live list, which downloadImageDetails clears and refills.
     */
    ArrayList<Comment> getCommentList() {return commentList;}
    public double getLongitude() {return longitude;}
    public double getLatitude() {return latitude;}
    public String getImagePath(){return imagePath;}
    public String getDescription() {return description;}
    public long getTime() {return time;}
    public String getUserName() {return userName;}
    public long getCommentCount() {return comments;}
    public long getViewCount() {return views;}
    public long getLikeCount() {return likes;}
    public boolean isLiked() {return liked;}
    public String getOwnerId() { return vid; }

    public void deleteImage() {

        Log.d("Syght", "delete Image aufgerufen");
        HashMap<String, String> params = new HashMap<>();
        params.put("imgPath", getImagePath());

        // Only the status field is read; no refresh or listener notification follows the deletion.
        webInterface.webConnect("deleteImage", params, true, response -> {
            try {
                JSONObject res = (JSONObject) response;
                res.getBoolean("status");
            } catch (JSONException e) {
                e.printStackTrace(System.out);
            }
        });
    }

    public void updateHashtag(String description) {

        Log.d("Syght", "update Hashtag aufgerufen");

        HashMap<String, String> params = new HashMap<>();
        params.put("imgPath", getImagePath());
        params.put("description", description);


        // The new description appears only after a true status triggers a fresh download of the
        // details.
        webInterface.webConnect("editImageDetails", params, true, response -> {
            try {
                JSONObject res = (JSONObject) response;
                boolean status = res.getBoolean("status");
                if(status) {
                    downloadImageDetails();
                }

            } catch (JSONException e) {
                e.printStackTrace(System.out);
            }
        });
    }



    /**
     * The like count and liked flag change only through the refresh that follows a true status.
     */
    public void sendLike() {

        Log.d("Syght", "Upload Send Like aufgerufen");

        HashMap<String, String> params = new HashMap<>();
        params.put("imgPath", imagePath);

        webInterface.webConnect("uploadLike", params, true, response -> {
            JSONObject res = (JSONObject) response;

            try {
                if (res.getBoolean("status")) {
                    downloadImageDetails();
                }
            } catch (JSONException e) {
                e.printStackTrace(System.out);
            }

        });
    }

    /**
     * Refreshes without counting a view.
     */
    public void downloadImageDetails() {downloadImageDetails(false); }

    public void downloadImageDetails(boolean increaseViews) {

        Log.d("Syght", "Download Image aufgerufen");

        HashMap<String, String> params = new HashMap<>();
        params.put("imgPath", imagePath);
        params.put("increaseViews", String.valueOf(increaseViews));

        webInterface.webConnect("downloadImageDetails", params, false, response -> {
            JSONArray res = (JSONArray) response;

            // More than one record for a path is treated as a hard error: it is thrown from the
            // callback, not caught below.
            if(res.length() > 1) {
                throw new RuntimeException("Habe zuviele Bilder erhalten!");
            }

            try {
                // An empty array makes this throw JSONException, which is logged, leaving all
                // fields and listeners untouched.
                JSONObject item = res.getJSONObject(0);

                if(item != null) {

                    setDetails(item.getString("userId"),
                            item.getDouble("longitude"),
                            item.getDouble("latitude"),
                            item.getString("imgpath"),
                            item.getString("description"),
                            item.getLong("time"),
                            item.getString("userName"),
                            item.getLong("comments"),
                            item.getLong("views"),
                            item.getLong("likes"),
                            item.getBoolean("liked"));

                    JSONArray jsonComments = item.getJSONArray("comments_list");

                    // Clearing before refilling makes the list match the latest response instead
                    // of piling up duplicates.
                    commentList.clear();
                    for (int i = 0; i < jsonComments.length(); i++) {
                        JSONObject comment = (JSONObject) jsonComments.get(i);

                        String userID       = comment.getString("userId");
                        long time           = comment.getLong("time");
                        String userName     = comment.getString("userName");
                        String commentText  = comment.getString("comment");
                        String profilePic   = comment.getString("profilePicture");

                        Comment newComment = new Comment(userID, commentText, time, userName, profilePic);
                        commentList.add(newComment);
                    }
                }

                // Listeners, such as the HistoryLoadImages holding this item, learn of the change
                // only after all fields and comments are replaced.
                notifyListeners();

            } catch (JSONException e) {
                Log.e("Syght", "downloadImageDetails " + e);
            }

        });
    }

    public void uploadComment(String comment) {

        Log.d("Syght", "upload Comment aufgerufen");
        HashMap<String, String> params = new HashMap<>();
        params.put("imgPath", imagePath);
        params.put("comment", comment);

        webInterface.webConnect("uploadComment", params, true, response -> {
            try {
                JSONObject res = (JSONObject) response;

                // Status is read as text: only the string "false" stops here, and any other value
                // leads to a refresh.
                String status = res.getString("status");
                if (status.equals("false"))
                    return;

                downloadImageDetails();

            } catch (JSONException e) {
                e.printStackTrace(System.out);
            }
        });
    }

    @Override
    public LatLng getPosition() {
        // LatLng takes latitude first, the reverse of the order the constructor receives the
        // coordinates in.
        return new LatLng(latitude, longitude);
    }

    @Override
    public String getTitle() {
        return userName;
    }

    @Override
    public String getSnippet() {
        return getDescription();
    }
}
