/*
 * Runs a headlight colour-temperature screen. It turns taps, slider drags and scale-wheel drags
 * into byte commands sent through mMainListener.writeData, and each send branches on
 * mMainListener.isDev0102(). Dev0102 takes brightness and a yellow percent as separate commands;
 * other devices take one command with white and yellow levels worked out from brightness and
 * scale. While a control is dragged, a runnable on mHandler resends the value until touch ends,
 * and a 300 ms delayed send carries the final value. notice() parses device replies back into the
 * controls, and updateWeather() can pick a lighting scene from the weather code.
 */
package com.valnera.app.smarttravel.fragment;

import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valnera.app.smarttravel.OrderSet;
import com.valnera.app.smarttravel.SpUtil;
import com.valnera.app.smarttravel.activity.ScanActivity;
import com.valnera.app.smarttravel.dialog.DayLightPromptDialog;
import com.valnera.app.smarttravel.dialog.PromptDialog;
import com.valnera.bt.Convert;
import com.valnera.location.CoordinateUtil;
import com.valnera.weather.HttpUtil;
import com.valnera.weather.LanguageUtil;
import com.valnera.weather.LocationJson;
import com.valnera.weather.NowJson;
import com.valnera.widget.CCTScaleButton;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import zddz.smarttravel.R;

public class CCTFragment extends BaseFragment {

	private View mRootView;
	private ImageButton ibt_left_light;
	private ImageButton ibt_right_light;
	private LinearLayout ll_weather;
	private TextView tv_city;
	private ImageView iv_weather;
	private TextView tv_weather;
	private TextView tv_temperature;
	private TextView tv_led;
	private ImageView iv_cct;
	private CCTScaleButton rb_cct;
	private ImageView iv_min;
	private SeekBar sb_brightness;
	private ImageView iv_max;
	private CheckedTextView ctv_white;
	private CheckedTextView ctv_half;
	private CheckedTextView ctv_yellow;
	private CheckedTextView ctv_custom;
	private CheckedTextView ctv_day_light;
	private TextView tv_lightT1;
	private TextView tv_lightT2;
	private TextView tv_driveT1;
	private TextView tv_driveT2;

	private boolean isOpen = false;

	/**
	 * Addresses of the left and right lights seen connected. A later disconnect for one of these
	 * addresses resets the matching icon. Both start empty.
	 */
	private String mLight1Address = "";
	private String mLight2Address = "";

	// 按钮监听事件
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		// Preset buttons become checked only when their command write succeeds. The min and max
		// icons clear every preset first, because they change brightness outside any preset.
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.ibt_left_light:
			case R.id.ibt_right_light:
				// Both light buttons open the same scan screen, and which side was tapped is not
				// passed on.
				Intent skipIntent = new Intent(getContext(), ScanActivity.class);
				skipIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(skipIntent);
				break;
			case R.id.ll_weather:
				// Tapping the weather panel toggles auto mode the same way ctv_auto does. Turning
				// it off is immediate; turning it on waits for the prompt. On yes it clears the
				// presets, checks auto and applies the scene for the current mCode at once.
				if (mAuto) {
					ctv_auto.setChecked(false);
					mAuto = false;
				} else {
					final PromptDialog dialog = new PromptDialog(getContext());
					dialog.setOnButtonListener(new PromptDialog.OnButtonListener() {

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
			case R.id.iv_min:
				clearCheck();
				setLgnMin();
				break;
			case R.id.iv_max:
				clearCheck();
				setLgnMax();
				break;
			case R.id.ctv_white:
				setWhite();
				break;
			case R.id.ctv_half:
				setYWHalf();
				break;
			case R.id.ctv_yellow:
				setYellow();
				break;
			case R.id.ctv_custom:
				sendCustom();
				break;
			case R.id.ctv_day_light:
				// Daylight sends one command for both device families. On success the wheel goes
				// to scale 0 and 51 is stored as custom brightness through refreshCCT. The extra
				// prompt appears only while the saved preference asks for it.
				if (mMainListener.writeData(OrderSet.write_cct_day_light)) {
					clearCheck();
					ctv_day_light.setChecked(true);
					refreshCCT(0, 51);
					if (mSpUtil.getDayLightShow()) {
						DayLightPromptDialog dayLightPrompt = new DayLightPromptDialog(getContext());
						dayLightPrompt.show();
					}
				} else {
					ctv_day_light.setChecked(false);
				}
				break;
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
			default:
				break;
			}
		}
	};

	// 天气编号
	private int mCode = 99;
	/**
	 * While true, updateWeather calls setFormWeather on each fetched result.
	 */
	private boolean mAuto = false;
	/**
	 * Created in onCreateView on the calling thread's looper. Runnables posted here, including
	 * weather results from the worker thread, therefore touch views on that thread.
	 */
	private Handler mHandler;

