/*
 * Lists nearby BLE devices in two lists, connected and other, and connects or disconnects them
 * through a bound BleService. onCreate sets up the views and binds the service. Only when
 * onServiceConnected runs are the broadcast receiver registered, the scan button and item
 * listeners set, existing GATT links shown and a scan started. Scan, connection and adapter-state
 * broadcasts then move items between the two adapters. Up to two device addresses are kept in
 * SpUtil as light 1 and light 2; a tap in the other list writes the tapped address into one of
 * them and connects 500 ms later. Scanning stops in onStop, and the receiver and binding are
 * released in onDestroy.
 */
package com.valnera.smarttravel.activity;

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

import com.valnera.bt.BleService;
import com.valnera.bt.Convert;
import com.valnera.bt.DevRecord;
import com.valnera.bt.DeviceItem;
import com.valnera.bt.DeviceItemRAdapter;
import com.valnera.crash.CrashBaseActivity;
import com.valnera.app.smarttravel.SpUtil;
import com.valnera.update.AskUpdateActivity;
import com.valnera.widget.ProgressView;

import org.litepal.LitePal;

import java.util.List;

import zddz.smarttravel.R;

public class ScanActivity extends CrashBaseActivity {
    /**
     * Null until onServiceConnected, and null again after onServiceDisconnected. The receiver and
     * click handlers that call it are installed only from onServiceConnected, so they first run
     * after it is set.
     */
    private BleService mBleService;
    /**
     * Built with the no-argument constructor in onCreate, so it posts to the looper of the thread
     * that runs onCreate.
     */
    private Handler mHandler; // 利用主线程里的handler来运行定时器
    private BroadcastReceiver mBleCallbackReceiver;
    /**
     * Devices shown as connected. Items are removed from it by address.
     */
    private DeviceItemRAdapter mConnectedAdapter; //蓝牙设备列表适配器对象
    /**
     * Devices found by scanning. Items move between this list and mConnectedAdapter as connection
     * broadcasts arrive.
     */
    private DeviceItemRAdapter mOtherAdapter; //蓝牙设备列表适配器对象
    private SpUtil mSpUtil;
    private TextView bt_scan;
    private ProgressView pv_prompt;
    private LinearLayout ll_connect;

    private RecyclerView rv_connected_device;
    private RecyclerView rv_other_device;

