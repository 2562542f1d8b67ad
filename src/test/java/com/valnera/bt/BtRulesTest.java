/*
 * Checks the smaller rules that the Bluetooth flows depend on: hex and password byte conversion in
 * Convert, the SpUtil password and its 666666 fallback, BleService asking for location permission
 * and service, and the broadcasts BleService sends as a lamp becomes unreachable, connects and
 * disconnects. Each test works on the shared Robolectric application and reads its recorded
 * broadcasts or started activities through shadows.
 */
package com.valnera.bt;

import static com.valnera.TestSupport.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationManager;

import com.valnera.app.smarttravel.OrderSet;
import com.valnera.app.smarttravel.SpUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import standin.Lamp;
import standin.Phone;

/**
 * Rules the Bluetooth jobs rest on: byte conversions, the stored password, and BleService's
 * connection and permission paths.
 */
@RunWith(RobolectricTestRunner.class)
public class BtRulesTest {
    private static final String A1 = "00:11:22:33:44:01";

    /**
     * Searches every broadcast the application sent for one with this action and BLE_STATE extra;
     * -1 is also the default for a missing extra, so sent(action, -1) matches a broadcast that
     * carries no state.
     */
    private static boolean sent(String action, int state) {
        List<Intent> intents = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (Intent intent : intents) {
            if (action.equals(intent.getAction())
                    && intent.getIntExtra("com.valnera.bt.extra.BLE_STATE", -1) == state) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void convertPadsHexAndMapsDigitsToValues() {
        // Each byte becomes two upper-case hex digits with zero padding: 0x0A gives 0A, 0xC4 gives
        // C4, 0x00 gives 00 and 0xFF gives FF.
        assertEquals("0AC400FF", Convert.bytesToHexString(new byte[]{0x0A, (byte) 0xC4, 0x00, (byte) 0xFF}));
        // Each digit character maps to its numeric value rather than its character code, so
        // "109876" gives 1, 0, 9, 8, 7, 6.
        assertArrayEquals(new byte[]{1, 0, 9, 8, 7, 6}, Convert.password2bytes("109876"));
    }

    @Test
    public void passwordIsStoredEncryptedAndFallsBackTo666666() {
        Application app = RuntimeEnvironment.getApplication();
        SpUtil spUtil = new SpUtil(app);
        // With nothing stored the default 666666 is returned, and a stored value that is not in
        // the encrypted form also reads back as 666666.
        assertEquals("666666", spUtil.getPassword());
        app.getSharedPreferences("config", 0).edit().putString(SpUtil.Password, "not encrypted").commit();
        assertEquals("666666", spUtil.getPassword());
        spUtil.setPassword("123456");
        // The raw preference must differ from the plain text, yet getPassword returns 123456.
        assertNotEquals("123456", app.getSharedPreferences("config", 0).getString(SpUtil.Password, ""));
        assertEquals("123456", spUtil.getPassword());
    }

    @Test
    public void locationAsksForPermissionThenForTheService() {
        Application app = RuntimeEnvironment.getApplication();
        BleService service = Phone.start();
        // Without location permission the service starts PermissionActivity with
        // ACCESS_FINE_LOCATION in PERMISSION_ARRAY.
        service.startGpsLocation(3600000L, 200000f);
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals("com.valnera.permission.PermissionActivity", ask.getComponent().getClassName());
        assertTrue(Arrays.asList(ask.getStringArrayExtra("PERMISSION_ARRAY")).contains(Manifest.permission.ACCESS_FINE_LOCATION));

        Phone.grantPermissions();
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // With the permission granted but both providers off, a network location request asks for
        // the location service through NEED_LOCATION_SERVICE.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        service.startNetworkLocation(3600000L, 200000f);
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("NEED_LOCATION_SERVICE", false));
    }

    @Test
    public void connectionStatesFollowTheLight() {
        BleService service = Phone.start();
        Phone.grantPermissions();
        Lamp lamp = new Lamp(A1, "Smart travel 1", Lamp.OLD_MODEL);
        // With Bluetooth off, connectBle returns false at once and broadcasts ASK_OPEN_BLUETOOTH
        // without a state extra.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertFalse(service.connectBle(A1));
        assertTrue(sent("com.valnera.bt.action.ASK_OPEN_BLUETOOTH", -1));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        lamp.leave();
        service.connectBle(A1);
        // An unreachable lamp is given 11000 ms before BLE_STATE_CHANGED with state 4 is expected.
        idle(11000);
        assertTrue(sent("com.valnera.bt.action.BLE_STATE_CHANGED", 4));

        lamp.comeBack();
        service.connectBle(A1);
        idle(100);
        assertTrue(service.checkAddress(A1));
        // checkAddress is false for an empty address even while A1 is connected.
        assertFalse(service.checkAddress(""));
        service.discoverServices(A1);
        assertTrue(service.setCharacteristicNotification(A1, OrderSet.FFF0, OrderSet.FFF1, true));
        assertTrue(service.writeCharacteristic(A1, OrderSet.FFF0, OrderSet.FFF1, new byte[]{}));
        service.disconnectBle(A1);
        // disconnectBle clears the address at once, while the state 0 broadcast is checked only
        // after idling.
        assertFalse(service.checkAddress(A1));
        idle(100);
        assertTrue(sent("com.valnera.bt.action.BLE_STATE_CHANGED", 0));
    }
}