	private SpUtil mSpUtil;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root view is built once and reused on later calls. The parent removal below detaches
		// it from an earlier container, so it can be returned again without already having a
		// parent.
		if (mRootView == null) {
			// 加载布局文件
			mRootView = inflater.inflate(R.layout.fragment_cct, container, false);
			// 左灯按钮加载
			ibt_left_light = mRootView.findViewById(R.id.ibt_left_light);
			ibt_left_light.setOnClickListener(mOnClickListener);
			// 右灯按钮加载
			ibt_right_light = mRootView.findViewById(R.id.ibt_right_light);
			ibt_right_light.setOnClickListener(mOnClickListener);
			// 天气背景加载
			ll_weather = mRootView.findViewById(R.id.ll_weather);
			ll_weather.setOnClickListener(mOnClickListener);
			// 天气图标加载
			iv_weather = mRootView.findViewById(R.id.iv_weather);
			// Level 99 matches mCode's starting value, so the icon shows the unknown-weather state
			// until a code arrives.
			iv_weather.getDrawable().setLevel(99);
			// 天气中间内容控件
			tv_weather = mRootView.findViewById(R.id.tv_weather);
			tv_temperature = mRootView.findViewById(R.id.tv_temperature);
			tv_city = mRootView.findViewById(R.id.tv_city);
			tv_led = mRootView.findViewById(R.id.tv_led);
			// 色温轮
			iv_cct = mRootView.findViewById(R.id.iv_cct);
			rb_cct = mRootView.findViewById(R.id.rb_cct);
			rb_cct.setOnChangeListener(new CCTScaleButton.OnChangeListener() {

				@Override
				public void onChanged(CCTScaleButton view, boolean fromUser) {
					// The wheel angle is bucketed into 45-degree steps for the indicator drawable
					// level; for example, an angle of 100 gives level 2.
					int level = (int) view.getAngle() / 45;
					iv_cct.getDrawable().setLevel(level);
					// Remembered so notice() can skip the device echo of a value the user just
					// set.
					mCCTFromUser = fromUser;
				}

				@Override
				public void onStartTrackingTouch(CCTScaleButton view) {
					// Starting a drag clears the presets and starts a self-rescheduling send loop.
					// The loop checks mCCTMove each time and ends once onStopTrackingTouch clears
					// it.
					mCCTMove = true;
					clearCheck();
					if (mMainListener.isDev0102()) {
						mHandler.post(mYellowWhiteRunnable);
					} else {
						mHandler.post(mCCTRunnable);
					}
				}

				@Override
				public void onStopTrackingTouch(final CCTScaleButton view) {
					mCCTMove = false;
					try {
						if (mMainListener.isDev0102()) {
							mHandler.removeCallbacks(mYellowWhiteRunnable);
						} else {
							mHandler.removeCallbacks(mCCTRunnable);
						}
						// After the loop is removed, one more send 300 ms later carries the
						// wheel's settled position. The scale is saved only if that write
						// succeeds.
						mHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								if (mMainListener.isDev0102()) {
									float cct = view.getScale();
									byte[] cmd = OrderSet.write_yellow_white;
									// Dev0102 takes the yellow share as a percent in byte 2; for
									// example, scale 0.35 gives 35.
									cmd[2] = (byte) (100 * cct);
									if (mMainListener.writeData(cmd)) {
										mSpUtil.setCustomScale(cct);
									}
								} else {
									// Other devices take absolute levels. Progress plus 25 is the
									// total, split by scale into white (byte 1) and yellow (byte
									// 2), with raw progress in byte 3. Example: progress 75 and
									// scale 0.3 give a total of 100, white 70, yellow 30 and byte
									// 3 = 75. Casts above 127 wrap to negative bytes but keep
									// their bit pattern.
									int brightness = sb_brightness.getProgress() + 25;
									float cct = view.getScale();
									byte[] cmd = OrderSet.write_cct;
									cmd[1] = (byte) (brightness * (1 - cct));
									cmd[2] = (byte) (brightness * cct);
									cmd[3] = (byte) sb_brightness.getProgress();
									if (mMainListener.writeData(cmd)) {
										mSpUtil.setCustomScale(cct);
									}
								}

							}
						}, 300);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			// 亮度图标
			iv_min = mRootView.findViewById(R.id.iv_min);
			iv_min.setOnClickListener(mOnClickListener);
			// 亮度进度画
			sb_brightness = mRootView.findViewById(R.id.sb_brightness);
			sb_brightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// This only records whether the last change came from touch. Sending is done
					// by the drag loop and the stop handler, not on every progress step.
					mBrightnessFromUser = fromUser;
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
					mBrightnessMove = true;
					clearCheck();
					if (mMainListener.isDev0102()) {
						// The Dev0102 loop resends every 100 ms; the other loop resends every 200
						// ms.
						mHandler.post(mBrightnessRunnable);
					} else {
						mHandler.post(mBrightnessOldRunnable);
					}
				}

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
									// A final value of 0 is sent as 1, here and in the drag loop;
									// only setLgnMin sends 0.
									int brightness = sb_brightness.getProgress();
									if (brightness == 0) {
										brightness = 1;
									}
									byte[] cmd = OrderSet.write_lightess;
									cmd[2] = (byte) brightness;
									if (mMainListener.writeData(cmd)) {
										mSpUtil.setCustomBrightness(brightness);
									}
								} else {
									int brightness = sb_brightness.getProgress() + 25;
									float cct = rb_cct.getScale();
									byte[] cmd = OrderSet.write_cct;
									cmd[1] = (byte) (brightness * (1 - cct));
									cmd[2] = (byte) (brightness * cct);
									cmd[3] = (byte) sb_brightness.getProgress();
									// This path saves both the scale and the total level (progress
									// plus 25), which is why initShow subtracts 25 again.
									if (mMainListener.writeData(cmd)) {
										mSpUtil.setCustomScale(cct);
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
			// 显示图标
			iv_max = mRootView.findViewById(R.id.iv_max);
			iv_max.setOnClickListener(mOnClickListener);
			// 白光
			ctv_white = mRootView.findViewById(R.id.ctv_white);
			ctv_white.setOnClickListener(mOnClickListener);
			// 一半一半
			ctv_half = mRootView.findViewById(R.id.ctv_half);
			ctv_half.setOnClickListener(mOnClickListener);
			// 黄光
			ctv_yellow = mRootView.findViewById(R.id.ctv_yellow);
			ctv_yellow.setOnClickListener(mOnClickListener);
			// 自定义
			ctv_custom = mRootView.findViewById(R.id.ctv_custom);
			ctv_custom.setOnClickListener(mOnClickListener);
			// 日光
			ctv_day_light = mRootView.findViewById(R.id.ctv_day_light);
			ctv_day_light.setOnClickListener(mOnClickListener);
			// 自动
			ctv_auto = mRootView.findViewById(R.id.ctv_auto);
			ctv_auto.setOnClickListener(mOnClickListener);
			// 温度显示
			tv_lightT1 = mRootView.findViewById(R.id.tv_lightT1);
			// The temperature readouts start hidden; notice() only sets their text.
			tv_lightT1.setVisibility(View.GONE);
			tv_driveT1 = mRootView.findViewById(R.id.tv_driveT1);
			tv_driveT1.setVisibility(View.GONE);
			tv_lightT2 = mRootView.findViewById(R.id.tv_lightT2);
			tv_lightT2.setVisibility(View.GONE);
			tv_driveT2 = mRootView.findViewById(R.id.tv_driveT2);
			tv_driveT2.setVisibility(View.GONE);
			// 获取缓存
			mSpUtil = SpUtil.getInstance(getContext());
			// 显示
			initShow();
			mHandler = new Handler(Looper.myLooper());
			// 字体
			Typeface typeface = Typeface.createFromAsset(this.getContext().getAssets(), "font/square_thin_black.ttf");
			tv_weather.setTypeface(typeface);
			tv_temperature.setTypeface(typeface);
			tv_led.setTypeface(typeface);
			ctv_auto.setTypeface(typeface);
			// 天气数据
			mWeather = getResources().getStringArray(R.array.weather);
		}
		ViewGroup parent = (ViewGroup) mRootView.getParent();
		if (parent != null) {
			parent.removeView(mRootView);
		}
		return mRootView;
	}

