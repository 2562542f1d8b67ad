package com.valnera.app.smarttravel;

import static com.valnera.TestSupport.idle;
import static com.valnera.TestSupport.launchMain;
import static com.valnera.TestSupport.startAgreedWithPermissions;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckedTextView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.valnera.app.smarttravel.activity.StudyActivity;
import com.valnera.app.smarttravel.dialog.BackgroundDialog;
import com.valnera.app.smarttravel.dialog.PasswordDialog;
import com.valnera.app.smarttravel.dialog.VersionDialog;
import com.valnera.bt.BleService;
import com.valnera.bt.Convert;
import com.valnera.bt.DevRecord;
import com.valnera.smarttravel.MainActivity;
import com.valnera.update.AskUpdateActivity;
import com.valnera.update.TextDialog;
import com.valnera.widget.CCTScaleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import standin.Lamp;
import zddz.smarttravel.R;

/**
 * Jobs 6 (CCT page), 8 (scene page), 9 (settings menu), 11 (version dialog), 14 (leaving) and 15
 * (dialogs), from MainActivity with one stand-in light connected, and the rules these pages rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static final String A1 = "00:11:22:33:44:01";
    /**
     * Scene tile ids in the same order as the old-model command array in
     * everySceneTileSendsItsCommandAndTicks.
     */
    private static final int[] TILES = {R.id.ctv_explode_flash, R.id.ctv_gradients, R.id.ctv_slow_flash,
            R.id.ctv_sunny, R.id.ctv_night, R.id.ctv_cloudy, R.id.ctv_light_rain, R.id.ctv_moderate_rain,
            R.id.ctv_heavy_rain, R.id.ctv_light_snow, R.id.ctv_moderate_snow, R.id.ctv_heavy_snow,
            R.id.ctv_thunderstorm, R.id.ctv_mist, R.id.ctv_dense_fog};
    private Application app;
    private BleService service;
    private MainActivity main;
    /**
     * Default locale saved in setUp, because one test replaces it and tearDown puts it back for
     * later tests.
     */
    private Locale locale;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        locale = Locale.getDefault();
        // Clears the preference singletons, grants permissions and accepts the agreement before
        // any activity starts.
        service = startAgreedWithPermissions();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    /** A saved light of the given model in range, then the app started from its launcher. */
    private void launch(String model) {
        // The light must be in range and saved as light 1 before launch, so the app finds and
        // connects to it at start.
        new Lamp(A1, "Smart travel 1", model);
        new DevRecord("Smart travel 1", A1, model).save();
        SpUtil.getInstance(app).setLight1Address(A1);
        main = launchMain().get();
        // Four seconds of looper time let the start-up connection work run before the test taps
        // anything.
        idle(4000);
    }

    /** The last command the light received. */
    private String sent() {
        // Reads the first GATT connection, so it assumes exactly one light is connected; the
        // result is the hex of its newest write.
        return Convert.bytesToHexString(shadowOf(service.getGattList().get(0)).getLatestWrittenBytes());
    }

    private String tap(int id) {
        main.findViewById(id).performClick();
        return sent();
    }

    private boolean checked(int id) {
        return ((CheckedTextView) main.findViewById(id)).isChecked();
    }

    private static String hex(byte[] bytes) {
        return Convert.bytesToHexString(bytes);
    }

    /**
     * Opens the settings popup, taps one item in it, idles 100 ms so the item's work runs, and
     * returns the newest dialog, which may be an earlier one if the item opened none.
     */
    private Dialog menu(int item) {
        main.findViewById(R.id.ibt_set_up).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(item).performClick();
        idle(100);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Native graphics are needed so the dial really draws and its pixels can be read below.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cctPageSendsPresetsBrightnessAndDial() {
        launch(Lamp.OLD_MODEL);
        assertEquals(app.getString(R.string.app_title), ((TextView) main.findViewById(R.id.tv_title)).getText().toString());
        ViewPager2 pager = main.findViewById(R.id.vp_content);
        assertEquals(0, pager.getCurrentItem());
        // A preset command must match OrderSet byte for byte, and the tapped tile must become
        // ticked.
        assertEquals(hex(OrderSet.write_cct_white), tap(R.id.ctv_white));
        assertTrue(checked(R.id.ctv_white));
        assertEquals(hex(OrderSet.write_cct_half), tap(R.id.ctv_half));
        assertEquals(hex(OrderSet.write_cct_yellow), tap(R.id.ctv_yellow));
        assertTrue(checked(R.id.ctv_yellow) && !checked(R.id.ctv_white));
        // The custom tile sends a built command, so only its A0 header is checked.
        assertTrue(tap(R.id.ctv_custom).startsWith("A0"));
        assertTrue(checked(R.id.ctv_custom));
        assertEquals(hex(OrderSet.write_cct_day_light), tap(R.id.ctv_day_light));
        assertTrue(checked(R.id.ctv_day_light));
        // Gives the day-light prompt time to close, since
        // dialogsOpenWithTheirLayoutAndReportTheirButtons shows it closing 3 s after showing.
        idle(3500);

        SeekBar bar = main.findViewById(R.id.sb_brightness);
        // The min and max icons move the bar to its ends and each sends an A0 command.
        assertTrue(tap(R.id.iv_min).startsWith("A0"));
        assertEquals(0, bar.getProgress());
        assertTrue(tap(R.id.iv_max).startsWith("A0"));
        assertEquals(bar.getMax(), bar.getProgress());
        idle(300);

        // The user drags the bar to 100: light + drive = 100 + 25.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // Start and stop tracking wrap the progress change, just as a real drag does.
        listener.onStartTrackingTouch(bar);
        bar.setProgress(100);
        listener.onStopTrackingTouch(bar);
        idle(400);
        byte[] cmd = shadowOf(service.getGattList().get(0)).getLatestWrittenBytes();
        // Bytes 1 and 2 are read unsigned and must add up to 125 within 1.
        assertEquals(125, (cmd[1] & 0xFF) + (cmd[2] & 0xFF), 1);

        // The user turns the dial from the right (270 degrees) to the left (90): a quarter of the scale.
        CCTScaleButton dial = main.findViewById(R.id.rb_cct);
        // The width's half serves as both x and y of the centre, so the touches run along the
        // dial's middle line.
        float c = dial.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        dial.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c + c / 2, c, 0));
        dial.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, c - c / 2, c, 0));
        dial.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, c - c / 2, c, 0));
        idle(400);
        cmd = shadowOf(service.getGattList().get(0)).getLatestWrittenBytes();
        assertEquals(0xA0, cmd[0] & 0xFF);
        // Byte 2's share of bytes 1 and 2 must come to 0.25 within 0.05, the quarter turn.
        assertEquals(0.25, (cmd[2] & 0xFF) / (double) ((cmd[1] & 0xFF) + (cmd[2] & 0xFF)), 0.05);
        Bitmap shot = Bitmap.createBitmap(dial.getWidth(), dial.getHeight(), Bitmap.Config.ARGB_8888);
        dial.draw(new Canvas(shot));
        assertTrue(Color.red(shot.getPixel((int) (c / 4), (int) c)) > 200); // the knob sits under the finger, on the left

        tap(R.id.tv_scene);
        assertEquals(1, pager.getCurrentItem());
        // The page background's drawable level follows the selected page, 1 for scenes and 0 for
        // CCT.
        assertEquals(1, main.findViewById(R.id.ll_page).getBackground().getLevel());
        tap(R.id.tv_cct);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(0, main.findViewById(R.id.ll_page).getBackground().getLevel());
    }

    @Test
    public void everySceneTileSendsItsCommandAndTicks() {
        // Old-model scene commands, indexed like TILES.
        byte[][] old = {OrderSet.write_scene_explode_flash, OrderSet.write_scene_gradients,
                OrderSet.write_scene_slow_flash, OrderSet.write_scene_sunny, OrderSet.write_scene_night,
                OrderSet.write_scene_cloudy, OrderSet.write_scene_light_rain, OrderSet.write_scene_moderate_rain,
                OrderSet.write_scene_heavy_rain, OrderSet.write_scene_light_snow,
                OrderSet.write_scene_moderate_snow, OrderSet.write_scene_heavy_snow,
                OrderSet.write_scene_thunderstorm, OrderSet.write_scene_mist, OrderSet.write_scene_dense_fog};
        launch(Lamp.OLD_MODEL);
        tap(R.id.tv_scene);
        for (int i = 0; i < TILES.length; i++) {
            assertEquals(hex(old[i]), tap(TILES[i]));
            assertTrue(checked(TILES[i]));
            // Time is moved on after each tap so that work due from one tile runs before the next
            // tap.
            idle(300);
        }
    }

    @Test
    public void menuOpensEachScreenAndDialog() {
        launch(Lamp.OLD_MODEL);
        Dialog password = menu(R.id.tv_password);
        assertTrue(password instanceof PasswordDialog && password.isShowing());
        assertEquals(app.getString(R.string.modify_pwd), text(password, R.id.tv_prompt));
        menu(R.id.tv_instructions);
        // lastStarted drains the started-activity queue, so each check sees only the newest start.
        assertEquals(StudyActivity.class.getName(), lastStarted());
        menu(R.id.tv_update);
        assertEquals(AskUpdateActivity.class.getName(), lastStarted());
        assertTrue(menu(R.id.tv_version) instanceof VersionDialog);
        Dialog policy = menu(R.id.tv_privacy_policy);
        assertTrue(policy instanceof TextDialog && policy.isShowing());
    }

    /**
     * Returns the class of the newest started activity and empties the queue; it throws if nothing
     * was started.
     */
    private String lastStarted() {
        Intent last = null;
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            last = next;
        }
        return last.getComponent().getClassName();
    }

    @Test
    public void versionDialogShowsAppAndDriverVersion() {
        launch(Lamp.OLD_MODEL);
        Dialog version = menu(R.id.tv_version);
        // The app version is shown with a V prefix, and the driver version must end in 1.10.
        assertEquals("V1.8", text(version, R.id.tv_app));
        assertTrue(text(version, R.id.tv_drive).endsWith("1.10"));
    }

    @Test
    public void theBackArrowLeavesAtOnceAndBackTwiceLeaves() {
        launch(Lamp.OLD_MODEL);
        // The back arrow finishes the activity and kills the process on the first press.
        tap(R.id.ibt_back);
        assertTrue(main.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // Clears the recorded kill so the double-back check below starts clean.
        ShadowProcess.reset();
        main.onBackPressed();
        // The first back press only shows a toast and must not kill the process; the second one
        // does.
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        main.onBackPressed();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void dialogsOpenWithTheirLayoutAndReportTheirButtons() {
        launch(Lamp.OLD_MODEL);
        // Auto mode asks first: No leaves it off, Yes turns it on.
        tap(R.id.ctv_auto);
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_no).performClick();
        assertFalse(checked(R.id.ctv_auto));
        tap(R.id.ctv_auto);
        Dialog prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(R.id.bt_yes).performClick();
        assertTrue(checked(R.id.ctv_auto));
        assertFalse(prompt.isShowing());

        // The day-light prompt closes itself 3 s after each showing; "no show next time" keeps it closed.
        tap(R.id.ctv_day_light);
        Dialog dayLight = ShadowDialog.getLatestDialog();
        assertTrue(dayLight.isShowing());
        // Traced: first showing at 0 ms, a new showing at 2000 ms, still open at 3500 ms, and
        // closed at 5500 ms. So the 3 s timer restarts with each showing instead of counting from
        // the first.
        idle(2000);
        dayLight.dismiss();
        dayLight.show();
        idle(1500);
        assertTrue(dayLight.isShowing());
        idle(2000);
        assertFalse(dayLight.isShowing());
        tap(R.id.ctv_day_light);
        dayLight = ShadowDialog.getLatestDialog();
        // After "no show" is ticked, tapping day light opens no new dialog, so the newest dialog
        // stays the same object.
        dayLight.findViewById(R.id.cb_no_show).performClick();
        idle(3500);
        tap(R.id.ctv_day_light);
        assertSame(dayLight, ShadowDialog.getLatestDialog());

        // Collects the callback calls in order, so the final string also checks their order.
        final StringBuilder pressed = new StringBuilder();
        BackgroundDialog background = new BackgroundDialog(main);
        background.setOnButtonListener(new BackgroundDialog.OnButtonListener() {
            @Override
            public void onExit() {
                pressed.append("exit ");
            }

            @Override
            public void onConfirm() {
                pressed.append("confirm");
            }
        });
        background.show();
        background.findViewById(R.id.bt_exit).performClick();
        // Exit both calls back and dismisses the dialog, so it must be shown again before confirm
        // is tested.
        assertFalse(background.isShowing());
        background.show();
        background.findViewById(R.id.bt_confirm).performClick();
        assertEquals("exit confirm", pressed.toString());
    }

    @Test
    public void newModelScenesSendLocaleFreeYellowPercentAndMaxKeepsFullBrightness() {
        // Makes German the default locale; the test name requires the sent commands not to change
        // because of it.
        Locale.setDefault(Locale.GERMANY);
        launch(Lamp.NEW_MODEL);
        // A NEW_MODEL lamp must switch the activity to the newer command set, checked here before
        // any command is sent.
        assertTrue(main.isDev0102());
        // The lamp echoes each yellow-white step while the user turns the dial: the dial stays under the finger.
        CCTScaleButton dial = main.findViewById(R.id.rb_cct);
        float c = dial.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        dial.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c + c / 2, c, 0));
        dial.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, c - c / 2, c + c / 3, 0));
        // Scale recorded before the lamp's echo is handled; after the echo it must be unchanged,
        // so the echo does not pull the dial away from the finger.
        float scale = dial.getScale();
        idle(100);
        // While the finger is still down, the newer model has already been sent a 0406 command.
        assertTrue(sent().startsWith("0406"));
        assertEquals(scale, dial.getScale(), 0f);
        dial.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, c - c / 2, c + c / 3, 0));
        idle(400);
        tap(R.id.tv_scene);
        // Each tile must tick on the new model too; only two tiles' exact commands are checked
        // after the loop.
        for (int tile : TILES) {
            tap(tile);
            assertTrue(checked(tile));
            idle(300);
        }
        assertEquals("040617", tap(R.id.ctv_moderate_rain));
        assertEquals("040632", tap(R.id.ctv_dense_fog));

        tap(R.id.tv_cct);
        tap(R.id.iv_max);
        tap(R.id.ctv_custom);
        idle(300);
        // After max and then custom, the command sent still carries the full-brightness value
        // instead of resetting it.
        assertEquals("040364", sent());
    }
}
