/*
 * Shows shared images as clustered markers on a Google map and lets the user upload a picked
 * photo, placed either from its EXIF coordinates or by tapping the map. onCreateView inflates the
 * layout, registers the permission and picker launchers, wires the buttons, and builds the map
 * asynchronously with a ClusterManager and CustomClusterRenderer. updateMarker then fills the
 * clusters from GlobalMapData, filtered by the signed-in account and each friend's visibility
 * flag. The fields setUserMarker, userLat, userLon and userMarker form a placement mode shared by
 * the upload button, the map click listener and the GPS and camera buttons. onDataChanged, called
 * by the map data and upload queue singletons, refreshes the friend list, markers and
 * pending-upload counter on the UI thread.
 */
package de.melnevia.syght;

import static android.content.ContentValues.TAG;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

/**
 * Acts as LocationListener for the updates registered in requestGPS and as DataChangedNotifier for
 * the shared map data and upload queue singletons.
 */
public class FragmentMap extends Fragment implements LocationListener, DataChangedNotifier {
    /**
     * Stays null until the getMapAsync callback assigns it; the seek bar listener, setPosition and
     * onLocationChanged check it before use.
     */
    GoogleMap maps = null;
    private LocationManager locationManager;
    final Context ctx;
    /**
     * Set by the GPS button so the next fix moves the camera; cleared by setPosition and after
     * that camera move.
     */
    boolean gotoCurrentLocation = false;
    /**
     * Created on the first camera move to a fix and only repositioned after that.
     */
    Marker locationMarker;
    ViewAdapterUserOnMap adapter;
    TextView showAllNoText;
    ImageView showAllNo;
    private BottomSheetBehavior<LinearLayout> bottomSheet;
    public FloatingActionButton uploadItem;
    /**
     * Markers hidden while the user places the photo pin and shown again when placement mode ends;
     * the list is created empty in onCreate.
     */
    public ArrayList<Marker> markers;
    /**
     * Placement pin, added hidden at 0,0 once the map is ready and moved by map taps in placement
     * mode.
     */
    public Marker userMarker;
    public Uri imageUri;
    /**
     * Coordinates chosen by tapping the map in placement mode; 0.0 means none chosen yet, and the
     * upload button only proceeds when both values are nonzero.
     */
    public double userLat;
    public double userLon;
    /**
     * True while a photo without GPS EXIF data waits for the user to tap where it was taken.
     */
    public boolean setUserMarker = false;
    private ListView list;
    private ClusterManager<ImageItem> mClusterManager;
    CustomClusterRenderer markerClusterRenderer;
    SeekBar.OnSeekBarChangeListener seekBarListener;
    SeekBar zoom;
    GoogleSignInAccount alreadyloggedAccount;
    ActivityResultLauncher<String[]> readPermissionLauncher;
    ActivityResultLauncher<String[]> gpsPermissionLauncher;
    ActivityResultLauncher<Intent> pickPhotoResultLauncher;
    /**
     * Stays true until the first camera move, the first handled fix, or a replayed setPosition;
     * while it is true, the first fix centres the map.
     */
    Boolean init = true;
    /**
     * Item passed to setPosition before the map finished loading; the map-loaded callback replays
     * it and then clears it.
     */
    ImageItem position_ = null;

    /**
     * Shared singletons taken from the constructor's context; this fragment registers as a
     * listener on the map data and the upload queue.
     */
    final GlobalFriends globalFriends;
    final GlobalMapData globalMapData;
    final GlobalUploadImageQueue globalImageQueue;
    TextView counterItems;
    Animation fadeIn;
    private View rootView;
    public final SectionsPagerAdapter sectionsPagerAdapter_;

    /**
     * Keeps the given context for the fragment's whole life and registers with both singletons at
     * once, so onDataChanged can arrive before any view exists; onDataChanged therefore checks
     * list and mClusterManager for null.
     */
    public FragmentMap(Context ctx, SectionsPagerAdapter sectionsPagerAdapter) {
        super();
        // remember context
        this.ctx = ctx;
        sectionsPagerAdapter_ = sectionsPagerAdapter;

        globalFriends = GlobalFriends.getInstance(ctx);
        globalMapData = GlobalMapData.getInstance(ctx);
        globalImageQueue = GlobalUploadImageQueue.getInstance(ctx);

        globalMapData.addListener(this);
        globalImageQueue.addListener(this);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so the list exists before any button handler iterates
        // it.
        markers = new ArrayList<Marker>();
    }

