/*
 * Shows fifteen checkable scene buttons, three flash effects and twelve weather presets, and turns
 * each tap into write commands sent through mMainListener. Every tap goes to one shared listener,
 * which unchecks all buttons with clearCheck, checks the tapped one, and then writes at once or
 * schedules writes on mHandler. Weather presets fork on isDev0102: one path sends a command
 * carrying a percentage plus a second write 500 ms later, and the other sends an OrderSet command
 * whose success gates refreshCCT. Incoming notices come back through notice, which reads the bytes
 * as hex, updates the per-light flash flags on the shared SpUtil and unchecks or checks buttons to
 * match.
 */
package com.valnera.smarttravel.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.valnera.bt.Convert;
import com.valnera.app.smarttravel.OrderSet;
import com.valnera.app.smarttravel.SpUtil;
import com.valnera.app.smarttravel.fragment.BaseFragment;

import java.util.UUID;

import zddz.smarttravel.R;

/**
 * Fragment that owns the scene buttons; its views and listener are built once in onCreateView and
 * reused whenever the fragment's view is recreated.
 */
public class SceneFragment extends BaseFragment {

    /**
     * Inflated layout cached across onCreateView calls; a non-null value means the buttons below
     * are already found, wired and styled.
     */
    private View mRootView;

    /**
     * One button per scene; a new button must be added to clearCheck, to the setup in onCreateView
     * and to the click switch, or it will not take part in single selection.
     */
    private CheckedTextView
            ctv_explode_flash, ctv_gradients, ctv_slow_flash,

    ctv_sunny, ctv_night, ctv_cloudy,

    ctv_light_rain, ctv_moderate_rain, ctv_heavy_rain,

    ctv_light_snow, ctv_moderate_snow, ctv_heavy_snow,

    ctv_thunderstorm, ctv_mist, ctv_dense_fog;

