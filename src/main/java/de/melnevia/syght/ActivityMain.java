/*
 * Runs the app's main screen, a five-tab pager. onCreate checks Google sign-in and flight mode,
 * builds the tabs and their badge views, registers receivers for in-app push broadcasts and
 * finished downloads, then routes the launch intent. The first onStart fetches the Firebase token,
 * and only after it arrives does it log in to the server, check for updates and fetch alert
 * counts. Later push broadcasts fetch the alert counts again. Intents and deep links open a tab, a
 * profile, a map position or an image detail screen. The static activity field lets other code
 * reach the current instance through getInstance.
 */
package de.melnevia.syght;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMain extends AppCompatActivity{
    public ViewPager2 viewPager;
    /**
     * Static, so other classes can reach the tab strip through ActivityMain.tabs; each onCreate
     * replaces it with the new layout's TabLayout.
     */
    public static TabLayout tabs;
    /**
     * Set in onCreate and returned by getInstance; it points at the most recently created
     * instance.
     */
    private static ActivityMain activity;
    /**
     * Makes the notification clearing and the token, login, version and alert sequence in onStart
     * run once per instance, not on every return to the foreground.
     */
    boolean onlyOnce = false;
    /**
     * Null when no Google account is signed in; the onStart token callback reads its name and
     * email fields.
     */
    public GoogleSignInAccount alreadyloggedAccount;
    SectionsPagerAdapter sectionsPagerAdapter;
    GlobalNews globalNews;
    GlobalFriends globalFriends;
    GlobalOffers globalOffers;
    /**
     * Registered in onCreate, because an activity result launcher has to be registered before the
     * activity is started.
     */
    ActivityResultLauncher<String[]> pushPermissionLauncher;
    /**
     * Left as an empty string when the token fetch fails; in that case loginToServer is not
     * called.
     */
    String firebaseToken;
    /**
     * The second tab listener keeps these two fields up to date. Switching from tab 1 to tab 3
     * first sets both to 1 in onTabUnselected, then onTabSelected sets currentTab to 3, leaving
     * lastTab 1 and currentTab 3.
     */
    public int lastTab = 0;
    public int currentTab = 0;
    /**
     * Written by downloadFile and read by downloadReceiver; only the most recently queued download
     * is tracked.
     */
    public long downloadId;
    private _WebInterface webInterface_;
    BroadcastReceiver downloadReceiver;
    BroadcastReceiver pushReceiver;


    @SuppressLint({"MissingPermission", "ResourceAsColor", "CheckResult", "ServiceCast"})
    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the views inflated below
        // use it.
        setTheme(R.style.AppTheme_NoActionBar);
        // SectionsPagerAdapter builds the tab fragments with this activity, so saved fragments and
        // pager state are not restored; a recreated screen builds them anew.
        super.onCreate(null);
        // Published early so getInstance returns this instance while the rest of setup runs.
        ActivityMain.activity = this;
        setContentView(R.layout.activity_main);

        alreadyloggedAccount = GoogleSignIn.getLastSignedInAccount(this);
        // finishAffinity only schedules the finish, so the rest of onCreate still runs on this
        // instance with a null account.
        if (alreadyloggedAccount == null) {
            goToLoginActivity();
            finishAffinity();
        }
        webInterface_ = new _WebInterface(this);
        // In flight mode the toast is shown and the task finished; the Handler, created on the
        // main thread, cancels the toast after 3000 ms.
        if (webInterface_.isAirplaneModeOn()) {
            final Toast	toast = Toast.makeText(getApplicationContext(), "You are in flight mode. The app will be closed.", Toast.LENGTH_SHORT);
            toast.show();
            finishAffinity();
            Handler	handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    toast.cancel();
                }
            },3000);
        }

        // The three global stores receive the application context rather than the activity.
        globalNews = GlobalNews.getInstance(this.getApplicationContext());
        globalFriends = GlobalFriends.getInstance(this.getApplicationContext());
        globalOffers = GlobalOffers.getInstance(this.getApplicationContext());

        sectionsPagerAdapter = new SectionsPagerAdapter(this,this);
        viewPager = findViewById(R.id.viewpager2);
        viewPager.setAdapter(sectionsPagerAdapter);
        // Matches super.onCreate(null): the pager saves no state, so a recreated screen always
        // starts on a fresh adapter.
        viewPager.setSaveEnabled(false);
        // Swiping is off for tab 0, which starts selected; the second listener turns it on for
        // tabs 1 to 4 and off again for tab 0.
        viewPager.setUserInputEnabled(false);
        tabs = findViewById(R.id.tabsHistory);
        // The mediator asks for one text per adapter position, so this array needs one entry per
        // tab; a sixth position would throw ArrayIndexOutOfBoundsException. The visible label
        // comes from each tab's custom view.
        String[] tabTexts = {"", "", "", "", ""};
        new TabLayoutMediator(tabs, viewPager,
                (tab, position) -> tab.setText(tabTexts[position])
        ).attach();
        // Tabs only exist after attach(), so this must follow it. Each tab gets the badge layout
        // with its count hidden and the "2" icon variant. Only tab 0's label is white, because it
        // is selected at start.
        Objects.requireNonNull(tabs.getTabAt(0)).setCustomView(R.layout.notification_badge);
        TextView number = Objects.requireNonNull(tabs.getTabAt(0)).getCustomView().findViewById(R.id.number);
        TextView name = Objects.requireNonNull(tabs.getTabAt(0)).getCustomView().findViewById(R.id.name);
        ImageView drawable = Objects.requireNonNull(tabs.getTabAt(0)).getCustomView().findViewById(R.id.image);
        drawable.setImageResource(R.drawable.world2);
        number.setVisibility(View.GONE);
        name.setText(R.string.titleMapTab);
        name.setTextColor(Color.WHITE);
        Objects.requireNonNull(tabs.getTabAt(1)).setCustomView(R.layout.notification_badge);
        number = Objects.requireNonNull(tabs.getTabAt(1)).getCustomView().findViewById(R.id.number);
        name = Objects.requireNonNull(tabs.getTabAt(1)).getCustomView().findViewById(R.id.name);
        drawable = Objects.requireNonNull(tabs.getTabAt(1)).getCustomView().findViewById(R.id.image);
        drawable.setImageResource(R.drawable.art2);
        number.setVisibility(View.GONE);
        name.setText(R.string.titleFeedTab);
        name.setTextColor(Color.GRAY);
        Objects.requireNonNull(tabs.getTabAt(2)).setCustomView(R.layout.notification_badge);
        number = Objects.requireNonNull(tabs.getTabAt(2)).getCustomView().findViewById(R.id.number);
        name = Objects.requireNonNull(tabs.getTabAt(2)).getCustomView().findViewById(R.id.name);
        drawable = Objects.requireNonNull(tabs.getTabAt(2)).getCustomView().findViewById(R.id.image);
        drawable.setImageResource(R.drawable.user2);
        number.setVisibility(View.GONE);
        name.setText(R.string.titleMeTab);
        name.setTextColor(Color.GRAY);
        Objects.requireNonNull(tabs.getTabAt(3)).setCustomView(R.layout.notification_badge);
        number = Objects.requireNonNull(tabs.getTabAt(3)).getCustomView().findViewById(R.id.number);
        name = Objects.requireNonNull(tabs.getTabAt(3)).getCustomView().findViewById(R.id.name);
        drawable = Objects.requireNonNull(tabs.getTabAt(3)).getCustomView().findViewById(R.id.image);
        drawable.setImageResource(R.drawable.group2);
        number.setVisibility(View.GONE);
        name.setText(R.string.titleFriendsTab);
        name.setTextColor(Color.GRAY);
        Objects.requireNonNull(tabs.getTabAt(4)).setCustomView(R.layout.notification_badge);
        number = Objects.requireNonNull(tabs.getTabAt(4)).getCustomView().findViewById(R.id.number);
        name = Objects.requireNonNull(tabs.getTabAt(4)).getCustomView().findViewById(R.id.name);
        drawable = Objects.requireNonNull(tabs.getTabAt(4)).getCustomView().findViewById(R.id.image);
        drawable.setImageResource(R.drawable.bell2);
        number.setVisibility(View.GONE);
        name.setText(R.string.titleNewsTab);
        name.setTextColor(Color.GRAY);

        // The first listener handles label colours: white for the selected tab, grey for the one
        // being left, whose position is also passed to the adapter's clearAlertNumber.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @SuppressLint("CheckResult")
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                TextView name = Objects.requireNonNull(tab.getCustomView()).findViewById(R.id.name);
                name.setTextColor(Color.WHITE);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                TextView name = Objects.requireNonNull(tab.getCustomView()).findViewById(R.id.name);
                name.setTextColor(Color.GRAY);
                sectionsPagerAdapter.clearAlertNumber(tab.getPosition());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // The second listener swaps each tab's icon between its "4" variant while selected and its
        // "2" variant otherwise, and sets whether swiping is allowed.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                currentTab = tab.getPosition();

                // Get the icon of the tab
                ImageView drawable = Objects.requireNonNull(tab.getCustomView()).findViewById(R.id.image);
                switch (currentTab) {
                    case 0: {
                        drawable.setImageResource(R.drawable.world4);
                        viewPager.setUserInputEnabled(false);
                        break;
                    }
                    case 1: {
                        drawable.setImageResource(R.drawable.art4);
                        viewPager.setUserInputEnabled(true);
                        break;
                    }
                    case 2: {
                        drawable.setImageResource(R.drawable.user4);
                        viewPager.setUserInputEnabled(true);
                        break;
                    }
                    case 3: {
                        drawable.setImageResource(R.drawable.group4);
                        viewPager.setUserInputEnabled(true);
                        break;
                    }
                    case 4: {
                        drawable.setImageResource(R.drawable.bell4);
                        viewPager.setUserInputEnabled(true);
                        break;
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // TabLayout reports the old tab as unselected before the new tab as selected, so
                // currentTab briefly holds the old position until onTabSelected overwrites it.
                lastTab = tab.getPosition();
                currentTab = tab.getPosition();

                // Get the icon of the tab
                ImageView drawable = Objects.requireNonNull(tab.getCustomView()).findViewById(R.id.image);
                switch (currentTab) {
                    case 0: {
                        drawable.setImageResource(R.drawable.world2);
                        break;
                    }
                    case 1: {
                        drawable.setImageResource(R.drawable.art2);
                        break;
                    }
                    case 2: {
                        drawable.setImageResource(R.drawable.user2);
                        break;
                    }
                    case 3: {
                        drawable.setImageResource(R.drawable.group2);
                        break;
                    }
                    case 4: {
                        drawable.setImageResource(R.drawable.bell2);
                        break;
                    }
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        //set the icon for the initially selected tab
        drawable = Objects.requireNonNull(tabs.getTabAt(0)).getCustomView().findViewById(R.id.image);
        // Tab 0 was selected during attach(), before these listeners existed, so its selected icon
        // is set by hand here.
        drawable.setImageResource(R.drawable.world4);
        // Custom action for push broadcasts. With RECEIVER_NOT_EXPORTED, only broadcasts sent from
        // this app's own package reach the receiver.
        IntentFilter filter = new IntentFilter("de.melnevia.syght");

        pushReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver expects a "push" extra: requireNonNull throws a
                // NullPointerException when the extra is absent, and any value other than "true"
                // is ignored.
                if (Objects.requireNonNull(intent.getStringExtra("push")).equals("true")) {
                    Log.d("Syght", "ActivityMain - pushReceiver - received push");
                    if (alreadyloggedAccount != null) {
                        // If getting or playing the ringtone throws, checkAlerts is skipped; the
                        // exception is logged, not rethrown.
                        try {
                            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                            r.play();
                            checkAlerts();
                        } catch (Exception ex){
                            Log.e("Syght","ActivityMain - pushReceiver - Error "+ex);
                            ex.printStackTrace(System.out);
                        }
                    }

                }
            }
        };

        // Context.RECEIVER_NOT_EXPORTED is an API 33 constant, which is why onCreate carries
        // @RequiresApi(TIRAMISU).
        registerReceiver(pushReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        lastTab = 0;
        currentTab = 0;
        // Tab 0 is already selected, so this fires onTabReselected, which does nothing, and both
        // selection listeners stay quiet.
        setPage(0);


        // Looks up the finished download by downloadId and shows a toast only when its status is
        // STATUS_SUCCESSFUL. The cursor is closed whether or not it has a row.
        downloadReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    Cursor c = Objects.requireNonNull((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).query(query);
                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                            Toast.makeText(ActivityMain.this, "Downloading complete...", Toast.LENGTH_SHORT).show();
                        }
                    }
                    c.close();
                }

            }
        };
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_NOT_EXPORTED);
        // Runs only after the adapter exists, since the routed actions call into
        // sectionsPagerAdapter.
        handleIntent(getIntent());

        pushPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                isGranted -> isGranted.containsValue(false));
        // Called after the launcher is registered, because requestPush may launch it.
        requestPush();
    }

    @Override
    protected void onDestroy() {
        // Always call the superclass
        super.onDestroy();

        // Both receivers are set in onCreate, so they are unregistered together.
        if (pushReceiver != null && downloadReceiver != null) {
            this.unregisterReceiver(pushReceiver);
            this.unregisterReceiver(downloadReceiver);
        }
    }


    /**
     * Routes an intent by its "action" extra; an intent without that extra, or with an unknown
     * value, does nothing.
     */
    protected void handleIntent(Intent intent) {
        if (intent != null && intent.getStringExtra("action") != null) {
            switch (Objects.requireNonNull(intent.getStringExtra("action"))) {
                case "gotoUserProfile": {
                    sectionsPagerAdapter.gotoProfile(intent.getStringExtra("viewId"));
                    break;
                }
                case "gotoUserList": {
                    setPage(3);
                    break;
                }
                case "gotoMap": {
                    // Builds the map target from extras. Missing numbers default to 0 and "liked"
                    // to false, so an intent without coordinates points at longitude 0, latitude
                    // 0.
                    ImageItem selectedImage = new ImageItem(getBaseContext(), intent.getStringExtra("vid"),
                            intent.getDoubleExtra("longitude", 0), intent.getDoubleExtra("latitude", 0),
                            intent.getStringExtra("imgPath"), intent.getStringExtra("description"),
                            intent.getLongExtra("time", 0), intent.getStringExtra("userName"),
                            intent.getLongExtra("comments", 0), intent.getLongExtra("views", 0),
                            intent.getLongExtra("likes", 0), intent.getBooleanExtra("liked", false));
                    if (sectionsPagerAdapter != null)
                        this.sectionsPagerAdapter.gotoMap(selectedImage);
                    break;
                }
                // Only for a signed-in account: finishes the task, starts a fresh ActivityMain,
                // then System.exit(0) ends the process.
                case "restart": {
                    alreadyloggedAccount = GoogleSignIn.getLastSignedInAccount(this);
                    if (alreadyloggedAccount != null) {
                        Intent restartIntent = new Intent(this, ActivityMain.class);
                        finishAffinity();
                        startActivity(restartIntent);
                        System.exit(0);
                    }
                }
            }
        }
    }

    /**
     * Launches the permission request only when POST_NOTIFICATIONS is not yet granted; otherwise
     * it just logs.
     */
    public void requestPush() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            pushPermissionLauncher.launch(
                    new String[]{Manifest.permission.POST_NOTIFICATIONS});
            Log.i("Syght", "Push Permissions angefragt");
        } else {
            Log.i("Syght", "Push Permissions erlaubt");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes before handleIntent so that the next onStart's getIntent sees this
        // intent's deep link, not the old one.
        setIntent(intent);
        handleIntent(intent);
    }


    /**
     * Selection is posted through runOnUiThread, so it is safe to call from callback threads; on
     * the main thread it runs at once. Selecting fires both tab listeners. The page must be 0 to
     * 4, otherwise getTabAt returns null and requireNonNull throws.
     */
    public void setPage(int page) {
        runOnUiThread(() -> Objects.requireNonNull(tabs.getTabAt(page)).select());
    }

    private void goToLoginActivity()
    {
        Intent loginIntent = new Intent(this, ActivityLogin.class);
        startActivity(loginIntent);
    }

    private void goToSettingsActivity()
    {
        Intent settingsIntent = new Intent(this, ActivitySettings.class);
        startActivity(settingsIntent);
    }

    /**
     * Any menu item opens the settings screen before the default handling runs.
     */
    @SuppressLint("ResourceType")
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        goToSettingsActivity();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (onlyOnce == false) {
            onlyOnce = true;

            NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Clears every notification this app is showing the first time the screen starts.
            Objects.requireNonNull(manager).cancelAll();

            // get FirebaseID for Push
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                            // On failure none of login, version check or alert fetch runs for this
                            // instance, because onlyOnce is already true.
                            if (!task.isSuccessful()) {
                                firebaseToken = "";
                                return;
                            }
                            // Get new FCM registration token
                            firebaseToken = task.getResult();
                            // Java string concatenation turns a null given or family name into the
                            // text "null" in the name sent to the server.
                            loginToServer(alreadyloggedAccount.getGivenName() + " " + alreadyloggedAccount.getFamilyName(), alreadyloggedAccount.getEmail(), firebaseToken);
                            checkVersion();
                            checkAlerts();
                        }
                    });
        }
        // The data string is handled and then action and data are cleared, so a later onStart with
        // the same intent does not open the link again.
        if (this.getIntent() != null) {
            checkAppLinks(this.getIntent().getDataString());
            this.getIntent().setAction(null);
            this.getIntent().setData(null);

        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Die Upload-Warteschlange fragt ihre Permissions über diese Activity an (_Constants.REQUEST_UPLOAD_CODE)
        GlobalUploadImageQueue.getInstance(this).onRequestPermissionsResult(requestCode, grantResults);
    }

    /**
     * Returns null until the first onCreate has run.
     */
    public static ActivityMain getInstance() {
        return ActivityMain.activity;
    }

    public void checkAppLinks (String path) {
        //this is only needed for user profile and images

        if (path == null) return;
        Log.i ("Syght", "Deep link clicked "+path);
        HashMap<String, String> extractedValues = new HashMap<>();
        String[] linkParts = path.split("\\?");
        List<String> extracted;
        // Both links carry their hash in the query, so a link without one opens nothing.
        if (linkParts.length < 2) return;

        // indexOf must be greater than 0, so a path that starts with "profile" or "image" at
        // position 0 matches neither. A path containing both words takes the profile branch.
        if (linkParts[0].indexOf("profile") > 0) {
            extracted = Arrays.asList(linkParts[1].split("&"));
            for (int i = 0; i < extracted.size(); i++) {
                // Splitting on every "=" keeps only the text between the first and second "=" as
                // the value, so "k=a=b" stores a.
                String[] pair = extracted.get(i).split("=");
                extractedValues.put(pair[0], pair.length > 1 ? pair[1] : "");
            }
            // When the query has no userHash key this passes null on to loadUserByHash.
            String link = extractedValues.get("userHash");
            loadUserByHash (link);
        } else if (linkParts[0].indexOf("image") > 0) {
            extracted = Arrays.asList(linkParts[1].split("&"));
            for (int i = 0; i < extracted.size(); i++) {
                String[] pair = extracted.get(i).split("=");
                extractedValues.put(pair[0], pair.length > 1 ? pair[1] : "");
            }
            String link = extractedValues.get("imgHash");
            loadImageByHash (link);
        }
    }

    /**
     * Asks the server to turn a profile hash into a user id and opens that profile through the
     * adapter. A reply without "userId" is logged and nothing opens.
     */
    private void loadUserByHash (String hash) {
        Log.d("Syght", "Download User Hash aufgerufen");
        HashMap<String,String> params = new HashMap<>();
        params.put("userHash", hash);
        webInterface_.webConnect("downloadUserHash", params, true, object -> {
            JSONObject json = (JSONObject) object;
            try
            {
                String userId = json.getString("userId");
                sectionsPagerAdapter.gotoProfile(userId);


            } catch (JSONException e)
            {
                Log.e("Syght", "downloadFriends aufgerufen:"+e);
                e.printStackTrace(System.out);
            }
        });
    }

    /**
     * Asks the server to turn an image hash into its path and owner, then opens
     * ActivityViewImageDetail with them as the "url" and "viewId" extras.
     */
    private void loadImageByHash (String hash) {
        Log.d("Syght", "Download Image Hash aufgerufen");
        HashMap<String,String> params = new HashMap<>();
        params.put("imgHash", hash);
        webInterface_.webConnect("downloadImageHash", params, true, object -> {
            JSONObject json = (JSONObject) object;
            try
            {
                String imgPath = json.getString("imgpath");
                String ownerId = json.getString("ownerId");
                Intent intent = new Intent(this, ActivityViewImageDetail.class);
                intent.putExtra("url",imgPath);
                intent.putExtra("viewId",ownerId);
                startActivity(intent);

            } catch (JSONException e)
            {
                Log.e("Syght", "downloadFriends aufgerufen:"+e);
                e.printStackTrace(System.out);
            }
        });
    }

    /**
     * Asks the server whether an update exists. A reply that is not the expected JSON is ignored.
     */
    public void checkVersion() {
        HashMap<String,String> params = new HashMap<>();
        webInterface_.webConnect("checkVersion", params, true, object -> {
            try
            {
                JSONObject json = (JSONObject) object;
                boolean updatePossible = json.getBoolean("updatePossible");
                String url = json.getString("url");
                if (!url.startsWith("http://") && !url.startsWith("https://"))
                    url = "https://" + url;

                boolean forceUpdate = json.getBoolean("forceUpdate");
                if (updatePossible) {
                    String finalLink = url;
                    //code need for main thread
                    runOnUiThread(() -> {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage("New version of Syght has been released. Do you want to update?");
                        builder.setTitle("Update available");
                        builder.setPositiveButton("OK", (dialog, which) -> {
                            Toast.makeText(this, "Downloading new version...", Toast.LENGTH_SHORT).show();
                            downloadFile(finalLink);
                        });
                        // With forceUpdate the dialog cannot be dismissed by back or by tapping
                        // outside; OK is its only button, and it starts the download.
                        builder.setCancelable(!forceUpdate);
                        AlertDialog alert = builder.create();
                        alert.show();
                    });

                }
            } catch (JSONException e)
            {
                //Result was not JSON, nothing to do
            }
        });
    }

    /**
     * Fetches the unread user and news counts and passes both to the adapter's badges. A positive
     * user count reloads friends and offers, and a positive news count resets the news store. A
     * reply missing either count is logged and changes nothing.
     */
    public void checkAlerts () {
        HashMap<String,String> params = new HashMap<>();
        webInterface_.webConnect("downloadAlerts", params, true, object -> {
            try {
                JSONObject json = (JSONObject) object;
                int countUserNew = json.getInt("countUserAlerts");
                int countNewsNew = json.getInt("countNewsAlerts");
                sectionsPagerAdapter.setCountAlerts(countNewsNew, countUserNew);
                if (globalFriends != null) {
                    if (countUserNew > 0) {
                        Log.d("Syght", "ActivityMain - check Alerts - trigger downloadUser");
                        globalFriends.downloadFriends();
                        globalOffers.downloadOffers();
                    }
                }
                if (globalNews != null) {
                    if (countNewsNew > 0) {
                        Log.d("Syght", "ActivityMain - check Alerts - trigger downloadUser");
                        globalNews.reset();
                    }
                }
            } catch (JSONException e) {
                Log.e("Syght", "ActivityMain - checkAlert - Exception "+e);
            }
        });

    }

    private void downloadFile(String url) {
        // Create download request
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);

        // Set download destination
        String filename = url.substring(url.lastIndexOf('/') + 1);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

        // Show notification during and after download
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        // Initialize DownloadManager and start download
        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // Stored so downloadReceiver can match the completion broadcast to this request; a second
        // call replaces the id.
        downloadId = Objects.requireNonNull(downloadManager).enqueue(request);
    }

    /**
     * Sends the display name, email and Firebase token with the uploadUser call; the reply is not
     * used.
     */
    public void loginToServer (String name, String email, String firebaseToken) {
        HashMap<String,String> params = new HashMap<>();
        params.put("userName",name);
        params.put("email",email);
        params.put("firebaseId",firebaseToken);
        webInterface_.webConnect("uploadUser", params, true, object -> {
            //nothing to do here
        });
    }

}
