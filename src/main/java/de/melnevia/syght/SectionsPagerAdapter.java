/*
 * Supplies the five pages of the main pager and handles moves between them. The fragments are
 * built once in the constructor and handed out by position: 0 map, 1 feed, 2 profile, 3 user, 4
 * news. Tab indices used for badges and labels follow the same order. Navigation methods switch
 * the shown profile through the shared GlobalVisibleProfile before changing the page, and most
 * view updates are posted to the Activity's UI thread.
 */
package de.melnevia.syght;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.Objects;

public class SectionsPagerAdapter extends FragmentStateAdapter
{
    public final  ActivityMain activityMain;
    public final GlobalFriends globalFriends;
    public final GlobalOffers globalOffers;
    private final GlobalVisibleProfile globalVisibleProfile;

    public final FragmentMap map;
    private final FragmentFeed history;
    private final FragmentProfile ownProfile;
    private final FragmentUser user;
    private final FragmentNews news;

    public SectionsPagerAdapter(Context context, ActivityMain activityMain)
    {
        super(activityMain);

        this.activityMain = activityMain;
        globalFriends = GlobalFriends.getInstance(context);
        globalOffers = GlobalOffers.getInstance(context);
        globalVisibleProfile = GlobalVisibleProfile.getInstance(context);

        // Fragmente
        map = new FragmentMap(context,this);
        history = new FragmentFeed(context,this);
        ownProfile = new FragmentProfile(context, this);
        user = new FragmentUser(context,this);
        news = new FragmentNews(context);
    }

    public void gotoMap(ImageItem imageItem) {

        Log.i("Syght", "gotoMap" + imageItem.getImagePath());

        // The page change and the map positioning run together on the UI thread, page first.
        activityMain.runOnUiThread(() -> {
            // Wechsle zur Map
            activityMain.setPage(0);
            if(map != null) {
                // Setze Position der Karte
                map.setPosition(imageItem);
            }
        });
    }

    public void setProfileNameTab(String name) {
        activityMain.runOnUiThread(() -> {
            if(ActivityMain.tabs != null) {
                // Only a missing tab bar is tolerated; a missing tab or custom view at index 2
                // throws NullPointerException from requireNonNull.
                TextView tv = Objects.requireNonNull(Objects.requireNonNull(ActivityMain.tabs.getTabAt(2)).getCustomView()).findViewById(R.id.name);
                tv.setText(name);
            }
        });
    }

    public void gotoProfile(String vid) {
        // lastTab is set to 2 only when the profile tab is already showing, and before the new
        // profile is loaded.
        if(activityMain.currentTab == 2)
            activityMain.lastTab = 2;

        globalVisibleProfile.updateVisibleProfile(vid);
        // Wechsle zum Profil
        activityMain.setPage(2);
    }

    public void gotoMeProfile(String myVid, Boolean followProfile) {

        // The own profile is reloaded at once; the page change and the label reset wait for the UI
        // thread.
        globalVisibleProfile.updateVisibleProfile(myVid);


        activityMain.runOnUiThread(() -> {

            // Setze Page zurück
            if(activityMain.lastTab == 1 || activityMain.lastTab == 3) {
                // The pager goes back only when the last tab was the feed or the user page.
                activityMain.setPage(activityMain.lastTab);
            }

            // Applied after the return step, so with followProfile set the profile page ends up
            // showing.
            if(followProfile) {
                activityMain.setPage(2);
            }

            if(ActivityMain.tabs != null) {
                TextView tv = Objects.requireNonNull(Objects.requireNonNull(ActivityMain.tabs.getTabAt(2)).getCustomView()).findViewById(R.id.name);
                tv.setText(R.string.ProfileME);
            }
        });


    }

    public FragmentProfile getOwnProfile() {
        return ownProfile;
    }


    /**
     * Touches views directly instead of posting to the UI thread, so callers must already be on
     * it. Setting 0 and hiding the badge clears it for the given tab.
     */
    public void clearAlertNumber(int index) {
        // Setze Zähler wieder auf 0
        if(ActivityMain.tabs != null) {
            TextView notificationUser = Objects.requireNonNull(Objects.requireNonNull(ActivityMain.tabs.getTabAt(index)).getCustomView()).findViewById(R.id.number);
            if(notificationUser != null) {
                notificationUser.setText(String.valueOf(0));
                notificationUser.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The two badges are updated in separate UI-thread posts, and each is hidden at zero and shown
     * otherwise. For example, count_news 3 shows "3" on the news tab.
     */
    public void setCountAlerts(int count_news, int count_total) {

        activityMain.runOnUiThread(() -> {
            // Zähler des News-Tabs

            if(ActivityMain.tabs != null) {
                TextView notificationNews = Objects.requireNonNull(Objects.requireNonNull(ActivityMain.tabs.getTabAt(4)).getCustomView()).findViewById(R.id.number);
                if(notificationNews != null) {
                    notificationNews.setText(String.valueOf(count_news));
                    if(count_news == 0)
                        notificationNews.setVisibility(View.GONE);
                    else
                        notificationNews.setVisibility(View.VISIBLE);
                }

            }
        });


        activityMain.runOnUiThread(() -> {
            // Zähler des User-Tabs

            if(ActivityMain.tabs == null)
                return;
            TextView notificationUser = Objects.requireNonNull(Objects.requireNonNull(ActivityMain.tabs.getTabAt(3)).getCustomView()).findViewById(R.id.number);
            if(notificationUser != null) {
                notificationUser.setText(String.valueOf(count_total));
                if(count_total == 0)
                    notificationUser.setVisibility(View.GONE);
                else
                    notificationUser.setVisibility(View.VISIBLE);
            }
        });


    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // The same pre-built instance is returned for a position each time; positions outside 0 to
        // 4 throw.
        switch(position) {
            case 0:
                return map;
            case 1:
                return history;
            case 2:
                return ownProfile;
            case 3:
                return user;
            case 4:
                return news;
        }
        
        throw new IllegalArgumentException( "unexpected position: " + position);
    }

    @Override
    public int getItemCount() {
        // Must match the cases in createFragment.
        return 5;
    }
}