    /**
     * Builds the receiver and registers it. It is called only from onServiceConnected, so
     * mBleService is set before any broadcast is handled.
     */
    private void initBleCallbackReceiver(){
        mBleCallbackReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Two independent if-chains follow. The first restarts a scan when location
                // service is opened or Bluetooth turns on, and the second updates the screen; each
                // action matches at most one branch of each chain.
                String action = intent.getAction();

                if ("com.valnera.permission.action.LOCATION_SERVICE_OPEN".equals(action)) {
                    mBleService.startScanDevice(null);

                } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    // A missing extra gives 0, which matches no adapter state, so no scan starts.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    if (BluetoothAdapter.STATE_ON == state) {
                        mBleService.startScanDevice(null);
                    }

                }

                // The button text follows the service's scan start and finish broadcasts, as well
                // as the button's own handler.
                if ("com.valnera.bt.action.DEVICE_FIND_STARTED".equals(action)) {
                    bt_scan.setText(R.string.stop_scan);

                } else if ("com.valnera.bt.action.DEVICE_FIND_FINISHED".equals(action)) {
                    bt_scan.setText(R.string.scan_device);

                } else if ("com.valnera.bt.action.BLE_STATE_CHANGED".equals(action)) {
                    // A missing extra gives 0, which equals BluetoothProfile.STATE_DISCONNECTED,
                    // so a broadcast without a state is handled as a disconnect.
                    int state = intent.getIntExtra("com.valnera.bt.extra.BLE_STATE", 0);

                    // This chain only logs; the lists change below.
                    if(BluetoothProfile.STATE_DISCONNECTED == state){
                        Log.d("Activity BLE(S):断开", "onReceive: " + state);
                    } else if(BleService.STATE_ERROR == state){
                        Log.d("Activity BLE(S):错误", "onReceive: " + state);
                    } else if(BluetoothProfile.STATE_CONNECTED == state){
                        Log.d("Activity BLE(S):已连接", "onReceive: " + state);
                    } else if(BleService.STATE_SERVICES_DISCOVERED == state){
                        Log.d("Activity BLE(S):发现服务", "onReceive: " + state);
                    } else if(BleService.STATE_TIMEOUT == state){
                        Log.d("Activity BLE(S):超时", "onReceive: " + state);
                    }

                    BluetoothDevice bluetoothDevice = null;
                    // API 33 added the typed getParcelableExtra; older releases need the untyped
                    // form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        bluetoothDevice =intent.getParcelableExtra(
                                BluetoothDevice.EXTRA_DEVICE,
                                BluetoothDevice.class);
                    } else {
                        bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    }
                    // A disconnected device moves from the connected list to the other list, and a
                    // connected one moves the reverse way. Any other state changes no list.
                    // stopLoading runs for every state broadcast, even with no device, so it can
                    // end a spinner before its timer does.
                    if(null != bluetoothDevice){
                        if(BluetoothProfile.STATE_DISCONNECTED == state){//断开
                            DeviceItem deviceItem = new DeviceItem(bluetoothDevice, "", BluetoothProfile.STATE_DISCONNECTED);
                            mOtherAdapter.updateItem(deviceItem);
                            mConnectedAdapter.removeItem(bluetoothDevice.getAddress());

                        } else if(BluetoothProfile.STATE_CONNECTED == state){//连接上
                            DeviceItem deviceItem = new DeviceItem(bluetoothDevice, "", BluetoothProfile.STATE_CONNECTED);
                            mConnectedAdapter.updateItem(deviceItem);
                            mOtherAdapter.removeItem(bluetoothDevice.getAddress());
                        }
                    }
                    stopLoading();

                } else if ("com.valnera.bt.action.DEVICE_FIND".equals(action)) {
                    BluetoothDevice bluetoothDevice = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        bluetoothDevice =intent.getParcelableExtra(
                                BluetoothDevice.EXTRA_DEVICE,
                                BluetoothDevice.class);
                    } else {
                        bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    }
                    if(null != bluetoothDevice){
                        // Only LE or dual-mode devices are handled here; classic-only devices and
                        // those of unknown type are skipped.
                        if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE||bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_DUAL ){
                            String deviceName = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
                            String address = bluetoothDevice.getAddress();

                            DeviceItem deviceItem = new DeviceItem(bluetoothDevice, deviceName, BluetoothProfile.STATE_DISCONNECTED);
                            // Devices whose name starts with mName and for which checkAddress is
                            // true are listed as connected, but only if their address is a saved
                            // light. A device that fails the name test while checkAddress is true
                            // for it is disconnected.
                            if (!TextUtils.isEmpty(deviceItem.mName) && deviceItem.mName.startsWith(mName)){
                                if(mBleService.checkAddress(address)){
                                    if(mSpUtil != null) {
                                        if (mSpUtil.getLight1Address().equals(deviceItem.mAddress) || mSpUtil.getLight2Address().equals(deviceItem.mAddress)) {
                                            deviceItem.mState = BluetoothProfile.STATE_CONNECTED;
                                            mConnectedAdapter.updateItem(deviceItem);
                                        }
                                    }
                                }
                            } else {
                                if(mBleService.checkAddress(bluetoothDevice.getAddress())){
                                    mBleService.disconnectBle(bluetoothDevice.getAddress());
                                }
                            }
                        }
                    }

                    // A broadcast may also carry a ScanResult; it is handled apart from the device
                    // extra above, so one intent can update both lists.
                    ScanResult result =  intent.getParcelableExtra("com.valnera.bt.extra.SCAN_RESULT");
                    if(null != result) {
                        String deviceName = result.getScanRecord().getDeviceName();
                        DeviceItem deviceItem = new DeviceItem(result.getDevice(), deviceName, BluetoothProfile.STATE_DISCONNECTED);
                        if (!TextUtils.isEmpty(deviceItem.mName) && deviceItem.mName.startsWith(mName)){
                            // The whole raw advertisement becomes uppercase hex, and the check
                            // looks for the text anywhere in it. For example, bytes 0x5A 0x44 give
                            // "5A44", and bytes 0x15 0xA4 0x4F give "15A44F", which matches too.
                            String hexString = Convert.bytesToHexString(result.getScanRecord().getBytes());
                            String deviceCode = hexString.toUpperCase();
                            String address = result.getDevice().getAddress();

                            if(!TextUtils.isEmpty(deviceCode)&&deviceCode.contains("5A44")){
                                deviceItem.mMuFuData = deviceCode;
                                saveDevReord(deviceItem);
                            }
                            // Both branches update the other list, so matching scan results always
                            // appear there.
                            if(address.equals(mSpUtil.getLight1Address())||address.equals(mSpUtil.getLight2Address())){
                                mOtherAdapter.updateItem(deviceItem);
                            }else {
                                mOtherAdapter.updateItem(deviceItem);
                            }

                        }
                    }

                }
            }
        };

        // Custom and system actions share one filter and one receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.valnera.permission.action.LOCATION_SERVICE_OPEN");
        filter.addAction("com.valnera.permission.action.PERMISSION_OPEN");
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction("com.valnera.bt.action.DEVICE_FIND");
        filter.addAction("com.valnera.bt.action.DEVICE_FIND_STARTED");
        filter.addAction("com.valnera.bt.action.DEVICE_FIND_FINISHED");
        filter.addAction("com.valnera.bt.action.BLE_STATE_CHANGED");
        // With RECEIVER_NOT_EXPORTED, broadcasts sent by other apps do not reach this receiver,
        // while system broadcasts such as the adapter state change still do.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mBleCallbackReceiver, filter,
                        Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mBleCallbackReceiver, filter,
                        Context.RECEIVER_NOT_EXPORTED);
            }
        }else{
            registerReceiver(mBleCallbackReceiver,filter);
        }
    }
    /**
     * Looks up a stored DevRecord by address through LitePal. A new record with name, address and
     * advertisement hex is built only when none exists; an existing one is saved as loaded, so it
     * keeps its first name and data.
     */
    private void saveDevReord( DeviceItem deviceItem) {
        DevRecord devRecord = LitePal.where("address=?", deviceItem.mAddress).findFirst(DevRecord.class);
        if(devRecord == null){
            devRecord = new DevRecord(deviceItem.mName,deviceItem.mAddress,deviceItem.mMuFuData);
        }
        devRecord.save();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        mHandler = new Handler();
        mSpUtil = SpUtil.getInstance(this);

        rv_connected_device = findViewById(R.id.rv_connected_device);
        rv_connected_device.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL,false));
        mConnectedAdapter = new DeviceItemRAdapter();
        rv_connected_device.setAdapter(mConnectedAdapter);

        rv_other_device = findViewById(R.id.rv_other_device);
        ll_connect = findViewById(R.id.ll_connect);
        pv_prompt = findViewById(R.id.pv_prompt);
        rv_other_device.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL,false));
        mOtherAdapter = new DeviceItemRAdapter();
        rv_other_device.setAdapter(mOtherAdapter);

        bt_scan = findViewById(R.id.bt_scan);
        TextView bt_close = findViewById(R.id.bt_close);
        // bt_close works at once, while bt_scan gets its listener only after the service is bound.
        bt_close.setOnClickListener(mOnClickListener);
        //绑定蓝牙服务
        Intent intent = new Intent(this, BleService.class);
        intent.setPackage(getPackageName());
        // BIND_AUTO_CREATE starts BleService if needed. The result arrives later in
        // mServiceConnection.onServiceConnected, not before this returns.
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

    }

    private void initDevConnectShow( BluetoothDevice bluetoothDevice) {
        if(mSpUtil!= null){
            mSpUtil.getLight1Address().isEmpty();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each time this screen starts and mCrashApplication.isExist reports AskUpdateActivity,
        // that activity is started again on top.
        if(mCrashApplication.isExist(AskUpdateActivity.class)){
            Intent intent = new Intent(this,AskUpdateActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onStop() {
        // Only scanning stops here; the service stays bound and the receiver registered until
        // onDestroy, so the screen still works when the user returns.
        try {
            // Any exception from the service is printed and dropped so super.onStop still runs.
            if(null != mBleService) {
                mBleService.stopScanDevice();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Unregistering and unbinding happen only while mBleService is set, because the receiver
        // is registered only in onServiceConnected. After onServiceDisconnected clears the field,
        // both are skipped.
        try {
            if(null != mBleService) {
                unregisterReceiver(mBleCallbackReceiver);
                unbindService(mServiceConnection);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }
    
    @Override
    public void finish(){
        super.finish();
        // Runs after super.finish so the fade animations replace the default exit transition.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    public void showLoading(){
        ll_connect.setVisibility(View.VISIBLE);
        pv_prompt.start();
    }

    /**
     * Shows the spinner and hides it after second seconds; for example, 5 posts a hide after 5000
     * ms. Earlier posts are not cancelled, so a hide left over from an earlier tap can end a later
     * spinner sooner. stopLoading may also end it first.
     */
    public void showLoadingByTime(int second){
        ll_connect.setVisibility(View.VISIBLE);
        pv_prompt.start();

        if(mHandler == null){//主线程
            mHandler = new Handler();
        }
        mHandler.postDelayed(new Runnable() { //延时second秒后回调
            @Override
            public void run() {
                //消除加载圈
                pv_prompt.stop();
                ll_connect.setVisibility(View.INVISIBLE);
            }
        }, second*1000);
    }

    public void stopLoading(){
        ll_connect.setVisibility(View.INVISIBLE);
        pv_prompt.stop();
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();

            if (id == R.id.bt_close) {
                finish();

            } else if (id == R.id.bt_scan) {
                // Toggles on the service's own isScanning state. Starting a scan clears the other
                // list, so it shows only devices found in the new scan.
                if(mBleService.isScanning()) { //停止扫描
                    bt_scan.setText(R.string.scan_device);
                    mBleService.stopScanDevice();
                } else {
                    mOtherAdapter.clear();
                    bt_scan.setText(R.string.stop_scan);
                    mBleService.startScanDevice(null);
                }
            }
        }
    };

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mBleService = ((BleService.BleBinder)iBinder).getService();
            // Every path that uses mBleService is wired here, after the field is set.
            initBleCallbackReceiver();
            bt_scan.setOnClickListener(mOnClickListener);
            mConnectedAdapter.setOnItemClickListener(new DeviceItemRAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int postion) {
                    // The spinner runs for 1 s; a tap on a missing item ends there.
                    showLoadingByTime(1);
                    if (mConnectedAdapter.getItem(postion) == null) return;
                    String address =mConnectedAdapter.getItem(postion).mAddress;
                    mBleService.disconnectBle(address);
                    mConnectedAdapter.removeItem(address);
                    // Frees the saved slot of the removed device. An address matching neither slot
                    // frees none.
                    if(address.equals(mSpUtil.getLight1Address())){
                        mSpUtil.setLight1Address("");
                    }else if(address.equals(mSpUtil.getLight2Address())){
                        mSpUtil.setLight2Address("");
                    }
                }
            });
            mOtherAdapter.setOnItemClickListener(new DeviceItemRAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int postion) {
                    // The spinner runs for 5 s while the connect proceeds.
                    showLoadingByTime(5);
                    String address =mOtherAdapter.getItem(postion).mAddress;

                    // With two devices connected, the item at index 1 is disconnected and its
                    // saved slot is freed to make room. If its address matches neither slot, slot
                    // 1 is cleared.
                    if( mConnectedAdapter.getItemCount() == 2){
                        String item1Address = mConnectedAdapter.getItem(1).mAddress;
                        if(item1Address.equals(mSpUtil.getLight1Address())){
                            mSpUtil.setLight1Address("");
                        }else if(item1Address.equals(mSpUtil.getLight2Address())){
                            mSpUtil.setLight2Address("");
                        }else{
                            mSpUtil.setLight1Address("");
                        }
                        mBleService.disconnectBle(item1Address);
                    }
                    String light1Address = mSpUtil.getLight1Address();
                    String light2Address = mSpUtil.getLight2Address();
                    // The tapped address goes into the first empty slot. For example, with slot 1
                    // set to "A" and slot 2 empty, slot 2 takes it. If both are still set, slot 2
                    // is overwritten when checkAddress(light1Address) is true, and slot 1
                    // otherwise.
                    if (TextUtils.isEmpty(mSpUtil.getLight1Address())) {
                        mSpUtil.setLight1Address(address);
                    } else if (TextUtils.isEmpty(mSpUtil.getLight2Address())) {
                        mSpUtil.setLight2Address(address);
                    } else {
                        if(mBleService.checkAddress(light1Address)){
                            mSpUtil.setLight2Address(address);
                        }else{
                            mSpUtil.setLight1Address(address);
                        }
                    }
                    // The connect runs 500 ms later, after any disconnect above has been issued;
                    // address is effectively final, so the Runnable can capture it.
                    mHandler.postDelayed(new Runnable() { //延时500毫秒后连接
                        @Override
                        public void run() {
                            mBleService.connectBle(address);
                        }
                    },500);
                }
            });

            // Links the service already holds are listed as connected before scanning starts, so
            // reopening the screen shows them.
            List<BluetoothGatt> bluetoothGatts =  mBleService.getGattList();
            for (BluetoothGatt bluetoothGatt:bluetoothGatts) {
                if (mBleService.checkAddress(bluetoothGatt.getDevice().getAddress())) {
                    DeviceItem deviceItem = new DeviceItem(bluetoothGatt.getDevice(), "", BluetoothProfile.STATE_CONNECTED);
                    mConnectedAdapter.updateItem(deviceItem);
                }
            }
            mBleService.startScanDevice(null);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBleService = null;
        }
    };

    /**
     * Name prefix that both the device path and the scan-result path of the receiver require.
     */
    private String mName = "Smart travel";
    private String mName2 = "CAR BT BLE";

}
