package com.valnera.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.valnera.app.smarttravel.SpUtil;
import com.valnera.bt.BleService;
import com.valnera.smarttravel.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import standin.UpdateServer;
import zddz.smarttravel.R;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private Application mApp;
    private UpdateServer mServer;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // The app's singletons keep the first context; each test is a fresh install.
        for (Class<?> c : new Class<?>[]{UpdateSp.class, UpdateHelper.class, SpUtil.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c && java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        mServer = UpdateServer.start();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void newerVersionIsAnnouncedBadgedAndHandedToTheStore() {
        mServer.release(mApp.getPackageName(), "1.9");
        MainActivity main = startMain();
        Intent ask = waitForStart(AskUpdateActivity.class);
        AskUpdateActivity screen = Robolectric.buildActivity(AskUpdateActivity.class, ask).setup().get();
        assertTrue(text(screen, R.id.tv_app).contains("1.8"));
        assertTrue(text(screen, R.id.tv_version).contains("1.9"));
        waitFor(() -> main.findViewById(R.id.iv_update_notice).getVisibility() == View.VISIBLE);

        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        ShadowPackageManager pm = shadowOf(mApp.getPackageManager());
        pm.addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        pm.addIntentFilterForActivity(store, filter);
        screen.findViewById(R.id.bt_update).performClick();
        assertEquals("market://details?id=zddz.smarttravel", shadowOf(mApp).getNextStartedActivity().getDataString());
    }

    @Test
    public void noPromptAgainStillBadgesAndTheMenuOpensTheScreenEitherWay() throws Exception {
        // 1.8 on the server: nothing is announced or badged; the menu opens the screen anyway.
        MainActivity main = startMain();
        waitFor(() -> mServer.requests() == 1);
        Thread.sleep(300);
        assertNull(nextStarted(AskUpdateActivity.class));
        assertEquals(View.GONE, main.findViewById(R.id.iv_update_notice).getVisibility());
        assertTrue(text(openFromMenu(main), R.id.tv_version).contains("1.8"));

        // 1.9 is announced and "no prompt again" ticked: the next start badges it unannounced.
        mServer.release(mApp.getPackageName(), "1.9");
        startMain();
        Intent ask = waitForStart(AskUpdateActivity.class);
        Robolectric.buildActivity(AskUpdateActivity.class, ask).setup().get().findViewById(R.id.cb_no_prompt).performClick();
        MainActivity again = startMain();
        waitFor(() -> again.findViewById(R.id.iv_update_notice).getVisibility() == View.VISIBLE);
        assertNull(nextStarted(AskUpdateActivity.class));
        assertEquals(View.VISIBLE, openFromMenu(again).findViewById(R.id.bt_update).getVisibility());
    }

    private MainActivity startMain() {
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_SCAN);
        UpdateSp.getInstance(mApp).setAgree(true);
        Intent service = new Intent(mApp, BleService.class);
        BleService ble = Robolectric.buildService(BleService.class, service).create().get();
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, BleService.class), ble.onBind(service));
        Intent launcher = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    private AskUpdateActivity openFromMenu(MainActivity main) {
        main.findViewById(R.id.ibt_set_up).performClick();
        ShadowApplication.getInstance().getLatestPopupWindow().getContentView().findViewById(R.id.tv_update).performClick();
        return Robolectric.buildActivity(AskUpdateActivity.class, nextStarted(AskUpdateActivity.class)).setup().get();
    }

    private Intent waitForStart(Class<?> activity) {
        Intent[] found = new Intent[1];
        waitFor(() -> (found[0] = nextStarted(activity)) != null);
        return found[0];
    }

    private Intent nextStarted(Class<?> activity) {
        Intent intent;
        while ((intent = shadowOf(mApp).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && activity.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** The check runs on a worker thread and reports through the main looper. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
