/*
 * Shows fifteen checkable scene buttons, three lighting effects and twelve weather presets, and
 * turns each tap into device writes through the mMainListener inherited from BaseFragment. One
 * click listener clears every check, checks the tapped button and sends a command. Effect taps add
 * a sync write 200 ms later. Weather taps send two writes 100 ms apart to devices the listener
 * reports as 0102, or one stored OrderSet command to other devices, and then call refreshCCT with
 * a value and its scale. notice works the other way: it hex-decodes incoming payloads, copies the
 * reported effect onto the checks and records per-light flash flags in the shared SpUtil instance.
 * onCreateView must run before clicks or notices, since it assigns the views and SpUtil.
 */
package com.valnera.app.smarttravel.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.valnera.app.smarttravel.OrderSet;
import com.valnera.app.smarttravel.SpUtil;
import com.valnera.bt.Convert;

import java.util.UUID;

import zddz.smarttravel.R;

/**
 * Keeps no scene state of its own apart from the check marks, so the checked button is the only
 * record in this class of the current scene.
 */
public class SceneFragment extends BaseFragment {


    /**
     * Inflated once and kept across view recreations, so listeners, typeface and check marks
     * survive when the fragment is shown again.
     */
    private View mRootView;
    /**
     * Assigned only in onCreateView; notice reads the stored light addresses from it and writes
     * its public flash flags, so a notification arriving before the view exists would dereference
     * null.
     */
    private SpUtil mSpUtil;

    /**
     * One checkable button per scene; clearCheck unchecks all fifteen, so the click handler and
     * notice keep at most one checked, like a radio group.
     */
    private CheckedTextView ctv_explode_flash;//爆闪
    private CheckedTextView ctv_gradients;//渐变
    private CheckedTextView ctv_slow_flash;//缓闪


    private CheckedTextView ctv_sunny;//晴天
    private CheckedTextView ctv_night;//夜晚
    private CheckedTextView ctv_cloudy;//多云

    private CheckedTextView ctv_light_rain;//小雨
    private CheckedTextView ctv_moderate_rain;//中雨
    private CheckedTextView ctv_heavy_rain;//大雨

    private CheckedTextView ctv_light_snow;//小雪
    private CheckedTextView ctv_moderate_snow;//中雪
    private CheckedTextView ctv_heavy_snow;//大雪

    private CheckedTextView ctv_thunderstorm;//雷雨
    private CheckedTextView ctv_mist;//雾
    private CheckedTextView ctv_dense_fog;//大雾

    /**
     * Created without a Looper argument, so it posts to the looper of the thread that constructs
     * the fragment; both the 200 ms sync write and the 100 ms follow-up write run through it.
     */
    private Handler mHandler=new Handler();

