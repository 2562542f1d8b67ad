package com.valnera.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.valnera.app.smarttravel.SpUtil;
import com.valnera.smarttravel.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import standin.Phone;
import standin.UpdateServer;
import zddz.smarttravel.R;

/**
 * Job 12 (update check), from MainActivity with the update server stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private Application mApp;
    private UpdateServer mServer;

    @Before
    public void setUp() throws Exception {
        // The app's singletons would keep an earlier test's context.
        clear(UpdateSp.class, "instance");
        clear(UpdateHelper.class, "helper");
        clear(SpUtil.class, "instance");
        mApp = RuntimeEnvironment.getApplication();
        mServer = UpdateServer.start();
        Phone.start();
        Phone.grantPermissions();
        // Granted at install on a phone.
        shadowOf(mApp).grantPermissions(Manifest.permission.INTERNET);
        UpdateSp.getInstance(mApp).setAgree(true);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void newerVersionIsAnnouncedBadgedAndHandedToTheStore() {
        mServer.release(mApp.getPackageName(), "1.9");
        MainActivity main = launch();
        AskUpdateActivity screen = Robolectric.buildActivity(AskUpdateActivity.class,
                waitForStart(AskUpdateActivity.class)).setup().get();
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
        MainActivity main = launch();
        waitFor(() -> mServer.requests() == 1);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nextStarted(AskUpdateActivity.class));
        assertEquals(View.GONE, main.findViewById(R.id.iv_update_notice).getVisibility());
        assertTrue(text(openFromMenu(main), R.id.tv_version).contains("1.8"));

        // 1.9 is announced and "no prompt again" ticked: the next start badges it unannounced.
        mServer.release(mApp.getPackageName(), "1.9");
        launch();
        Robolectric.buildActivity(AskUpdateActivity.class, waitForStart(AskUpdateActivity.class)).setup().get()
                .findViewById(R.id.cb_no_prompt).performClick();
        MainActivity again = launch();
        waitFor(() -> again.findViewById(R.id.iv_update_notice).getVisibility() == View.VISIBLE);
        assertNull(nextStarted(AskUpdateActivity.class));
        assertEquals(View.VISIBLE, openFromMenu(again).findViewById(R.id.bt_update).getVisibility());
    }

    private static void clear(Class<?> c, String name) throws Exception {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    private MainActivity launch() {
        Intent launcher = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    private AskUpdateActivity openFromMenu(MainActivity main) {
        main.findViewById(R.id.ibt_set_up).performClick();
        shadowOf(mApp).getLatestPopupWindow().getContentView().findViewById(R.id.tv_update).performClick();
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
    private static void waitFor(BooleanSupplier condition) {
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
