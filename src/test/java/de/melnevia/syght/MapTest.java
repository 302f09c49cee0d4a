/*
 * Robolectric tests of FragmentMap in the main screen, with Geocoder shadowed by Places so place
 * searches return a fixed list. Helpers register friendships, simulate GPS fixes and read the
 * private ClusterManager. They also find a single image's marker and read the "shown/total"
 * counter. The tests cover photo markers, info window and cluster taps, zoom, map types, GPS and
 * search controls, and the friend toggles in the bottom sheet. They also cover a fix that comes
 * before the map is ready and a friendship that ends. Each test first waits for the map's view and
 * GoogleMap, through openMap or mapOf.
 */
package de.melnevia.syght;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.maps.android.clustering.ClusterManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Installs the Places shadow for every test in this class.
 */
@Config(shadows = MapTest.Places.class)
public class MapTest extends AppTest {

    /** Geocoder answering every look-up with the places a test sets. */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * Starts empty; a test assigns it before it searches.
         */
        static List<Address> found = List.of();

        @Implementation
        protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener listener) {
            // Answers at once on the caller's thread, so the search result is there after one
            // idle.
            listener.onGeocode(found);
        }

        @Implementation
        protected void getFromLocation(double lat, double lng, int max, Geocoder.GeocodeListener listener) {
            listener.onGeocode(found);
        }
    }

    static Address place(String name, double lat, double lon) {
        // The name is used as both feature name and locality.
        Address a = new Address(Locale.GERMANY);
        a.setFeatureName(name);
        a.setLocality(name);
        a.setLatitude(lat);
        a.setLongitude(lon);
        return a;
    }

    static void fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // The fix carries the current time, and idle lets the location listeners run before the
        // caller checks the camera.
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        idle();
    }

    static void befriend(String me, String other, String otherName) throws Exception {
        // Both users are registered, the other user sends a request and the signed-in user accepts
        // it.
        call(me, "uploadUser", "userName", "Ada Lovelace", "email", "ada@example.org", "firebaseId", "t");
        call(other, "uploadUser", "userName", otherName, "email", other + "@example.org", "firebaseId", "t");
        call(other, "uploadUserRequest", "friendId", me, "action", "request");
        call(me, "uploadUserRequest", "friendId", other, "action", "accept");
    }

    @SuppressWarnings("unchecked")
    static ClusterManager<ImageItem> clusters(FragmentMap map) throws Exception {
        // The cluster manager is a private field, read by reflection.
        Field f = FragmentMap.class.getDeclaredField("mClusterManager");
        f.setAccessible(true);
        return (ClusterManager<ImageItem>) f.get(map);
    }

    static String shown(FragmentMap map) {
        return ((TextView) map.requireView().findViewById(R.id.visiblePics)).getText().toString();
    }

    static Marker markerOf(FragmentMap map, String imgpath) throws Exception {
        // Walks the single-item markers only; images merged into a cluster have no marker here and
        // give null.
        for (Marker m : clusters(map).getMarkerCollection().getMarkers())
            if (map.markerClusterRenderer.getClusterItem(m).getImagePath().equals(imgpath)) return m;
        return null;
    }

    static View window(ViewGroup mapView) {
        // The info window is taken to be the map view's last child.
        return mapView.getChildAt(mapView.getChildCount() - 1);
    }

    static void opensDetail(Intent intent, String imgpath, String owner) {
        assertEquals(ActivityViewImageDetail.class.getName(), intent.getComponent().getClassName());
        assertEquals(imgpath, intent.getStringExtra("url"));
        assertEquals(owner, intent.getStringExtra("viewId"));
    }

    /** Opens the map once the friends are loaded: map downloads sent before and after may answer in either order. */
    FragmentMap openMap(int friends) {
        GlobalFriends f = GlobalFriends.getInstance(RuntimeEnvironment.getApplication());
        // Waits for the expected friend count before starting the main screen.
        waitUntil("friends", () -> f.getUser().size() == friends);
        return mapOf(startMain());
    }

    static FragmentMap mapOf(ActivityMain main) {
        FragmentMap map = main.sectionsPagerAdapter.map;
        // The fragment's view and its GoogleMap must both exist before tests touch the map.
        waitUntil("map", () -> map.getView() != null && map.maps != null);
        return map;
    }

    // Map tab and cluster images: own and friend's photos as markers, counter, info window -> detail, cluster -> its images -> detail.
    @Test
    public void mapShowsOwnAndFriendsPhotos() throws Exception {
        String me = signIn("Ada", "Lovelace", "ada@example.org");
        befriend(me, "42", "Bob Builder");
        String mine = uploadPicture(me, 8.5, 47.3, 1700000000L, "#Zurich");
        String ny1 = uploadPicture("42", -74.0, 40.7, 1700000100L, "#NY");
        String ny2 = uploadPicture(me, -74.01, 40.71, 1700000200L, "#NY2");
        FragmentMap map = openMap(1);
        // Counts are one own photo in Zurich, Bob's NY photo and the own NY2 photo, so 3 shown out
        // of 3.
        waitUntil("3/3", () -> shown(map).equals("3/3"));

        // The Zurich photo stands alone and has its own marker; the two New York photos, 0.01
        // degrees apart, form the cluster tapped below.
        map.maps.performMarkerClick(markerOf(map, mine));
        ViewGroup mapView = (ViewGroup) map.getChildFragmentManager().findFragmentById(R.id.frg).requireView();
        assertEquals("#Zurich", ((TextView) window(mapView).findViewById(R.id.itemAddressTextView)).getText().toString());
        waitUntil("thumbnail", () -> ((ImageView) window(mapView).findViewById(R.id.imageView)).getDrawable() != null);
        window(mapView).performClick();
        opensDetail(shadowOf(map.requireActivity()).getNextStartedActivity(), mine, me);

        map.maps.performMarkerClick(clusters(map).getClusterMarkerCollection().getMarkers().iterator().next());
        Intent history = shadowOf(map.requireActivity()).getNextStartedActivity();
        assertEquals(ActivityViewImagesHistory.class.getName(), history.getComponent().getClassName());
        // The cluster's images are listed newest first: ny2 (1700000200) before ny1 (1700000100).
        assertEquals(List.of(ny2, ny1), history.getStringArrayListExtra("url"));

        // The cluster's images; tap -> image detail.
        ActivityViewImagesHistory images = Robolectric.buildActivity(ActivityViewImagesHistory.class, history).setup().get();
        ListView list = images.findViewById(R.id.list);
        waitUntil("cluster images", () -> list.getChildCount() == 2
                && ((ImageView) list.getChildAt(1).findViewById(R.id.imageView)).getDrawable() != null);
        // Row 1 is ny1, Bob's photo, so the detail opens with owner "42".
        list.getChildAt(1).findViewById(R.id.imageView).performClick();
        opensDetail(shadowOf(images).getNextStartedActivity(), ny1, "42");

        // A row whose image failed to load shows the next image bound to it.
        history.putStringArrayListExtra("url", new ArrayList<>(List.of(ny2, "deleted.jpg")));
        ListView withDeleted = Robolectric.buildActivity(ActivityViewImagesHistory.class, history).setup().get().findViewById(R.id.list);
        waitUntil("failed image hidden", () -> withDeleted.getChildCount() == 2
                && withDeleted.getChildAt(1).findViewById(R.id.imageView).getVisibility() == View.GONE);
        // Binds position 0 into row 1's reused view; the image comes back visible, so the failed
        // row's hidden state does not stick.
        withDeleted.getAdapter().getView(0, withDeleted.getChildAt(1), withDeleted);
        assertEquals(View.VISIBLE, withDeleted.getChildAt(1).findViewById(R.id.imageView).getVisibility());
    }

    // Map rule: a location fix that comes before the map is ready sets the zoom slider only.
    @Test
    public void fixBeforeMapIsReady() throws Exception {
        signIn("Ada", "Lovelace", "ada@example.org");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(52.52);
        l.setLongitude(13.40);
        // Only create runs so the lifecycle callback is registered before the map's view exists.
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).create();
        ActivityMain main = controller.get();
        FragmentMap map = main.sectionsPagerAdapter.map;
        main.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, Bundle state) {
                // Delivers the fix when the fragment's view is created but its GoogleMap is still
                // null.
                if (f == map && map.maps == null) map.onLocationChanged(l);
            }
        }, false);
        controller.start().postCreate(null).resume().visible();
        // Progress 14 shows the early fix set the slider; mapOf then checks that the map still
        // becomes ready.
        assertEquals(14, ((SeekBar) map.requireView().findViewById(R.id.zoom)).getProgress());
        mapOf(main);
    }

    // Map tab: zoom slider, map types, GPS button, place search, camera button.
    @Test
    public void mapControls() throws Exception {
        signIn("Ada", "Lovelace", "ada@example.org");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        FragmentMap map = openMap(0);
        View root = map.requireView();
        SeekBar zoom = root.findViewById(R.id.zoom);
        fix(52.52, 13.40);
        assertEquals(new LatLng(52.52, 13.40), map.maps.getCameraPosition().target);

        // The slider's progress is the camera's zoom level: 10 gives zoom 10.
        zoom.setProgress(10);
        idle();
        assertEquals(10f, map.maps.getCameraPosition().zoom, 0f);
        root.findViewById(R.id.styleNormal).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.maps.getMapType());
        root.findViewById(R.id.styleHybrid).performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.maps.getMapType());

        // The geocoder will answer with Bern for any search.
        Places.found = List.of(place("Bern", 46.95, 7.45));
        EditText search = root.findViewById(com.google.android.libraries.places.R.id.places_autocomplete_search_input);
        search.setText("Bern");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        assertEquals(new LatLng(46.95, 7.45), map.maps.getCameraPosition().target);
        // A found place moves the camera to zoom 17 and the slider follows.
        assertEquals(17f, map.maps.getCameraPosition().zoom, 0f);
        assertEquals(17, zoom.getProgress());

        // After the GPS button, the next fix moves both the camera and the location marker.
        root.findViewById(R.id.gpsLocation).performClick();
        fix(48.14, 11.58);
        assertEquals(new LatLng(48.14, 11.58), map.maps.getCameraPosition().target);
        assertEquals(new LatLng(48.14, 11.58), map.locationMarker.getPosition());

        root.findViewById(R.id.openCamera).performClick();
        assertEquals(ActivityCamera.class.getName(), shadowOf(map.requireActivity()).getNextStartedActivity().getComponent().getClassName());
    }

    // Map rule: own photos always shown, friends' per toggle in the bottom sheet; "shown/total" and Hide/Show all follow.
    @Test
    public void friendVisibilityRules() throws Exception {
        String me = signIn("Ada", "Lovelace", "ada@example.org");
        befriend(me, "42", "Bob Builder");
        befriend(me, "43", "Cy Cat");
        String mine = uploadPicture(me, 8.5, 47.3, 1700000000L, "#Zurich");
        uploadPicture("42", -74.0, 40.7, 1700000100L, "#NY");
        uploadPicture("43", 139.7, 35.7, 1700000200L, "#Tokyo");
        FragmentMap map = openMap(2);
        // Counts are one own photo and one each from Bob and Cy.
        waitUntil("3/3", () -> shown(map).equals("3/3"));
        map.requireView().findViewById(R.id.imageViewBottomSheet).performClick();
        idle();
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(map.requireView().findViewById(R.id.bottom_sheet)).getState());
        ListView list = map.requireView().findViewById(R.id.list);
        TextView all = map.requireView().findViewById(R.id.textView6);
        assertEquals(2, list.getAdapter().getCount());
        // Builds the row through the adapter instead of reading it from the screen.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Bob Builder", ((TextView) row.findViewById(R.id.title)).getText().toString());

        // Hiding Bob leaves Cy's and the own photo, 2 of 3; the label reads "Hide all" while any
        // friend is still shown.
        list.performItemClick(row, 0, 0);
        assertEquals("2/3", shown(map));
        assertEquals("Hide all friends", all.getText().toString());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals("1/3", shown(map));
        assertEquals("Show all friends", all.getText().toString());
        // With both friends hidden, only the own photo's marker remains.
        assertEquals(1, clusters(map).getMarkerCollection().getMarkers().size());

        // "Show all" shows every friend again and the label flips; a second click hides them all,
        // while the own photo stays.
        all.performClick();
        assertEquals("3/3", shown(map));
        assertEquals("Hide all friends", all.getText().toString());
        all.performClick();
        assertEquals("1/3", shown(map));
        assertEquals("Show all friends", all.getText().toString());
        assertNotNull(markerOf(map, mine));
    }

    // Map rule: an ended friendship takes the friend's photos off the map, also when none are left.
    @Test
    public void endedFriendshipLeavesMap() throws Exception {
        String me = signIn("Ada", "Lovelace", "ada@example.org");
        befriend(me, "42", "Bob Builder");
        uploadPicture("42", -74.0, 40.7, 1700000100L, "#NY");
        FragmentMap map = openMap(1);
        waitUntil("1/1", () -> shown(map).equals("1/1"));
        map.globalFriends.uploadUser("42", "delete"); // as the friend's profile does
        // The total drops as well, from 1/1 to 0/0, and no marker is left.
        waitUntil("0/0", () -> shown(map).equals("0/0"));
        assertEquals(0, clusters(map).getMarkerCollection().getMarkers().size());
    }
}