    /**
     * Every case uses the same order: clearCheck, then check the tapped view, then write. Swapping
     * the first two steps would leave nothing checked. The check mark changes before the write, so
     * it is shown even when the write fails.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ctv_explode_flash://爆闪

                    clearCheck();
                    ctv_explode_flash.setChecked(true);

                    // The effect command is sent at once and the sync request 200 ms later on
                    // mHandler, so the two writes are never sent back to back.
                    mMainListener.writeData(OrderSet.write_scene_explode_flash);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendSyun();
                        }
                    }, 200);

                    break;
                case R.id.ctv_gradients://渐变
                    clearCheck();
                    ctv_gradients.setChecked(true);
                    mMainListener.writeData(OrderSet.write_scene_gradients);

                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendSyun();
                        }
                    }, 200);

                    break;

                case R.id.ctv_slow_flash://缓闪
                    clearCheck();
                    ctv_slow_flash.setChecked(true);
                    mMainListener.writeData(OrderSet.write_scene_slow_flash);

                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendSyun();
                        }
                    }, 200);

                    break;

                case R.id.ctv_sunny://晴天
                    clearCheck();
                    ctv_sunny.setChecked(true);

                    // For 0102 devices there are two writes, the second posted 100 ms later by
                    // sendCmdDelay, and refreshCCT runs straight away without waiting for either.
                    // For other devices one stored command is sent, and refreshCCT runs only if
                    // writeData returns true.
                    if (mMainListener.isDev0102()) {
                        mMainListener.writeData(new byte[]{});
                        sendCmdDelay(new byte[]{});
                        mMainListener.refreshCCT(0.0f, 20);//值域[0,100]
                    } else {
                        if (mMainListener.writeData(OrderSet.write_scene_sunny)) {
                            mMainListener.refreshCCT(0.0f, 128);
                        }
                    }

                    break;
                case R.id.ctv_night://夜晚
                    clearCheck();
                    ctv_night.setChecked(true);

                    if (mMainListener.isDev0102()) {
                        mMainListener.writeData(new byte[]{});
                        sendCmdDelay(new byte[]{});
                        mMainListener.refreshCCT(0.0f, 100);//值域[0,100]
                    } else {
                        // Night passes 0.0 on a 255 scale while sunny passed 0.0 on a 128 scale,
                        // so each preset sets both the value and its scale, not just the value.
                        if (mMainListener.writeData(OrderSet.write_scene_night)) {
                            mMainListener.refreshCCT(0.0f, 255);
                        }
                    }

                    break;
                case R.id.ctv_cloudy://多云
                    clearCheck();
                    ctv_cloudy.setChecked(true);

                    if (mMainListener.isDev0102()) {
                        mMainListener.writeData(new byte[]{});
                        sendCmdDelay(new byte[]{});
                        // In the 0102 branch cloudy and light rain pass the literals 10 and 20 on
                        // the [0,100] scale. The other branch passes the fractions 0.1 and 0.2 on
                        // a 255 scale, so the two branches use different units.
                        mMainListener.refreshCCT(10.0f, 100);//值域[0,100]
                    } else {
                        if (mMainListener.writeData(OrderSet.write_scene_cloudy)) {
                            mMainListener.refreshCCT(0.1f, 255);
                        }

                    }
                    break;
                case R.id.ctv_light_rain://小雨
                    clearCheck();
                    ctv_light_rain.setChecked(true);
                    if (mMainListener.isDev0102()) {
                        mMainListener.writeData(new byte[]{});
                        sendCmdDelay(new byte[]{});
                        mMainListener.refreshCCT(20f, 100);//值域[0,100]
                    } else {
                        if (mMainListener.writeData(OrderSet.write_scene_light_rain)) {
                            mMainListener.refreshCCT(0.2f, 255);
                        }
                    }

                    break;
                case R.id.ctv_moderate_rain://中雨
                    clearCheck();
                    ctv_moderate_rain.setChecked(true);
                    if (mMainListener.isDev0102()) {
                        // From moderate rain on, the 0102 value is computed:
                        // getYelowPecent(0.23076923f) gives Math.round(23.076923) = 23. That
                        // number goes into the third byte of {0x04, 0x06, percent} and is also
                        // passed to refreshCCT, so the device and the display get the same figure.
                        // All computed percents lie between 23 and 50, inside a signed byte, so
                        // the cast keeps the value unchanged.
                        int percent = getYelowPecent(0.23076923f);
                        mMainListener.writeData(new byte[]{0x04, 0x06, (byte) percent});
                        sendCmdDelay(new byte[]{});
                        mMainListener.refreshCCT(percent, 100);//值域[0,100]
                    } else {
                        // Non-0102 values rise by 0.1 per preset, from cloudy at 0.1 to dense fog
                        // at 1.0, always on a 255 scale.
                        if (mMainListener.writeData(OrderSet.write_scene_moderate_rain)) {
                            mMainListener.refreshCCT(0.3f, 255);
                        }
                    }
                    break;
                case R.id.ctv_heavy_rain://大雨
                    clearCheck();
                    ctv_heavy_rain.setChecked(true);
                    if (mMainListener.isDev0102()) {
                        // 0.28571429 × 100 = 28.571429, which rounds to 29.
                        int percent = getYelowPecent(0.28571429f);
                        mMainListener.writeData(new byte[]{0x04, 0x06, (byte) percent});
                        sendCmdDelay(new byte[]{});
                        mMainListener.refreshCCT(percent, 100);//值域[0,100]
                    } else {
                        if (mMainListener.writeData(OrderSet.write_scene_heavy_rain)) {
                            mMainListener.refreshCCT(0.4f, 255);
                        }
                    }

                    break;
                case R.id.ctv_light_snow://小雪
                    clearCheck();
                    ctv_light_snow.setChecked(true);
                    if (mMainListener.isDev0102()) {
                        // 33.333334 rounds to 33.
                        int percent = getYelowPecent(0.33333334f);
                        mMainListener.writeData(new byte[]{0x04, 0x06, (byte) percent});
                        sendCmdDelay(new byte[]{});
                        mMainListener.refreshCCT(percent, 100);//值域[0,100]
                    } else {
                        if (mMainListener.writeData(OrderSet.write_scene_light_snow)) {
                            mMainListener.refreshCCT(0.5f, 255);
                        }
                    }
                    break;
                case R.id.ctv_moderate_snow://中雪
                    clearCheck();
                    ctv_moderate_snow.setChecked(true);
                    if (mMainListener.isDev0102()) {
                        // 37.5 rounds up to 38, since Math.round takes halves upward.
                        int percent = getYelowPecent(0.375f);
                        mMainListener.writeData(new byte[]{0x04, 0x06, (byte) percent});
                        sendCmdDelay(new byte[]{});
                        mMainListener.refreshCCT(percent, 100);//值域[0,100]
                    } else {
                        if (mMainListener.writeData(OrderSet.write_scene_moderate_snow)) {
                            mMainListener.refreshCCT(0.6f, 255);
                        }
                    }
                    break;
                case R.id.ctv_heavy_snow://大雪
                    clearCheck();
                    ctv_heavy_snow.setChecked(true);
                    if (mMainListener.isDev0102()) {
                        // 41.17647 rounds to 41.
                        int percent = getYelowPecent(0.41176470f);
                        mMainListener.writeData(new byte[]{0x04, 0x06, (byte) percent});
                        sendCmdDelay(new byte[]{});
                        mMainListener.refreshCCT(percent, 100);//值域[0,100]
                    } else {
                        if (mMainListener.writeData(OrderSet.write_scene_heavy_snow)) {
                            mMainListener.refreshCCT(0.7f, 255);
                        }
                    }
                    break;

                case R.id.ctv_thunderstorm://雷雨
                    clearCheck();
                    ctv_thunderstorm.setChecked(true);

                    if (mMainListener.isDev0102()) {
                        // 44.444445 rounds to 44.
                        int percent = getYelowPecent(0.44444445f);
                        mMainListener.writeData(new byte[]{0x04, 0x06, (byte) percent});
                        sendCmdDelay(new byte[]{});
                        mMainListener.refreshCCT(percent, 100);//值域[0,100]
                    } else {
                        if (mMainListener.writeData(OrderSet.write_scene_thunderstorm)) {
                            mMainListener.refreshCCT(0.8f, 255);
                        }
                    }

                    break;
                case R.id.ctv_mist://雾天
                    clearCheck();
                    ctv_mist.setChecked(true);
                    if (mMainListener.isDev0102()) {
                        // 47.368422 rounds to 47.
                        int percent = getYelowPecent(0.47368422f);
                        mMainListener.writeData(new byte[]{0x04, 0x06, (byte) percent});
                        sendCmdDelay(new byte[]{});
                        mMainListener.refreshCCT(percent, 100);//值域[0,100]
                    } else {
                        if (mMainListener.writeData(OrderSet.write_scene_mist)) {
                            mMainListener.refreshCCT(0.9f, 255);
                        }
                    }
                    break;
                case R.id.ctv_dense_fog://大雾
                    clearCheck();
                    ctv_dense_fog.setChecked(true);

                    if (mMainListener.isDev0102()) {
                        // 0.5 gives 50, the largest value any weather tap computes.
                        int percent = getYelowPecent(0.5f);
                        mMainListener.writeData(new byte[]{0x04, 0x06, (byte) percent});
                        sendCmdDelay(new byte[]{});
                        mMainListener.refreshCCT(percent, 100);//值域[0,100]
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
     * Turns a fraction into a whole percent by scaling by 100 and rounding half up; for example,
     * 0.375 becomes 37.5 and then 38. A fraction outside [0, 1] would give a value outside the
     * [0,100] range that the callers pass to refreshCCT.
     */
    private int getYelowPecent(float yellow) {
        return Math.round(yellow * 100);
    }


