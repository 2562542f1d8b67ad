/*
 * Shows which runtime permissions and device settings a caller still needs, and walks the user
 * through granting them. The needs covered are location service, all-files access, overlay or
 * background windows, Wi-Fi and network. Requirements arrive as intent extras that initIntent
 * reads in onCreate and onNewIntent. Each need is a boolean flag with a visible row, and the flag
 * is cleared only after a recheck succeeds. apply() handles runtime permissions first, then one
 * settings screen per tap. The launcher callbacks, the network receiver and onResume recheck
 * state, hide rows and broadcast status intents scoped to this package. When checkFinish finds
 * nothing left during onResume, a success PERMISSION_RESULT is broadcast and the activity
 * finishes; cancel broadcasts failure with the needs still pending.
 */
package com.valnera.permission;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.hjq.toast.ToastUtils;
import com.valnera.crash.CrashBaseActivity;
import com.valnera.update.AskUpdateActivity;

import java.util.Iterator;
import java.util.Map;

import zddz.smarttravel.R;

/**
 * 完成权限申请
 */
public class PermissionActivity extends CrashBaseActivity {
    /**
     * Extra keys read from the starting intent. Each NEED_* boolean pairs with a *_PROMPT string
     * that replaces the row's layout text only when it is non-empty. The cancel broadcast reuses
     * several of these keys for its own extras.
     */
    public static final String NEED_LOCATION_SERVICE = "NEED_LOCATION_SERVICE";
    public static final String NEED_LOCATION_SERVICE_PROMPT = "NEED_LOCATION_SERVICE_PROMPT";
    public static final String NEED_ALL_FILE_ACCESS = "NEED_ALL_FILE_ACCESS";
    public static final String NEED_ALL_FILE_ACCESS_PROMPT = "NEED_ALL_FILE_ACCESS_PROMPT";
    public static final String NEED_SYSTEM_ALERT_WINDOW_PROMPT = "NEED_SYSTEM_ALERT_WINDOW_PROMPT";
    public static final String NEED_SYSTEM_ALERT_WINDOW = "NEED_SYSTEM_ALERT_WINDOW";
    public static final String NEED_SYSTEM_ALERT_WINDOW_TYPE = "NEED_SYSTEM_ALERT_WINDOW_TYPE";
    public static final String NEED_WIFI = "NEED_WIFI";
    public static final String NEED_WIFI_PROMPT = "NEED_WIFI_PROMPT";
    public static final String NEED_NETWORK = "NEED_NETWORK";
    public static final String NEED_NETWORK_PROMPT = "NEED_NETWORK_PROMPT";
    /**
     * Key for a String[] of runtime permission names, which are appended to the adapter. The
     * cancel broadcast uses the same key for the permissions still pending.
     */
    public static final String PERMISSION_ARRAY = "PERMISSION_ARRAY";
    /**
     * Each row is shown while its matching flag is true and hidden once the need is met.
     */
    private TextView tv_location;
    private TextView tv_system_alert_window;
    private TextView tv_all_file_access;
    private TextView tv_wifi;
    private TextView tv_network;
    private LinearLayout ll_header;
    private ListView lv_permission;
    private TextView tv_title;
    /**
     * Holds the runtime permissions still pending. A count of zero hides the title, header and
     * list, and is one of the conditions checkFinish requires.
     */
    private PermissionAdapter mPermissionAdapter;
    private TextView bt_cancel;
    private TextView bt_apply;