	/**
	 * Restores the saved controls. On Dev0102 a stored 255 (the other devices' maximum) is treated
	 * as 100. Other devices store the total level, so a stored 255 shows as progress 230.
	 */
	private void initShow() {
		int brightness = mSpUtil.getCustomBrightness();
		if (brightness == 255 && mMainListener.isDev0102()) {
			brightness = 100;
		}
		sb_brightness.setProgress(mMainListener.isDev0102() ? brightness : brightness - 25);
		float scale = mSpUtil.getCustomScale();
		rb_cct.setScale(scale);
	}

	// 点击事件：最小亮度
	private void setLgnMin() {
		// Dev0102 gets 0 percent. Other devices get a total of 25 split by the current scale; for
		// example, scale 0.4 gives white 15 and yellow 10. The slider and the saved value change
		// only if the write succeeds.
		if (mMainListener.isDev0102()) {
			byte[] cmd = OrderSet.write_lightess;
			cmd[2] = 0;
			if (mMainListener.writeData(cmd)) {
				sb_brightness.setProgress(0);
				mSpUtil.setCustomBrightness(0);
			}
		} else {
			byte[] cmd = OrderSet.write_cct;
			cmd[1] = (byte) (25 * (1 - rb_cct.getScale()));
			cmd[2] = (byte) (25 * rb_cct.getScale());
			if (mMainListener.writeData(cmd)) {
				sb_brightness.setProgress(0);
				mSpUtil.setCustomBrightness(25);
			}
		}
	}

