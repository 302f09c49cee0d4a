/*
 * Creates a MediaStore entry for a new image and rescales bitmaps to a given width.
 */
package de.melnevia.syght;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

public class _ImageManipulation {

    /**
     * Inserts a row on the primary external volume under the given relative path and display name,
     * and returns the Uri the resolver assigns.
     */
    public static Uri createImage(Context context, String path, String displayName) {
        ContentResolver resolver = context.getContentResolver();
        Uri imageUriOut = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        ContentValues asset = new ContentValues();
        asset.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        asset.put(MediaStore.MediaColumns.RELATIVE_PATH, path);
        return resolver.insert(imageUriOut, asset);
    }

    public static Bitmap compressImage(Bitmap bitmap, int size) {
        try {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            // Height keeps the aspect ratio with integer math: 4000x3000 at size 1600 gives
            // 1600x1200. Smaller images are scaled up to size as well, and any exception, such as
            // on a null bitmap, returns null.
            int newHeight = (size * h)/w;
            return Bitmap.createScaledBitmap(bitmap, size, newHeight,true);
        } catch (Exception e) {
            e.printStackTrace(System.out);
            return null;
        }
    }

}
