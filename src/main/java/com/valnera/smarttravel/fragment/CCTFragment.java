/*
 * Shows and sends lamp color-temperature and brightness settings and picks a light scene from the
 * current weather. Button clicks, the dial and the slider build byte commands from OrderSet arrays
 * and send them through mMainListener.writeData, which returns whether the write worked. Two
 * command sets exist, chosen on every action by mMainListener.isDev0102(). notice() parses hex
 * replies from the lamp and moves the controls to match. updateWeather() fetches weather on a
 * background thread and posts results through mHandler. OrderSet arrays are reused and edited in
 * place, so a command carries whatever bytes were last written into that array.
 */
package com.valnera.smarttravel.fragment;

import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valnera.bt.Convert;
import com.valnera.location.CoordinateUtil;
import com.valnera.app.smarttravel.OrderSet;
import com.valnera.app.smarttravel.SpUtil;
import com.valnera.app.smarttravel.fragment.BaseFragment;
import com.valnera.smarttravel.activity.ScanActivity;
import com.valnera.app.smarttravel.dialog.DayLightPromptDialog;
import com.valnera.app.smarttravel.dialog.PromptDialog;
import com.valnera.weather.HttpUtil;
import com.valnera.weather.LanguageUtil;
import com.valnera.weather.LocationJson;
import com.valnera.weather.NowJson;
import com.valnera.widget.CCTScaleButton;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import zddz.smarttravel.R;

/**
 * All view fields are filled once in onCreateView, and the handler is created there too. Methods
 * that touch views, mSpUtil or mHandler need the view to exist; refreshCCT checks mRootView for
 * this reason.
 */
public class CCTFragment extends BaseFragment {


    private View mRootView;
    /**
     * Created on the thread running onCreateView. It runs the repeating send loops, the delayed
     * final sends and the weather results posted from the network thread.
     */
    private Handler mHandler;
    private SpUtil mSpUtil;

    private TextView tv_weather;
    private TextView tv_temperature;
    private TextView tv_city;
    private ImageView iv_cct;
    private TextView tv_led;
    private CCTScaleButton rb_cct;
    private SeekBar sb_brightness;
    private ImageView iv_min;
    private ImageView iv_max;
    private CheckedTextView ctv_white;
    private CheckedTextView ctv_half;
    private CheckedTextView ctv_yellow;
    private CheckedTextView ctv_custom;
    private CheckedTextView ctv_day_light;
    private CheckedTextView ctv_auto;
    private TextView tv_lightT1;
    private TextView tv_driveT1;
    private TextView tv_lightT2;
    private TextView tv_driveT2;
    private LinearLayout ll_weather;
    private ImageView iv_weather;
    private ImageButton ibt_left_light;
    private ImageButton ibt_right_light;
    private boolean isOpen = false;
    /**
     * Remembers which saved lamp address connected in each slot, so a later disconnect can be
     * matched to the left or right icon. Starts empty, so a disconnect before any connect matches
     * only an empty address.
     */
    private String mLight1Address = "";
    private String mLight2Address = "";
    /**
     * One listener handles every clickable view and dispatches on view id. Each preset path clears
     * the other check marks only after a successful write, so a failed write leaves the earlier
     * selection shown.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Both lamp buttons open the scan screen. FLAG_ACTIVITY_NEW_TASK starts it as a
                // new task.
                case R.id.ibt_left_light:
                case R.id.ibt_right_light:
                    Intent intent = new Intent(getContext(), ScanActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    break;
                // The min and max buttons clear the presets before the write result is known,
                // because a raw brightness setting no longer matches any preset.
                case R.id.iv_min:
                    clearCheck();
                    setLgnMin();
                    break;
                case R.id.iv_max:
                    clearCheck();
                    setLgnMax();
                    break;
                // Clearing mCanSaveYW before a preset means that, on the dev0102 path, the
                // preset's refreshCCT call does not overwrite the saved custom scale.
                case R.id.ctv_white:
                    setCanNotSaveYw();
                    setWhite();
                    break;
                case R.id.ctv_half:
                    setCanNotSaveYw();
                    setYWHalf();
                    break;
                case R.id.ctv_yellow:
                    setCanNotSaveYw();
                    setYellow();
                    break;
                // Resends the stored custom scale, and on the older path also the stored
                // brightness. It does not clear mCanSaveYW first.
                case R.id.ctv_custom:
                    sendCustom();
                    break;
                // The prompt dialog appears only while the stored day-light flag is set. The
                // command is sent whatever the dialog shows.
                case R.id.ctv_day_light:
                    if (mSpUtil.getDayLightShow()){
                        new DayLightPromptDialog(getContext()).show();
                    }
                    // dev0102 lamps get two commands: scale 0 in the yellow/white command, then
                    // brightness 50 sent 200 ms later. The second write is queued only if the
                    // first one succeeds.
                    if (mMainListener.isDev0102()) {
                        byte[] write_yellow_white = OrderSet.write_yellow_white;
                        byte[] lgnCmd = OrderSet.write_lightess;
                        write_yellow_white[2] = 0x00;
                        lgnCmd[2] = 50;
                        if (mMainListener.writeData(write_yellow_white)) {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mMainListener.writeData(lgnCmd);
                                }
                            }, 200);
                            clearCheck();
                            ctv_day_light.setChecked(true);
                        }
                    } else {
                        // Older lamps get one fixed command. The UI is then refreshed to scale 0
                        // with a stored brightness of 0x33.
                        if (mMainListener.writeData(OrderSet.write_cct_day_light)) {
                            clearCheck();
                            ctv_day_light.setChecked(true);
                            refreshCCT(0, 0x33);
                        } else {
                            ctv_day_light.setChecked(false);
                        }
                    }
                    break;
                // A tap while auto mode is on just turns it off. Otherwise a confirmation dialog
                // decides. A yes applies the weather scene at once, and later weather updates
                // reapply it while mAuto stays true.
                case R.id.ctv_auto:
                    if (mAuto) {
                        ctv_auto.setChecked(false);
                        mAuto = false;
                    } else {
                        PromptDialog dialog = new PromptDialog(getContext());
                        dialog.setOnButtonListener(new PromptDialog.OnButtonListener() {
                            @Override
                            public void onResult(boolean answer) {
                                if (answer) {
                                    mAuto = true;
                                    clearCheck();
                                    ctv_auto.setChecked(true);
                                    setFormWeather();
                                } else {
                                    mAuto = false;
                                    ctv_auto.setChecked(false);
                                }
                            }
                        });
                        dialog.show();
                    }
                    break;
                // The weather panel toggles auto mode the same way as the auto check box.
                case R.id.ll_weather:
                    if (mAuto) {
                        ctv_auto.setChecked(false);
                        mAuto = false;
                    } else {
                        PromptDialog dialog = new PromptDialog(getContext());
                        dialog.setOnButtonListener(new PromptDialog.OnButtonListener() {
                            @Override
                            public void onResult(boolean answer) {
                                if (answer) {
                                    mAuto = true;
                                    clearCheck();
                                    ctv_auto.setChecked(true);
                                    setFormWeather();
                                } else {
                                    mAuto = false;
                                    ctv_auto.setChecked(false);
                                }
                            }
                        });
                        dialog.show();
                    }
                    break;
            }
        }
    };

    /**
     * Sets the lowest brightness. dev0102 sends brightness 0 directly. The older path sends the
     * floor value 0x19 (25) split between the two channels by the dial scale. With scale 0.5 each
     * channel gets (byte)12.5 = 12. On success the slider goes to 0 and the stored custom
     * brightness is updated.
     */
    private void setLgnMin() {
        if (mMainListener.isDev0102()) {
            byte[] lgnCmd = OrderSet.write_lightess;
            lgnCmd[2] = 0x00;
            if (mMainListener.writeData(lgnCmd)) {
                sb_brightness.setProgress(0);
                mSpUtil.setCustomBrightness(0);
            }
        } else {
            // Byte 1 gets the white share and byte 2 the yellow share: brightness times (1 -
            // scale) and brightness times scale. The float is cut toward zero before narrowing to
            // a byte.
            byte[] write_cct = OrderSet.write_cct;
            write_cct[1] = (byte) (0x19 * (1f - rb_cct.getScale()));
            write_cct[2] = (byte) (0x19 * rb_cct.getScale());
            if (mMainListener.writeData(write_cct)) {
                sb_brightness.setProgress(0);
                mSpUtil.setCustomBrightness(0x19);
            }
        }
    }