	// 点击事件：最大亮度
	private void setLgnMax() {
		// The maximum is 100 on Dev0102. Other devices get a total of 255 split by scale, with
		// progress 230 and a stored 255, following the progress-plus-25 rule.
		if (mMainListener.isDev0102()) {
			byte[] cmd = OrderSet.write_lightess;
			cmd[2] = 100;
			if (mMainListener.writeData(cmd)) {
				sb_brightness.setProgress(100);
				mSpUtil.setCustomBrightness(100);
			}
		} else {
			byte[] cmd = OrderSet.write_cct;
			cmd[1] = (byte) (255 * (1 - rb_cct.getScale()));
			cmd[2] = (byte) (255 * rb_cct.getScale());
			if (mMainListener.writeData(cmd)) {
				sb_brightness.setProgress(230);
				mSpUtil.setCustomBrightness(255);
			}
		}
	}

	// 点击事件：暖白
	private void setWhite() {
		// Each preset writes a fixed command for the device family. It then checks only its own
		// button and moves the wheel to the preset scale (0 here, 0.5 for half, 1 for yellow) with
		// a stored brightness of 255. A failed write leaves the button unchecked.
		if (mMainListener.isDev0102()) {
			if (mMainListener.writeData(OrderSet.write_y_w_white)) {
				clearCheck();
				ctv_white.setChecked(true);
				refreshCCT(0, 255);
			} else {
				ctv_white.setChecked(false);
			}
		} else {
			if (mMainListener.writeData(OrderSet.write_cct_white)) {
				clearCheck();
				ctv_white.setChecked(true);
				refreshCCT(0, 255);
			} else {
				ctv_white.setChecked(false);
			}
		}
	}

	// 点击事件：一半一半
	private void setYWHalf() {
		if (mMainListener.isDev0102()) {
			if (mMainListener.writeData(OrderSet.write_y_w_50)) {
				clearCheck();
				ctv_half.setChecked(true);
				refreshCCT(0.5f, 255);
			} else {
				ctv_half.setChecked(false);
			}
		} else {
			if (mMainListener.writeData(OrderSet.write_cct_half)) {
				clearCheck();
				ctv_half.setChecked(true);
				refreshCCT(0.5f, 255);
			} else {
				ctv_half.setChecked(false);
			}
		}
	}

	// 点击事件：暖光
	private void setYellow() {
		if (mMainListener.isDev0102()) {
			if (mMainListener.writeData(OrderSet.write_y_w_yellow)) {
				clearCheck();
				ctv_yellow.setChecked(true);
				refreshCCT(1, 255);
			} else {
				ctv_yellow.setChecked(false);
			}
		} else {
			if (mMainListener.writeData(OrderSet.write_cct_yellow)) {
				clearCheck();
				ctv_yellow.setChecked(true);
				refreshCCT(1, 255);
			} else {
				ctv_yellow.setChecked(false);
			}
		}
	}

