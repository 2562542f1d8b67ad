/*
 * Follows the permission screen that MainActivity opens once the agreement is accepted and the
 * service is started with no Bluetooth permissions granted. One test grants the requested
 * permissions by hand and expects the service to be bound and the permission screen to finish; the
 * other cancels and expects MainActivity to finish as well.
 */
package com.valnera.permission;

import static com.valnera.TestSupport.launchMain;
import static com.valnera.TestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.valnera.smarttravel.MainActivity;
import com.valnera.update.UpdateSp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.Phone;
import zddz.smarttravel.R;

/**
 * From MainActivity: on S+ the missing Bluetooth permissions open the permission screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionJobTest {
    private Application app;
    private MainActivity main;
    private ActivityController<PermissionActivity> permission;

    @Before
    public void startAgreed() {
        app = RuntimeEnvironment.getApplication();
        Phone.start();
        UpdateSp.getInstance(app).setAgree(true);
        main = launchMain().get();
        Intent intent = started(main, PermissionActivity.class);
        permission = Robolectric.buildActivity(PermissionActivity.class, intent).setup();
    }

    @Test
    public void grantingBindsTheBluetoothService() {
        ListView list = permission.get().findViewById(R.id.lv_permission);
        // Three permission rows are pending and no service connection is bound yet.
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        permission.get().findViewById(R.id.bt_apply).performClick();
        // Robolectric does not answer permission requests, so the request is read back, the
        // permissions are granted and the result is delivered by hand; an all-zero array means
        // each entry is PackageManager.PERMISSION_GRANTED.
        ShadowActivity.PermissionsRequest request = shadowOf(permission.get()).getLastRequestedPermission();
        Phone.grantPermissions();
        int[] granted = new int[request.requestedPermissions.length];
        permission.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        // Pausing and resuming runs onResume with the granted permissions, and idling the main
        // looper runs the work it posts.
        permission.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertTrue(permission.get().isFinishing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void cancellingWithBluetoothMissingEndsTheApp() {
        // Cancelling while Bluetooth permissions are still missing is expected to finish
        // MainActivity too.
        permission.get().findViewById(R.id.bt_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }
}
