/*
 * Lists nearby Bluetooth LE devices in two lists, connected devices and other discovered ones, and
 * lets the user connect or disconnect them through a bound BleService. onCreate builds the views
 * and binds the service. onServiceConnected then wires the click handlers, registers the broadcast
 * receiver, fills the connected list from the service's GATT connections and starts a scan. The
 * receiver moves items between the two adapters as connection-state and discovery broadcasts
 * arrive, and stores matching scan records with LitePal. The two connection slots are addresses
 * kept in SpUtil as light 1 and light 2, which the click handlers read and rewrite before asking
 * the service to connect or disconnect.
 */
package com.valnera.app.smarttravel.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valnera.app.smarttravel.SpUtil;
import com.valnera.bt.BleService;
import com.valnera.bt.Convert;
import com.valnera.bt.DevRecord;
import com.valnera.bt.DeviceItem;
import com.valnera.bt.DeviceItemRAdapter;
import com.valnera.crash.CrashBaseActivity;
import com.valnera.update.AskUpdateActivity;
import com.valnera.widget.ProgressView;

import org.litepal.LitePal;

import zddz.smarttravel.R;

public class ScanActivity extends CrashBaseActivity {
    private TextView bt_scan;
    private LinearLayout ll_connect;
    private ProgressView pv_prompt;

    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected. The scan
     * listener and the broadcast receiver are attached only after it is set, because both call it.
     */
    private BleService mBleService;
    private BroadcastReceiver mBleCallbackReceiver;

    /**
     * Created in onCreate on the main thread. It runs the delayed connect and hides the loading
     * overlay after a timeout.
     */
    private Handler mHandler;
    private DeviceItemRAdapter mConnectedAdapter;   //已连接的蓝牙
    private DeviceItemRAdapter mOtherAdapter;       //其它发现的蓝牙
    private RecyclerView rv_connected_device;  //两个已连接设备
    private RecyclerView rv_other_device;      //其它发现的设备

