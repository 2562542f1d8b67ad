/*
 * Static checks a screen can run before asking the user for something: which runtime permissions
 * are still missing, whether the network, location, GPS or Wi-Fi is on, and whether the app may
 * start screens from the background. Each check reads the current system state and returns a
 * boolean or a list without prompting. In the connectivity, location and Wi-Fi checks a missing
 * system service counts as off, and the background check returns false on any exception.
 */
package com.valnera.permission;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Process;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限与系统开关检查
 */
public class PermissionHelper {

    /**
     * Returns the permissions of the array that are not granted, in order.
     */
    public static List<String> checkPermissions(Context context, String[] permissions) {
        // An empty list means all are granted; an empty array also gives an empty list.
        List<String> list = new ArrayList<>();
        for (String permission : permissions) {
            if (!checkPermission(context, permission)) {
                list.add(permission);
            }
        }
        return list;
    }

    public static boolean checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True while the active network is connected.
     */
    public static boolean checkNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives false rather than an exception.
        NetworkInfo active = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return active != null && active.isConnected();
    }

    /**
     * True when the location service is on through GPS or the network provider.
     */
    public static boolean checkLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either provider is enough: network location on with GPS off still counts as on.
        return locationManager != null
                && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static boolean checkGPS(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * True while Wi-Fi is switched on.
     */
    public static boolean checkWifi(Context context) {
        // Taken from the application context, so the manager holds no reference to an activity.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    /**
     * Whether the app may open screens from the background. vivo keeps this in its permission
     * manager (state 0 allows); xiaomi keeps it as app op 10021.
     */
    public static boolean checkDisplayWindowInBackground(Context context) {
        // Lower-casing makes the manufacturer match case-insensitive.
        if ("vivo".equals(Build.MANUFACTURER.toLowerCase())) {
            Uri uri = Uri.parse("content://com.vivo.permissionmanager.provider.permission/start_bg_activity");
            // Queries that maker's provider for this package's row; try-with-resources closes the
            // cursor, and a missing provider, row or column gives false.
            try (Cursor cursor = context.getContentResolver().query(uri, null, "pkgname = ?",
                    new String[]{context.getPackageName()}, null)) {
                return cursor != null && cursor.moveToFirst()
                        && cursor.getInt(cursor.getColumnIndexOrThrow("currentstate")) == 0;
            } catch (Exception e) {
                return false;
            }
        }
        try {
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // The overload that takes an int op code is called by reflection, checking the op for
            // this process's uid and package.
            Object mode = AppOpsManager.class.getMethod("checkOpNoThrow", int.class, int.class, String.class)
                    .invoke(appOpsManager, 10021, Process.myUid(), context.getPackageName());
            // Only MODE_ALLOWED counts; a non-Integer result, a missing method or any other
            // exception gives false, so devices without this op report not allowed.
            return mode instanceof Integer && (Integer) mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            return false;
        }
    }
}