    /**
     * Shared settings holder assigned in onCreateView; notice reads light addresses from it and
     * writes flash flags on it, so onCreateView must run before any notice is handled.
     */
    private SpUtil mSpUtil;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the fragment; every delayed write in this class runs there.
     */
    private Handler mHandler = new Handler();
    /**
     * Single listener shared by all fifteen buttons, dispatching on the clicked view's id.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Each case calls clearCheck before checking its own button, so after a tap only the
            // tapped button shows as checked.
            switch (v.getId()) {
                case R.id.ctv_explode_flash:
                    clearCheck();
                    ctv_explode_flash.setChecked(true);
                    // The scene write and the sync write are both posted with a 200 ms delay; the
                    // handler runs messages due at the same time in posting order, so the scene
                    // command goes out before the sync.
                    mHandler.postDelayed(() -> mMainListener.writeData(OrderSet.write_scene_explode_flash), 200);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // sendSyun returns without writing on a Dev0102 device, so there only
                            // the scene command is sent.
                            sendSyun();
                        }
                    }, 200);
                    break;

                // Gradients and slow flash follow the same pattern: a scene write and then a sync,
                // both after 200 ms.
                case R.id.ctv_gradients:
                    clearCheck();
                    ctv_gradients.setChecked(true);

                    mHandler.postDelayed(() -> mMainListener.writeData(OrderSet.write_scene_gradients), 200);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendSyun();
                        }
                    }, 200);
                    break;

                case R.id.ctv_slow_flash:
                    clearCheck();
                    ctv_slow_flash.setChecked(true);

                    mHandler.postDelayed(() -> mMainListener.writeData(OrderSet.write_scene_slow_flash), 200);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendSyun();
                        }
                    }, 200);
                    break;
                case R.id.ctv_sunny:
                    clearCheck();
                    ctv_sunny.setChecked(true);
                    // Weather presets take one of two paths. Dev0102 devices get an immediate
                    // write, a second write 500 ms later and an unconditional refreshCCT. Other
                    // devices get the OrderSet command, and refreshCCT runs only if writeData
                    // reports success.
                    if (mMainListener.isDev0102()) {
                        // The first write goes out at once and sendCmdDelay queues another 500 ms
                        // later; refreshCCT runs without waiting for the result of either.
                        mMainListener.writeData(new byte[]{});
                        sendCmdDelay(new byte[]{});
                        // Sunny passes 20 as the second value, while the other Dev0102 presets
                        // pass 100, or 99 for mist.
                        mMainListener.refreshCCT(0.0f, 20);
                    } else {
                        // refreshCCT is skipped when writeData returns false, so the displayed
                        // value only follows commands that were written.
                        if (mMainListener.writeData(OrderSet.write_scene_sunny)) {
                            // On this path the first refreshCCT argument steps by 0.1, from sunny
                            // at 0.0 to dense fog at 1.0. Sunny alone uses 128 as the second
                            // value; the rest use 255.
                            mMainListener.refreshCCT(0.0f, 128);
                        }
                    }
                    break;
                case R.id.ctv_night:
                    clearCheck();
                    ctv_night.setChecked(true);
                    if (mMainListener.isDev0102()) {
                        mMainListener.writeData(new byte[]{});
                        sendCmdDelay(new byte[]{});
                        mMainListener.refreshCCT(0.0f, 100);
                    } else {

                        if (mMainListener.writeData(OrderSet.write_scene_night)) {
                            mMainListener.refreshCCT(0.0f, 255);
                        }
                    }
                    break;
                case R.id.ctv_cloudy:
                    clearCheck();
                    ctv_cloudy.setChecked(true);
                    if (mMainListener.isDev0102()) {
                        mMainListener.writeData(new byte[]{});
                        sendCmdDelay(new byte[]{});
                        // Cloudy and light rain pass the fixed first values 10 and 20 instead of a
                        // computed percentage.
                        mMainListener.refreshCCT(10.0f, 100);
                    } else {

                        if (mMainListener.writeData(OrderSet.write_scene_cloudy)) {
                            mMainListener.refreshCCT(0.1f, 255);
                        }
                    }
                    break;
                case R.id.ctv_light_rain:
                    clearCheck();
                    ctv_light_rain.setChecked(true);
                    if (mMainListener.isDev0102()) {
                        mMainListener.writeData(new byte[]{});
                        sendCmdDelay(new byte[]{});
                        mMainListener.refreshCCT(20.0f, 100);
                    } else {
                        if (mMainListener.writeData(OrderSet.write_scene_light_rain)) {
                            mMainListener.refreshCCT(0.2f, 255);
                        }
                    }
                    break;
                case R.id.ctv_moderate_rain:
                    clearCheck();
                    ctv_moderate_rain.setChecked(true);
                    if (mMainListener.isDev0102()) {
                        // getYelowPecent(0.23076923f) rounds 23.076923 to 23, which becomes both
                        // the third command byte and the first refreshCCT argument.
                        int percent = getYelowPecent(0.23076923f);
                        // The percentage is narrowed to a byte; these presets produce only 23 to
                        // 50, so the cast leaves the value unchanged.
                        mMainListener.writeData(new byte[]{0x04, 0x06, (byte) percent});
                        sendCmdDelay(new byte[]{});
                        // The int percentage widens to float for refreshCCT, so 23 arrives as
                        // 23.0.
                        mMainListener.refreshCCT(percent, 100);
                    } else {

                        if (mMainListener.writeData(OrderSet.write_scene_moderate_rain)) {
                            mMainListener.refreshCCT(0.3f, 255);
                        }
                    }
                    break;
                case R.id.ctv_heavy_rain:
                    clearCheck();
                    ctv_heavy_rain.setChecked(true);
                    if (mMainListener.isDev0102()) {
                        // 0.2857143f times 100 is 28.57143, which rounds to 29.
                        int percent = getYelowPecent(0.2857143f);
                        mMainListener.writeData(new byte[]{0x04, 0x06, (byte) percent});
                        sendCmdDelay(new byte[]{});
                        mMainListener.refreshCCT(percent, 100);
                    } else {

                        if (mMainListener.writeData(OrderSet.write_scene_heavy_rain)) {
                            mMainListener.refreshCCT(0.4f, 255);
                        }
                    }
                    break;
                case R.id.ctv_light_snow:
                    clearCheck();
                    ctv_light_snow.setChecked(true);
                    if (mMainListener.isDev0102()) {
                        // 33.333334 rounds down to 33.
                        int percent = getYelowPecent(0.33333334f);
                        mMainListener.writeData(new byte[]{0x04, 0x06, (byte) percent});
                        sendCmdDelay(new byte[]{});
                        mMainListener.refreshCCT(percent, 100);
                    } else {

                        if (mMainListener.writeData(OrderSet.write_scene_light_snow)) {
                            mMainListener.refreshCCT(0.5f, 255);
                        }
                    }
                    break;
                case R.id.ctv_moderate_snow:
                    clearCheck();
                    ctv_moderate_snow.setChecked(true);
                    if (mMainListener.isDev0102()) {
                        // 0.375f gives exactly 37.5, and Math.round rounds halves up, so the
                        // percentage is 38.
                        int percent = getYelowPecent(0.375f);
                        mMainListener.writeData(new byte[]{0x04, 0x06, (byte) percent});
                        sendCmdDelay(new byte[]{});
                        mMainListener.refreshCCT(percent, 100);
                    } else {

                        if (mMainListener.writeData(OrderSet.write_scene_moderate_snow)) {
                            mMainListener.refreshCCT(0.6f, 255);
                        }
                    }
                    break;
                case R.id.ctv_heavy_snow:
                    clearCheck();
                    ctv_heavy_snow.setChecked(true);
                    if (mMainListener.isDev0102()) {
                        // 41.17647 rounds to 41.
                        int percent = getYelowPecent(0.4117647f);
                        mMainListener.writeData(new byte[]{0x04, 0x06, (byte) percent});
                        sendCmdDelay(new byte[]{});
                        mMainListener.refreshCCT(percent, 100);
                    } else {

                        if (mMainListener.writeData(OrderSet.write_scene_heavy_snow)) {
                            mMainListener.refreshCCT(0.7f, 255);
                        }
                    }
                    break;
                case R.id.ctv_thunderstorm:
                    clearCheck();
                    ctv_thunderstorm.setChecked(true);
                    if (mMainListener.isDev0102()) {
                        // 44.444445 rounds to 44.
                        int percent = getYelowPecent(0.44444445f);
                        mMainListener.writeData(new byte[]{0x04, 0x06, (byte) percent});
                        sendCmdDelay(new byte[]{});
                        mMainListener.refreshCCT(percent, 100);
                    } else {

                        if (mMainListener.writeData(OrderSet.write_scene_thunderstorm)) {
                            mMainListener.refreshCCT(0.8f, 255);
                        }
                    }
                    break;
                case R.id.ctv_mist:
                    clearCheck();
                    ctv_mist.setChecked(true);
                    if (mMainListener.isDev0102()) {
                        // 47.368422 rounds to 47.
                        int percent = getYelowPecent(0.47368422f);
                        mMainListener.writeData(new byte[]{0x04, 0x06, (byte) percent});
                        sendCmdDelay(new byte[]{});
                        mMainListener.refreshCCT(percent, 99);
                    } else {

                        if (mMainListener.writeData(OrderSet.write_scene_mist)) {
                            mMainListener.refreshCCT(0.9f, 255);
                        }
                    }
                    break;
                case R.id.ctv_dense_fog:
                    clearCheck();
                    ctv_dense_fog.setChecked(true);
                    if (mMainListener.isDev0102()) {
                        // 0.5f gives 50, the largest percentage these presets send.
                        int percent = getYelowPecent(0.5f);
                        mMainListener.writeData(new byte[]{0x04, 0x06, (byte) percent});
                        sendCmdDelay(new byte[]{});
                        mMainListener.refreshCCT(percent, 100);
                    } else {

                        if (mMainListener.writeData(OrderSet.write_scene_dense_fog)) {
                            mMainListener.refreshCCT(1.0f, 255);
                        }
                    }
                    break;

            }
        }
    };

    /**
     * Converts a fraction to a whole percentage with Math.round, which rounds halves toward
     * positive infinity, so 0.375f becomes 38; the byte cast in the callers keeps the value only
     * for results up to 127.
     */
    private int getYelowPecent(float yellow) {
        return Math.round(yellow * 100);
    }