    /**
     * Sets the highest brightness. dev0102 uses 0x64 (100) on a 0–100 scale. The older path sends
     * 0xFF split by scale. The slider holds brightness minus 0x19, so it is set to 0xFF - 0x19 =
     * 230.
     */
    private void setLgnMax() {
        if (mMainListener.isDev0102()) {
            byte[] lgnCmd = OrderSet.write_lightess;
            lgnCmd[2] = 0x64;
            if (mMainListener.writeData(lgnCmd)) {
                sb_brightness.setProgress(0x64);
                mSpUtil.setCustomBrightness(0x64);
            }
        } else {
            byte[] write_cct = OrderSet.write_cct;
            write_cct[1] = (byte) (0xFF * (1f - rb_cct.getScale()));
            write_cct[2] = (byte) (0xFF * rb_cct.getScale());
            if (mMainListener.writeData(write_cct)) {
                sb_brightness.setProgress(0xFF - 0x19);
                mSpUtil.setCustomBrightness(0xFF);
            }
        }
    }

    /**
     * Latest weather code from the network or from preferences. It starts at 99, so setFormWeather
     * before any weather arrives falls into the group that contains 99.
     */
    private int mCode = 99;

    /**
     * Sends the full-white preset. Both device paths refresh the UI to scale 0 with stored
     * brightness 0xFF, and that refresh happens only if the write succeeds.
     */
    private void setWhite() {
        if (mMainListener.isDev0102()) {
            if (mMainListener.writeData(OrderSet.write_y_w_white)) {
                clearCheck();
                ctv_white.setChecked(true);
                refreshCCT(0, 0xFF);
            } else {
                ctv_white.setChecked(false);
            }
        } else {
            if (mMainListener.writeData(OrderSet.write_cct_white)) {
                clearCheck();
                ctv_white.setChecked(true);
                refreshCCT(0, 0xFF);
            } else {
                ctv_white.setChecked(false);
            }
        }

    }

    /**
     * Sends the half-and-half preset and refreshes the dial to scale 0.5 on success.
     */
    private void setYWHalf() {
        if (mMainListener.isDev0102()) {
            if (mMainListener.writeData(OrderSet.write_y_w_50)) {
                clearCheck();
                ctv_half.setChecked(true);
                refreshCCT(0.5f, 0xFF);
            } else {
                ctv_half.setChecked(false);
            }
        } else {
            if (mMainListener.writeData(OrderSet.write_cct_half)) {
                clearCheck();
                ctv_half.setChecked(true);
                refreshCCT(0.5f, 0xFF);
            } else {
                ctv_half.setChecked(false);
            }
        }

    }

