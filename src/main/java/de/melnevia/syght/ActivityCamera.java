/*
 * Collects one post (a photo, a position and a text) and queues it for upload. onCreate either
 * uses a photo and position passed in the intent, or starts the camera; takePhotoFromCamera then
 * asks for location updates, so onLocationChanged can fill longitude, latitude and foundGPS while
 * the picture is taken. Each fix is reverse-geocoded by getAddress, and the locality becomes a "#"
 * hint the user can paste with a long press. Submit requires tookImage and foundGPS, then
 * writeToFile builds a JSON record, hands it to the shared upload queue and closes the screen. The
 * flags, photo uri and coordinates survive rotation through the saved-state bundle.
 */
package de.melnevia.syght;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import hani.momanii.supernova_emoji_library.Actions.EmojIconActions;
import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityCamera extends AppCompatActivity implements LocationListener {
    /**
     * Content uri created in takePhotoFromCamera before the camera starts. The camera writes the
     * photo there, and the same uri is shown, saved on rotation and put into the queued record.
     */
    Uri imageUri;
    GlobalUploadImageQueue globalImageQueue;

    ActivityResultLauncher<Intent> takePictureResultLauncher;
    Intent takePictureIntent;

    PhotoView imageview;
    FloatingActionButton openCamera;
    EmojiconEditText view_description;

    /**
     * Set by a location fix or by a position passed in the intent; submit is refused while it is
     * false.
     */
    boolean foundGPS = false;
    /**
     * True once geocoding found a locality and set it as the description hint; the long-press
     * paste works only then.
     */
    boolean foundRegionDescription = false;
    /**
     * True once a photo is shown. It also stops onCreate from relaunching the camera after a
     * rotation.
     */
    boolean tookImage = false;

    GoogleSignInAccount alreadyloggedAccount;

    /**
     * Last known position, overwritten by each location update. It stays 0.0 until the first fix,
     * restored state or intent extras set it.
     */
    public double longitude;
    public double latitude;

    GlobalSettings globalSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        globalSettings = GlobalSettings.getInstance(getBaseContext());
        globalImageQueue = GlobalUploadImageQueue.getInstance(getBaseContext());
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        alreadyloggedAccount = GoogleSignIn.getLastSignedInAccount(this);
        // Login is started but this screen still builds; writeToFile reads the account again, so a
        // sign-in made meanwhile is used.
        if(alreadyloggedAccount==null){
            Intent intent = new Intent(this, ActivityLogin.class);
            startActivity(intent);
        }

        setContentView(R.layout.activity_camera);

        // Registered in onCreate, before the activity starts, as the Activity Result API requires.
        // The camera returns no image data here because it wrote to imageUri, so only the result
        // code is checked and the image is loaded from that uri.
        takePictureResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        try {
                            imageview.setImageURI(imageUri);

                            if(imageUri!=null){
                                imageview.setBackgroundColor(Color.WHITE);
                                tookImage = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace(System.out);
                        }
                    }
                });

        //set header
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle("Syght");

        //set up views
        imageview = findViewById(R.id.view_image);
        openCamera = findViewById(R.id.openCamera);
        openCamera.setOnClickListener(view -> takePhotoFromCamera());

        view_description = findViewById(R.id.view_description);
        // A long press appends the geocoded "#locality" hint once; it is skipped if no locality is
        // known or the text already contains it. With empty text the field becomes "#Town " so
        // typing can continue; otherwise " #Town" is added at the end. Returning false lets the
        // field's own long-press handling still run.
        view_description.setOnLongClickListener(view -> {
            String text = view_description.getText().toString();

            if(foundRegionDescription&&!text.contains(view_description.getHint())){
                if(text.isEmpty()){
                    view_description.append(view_description.getHint()+" ");
                }
                else{
                    view_description.append(" "+view_description.getHint());
                }
                view_description.requestFocus();
                view_description.setSelection(view_description.getText().length());
            }
            return false;
        });

        ImageView submit = findViewById(R.id.submit);
        submit.setOnClickListener(view -> {
            String toastMsg="";

            // The photo is checked before the position, so when both are missing only the photo
            // message shows.
            if(!tookImage){
                toastMsg = "Please take a photo...";
            }
            else if(!foundGPS){
                toastMsg = "No GPS position found. Please try again...";
            }

            if(!toastMsg.isEmpty()){
                // An error is signalled by a 500 ms vibration plus a long toast, and nothing is
                // written.
                VibratorManager vibratorManager = (VibratorManager) getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                Vibrator vibrator = vibratorManager.getDefaultVibrator();
                vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_LONG).show();
            }
            else {
                writeToFile();
            }
        });

        //restore saved state if there is one
        if (savedInstanceState != null) {
            // Flags are stored as strings in onSaveInstanceState and parsed back here; a missing
            // key parses as false. The photo's uri and position come back with them.
            foundGPS = Boolean.parseBoolean(savedInstanceState.getString("gps"));
            tookImage = Boolean.parseBoolean(savedInstanceState.getString("image"));
            imageUri = savedInstanceState.getParcelable("imageUri", Uri.class);
            longitude = savedInstanceState.getDouble("longitude");
            latitude = savedInstanceState.getDouble("latitude");
        }

        //build up the views when bundle was send
        Bundle extras = getIntent().getExtras();

        // A caller passing "uriPath" supplies an existing photo with its "lon" and "lat". The
        // camera button is hidden and the image made non-clickable, so only the description can be
        // edited. The hint comes from the given position rather than from location updates.
        if(extras != null && extras.getString("uriPath") != null) {
            imageUri = Uri.parse(extras.getString("uriPath"));

            foundGPS = true;
            longitude = extras.getDouble("lon");
            latitude = extras.getDouble("lat");

            imageview.setClickable(false);
            openCamera.setVisibility(View.INVISIBLE);

            imageview.setOnClickListener(null);
            if(imageUri==null){
                return;
            }
            imageview.setImageURI(imageUri);
            imageview.setBackgroundColor(Color.WHITE);
            tookImage = true;

            getAddress(latitude,longitude);
        }
        else{
            // Without extras the camera opens at once, unless restored state says a photo was
            // already taken, so a rotation does not throw the shot away.
            imageview.setClickable(true);
            openCamera.setVisibility(View.VISIBLE);
            imageview.setOnClickListener(view ->takePhotoFromCamera());
            if(!tookImage){
                takePhotoFromCamera();
            }
        }

        //Elements for Emoji-description
        ImageView emoji = findViewById(R.id.emojicon_text_view);

        // Attaches the emoji picker, toggled by the emoji icon, to the description field.
        EmojIconActions emojIcon = new EmojIconActions(this, view_description.getRootView(), view_description ,emoji);
        emojIcon.ShowEmojIcon();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        //save data
        outState.putString("image", String.valueOf(tookImage));
        outState.putString("gps", String.valueOf(foundGPS));
        outState.putParcelable("imageUri", imageUri);
        outState.putDouble("longitude", longitude);
        outState.putDouble("latitude", latitude);

        super.onSaveInstanceState(outState);
    }

    /**
     * Hides the window, then reads the signed-in account again, because the one read in onCreate
     * is null if login was shown first. The record holds user id, full name, description,
     * coordinates and the image uri as a string. Flags and views are reset before the record is
     * queued and the activity is finished.
     */
    private void writeToFile() {
        try {
            setVisible(false);

            alreadyloggedAccount = GoogleSignIn.getLastSignedInAccount(this);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userId", alreadyloggedAccount.getId());
            jsonObject.put("userName", alreadyloggedAccount.getGivenName()+" "+alreadyloggedAccount.getFamilyName());
            jsonObject.put("description", view_description.getText());
            jsonObject.put("longitude", longitude);
            jsonObject.put("latitude", latitude);
            jsonObject.put("imageUri", imageUri.toString());

            foundGPS = false;
            foundRegionDescription = false;
            tookImage = false;

            imageview.setImageResource(R.drawable.sfo_gray);

            //clear the description
            view_description.setText("");

            // The toasts only inform the user; the record is queued in every case. With the
            // Wi-Fi-only setting off, an offline device gets the first message; with it on and no
            // Wi-Fi connection, it gets the second.
            if(!new _WebInterface(getBaseContext()).isOnline() && !globalSettings.isUploadWLAN()){
                Toast.makeText(this, "Post will be published when online...", Toast.LENGTH_SHORT).show();
            }
            else if(!new _WebInterface(getBaseContext()).checkWifiOnAndConnected() && globalSettings.isUploadWLAN()){
                Toast.makeText(this, "Post will be published in Wifi...", Toast.LENGTH_SHORT).show();
            }

            globalImageQueue.appendImageToQueue(jsonObject);

            finish();

        } catch (JSONException e) {
            e.printStackTrace(System.out);
        }
    }

    /**
     * Both permissions are needed. If either is missing, both are requested, and
     * onRequestPermissionsResult calls back here once they are granted.
     */
    private void takePhotoFromCamera() {
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES}, _Constants.REQUEST_CAMERA_CODE);
        }
        else {
            takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // The file name is the current time in milliseconds plus ".jpg", so each shot gets its
            // own file under Pictures/Syght/.
            imageUri = _ImageManipulation.createImage(getApplicationContext(),"Pictures/Syght/",System.currentTimeMillis()+".jpg");
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            takePictureIntent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION,ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            takePictureResultLauncher.launch(takePictureIntent); //Dispatch

            // Location is requested right after the camera launches, so fixes can arrive while the
            // user takes the picture.
            requestGPS();
        }
    }

    /**
     * Clears both flags so a position and hint from an earlier photo are not reused. Registers
     * this activity with both the GPS and network providers, each limited to one update per 2000
     * ms and 10 m, and whichever reports first sets the position. Updates keep arriving until
     * onDestroy removes them.
     */
    public void requestGPS(){
        foundGPS = false;
        foundRegionDescription = false;

        if(checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED||
                checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED ){
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION}, _Constants.REQUEST_GPS_CODE);
        }
        else {
            LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 10, this);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 10, this);
        }
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        // Each update overwrites the previous one, so submit uses the latest fix and each new fix
        // is geocoded again.
        longitude = location.getLongitude();
        latitude = location.getLatitude();
        foundGPS = true;

        getAddress(latitude,longitude);
    }

    /**
     * Asks for at most one address, and an empty list leaves the hint unchanged. The callback
     * switches to the UI thread because it changes the description view.
     */
    public void getAddress(double lat, double lng){
        Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());

        // The listener form of getFromLocation exists only from API 33 and delivers its result
        // asynchronously, off the UI thread.
        geocoder.getFromLocation(lat, lng, 1,list -> runOnUiThread(() -> {
                if(list.isEmpty()){
                    return;
                }
                Address address  = list.get(0);
                // Only the locality is used: an address in Berlin sets the hint "#Berlin".
                if(address.getLocality()!=null){
                    foundRegionDescription = true;
                    view_description.setHint("#"+address.getLocality());
                }
            })
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode == _Constants.REQUEST_CAMERA_CODE) {
            // Both the camera and the image-read permission must be granted, else the flow would
            // ask again at once.
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                takePhotoFromCamera();
            }
            else {
                Toast.makeText(this, "You don\u00b4t have permission for the camera.", Toast.LENGTH_LONG).show();
            }
        }
        else if(requestCode == _Constants.REQUEST_GPS_CODE) {
            // Same rule as for the camera: both location permissions must be granted before
            // requestGPS is retried.
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                requestGPS();
            }
            else {
                Toast.makeText(this, "You don\u00b4t have permission for the location.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Removes the location updates registered in requestGPS, so the providers stop calling this
     * activity after it is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    }

    /**
     * Provider changes need no handling here; the flags depend only on actual fixes.
     */
    @Override
    public void onProviderDisabled(@NonNull String provider) {}
    @Override
    public void onProviderEnabled(@NonNull String provider) {}
}