    /**
     * Sends the sync request after an effect change. For 0102 devices it returns at once, so on
     * those devices an effect tap produces one write only. It runs from a delayed post, so
     * isDev0102 is checked when the request is sent, not when the button was tapped.
     */
    private void sendSyun() {
        if (mMainListener.isDev0102()) {
            return;
        }
        mMainListener.writeData(OrderSet.write_sync);
    }


    /**
     * Unchecks all fifteen scene buttons; callers then check the one they want. Every field used
     * here is assigned in onCreateView, so that method must have run first.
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
        // The view tree, listeners and typeface are set up only on the first call; later calls
        // return the cached mRootView unchanged.
        if (mRootView == null) {
            mSpUtil = SpUtil.getInstance(getContext());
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

            // Loaded from the app's assets once per view creation and shared by all fifteen
            // buttons; createFromAsset throws if the font file is missing.
            Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "font/square_thin_black.ttf");
            ctv_explode_flash.setTypeface(typeface);
            ctv_gradients.setTypeface(typeface);
            ctv_slow_flash.setTypeface(typeface);
            ctv_sunny.setTypeface(typeface);
            ctv_night.setTypeface(typeface);
            ctv_cloudy.setTypeface(typeface);
            ctv_light_rain.setTypeface(typeface);
            ctv_moderate_rain.setTypeface(typeface);
            ctv_heavy_rain.setTypeface(typeface);
            ctv_light_snow.setTypeface(typeface);
            ctv_moderate_snow.setTypeface(typeface);
            ctv_heavy_snow.setTypeface(typeface);
            ctv_thunderstorm.setTypeface(typeface);
            ctv_mist.setTypeface(typeface);
            ctv_dense_fog.setTypeface(typeface);
        }
        // A reused view may still be attached to the parent from the last time it was shown.
        // Android allows only one parent per view, so adding it again without detaching it first
        // would throw.
        ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent != null) {
            parent.removeView(mRootView);
        }
        return mRootView;
    }

    @Override
    public void notice(String address, UUID uuid, byte[] value) {

        // Upper-case hex text lets the payload be matched against the OrderSet prefix strings
        // regardless of how Convert cases its hex digits.
        String noticeData = Convert.bytesToHexString(value).toUpperCase();
        if (noticeData.startsWith(OrderSet.notice_cct)) {//通知设备状态
            // Reads the fourth byte, so the payload must hold at least four bytes. A value of 0
            // clears the flash flag of whichever stored light address matches. Both ifs are
            // checked, so if the two stored addresses are equal, both flags change.
            if (value[3] == 0x00) {
                if (address.equals(mSpUtil.getLight1Address())) {
                    mSpUtil.mLight1Flash = false;
                }
                if (address.equals(mSpUtil.getLight2Address())) {
                    mSpUtil.mLight2Flash = false;
                }
            }
        } else if (noticeData.startsWith(OrderSet.notice_sync)) {//同步

            // Sync replies carry the mode in the fourth byte. Codes 1, 2 and 3 check the matching
            // effect button and set the light's flash flag. Code 0 only clears the flag and leaves
            // the checks as they are. Any other code changes nothing.
            if (value[3] == 0x01) {//爆闪
                clearCheck();
                ctv_explode_flash.setChecked(true);
                if (address.equals(mSpUtil.getLight1Address())) {
                    mSpUtil.mLight1Flash = true;
                }
                if (address.equals(mSpUtil.getLight2Address())) {
                    mSpUtil.mLight2Flash = true;
                }
            } else if (value[3] == 0x02) {//渐变
                clearCheck();
                ctv_gradients.setChecked(true);
                if (address.equals(mSpUtil.getLight1Address())) {
                    mSpUtil.mLight1Flash = true;
                }
                if (address.equals(mSpUtil.getLight2Address())) {
                    mSpUtil.mLight2Flash = true;
                }
            } else if (value[3] == 0x03) {//缓闪
                clearCheck();
                ctv_slow_flash.setChecked(true);
                if (address.equals(mSpUtil.getLight1Address())) {
                    mSpUtil.mLight1Flash = true;
                }
                if (address.equals(mSpUtil.getLight2Address())) {
                    mSpUtil.mLight2Flash = true;
                }
            } else if (value[3] == 0x00) {
                if (address.equals(mSpUtil.getLight1Address())) {
                    mSpUtil.mLight1Flash = false;
                }
                if (address.equals(mSpUtil.getLight2Address())) {
                    mSpUtil.mLight2Flash = false;
                }
            }
        } else if (noticeData.startsWith("")) {
            // This branch reads the mode from the second byte instead of the fourth. Codes 1 to 3
            // act as in the sync branch; any other code is ignored, and no flag is ever cleared
            // here.
            switch (value[1]) {
                case 0x01://爆闪
                    clearCheck();
                    ctv_explode_flash.setChecked(true);
                    if (address.equals(mSpUtil.getLight1Address())) {
                        mSpUtil.mLight1Flash = true;
                    }
                    if (address.equals(mSpUtil.getLight2Address())) {
                        mSpUtil.mLight2Flash = true;
                    }
                    break;
                case 0x02: // 渐变
                    clearCheck();
                    ctv_gradients.setChecked(true);
                    if (address.equals(mSpUtil.getLight1Address())) {
                        mSpUtil.mLight1Flash = true;
                    }
                    if (address.equals(mSpUtil.getLight2Address())) {
                        mSpUtil.mLight2Flash = true;
                    }
                    break;
                case 0x03://缓闪
                    clearCheck();
                    ctv_slow_flash.setChecked(true);
                    if (address.equals(mSpUtil.getLight1Address())) {
                        mSpUtil.mLight1Flash = true;
                    }
                    if (address.equals(mSpUtil.getLight2Address())) {
                        mSpUtil.mLight2Flash = true;
                    }
                    break;
            }
        }
    }

    /**
     * Writes cmd 100 ms later on mHandler, so it follows the caller's immediate write by at least
     * that long; the delayed writeData result is ignored. cmd is final so the posted runnable can
     * capture it.
     */
    private void sendCmdDelay(final byte[] cmd) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mMainListener.writeData(cmd);
            }
        }, 100);
    }

}