    /**
     * 跳转到启用GPS定位
     */
    private ActivityResultLauncher<Intent> mGpsEnableLauncher;
    /**
     * 跳转到启用所有文件访问
     */
    private ActivityResultLauncher<Intent> mStorageEnableLauncher;
    /**
     * 开启浮动窗口
     */
    private ActivityResultLauncher<Intent> mSystemAlertWindowLauncher;
    /**
     * 跳转到启用WIFI
     */
    private ActivityResultLauncher<Intent> mWifiOpenLauncher;
    /**
     * 申请运行时权限
     */
    private ActivityResultLauncher<String[]> mPermissionAskLauncher;
    /**
     * 申请和取消按钮点击事件
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Buttons are told apart by view id. Apply moves on to the next pending need; cancel
            // reports failure and closes.
            switch (view.getId()) {
                case R.id.bt_apply:
                    apply();
                    break;
                case R.id.bt_cancel:
                    // Cancel reports failure together with the overlay, location, all-files and
                    // Wi-Fi flags as they stand, so the receiver can tell which needs were left
                    // unmet.
                    Intent intent = new Intent("com.valnera.permission.action.PERMISSION_RESULT");
                    intent.putExtra("com.valnera.permission.extra.PERMISSION_RESULT", false);
                    intent.putExtra(NEED_SYSTEM_ALERT_WINDOW, mNeedSystemAlertWindow);
                    intent.putExtra(NEED_LOCATION_SERVICE, mNeedLocationService);
                    intent.putExtra(NEED_ALL_FILE_ACCESS, mNeedAllFileAccess);
                    intent.putExtra(NEED_WIFI, mNeedWifi);
                    // The permission array is attached only when the adapter has entries. With an
                    // empty list the receiver sees no PERMISSION_ARRAY extra rather than an empty
                    // array.
                    if (mPermissionAdapter.getCount() > 0) {
                        intent.putExtra(PERMISSION_ARRAY, mPermissionAdapter.getPermissions());
                    }
                    sendBroadcast(intent);
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 是否需要GPS定位
     */
    private boolean mNeedLocationService = false;
    /**
     * GPS定位说明
     */
    private String mLocationServicePrompt = "";

    /**
     * 是否需要所有文件访问权限
     */
    private boolean mNeedAllFileAccess = false;
    /**
     * 所有文件访问权限说明
     */
    private String mNeedAllFileAccessPrompt = "";

    /**
     * 是否需要显示在其他应用的上层
     */
    private boolean mNeedSystemAlertWindow = false;
    /**
     * 显示在其他应用的上层说明
     */
    private String mNeedSystemAlertWindowPrompt = "";
    /**
     * 显示在其他应用的上层类型
     * 类型0：悬浮窗
     * 类型1：允许在后台弹出界面
     */
    private int mNeedSystemAlertWindowType = 0;

    /**
     * 是否需要WIFI
     */
    private boolean mNeedWifi = false;
    /**
     * WIFI说明
     */
    private String mNeedWifiPrompt = "";

    /**
     * 是否需要网络
     * 无论是WIFI还是4G网络
     */
    private boolean mNeedNetwork = false;
    /**
     * 网络说明
     */
    private String mNeedNetworkPrompt = "";
    /**
     * Non-null only while registered. onStop unregisters it and sets it back to null, so
     * initNetworkReceiver can register a fresh one later.
     */
    private BroadcastReceiver mNetworkReceiver = null;
    /**
     * True until the first onResume ends. That first resume skips the recheck block, because
     * initIntent in onCreate has just set every row.
     */
    private boolean mFirstStart = true;

