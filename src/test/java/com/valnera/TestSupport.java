package com.valnera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import com.valnera.app.smarttravel.SpUtil;
import com.valnera.bt.BleService;
import com.valnera.smarttravel.MainActivity;
import com.valnera.update.UpdateSp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.Phone;

/**
 * Setup and waiting steps the test classes share.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /** Sets a static field to null, such as a singleton that would keep an earlier test's context. */
    public static void clearStatic(Class<?> c, String name) throws Exception {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * The app's preference singletons forgotten (they would keep an earlier test's context), the
     * phone started with every permission granted, and the agreement accepted.
     */
    public static BleService startAgreedWithPermissions() throws Exception {
        clearStatic(SpUtil.class, "instance");
        clearStatic(UpdateSp.class, "instance");
        Application app = RuntimeEnvironment.getApplication();
        BleService service = Phone.start();
        Phone.grantPermissions();
        UpdateSp.getInstance(app).setAgree(true);
        return service;
    }

    /** MainActivity started from the app's launcher intent. */
    public static ActivityController<MainActivity> launchMain() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** Takes started activities until one of the given class; null if none. */
    public static Intent started(ContextWrapper context, Class<?> cls) {
        Intent intent;
        do {
            intent = shadowOf(context).getNextStartedActivity();
        } while (intent != null
                && (intent.getComponent() == null || !cls.getName().equals(intent.getComponent().getClassName())));
        return intent;
    }

    /** Moves the main looper's clock on by ms, running what falls due. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles the main looper until the condition holds (work on a worker thread reports through it). */
    public static void waitFor(BooleanSupplier condition) {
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
}