	// 点击事件：自定义
	private void sendCustom() {
		// Dev0102 needs two commands: the yellow percent now and the brightness 200 ms later. The
		// delayed one is queued only if the first write succeeds, and the check mark and wheel
		// update do not wait for it.
		if (mMainListener.isDev0102()) {
			byte[] cmd = OrderSet.write_yellow_white;
			final byte[] cmd_lgn = OrderSet.write_lightess;
			float scale = mSpUtil.getCustomScale();
			float brightness = mSpUtil.getCustomBrightness();
			cmd[2] = (byte) (100 * scale);
			cmd_lgn[2] = (byte) brightness;
			if (mMainListener.writeData(cmd)) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mMainListener.writeData(cmd_lgn);
					}
				}, 200);
				clearCheck();
				ctv_custom.setChecked(true);
				refreshCCT(scale);
			} else {
				ctv_custom.setChecked(false);
			}
		} else {
			// Other devices get one command from the stored total level. For example, a stored 200
			// with scale 0.25 gives white 150 and yellow 50.
			byte[] cmd = OrderSet.write_cct;
			int brightness = mSpUtil.getCustomBrightness();
			float scale = mSpUtil.getCustomScale();
			cmd[1] = (byte) (brightness * (1 - scale));
			cmd[2] = (byte) (brightness * scale);
			if (mMainListener.writeData(cmd)) {
				clearCheck();
				ctv_custom.setChecked(true);
				refreshCCT(scale, brightness);
			} else {
				ctv_custom.setChecked(false);
			}
		}
	}

	// 清除选择
	private void clearCheck() {
		// Unchecks all six presets, including auto. Callers run this before checking the selection
		// that succeeded, so only that one stays checked.
		ctv_white.setChecked(false);
		ctv_half.setChecked(false);
		ctv_yellow.setChecked(false);
		ctv_custom.setChecked(false);
		ctv_day_light.setChecked(false);
		ctv_auto.setChecked(false);
	}

	private CheckedTextView ctv_auto;

	/**
	 * Maps the current weather code to a lighting scene, with several codes sharing one branch;
	 * code 99 reuses the light-snow branch. On other devices the wheel moves only after the scene
	 * command writes successfully. Dev0102 branches report their values through
	 * mMainListener.refreshCCT without checking the writes.
	 */
	private void setFormWeather() {
		switch (mCode) {
		case 0:
		case 1:
		case 2:
		case 3:
			if (mMainListener.isDev0102()) {
				mMainListener.writeData(new byte[] {});
				sendCmdDelay(new byte[] {});
				mMainListener.refreshCCT(0, 20);
			} else {
				if (mMainListener.writeData(OrderSet.write_scene_sunny)) {
					refreshCCT(0, 128);
				}
			}
			break;
		case 4:
		case 5:
		case 6:
			if (mMainListener.isDev0102()) {
				mMainListener.writeData(new byte[] {});
				sendCmdDelay(new byte[] {});
				mMainListener.refreshCCT(15, 100);
			} else {
				if (mMainListener.writeData(OrderSet.write_scene_cloudy)) {
					refreshCCT(0.1f, 255);
				}
			}
			break;
		case 7:
		case 8:
		case 9:
		case 38:
			if (mMainListener.isDev0102()) {
				mMainListener.writeData(new byte[] {});
				sendCmdDelay(new byte[] {});
				mMainListener.refreshCCT(10, 100);
			} else {
				if (mMainListener.writeData(OrderSet.write_scene_night)) {
					refreshCCT(0, 255);
				}
			}
			break;
		case 10:
		case 13:
		case 32:
		case 33:
			if (mMainListener.isDev0102()) {
				mMainListener.refreshCCT(20, 100);
				mMainListener.writeData(new byte[] {});
				sendCmdDelay(new byte[] {});
			} else {
				if (mMainListener.writeData(OrderSet.write_scene_light_rain)) {
					refreshCCT(0.2f, 255);
				}
			}
			break;
		case 12:
		case 11:
			if (mMainListener.isDev0102()) {
				// The fraction becomes a rounded percent in byte 2; for example, 0.44444445 gives
				// 44.
				int y = getYelowPecent(0.44444445f);
				mMainListener.writeData(new byte[] { 0x04, 0x06, (byte) y });
				sendCmdDelay(new byte[] {});
				mMainListener.refreshCCT(y, 100);
			} else {
				if (mMainListener.writeData(OrderSet.write_scene_thunderstorm)) {
					refreshCCT(0.8f, 255);
				}
			}
			break;
		case 14:
			if (mMainListener.isDev0102()) {
				int y = getYelowPecent(0.23076923f);
				mMainListener.writeData(new byte[] { 0x04, 0x06, (byte) y });
				sendCmdDelay(new byte[] {});
				mMainListener.refreshCCT(y, 100);
			} else {
				if (mMainListener.writeData(OrderSet.write_scene_moderate_rain)) {
					refreshCCT(0.3f, 255);
				}
			}
			break;
		case 15:
			if (mMainListener.isDev0102()) {
				int y = getYelowPecent(0.2857143f);
				mMainListener.writeData(new byte[] { 0x04, 0x06, (byte) y });
				sendCmdDelay(new byte[] {});
				mMainListener.refreshCCT(y, 100);
			} else {
				if (mMainListener.writeData(OrderSet.write_scene_heavy_rain)) {
					refreshCCT(0.4f, 255);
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
				int y = getYelowPecent(0.5f);
				mMainListener.writeData(new byte[] { 0x04, 0x06, (byte) y });
				sendCmdDelay(new byte[] {});
				mMainListener.refreshCCT(y, 100);
			} else {
				if (mMainListener.writeData(OrderSet.write_scene_dense_fog)) {
					refreshCCT(1f, 255);
				}
			}
			break;
		case 20:
		case 21:
		case 22:
			// 雪
			if (mMainListener.isDev0102()) {
				int y = getYelowPecent(0.33333334f);
				mMainListener.writeData(new byte[] { 0x04, 0x06, (byte) y });
				sendCmdDelay(new byte[] {});
				mMainListener.refreshCCT(y, 100);
			} else {
				if (mMainListener.writeData(OrderSet.write_scene_light_snow)) {
					refreshCCT(0.5f, 255);
				}
			}
			break;
		case 23:
			if (mMainListener.isDev0102()) {
				int y = getYelowPecent(0.375f);
				mMainListener.writeData(new byte[] { 0x04, 0x06, (byte) y });
				sendCmdDelay(new byte[] {});
				mMainListener.refreshCCT(y, 100);
			} else {
				if (mMainListener.writeData(OrderSet.write_scene_moderate_snow)) {
					refreshCCT(0.6f, 255);
				}
			}
			break;
		case 24:
			if (mMainListener.isDev0102()) {
				int y = getYelowPecent(0.4117647f);
				mMainListener.writeData(new byte[] { 0x04, 0x06, (byte) y });
				sendCmdDelay(new byte[] {});
				mMainListener.refreshCCT(y, 100);
			} else {
				if (mMainListener.writeData(OrderSet.write_scene_heavy_snow)) {
					refreshCCT(0.7f, 255);
				}
			}
			break;
		case 30:
			if (mMainListener.isDev0102()) {
				int y = getYelowPecent(0.47368422f);
				mMainListener.writeData(new byte[] { 0x04, 0x06, (byte) y });
				sendCmdDelay(new byte[] {});
				mMainListener.refreshCCT(y, 100);
			} else {
				if (mMainListener.writeData(OrderSet.write_scene_mist)) {
					refreshCCT(0.9f, 255);
				}
			}
			break;
		case 99:
			if (mMainListener.isDev0102()) {
				int y = getYelowPecent(0.33333334f);
				mMainListener.writeData(new byte[] { 0x04, 0x06, (byte) y });
				sendCmdDelay(new byte[] {});
				mMainListener.refreshCCT(y, 100);
			} else {
				if (mMainListener.writeData(OrderSet.write_scene_light_snow)) {
					refreshCCT(0.5f, 255);
				}
			}
			break;
		}
	}

	/**
	 * Rounds a 0–1 fraction to a whole percent; for example, 0.23076923 gives 23 and 0.2857143
	 * gives 29.
	 */
	private int getYelowPecent(float yelow) {
		return Math.round(yelow * 100);
	}

	/**
	 * Queues a write 100 ms later on mHandler, so it goes out after the command written just
	 * before it rather than together with it.
	 */
	private void sendCmdDelay(final byte[] cmd) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mMainListener.writeData(cmd);
			}
		}, 100);
	}

	/**
	 * True only while the brightness slider is touched. The drag loops stop rescheduling once it
	 * is false, and notice() leaves the slider alone while it is true.
	 */
	private boolean mBrightnessMove = false;

	/**
	 * notice() lets one device reply pass without moving the slider after a user change, then
	 * clears this flag.
	 */
	private boolean mBrightnessFromUser = false;

	private final Runnable mBrightnessRunnable = new Runnable() {

		@Override
		public void run() {
			// Reschedules itself every 100 ms while the drag lasts and saves each value that
			// writes successfully.
			if (mBrightnessMove) {
				int brightness = sb_brightness.getProgress();
				if (brightness == 0) {
					brightness = 1;
				}
				byte[] cmd = OrderSet.write_lightess;
				cmd[2] = (byte) brightness;
				if (mMainListener.writeData(cmd)) {
					mSpUtil.setCustomBrightness(brightness);
				}
				mHandler.postDelayed(mBrightnessRunnable, 100);
			}
		}
	};

	/**
	 * This loop uses the same total, white and yellow math as the wheel stop handler, runs every
	 * 200 ms and saves only the total level.
	 */
	private final Runnable mBrightnessOldRunnable = new Runnable() {
		@Override
		public void run() {
			if (mBrightnessMove) {
				int brightness = sb_brightness.getProgress() + 25;
				float cct = rb_cct.getScale();
				byte[] cmd = OrderSet.write_cct;
				cmd[1] = (byte) (brightness * (1 - cct));
				cmd[2] = (byte) (brightness * cct);
				cmd[3] = (byte) sb_brightness.getProgress();
				if (mMainListener.writeData(cmd)) {
					mSpUtil.setCustomBrightness(brightness);
				}
				mHandler.postDelayed(mBrightnessOldRunnable, 200);
			}
		}
	};

	/**
	 * Sends the yellow percent every 200 ms without saving it; saving is left to the stop handler.
	 */
	private final Runnable mYellowWhiteRunnable = new Runnable() {
		@Override
		public void run() {
			if (mCCTMove) {
				byte[] cmd = OrderSet.write_yellow_white;
				float cct = rb_cct.getScale();
				cmd[2] = (byte) (cct * 100);
				mMainListener.writeData(cmd);
				mHandler.postDelayed(mYellowWhiteRunnable, 200);
			}
		}
	};

	// 颜色滚轮拖动控制
	private boolean mCCTMove = false;
	// 属否用户触发
	private boolean mCCTFromUser = false;

	private final Runnable mCCTRunnable = new Runnable() {

		@Override
		public void run() {
			if (mCCTMove) {
				int brightness = sb_brightness.getProgress() + 25;
				float cct = rb_cct.getScale();
				byte[] cmd = OrderSet.write_cct;
				cmd[1] = (byte) (brightness * (1 - cct));
				cmd[2] = (byte) (brightness * cct);
				cmd[3] = (byte) sb_brightness.getProgress();
				if (mMainListener.writeData(cmd)) {
					mSpUtil.setCustomScale(cct);
				}
				mHandler.postDelayed(mCCTRunnable, 200);
			}
		}

	};

	/**
	 * Weather names indexed by code, loaded in onCreateView. The last entry also serves codes that
	 * fall outside the direct range.
	 */
	private String[] mWeather = null;
	private Location mLocation = null;

	// 更新天气
	public void updateWeather(Location location) {
		Date now = new Date();
		Date weatherTime = mSpUtil.getWeatherTime();
		// Fetches new weather only when there is no previous location, the saved next-refresh time
		// has passed, or CoordinateUtil reports a distance of 200000 or more from the last fetch.
		// Otherwise it redraws from the saved values. The refresh time moves one hour ahead before
		// the request starts, so a failed request waits until then.
		if (mLocation == null || (now.after(weatherTime) || CoordinateUtil.getLongDistance(location, mLocation) >= 200000)) {
			mLocation = location;
			Calendar c = Calendar.getInstance();
			c.add(Calendar.HOUR, 1);
			mSpUtil.setWeatherTime(c.getTime());
			String lat = String.valueOf(location.getLatitude());
			String lon = String.valueOf(location.getLongitude());
			final String tCoordinate = lat + ":" + lon;
			// Network access and parsing run on a new thread, and the same response is parsed once
			// for the city and once for current conditions. View changes are posted back to
			// mHandler. A failure during fetch or parse is printed and nothing is posted.
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						String url = NowJson.url0 + tCoordinate;
						String result = HttpUtil.openUrl(url, "UTF-8");
						final LocationJson locationJson = LocationJson.explainLocation(result);
						final NowJson nowJson = NowJson.explainNow(result);
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								// The code is saved with the city and temperature so the cached
								// branch below can redraw without a request. In auto mode the
								// scene is applied at once.
								mCode = Integer.valueOf(nowJson.code);
								// 存储天气编号
								mSpUtil.setWeatherCode(mCode);
								// 存储城市
								mSpUtil.setWeatherCity(locationJson.city);
								// 存储温度
								mSpUtil.setWeatherTemperature(nowJson.temperature + "");
								// 更换天气图片
								iv_weather.getDrawable().setLevel(mCode);
								// 更换天气文字
								if (mCode < mWeather.length - 1) {
									tv_weather.setText(mWeather[mCode]);
								} else {
									tv_weather.setText(mWeather[mWeather.length - 1]);
								}
								// 更换当前温度
								tv_temperature.setText(nowJson.temperature + "");
								if (mAuto) {
									setFormWeather();
								}
								String language = LanguageUtil.getSystemLanguage(getContext());
								if (language.startsWith("")) {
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
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					// The cached path treats only 99 as out of range and reloads the names from
					// resources.
					mCode = mSpUtil.getWeatherCode();
					// 更换天气图片
					iv_weather.getDrawable().setLevel(mCode);
					// 更换天气文字
					String[] weather = getResources().getStringArray(R.array.weather);
					if (mCode != 99) {
						tv_weather.setText(weather[mCode]);
					} else {
						tv_weather.setText(weather[weather.length - 1]);
					}
					// 更换当前温度
					tv_temperature.setText(mSpUtil.getWeatherTemperature());
					String language = LanguageUtil.getSystemLanguage(getContext());
					if (language.startsWith("")) {
						tv_city.setText(mSpUtil.getWeatherCity());
					} else {
						tv_city.setText(LanguageUtil.toPingyin(mSpUtil.getWeatherCity()));
					}
				}
			});
		}
	}

	/**
	 * A connected address that matches the saved first or second light sets that side's level to 1
	 * and is remembered. A disconnect sets level 0 only for an address seen connected earlier. The
	 * first light is checked first, so if both saved addresses match, only the left icon changes.
	 */
	public void updateBtState(String address, boolean isConnected) {
		if (isConnected) {
			if (mSpUtil.getLight1Address().equals(address)) {
				mLight1Address = address;
				ibt_left_light.getDrawable().setLevel(1);
			} else {
				if (mSpUtil.getLight2Address().equals(address)) {
					mLight2Address = address;
					ibt_right_light.getDrawable().setLevel(1);
				}
			}
		} else {
			if (mLight1Address.equals(address)) {
				ibt_left_light.getDrawable().setLevel(0);
			} else {
				if (mLight2Address.equals(address)) {
					ibt_right_light.getDrawable().setLevel(0);
				}
			}
		}
	}

	/**
	 * Both overloads save the values and move the wheel only once the view exists. Neither moves
	 * the brightness slider.
	 */
	public void refreshCCT(float scale, int brightnessProgress) {
		if (mRootView != null) {
			mSpUtil.setCustomScale(scale);
			mSpUtil.setCustomBrightness(brightnessProgress);
			rb_cct.setScale(scale);
		}
	}

	public void refreshCCT(float scale) {
		if (mRootView != null) {
			mSpUtil.setCustomScale(scale);
			rb_cct.setScale(scale);
		}
	}

	@Override
	public void notice(String address, UUID uuid, byte[] b) {
		try {
			String value = Convert.bytesToHexString(b).toUpperCase();
			// This sync reply is ignored on Dev0102 and needs at least 7 bytes. Bytes 1 and 2 are
			// white and yellow, and their sum is the total level. Example: 0x64 and 0x32 give a
			// total of 150, scale 50/150 ≈ 0.33, progress 125 and a saved 150. A total of 0 keeps
			// the old scale, and progress is clamped to 0–230. Bytes 4 and 5 form the drive value;
			// for example, 0x03 and 0x07 become "3.7".
			if (value.startsWith(OrderSet.notice_sync)) {
				if (mMainListener.isDev0102()) {
					return;
				}
				if (value.length() >= 14) {
					int white = Integer.valueOf(value.substring(2, 4), 16);
					int yellow = Integer.valueOf(value.substring(4, 6), 16);
					int brightness = white + yellow;
					float scale = yellow / (float) brightness;
					if (brightness > 0) {
						rb_cct.setScale(scale);
						mSpUtil.setCustomScale(scale);
					}
					int progress = brightness - 25;
					if (progress > 230) {
						progress = 230;
					} else if (progress < 0) {
						progress = 0;
					}
					sb_brightness.setProgress(progress);
					mSpUtil.setCustomBrightness(progress + 25);
					mSpUtil.mDrive = (Integer.valueOf(value.substring(8, 10), 16)) + "";
					mSpUtil.mDrive = mSpUtil.mDrive + "." + (Integer.valueOf(value.substring(10, 12), 16));
				}
				return;
			} else if (value.startsWith(OrderSet.notice_cct) && value.length() >= 14) {
				int white = Integer.valueOf(value.substring(2, 4), 16);
				int yellow = Integer.valueOf(value.substring(4, 6), 16);
				int brightness = Integer.valueOf(value.substring(6, 8), 16);
				int sum = white + yellow;
				float scale = yellow / (float) sum;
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
			} else if (value.startsWith(OrderSet.notice_get_temperature)) {
				// Bytes 1 and 2 go to the readouts of whichever saved light sent the reply; other
				// addresses are dropped. This branch does not return, so the checks below also
				// run.
				int lightT = Integer.valueOf(value.substring(2, 4), 16);
				int driveT = Integer.valueOf(value.substring(4, 6), 16);
				if (mSpUtil.getLight1Address().equals(address)) {
					tv_lightT1.setText((lightT + "").replaceAll(" ", ""));
					tv_driveT1.setText((driveT + "").replaceAll(" ", ""));
				} else if (mSpUtil.getLight2Address().equals(address)) {
					tv_lightT2.setText((lightT + "").replaceAll(" ", ""));
					tv_driveT2.setText((driveT + "").replaceAll(" ", ""));
				}
			}
			if (value.startsWith(OrderSet.notice_lgness)) {
				// Byte 2 is the brightness, applied with the same skip rules as the level reply
				// above.
				int brightness = Integer.valueOf(value.substring(4, 6), 16);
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
			if (value.startsWith(OrderSet.notice_yellow_white)) {
				// Byte 2 is a percent; for example, 0x23 = 35 gives scale 0.35.
				int percent = Integer.valueOf(value.substring(4, 6), 16);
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
}
