/*
 * Tests the pieces of the permission screen one at a time. PermissionHelper reports which
 * permissions are missing and which location providers are on, PermissionAdapter keeps a
 * deduplicated list of pending permissions, and PermissionActivity, built from intent extras,
 * rechecks on resume. The checks cover dropping granted rows, keeping the floating-window prompt
 * visible and not leaving a connectivity receiver registered after stop.
 */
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
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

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
        // Only ungranted entries come back: with CONNECT granted, the pair CONNECT, SCAN yields
        // just SCAN.
        assertEquals(Arrays.asList(SCAN), PermissionHelper.checkPermissions(app, new String[]{CONNECT, SCAN}));

        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // checkLocation passes with only the network provider on, while checkGPS looks at GPS
        // alone and fails.
        assertTrue(PermissionHelper.checkLocation(app));
        assertFalse(PermissionHelper.checkGPS(app));
    }

    @Test
    public void adapterKeepsOnePendingRowPerPermission() {
        PermissionAdapter adapter = new PermissionAdapter();
        // A null array is accepted and adds nothing; duplicates collapse in first-seen order, so
        // CONNECT, SCAN, CONNECT gives CONNECT, SCAN.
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
        // Granting after setup and then pausing and resuming drives the onResume recheck: one of
        // the two rows remains, and the screen stays open because SCAN is still missing.
        shadowOf(app).grantPermissions(CONNECT);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // onResume removes the granted row through getList().iterator().
        ListView list = controller.get().findViewById(R.id.lv_permission);
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void overlayRowKeepsItsOwnPromptAcrossReturns() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, PermissionActivity.class)
                .putExtra(PermissionActivity.NEED_ALL_FILE_ACCESS, true)
                .putExtra(PermissionActivity.NEED_ALL_FILE_ACCESS_PROMPT, "files")
                .putExtra(PermissionActivity.NEED_SYSTEM_ALERT_WINDOW, true)
                .putExtra(PermissionActivity.NEED_SYSTEM_ALERT_WINDOW_PROMPT, "overlay");
        ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class, intent).setup();
        TextView files = controller.get().findViewById(R.id.tv_all_file_access);
        TextView overlay = controller.get().findViewById(R.id.tv_system_alert_window);
        assertEquals("files", files.getText().toString());
        assertEquals("overlay", overlay.getText().toString());
        // Back from a settings screen, the pending floating-window row (type 0) still shows.
        controller.pause().resume();
        assertEquals(View.VISIBLE, overlay.getVisibility());
    }

    @Test
    public void returningWithoutStopKeepsOneNetworkReceiver() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, PermissionActivity.class)
                .putExtra(PermissionActivity.PERMISSION_ARRAY, new String[]{SCAN})
                .putExtra(PermissionActivity.NEED_NETWORK, true);
        ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class, intent).setup();
        // A resume that follows a pause without a stop, and then a real stop, must leave no
        // receiver for the connectivity action registered.
        controller.pause().resume();
        controller.pause().stop();
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(wrapper.getIntentFilter().hasAction("android.net.conn.CONNECTIVITY_CHANGE"));
        }
    }
}
