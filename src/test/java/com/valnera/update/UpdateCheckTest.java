/*
 * Checks the update check from MainActivity against an UpdateServer started before each test and
 * stopped after it. The app reports version 1.8: when the server releases 1.9 the
 * AskUpdateActivity screen is started, the main screen shows its notice badge and the update
 * button opens the store's market link. When the server has nothing newer, or after no prompt
 * again is ticked, no screen is announced, while the settings menu still opens it. The helpers
 * wait for started intents, open the screen from the menu and read a text view.
 */
package com.valnera.update;

import static com.valnera.TestSupport.clearStatic;
import static com.valnera.TestSupport.launchMain;
import static com.valnera.TestSupport.startAgreedWithPermissions;
import static com.valnera.TestSupport.started;
import static com.valnera.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.valnera.smarttravel.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import standin.UpdateServer;
import zddz.smarttravel.R;

/**
 * The update check, from MainActivity with the update server stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private Application mApp;
    private UpdateServer mServer;

    @Before
    public void setUp() throws Exception {
        // The app's singletons would keep an earlier test's context (startAgreedWithPermissions
        // clears the preference ones).
        clearStatic(UpdateHelper.class, "helper");
        mApp = RuntimeEnvironment.getApplication();
        // Started before startAgreedWithPermissions and stopped in tearDown, so each test has its
        // own server.
        mServer = UpdateServer.start();
        startAgreedWithPermissions();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void newerVersionIsAnnouncedBadgedAndHandedToTheStore() {
        // Releases 1.9 against the 1.8 the app reports, as the tv_app and tv_version checks below
        // expect.
        mServer.release(mApp.getPackageName(), "1.9");
        MainActivity main = launchMain().get();
        AskUpdateActivity screen = Robolectric.buildActivity(AskUpdateActivity.class,
                waitForStart(AskUpdateActivity.class)).setup().get();
        assertTrue(text(screen, R.id.tv_app).contains("1.8"));
        assertTrue(text(screen, R.id.tv_version).contains("1.9"));
        // The badge is awaited with waitFor instead of asserted at once.
        waitFor(() -> main.findViewById(R.id.iv_update_notice).getVisibility() == View.VISIBLE);

        // An activity for market VIEW intents is registered so the click's started intent can be
        // read; its data is the market link with the app package id.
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
        MainActivity main = launchMain().get();
        // Waits for the single request, then sleeps and idles so a late response reaches the main
        // thread before the check that nothing was announced.
        waitFor(() -> mServer.requests() == 1);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(started(mApp, AskUpdateActivity.class));
        assertEquals(View.GONE, main.findViewById(R.id.iv_update_notice).getVisibility());
        assertTrue(text(openFromMenu(main), R.id.tv_version).contains("1.8"));

        // 1.9 is announced and "no prompt again" ticked: the next start badges it unannounced.
        mServer.release(mApp.getPackageName(), "1.9");
        launchMain();
        Robolectric.buildActivity(AskUpdateActivity.class, waitForStart(AskUpdateActivity.class)).setup().get()
                .findViewById(R.id.cb_no_prompt).performClick();
        MainActivity again = launchMain().get();
        waitFor(() -> again.findViewById(R.id.iv_update_notice).getVisibility() == View.VISIBLE);
        assertNull(started(mApp, AskUpdateActivity.class));
        assertEquals(View.VISIBLE, openFromMenu(again).findViewById(R.id.bt_update).getVisibility());
    }

    /**
     * Opens the update screen through the tv_update item of the settings popup and builds it from
     * the recorded intent.
     */
    private AskUpdateActivity openFromMenu(MainActivity main) {
        main.findViewById(R.id.ibt_set_up).performClick();
        shadowOf(mApp).getLatestPopupWindow().getContentView().findViewById(R.id.tv_update).performClick();
        return Robolectric.buildActivity(AskUpdateActivity.class, started(mApp, AskUpdateActivity.class)).setup().get();
    }

    private Intent waitForStart(Class<?> activity) {
        // The one-element array lets the lambda store the found intent, since a lambda cannot
        // assign a local variable.
        Intent[] found = new Intent[1];
        waitFor(() -> (found[0] = started(mApp, activity)) != null);
        return found[0];
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