    @Override
    public void onDestroyView () {
        // Matches the addListener calls in the constructor and onCreateView.
        globalMapData.removeListener(this);
        globalImageQueue.removeListener(this);
        // onCreateView asks for a fix again.
        if (locationManager != null)
            locationManager.removeUpdates(this);

        super.onDestroyView();
    }

    @SuppressLint({"MissingInflatedId", "SetTextI18n"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Kept as a field because updateMarker and the bottom sheet slide callback look views up
        // from it later.
        rootView = inflater.inflate(R.layout.activity_map, container, false);

        // Read once for each view creation; when it is null, updateMarker adds no items and taps
        // on the friend list do nothing.
        alreadyloggedAccount = GoogleSignIn.getLastSignedInAccount(ctx);

        // Opens the image picker when no requested permission came back denied; a denial of either
        // permission leaves the picker closed.
        readPermissionLauncher =  registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                result -> {
                    if (!result.containsValue(false)) {
                        pickPhotoResultLauncher.launch(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
                    }
                });

        gpsPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                result -> {
                    // An empty result is a cancelled request (another one was still open), not a grant.
                    if (!result.isEmpty() && !result.containsValue(false)) {
                        requestGPS();
                    }
                });

        // Handles the picked image: a photo with EXIF GPS goes straight to the camera activity, a
        // photo with only a timestamp starts placement mode, and a photo without a timestamp is
        // refused.
        pickPhotoResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {

                        // requireNonNull throws when an OK result carries no intent.
                        imageUri = Objects.requireNonNull(result.getData()).getData();
                        // Asks MediaStore for the unredacted original so the EXIF location
                        // survives; this needs the ACCESS_MEDIA_LOCATION permission requested in
                        // checkReadPermission.
                        imageUri = MediaStore.setRequireOriginal(imageUri);
                        // The try-with-resources block closes the stream on success and when
                        // ExifInterface throws.
                        try (InputStream ins = ctx.getContentResolver().openInputStream(imageUri)) {
                            ExifInterface ei = new ExifInterface(ins);

                            if (ei.getAttribute(ExifInterface.TAG_DATETIME) != null) {
                                // getLatLong returns null when the GPS tags are absent or
                                // unreadable, which leads to manual placement.
                                double[] latLong = ei.getLatLong();
                                if (latLong != null) {
                                    goToCameraActivityWithParam(imageUri, latLong[0], latLong[1]);
                                } else {
                                    // Enters placement mode: the button shows the confirm icon on
                                    // red, the coordinates reset to 0.0 so confirming needs a
                                    // fresh tap, and every other marker is hidden so the pin
                                    // stands alone.
                                    uploadItem.setImageResource(R.drawable.ok3);
                                    uploadItem.setBackgroundTintList(ColorStateList.valueOf(Color.RED));
                                    userLon = 0.0;
                                    userLat = 0.0;
                                    setUserMarker = true;
                                    userMarker.setVisible(false);
                                    for (int c = 0; c < markers.size(); c++) {
                                        markers.get(c).setVisible(false);
                                    }
                                    for (Marker marker : mClusterManager.getMarkerCollection().getMarkers()) {
                                        marker.setVisible(false);
                                    }
                                    Toast.makeText(getContext(), "Set a marker on the map where you took the picture" , Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(getContext(), "This picture can´t be uploaded due to missing timestamp", Toast.LENGTH_LONG).show();
                            }
                        } catch (IOException e) {
                            Log.e("Syght", "MapActivity - OnActivityResult - Exception " + e);
                            e.printStackTrace(System.out);
                        }
                    }
                });



        uploadItem = rootView.findViewById(R.id.uploadItem);
        uploadItem.setOnClickListener(view -> {
            // Outside placement mode the button starts the permission check and the picker; inside
            // it the button confirms the tapped position.
            if (!setUserMarker) {
                checkReadPermission();
            } else {
                // A press before any map tap does nothing, because both coordinates are still 0.0.
                if ((userLat != 0.0) && (userLon != 0.0)) {
                    goToCameraActivityWithParam(imageUri, userLat, userLon);

                    // Leaves placement mode: hides the pin, shows the other markers again and
                    // restores the normal upload icon and tint, the same steps the GPS and camera
                    // buttons take.
                    setUserMarker = false;
                    userMarker.setVisible(false);
                    for (int c = 0; c < markers.size(); c++) {
                        markers.get(c).setVisible(true);
                    }
                    for (Marker marker : mClusterManager.getMarkerCollection().getMarkers()) {
                        marker.setVisible(true);
                    }
                    uploadItem.setImageResource(R.drawable.upload);
                    uploadItem.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.colorPrimary)));
                }
            }
        });

        // Cancels placement mode if active, then requests a fix that moves the camera.
        FloatingActionButton gpsLocation = rootView.findViewById(R.id.gpsLocation);
        gpsLocation.setOnClickListener(view -> {
            if (setUserMarker) {
                setUserMarker = false;
                userMarker.setVisible(false);

                for (int c = 0; c < markers.size(); c++) {
                    markers.get(c).setVisible(true);
                }
                for (Marker marker : mClusterManager.getMarkerCollection().getMarkers()) {
                    marker.setVisible(true);
                }
                uploadItem.setImageResource(R.drawable.upload);
                uploadItem.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.colorPrimary)));
            }

            // Set before requestGPS so the coming fix moves the camera even after init has turned
            // false.
            gotoCurrentLocation = true;
            Toast.makeText(getActivity(), "Searching for location...", Toast.LENGTH_SHORT).show();
            requestGPS();
        });

        // Also cancels placement mode, then opens the camera activity without a picked image or
        // coordinates.
        FloatingActionButton openCamera = rootView.findViewById(R.id.openCamera);
        openCamera.setOnClickListener(view -> {
            if (setUserMarker) {
                setUserMarker = false;
                userMarker.setVisible(false);

                for (int c = 0; c < markers.size(); c++) {
                    markers.get(c).setVisible(true);
                }
                for (Marker marker : mClusterManager.getMarkerCollection().getMarkers()) {
                    marker.setVisible(true);
                }
                uploadItem.setImageResource(R.drawable.upload);
                uploadItem.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.colorPrimary)));
            }
            goToCameraActivity();
        });

        // Counter of pending uploads; it starts hidden and onDataChanged shows it while the queue
        // is nonempty.
        counterItems = rootView.findViewById(R.id.count);
        counterItems.setVisibility(View.INVISIBLE);

        zoom = rootView.findViewById(R.id.zoom);
        // Uses the progress value directly as the zoom level, e.g. progress 14 becomes zoomTo(14).
        seekBarListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                if (maps != null)
                    maps.animateCamera(CameraUpdateFactory.zoomTo(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        zoom.setOnSeekBarChangeListener(seekBarListener);

        // Fades the counter from transparent to opaque; onDataChanged sets the duration and starts
        // it.
        fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                counterItems.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hides the counter again if the upload queue drained while the fade ran.
                if (globalImageQueue.getCurrentImageQueueSize() == 0)
                    counterItems.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Replays a setPosition call that arrived before the map loaded. If none was pending and
        // init is still true, the first camera move clears init, so a later first fix no longer
        // recentres the map.
        final GoogleMap.OnMapLoadedCallback cb = new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                Log.i("Syght", "Map loaded");
                if (position_ != null) {
                    // setPosition stores position_ again, so it is cleared right after.
                    setPosition(position_);
                    position_ = null;
                    init = false;
                }
                if (init) {
                    maps.setOnCameraMoveListener(() -> init = false);
                }
            }
        };

        // The map fragment is a child of this fragment's layout, so it is found through the child
        // fragment manager.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.frg);
        mapFragment.getMapAsync((GoogleMap mMap) -> {
            mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            // Removes markers left from an earlier use of the same map before the cluster manager
            // takes over.
            mMap.clear();

            // The renderer needs the cluster manager, and the map's info window adapter is the
            // marker manager so that the collection's adapter below is the one used.
            mClusterManager = new ClusterManager<>(ctx, mMap);
            markerClusterRenderer = new CustomClusterRenderer(getActivity(), mMap, mClusterManager);
            mClusterManager.setRenderer(markerClusterRenderer);
            mMap.setInfoWindowAdapter(mClusterManager.getMarkerManager());
            mClusterManager.getMarkerCollection().setOnInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                                                                             @SuppressLint("MissingInflatedId")
                                                                             @Override
                                                                             public View getInfoWindow(Marker marker) {
                                                                                 // A fresh window view is inflated for each marker;
                                                                                 // the title and snippet were set on the marker by
                                                                                 // CustomClusterRenderer.
                                                                                 View v = View.inflate(ctx, R.layout.marker_info_window, null);
                                                                                 TextView name = v.findViewById(R.id.itemNameTextView);
                                                                                 ImageView thumb = v.findViewById(R.id.imageView);
                                                                                 TextView infos = v.findViewById(R.id.itemAddressTextView);

                                                                                 // Maps the shown marker back to its ImageItem to get
                                                                                 // the image path for the thumbnail.
                                                                                 ImageItem info = markerClusterRenderer.getClusterItem(marker);

                                                                                 String title = marker.getTitle();
                                                                                 String snippet = marker.getSnippet();

                                                                                 name.setText(title);
                                                                                 infos.setText(snippet);
                                                                                 // Picasso loads the thumbnail asynchronously;
                                                                                 // MarkerCallback redraws the window once the image
                                                                                 // arrives, because the map draws an info window as a
                                                                                 // static image when it opens.
                                                                                 Picasso.get().load("https://images.example/syght/content_low/" + info.getImagePath()).into(thumb, new MarkerCallback(marker));

                                                                                 return v;
                                                                             }

                                                                             @Override
                                                                             public View getInfoContents(Marker marker) {
                                                                                 // Returning null here is ignored, since
                                                                                 // getInfoWindow already supplies the whole window.
                                                                                 return null;
                                                                             }
                                                                         }
            );
            mMap.setOnCameraIdleListener(mClusterManager);
            // Routes marker taps through the cluster manager so that cluster taps reach the
            // cluster click listener below.
            mMap.setOnMarkerClickListener(mClusterManager);

            mMap.getUiSettings().setCompassEnabled(true);
            mMap.getUiSettings().setAllGesturesEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            mMap.getUiSettings().setZoomControlsEnabled(false);
            mMap.getUiSettings().setMapToolbarEnabled(false);

            mMap.setInfoWindowAdapter(mClusterManager.getMarkerManager());
            mMap.setOnInfoWindowClickListener(mClusterManager);

            // A map tap only matters in placement mode; it moves the pin there and records its
            // coordinates for the upload button.
            mMap.setOnMapClickListener(latLng -> {
                if (setUserMarker) {
                    userMarker.setPosition(latLng);
                    userMarker.setVisible(true);
                    userLat = latLng.latitude;
                    userLon = latLng.longitude;
                }
            });


            // Replaces the cluster manager as idle listener; reclustering happens here through
            // updateMarker instead.
            mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @SuppressLint({"MissingInflatedId", "WrongViewCast", "SetTextI18n"})
                @Override
                public void onCameraIdle() {
                    // The listener is detached while the bar is set, so the programmatic change
                    // does not animate the camera again; the zoom is truncated, e.g. 14.7 becomes
                    // 14.
                    zoom.setOnSeekBarChangeListener(null);
                    zoom.setProgress((int) mMap.getCameraPosition().zoom);
                    zoom.setOnSeekBarChangeListener(seekBarListener);

                    updateMarker();
                }
            });
            mMap.setOnMapLoadedCallback(cb);

            // Tapping an item's info window opens that single image in detail, except while the
            // user is placing a photo.
            mClusterManager.setOnClusterItemInfoWindowClickListener(item -> {
                if (getActivity() != null) {
                    if (!setUserMarker) {
                        Intent intent = new Intent(getActivity().getApplicationContext(), ActivityViewImageDetail.class);
                        intent.putExtra("url", item.getImagePath());
                        intent.putExtra("viewId", item.getOwnerId());
                        startActivity(intent);
                    }
                }
            });

            // Builds two parallel lists in the same order, so index i of url and viewId always
            // describes the same item of the cluster.
            mClusterManager.setOnClusterClickListener(cluster -> {
                Collection<ImageItem> items = cluster.getItems();
                ArrayList<String> urls = new ArrayList<>();
                ArrayList<String> viewIds = new ArrayList<>();

                for (ImageItem i : items) {
                    urls.add(i.getImagePath());
                    viewIds.add(i.getOwnerId());
                }

                if (getActivity() != null) {
                    Intent intent = new Intent(getActivity().getApplicationContext(), ActivityViewImagesHistory.class);
                    intent.putStringArrayListExtra("url", urls);
                    intent.putStringArrayListExtra("viewId", viewIds);
                    startActivity(intent);
                }
                // Returning false lets the map's default marker-click handling run as well.
                return false;
            });

            // maps is only assigned here. Until then the style buttons and place selection would
            // dereference null.
            maps = mMap;
            // add user marker for map
            userMarker = mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(0.0, 0.0))
                    .title("Your Picture"));
            // Distinct icon for the placement pin; the pin stays hidden until placement mode.
            BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.gpsmarker);
            userMarker.setIcon(icon);
            userMarker.setVisible(false);

            // First fill of the clusters; any earlier updateMarker call returned early because
            // mClusterManager was still null.
            updateMarker();
        });

        // Places is initialized only once per process, with the API key from the string resources.
        if (!Places.isInitialized()) {
            Places.initialize(ctx, getResources().getString(R.string.google_api_key));
        }
        AutocompleteSupportFragment autocompleteFragment = (AutocompleteSupportFragment)
                getChildFragmentManager().findFragmentById(R.id.autocomplete_fragment);
        if (autocompleteFragment != null) {
            // Requests only the id, name and location; onPlaceSelected needs only the location.
            autocompleteFragment.setPlaceFields(Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG));

            autocompleteFragment.requireView().setBackgroundColor(ContextCompat.getColor(ctx, R.color.colorPrimary));
            // Reaches into the widget's own search field to restyle its text and hint.
            EditText text = Objects.requireNonNull(autocompleteFragment.getView()).findViewById(R.id.places_autocomplete_search_input); //get the child text view
            text.setTextColor(ContextCompat.getColor(ctx, R.color.colorPrimaryDark));
            text.setHintTextColor(ContextCompat.getColor(ctx, R.color.colorPrimaryDark));
            text.setTextSize(14);


            autocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
                @Override
                public void onPlaceSelected(@NonNull Place place) {
                    Log.i(TAG, "Place: " + place.getName() + ", " + place.getId());
                    // The seek bar is set to 17 first and its listener zooms as well; the camera
                    // then flies to the place at zoom 17 over 2000 ms.
                    zoom.setProgress(17);
                    // requireNonNull throws if the selected place has no coordinates.
                    LatLng target = new LatLng(Objects.requireNonNull(place.getLatLng()).latitude, place.getLatLng().longitude);
                    maps.animateCamera(CameraUpdateFactory.newLatLngZoom(target, 17), 2000, new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                }

                @Override
                public void onError(@NonNull Status status) {
                    Log.i(TAG, "An error occurred: " + status);
                }
            });
        }

        bottomSheet = BottomSheetBehavior.from(rootView.findViewById(R.id.bottom_sheet));
        bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        bottomSheet.setDraggable(true);
        bottomSheet.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                ImageView ic = rootView.findViewById(R.id.imageViewBottomSheet);
                // Turns the arrow with the sheet: offset 0 (collapsed) gives 0°, 0.5 gives 90°, 1
                // (expanded) gives 180°.
                float rotationAngle = 180.0f * slideOffset;
                ic.setRotation(rotationAngle);
            }
        });

        ImageView openBottomSheet = rootView.findViewById(R.id.imageViewBottomSheet);
        openBottomSheet.setOnClickListener(view -> {
            if (bottomSheet != null) {
                // Only a collapsed sheet expands; any other state, including expanded, collapses
                // it.
                if (bottomSheet.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                } else {
                    bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });

        // Buttons um den Map Modus zu wechseln
        FloatingActionButton styleNormal = rootView.findViewById(R.id.styleNormal);
        // These buttons call maps directly, so they depend on the async map callback having run.
        styleNormal.setOnClickListener(view -> maps.setMapType(GoogleMap.MAP_TYPE_NORMAL));

        FloatingActionButton styleHybrid = rootView.findViewById(R.id.styleHybrid);
        styleHybrid.setOnClickListener(view -> maps.setMapType(GoogleMap.MAP_TYPE_HYBRID));

        // Cleared on each view creation, so the first fix is handled through the init flag alone.
        locationMarker = null;
        gotoCurrentLocation = false;
        // Asks for a fix at once; while init is true, the first fix centres the map at zoom 14.
        requestGPS();


        list = rootView.findViewById(R.id.list);
        // The list shows only accepted friends, and the cast requires the constructor's context to
        // be an Activity.
        adapter = new ViewAdapterUserOnMap((Activity) ctx, globalFriends.getAcceptedUser());
        list.setAdapter(adapter);

        list.setOnItemClickListener((a, v, position, rowid) -> {
            // Visibility is toggled only for signed-in users. The list position indexes the
            // accepted friends, the list the adapter shows.
            if (alreadyloggedAccount != null) {

                // toggle visibility of the friend's pictures on the map
                Boolean visible = globalFriends.getAcceptedUser(position).getVisibleOnMap();
                globalFriends.getAcceptedUser(position).setVisibleOnMap(!visible);

                adapter.notifyDataSetChanged();
                updateMarker();
            }
        });

        showAllNoText = rootView.findViewById(R.id.textView6);
        showAllNo = rootView.findViewById(R.id.showAllNo);
        showAllNoText.setText(R.string.HideFriends);
        showAllNo.setImageResource(R.drawable.eyecross);

        View.OnClickListener click = view -> {

            // Show or hide all friends on the map
            if (showAllNoText.getText().equals("Hide all friends")) {
                showAllNoText.setText(R.string.ShowFriends);
                showAllNo.setImageResource(R.drawable.eye);

                // Changes the flag for every user from getUser(), not only for the accepted
                // friends shown in the list.
                for (int i = 0; i < globalFriends.getUser().size(); i++) {
                    globalFriends.getUser(i).setVisibleOnMap(false);
                }

            } else if (showAllNoText.getText().equals("Show all friends")) {
                showAllNoText.setText(R.string.HideFriends);
                showAllNo.setImageResource(R.drawable.eyecross);

                for (int i = 0; i < globalFriends.getUser().size(); i++) {
                    globalFriends.getUser(i).setVisibleOnMap(true);
                }
            }

            adapter.notifyDataSetChanged();
            updateMarker();
        };

        showAllNo.setOnClickListener(click);
        showAllNoText.setOnClickListener(click);

        globalMapData.addListener(this);
        globalImageQueue.addListener(this);
        return rootView;
    }

    /**
     * Rebuilds the cluster items from scratch: own images are always added, other images only when
     * their owner is a known friend marked visible. It then writes "visible/total", updates the
     * show/hide toggle and reclusters. Example: 10 images, 3 own, 4 from a visible friend and 3
     * from a hidden one give "7/10".
     */
    private void updateMarker() {
        int countVisiblePics = 0;

        // Called before the map is ready, it changes nothing, not even the label.
        if (mClusterManager == null || globalMapData == null)
            return;

        mClusterManager.clearItems();

        for (ImageItem imageItem : globalMapData.getMapList()) {

            // Without a signed-in account no item is added, so the label reads 0 over the total.
            if (alreadyloggedAccount == null || imageItem == null)
                continue;

            // Null for owners who are not in the friends list; their images are skipped.
            User user = globalFriends.getUserById(imageItem.getOwnerId());

            if (imageItem.getOwnerId().equals(alreadyloggedAccount.getId())) {
                mClusterManager.addItem(imageItem);

            } else if (user != null) {

                if (user.getVisibleOnMap()) {
                    mClusterManager.addItem(imageItem);
                    } else {
                    continue;
                    }

            } else {
                continue;
            }

            countVisiblePics++;
        }

        TextView visiblePics = rootView.findViewById(R.id.visiblePics);
        // The total counts every entry in the map list, including null entries that were skipped.
        visiblePics.setText(countVisiblePics + "/" + globalMapData.getMapList().size());

        // When no friend is visible, the toggle offers "show".
        int countVisibleFriends = 0;
        // The toggle reflects all users, so it offers "hide" as long as any single user is
        // visible.
        for (int i = 0; i < globalFriends.getUser().size(); i++) {
            if (globalFriends.getUser(i).getVisibleOnMap())
                countVisibleFriends++;
        }
        if (countVisibleFriends == 0) {
            showAllNoText.setText(R.string.ShowFriends);
            showAllNo.setImageResource(R.drawable.eye);
        } else {
            showAllNoText.setText(R.string.HideFriends);
            showAllNo.setImageResource(R.drawable.eyecross);
        }

        // Redraws the clusters from the items just added.
        mClusterManager.cluster();

    }

    /**
     * The picker opens directly only when both READ_MEDIA_IMAGES and ACCESS_MEDIA_LOCATION are
     * already granted; otherwise both are requested and the launcher's callback opens the picker
     * after a grant.
     */
    public void checkReadPermission() {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_MEDIA_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            pickPhotoResultLauncher.launch(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI));

        } else {
            String[] permissions = new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.ACCESS_MEDIA_LOCATION};
            readPermissionLauncher.launch(permissions);
        }
    }

    /**
     * Does nothing when the fragment is not attached to an activity.
     */
    private void goToCameraActivity() {
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity().getApplicationContext(), ActivityCamera.class);
            startActivity(intent);
        }
    }

    /**
     * Passes the image URI as a string and the coordinates under the keys "uriPath", "lat" and
     * "lon"; nothing happens when the fragment is detached.
     */
    private void goToCameraActivityWithParam(Uri uriPath, double lat, double lon) {
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity().getApplicationContext(), ActivityCamera.class);
            Bundle bundle = new Bundle();
            bundle.putString("uriPath", uriPath.toString());
            bundle.putDouble("lon", lon);
            bundle.putDouble("lat", lat);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Always stores the item in position_ so the map-loaded callback can replay it. When the
     * cluster manager exists, it zooms to 17 over 2000 ms and then opens the info window of the
     * marker whose image path matches.
     */
    public void setPosition(final ImageItem imageItem) {
        Log.i("Syght", "Set position");
        // Clears a pending GPS-driven move so that a late fix does not pull the camera away from
        // the item.
        gotoCurrentLocation = false;
        position_ = imageItem;

        if (mClusterManager != null) {
            Log.i("Syght", "mClusterManager is initialized");
            LatLng target = new LatLng(imageItem.getLatitude(), imageItem.getLongitude());

            zoom.setProgress(17);
            if (maps != null) {
                Log.i("Syght", "maps is initialized");
                maps.animateCamera(CameraUpdateFactory.newLatLngZoom(target, 17), 2000, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        // If no individual marker has the same image path, no info window opens.
                        for (Marker marker : mClusterManager.getMarkerCollection().getMarkers()) {
                            ImageItem info = markerClusterRenderer.getClusterItem(marker);

                            if (info.getImagePath().equals(imageItem.getImagePath())) {
                                marker.setVisible(true);
                                marker.showInfoWindow();
                                break;
                            }
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            } else {
                Log.i("Syght", "maps is null");
            }

        }
    }

    /**
     * Both coarse and fine location must be granted. Updates come from the GPS and network
     * providers at most every 2000 ms and 10 m; onLocationChanged removes all of them on the first
     * fix, whichever provider sends it. Without the permissions it launches the request, whose
     * callback calls this method again after a grant.
     */
    public void requestGPS() {
        if (getActivity() != null) {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

                Objects.requireNonNull(locationManager).requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 10, this);

                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 10, this);
                Log.i("Syght", "Location angefragt");
            } else {
                String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
                gpsPermissionLauncher.launch(permissions);
            }
        }
    }

    @Override
    public void onLocationChanged(@NonNull final Location location) {
        Log.i("Syght", "OnLocationChanged");

        // neuestes Location Update gefunden wird der location listener entfernt
        locationManager.removeUpdates(this);

        // The camera moves only for the first fix after view creation or after the GPS button;
        // both flags are cleared, so a later fix moves it only when asked again.
        if (gotoCurrentLocation || init) {
            gotoCurrentLocation = false;
            init = false;
            // Setting the bar to 14 also zooms through its listener, matching the zoom of the
            // animation below.
            zoom.setProgress(14);
            if (maps != null) {
                LatLng target = new LatLng(location.getLatitude(), location.getLongitude());
                maps.animateCamera(CameraUpdateFactory.newLatLngZoom(target, 14), 2000, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        // The location marker is created once and only moved after that; its tag
                        // records the time of the last update in milliseconds.
                        if (locationMarker == null) {
                            locationMarker = maps.addMarker(new MarkerOptions()
                                    .position(new LatLng(location.getLatitude(), location.getLongitude())));
                        } else {
                            locationMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
                        }

                        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.gpsicon2);
                        locationMarker.setIcon(icon);

                        locationMarker.setVisible(true);
                        locationMarker.setTag(System.currentTimeMillis());
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
        }
    }

    @Override
    public void onProviderDisabled(@NonNull String provider) {
    }

    @Override
    public void onProviderEnabled(@NonNull String provider) {
    }

    /**
     * Static and holding only the marker, so the Picasso callback keeps no reference to the
     * fragment.
     */
    static class MarkerCallback implements com.squareup.picasso.Callback {
        final Marker marker;

        MarkerCallback(Marker marker) {
            this.marker = marker;
        }

        @Override
        public void onSuccess() {
            // re-show the info window so the loaded image appears
            if (marker != null && marker.isInfoWindowShown()) {
                marker.hideInfoWindow();
                marker.showInfoWindow();
            }
        }

        @Override
        public void onError(Exception e) {
        }

    }

    /**
     * An inner class, because rendering needs the signed-in account held by the fragment.
     */
    public class CustomClusterRenderer extends DefaultClusterRenderer<ImageItem> {

        public CustomClusterRenderer(Context context, GoogleMap map, ClusterManager<ImageItem> clusterManager) {
            super(context, map, clusterManager);
        }

        @Override
        protected void onBeforeClusterItemRendered(@NonNull ImageItem item, @NonNull MarkerOptions markerOptions) {
            // Own images get a marker of hue 45 and all others hue 208; the description and title
            // become the snippet and title read by the info window adapter.
            String ownerId = item.getOwnerId();
            // alreadyloggedAccount is non-null here, because updateMarker adds items only when an
            // account exists.
            markerOptions.icon(ownerId.equals(alreadyloggedAccount.getId()) ? BitmapDescriptorFactory.defaultMarker(45.0f) :
                            BitmapDescriptorFactory.defaultMarker(208.0f))
                    .snippet(item.getDescription())
                    .title(item.getTitle());
        }
    }

    /**
     * May be called from any thread, so every view change is posted to the UI thread.
     */
    @Override
    public void onDataChanged(Listener l) {
        // Copied to locals, so the posted runnable uses the list and adapter seen at call time.
        ListView list = this.list;
        if (list != null) {
            ViewAdapterUserOnMap adapter = (ViewAdapterUserOnMap) list.getAdapter();
            requireActivity().runOnUiThread(() -> {
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            });
        }

        // Reclusters only once the map callback has created the cluster manager.
        if (mClusterManager != null)
            requireActivity().runOnUiThread(this::updateMarker);

        if (getActivity() != null) {
            requireActivity().runOnUiThread(() -> {

                // An empty queue hides a fully opaque counter. A nonempty queue shows its size and
                // fades in over 1000 ms, e.g. 3 pending uploads show "3".
                if (globalImageQueue.getCurrentImageQueueSize() == 0 && counterItems.getAlpha() == 1.0f) {
                    counterItems.setVisibility(View.INVISIBLE);
                } else if (globalImageQueue.getCurrentImageQueueSize() > 0) {
                    counterItems.setText(String.valueOf(globalImageQueue.getCurrentImageQueueSize()));

                    fadeIn.setDuration(1000);
                    fadeIn.setStartOffset(0);
                    counterItems.setAnimation(fadeIn);

                    // The fade starts only from the hidden state, so repeated changes while
                    // visible only update the number.
                    if (counterItems.getVisibility() == View.INVISIBLE)
                        fadeIn.start();
                }
            });
        }
    }

}