    private SpUtil mSpUtil;
    /**
     * Shared by the scan and close buttons. The scan branch asks the service whether it is
     * scanning instead of keeping its own flag, so the toggle follows the service's real state.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.bt_scan) {
                // The label set here is set again when the DEVICE_FIND_STARTED and
                // DEVICE_FIND_FINISHED broadcasts arrive.
                if (mBleService.isScanning()){
                    bt_scan.setText(R.string.scan_device);
                    mBleService.stopScanDevice();
                }else{
                    // The other-device list is emptied before a new scan, so devices that stopped
                    // advertising drop out. The connected list is left as it is.
                    mOtherAdapter.clear();
                    bt_scan.setText(R.string.stop_scan);
                    mBleService.startScanDevice(null);
                }
            } else if (id == R.id.bt_close) {
                finish();
            }
        }
    };
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to BleService.BleBinder to reach the service. Everything below
            // that needs mBleService is set up here rather than in onCreate.
            mBleService = ((BleService.BleBinder) service).getService();
            initBleCallbackReceiver();
            bt_scan.setOnClickListener(mOnClickListener);
            mConnectedAdapter.setOnItemClickListener(new DeviceItemRAdapter.OnItemClickListener() {
                @Override public void onItemClick(View v, int position) {
                    // The overlay hides itself after 1 second. A BLE_STATE_CHANGED broadcast can
                    // hide it sooner through stopLoading.
                    showLoadingByTime(1);
                    // A null item ends the handler after the overlay is shown, so the overlay
                    // still times out on its own.
                    if (mConnectedAdapter.getItem(position) == null){
                        return;
                    }

                    String addr = mConnectedAdapter.getItem(position).mAddress;
                    // The item is removed at once without waiting for a broadcast. A later
                    // STATE_DISCONNECTED broadcast for this device adds it to the other list.
                    mBleService.disconnectBle(addr);
                    mConnectedAdapter.removeItem(addr);
                    // The freed slot is the one holding this address. If neither slot matches,
                    // both slots stay as they are.
                    if (addr.equals(mSpUtil.getLight1Address())){
                        mSpUtil.setLight1Address("");
                    }else if (addr.equals(mSpUtil.getLight2Address())){
                        mSpUtil.setLight2Address("");
                    }
                }
            });
            mOtherAdapter.setOnItemClickListener(new DeviceItemRAdapter.OnItemClickListener() {
                @Override public void onItemClick(View v, int position) {
                    // A connect attempt shows the overlay for 5 seconds, instead of 1 for a
                    // disconnect.
                    showLoadingByTime(5);
                    String addr = mOtherAdapter.getItem(position).mAddress;
                    // When two devices are connected, the second row of the connected list is
                    // disconnected to make room. Its slot is cleared by matching its address, and
                    // slot 1 is cleared if neither slot matches. Example: slots A and B, rows [A,
                    // B], tap C: B is disconnected, slot 2 is cleared, and C is later written to
                    // slot 2.
                    if (mConnectedAdapter.getItemCount() == 2){//先取消连接第二个设备
                        String address = mConnectedAdapter.getItem(1).mAddress;
                        if (address.equals(mSpUtil.getLight1Address())){
                            mSpUtil.setLight1Address("");
                        }else if (address.equals(mSpUtil.getLight2Address())){
                            mSpUtil.setLight2Address("");
                        }else {
                            mSpUtil.setLight1Address("");
                        }
                        mBleService.disconnectBle(address);
                    }
                    // Read after any clearing above, so addr1 holds slot 1 as it stands now.
                    String addr1 = mSpUtil.getLight1Address();
                    String addr2 = mSpUtil.getLight2Address();

                    // The first empty slot wins, slot 1 before slot 2. Example: slot 1 empty and
                    // slot 2 set to B, tapping C stores C in slot 1.
                    if (TextUtils.isEmpty(mSpUtil.getLight1Address())){
                        mSpUtil.setLight1Address(addr);
                    }else if (TextUtils.isEmpty(mSpUtil.getLight2Address())){
                        mSpUtil.setLight2Address(addr);
                    }else{
                        //两个位置都已占用：设备1仍连接则替换设备2，否则替换设备1
                        if (mBleService.checkAddress(addr1)){
                            mSpUtil.setLight2Address(addr);
                        }else {
                            mSpUtil.setLight1Address(addr);
                        }
                    }
                    // The connect runs 500 ms later, after any disconnect above has been
                    // requested. The slot already holds the new address before the connect is
                    // attempted.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mBleService.connectBle(addr);
                        }
                    }, 500);
                }
            });
            // Fills the connected list from the service's GATT list, keeping only addresses that
            // checkAddress accepts. Each is added with an empty name and STATE_CONNECTED.
            for (BluetoothGatt gatt : mBleService.getGattList()) {
                if (mBleService.checkAddress(gatt.getDevice().getAddress())) {
                    DeviceItem deviceItem = new DeviceItem(gatt.getDevice(),"",BluetoothProfile.STATE_CONNECTED);
                    mConnectedAdapter.updateItem(deviceItem);
                }
            }
            // A scan starts on its own as soon as the service is bound, with a null argument.
            mBleService.startScanDevice(null);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After this, onDestroy skips both unregistering the receiver and unbinding, since it
            // checks mBleService.
            mBleService = null;
        }


    };
    /**
     * Advertised names must start with mName for a device to be listed or recorded. For a device
     * without this prefix, the receiver disconnects its address if checkAddress accepts it.
     */
    private String mName = "Smart travel";
    private String mName2 = "CAR BT BLE";

