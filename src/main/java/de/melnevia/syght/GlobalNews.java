/*
 * Loads the news feed page by page from the downloadNews endpoint and keeps it in one list held by
 * the singleton. Each download sends the current list size as the offset and appends the returned
 * entries, so repeated calls extend the feed. reset clears the list and loads from the start.
 * Listeners are notified after every reply, even one with no entries.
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

public class GlobalNews extends Listener {

    private static GlobalNews globalNews = null;
    private final _WebInterface webInterface_;
    final GoogleSignInAccount alreadyloggedAccount;
    /**
     * Static, but the constructor replaces it with a fresh list and only the instance methods fill
     * it.
     */
    private static ArrayList<News> newsList;

    /**
     * Returns the same value as size().
     */
    public int getDatalistCount() {
        return newsList.size();
    }

    private GlobalNews(Context context) {
        this.alreadyloggedAccount = GoogleSignIn.getLastSignedInAccount(context);

        newsList = new ArrayList<>();

        webInterface_ = new _WebInterface(context);

        if (this.alreadyloggedAccount != null) {
            downloadNews();
        }

    }

    public News getNews(int position_p) {
        return newsList.get(position_p);
    }

    public int size() {
        return newsList.size();
    }

    public static GlobalNews getInstance(Context context) {
        if (globalNews == null) {
            globalNews = new GlobalNews(context.getApplicationContext());
        }
        return globalNews;
    }

    /**
     * Clearing first makes the following request send offset 0.
     */
    public void reset() {
        newsList.clear();
        downloadNews();
    }

    public void downloadNews() {
        Log.d("Syght", "Download News aufgerufen");
        HashMap<String, String> nameValuePairs = new HashMap<>();

        // E.g. with 20 news loaded the request asks for offset "20", and the reply is added after
        // those 20.
        nameValuePairs.put("offset", String.valueOf(newsList.size()));

        webInterface_.webConnect("downloadNews", nameValuePairs, false, response ->
        {
            JSONArray jaRep = (JSONArray) response;

            for (int i = 0; i < jaRep.length(); i++) {
                // An entry missing any key is skipped with a log line; the other entries are still
                // added.
                try {
                    JSONObject jsonObjectRep = (JSONObject) jaRep.get(i);
                    String newsCreatorOwnerId = jsonObjectRep.getString("newsCreatorOwnerId");
                    String newsCreatorId = jsonObjectRep.getString("newsCreatorId");
                    String newsCreatorName = jsonObjectRep.getString("newsCreatorName");
                    long time = jsonObjectRep.getLong("time");
                    String imgPath = jsonObjectRep.getString("imgPath");
                    String newsType = jsonObjectRep.getString("newsType");
                    String firstView = jsonObjectRep.getString("firstView");
                    News news = new News();
                    news.setCreateName(newsCreatorName);
                    news.setCreatorOwnerId(newsCreatorOwnerId);
                    news.setCreatorId(newsCreatorId);
                    news.setFirstView(firstView);
                    news.setImgPath(imgPath);
                    news.setNewsType(newsType);
                    news.setTime(time);
                    newsList.add(news);
                } catch (JSONException e) {
                    Log.e("Syght", "Download News aufgerufen:" + e);
                }
            }

            notifyListeners();

        });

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
