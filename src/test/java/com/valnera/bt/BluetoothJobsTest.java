/*
 * Drives MainActivity and ScanActivity under Robolectric with Lamp devices created before launch,
 * covering scanning, pairing into the two light slots kept by SpUtil, the password handshake with
 * reconnection, and changing the password. setUp keeps the BleService returned by
 * startAgreedWithPermissions so tests can query its connection and scanning state directly instead
 * of through the screens. Each test creates its Lamp objects and any stored addresses first and
 * then calls launch(), which fills the shared main and mainController fields. The helpers
 * lightLevel and menu act on main, so they only work after launch().
 */
package com.valnera.bt;

import static com.valnera.TestSupport.idle;
import static com.valnera.TestSupport.launchMain;
import static com.valnera.TestSupport.startAgreedWithPermissions;
import static com.valnera.TestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valnera.app.smarttravel.SpUtil;
import com.valnera.app.smarttravel.activity.ScanActivity;
import com.valnera.app.smarttravel.fragment.MainListener;
import com.valnera.smarttravel.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.Lamp;
import standin.Phone;
import zddz.smarttravel.R;

/**
 * Jobs 4 (scan and pair), 5 (connect and handshake) and 10 (change password), from MainActivity
 * with stand-in lights in range.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothJobsTest {
    /**
     * A1 and A2 are tapped in that order in the pairing test, which is why A1 is expected in the
     * light 1 slot and A2 in the light 2 slot.
     */
    private static final String A1 = "00:11:22:33:44:01";
    private static final String A2 = "00:11:22:33:44:02";
    private Application app;
    /**
     * Tests call checkAddress and isScanning on this service to confirm what the screens report.
     */
    private BleService service;
    /**
     * Kept so a test can drive MainActivity's lifecycle afterwards, such as pause and resume
     * before reading isDev0102, or destroy before checking that a lost light is not reconnected.
     */
    private ActivityController<MainActivity> mainController;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        service = startAgreedWithPermissions();
    }

    /**
     * Sets main and mainController, which the other helpers and asserts depend on; idle(1000) runs
     * the work queued during the launch.
     */
    private void launch() {
        mainController = launchMain();
        main = mainController.get();
        idle(1000);
    }

    /**
     * Clicks the row whose item mAddress equals address, or throws AssertionError naming the
     * address when no row matches.
     */
    private static void tap(RecyclerView list, String address) {
        DeviceItemRAdapter adapter = (DeviceItemRAdapter) list.getAdapter();
        // A RecyclerView binds view holders only after measure and layout, so without these two
        // calls findViewHolderForAdapterPosition would find no holder; 1000 by 2000 gives room for
        // the few rows these tests list.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i).mAddress.equals(address)) {
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
                return;
            }
        }
        throw new AssertionError(address + " not listed");
    }

    /**
     * The tests expect level 1 while that light is paired and connected, and level 0 after it is
     * unpaired or leaves.
     */
    private int lightLevel(int id) {
        return ((ImageButton) main.findViewById(id)).getDrawable().getLevel();
    }

    /**
     * Opens the settings popup from ibt_set_up, clicks the given item in the latest popup window
     * and returns the latest dialog, so the item must open a dialog or an older dialog is
     * returned.
     */
    private Dialog menu(int item) {
        main.findViewById(R.id.ibt_set_up).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(item).performClick();
        idle(100);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Index c - '0' turns each digit into its key, for example '7' gives keys[7], tv_seven; any
     * non-digit character falls outside 0..9 and throws ArrayIndexOutOfBoundsException.
     */
    private static void type(Dialog dialog, String digits) {
        int[] keys = {R.id.tv_zero, R.id.tv_one, R.id.tv_two, R.id.tv_three, R.id.tv_four,
                R.id.tv_five, R.id.tv_six, R.id.tv_seven, R.id.tv_eight, R.id.tv_nine};
        for (char c : digits.toCharArray()) {
            dialog.findViewById(keys[c - '0']).performClick();
        }
        // Done must already be enabled by the typed digits; otherwise the test fails here before
        // the click.
        assertTrue(dialog.findViewById(R.id.tv_done).isEnabled());
        dialog.findViewById(R.id.tv_done).performClick();
    }

    @Test
    public void scanListsSmartTravelLightsAndPairsThemIntoTwoSlots() {
        Lamp lamp1 = new Lamp(A1, "Smart travel 1", Lamp.OLD_MODEL);
        Lamp lamp2 = new Lamp(A2, "Smart travel 2", Lamp.NEW_MODEL);
        // The count of 2 below expects this third device to be left out of the list while the two
        // Smart travel lamps are shown.
        Lamp other = new Lamp("00:11:22:33:44:03", "Other light", Lamp.OLD_MODEL);
        launch();
        // With no light paired, tapping the left light is expected to start ScanActivity;
        // Robolectric only records started intents, so the screen is built from that intent.
        main.findViewById(R.id.ibt_left_light).performClick();
        Intent scanIntent = started(app, ScanActivity.class);
        assertNotNull(ScanActivity.class.getSimpleName() + " not started", scanIntent);
        ActivityController<ScanActivity> scanController =
                Robolectric.buildActivity(ScanActivity.class, scanIntent).setup();
        ScanActivity scan = scanController.get();
        idle(100);
        Phone.scan(lamp1, lamp2, other);
        idle(100);
        RecyclerView others = scan.findViewById(R.id.rv_other_device);
        RecyclerView connected = scan.findViewById(R.id.rv_connected_device);
        assertEquals(2, others.getAdapter().getItemCount());

        // Tapping unpaired rows pairs them in turn, A1 filling slot 1 and A2 slot 2, which moves
        // both to the connected list and sets both icons to level 1.
        tap(others, A1);
        idle(1000);
        tap(others, A2);
        idle(1000);
        SpUtil spUtil = SpUtil.getInstance(app);
        assertEquals(A1, spUtil.getLight1Address());
        assertEquals(A2, spUtil.getLight2Address());
        assertEquals(2, connected.getAdapter().getItemCount());
        assertEquals(1, lightLevel(R.id.ibt_left_light));
        assertEquals(1, lightLevel(R.id.ibt_right_light));
        // The DevRecord saved through LitePal for A1 is expected to keep the advertised data in
        // mfudata.
        assertTrue(LitePal.where("address=?", A1).findFirst(DevRecord.class).mfudata.contains("5A44"));

        // Tapping a connected row unpairs it: the slot becomes an empty string, the service no
        // longer holds A1, one connected row remains and the left icon returns to 0.
        tap(connected, A1);
        idle(1000);
        assertEquals("", spUtil.getLight1Address());
        assertFalse(service.checkAddress(A1));
        assertEquals(1, connected.getAdapter().getItemCount());
        assertEquals(0, lightLevel(R.id.ibt_left_light));

        TextView btScan = scan.findViewById(R.id.bt_scan);
        // Scanning is running at this point, so the first click stops it and shows scan_device,
        // and the second click restarts it and shows stop_scan.
        btScan.performClick();
        idle(100);
        assertFalse(service.isScanning());
        assertEquals(app.getString(R.string.scan_device), btScan.getText().toString());
        btScan.performClick();
        idle(100);
        assertTrue(service.isScanning());
        assertEquals(app.getString(R.string.stop_scan), btScan.getText().toString());

        // Leaving the screen and coming back keeps it bound; closing it releases the service.
        scanController.pause().stop().start().resume();
        assertTrue(held(ScanActivity.class));
        btScan.performClick();
        idle(100);
        assertTrue(service.isScanning());

        // Light 2 advertised 5A4400510102: MainActivity treats the pair as the new model.
        scan.findViewById(R.id.bt_close).performClick();
        scanController.pause().stop().destroy();
        assertFalse(held(ScanActivity.class));
        mainController.pause().resume();
        assertTrue(((MainListener) main).isDev0102());
    }

    /** Whether a receiver or service connection of the given activity is still held. */
    private boolean held(Class<?> activity) {
        List<Object> held = new ArrayList<>(shadowOf(app).getBoundServiceConnections());
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            held.add(wrapper.getBroadcastReceiver());
        }
        for (Object o : held) {
            // Only classes declared inside the activity count, matched by the name prefix
            // "Activity$", for example ScanActivity$1.
            if (o.getClass().getName().startsWith(activity.getName() + "$")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void savedLightsConnectCheckPasswordAndReconnect() {
        Lamp lamp1 = new Lamp(A1, "Smart travel 1", Lamp.OLD_MODEL);
        // This lamp answers only to 123456, so the stored default 666666 is refused and a password
        // dialog is expected for light 2.
        new Lamp(A2, "Smart travel 2", Lamp.OLD_MODEL).password("123456");
        SpUtil.getInstance(app).setLight1Address(A1);
        SpUtil.getInstance(app).setLight2Address(A2);
        launch();
        assertEquals(1, lightLevel(R.id.ibt_left_light));
        assertEquals(1, lightLevel(R.id.ibt_right_light));
        // The 4000 ms idle lets both handshakes finish: light 1 produces the pwd_correct toast and
        // light 2 leaves its error dialog open.
        idle(4000);
        assertEquals(app.getString(R.string.pwd_correct), ShadowToast.getTextOfLatestToast());

        // Light 2 refused 666666: its dialog takes the lamp's own password.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.light2_pwd_error),
                ((TextView) dialog.findViewById(R.id.tv_prompt)).getText().toString());
        // Cleared so the next toast check sees only the result of the retyped password.
        ShadowToast.reset();
        type(dialog, "123456");
        idle(1000);
        assertEquals(app.getString(R.string.pwd_correct), ShadowToast.getTextOfLatestToast());
        assertTrue(service.checkAddress(A2));

        Dialog version = menu(R.id.tv_version);
        assertTrue(((TextView) version.findViewById(R.id.tv_drive)).getText().toString().contains("1.10"));

        // Light 1 leaving drops its icon to 0; after it comes back, 8000 ms of idling gives the
        // retry time to reconnect and restore level 1.
        lamp1.leave();
        idle(1000);
        assertEquals(0, lightLevel(R.id.ibt_left_light));
        lamp1.comeBack();
        idle(8000);
        assertEquals(1, lightLevel(R.id.ibt_left_light));
        assertTrue(service.checkAddress(A1));

        // A closed main screen stops retrying a lost light.
        lamp1.leave();
        idle(1000);
        mainController.pause().stop().destroy();
        lamp1.comeBack();
        idle(8000);
        assertFalse(service.checkAddress(A1));
    }

    @Test
    public void changedPasswordIsKeptByTheLightsAndUsedNextTime() {
        Lamp lamp1 = new Lamp(A1, "Smart travel 1", Lamp.OLD_MODEL);
        Lamp lamp2 = new Lamp(A2, "Smart travel 2", Lamp.OLD_MODEL);
        SpUtil.getInstance(app).setLight1Address(A1);
        SpUtil.getInstance(app).setLight2Address(A2);
        launch();
        idle(4000);

        Dialog dialog = menu(R.id.tv_password);
        type(dialog, "1234567"); // the seventh digit is ignored
        // After 2500 ms the dialog has closed and both lamps and SpUtil hold the first six digits,
        // 123456.
        idle(2500);
        assertFalse(dialog.isShowing());
        assertEquals("123456", lamp1.getPassword());
        assertEquals("123456", lamp2.getPassword());
        assertEquals("123456", SpUtil.getInstance(app).getPassword());

        // Cleared so the toast read later comes from the reconnect that uses the stored 123456.
        ShadowToast.reset();
        lamp1.leave();
        idle(1000);
        lamp1.comeBack();
        idle(12000);
        assertTrue(service.checkAddress(A1));
        assertEquals(app.getString(R.string.pwd_correct), ShadowToast.getTextOfLatestToast());
        // The latest dialog is still the closed password dialog, which shows no password error
        // prompt was opened on reconnect.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }
}
