/*
 * Runs the main screen for up to two saved BLE lights. It binds BleService once permissions allow,
 * passes the service's link-state, characteristic-value and location broadcasts on to
 * ContentFragment, and writes the fragment's commands back through the MainListener methods.
 * Startup runs in this order: onCreate adds the fragment and, if checkAgree passes, calls isAgree.
 * isAgree then either opens PermissionActivity or calls checkUpdate and initPermission.
 * initPermission binds the service, and onServiceConnected registers the BLE receiver, starts
 * location and connects the lights. Light addresses are read from SpUtil on each use rather than
 * cached. mHandler runs on the main looper and carries every delayed connect, login, loading and
 * reconnect task, while mBleService is null until the binding is up and again after it drops.
 */
package com.valnera.smarttravel;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentTransaction;

import com.hjq.toast.ToastUtils;
import com.valnera.app.smarttravel.OrderSet;
import com.valnera.app.smarttravel.SpUtil;
import com.valnera.app.smarttravel.activity.ScanActivity;
import com.valnera.app.smarttravel.activity.StudyActivity;
import com.valnera.app.smarttravel.fragment.ContentFragment;
import com.valnera.app.smarttravel.fragment.MainListener;
import com.valnera.bt.BleService;
import com.valnera.bt.Convert;
import com.valnera.bt.DevRecord;
import com.valnera.crash.CrashActivity;
import com.valnera.permission.PermissionActivity;
import com.valnera.permission.PermissionHelper;
import com.valnera.update.UpdateActivity;
import com.valnera.widget.ProgressView;

import java.util.List;

import org.litepal.LitePal;

import zddz.smarttravel.R;

public class MainActivity extends UpdateActivity implements MainListener {
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BleService mBleService;
    private Handler mHandler;
    /**
     * Set true once the service connects and cleared when the first location fix is handled; while
     * true, location, Wi-Fi, network and permission broadcasts restart the location requests.
     */
    private boolean mNeedLocation=false;
    /**
     * Recomputed in onResume from the stored DevRecord entries and read through isDev0102; when
     * true, writeData skips the cancel-flash step before a command.
     */
    private boolean mIsDev0102=false;

    private LinearLayout ll_connect;
    private ProgressView pv_prompt;

    private SpUtil mSpUtil;
    private ContentFragment mContentFragment;

    /**
     * Both receivers stay null until their init method runs: the permission one from isAgree, the
     * BLE one from onServiceConnected.
     */
    private BroadcastReceiver mPermissionReceiver;
    private BroadcastReceiver mBleCallbackReceiver;