    /**
     * Sends the full-yellow preset and refreshes the dial to scale 1 on success.
     */
    private void setYellow() {
        if (mMainListener.isDev0102()){
            if (mMainListener.writeData(OrderSet.write_y_w_yellow)) {
                clearCheck();
                ctv_yellow.setChecked(true);
                refreshCCT(1f, 0xFF);
            } else {
                ctv_yellow.setChecked(false);
            }
        }else {
            if (mMainListener.writeData(OrderSet.write_cct_yellow)) {
                clearCheck();
                ctv_yellow.setChecked(true);
                refreshCCT(1f, 0xFF);
            } else {
                ctv_yellow.setChecked(false);
            }
        }

    }

    /**
     * Replays the saved custom setting. On older lamps the stored brightness is split by the
     * stored scale. For example, brightness 200 and scale 0.25 give white 150 and yellow 50. The
     * UI is refreshed only when the write succeeds.
     */
    private void sendCustom() {
        if (mMainListener.isDev0102()) {
            clickNewDevCustom();
        } else {
            byte[] write_cct = OrderSet.write_cct;
            int brightness = mSpUtil.getCustomBrightness();
            float scale = mSpUtil.getCustomScale();
            write_cct[1] = (byte) (brightness * (1f - scale));
            write_cct[2] = (byte) (brightness * scale);
            if (mMainListener.writeData(write_cct)) {
                clearCheck();
                ctv_custom.setChecked(true);
                refreshCCT(scale, brightness);
            } else {
                ctv_custom.setChecked(false);
            }
        }

    }

    /**
     * Gate for saving the dial scale on dev0102 lamps. Set by setCanSaveYw and cleared by
     * setCanNotSaveYw, by a preset click or after one save.
     */
    private boolean mCanSaveYW = false;

    /**
     * Closes the save window when the delay posted by setCanSaveYw runs out.
     */
    private final Runnable mSaveYWTime = new Runnable() {
        @Override
        public void run() {
            setCanNotSaveYw();
        }
    };

    /**
     * Unchecks all six mode boxes. Callers then check the one that now applies, so at most one
     * shows as selected.
     */
    private void clearCheck() {
        ctv_white.setChecked(false);
        ctv_half.setChecked(false);
        ctv_yellow.setChecked(false);
        ctv_custom.setChecked(false);
        ctv_day_light.setChecked(false);
        ctv_auto.setChecked(false);
    }

    /**
     * True while weather-driven scenes are applied automatically. updateWeather checks it after
     * each network result.
     */
    private boolean mAuto = false;

    /**
     * Weather names loaded from resources in onCreateView and indexed by weather code. The last
     * entry serves codes beyond the list.
     */
    private String[] mWeather = null;

    /**
     * Location of the last network weather fetch, compared with new locations to decide whether to
     * fetch again.
     */
    private Location mLocation = null;


