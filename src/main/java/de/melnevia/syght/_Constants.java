/*
 * Shared request codes, the upload image width limit and a view type id.
 */
package de.melnevia.syght;

public class _Constants {
    public static final int REQUEST_UPLOAD_CODE = 0x8006;
    public static final int REQUEST_CAMERA_CODE = 32769;
    public static final int REQUEST_GPS_CODE = REQUEST_CAMERA_CODE + 2;
    public static final int maxImageSize = 1600;
    public static final int VIEW_TYPE_NEWS = 3;

}