    /**
     * Looks up the DevRecord for each non-empty saved address and sets mIsDev0102 by whether its
     * mfudata contains OrderSet.DevNew. Light 2 is checked last, so when both records exist its
     * result is kept; an empty address or a missing record leaves the flag as it was.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(mSpUtil!=null){
            String address0 = mSpUtil.getLight1Address();
            if(!address0.isEmpty()){
                DevRecord devRecord = LitePal.where("address=?", address0).findFirst(DevRecord.class);
                if(devRecord!=null){
                    if(devRecord.mfudata.contains(OrderSet.DevNew)){
                        mIsDev0102 =true;
                    }else {
                        mIsDev0102 =false;
                    }
                }
            }
            String address1 = mSpUtil.getLight2Address();
            if(!address1.isEmpty()){
                DevRecord devRecord = LitePal.where("address=?", address1).findFirst(DevRecord.class);
                if(devRecord!=null){
                    if(devRecord.mfudata.contains(OrderSet.DevNew)){
                        mIsDev0102 =true;
                    }else {
                        mIsDev0102 =false;
                    }
                }
            }

        }
    }

    /**
     * Builds and registers the receiver for all service and system broadcasts; it is only called
     * from onServiceConnected, so mBleService is already set when it first runs. The actions are
     * tested in order and only the first matching branch runs.
     */
    private void initBleCallbackReceiver(){
        mBleCallbackReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.valnera.permission.action.LOCATION_SERVICE_OPEN".equals(action)) {
                    if (mNeedLocation) {
                        // While no fix has arrived yet, location services being switched on
                        // restarts both the GPS and the network requests with the same arguments
                        // used at bind time.
                        mBleService.startGpsLocation(3600000L, 200000.0F);
                        mBleService.startNetworkLocation(3600000L, 200000.0F);
                    }
                } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                    // Defaulting to WIFI_STATE_DISABLING means a broadcast without the extra never
                    // counts as enabled; only the GPS request is restarted here.
                    int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLING);
                    if (WifiManager.WIFI_STATE_ENABLED == wifiState && mNeedLocation) {
                        mBleService.startGpsLocation(3600000L, 200000.0F);
                    }
                } else if (mNeedLocation &&
                        "com.valnera.permission.action.NETWORK_STATUS_CHANGED".equals(action)) {
                    // mNeedLocation is tested before the action, so with no pending fix a
                    // network-status broadcast falls through to the later branches, none of which
                    // match it.
                    mBleService.startNetworkLocation(3600000L, 200000.0F);
                } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                    // When Bluetooth comes back on, any discovery in progress is cancelled before
                    // each saved light with a non-empty address is reconnected.
                    if (BluetoothAdapter.STATE_ON == blueState) {
                        if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
                            mBluetoothAdapter.cancelDiscovery();
                        }
                        String address0 = mSpUtil.getLight1Address();
                        if (!TextUtils.isEmpty(address0)) {
                            mBleService.connectBle(address0);
                        }
                        String address1 = mSpUtil.getLight2Address();
                        if (!TextUtils.isEmpty(address1)) {
                            mBleService.connectBle(address1);
                        }
                    }
                } else if ("com.valnera.bt.action.ASK_OPEN_BLUETOOTH".equals(action)) {
                    askOpenBluetooth();
                } else if ("com.valnera.bt.action.BLE_STATE_CHANGED".equals(action)) {
                    // A missing state extra is treated as disconnected, and the address extra says
                    // which light the change belongs to.
                    int bleState = intent.getIntExtra("com.valnera.bt.extra.BLE_STATE", BluetoothProfile.STATE_DISCONNECTED);
                    String address = intent.getStringExtra("com.valnera.bt.extra.DEVICE_ADDRESS");
                    // On connect, stopReConect cancels the retry loop of whichever light is now
                    // connected, the fragment is told, and service discovery starts; its
                    // completion arrives as STATE_SERVICES_DISCOVERED below.
                    if (bleState == BluetoothProfile.STATE_CONNECTED) {
                        stopReConect();
                        mContentFragment.updateBtState(address,true);
                        mBleService.discoverServices(address);
                    } else if (bleState == BluetoothProfile.STATE_DISCONNECTED) {
                        // After 2000 ms both retry loops are re-armed, but each start method arms
                        // only for a non-empty address that is still not connected, so a light
                        // that reconnected within those 2 s is left alone.
                        mContentFragment.updateBtState(address,false);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                start1ReConect();
                                start2ReConect();
                            }
                        }, 2000);
                    } else if (bleState == BleService.STATE_SERVICES_DISCOVERED) {
                        // 服务发现完成
                        boolean open = mBleService.setCharacteristicNotification(address,OrderSet.FFF0, OrderSet.FFF1, true);
                        // Only if notifications on FFF1 were enabled does the loader show for 4 s
                        // and the login command go out 3 s later, followed by the temperature
                        // request.
                        if (open) {
                            showLoadingByTime(4);
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // connect refers to the same array as
                                    // OrderSet.write_check_password, and bytes 1 to 6 are
                                    // overwritten with the six bytes Convert.password2bytes makes
                                    // from the stored password before it is written.
                                    byte connect[] = OrderSet.write_check_password;
                                    byte[] password = Convert.password2bytes(mSpUtil.getPassword());
                                    connect[1] = password[0];
                                    connect[2] = password[1];
                                    connect[3] = password[2];
                                    connect[4] = password[3];
                                    connect[5] = password[4];
                                    connect[6] = password[5];
                                    mBleService.writeCharacteristic(address,OrderSet.FFF0, OrderSet.FFF1, connect);
                                    try {
                                        //发送指令后sleep 800ms再发送读取指令
                                        Thread.sleep(800);
                                        mBleService.writeCharacteristic(address,OrderSet.FFF0, OrderSet.FFF1, OrderSet.write_get_temperature);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, 3000);
                        }
                    }
                } else if ("com.valnera.bt.action.BLE_CHARACTERISTIC_CHANGED".equals(action)) {
                    try {
                        BluetoothDevice dev;
                        // From API 33 the typed getParcelableExtra is used. A missing device
                        // throws on getAddress, is caught below, and the value is dropped.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE,
                                    BluetoothDevice.class);
                        } else {
                            dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        }
                        String address = dev.getAddress();
                        // Values from devices other than the two saved lights are ignored, and the
                        // fragment gets the address, null and the raw bytes.
                        if(address.equals(mSpUtil.getLight1Address())||address.equals(mSpUtil.getLight2Address())) {
                            byte[] value = intent.getByteArrayExtra("com.valnera.bt.extra.BLE_VALUE");
                            mContentFragment.notice(dev.getAddress(),null, value);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if ("com.valnera.bt.action.LOCATION_CHANGED".equals(action)) {
                    // Only the first fix is used. A network fix stops GPS, and a fix from any
                    // other provider stops network, while the provider that delivered keeps
                    // running. The weather is updated, and clearing mNeedLocation makes later
                    // fixes and restart triggers do nothing.
                    if (mNeedLocation) {
                        Location location;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            location = intent.getParcelableExtra("com.valnera.bt.extra.LOCATION",
                                    Location.class);
                        } else {
                            location = intent.getParcelableExtra("com.valnera.bt.extra.LOCATION");
                        }
                        if (location != null) {
                            String provider = location.getProvider();
                            if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
                                mBleService.stopGpsLocation();
                            } else {
                                mBleService.stopNetworkLocation();
                            }
                            mContentFragment.updateWeather(location);
                            mNeedLocation = false;
                        }
                    }
                }
            }

        };
        // The filter lists exactly the eight actions handled above, so adding a branch also needs
        // a matching addAction here.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.valnera.permission.action.LOCATION_SERVICE_OPEN");
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction("com.valnera.permission.action.NETWORK_STATUS_CHANGED");
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction("com.valnera.bt.action.ASK_OPEN_BLUETOOTH");
        intentFilter.addAction("com.valnera.bt.action.BLE_STATE_CHANGED");
        intentFilter.addAction("com.valnera.bt.action.BLE_CHARACTERISTIC_CHANGED");
        intentFilter.addAction("com.valnera.bt.action.LOCATION_CHANGED");
        // From API 30 the receiver is registered with RECEIVER_NOT_EXPORTED, which limits senders
        // to this app and the system; older versions use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            registerReceiver(mBleCallbackReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBleCallbackReceiver, intentFilter);
        }
    }

    /**
     * Links the service lifetime to the receiver: registering happens on connect and unregistering
     * on disconnect, and mBleService mirrors whether the binding is live.
     */
    private final ServiceConnection mBleServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is cast to BleService.BleBinder, so the bound service must run in this
            // process; the receiver is registered right after, so its callbacks always find
            // mBleService set.
            mBleService = ((BleService.BleBinder) iBinder).getService();
            initBleCallbackReceiver();
            // Location starts in a posted task, after this callback returns; the task also sets
            // mNeedLocation, so location broadcasts are ignored until then.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mNeedLocation = true;
                    mBleService.startNetworkLocation(3600000L, 200000.0F);
                    mBleService.startGpsLocation(3600000L, 200000.0F);
                }
            });
            // Light 1 connects at once unless already connected, and light 2 follows 500 ms later,
            // so the two connect calls are never issued together.
            String address0 = mSpUtil.getLight1Address();
            if (!TextUtils.isEmpty(address0)) {
                if (!mBleService.checkAddress(address0)) {
                    mBleService.connectBle(address0);
                }
            }
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    String address1 = mSpUtil.getLight2Address();
                    if (!TextUtils.isEmpty(address1)) {
                        if (!mBleService.checkAddress(address1)) {
                            mBleService.connectBle(address1);
                        }
                    }
                }
            },500);

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // When the service drops, its receiver is unregistered and mBleService cleared;
            // onDestroy then skips its own unregister and unbind because mBleService is null.
            try {
                unregisterReceiver(mBleCallbackReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mBleService = null;
        }

    };

    /**
     * Caches the default adapter, which onWindowFocusChanged needs before it prompts, then binds
     * BleService with BIND_AUTO_CREATE. It runs from isAgree and again for each
     * Bluetooth-permission grant broadcast, and each call issues a new bindService.
     */
    private void initPermission() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Intent gattServiceIntent = new Intent(this, BleService.class);
        gattServiceIntent.setPackage(getPackageName());
        bindService(gattServiceIntent, mBleServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void initPermissionCallbackReceiver(){
        mPermissionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.valnera.permission.action.PERMISSION_OPEN".equals(action)) {
                    String checkPermission = intent.getStringExtra("com.valnera.permission.extra.PERMISSION");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // From API 31, an INTERNET grant triggers checkUpdate and any of the three
                        // Bluetooth grants triggers initPermission, once per broadcast.
                        if (Manifest.permission.INTERNET.equals(checkPermission)) {
                            checkUpdate();
                        }
                        if (Manifest.permission.BLUETOOTH_CONNECT.equals(checkPermission) ||
                                Manifest.permission.BLUETOOTH_ADVERTISE.equals(checkPermission) ||
                                Manifest.permission.BLUETOOTH_SCAN.equals(checkPermission)) {
                            initPermission();
                        }
                    }
                    // A location grant restarts both requests while no fix has arrived; this uses
                    // mBleService directly, so it expects the service to be bound already.
                    if (Manifest.permission.ACCESS_FINE_LOCATION.equals(checkPermission) && mNeedLocation) {
                        mBleService.startNetworkLocation(3600000L, 200000.0F);
                        mBleService.startGpsLocation(3600000L, 200000.0F);
                    }
                } else if ("com.valnera.permission.action.PERMISSION_RESULT".equals(action)) {
                    // A refusal on API 31+ finishes the activity and kills the process if any of
                    // the three Bluetooth permissions is still missing; below API 31 a refusal
                    // does nothing. Acceptance opens ScanActivity when either light address is
                    // empty.
                    boolean allow = intent.getBooleanExtra("com.valnera.permission.extra.PERMISSION_RESULT", false);
                    if (!allow) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            final String[] permissions = new String[]{
                                    Manifest.permission.BLUETOOTH_CONNECT,
                                    Manifest.permission.BLUETOOTH_ADVERTISE,
                                    Manifest.permission.BLUETOOTH_SCAN};
                            List<String> missing = PermissionHelper.checkPermissions(MainActivity.this, permissions);
                            if (missing.size() > 0) {
                                MainActivity.this.finish();
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        }
                    } else {
                        if (TextUtils.isEmpty(mSpUtil.getLight1Address()) || TextUtils.isEmpty(mSpUtil.getLight2Address())) {
                            showScanActivity();
                        }
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.valnera.permission.action.PERMISSION_OPEN");
        intentFilter.addAction("com.valnera.permission.action.PERMISSION_RESULT");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            registerReceiver(mPermissionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mPermissionReceiver, intentFilter);
        }
    }

    /**
     * Registers the permission receiver first so it catches the results of the PermissionActivity
     * it may start. From API 31, any missing permissions are passed on as PERMISSION_ARRAY, and
     * the update check and service binding then wait for PERMISSION_OPEN broadcasts; otherwise
     * both run at once. Below API 31 no runtime check is made here. StudyActivity opens only on
     * first start, and the flag is cleared before it launches.
     */
    @Override
    protected void isAgree() {
        initPermissionCallbackReceiver();
        boolean isNeed = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            final String[] permissions = new String[]{Manifest.permission.INTERNET,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_ADVERTISE,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.INTERNET};
            List<String> missing = PermissionHelper.checkPermissions(this, permissions);
            if (missing.size() > 0) {
                isNeed = true;

                Intent permissionIntent = new Intent(this, PermissionActivity.class);
                permissionIntent.putExtra("PERMISSION_ARRAY", missing.toArray(new String[missing.size()]));
                startActivity(permissionIntent);
            }
        }
        if (!isNeed) {
            checkUpdate();
            initPermission();
        }
        if (mSpUtil.getFirstStart()) {
            mSpUtil.setFirstStart(false);
            Intent intent = new Intent(this, StudyActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for as long as this window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);

        mSpUtil = SpUtil.getInstance(this);

        // The handler is created before the BLE check, so it exists even when onCreate returns
        // early.
        mHandler = new Handler(Looper.getMainLooper());
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Without BLE support or a BluetoothManager, CrashActivity shows the message and onCreate
        // returns, skipping the fragment, the agreement flow and the view lookups.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) || mBluetoothManager == null) {
            Intent errorIntent = new Intent(this, CrashActivity.class);
            errorIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            errorIntent.putExtra("AUTO_SEND", false);
            errorIntent.putExtra("CRASH", getString(R.string.app_needs_bluetooth_ble_support));
            startActivity(errorIntent);
            return;
        }

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        mContentFragment = new ContentFragment();
        // The fragment is added under the tag ContentFragment, with a back-stack entry, and
        // committed even if state was already saved.
        fragmentTransaction.add(R.id.fl_content, mContentFragment, "ContentFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();

        // isAgree runs before initView, so ll_connect and pv_prompt are still null during it.
        if(checkAgree()){
            isAgree();
        }

        initView();
    }

    private void initView(){
        ll_connect = findViewById(R.id.ll_connect);
        pv_prompt = findViewById(R.id.pv_prompt);
    }

    /**
     * Each time the window gains focus with a known but disabled adapter, the enable request is
     * shown again; before initPermission has set the adapter this never prompts.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
                askOpenBluetooth();
                return;
            }
        }
    }

    @Override
    public void onDestroy() {
        // Exceptions are swallowed so that super.onDestroy always runs. Every pending reconnect
        // is dropped. The service is unbound, and its receiver unregistered, only while the
        // connection is live.
        try {
            stopReConect();
            mHandler.removeCallbacksAndMessages(null);
            if(mPermissionReceiver!=null){
                unregisterReceiver(mPermissionReceiver);
            }
            if(mBleService!=null){
                unregisterReceiver(mBleCallbackReceiver);
                unbindService(mBleServiceConnection);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Posts to the UI thread so the fragment is touched there whatever thread calls this.
     */
    @Override
    protected void canUpdate() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mContentFragment.setUpdateNotice(true);
            }
        });
    }

    private void showScanActivity() {
        Intent scanIntent = new Intent(this, ScanActivity.class);
        scanIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(scanIntent);
    }

    /**
     * Opens the system request to enable Bluetooth; the BLE receiver also calls this on
     * ASK_OPEN_BLUETOOTH.
     */
    private void askOpenBluetooth() {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Sends data to each saved light that is connected and returns true if at least one was;
     * otherwise ScanActivity opens and false is returned. On non-0102 devices, when data[1] is not
     * 0xA3 and that light's flash flag is set, cancel-flash is written first and the thread waits
     * 200 ms. Example: data[1] = 0x10 with mLight1Flash true gives cancel-flash, a 200 ms wait,
     * then data to light 1.
     */
    @Override
    public boolean writeData(byte[] data) {
        String address0 = mSpUtil.getLight1Address();
        String address1 = mSpUtil.getLight2Address();
        if (mBleService != null && (mBleService.checkAddress(address0) || mBleService.checkAddress(address1))) {
            if (mBleService.checkAddress(address0)) {
                try {
                    if(!isDev0102()){//0102无此功能
                        // Masking with 0xff reads the byte unsigned: a byte of -93 becomes 163,
                        // which is 0xA3. Data shorter than two bytes throws here, is caught, and
                        // data is still written below.
                        int cmdFlash=data[1]&0x0ff;
                        if((cmdFlash!=0xA3)&&(mSpUtil.mLight1Flash)){//非0xA3指令时先取消闪烁
                            mBleService.writeCharacteristic(address0, OrderSet.FFF0, OrderSet.FFF1,OrderSet.write_cancel_flash);
                            Thread.sleep(200);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }
                mBleService.writeCharacteristic(address0, OrderSet.FFF0, OrderSet.FFF1, data);
            }
            if (mBleService.checkAddress(address1)) {
                try {
                    if(!isDev0102()) {//0102无此功能
                        int cmdFlash=data[1]&0x0ff;
                        if((cmdFlash!=0xA3)&&(mSpUtil.mLight2Flash)){//非0xA3指令时先取消闪烁
                            mBleService.writeCharacteristic(address1, OrderSet.FFF0, OrderSet.FFF1,OrderSet.write_cancel_flash);
                            Thread.sleep(200);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mBleService.writeCharacteristic(address1, OrderSet.FFF0, OrderSet.FFF1, data);
            }
            return true;
        } else {
            showScanActivity();
        }
        return false;
    }

    /**
     * Writes to one address only if it is connected; if not, ScanActivity opens. With no bound
     * service it returns false without opening anything.
     */
    @Override
    public boolean writeData(String address, byte[] data) {
        if (mBleService != null) {
            if (mBleService.checkAddress(address)) {
                mBleService.writeCharacteristic(address, OrderSet.FFF0, OrderSet.FFF1, data);
                return true;
            } else {
                showScanActivity();
            }
        }
        return false;
    }

    @Override
    public boolean checkAddress(String address) {
        if (mBleService != null) {
            return mBleService.checkAddress(address);
        }
        return false;
    }

    @Override
    public boolean isDev0102() {
        return mIsDev0102;
    }

    @Override
    public void disconnectBle(String address) {
        if (mBleService != null) {
            mBleService.disconnectBle(address);
        }
    }

    /**
     * Posts to the UI thread so the fragment redraws there whatever thread reports the new colour
     * temperature and brightness.
     */
    @Override
    public void refreshCCT(float pScale,int pBrightness) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mContentFragment.refreshCCT(pScale,pBrightness);
            }
        });
    }

    @Override
    public void showLoading() {
        ll_connect.setVisibility(View.VISIBLE);
        pv_prompt.start();
    }

    /**
     * Shows the loader and hides it after nTime seconds: 4 gives a 4000 ms delay. A fresh Handler
     * is made only if mHandler was never set.
     */
    @Override
    public void showLoadingByTime(int nTime) {
        ll_connect.setVisibility(View.VISIBLE);
        pv_prompt.start();
        if(mHandler==null){
            mHandler = new Handler();
        }
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                pv_prompt.stop();
                ll_connect.setVisibility(View.INVISIBLE);
            }
        }, nTime*1000);
    }

    /**
     * Hides the loader at once without removing any pending timed hide.
     */
    @Override
    public void stopLoading() {
        ll_connect.setVisibility(View.INVISIBLE);
        pv_prompt.stop();
    }

    /**
     * Starts at zero, so the first press always finds the gap far above 2808 ms and only shows the
     * toast.
     */
    private long firstPressedTime;
    @Override
    public void onBackPressed() {
        // A second press within 2808 ms of the last recorded one finishes the activity and kills
        // the process; otherwise the toast shows and this press becomes the new reference time.
        if ((System.currentTimeMillis() - firstPressedTime) < 2808) {
            //第二次快速点击，退出app，关闭服务，退出页面
            super.onBackPressed();
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        }else {
            ToastUtils.show("再按一次退出");
            firstPressedTime = System.currentTimeMillis();
        }
    }

    /**
     * Arms the light 1 retry loop 5 s out when its address is set and not connected, removing any
     * pending copy first so only one is ever queued; otherwise any pending copy is removed.
     */
    private void start1ReConect(){
        String address0 = mSpUtil.getLight1Address();
        boolean empty = address0.isEmpty();
        boolean connected = mBleService.checkAddress(address0);
        if(!empty&&!connected){
            mHandler.removeCallbacks(mReConnectRunnable);
            mHandler.postDelayed(mReConnectRunnable,5*1000);
        }else {
            mHandler.removeCallbacks(mReConnectRunnable);
        }
    }
    /**
     * Same as start1ReConect for light 2, using mRe2ConnectRunnable.
     */
    private void start2ReConect(){
        String address1 = mSpUtil.getLight2Address();
        boolean empty = address1.isEmpty();
        boolean connected = mBleService.checkAddress(address1);
        if(!empty&&!connected){
            mHandler.removeCallbacks(mRe2ConnectRunnable);
            mHandler.postDelayed(mRe2ConnectRunnable,5*1000);
        }else {
            mHandler.removeCallbacks(mRe2ConnectRunnable);
        }
    }
    /**
     * Every 5 s while light 1 is set but not connected, it disconnects, connects again and reposts
     * itself; it stops reposting once the light is connected or its address is cleared.
     */
    Runnable mReConnectRunnable = new Runnable() {
        @Override
        public void run() {
            String address0 = mSpUtil.getLight1Address();
            if(!address0.isEmpty()){
                boolean connected = mBleService.checkAddress(address0);
                if (!connected){
                    disconnectBle(address0);
                    mBleService.connectBle(address0);
                    mHandler.postDelayed(this,5*1000);//定时重连
                }else {
                    mHandler.removeCallbacks(this);
                }
            }else {
                mHandler.removeCallbacks(this);
            }
        }
    };
    /**
     * The light 2 counterpart of mReConnectRunnable, with its own 5 s cycle, so the two loops run
     * on their own.
     */
    Runnable mRe2ConnectRunnable = new Runnable() {
        @Override
        public void run() {
            String address1 = mSpUtil.getLight2Address();
            if(!address1.isEmpty()){
                boolean connected = mBleService.checkAddress(address1);
                if (!connected){
                    disconnectBle(address1);
                    mBleService.connectBle(address1);
                    mHandler.postDelayed(this,5*1000);//定时重连
                }else {
                    mHandler.removeCallbacks(this);
                }
            }else {
                mHandler.removeCallbacks(this);
            }
        }
    };

    /**
     * Cancels each retry loop only for a light that is connected now, so a loop for a
     * still-disconnected light keeps running; it does nothing while the service is unbound.
     */
    public void stopReConect(){
        String address0 = mSpUtil.getLight1Address();
        String address1= mSpUtil.getLight2Address();
        if(mHandler!=null&&mReConnectRunnable!=null&&mBleService!=null){
            if(mBleService.checkAddress(address0)){
                mHandler.removeCallbacks(mReConnectRunnable);
            }
        }
        if(mHandler!=null&&mRe2ConnectRunnable!=null&&mBleService!=null){
            if(mBleService.checkAddress(address1)){
                mHandler.removeCallbacks(mRe2ConnectRunnable);
            }
        }
    }

}
