package com.valnera.weather;

import static com.valnera.TestSupport.idle;
import static com.valnera.TestSupport.launchMain;
import static com.valnera.TestSupport.startAgreedWithPermissions;
import static com.valnera.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnera.app.smarttravel.OrderSet;
import com.valnera.app.smarttravel.SpUtil;
import com.valnera.app.smarttravel.fragment.ContentFragment;
import com.valnera.bt.BleService;
import com.valnera.bt.DevRecord;
import com.valnera.smarttravel.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import standin.Lamp;
import standin.Phone;
import standin.WeatherServer;
import zddz.smarttravel.R;

/**
 * Weather and auto mode, from MainActivity with the weather server stand-in on this
 * machine.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    /**
     * Both advertised as a Lamp and stored as light 1, so the first GATT that written() reads is
     * expected to be this lamp's.
     */
    private static final String A1 = "00:11:22:33:44:01";
    private Application mApp;
    private WeatherServer mServer;
    private BleService mService;
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = WeatherServer.start();
        // Kept so that written() can reach the GATT connections the service opened.
        mService = startAgreedWithPermissions();
    }

    @Test
    public void aFixShowsTheWeatherAndAutoModeSendsItsPreset() {
        new Lamp(A1, "Smart travel 1", Lamp.OLD_MODEL);
        SpUtil.getInstance(mApp).setLight1Address(A1);
        // The lamp and the stored address are set before launch, and the fix is sent only after
        // launch, so the running activity receives it.
        launch();
        Phone.locate(LocationManager.NETWORK_PROVIDER, 39.95, 116.35);
        // The weather comes back from the local server rather than at once, so the test waits on
        // the city text before asserting.
        waitFor(() -> "北京".equals(text(R.id.tv_city)));
        // Icon level 0 and entry 0 of R.array.weather are checked together, which expects the icon
        // level and the text to index the same weather code.
        assertEquals(0, ((ImageView) mMain.findViewById(R.id.iv_weather)).getDrawable().getLevel());
        assertEquals(mApp.getResources().getStringArray(R.array.weather)[0], text(R.id.tv_weather));
        assertEquals("25", text(R.id.tv_temperature));

        autoOn();
        assertArrayEquals(OrderSet.write_scene_sunny, written());
    }

    @Test
    public void autoModeOnTheNewModelSendsItsYellowWhiteCommand() {
        new Lamp(A1, "Smart travel 1", Lamp.NEW_MODEL);
        // The saved record carries NEW_MODEL as well as the advertised data.
        new DevRecord("Smart travel 1", A1, Lamp.NEW_MODEL).save();
        SpUtil.getInstance(mApp).setLight1Address(A1);
        launch();
        Phone.locate(LocationManager.NETWORK_PROVIDER, 31.2, 121.5);
        waitFor(() -> "上海".equals(text(R.id.tv_city)));
        autoOn();
        // Code 11 (thunderstorm): 44 % yellow.
        assertArrayEquals(new byte[]{0x04, 0x06, 44}, written());
    }

    @Test
    public void weatherIsKeptForAnHourNearbyAndThroughAServerError() throws Exception {
        launch();
        // Fixes go straight to updateWeather, so each step hands over exactly one location.
        ContentFragment content = (ContentFragment) mMain.getSupportFragmentManager().findFragmentByTag("ContentFragment");
        content.updateWeather(fix(39.95, 116.35));
        waitFor(() -> "北京".equals(text(R.id.tv_city)));
        // Baseline after the first fetch; later steps count requests relative to it.
        int requests = mServer.requests();

        // Within the hour and nearby: the stored weather, no request.
        content.updateWeather(fix(39.8, 116.5));
        // Idling runs any queued work, and the test does not wait on a change, because here the
        // text must stay as it is.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(requests, mServer.requests());
        assertEquals("北京", text(R.id.tv_city));

        // After the hour and 270 km away: fetched again.
        SpUtil.getInstance(mApp).setWeatherTime(new Date(System.currentTimeMillis() - 1000));
        content.updateWeather(fix(38.04, 114.51));
        waitFor(() -> "石家庄".equals(text(R.id.tv_city)));
        // The icon level changes from 0 to 4, which shows that the new reply was applied.
        assertEquals(4, ((ImageView) mMain.findViewById(R.id.iv_weather)).getDrawable().getLevel());

        // The service does not cover this place and answers an error: the last weather stays.
        SpUtil.getInstance(mApp).setWeatherTime(new Date(System.currentTimeMillis() - 1000));
        content.updateWeather(fix(0, -140));
        // requests + 2 means one fetch for the second city and one for the failing place.
        waitFor(() -> mServer.requests() == requests + 2);
        // The server has counted the request but the app may not yet have handled the error reply,
        // so the test pauses and then idles before asserting.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("石家庄", text(R.id.tv_city));
        // "22" is the temperature from the second city's fetch, so it shows that the error reply
        // did not overwrite it.
        assertEquals("22", text(R.id.tv_temperature));
    }

    private void launch() {
        mMain = launchMain().get();
        idle(4000);
    }

    /** Taps auto and confirms the prompt. */
    private void autoOn() {
        mMain.findViewById(R.id.ctv_auto).performClick();
        // This assumes the auto prompt is the most recent dialog shown.
        Dialog prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(R.id.bt_yes).performClick();
    }

    private byte[] written() {
        // Only the latest write is visible, so any earlier commands on this GATT are not checked.
        return shadowOf(mService.getGattList().get(0)).getLatestWrittenBytes();
    }

    private static Location fix(double lat, double lon) {
        // Unlike Phone.locate, no time is set on this fix.
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    private String text(int id) {
        return ((TextView) mMain.findViewById(id)).getText().toString();
    }
}