    /**
     * Called once, from onServiceConnected. The receiver it registers is unregistered in
     * onDestroy.
     */
    private void initBleCallbackReceiver() {
        mBleCallbackReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                // Scanning is restarted when location or Bluetooth turns on.
                if ("com.valnera.permission.action.LOCATION_SERVICE_OPEN".equals(action)) {
                    mBleService.startScanDevice(null);
                } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    // A missing extra gives 0, which is not STATE_ON, so no scan starts.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    if (BluetoothAdapter.STATE_ON == state) {
                        mBleService.startScanDevice(null);
                    }
                }
                // A second chain of checks, separate from the one above. Each action is handled by
                // at most one branch across both chains.
                if ("com.valnera.bt.action.DEVICE_FIND_STARTED".equals(action)) {
                    bt_scan.setText(R.string.stop_scan);
                } else if ("com.valnera.bt.action.DEVICE_FIND_FINISHED".equals(action)) {
                    bt_scan.setText(R.string.scan_device);
                } else if ("com.valnera.bt.action.BLE_STATE_CHANGED".equals(action)) {//链接状态发生变化
                    // A missing extra gives 0. The state is only logged here, and below only
                    // CONNECTED and DISCONNECTED move items between the lists.
                    int state = intent.getIntExtra("com.valnera.bt.extra.BLE_STATE", 0);
                    if (state == BluetoothProfile.STATE_DISCONNECTED)
                    {
                        Log.d("Activity BLE(S):断开", "onReceive: "+state);
                    }else if (state == BleService.STATE_ERROR)//错误
                    {
                        Log.d("Activity BLE(S):错误", "onReceive: "+state);
                    }else if (state == BluetoothProfile.STATE_CONNECTED)//已连接
                    {
                        Log.d("Activity BLE(S):已连接", "onReceive: "+state);
                    }else if (state == BleService.STATE_SERVICES_DISCOVERED){//发现服务
                        Log.d("Activity BLE(S):发现服务", "onReceive: "+state);
                    }else if (state == BleService.STATE_TIMEOUT){//超时
                        Log.d("Activity BLE(S):超时", "onReceive: "+state);
                    }

                    BluetoothDevice device = null;
                    // API 33 and later use the typed getParcelableExtra. Older versions use the
                    // untyped form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE,BluetoothDevice.class);
                    }else{
                        device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    }

                    // A disconnected device moves to the other list and a connected one moves to
                    // the connected list. Any other state changes no list.
                    if (device != null) {
                        if (state == BluetoothProfile.STATE_DISCONNECTED) {
                            DeviceItem deviceItem = new DeviceItem(device,"",BluetoothProfile.STATE_DISCONNECTED);
                            mOtherAdapter.updateItem(deviceItem);
                            mConnectedAdapter.removeItem(device.getAddress());
                        } else if (state == BluetoothProfile.STATE_CONNECTED) {
                            DeviceItem deviceItem = new DeviceItem(device,"",BluetoothProfile.STATE_CONNECTED);
                            mConnectedAdapter.updateItem(deviceItem);
                            mOtherAdapter.removeItem(device.getAddress());
                        }

                    }
                    // Runs for every BLE_STATE_CHANGED broadcast, whatever the state and even when
                    // there is no device.
                    stopLoading();
                } else if ("com.valnera.bt.action.DEVICE_FIND".equals(action)) {
                    BluetoothDevice device = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE,BluetoothDevice.class);
                    }else{
                        device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    }

                    // Classic-only devices are skipped; only LE and dual-mode devices are checked.
                    if (device != null && (device.getType() == BluetoothDevice.DEVICE_TYPE_LE || device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL)) {
                        String name = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
                        String addr = device.getAddress();
                        DeviceItem deviceItem = new DeviceItem(device,name,BluetoothProfile.STATE_DISCONNECTED);

                        // A device whose name has the prefix is shown as connected only when
                        // checkAddress accepts it and its address is stored in one of the two
                        // slots.
                        if (deviceItem.mName != null && !TextUtils.isEmpty(deviceItem.mName) &&
                            (deviceItem.mName.startsWith(mName))) {
                            if (mBleService.checkAddress(addr) ){
                                if (mSpUtil != null){
                                    if (mSpUtil.getLight1Address().equals(deviceItem.mAddress)||
                                        mSpUtil.getLight2Address().equals(deviceItem.mAddress)){
                                        deviceItem.mState = BluetoothProfile.STATE_CONNECTED;
                                        mConnectedAdapter.updateItem(deviceItem);
                                    }
                                }
                            }
                        } else {
                            // A device without the prefix is disconnected if checkAddress accepts
                            // its address.
                            if (mBleService.checkAddress(device.getAddress())) {
                                mBleService.disconnectBle(device.getAddress());
                            }
                        }
                    }
                    //在这里发现就保存到数据库
                    ScanResult result = intent.getParcelableExtra("com.valnera.bt.extra.SCAN_RESULT");
                    // The scan-result extra is handled apart from the device extra in the same
                    // broadcast. Here the name comes from the advertised scan record, not from
                    // EXTRA_NAME.
                    if (result != null) {
                        String scanName = result.getScanRecord().getDeviceName();//通过广播获取蓝牙信息！！！
                        DeviceItem deviceItem = new DeviceItem(result.getDevice(), scanName, BluetoothProfile.STATE_DISCONNECTED);
                        //获取Scan信息
                        if (deviceItem.mName != null && !TextUtils.isEmpty(deviceItem.mName) &&
                            (deviceItem.mName.startsWith(mName))) {
                             // The raw advertisement bytes become an uppercase hex string. The
                             // record is saved only when that string contains the substring
                             // checked below.
                             byte[] payload = result.getScanRecord().getBytes();
                             String data = Convert.bytesToHexString(payload).toUpperCase();
                             String address = result.getDevice().getAddress();
                             //保存到数据库
                             if (!data.isEmpty() && data.contains("5A44")){
                                 deviceItem.mMuFuData = data;
                                 saveDevReord(deviceItem);
                             }

                             if (address.equals(mSpUtil.getLight1Address())){//如果是设备1

                             }
                             else if(address.equals(mSpUtil.getLight2Address())){//如果是设备2

                             }
                             // Each scan result whose name has the prefix updates the other list,
                             // whether or not its record was saved.
                             mOtherAdapter.updateItem(deviceItem);
                        }
                    }
                }
            }
        };
        // These are the actions the receiver is registered for.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.valnera.permission.action.LOCATION_SERVICE_OPEN");
        intentFilter.addAction("com.valnera.permission.action.PERMISSION_OPEN");
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction("com.valnera.bt.action.DEVICE_FIND");
        intentFilter.addAction("com.valnera.bt.action.DEVICE_FIND_STARTED");
        intentFilter.addAction("com.valnera.bt.action.DEVICE_FIND_FINISHED");
        intentFilter.addAction("com.valnera.bt.action.BLE_STATE_CHANGED");
        // On these versions the receiver is registered as not exported, so only broadcasts sent
        // from inside the app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {//这里注册广播，获取设备信息！！！
            registerReceiver(mBleCallbackReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBleCallbackReceiver, intentFilter);
        }
    }

    private void saveDevReord(DeviceItem item){

        // Looks up the first record with this address. A new record is built only when none
        // exists, so an existing record is saved again as it is, and its stored data is not
        // replaced by the new scan data.
        DevRecord devRecord = LitePal.where("address=?", item.mAddress).findFirst(DevRecord.class);
        if (devRecord == null){
            devRecord = new DevRecord(item.mName,item.mAddress,item.mMuFuData);
        }
        devRecord.save();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        //设置属性
        mHandler = new Handler();
        // Holds the two slot addresses read and written by the click handlers and the receiver.
        mSpUtil = SpUtil.getInstance(this);

        rv_connected_device = findViewById(R.id.rv_connected_device);
        rv_connected_device.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        mConnectedAdapter = new DeviceItemRAdapter();
        rv_connected_device.setAdapter(mConnectedAdapter);

        rv_other_device = findViewById(R.id.rv_other_device);
        ll_connect = findViewById(R.id.ll_connect);
        pv_prompt = findViewById(R.id.pv_prompt);

        rv_other_device.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        mOtherAdapter = new DeviceItemRAdapter();
        rv_other_device.setAdapter(mOtherAdapter);
        bt_scan = findViewById(R.id.bt_scan);
        // The close button gets its listener here. The scan button gets its listener only once the
        // service is bound.
        findViewById(R.id.bt_close).setOnClickListener(mOnClickListener);

        //连接服务
        Intent gattServiceIntent = new Intent(ScanActivity.this, BleService.class);
        // Setting the package limits the bind to this app's own service.
        gattServiceIntent.setPackage(getPackageName());
        // BIND_AUTO_CREATE starts the service if it is not running. The rest of the setup
        // continues later in onServiceConnected.
        bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void initDevConnectShow(BluetoothDevice device){
        if (mSpUtil != null){
            String addr1 = mSpUtil.getLight1Address();
            // Returns when slot 1 is empty; the method does nothing else.
            if (addr1.isEmpty()) return;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each time this screen starts and mCrashApplication reports AskUpdateActivity as
        // existing, that activity is started again.
        if (mCrashApplication.isExist(AskUpdateActivity.class)) {
            startActivity(new Intent(this, AskUpdateActivity.class));
        }
    }

    /**
     * Scanning is stopped while the screen is hidden; the service stays bound and the receiver
     * registered until onDestroy. Any exception is logged and ignored so super.onStop still runs.
     */
    @Override protected void onStop() {
        try {
            if (mBleService != null) {
                mBleService.stopScanDevice();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    @Override protected void onDestroy() {
        try {
            if (mBleService != null) {
                // The receiver is unregistered before the service is unbound. Any exception from
                // either call is logged so that super.onDestroy still runs.
                unregisterReceiver(mBleCallbackReceiver);
                unbindService(mServiceConnection);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override public void finish() {
        super.finish();
        // Every finish, including the one from the close button, uses the fade animations instead
        // of the default transition.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /* 显示Loading动画效果 */
    public void showLoading(){
        // Shows the overlay with no timeout; only stopLoading hides it.
        ll_connect.setVisibility(View.VISIBLE);
        pv_prompt.start();
    }
    /**
     * time is in seconds and is multiplied by 1000 for postDelayed. Example: 5 hides the overlay
     * after 5000 ms. Earlier pending hides are not removed, so a timer from an earlier call can
     * hide an overlay shown by a later call.
     */
    public void showLoadingByTime(int time){//time单位为秒
        ll_connect.setVisibility(View.VISIBLE);
        pv_prompt.start();
        // onCreate normally sets mHandler, so this creates one only if this method runs first.
        if (mHandler == null)
            mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pv_prompt.stop();
                ll_connect.setVisibility(View.INVISIBLE);
            }
        },time*1000);
    }
    /* 停止loading动画效果 */
    public void stopLoading(){
        // Hides the overlay at once. Any timed hides still pending run later and set the same
        // state again.
        ll_connect.setVisibility(View.INVISIBLE);
        pv_prompt.stop();
    }
}
