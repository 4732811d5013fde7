/*
 * Static helpers with no shared state. The two formatters build new text on each call. The
 * permission helpers wrap the support library's checks, so a screen can test and ask in one call
 * and then handle the answer in its own onRequestPermissionsResult.
 */
package com.privolor.fan.iminicams.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time text, and the runtime permission and location checks the screens share.
 */
public class DateUtil {
    public static String formatDate(long time, String pattern) {
        // A new SimpleDateFormat is made on each call, so calls from different threads share no
        // formatter.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    /** Seconds as HH:mm:ss, e.g. 3725 gives 01:02:05 */
    public static String formatTime(int seconds) {
        // Hours are not wrapped at 24; e.g. 90000 gives 25:00:00.
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    public static boolean hasPermission(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when the permission is held already; otherwise asks for it, and the answer reaches
     * onRequestPermissionsResult with requestCode.
     */
    public static boolean requestPermission(Activity activity, String permission, int requestCode) {
        if (hasPermission(activity, permission)) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return false;
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS provider or the network provider counts; a missing LocationManager gives
        // false.
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static void openLocationSettings(Activity activity) {
        // Starts the system location settings from the given activity; no result comes back.
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
}