    /**
     * Sends OrderSet.write_sync after a flash scene; Dev0102 devices return early and get no sync
     * write.
     */
    private void sendSyun() {
        if (mMainListener.isDev0102()) {
            return;
        }
        mMainListener.writeData(OrderSet.write_sync);
    }

    /**
     * Unchecks all fifteen buttons. Click handlers then check the new choice, while notice
     * sometimes calls it alone so that no scene is shown as selected.
     */
    private void clearCheck() {
        ctv_explode_flash.setChecked(false);
        ctv_gradients.setChecked(false);
        ctv_slow_flash.setChecked(false);
        ctv_sunny.setChecked(false);
        ctv_night.setChecked(false);
        ctv_cloudy.setChecked(false);
        ctv_light_rain.setChecked(false);
        ctv_moderate_rain.setChecked(false);
        ctv_heavy_rain.setChecked(false);
        ctv_light_snow.setChecked(false);
        ctv_moderate_snow.setChecked(false);
        ctv_heavy_snow.setChecked(false);
        ctv_thunderstorm.setChecked(false);
        ctv_mist.setChecked(false);
        ctv_dense_fog.setChecked(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation, view lookups, listener wiring and typeface loading happen only on the first
        // call; later calls return the cached view.
        if (mRootView == null) {
            mSpUtil = SpUtil.getInstance(getContext());
            // attachToRoot is false because the fragment framework attaches the returned view
            // itself.
            mRootView = inflater.inflate(R.layout.fragment_scene, container, false);
            ctv_explode_flash = mRootView.findViewById(R.id.ctv_explode_flash);
            ctv_explode_flash.setOnClickListener(mOnClickListener);
            ctv_gradients = mRootView.findViewById(R.id.ctv_gradients);
            ctv_gradients.setOnClickListener(mOnClickListener);
            ctv_slow_flash = mRootView.findViewById(R.id.ctv_slow_flash);
            ctv_slow_flash.setOnClickListener(mOnClickListener);
            ctv_sunny = mRootView.findViewById(R.id.ctv_sunny);
            ctv_sunny.setOnClickListener(mOnClickListener);
            ctv_night = mRootView.findViewById(R.id.ctv_night);
            ctv_night.setOnClickListener(mOnClickListener);
            ctv_cloudy = mRootView.findViewById(R.id.ctv_cloudy);
            ctv_cloudy.setOnClickListener(mOnClickListener);
            ctv_light_rain = mRootView.findViewById(R.id.ctv_light_rain);
            ctv_light_rain.setOnClickListener(mOnClickListener);
            ctv_moderate_rain = mRootView.findViewById(R.id.ctv_moderate_rain);
            ctv_moderate_rain.setOnClickListener(mOnClickListener);
            ctv_heavy_rain = mRootView.findViewById(R.id.ctv_heavy_rain);
            ctv_heavy_rain.setOnClickListener(mOnClickListener);
            ctv_light_snow = mRootView.findViewById(R.id.ctv_light_snow);
            ctv_light_snow.setOnClickListener(mOnClickListener);
            ctv_moderate_snow = mRootView.findViewById(R.id.ctv_moderate_snow);
            ctv_moderate_snow.setOnClickListener(mOnClickListener);
            ctv_heavy_snow = mRootView.findViewById(R.id.ctv_heavy_snow);
            ctv_heavy_snow.setOnClickListener(mOnClickListener);
            ctv_thunderstorm = mRootView.findViewById(R.id.ctv_thunderstorm);
            ctv_thunderstorm.setOnClickListener(mOnClickListener);
            ctv_mist = mRootView.findViewById(R.id.ctv_mist);
            ctv_mist.setOnClickListener(mOnClickListener);
            ctv_dense_fog = mRootView.findViewById(R.id.ctv_dense_fog);
            ctv_dense_fog.setOnClickListener(mOnClickListener);

            // One Typeface loaded from the app's assets is applied to every button, so the font
            // file is read once per fragment instance.
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "font/square_thin_black.ttf");
            ctv_explode_flash.setTypeface(tf);
            ctv_gradients.setTypeface(tf);
            ctv_slow_flash.setTypeface(tf);
            ctv_sunny.setTypeface(tf);
            ctv_night.setTypeface(tf);
            ctv_cloudy.setTypeface(tf);
            ctv_light_rain.setTypeface(tf);
            ctv_moderate_rain.setTypeface(tf);
            ctv_heavy_rain.setTypeface(tf);
            ctv_light_snow.setTypeface(tf);
            ctv_moderate_snow.setTypeface(tf);
            ctv_heavy_snow.setTypeface(tf);
            ctv_thunderstorm.setTypeface(tf);
            ctv_mist.setTypeface(tf);
            ctv_dense_fog.setTypeface(tf);
        }
        // The cached view may still sit in the container from an earlier view creation; Android
        // refuses to add a view that already has a parent, so it is detached first.
        ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent != null) {
            parent.removeView(mRootView);
        }
        return mRootView;
    }

    @Override
    public void notice(String address, UUID uuid, byte[] data) {

        // Notices are matched as uppercase hex text, so OrderSet prefixes match only if written in
        // uppercase hex.
        String noticeData = Convert.bytesToHexString(data).toUpperCase();
        // Each branch reads a fixed byte index, so data must hold at least four bytes for the
        // first two branches and two for the last, or an ArrayIndexOutOfBoundsException is thrown.
        if (noticeData.startsWith(OrderSet.notice_cct)) {
            // A zero status byte clears the flash flag of whichever saved light sent the notice;
            // an address matching neither light changes nothing.
            if (data[3] == 0x00) {
                // The two address checks are independent, so an address saved as both light 1 and
                // light 2 updates both flags.
                if (address.equals(mSpUtil.getLight1Address())) {
                    mSpUtil.mLight1Flash = false;
                }
                if (address.equals(mSpUtil.getLight2Address())) {
                    mSpUtil.mLight2Flash = false;
                }
            }
        } else if (noticeData.startsWith(OrderSet.notice_sync)) {
            // Status values 1, 2 and 3 are handled alike: every button is unchecked and the
            // sending light is marked as flashing, with no button checked afterwards.
            if (data[3] == 0x01) {
                clearCheck();
                if (address.equals(mSpUtil.getLight1Address())) {
                    mSpUtil.mLight1Flash = true;
                }
                if (address.equals(mSpUtil.getLight2Address())) {
                    mSpUtil.mLight2Flash = true;
                }

            } else if (data[3] == 0x02) {
                clearCheck();
                if (address.equals(mSpUtil.getLight1Address())) {
                    mSpUtil.mLight1Flash = true;
                }
                if (address.equals(mSpUtil.getLight2Address())) {
                    mSpUtil.mLight2Flash = true;
                }

            } else if (data[3] == 0x03) {
                clearCheck();
                if (address.equals(mSpUtil.getLight1Address())) {
                    mSpUtil.mLight1Flash = true;
                }
                if (address.equals(mSpUtil.getLight2Address())) {
                    mSpUtil.mLight2Flash = true;
                }

            } else if (data[3] == 0x00) {
                // Status 0 marks the sending light as not flashing and leaves the buttons as they
                // are.
                if (address.equals(mSpUtil.getLight1Address())) {
                    mSpUtil.mLight1Flash = false;
                }
                if (address.equals(mSpUtil.getLight2Address())) {
                    mSpUtil.mLight2Flash = false;
                }

            }
        } else if (noticeData.startsWith("")) {
            // In this branch byte 1 chooses the scene. The values 1, 2 and 3 check the explode
            // flash, gradients and slow flash buttons in that order and mark the sending light as
            // flashing; any other value changes nothing.
            if (data[1] == 0x01) {
                clearCheck();
                ctv_explode_flash.setChecked(true);
                if (address.equals(mSpUtil.getLight1Address())) {
                    mSpUtil.mLight1Flash = true;
                }
                if (address.equals(mSpUtil.getLight2Address())) {
                    mSpUtil.mLight2Flash = true;
                }

            } else if (data[1] == 0x02) {
                clearCheck();
                ctv_gradients.setChecked(true);
                if (address.equals(mSpUtil.getLight1Address())) {
                    mSpUtil.mLight1Flash = true;
                }
                if (address.equals(mSpUtil.getLight2Address())) {
                    mSpUtil.mLight2Flash = true;
                }

            } else if (data[1] == 0x03) {
                clearCheck();
                ctv_slow_flash.setChecked(true);
                if (address.equals(mSpUtil.getLight1Address())) {
                    mSpUtil.mLight1Flash = true;
                }
                if (address.equals(mSpUtil.getLight2Address())) {
                    mSpUtil.mLight2Flash = true;
                }

            }
        }
    }

    /**
     * Posts a write of the given array 500 ms later on mHandler, after the 200 ms flash posts; the
     * runnable keeps a reference to the array, so callers should not change it after the call.
     */
    private void sendCmdDelay(byte[] data) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on mHandler's looper; the result of writeData is ignored here, so a failed
                // delayed write leaves the buttons and refreshCCT untouched.
                mMainListener.writeData(data);
            }
        },500);
    }
}