    /**
     * When the network becomes available, the network row is hidden and its flag cleared. Every
     * change is broadcast within this package, with the current state. A receiver still registered
     * is kept rather than replaced.
     */
    private void initNetworkReceiver() {
        if (mNetworkReceiver != null) {
            return;
        }
        mNetworkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A status broadcast goes out on every connectivity change, with the true or false
                // state. setPackage limits delivery to receivers in this app.
                Intent intentResult = new Intent("com.valnera.permission.action.NETWORK_STATUS_CHANGED");
                intentResult.setPackage(getPackageName());
                if (PermissionHelper.checkNetworkAvailable(PermissionActivity.this)) {
                    tv_network.setVisibility(View.GONE);
                    mNeedNetwork = false;
                    intentResult.putExtra("com.valnera.permission.extra.NETWORK_STATE", true);
                    sendBroadcast(intentResult);
                    // The return value is discarded here. Finishing and the success broadcast
                    // happen only in onResume.
                    checkFinish();
                } else {
                    intentResult.putExtra("com.valnera.permission.extra.NETWORK_STATE", false);
                    sendBroadcast(intentResult);
                }
            }
        };
        // Listens for connectivity changes only while registered, which lasts from
        // initNetworkReceiver until onStop.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        PermissionActivity.this.registerReceiver(mNetworkReceiver, filter);
    }

    /**
     * Merges the needs from an intent into the flags and rows; a null intent changes nothing. A
     * flag is read only while it is still false, so a later intent from onNewIntent can add a need
     * but cannot clear one already pending. A row whose flag is already true keeps its text.
     * Permissions are appended every time, and the list section's visibility then follows the
     * adapter's total count.
     */
    private void initIntent(Intent intent) {
        if (intent != null) {
            if (!mNeedLocationService) {
                mNeedLocationService = intent.getBooleanExtra(NEED_LOCATION_SERVICE, false);
                if (mNeedLocationService) {
                    // The location and all-files prompts go only to their views, not into fields.
                    // Their stored prompts stay "", so onResume leaves the text set here
                    // untouched.
                    String locationServicePrompt = intent.getStringExtra(NEED_LOCATION_SERVICE_PROMPT);
                    if (!TextUtils.isEmpty(locationServicePrompt)) {
                        tv_location.setText(locationServicePrompt);
                    }
                    tv_location.setVisibility(View.VISIBLE);
                } else {
                    tv_location.setVisibility(View.GONE);
                }
            }
            if (!mNeedAllFileAccess) {
                mNeedAllFileAccess = intent.getBooleanExtra(NEED_ALL_FILE_ACCESS, false);
                if (mNeedAllFileAccess) {
                    String needAllFileAccessPrompt = intent.getStringExtra(NEED_ALL_FILE_ACCESS_PROMPT);
                    if (!TextUtils.isEmpty(needAllFileAccessPrompt)) {
                        tv_all_file_access.setText(needAllFileAccessPrompt);
                    }
                    tv_all_file_access.setVisibility(View.VISIBLE);
                } else {
                    tv_all_file_access.setVisibility(View.GONE);
                }
            }
            if (!mNeedSystemAlertWindow) {
                mNeedSystemAlertWindow = intent.getBooleanExtra(NEED_SYSTEM_ALERT_WINDOW, false);
                // The type is read whenever the overlay flag is false, even when no overlay is
                // requested, and defaults to 0. Type 1 selects the background-window text and, on
                // Xiaomi or vivo, the vendor settings path in apply and onResume.
                mNeedSystemAlertWindowType = intent.getIntExtra(NEED_SYSTEM_ALERT_WINDOW_TYPE, 0);
                if (mNeedSystemAlertWindow) {
                    mNeedSystemAlertWindowPrompt = intent.getStringExtra(NEED_SYSTEM_ALERT_WINDOW_PROMPT);
                    if (!TextUtils.isEmpty(mNeedSystemAlertWindowPrompt)) {
                        tv_system_alert_window.setText(mNeedSystemAlertWindowPrompt);
                    } else {
                        // With no prompt, the row text comes from the type. Type 1 uses
                        // requires_display_window_in_background; any other value, such as 0, uses
                        // requires_display_float_window.
                        if (mNeedSystemAlertWindowType == 1) {
                            tv_system_alert_window.setText(R.string.requires_display_window_in_background);
                        } else {
                            tv_system_alert_window.setText(R.string.requires_display_float_window);
                        }
                    }
                    tv_system_alert_window.setVisibility(View.VISIBLE);
                } else {
                    tv_system_alert_window.setVisibility(View.GONE);
                }
            }
            if (!mNeedWifi) {
                mNeedWifi = intent.getBooleanExtra(NEED_WIFI, false);
                if (mNeedWifi) {
                    mNeedWifiPrompt = intent.getStringExtra(NEED_WIFI_PROMPT);
                    if (!TextUtils.isEmpty(mNeedWifiPrompt)) {
                        tv_wifi.setText(mNeedWifiPrompt);
                    }
                    tv_wifi.setVisibility(View.VISIBLE);
                } else {
                    tv_wifi.setVisibility(View.GONE);
                }
            }
            if (!mNeedNetwork) {
                mNeedNetwork = intent.getBooleanExtra(NEED_NETWORK, false);
                if (mNeedNetwork) {
                    // The receiver is registered as soon as a network is needed. A connection made
                    // while the activity is visible then hides the row and clears the flag.
                    initNetworkReceiver();
                    mNeedNetworkPrompt = intent.getStringExtra(NEED_NETWORK_PROMPT);
                    if (!TextUtils.isEmpty(mNeedNetworkPrompt)) {
                        tv_network.setText(mNeedNetworkPrompt);
                    }
                    tv_network.setVisibility(View.VISIBLE);
                } else {
                    tv_network.setVisibility(View.GONE);
                }
            }
            // Permissions accumulate across intents. For example, two intents each carrying one
            // permission leave two entries, and the list section is shown.
            mPermissionAdapter.addPermissions(intent.getStringArrayExtra(PERMISSION_ARRAY));
            if (mPermissionAdapter.getCount() == 0) {
                tv_title.setVisibility(View.GONE);
                ll_header.setVisibility(View.GONE);
                lv_permission.setVisibility(View.GONE);
            } else {
                tv_title.setVisibility(View.VISIBLE);
                ll_header.setVisibility(View.VISIBLE);
                lv_permission.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every view and the adapter must be bound before initIntent runs at the end of onCreate,
        // since it writes to them.
        setContentView(R.layout.permission_dialog);
        tv_title = findViewById(R.id.tv_title);
        ll_header = findViewById(R.id.ll_header);
        lv_permission = findViewById(R.id.lv_permission);
        mPermissionAdapter = new PermissionAdapter();
        lv_permission.setAdapter(mPermissionAdapter);
        tv_all_file_access = findViewById(R.id.tv_all_file_access);
        tv_location = findViewById(R.id.tv_location);
        tv_system_alert_window = findViewById(R.id.tv_system_alert_window);
        tv_wifi = findViewById(R.id.tv_wifi);
        tv_network = findViewById(R.id.tv_network);
        bt_cancel = findViewById(R.id.bt_cancel);
        bt_cancel.setOnClickListener(mOnClickListener);
        bt_apply = findViewById(R.id.bt_apply);
        bt_apply.setOnClickListener(mOnClickListener);

        // All launchers are registered in onCreate, as the Activity Result API requires before the
        // activity starts. Each callback runs when the user comes back from the settings screen it
        // opened.
        mGpsEnableLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Rechecks with PermissionHelper.checkLocation. On success it hides the row
                    // and clears the flag. A broadcast with the resulting state is sent either
                    // way.
                    Intent intent = new Intent("com.valnera.permission.action.LOCATION_SERVICE_OPEN");
                    intent.setPackage(getPackageName());
                    if (PermissionHelper.checkLocation(this)) {
                        tv_location.setVisibility(View.GONE);
                        mNeedLocationService = false;
                        intent.putExtra("com.valnera.permission.extra.LOCATION_SERVICE_STATE", true);
                    } else {
                        intent.putExtra("com.valnera.permission.extra.LOCATION_SERVICE_STATE", false);
                    }
                    sendBroadcast(intent);
                });

        mStorageEnableLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Environment.isExternalStorageManager exists only from API 30. Below that
                    // level nothing is broadcast and the all-files flag stays set.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        Intent intent = new Intent("com.valnera.permission.action.ALL_FILE_ACCESS_OPEN");
                        intent.setPackage(getPackageName());
                        if (Environment.isExternalStorageManager()) {
                            tv_all_file_access.setVisibility(View.GONE);
                            mNeedAllFileAccess = false;
                            intent.putExtra("com.valnera.permission.extra.ALL_FILE_ACCESS_STATE", true);
                        } else {
                            intent.putExtra("com.valnera.permission.extra.ALL_FILE_ACCESS_STATE", false);
                        }
                        sendBroadcast(intent);
                    }
                });

        mSystemAlertWindowLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    Intent intent = new Intent("com.valnera.permission.action.SYSTEM_ALERT_WINDOW_OPEN");
                    intent.setPackage(getPackageName());
                    // The type is included so receivers can tell a floating-window grant from a
                    // background-window grant.
                    intent.putExtra("com.valnera.permission.extra.SYSTEM_ALERT_WINDOW_TYPE", mNeedSystemAlertWindowType);
                    intent.setAction("com.valnera.permission.action.SYSTEM_ALERT_WINDOW_OPEN");
                    // Settings.canDrawOverlays exists from API 23. Below that level the overlay is
                    // treated as granted and the flag is cleared.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Settings.canDrawOverlays(this)) {
                            intent.putExtra("com.valnera.permission.extra.SYSTEM_ALERT_WINDOW_STATE", false);
                        } else {
                            tv_system_alert_window.setVisibility(View.GONE);
                            mNeedSystemAlertWindow = false;
                            intent.putExtra("com.valnera.permission.extra.SYSTEM_ALERT_WINDOW_STATE", true);
                        }
                    } else {
                        tv_system_alert_window.setVisibility(View.GONE);
                        mNeedSystemAlertWindow = false;
                        intent.putExtra("com.valnera.permission.extra.SYSTEM_ALERT_WINDOW_STATE", true);
                    }
                    sendBroadcast(intent);
                });

        mWifiOpenLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    Intent intent = new Intent("com.valnera.permission.action.WIFI_OPEN");
                    intent.setPackage(getPackageName());
                    if (PermissionHelper.checkWifi(this)) {
                        tv_wifi.setVisibility(View.GONE);
                        mNeedWifi = false;
                        intent.putExtra("com.valnera.permission.extra.WIFI_STATE", true);
                    } else {
                        intent.putExtra("com.valnera.permission.extra.WIFI_STATE", false);
                    }
                    sendBroadcast(intent);
                });

        mPermissionAskLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                result ->
                {
                    // Walks the results in map order and stops at the first denial, showing a
                    // toast and opening vendor settings. Entries before the denial are broadcast
                    // and removed; later ones wait for onResume's recheck. For example,
                    // {CAMERA:true, LOCATION:false, STORAGE:true} removes CAMERA, opens settings
                    // for LOCATION and leaves STORAGE until the next resume finds it granted.
                    for (Map.Entry<String, Boolean> entry : result.entrySet()) {
                        if (!entry.getValue()) {
                            String brandName = Build.MANUFACTURER.toLowerCase();
                            ToastUtils.show(R.string.allow_permissions);
                            goIntentSetting(brandName);
                            break;
                        } else {
                            // Each granted permission is broadcast as PERMISSION_OPEN and removed
                            // from the adapter, which shrinks the pending list.
                            PermissionActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent("com.valnera.permission.action.PERMISSION_OPEN");
                                    intent.putExtra("com.valnera.permission.extra.PERMISSION", entry.getKey());
                                    intent.setPackage(getPackageName());
                                    sendBroadcast(intent);
                                    mPermissionAdapter.removePermission(entry.getKey());
                                }
                            });
                        }
                    }

                });

        // Runs last so that the views, the adapter and the launchers all exist before the intent
        // is applied.
        initIntent(getIntent());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume after the first, for example on return from a settings screen.
        // Permissions, the overlay flag and rows can change outside this activity, so they are
        // rechecked here.
        if (!mFirstStart) {
            if (mPermissionAdapter.getCount() > 0) {
                // Granted permissions are removed through the iterator, which avoids a
                // ConcurrentModificationException while walking the list. Each removal is
                // broadcast first.
                Iterator<PermissionItem> iterator = mPermissionAdapter.getList().iterator();
                while (iterator.hasNext()) {
                    PermissionItem permissionItem = iterator.next();
                    if (PermissionHelper.checkPermission(PermissionActivity.this, permissionItem.getValue())) {
                        Intent intent = new Intent("com.valnera.permission.action.PERMISSION_OPEN");
                        intent.putExtra("com.valnera.permission.extra.PERMISSION", permissionItem.getValue());
                        intent.setPackage(getPackageName());
                        sendBroadcast(intent);
                        iterator.remove();
                    }
                }
                if (mPermissionAdapter.getCount() == 0) {
                    tv_title.setVisibility(View.GONE);
                    ll_header.setVisibility(View.GONE);
                    lv_permission.setVisibility(View.GONE);
                }
            } else {
                tv_title.setVisibility(View.GONE);
                ll_header.setVisibility(View.GONE);
                lv_permission.setVisibility(View.GONE);
            }
            // Type 1 on Xiaomi or vivo opens vendor settings through goIntentSetting instead of a
            // launcher. No callback reports that result, so it is rechecked here with
            // checkDisplayWindowInBackground.
            if (mNeedSystemAlertWindow && mNeedSystemAlertWindowType == 1) {
                String brandName = Build.MANUFACTURER.toLowerCase();
                if ("xiaomi".equals(brandName) || "vivo".equals(brandName)) {
                    if (PermissionHelper.checkDisplayWindowInBackground(PermissionActivity.this)) {
                        mNeedSystemAlertWindow = false;
                        tv_system_alert_window.setVisibility(View.GONE);
                        Intent intent = new Intent("com.valnera.permission.action.SYSTEM_ALERT_WINDOW_OPEN");
                        intent.putExtra("com.valnera.permission.extra.SYSTEM_ALERT_WINDOW_TYPE", mNeedSystemAlertWindowType);
                        intent.setPackage(getPackageName());
                        intent.putExtra("com.valnera.permission.extra.SYSTEM_ALERT_WINDOW_STATE", true);
                        sendBroadcast(intent);
                    }
                }
            }
            // Resyncs the rows from their flags. A stored prompt is restored only when it is
            // non-empty; otherwise the current text stays.
            if (mNeedSystemAlertWindow) {
                if (!TextUtils.isEmpty(mNeedSystemAlertWindowPrompt)) {
                    tv_system_alert_window.setText(mNeedSystemAlertWindowPrompt);
                }
                tv_system_alert_window.setVisibility(View.VISIBLE);
            } else {
                tv_system_alert_window.setVisibility(View.GONE);
            }
            if (mNeedWifi) {
                if (!TextUtils.isEmpty(mNeedWifiPrompt)) {
                    tv_wifi.setText(mNeedWifiPrompt);
                }
                tv_wifi.setVisibility(View.VISIBLE);
            } else {
                tv_wifi.setVisibility(View.GONE);
            }
            if (mNeedLocationService) {
                if (!TextUtils.isEmpty(mLocationServicePrompt)) {
                    tv_location.setText(mLocationServicePrompt);
                }
                tv_location.setVisibility(View.VISIBLE);
            } else {
                tv_location.setVisibility(View.GONE);
            }
            // The receiver is registered again on a return after onStop, which unregisters it,
            // while a network is still needed.
            if (mNeedNetwork) {
                initNetworkReceiver();
                if (!TextUtils.isEmpty(mNeedNetworkPrompt)) {
                    tv_network.setText(mNeedNetworkPrompt);
                }
                tv_network.setVisibility(View.VISIBLE);
            } else {
                tv_network.setVisibility(View.GONE);
            }
        }
        // Cleared before the finish check so every later resume runs the rechecks. checkFinish
        // ignores the Wi-Fi and network flags. When the starting intent requested nothing else,
        // the very first resume broadcasts success and closes.
        mFirstStart = false;
        if (checkFinish()) {
            Intent intent = new Intent("com.valnera.permission.action.PERMISSION_RESULT");
            intent.putExtra("com.valnera.permission.extra.PERMISSION_RESULT", true);
            sendBroadcast(intent);
            PermissionActivity.this.finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // 存在更新提示界面时将其显示到前台
        if (mCrashApplication.isExist(AskUpdateActivity.class)) {
            // Brings the existing update prompt activity in front of this one, using a fade-in.
            startActivity(new Intent(this, AskUpdateActivity.class));
            overridePendingTransition(R.anim.fade_in, 0);
        }
    }

    @Override
    public void onStop() {
        // Unregistered before super.onStop and set to null. onResume then registers a new receiver
        // if a network is still needed.
        if (mNetworkReceiver != null) {
            PermissionActivity.this.unregisterReceiver(mNetworkReceiver);
            mNetworkReceiver = null;
        }
        super.onStop();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent. initIntent then merges its needs
        // into the ones already pending.
        setIntent(intent);
        initIntent(getIntent());
    }

    /**
     * The empty body ignores the back action, so the user must use apply or cancel.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * 判断是否完成
     */
    private boolean checkFinish() {
        // True only when location, all-files and overlay are all met and no runtime permission is
        // pending. For example, location done, no permissions left but overlay still needed gives
        // false.
        return !mNeedLocationService
                && !mNeedAllFileAccess
                && !mNeedSystemAlertWindow
                && mPermissionAdapter.getCount() == 0;
    }

    /**
     * 系统回退操作
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press, with repeat count 0, is consumed. Repeated presses and other keys
        // return false without calling super.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (event.getRepeatCount() == 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void finish() {
        super.finish();
        // The fade-out replaces the default exit animation after every finish, including the one
        // in the cancel handler.
        overridePendingTransition(R.anim.fade_out, 0);
    }

    /**
     * Opens the system app-details page for this package. It is used as the last fallback in the
     * Xiaomi branch.
     */
    private void systemConfig() {
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    /**
     * Picks a permission screen from the lowercase manufacturer name. Only the Xiaomi branch
     * catches start failures: it tries a second editor activity, then systemConfig. Unlisted
     * brands get the standard app-details page.
     */
    private void goIntentSetting(String brandName) {
        if ("xiaomi".equals(brandName)) {
            // 小米
            try {
                Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                ComponentName componentName = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                intent.setComponent(componentName);
                intent.putExtra("extra_pkgname", getPackageName());
                startActivity(intent);
            } catch (Exception e) {
                try {
                    Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                    ComponentName componentName = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
                    intent.setComponent(componentName);
                    intent.putExtra("extra_pkgname", getPackageName());
                    startActivity(intent);
                } catch (Exception e1) {
                    systemConfig();
                }
            }
        } else if ("oppo".equals(brandName)) {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("packageName", getPackageName());
            intent.setComponent(new ComponentName("com.color.safecenter",
                    "com.color.safecenter.permission.PermissionManagerActivity"));
            startActivity(intent);
        } else if ("huawei".equals(brandName)) {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("packageName", getPackageName());
            intent.setComponent(new ComponentName("com.huawei.systemmanager",
                    "com.huawei.permissionmanager.ui.MainActivity"));
            startActivity(intent);
        } else if ("meizu".equals(brandName)) {
            Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("packageName", getPackageName());
            startActivity(intent);
        } else if ("lg".equals(brandName)) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("packageName", getPackageName());
            intent.setComponent(new ComponentName("com.android.settings",
                    "com.android.settings.Settings$AccessLockSummaryActivity"));
            startActivity(intent);
        } else if ("letv".equals(brandName)) {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("packageName", getPackageName());
            intent.setComponent(new ComponentName("com.letv.android.letvsafe",
                    "com.letv.android.letvsafe.PermissionAndApps"));
            startActivity(intent);
        } else if ("sony".equals(brandName)) {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("packageName", getPackageName());
            intent.setComponent(new ComponentName("com.sonymobile.cta",
                    "com.sonymobile.cta.SomcCTAMainActivity"));
            startActivity(intent);
        } else if ("vivo".equals(brandName)) {
            Intent intent = new Intent();
            // The condition groups as (contains "Y85" and not "Y85A") or contains "vivo Y53L". For
            // example, "vivo Y85" opens PurviewTabActivity on tab 1, while "vivo Y85A" opens the
            // detail activity.
            if (Build.MODEL.contains("Y85") && !Build.MODEL.contains("Y85A")
                    || Build.MODEL.contains("vivo Y53L")) {
                intent.setClassName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.PurviewTabActivity");
                intent.putExtra("packagename", getPackageName());
                intent.putExtra("tabId", "1");
            } else {
                intent.setClassName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.SoftPermissionDetailActivity");
                intent.setAction("secure.intent.action.softPermissionDetail");
                intent.putExtra("packagename", getPackageName());
            }
            startActivity(intent);
        } else {
            // Same target as systemConfig: the standard app-details settings for this package.
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(intent);
        }

    }

    /**
     * Runtime permissions go first. Settings needs are handled only once the list is empty, one
     * per tap, in the order overlay, location, all-files, Wi-Fi, network.
     */
    private void apply() {
        if (mPermissionAdapter.getCount() > 0) {
            String[] permissions = mPermissionAdapter.getPermissions();
            mPermissionAskLauncher.launch(permissions);
        } else {
            if (mNeedSystemAlertWindow) {
                String brandName = Build.MANUFACTURER.toLowerCase();
                // Type 1 on Xiaomi or vivo goes to the vendor permission editor. Its result is
                // detected in onResume, not through a launcher.
                if (("xiaomi".equals(brandName) || "vivo".equals(brandName)) && mNeedSystemAlertWindowType == 1) {
                    goIntentSetting(brandName);
                    ToastUtils.show(R.string.allow_permissions);
                } else {
                    // The package: URI opens this app's own overlay toggle. The result comes back
                    // in mSystemAlertWindowLauncher.
                    Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
                    intent.setData(Uri.parse("package:" + this.getPackageName()));
                    mSystemAlertWindowLauncher.launch(intent);
                }
            } else if (mNeedLocationService) {
                Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                mGpsEnableLauncher.launch(intent);
            } else if (mNeedAllFileAccess) {
                Intent intent = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION");
                intent.setData(Uri.parse("package:" + this.getPackageName()));
                mStorageEnableLauncher.launch(intent);
            } else if (mNeedWifi) {
                Intent intent = new Intent("android.settings.WIFI_SETTINGS");
                mWifiOpenLauncher.launch(intent);
            } else if (mNeedNetwork) {
                // Opened with plain startActivity and no result callback. The network receiver
                // reports the outcome instead.
                Intent intent = new Intent("android.settings.WIRELESS_SETTINGS");
                startActivity(intent);
            }
        }
    }
}
