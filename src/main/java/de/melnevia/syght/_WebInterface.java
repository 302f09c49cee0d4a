/*
 * Talks to the app's server on behalf of the signed-in Google account, whose id and email the
 * constructor reads once. webConnect posts a form body on a new thread and hands the parsed JSON
 * reply to a callback. The two upload methods build a query string and a field map, then
 * uploadFile re-encodes the image as JPEG, posts it as multipart data and reports outputPath or
 * null. Network callbacks run on worker threads, not the UI thread. The remaining methods query
 * airplane mode, network transport and Wi-Fi association.
 */
package de.melnevia.syght;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.util.Consumer;
import androidx.exifinterface.media.ExifInterface;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class _WebInterface {
    private final Context context_;
    /**
     * Empty string when no account is signed in; webConnect then refuses every request.
     */
    private final String userId_;
    private final String userEmail_;

    public _WebInterface(Context context) {
        context_ = context;
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context_);
        if (account != null) {
            userId_ = account.getId();
            userEmail_ = account.getEmail();
        } else {
            userId_ = "";
            userEmail_ = "";
        }

    }

    /**
     * Returns without calling the callback when there is no user id or no usable network, and also
     * when the request or parsing fails, so callers cannot rely on the callback firing. decodeObj
     * picks a JSONObject reply when true and a JSONArray when false.
     */
    void webConnect(String filename, HashMap<String, String> parameter, boolean decodeObj, Consumer<Object> callback) {
        if (userId_ == null || userId_.isEmpty()) {
            Log.e("Syght", "webConnnect: leere UserId");
            return;
        }
        // nur mit Online/Internet
        if (isOnline()) {
            // Adds the email to the caller's own map, so the map passed in is changed.
            parameter.put("email", userEmail_);
            final String url = "https://syght.example/syght/" + filename +
                    "?version=3.108" +
                    "&userId=" + userId_;

            // Has to run in separate Thread
            new Thread(() -> {
                try {
                    URL u = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) u.openConnection();
                    conn.setReadTimeout(40000);
                    conn.setConnectTimeout(40000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    StringBuilder urlParameters = new StringBuilder();
                    // Each entry becomes "&key=value", so the body starts with an ampersand; for
                    // instance {email=a@b} becomes "&email=a@b". HashMap iteration order decides
                    // the field order.
                    for (Map.Entry<String, String> entry : parameter.entrySet()) {
                        urlParameters.append("&").append(entry.getKey()).append("=").append(entry.getValue());
                    }
                    OutputStream os = conn.getOutputStream();
                    os.write(urlParameters.toString().getBytes());
                    os.flush();
                    os.close();
                    // The callback runs on this worker thread, and only after a reply was read and
                    // parsed.
                    Object obj = getObject(decodeObj, conn);
                    callback.accept(obj);
                } catch (IOException e) {
                    Log.e("Syght", "Fehler in _WebInterface " + e);
                    e.printStackTrace(System.out);
                } catch (JSONException e) {
                    Log.e("Syght", "Fehler in _WebInterface " + e);
                    Log.e("Syght", "Fehler in _WebInterface " + url);
                    e.printStackTrace(System.out);
                }
            }).start();
        }
    }

    /**
     * Only the user id is encoded into the query, and the single form field is the email. If the
     * encoding exception is thrown, it is printed and the callback is never called.
     */
    public void uploadProfilePicture(String outputPath, String userId, Consumer<Object> callback) {
        try {
            final String upLoadServerUri = "https://syght.example/syght/" +
                    "uploadProfilePicture.php" +
                    "?userId=" + URLEncoder.encode(userId, "UTF-8") +
                    "&version=3.108";
            HashMap<String, String> params = new HashMap<>();
            params.put("email", userEmail_);
            uploadFile(upLoadServerUri, outputPath, params, callback);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace(System.out);
        }
    }


    /**
     * Before uploading, reads the EXIF DateTime of the picture behind the content Uri. A missing
     * stream, a missing tag or an unparsable date lands in the catch. That catch reports
     * outputPath on the calling thread, the same value a finished upload reports.
     */
    public void uploadImage(String outputPath, String userId, Double longitude, Double latitude, String userComment, Consumer<Object> callback) {
        try (InputStream in = context_.getContentResolver().openInputStream(Uri.parse(outputPath))) {
            ExifInterface exifInterface = new ExifInterface(Objects.requireNonNull(in));
            // Origin Image Time to Stamp
            String dateTimeString = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
            Date date = Objects.requireNonNull(_DateTime.getDateFormatFromImage().parse(Objects.requireNonNull(dateTimeString)));
            // Milliseconds to whole seconds, truncated: 1500000000999 ms becomes 1500000000.
            final long origTime = (long) (date.getTime() / 1000.0);
            final String upLoadServerUri = "https://syght.example/syght/" +
                    "upload.php" +
                    "?userId=" + URLEncoder.encode(userId, "UTF-8") +
                    "&version=3.108" +
                    "&description=" + URLEncoder.encode(userComment, "UTF-8");
            HashMap<String, String> params = new HashMap<>();
            // Longitude, latitude and time are URL-encoded before they become multipart field
            // values.
            params.put("longitude", URLEncoder.encode(longitude.toString(), "UTF-8"));
            params.put("latitude", URLEncoder.encode(latitude.toString(), "UTF-8"));
            byte[] bytes = userComment.getBytes();
            params.put(new String(bytes, StandardCharsets.UTF_8), "UTF-8");
            params.put("time", URLEncoder.encode(String.valueOf(origTime), "UTF-8"));
            params.put("email", userEmail_);
            uploadFile(upLoadServerUri, outputPath, params, callback);
        } catch (Exception e) {
            e.printStackTrace(System.out);
            callback.accept(outputPath);
        }
    }


    /**
     * Runs on a new thread. The picture is decoded, scaled to _Constants.maxImageSize wide and
     * compressed to JPEG at quality 100 before any connection is opened; a failure there reports
     * outputPath and skips the upload.
     */
    private void uploadFile(String upLoadServerUri, String outputPath, HashMap<String, String> params, Consumer<Object> callback) {
        final String boundary = "*****";
        // Thread, else android.os.NetworkOnMainThreadException
        new Thread(() -> {
            try {
                Uri imageUri = Uri.parse(outputPath);
                String lineEnd = "\r\n";
                int serverResponseCode;

                byte[] final_data = null;
                try {
                    Bitmap bitmap = _ImageManipulation.compressImage(ImageDecoder.decodeBitmap(ImageDecoder.createSource(
                            context_.getContentResolver(), Uri.parse(outputPath))), _Constants.maxImageSize);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    Objects.requireNonNull(bitmap).compress(Bitmap.CompressFormat.JPEG, 100, out);
                    final_data = out.toByteArray();
                    // The bytes are already copied into final_data, so the bitmap's pixel memory
                    // is freed right away.
                    bitmap.recycle();
                } catch (Exception e) {
                    callback.accept(outputPath);   // Marker für "nicht hochladen"
                    return;
                }

                HttpURLConnection conn = (HttpURLConnection) new URL(upLoadServerUri).openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");

                conn.setReadTimeout(40000);
                conn.setConnectTimeout(40000);

                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("ENCTYPE", "multipart/form-data");
                conn.setRequestProperty("Accept-Charset", "UTF-8");
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                conn.setRequestProperty("uploaded_file", "uploadFileName_");

                // Body order: the image part first, then one text part per params entry, then a
                // blank line and the closing boundary.
                DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                dos.writeBytes("--" + boundary + lineEnd);
                String fileExt = getFileExtension(imageUri);
                dos.writeBytes("Content-Disposition: form-data; name=\"uploaded_file\";filename=" + imageUri.getPath() + "." + fileExt + lineEnd);
                dos.writeBytes(lineEnd);

                dos.write(final_data, 0, final_data.length);
                dos.writeBytes(lineEnd);

                for (Map.Entry<String, String> pair : params.entrySet()) {
                    dos.writeBytes("--" + boundary + lineEnd);
                    dos.writeBytes("Content-Disposition: form-data; name=\"" + pair.getKey() + "\"" + lineEnd);
                    dos.writeBytes("Content-Type: text/html; charset=UTF-8" + lineEnd);
                    dos.writeBytes(lineEnd);
                    dos.writeBytes(pair.getValue());
                    dos.writeBytes(lineEnd);
                }
                dos.writeBytes(lineEnd);
                dos.writeBytes("--" + boundary + "--" + lineEnd);
                dos.flush();

                // Reading the status sends the request and waits for the reply, bounded by the
                // 40-second timeouts set above.
                serverResponseCode = conn.getResponseCode();
                dos.close();

                // Callback values: outputPath for HTTP 200, null for any other status and when the
                // request fails, so the entry is sent again.
                if (serverResponseCode == HttpURLConnection.HTTP_OK) {
                    callback.accept(outputPath);    // Marker für "hochgeladen"
                } else {
                    callback.accept(null);   // sonst null
                }
            } catch (Exception e) {
                e.printStackTrace(System.out);
                callback.accept(null);
            }
        }).start();
    }

    /**
     * Maps the Uri's content type to an extension, for example image/jpeg to jpg; the result is
     * null when the resolver reports no type.
     */
    public String getFileExtension(Uri uri) {
        ContentResolver cR = context_.getContentResolver();
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        return mime.getExtensionFromMimeType(cR.getType(uri));
    }

    /**
     * Uses the error stream when getInputStream throws, as it does for a 404, so a JSON error body
     * from the server is still parsed. The "\A" delimiter makes the scanner return the whole
     * stream as one token. An empty body leaves "", which neither JSON constructor accepts.
     */
    private static Object getObject(boolean decode, HttpURLConnection conn) throws JSONException, IOException {
        InputStream response;
        try {
            response = conn.getInputStream(); // FileNotFoundException (404)
        } catch (IOException e) {
            response = conn.getErrorStream();
            // No error body, e.g. a read timeout: the request failed.
            if (response == null) throw e;
        }
        Scanner scanner = new Scanner(response).useDelimiter("\\A"); // liest den ganzen Stream
        String responseStr = "";
        if (scanner.hasNext()) responseStr = scanner.next();

        if (decode)
            return new JSONObject(responseStr);
        else
            return new JSONArray(responseStr);
    }


    public boolean isAirplaneModeOn() {

        // A missing setting reads as 0, meaning off.
        return Settings.Global.getInt(context_.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Counts as online when the active network has Wi-Fi, cellular, Ethernet or Bluetooth
     * transport; no active network or no capabilities gives false.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context_.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network activeNetwork = cm.getActiveNetwork();
        if (activeNetwork == null) return false;
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(activeNetwork);
        return capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH));
    }

    /**
     * True only when the Wi-Fi adapter is enabled and associated with a network; this check uses
     * WifiManager, not ConnectivityManager.
     */
    public boolean checkWifiOnAndConnected() {
        WifiManager wifiMgr = (WifiManager) context_.getSystemService(Context.WIFI_SERVICE);
        if (Objects.requireNonNull(wifiMgr).isWifiEnabled()) { // Wi-Fi adapter is ON
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

            if (wifiInfo.getNetworkId() == -1) {
                return false; // Not connected to an access point
            }
            return true; // Connected to an access point
        } else {
            return false; // Wi-Fi adapter is OFF
        }
    }
}
