/*
 * Launches MainActivity without first calling Phone.start, unlike the other tests, and expects it
 * to start CrashActivity. CrashActivity is then built from that intent, and its tv_content must
 * show the app_needs_bluetooth_ble_support text.
 */
package com.valnera.crash;

import static com.valnera.TestSupport.launchMain;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.valnera.smarttravel.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zddz.smarttravel.R;

@RunWith(RobolectricTestRunner.class)
public class NoBluetoothLeTest {

    @Test
    public void phoneWithoutBluetoothLeShowsTheErrorScreen() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = launchMain().get();

        Intent error = shadowOf(main).getNextStartedActivity();
        assertEquals(CrashActivity.class.getName(), error.getComponent().getClassName());
        // Robolectric only records the started intent, so CrashActivity is built from it to read
        // its content.
        CrashActivity crash = Robolectric.buildActivity(CrashActivity.class, error).setup().get();
        assertEquals(app.getString(R.string.app_needs_bluetooth_ble_support),
                ((TextView) crash.findViewById(R.id.tv_content)).getText().toString());
    }
}
