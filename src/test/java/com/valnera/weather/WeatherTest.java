package com.valnera.weather;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnera.app.smarttravel.SpUtil;
import com.valnera.app.smarttravel.fragment.ContentFragment;
import com.valnera.bt.BleService;
import com.valnera.smarttravel.MainActivity;
import com.valnera.update.UpdateSp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.function.BooleanSupplier;

import standin.WeatherServer;
import zddz.smarttravel.R;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    private Application mApp;
    private WeatherServer mServer;
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // The app's singletons keep the first context; each test is a fresh install.
        for (Class<?> c : new Class<?>[]{UpdateSp.class, SpUtil.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c && Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        mServer = WeatherServer.start();
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        UpdateSp.getInstance(mApp).setAgree(true);
        Intent service = new Intent(mApp, BleService.class);
        BleService ble = Robolectric.buildService(BleService.class, service).create().get();
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, BleService.class), ble.onBind(service));
        Intent launcher = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        mMain = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    @Test
    public void aFixShowsTheWeatherOfTheNearestPlace() {
        LocationManager lm = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(lm).simulateLocation(fix(39.95, 116.35));
        waitFor(() -> "北京".equals(text(R.id.tv_city)));
        assertEquals(0, ((ImageView) mMain.findViewById(R.id.iv_weather)).getDrawable().getLevel());
        assertEquals(mApp.getResources().getStringArray(R.array.weather)[0], text(R.id.tv_weather));
        assertEquals("25", text(R.id.tv_temperature));
    }

    @Test
    public void weatherIsKeptForAnHourNearbyAndThroughAServerError() throws Exception {
        ContentFragment content = (ContentFragment) mMain.getSupportFragmentManager().findFragmentByTag("ContentFragment");
        content.updateWeather(fix(39.95, 116.35));
        waitFor(() -> "北京".equals(text(R.id.tv_city)));
        int requests = mServer.requests();

        // Within the hour and nearby: the stored weather, no request.
        content.updateWeather(fix(39.8, 116.5));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(requests, mServer.requests());
        assertEquals("北京", text(R.id.tv_city));

        // After the hour and 270 km away: fetched again.
        SpUtil.getInstance(mApp).setWeatherTime(new Date(System.currentTimeMillis() - 1000));
        content.updateWeather(fix(38.04, 114.51));
        waitFor(() -> "石家庄".equals(text(R.id.tv_city)));
        assertEquals(4, ((ImageView) mMain.findViewById(R.id.iv_weather)).getDrawable().getLevel());

        // The service does not cover this place and answers an error: the last weather stays.
        SpUtil.getInstance(mApp).setWeatherTime(new Date(System.currentTimeMillis() - 1000));
        content.updateWeather(fix(0, -140));
        waitFor(() -> mServer.requests() == requests + 2);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("石家庄", text(R.id.tv_city));
        assertEquals("22", text(R.id.tv_temperature));
    }

    private static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private String text(int id) {
        return ((TextView) mMain.findViewById(id)).getText().toString();
    }

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
