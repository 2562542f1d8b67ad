package com.valnera.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import zddz.smarttravel.R;

@RunWith(RobolectricTestRunner.class)
public class PermissionRulesTest {
    private static final String CONNECT = Manifest.permission.BLUETOOTH_CONNECT;
    private static final String SCAN = Manifest.permission.BLUETOOTH_SCAN;

    @Test
    public void helperReportsOnlyWhatIsMissing() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(CONNECT);
        assertEquals(Arrays.asList(SCAN), PermissionHelper.checkPermissions(app, new String[]{CONNECT, SCAN}));

        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertTrue(PermissionHelper.checkLocation(app));
        assertFalse(PermissionHelper.checkGPS(app));
    }

    @Test
    public void adapterKeepsOnePendingRowPerPermission() {
        PermissionAdapter adapter = new PermissionAdapter();
        adapter.addPermissions(null);
        adapter.addPermissions(new String[]{CONNECT, SCAN, CONNECT});
        assertArrayEquals(new String[]{CONNECT, SCAN}, adapter.getPermissions());
        adapter.removePermission(CONNECT);
        assertArrayEquals(new String[]{SCAN}, adapter.getPermissions());
    }

    @Test
    public void returningWithSomeGrantedDropsOnlyThoseRows() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, PermissionActivity.class)
                .putExtra(PermissionActivity.PERMISSION_ARRAY, new String[]{CONNECT, SCAN});
        ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class, intent).setup();
        shadowOf(app).grantPermissions(CONNECT);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // onResume removes the granted row through getList().iterator().
        ListView list = controller.get().findViewById(R.id.lv_permission);
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(controller.get().isFinishing());
    }
}