    // Chooses a light scene from the current weather code (99 = unknown)
    private void setFormWeather() {
        // Each group of codes has a dev0102 branch and an older-lamp branch. On the older path the
        // UI refreshes only after a successful write. On dev0102 the commands are sent without
        // checking the result, followed by another write queued 100 ms later.
        switch (mCode) {
            case 10:
            case 13:
            case 32:
            case 33:
                if (mMainListener.isDev0102()) {
                    mMainListener.refreshCCT(20.0f, 0x64);
                    mMainListener.writeData(new byte[]{});
                    sendCmdDelay(new byte[]{});
                } else {
                    if (mMainListener.writeData(OrderSet.write_scene_light_rain)) {
                        refreshCCT(0.2f, 0xFF);
                    }
                }

                break;
            case 20:
            case 21:
            case 22:
            // Code 99 shares this group, so the default mCode gives this scene.
            case 99:
                if (mMainListener.isDev0102()) {
                    // getYelowPecent turns the fraction into a whole percent: 0.33333334 × 100
                    // rounds to 33, placed in byte 2 of the 0x04 0x06 command.
                    int pecent = getYelowPecent(0.33333334f);
                    mMainListener.writeData(new byte[]{0x04, 0x06, (byte) pecent});
                    sendCmdDelay(new byte[]{});
                    mMainListener.refreshCCT(pecent, 0x64);
                } else {
                    if (mMainListener.writeData(OrderSet.write_scene_light_snow)) {
                        refreshCCT(0.5f, 0xFF);
                    }
                }

                break;
            case 16:
            case 17:
            case 18:
            case 19:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 31:
            case 34:
            case 35:
            case 36:
            case 37:
                if (mMainListener.isDev0102()) {
                    // 0.5 becomes 50 percent.
                    int pecent = getYelowPecent(0.5f);
                    mMainListener.writeData(new byte[]{0x04, 0x06, (byte) pecent});
                    sendCmdDelay(new byte[]{});
                    mMainListener.refreshCCT(pecent, 0x64);
                } else {
                    if (mMainListener.writeData(OrderSet.write_scene_dense_fog)) {
                        refreshCCT(1f, 0xFF);
                    }
                }

                break;
            case 23:
                if (mMainListener.isDev0102()) {
                    // 0.375 × 100 = 37.5, and Math.round rounds half up to 38.
                    int pecent = getYelowPecent(0.375f);
                    mMainListener.writeData(new byte[]{0x04, 0x06, (byte) pecent});
                    sendCmdDelay(new byte[]{});
                    mMainListener.refreshCCT(pecent, 0x64);
                } else {
                    if (mMainListener.writeData(OrderSet.write_scene_moderate_snow)) {
                        refreshCCT(0.6f, 0xFF);
                    }
                }

                break;
            case 24:
                if (mMainListener.isDev0102()) {
                    // 0.4117647 becomes 41 percent.
                    int pecent = getYelowPecent(0.4117647f);
                    mMainListener.writeData(new byte[]{0x04, 0x06, (byte) pecent});
                    sendCmdDelay(new byte[]{});
                    mMainListener.refreshCCT(pecent, 0x64);
                } else {
                    if (mMainListener.writeData(OrderSet.write_scene_heavy_snow)) {
                        refreshCCT(0.7f, 0xFF);
                    }
                }

                break;
            case 30:
                if (mMainListener.isDev0102()) {
                    // 0.47368422 becomes 47 percent.
                    int pecent = getYelowPecent(0.47368422f);
                    mMainListener.writeData(new byte[]{0x04, 0x06, (byte) pecent});
                    sendCmdDelay(new byte[]{});
                    mMainListener.refreshCCT(pecent, 0x64);
                } else {
                    if (mMainListener.writeData(OrderSet.write_scene_mist)) {
                        refreshCCT(0.9f, 0xFF);
                    }
                }

                break;
            // The older-lamp branch of this group is the only one that refreshes with stored
            // brightness 128 instead of 0xFF.
            case 0:
            case 1:
            case 2:
            case 3:
                if (mMainListener.isDev0102()) {
                    mMainListener.writeData(new byte[]{});
                    sendCmdDelay(new byte[]{});
                    mMainListener.refreshCCT(0.0f, 20);
                } else {
                    if (mMainListener.writeData(OrderSet.write_scene_sunny)) {
                        refreshCCT(0.0f, 128);
                    }
                }

                break;
            case 4:
            case 5:
            case 6:
                if (mMainListener.isDev0102()) {
                    mMainListener.writeData(new byte[]{});
                    sendCmdDelay(new byte[]{});
                    mMainListener.refreshCCT(15.0f, 0x64);
                } else {
                    if (mMainListener.writeData(OrderSet.write_scene_cloudy)) {
                        refreshCCT(0.1f, 0xFF);
                    }
                }

                break;
            case 7:
            case 8:
            case 9:
            case 38:
                if (mMainListener.isDev0102()) {
                    mMainListener.writeData(new byte[]{});
                    sendCmdDelay(new byte[]{});
                    mMainListener.refreshCCT(10.0f, 0x64);
                } else {
                    if (mMainListener.writeData(OrderSet.write_scene_night)) {
                        refreshCCT(0.0f, 0xFF);
                    }
                }

                break;
            case 11:
            case 12:
                if (mMainListener.isDev0102()) {
                    // 0.44444445 becomes 44 percent.
                    int pecent = getYelowPecent(0.44444445f);
                    mMainListener.writeData(new byte[]{0x04, 0x06, (byte) pecent});
                    sendCmdDelay(new byte[]{});
                    mMainListener.refreshCCT(pecent, 0x64);
                } else {
                    if (mMainListener.writeData(OrderSet.write_scene_thunderstorm)) {
                        refreshCCT(0.8f, 0xFF);
                    }
                }
                break;
            case 14:
                if (mMainListener.isDev0102()) {
                    // 0.23076923 becomes 23 percent.
                    int pecent = getYelowPecent(0.23076923f);
                    mMainListener.writeData(new byte[]{0x04, 0x06, (byte) pecent});
                    sendCmdDelay(new byte[]{});
                    mMainListener.refreshCCT(pecent, 0x64);
                } else {
                    if (mMainListener.writeData(OrderSet.write_scene_moderate_rain)) {
                        refreshCCT(0.3f, 0xFF);
                    }
                }
                break;
            case 15:
                if (mMainListener.isDev0102()) {
                    // 0.2857143 × 100 = 28.57, which rounds to 29 percent.
                    int pecent = getYelowPecent(0.2857143f);
                    mMainListener.writeData(new byte[]{0x04, 0x06, (byte) pecent});
                    sendCmdDelay(new byte[]{});
                    mMainListener.refreshCCT(pecent, 0x64);
                } else {
                    if (mMainListener.writeData(OrderSet.write_scene_heavy_rain)) {
                        refreshCCT(0.4f, 0xFF);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the view only on the first call and keeps it in mRootView. Later calls reuse it, so
     * the listeners and view fields stay bound to the same widgets.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_cct, container, false);
            ibt_left_light = mRootView.findViewById(R.id.ibt_left_light);
            ibt_left_light.setOnClickListener(mOnClickListener);
            ibt_right_light = mRootView.findViewById(R.id.ibt_right_light);
            ibt_right_light.setOnClickListener(mOnClickListener);
            ll_weather = mRootView.findViewById(R.id.ll_weather);
            ll_weather.setOnClickListener(mOnClickListener);
            iv_weather = mRootView.findViewById(R.id.iv_weather);
            // Level 99 is the same value setFormWeather and updateWeather use when no weather is
            // known.
            iv_weather.getDrawable().setLevel(99);
            tv_weather = mRootView.findViewById(R.id.tv_weather);
            tv_temperature = mRootView.findViewById(R.id.tv_temperature);
            tv_city = mRootView.findViewById(R.id.tv_city);
            tv_led = mRootView.findViewById(R.id.tv_led);
            iv_cct = mRootView.findViewById(R.id.iv_cct);
            rb_cct = mRootView.findViewById(R.id.rb_cct);
            rb_cct.setOnChangeListener(new CCTScaleButton.OnChangeListener() {
                @Override
                public void onChanged(CCTScaleButton rotateButton, boolean fromUser) {
                    // The cast applies to the angle before dividing, so this is integer division.
                    // An angle of 100.0 gives 100 / 45 = 2 as the drawable level.
                    int level = (int) rotateButton.getAngle() / 45;
                    iv_cct.getDrawable().setLevel(level);
                    mCCTFromUser = fromUser;
                }

                // Starts a repeating send loop while the dial is being dragged and clears the
                // presets, since a dragged value matches none of them.
                @Override
                public void onStartTrackingTouch(CCTScaleButton seekBar) {
                    mCCTMove = true;
                    clearCheck();
                    if (mMainListener.isDev0102()) {
                        mHandler.post(mYellowWhiteRunnable);
                    }else{
                        mHandler.post(mCCTRunnable);
                    }
                }

                // Clearing mCCTMove first lets a loop run that is already queued exit on its own.
                // removeCallbacks drops the pending one. The final value is sent 300 ms later.
                @Override
                public void onStopTrackingTouch(final CCTScaleButton button) {
                    mCCTMove = false;
                    try {
                        if (mMainListener.isDev0102()){
                            mHandler.removeCallbacks(mYellowWhiteRunnable);
                        }else{
                            mHandler.removeCallbacks(mCCTRunnable);
                        }
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mMainListener.isDev0102()) {
                                    // Opening the save window first lets saveYwWarm store this
                                    // scale on dev0102 after the write succeeds. dev0102 takes the
                                    // scale as a 0–100 percent in byte 2.
                                    setCanSaveYw();
                                    float scale = button.getScale();
                                    byte[] write_yellow_white = OrderSet.write_yellow_white;
                                    write_yellow_white[2] = (byte) (100 * scale);
                                    if (mMainListener.writeData(write_yellow_white)) {
                                        saveYwWarm(scale);
                                    }
                                } else {
                                    // On the older path the slider holds brightness minus 0x19.
                                    // For example, progress 100 and scale 0.5 give brightness 125,
                                    // white 62, yellow 62, and byte 3 holds the raw progress 100.
                                    int brightness = sb_brightness.getProgress() + 0x19;
                                    float scale = button.getScale();
                                    byte[] write_cct = OrderSet.write_cct;
                                    write_cct[1] = (byte) (brightness * (1f - scale));
                                    write_cct[2] = (byte) (brightness * scale);
                                    write_cct[3] = (byte) (sb_brightness.getProgress());
                                    if (mMainListener.writeData(write_cct)) {
                                        saveYwWarm(scale);
                                    }
                                }
                            }
                        }, 300);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            iv_min = mRootView.findViewById(R.id.iv_min);
            iv_min.setOnClickListener(mOnClickListener);
            sb_brightness = mRootView.findViewById(R.id.sb_brightness);
            sb_brightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    mBrightnessFromUser = fromUser;
                }

                // Starts the brightness send loop: every 100 ms on dev0102, every 200 ms
                // otherwise.
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    mBrightnessMove = true;
                    clearCheck();
                    if (mMainListener.isDev0102()) {
                        mHandler.post(mBrightnessRunnable);
                    } else {
                        mHandler.post(mBrightnessOldRunnable);
                    }
                }

                // Same stop order as the dial: clear the flag, drop the queued loop, then send the
                // final slider value after 300 ms.
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    mBrightnessMove = false;
                    try {
                        if (mMainListener.isDev0102()) {
                            mHandler.removeCallbacks(mBrightnessRunnable);
                        } else {
                            mHandler.removeCallbacks(mBrightnessOldRunnable);
                        }
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mMainListener.isDev0102()) {
                                    int progress = sb_brightness.getProgress();
                                    // A zero slider value is sent as 1, so the drag path never
                                    // sends 0. Only the min button sends 0 on dev0102.
                                    if (progress == 0) {
                                        progress = 1;
                                    }
                                    byte[] lgnCmd = OrderSet.write_lightess;
                                    lgnCmd[2] = (byte) progress;
                                    if (mMainListener.writeData(lgnCmd)) {
                                        mSpUtil.setCustomBrightness(progress);
                                    }
                                } else {
                                    // Stores brightness with the 0x19 offset added back, matching
                                    // how initShow subtracts it again.
                                    int brightness = sb_brightness.getProgress() + 0x19;
                                    float scale = rb_cct.getScale();
                                    byte[] write_cct = OrderSet.write_cct;
                                    write_cct[1] = (byte) (brightness * (1f - scale));
                                    write_cct[2] = (byte) (brightness * scale);
                                    write_cct[3] = (byte) (sb_brightness.getProgress());
                                    if (mMainListener.writeData(write_cct)) {
                                        saveYwWarm(scale);
                                        mSpUtil.setCustomBrightness(brightness);
                                    }
                                }
                            }
                        }, 300);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            iv_max = mRootView.findViewById(R.id.iv_max);
            iv_max.setOnClickListener(mOnClickListener);
            ctv_white = mRootView.findViewById(R.id.ctv_white);
            ctv_white.setOnClickListener(mOnClickListener);
            ctv_half = mRootView.findViewById(R.id.ctv_half);
            ctv_half.setOnClickListener(mOnClickListener);
            ctv_yellow = mRootView.findViewById(R.id.ctv_yellow);
            ctv_yellow.setOnClickListener(mOnClickListener);
            ctv_custom = mRootView.findViewById(R.id.ctv_custom);
            ctv_custom.setOnClickListener(mOnClickListener);
            ctv_day_light = mRootView.findViewById(R.id.ctv_day_light);
            ctv_day_light.setOnClickListener(mOnClickListener);
            ctv_auto = mRootView.findViewById(R.id.ctv_auto);
            ctv_auto.setOnClickListener(mOnClickListener);
            tv_lightT1 = mRootView.findViewById(R.id.tv_lightT1);
            tv_lightT1.setVisibility(View.GONE);
            tv_driveT1 = mRootView.findViewById(R.id.tv_driveT1);
            tv_driveT1.setVisibility(View.GONE);
            tv_lightT2 = mRootView.findViewById(R.id.tv_lightT2);
            tv_lightT2.setVisibility(View.GONE);
            tv_driveT2 = mRootView.findViewById(R.id.tv_driveT2);
            tv_driveT2.setVisibility(View.GONE);
            // mSpUtil must be set before initShow, which reads the stored brightness and scale
            // from it.
            mSpUtil = SpUtil.getInstance(getContext());
            initShow();
            // The handler is created after initShow. This works because initShow does not post to
            // it, and the listeners use it only when touched later.
            mHandler = new Handler(Looper.myLooper());
            Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "font/square_thin_black.ttf");
            tv_weather.setTypeface(typeface);
            tv_temperature.setTypeface(typeface);
            tv_led.setTypeface(typeface);
            ctv_auto.setTypeface(typeface);
            mWeather = getResources().getStringArray(R.array.weather);
        }
        // A reused root view may still be attached to its previous container. It is detached
        // first, because a view can have only one parent.
        ViewGroup viewGroup = (ViewGroup) mRootView.getParent();
        if (null != viewGroup) {
            viewGroup.removeView(mRootView);
        }
        return mRootView;
    }

    /**
     * Restores the slider and dial from stored values. A stored 255 becomes 100 on dev0102, whose
     * slider is 0–100. On older lamps the 0x19 offset is removed, so 255 shows as 230.
     */
    private void initShow() {
        int progress = mSpUtil.getCustomBrightness();
        if (progress == 255) {
            if (mMainListener.isDev0102()) {
                progress = 100;
            }
        }
        sb_brightness.setProgress(mMainListener.isDev0102() ? progress : progress - 0x19);

        float scale = mSpUtil.getCustomScale();
        rb_cct.setScale(scale);
    }

    /**
     * Fetches new weather when no earlier location exists, when the stored next-fetch time has
     * passed, or when the distance from the last fetch location is at least 200000. Otherwise the
     * cached values are shown.
     */
    public void updateWeather(Location location) {
        // 两次查询时间差大于1小时
        Date now = new Date();
        Date weatherTime = mSpUtil.getWeatherTime();
        // The null check comes first, so the distance call never gets a null previous location.
        if (mLocation == null
                || (now.after(weatherTime)
                || CoordinateUtil.getLongDistance(location, mLocation) >= 200000)) {
            mLocation = location;
            // The next-fetch time is saved one hour ahead before the request starts. A failed
            // fetch still waits an hour unless the location moves far enough.
            Calendar dateTime = Calendar.getInstance();
            dateTime.add(Calendar.HOUR, 1);
            mSpUtil.setWeatherTime(dateTime.getTime());
            String tCoordinate = String.valueOf(location.getLatitude()) + ":"
                    + String.valueOf(location.getLongitude());
            // Network work runs on a new thread. The parsed results are posted to mHandler so the
            // views are changed on its thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String now = HttpUtil.openUrl(NowJson.url0 + tCoordinate, "UTF-8");
                        final LocationJson locationJson = LocationJson.explainLocation(now);
                        final NowJson nowJson = NowJson.explainNow(now);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Code, city and temperature are stored so the cached branch can
                                // show them without a fetch.
                                mCode = Integer.valueOf(nowJson.code);
                                mSpUtil.setWeatherCode(mCode);
                                mSpUtil.setWeatherCity(locationJson.city);
                                mSpUtil.setWeatherTemperature(nowJson.temperature + "");
                                iv_weather.getDrawable().setLevel(mCode);
                                // Codes at or past the last index of the name array show the last
                                // entry.
                                if (mCode < mWeather.length - 1) {
                                    tv_weather.setText(mWeather[mCode]);
                                } else {
                                    tv_weather.setText(mWeather[mWeather.length - 1]);
                                }
                                tv_temperature.setText(nowJson.temperature + "");
                                // In auto mode each fresh result picks a new light scene.
                                if (mAuto) {
                                    setFormWeather();
                                }
                                boolean isEn = LanguageUtil.getSystemLanguage(getContext()).startsWith("");
                                if (isEn) {
                                    tv_city.setText(locationJson.city);
                                } else {
                                    tv_city.setText(LanguageUtil.toPingyin(locationJson.city));
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else {
            // Cached branch: shows stored values and does not reapply an auto scene.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCode = mSpUtil.getWeatherCode();
                    iv_weather.getDrawable().setLevel(mCode);
                    String[] weather = getResources().getStringArray(R.array.weather);
                    // Stored code 99 shows the last name entry. Other codes index the array
                    // directly.
                    if (mCode != 99) {
                        tv_weather.setText(weather[mCode]);
                    } else {
                        tv_weather.setText(weather[weather.length - 1]);
                    }
                    tv_temperature.setText(mSpUtil.getWeatherTemperature());
                    boolean isEn = LanguageUtil.getSystemLanguage(getContext()).startsWith("");
                    if (isEn) {
                        tv_city.setText(mSpUtil.getWeatherCity());
                    } else {
                        tv_city.setText(LanguageUtil.toPingyin(mSpUtil.getWeatherCity()));
                    }
                }
            });
        }
    }


    /**
     * On connect the address is matched against the saved light1 and light2 addresses, remembered,
     * and that icon is set to level 1. On disconnect it is matched against the remembered
     * addresses and the icon returns to level 0.
     */
    public void updateBtState(String address, boolean isOpen) {
        if (isOpen) {
            if (mSpUtil.getLight1Address().equals(address)) {
                mLight1Address = address;
                ibt_left_light.getDrawable().setLevel(1);
            } else if (mSpUtil.getLight2Address().equals(address)) {
                mLight2Address = address;
                ibt_right_light.getDrawable().setLevel(1);
            }
        } else {
            if (mLight1Address.equals(address)) {
                ibt_left_light.getDrawable().setLevel(0);
            } else if (mLight2Address.equals(address)) {
                ibt_right_light.getDrawable().setLevel(0);
            }
        }
    }

    /**
     * Public so other code can push a new scale and brightness into the UI. It does nothing until
     * the view exists. Storing the scale still goes through the saveYwWarm gate.
     */
    public void refreshCCT(float scale, int lightness) {
        if (mRootView != null) {
            saveYwWarm(scale);
            mSpUtil.setCustomBrightness(lightness);
            rb_cct.setScale(scale);
        }
    }

    /**
     * Same as the two-argument version but leaves the stored brightness alone.
     */
    public void refreshCCT(float scale) {
        if (mRootView != null) {
            saveYwWarm(scale);
            rb_cct.setScale(scale);
        }
    }

    /**
     * Turns incoming bytes into an uppercase hex string, two characters per byte, and dispatches
     * on its prefix. Byte n sits at substring(2n, 2n+2). Any parse error is caught and printed, so
     * a malformed reply changes nothing after the failing step.
     */
    @Override
    public void notice(String address, UUID uuid, byte[] bytes) {
        try {
            String s = Convert.bytesToHexString(bytes).toUpperCase();
            Log.d("", "notice: " + s);
            // A sync reply ends handling here on both device types. Only older lamps use its
            // contents.
            if (s.startsWith(OrderSet.notice_sync)) {
                if (!mMainListener.isDev0102()) {
                    // Fourteen hex characters means at least seven bytes. Byte 1 is white and byte
                    // 2 is yellow.
                    if (s.length() >= 14) {
                        int white = Integer.valueOf(s.substring(2, 4), 16);
                        int yellow = Integer.valueOf(s.substring(4, 6), 16);
                        int sum = white + yellow;
                        // If both channels are 0, the float division gives NaN rather than an
                        // exception. The sum check keeps that value off the dial and out of
                        // storage.
                        float scale = yellow / (float) sum;
                        if (sum > 0) {
                            rb_cct.setScale(scale);
                            saveYwWarm(scale);
                        }
                        // The slider holds the sum minus 0x19, clamped to 0–230. For example,
                        // white 0x40 plus yellow 0x40 gives 128, which becomes slider 103 and
                        // stored brightness 128.
                        int brightness = sum - 0x19;
                        if (brightness > 0xFF - 0x19) {
                            brightness = 0xFF - 0x19;
                        } else if (brightness < 0) {
                            brightness = 0;
                        }
                        sb_brightness.setProgress(brightness);
                        mSpUtil.setCustomBrightness(brightness + 0x19);
                        // Bytes 4 and 5 become a dotted string. For example, 0x0C and 0x05 give
                        // "12.5".
                        mSpUtil.mDrive = "" + Integer.valueOf(s.substring(8, 10), 16) + "." + Integer.valueOf(s.substring(10, 12), 16);
                    }
                }
                return;
            }
            // CCT reply: byte 3 goes straight onto the slider, with no 0x19 offset.
            if (s.startsWith(OrderSet.notice_cct) && s.length() >= 14) {
                int white = Integer.valueOf(s.substring(2, 4), 16);
                int yellow = Integer.valueOf(s.substring(4, 6), 16);
                int brightness = Integer.valueOf(s.substring(6, 8), 16);
                int sum = white + yellow;
                float scale = yellow / (float) sum;
                // Lamp echoes never move the dial during a drag. After a user change, the first
                // reply that arrives once dragging has stopped only clears mCCTFromUser. Later
                // replies update the dial again.
                if (!mCCTFromUser) {
                    if (!mCCTMove) {
                        if (rb_cct.getScale() != scale) {
                            rb_cct.setScale(scale);
                        }
                    }
                } else {
                    if (!mCCTMove) {
                        mCCTFromUser = false;
                    }
                }
                // The slider uses the same rule with its own flags.
                if (!mBrightnessFromUser) {
                    if (!mBrightnessMove) {
                        if (sb_brightness.getProgress() != brightness) {
                            sb_brightness.setProgress(brightness);
                        }
                    }
                } else {
                    if (!mBrightnessMove) {
                        mBrightnessFromUser = false;
                    }
                }
                return;
            }
            // The next three checks do not return, so a single reply is tested against each prefix
            // in turn. Temperatures go to the views of the lamp slot whose saved address matches.
            // Those views start hidden.
            if (s.startsWith(OrderSet.notice_get_temperature)) {
                // 灯具开启后温度返回
                int lightT = Integer.valueOf(s.substring(2, 4), 16);
                int driveT = Integer.valueOf(s.substring(4, 6), 16);
                if (mSpUtil.getLight1Address().equals(address)) {
                    tv_lightT1.setText((lightT + "").replaceAll(" ", ""));
                    tv_driveT1.setText((driveT + "").replaceAll(" ", ""));
                } else if (mSpUtil.getLight2Address().equals(address)) {
                    tv_lightT2.setText((lightT + "").replaceAll(" ", ""));
                    tv_driveT2.setText((driveT + "").replaceAll(" ", ""));
                }
            }
            // Brightness is read from byte 2 and follows the same drag and user-change rule as the
            // CCT reply.
            if (s.startsWith(OrderSet.notice_lgness)) {
                int brightness = Integer.valueOf(s.substring(4, 6), 16);
                if (!mBrightnessFromUser) {
                    if (!mBrightnessMove) {
                        if (sb_brightness.getProgress() != brightness) {
                            sb_brightness.setProgress(brightness);
                        }
                    }
                } else {
                    if (!mBrightnessMove) {
                        mBrightnessFromUser = false;
                    }
                }
            }
            // Byte 2 is a percent. For example, 0x32 = 50 becomes dial scale 0.5.
            if (s.startsWith(OrderSet.notice_yellow_white)) {
                int percent = Integer.valueOf(s.substring(4, 6), 16);
                if (!mCCTFromUser) {
                    if (!mCCTMove) {
                        if (rb_cct.getScale() != percent / 100f) {
                            rb_cct.setScale(percent / 100f);
                        }
                    }
                } else {
                    if (!mCCTMove) {
                        mCCTFromUser = false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Queues a write 100 ms later. The weather scenes use it to send a second command after the
     * first.
     */
    private void sendCmdDelay(final byte[] bytes) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mMainListener.writeData(bytes);
            }
        }, 100);
    }


    /**
     * Turns a fraction into a whole percent with Math.round. For example, 0.375 gives 38.
     */
    private int getYelowPecent(float yelowPecent) {
        return Math.round(yelowPecent * 100);
    }

    /**
     * dev0102 custom replay sends only the stored scale as a percent. Brightness is not resent,
     * and the UI refresh leaves the stored brightness unchanged.
     */
    private void clickNewDevCustom() {
        byte[] write_yellow_white = OrderSet.write_yellow_white;
        byte[] lgnCmd = OrderSet.write_lightess;
        float scale = mSpUtil.getCustomScale();
        write_yellow_white[2] = (byte) (100 * scale);
        if (mMainListener.writeData(write_yellow_white)) {
            clearCheck();
            ctv_custom.setChecked(true);
            refreshCCT(scale);
        } else {
            ctv_custom.setChecked(false);
        }
    }


    /**
     * True only between the slider's touch start and stop. The send loops and notice() both read
     * it.
     */
    private boolean mBrightnessMove = false;
    private boolean mBrightnessFromUser = false;
    /**
     * Older-lamp brightness loop: every 200 ms while dragging, it sends the slider value with the
     * dial split and reposts itself. It stops when mBrightnessMove turns false.
     */
    private final Runnable mBrightnessOldRunnable = new Runnable() {
        @Override
        public void run() {
            if (mBrightnessMove) {
                int progress = sb_brightness.getProgress();
                int brightness = progress + 0x19;
                float scale = rb_cct.getScale();
                byte[] write_cct = OrderSet.write_cct;
                write_cct[1] = (byte) (brightness * (1f - scale));
                write_cct[2] = (byte) (brightness * scale);
                write_cct[3] = (byte) (sb_brightness.getProgress());
                if (mMainListener.writeData(write_cct)) {
                    mSpUtil.setCustomBrightness(brightness);
                }
                mHandler.postDelayed(this, 200);
            }
        }
    };

    /**
     * dev0102 brightness loop: sends 0–100 brightness every 100 ms, with 0 raised to 1, and stores
     * each value that is written.
     */
    private final Runnable mBrightnessRunnable = new Runnable() {
        @Override
        public void run() {
            if (mBrightnessMove) {
                int progress = sb_brightness.getProgress();
                if (progress == 0) {
                    progress = 1;
                }
                byte[] lgnCmd = OrderSet.write_lightess;
                lgnCmd[2] = (byte) progress;
                if (mMainListener.writeData(lgnCmd)) {
                    mSpUtil.setCustomBrightness(progress);
                }
                mHandler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Dial counterparts of the slider flags, used the same way by the loops and by notice().
     */
    private boolean mCCTMove = false;
    private boolean mCCTFromUser = false;
    /**
     * Older-lamp dial loop: resends the full CCT command every 200 ms so the lamp follows the
     * drag.
     */
    private final Runnable mCCTRunnable = new Runnable() {
        @Override
        public void run() {
            if (mCCTMove) {
                int brightness = sb_brightness.getProgress() + 0x19;
                float scale = rb_cct.getScale();
                byte[] write_cct = OrderSet.write_cct;
                write_cct[1] = (byte) (brightness * (1f - scale));
                write_cct[2] = (byte) (brightness * scale);
                write_cct[3] = (byte) (sb_brightness.getProgress());
                if (mMainListener.writeData(write_cct)) {
                    saveYwWarm(scale);
                }
                mHandler.postDelayed(this, 200);
            }
        }
    };

    /**
     * dev0102 dial loop: sends only the scale as a percent every 200 ms. It does not store it; the
     * final send on release does.
     */
    private final Runnable mYellowWhiteRunnable = new Runnable() {
        @Override
        public void run() {
            if (mCCTMove) {
                byte[] write_yellow_white = OrderSet.write_yellow_white;
                write_yellow_white[2] = (byte) (100 * rb_cct.getScale());
                mMainListener.writeData(write_yellow_white);
                mHandler.postDelayed(this, 200);
            }
        }
    };

    /**
     * Older lamps always store the scale. dev0102 stores it only inside a window opened by
     * setCanSaveYw, and each save closes the window, so one save is allowed per opening.
     */
    private void saveYwWarm(float scale) {
        if (!mMainListener.isDev0102() || mCanSaveYW) {
            mSpUtil.setCustomScale(scale);
            setCanNotSaveYw();
        }
    }

    /**
     * Opens the save window and posts mSaveYWTime to close it after 5000 ms if no save happens
     * first.
     */
    private void setCanSaveYw() {
        mCanSaveYW = true;
        mHandler.postDelayed(mSaveYWTime, 5000);
    }

    /**
     * Only clears the flag. A pending mSaveYWTime is left queued.
     */
    private void setCanNotSaveYw() {
        mCanSaveYW = false;
    }
}
