/*
 * Runs Bluetooth LE scans, GATT connections keyed by device address, and GPS or network location
 * updates for clients that bind through BleBinder and call its public methods. Every outcome goes
 * out through send as a broadcast limited to this package: scan results, connection state codes,
 * characteristic notifications and location updates. Scanning first passes checkBluetooth and
 * needLocation, and location updates pass needLocation; when a check fails it opens a prompt and
 * the call does nothing more. mGattMap holds the current connection object per address, while
 * mConnected holds only addresses whose link is up, and discovery, notification and write calls
 * need the address in mConnected. The scan period and connect timeouts run on a main-thread
 * Handler.
 */
package com.valnera.bt;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bluetooth LE scanning, one GATT connection per address, and location updates. Every result is
 * sent as a broadcast to this app only.
 */
public class BleService extends Service {
    /**
     * BLE_STATE values: 0 disconnected, 1 error, 2 connected, 3 services discovered, 4 timeout.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_ERROR = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_SERVICES_DISCOVERED = 3;
    public static final int STATE_TIMEOUT = 4;

    /**
     * The standard client characteristic configuration descriptor; setCharacteristicNotification
     * writes the enable or disable value into it so the peripheral starts or stops sending
     * notifications.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * A scan stops by itself 15000 ms after the latest startScanDevice call, through
     * mStopScanRunnable.
     */
    private static final long SCAN_PERIOD = 15000;
    /**
     * A connection not reported up within 10000 ms of connectBle is closed and reported as
     * STATE_TIMEOUT.
     */
    private static final long CONNECT_TIMEOUT = 10000;

    private final BleBinder mBinder = new BleBinder();
    /**
     * Main-thread handler for the scan stop and the connect timeouts; each connect timeout is
     * posted with its BluetoothGatt as token, so removeCallbacksAndMessages(gatt) cancels exactly
     * that one.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The latest connection object per address, including attempts not yet connected; an entry
     * stays until a disconnect, a timeout or a newer connectBle replaces it.
     */
    private final ConcurrentHashMap<String, BluetoothGatt> mGattMap = new ConcurrentHashMap<>();
    /**
     * Addresses whose link has been reported up; GATT callbacks and client calls both change it,
     * hence the concurrent backing map.
     */
    private final Set<String> mConnected = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private BluetoothAdapter mBluetoothAdapter;
    private LocationManager mLocationManager;
    /**
     * True from a started scan until its stop; it keeps stopScanDevice from stopping twice and
     * sending a second DEVICE_FIND_FINISHED.
     */
    private boolean mScanning = false;

    public class BleBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Stops the scan and both location listeners before closing the connections; closed
        // connections are not reported by broadcast.
        stopScanDevice();
        stopGpsLocation();
        stopNetworkLocation();
        for (BluetoothGatt gatt : mGattMap.values()) {
            gatt.close();
        }
        mGattMap.clear();
        mConnected.clear();
        super.onDestroy();
    }

    private void send(Intent intent) {
        // Restricting the broadcast to this package keeps scan results and locations away from
        // other apps' receivers.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Each state broadcast carries the code, the address as a string and the BluetoothDevice
     * itself.
     */
    private void sendState(BluetoothGatt gatt, int state) {
        Intent intent = new Intent("com.valnera.bt.action.BLE_STATE_CHANGED");
        intent.putExtra("com.valnera.bt.extra.BLE_STATE", state);
        intent.putExtra("com.valnera.bt.extra.DEVICE_ADDRESS", gatt.getDevice().getAddress());
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, gatt.getDevice());
        send(intent);
    }

    /**
     * False, after asking to turn Bluetooth on, while the adapter is off.
     */
    private boolean checkBluetooth() {
        // A missing adapter is treated like a disabled one, so callers stop in either case.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            send(new Intent("com.valnera.bt.action.ASK_OPEN_BLUETOOTH"));
            return false;
        }
        return true;
    }

    /**
     * True, after opening the permission screen, while the location permission or the location
     * service is missing.
     */
    private boolean needLocation() {
        // Named by string, so this package does not depend on the permission package.
        Intent intent = new Intent().setClassName(this, "com.valnera.permission.PermissionActivity");
        // Missing fine location asks for fine and coarse together; with the permission granted,
        // the location service counts as on if either GPS or network is enabled.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            intent.putExtra("PERMISSION_ARRAY", new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
        } else if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            intent.putExtra("NEED_LOCATION_SERVICE", true);
        } else {
            return false;
        }
        // SINGLE_TOP lets a second request merge into the open screen (onNewIntent).
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Started from a service, hence NEW_TASK; this returns at once, so the blocked operation
        // is not retried after the user answers.
        startActivity(intent);
        return true;
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Each result becomes one DEVICE_FIND broadcast with the device, the advertised name
            // (null without a scan record) and the whole ScanResult for receivers that read the
            // record.
            BluetoothDevice device = result.getDevice();
            ScanRecord record = result.getScanRecord();
            Intent intent = new Intent("com.valnera.bt.action.DEVICE_FIND");
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
            intent.putExtra(BluetoothDevice.EXTRA_NAME, record != null ? record.getDeviceName() : null);
            intent.putExtra("com.valnera.bt.extra.SCAN_RESULT", result);
            send(intent);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batched results are replayed one by one through onScanResult, so receivers get the
            // same broadcast either way.
            for (ScanResult result : results) {
                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failed start leaves no scan to stop, so the pending stop is dropped and the finish
            // is reported here.
            mScanning = false;
            mHandler.removeCallbacks(mStopScanRunnable);
            send(new Intent("com.valnera.bt.action.DEVICE_FIND_FINISHED"));
        }
    };

    /**
     * Kept as one field instance so removeCallbacks can find the runnable that postDelayed queued.
     */
    private final Runnable mStopScanRunnable = this::stopScanDevice;

    /**
     * Scans for SCAN_PERIOD ms; filters may be null for every device. Scan results can reveal the
     * location, so scanning needs the location permission and service.
     */
    public void startScanDevice(List<ScanFilter> filters) {
        // Bluetooth off or location missing ends here after the prompt, and no DEVICE_FIND_STARTED
        // is sent.
        if (!checkBluetooth() || needLocation()) {
            return;
        }
        BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        try {
            // A call while scanning restarts the scan with the new filters and the stop timer
            // starts over; calls at 0 and 10000 ms end the scan at 25000 ms.
            if (mScanning) {
                scanner.stopScan(mScanCallback);
            }
            mScanning = true;
            send(new Intent("com.valnera.bt.action.DEVICE_FIND_STARTED"));
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            scanner.startScan(filters, settings, mScanCallback);
            mHandler.removeCallbacks(mStopScanRunnable);
            mHandler.postDelayed(mStopScanRunnable, SCAN_PERIOD);
        } catch (SecurityException e) {
            e.printStackTrace();
            mScanning = false;
            send(new Intent("com.valnera.bt.action.DEVICE_FIND_FINISHED"));
        }
    }

    public void stopScanDevice() {
        // The timer is dropped even when no scan runs, so no stale timer fires later.
        mHandler.removeCallbacks(mStopScanRunnable);
        if (!mScanning) {
            return;
        }
        mScanning = false;
        try {
            BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(mScanCallback);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        // Sent only when a scan was running, whether stopped by the timer or by a client.
        send(new Intent("com.valnera.bt.action.DEVICE_FIND_FINISHED"));
    }

    public boolean isScanning() {
        return mScanning;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Callbacks from a connection that is no longer the map's entry for its address are
            // closed and ignored, so a replaced attempt cannot report state for the newer one.
            String address = gatt.getDevice().getAddress();
            if (mGattMap.get(address) != gatt) {
                // An older connection of a re-connected address.
                gatt.close();
                return;
            }
            // Any state change of the current connection cancels its connect timeout.
            mHandler.removeCallbacksAndMessages(gatt);
            // Disconnect is checked before the status: the entry is removed and closed before
            // listeners hear STATE_DISCONNECTED, so a following connectBle starts fresh.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnected.remove(address);
                mGattMap.remove(address);
                gatt.close();
                sendState(gatt, STATE_DISCONNECTED);
            } else if (status != BluetoothGatt.GATT_SUCCESS) {
                sendState(gatt, STATE_ERROR);
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnected.add(address);
                sendState(gatt, STATE_CONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            sendState(gatt, status == BluetoothGatt.GATT_SUCCESS ? STATE_SERVICES_DISCOVERED : STATE_ERROR);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // Only the device and the raw value bytes are sent, with no characteristic UUID.
            Intent intent = new Intent("com.valnera.bt.action.BLE_CHARACTERISTIC_CHANGED");
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, gatt.getDevice());
            intent.putExtra("com.valnera.bt.extra.BLE_VALUE", value);
            send(intent);
        }

        /**
         * Called instead of the three-argument form before Android 13.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Takes the value from the characteristic object and forwards to the three-argument
            // form, so both paths send the same broadcast.
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }
    };

    /**
     * True only while a connection to this address is up; false for "" or an unknown address.
     */
    public boolean checkAddress(String address) {
        // An address present in mGattMap whose connection is still pending or being disconnected
        // also gives false.
        return address != null && mConnected.contains(address);
    }

    public List<BluetoothGatt> getGattList() {
        // A copy, so callers can iterate while callbacks change the map.
        return new ArrayList<>(mGattMap.values());
    }

    /**
     * Opens a new connection, replacing an earlier attempt; BLE_STATE 4 follows if it is not up
     * within CONNECT_TIMEOUT ms.
     */
    public boolean connectBle(String address) {
        // A malformed address is rejected here, before getRemoteDevice, which throws
        // IllegalArgumentException on one.
        if (!checkBluetooth() || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        // Already connected: true without a new connection, so repeated calls reuse the link.
        if (checkAddress(address)) {
            return true;
        }
        // A pending or failed attempt for the same address is closed and its timeout cancelled
        // before the new one starts.
        BluetoothGatt old = mGattMap.remove(address);
        if (old != null) {
            mHandler.removeCallbacksAndMessages(old);
            old.close();
        }
        try {
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            // From Android 6 the LE transport is requested explicitly; autoConnect false makes one
            // direct attempt.
            BluetoothGatt gatt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? device.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE)
                    : device.connectGatt(this, false, mGattCallback);
            if (gatt == null) {
                return false;
            }
            mGattMap.put(address, gatt);
            // Fires only if this exact gatt is still the entry: remove(address, gatt) does nothing
            // once a disconnect removed it or a newer attempt replaced it.
            mHandler.postAtTime(() -> {
                if (mGattMap.remove(address, gatt)) {
                    gatt.close();
                    sendState(gatt, STATE_TIMEOUT);
                }
            }, gatt, SystemClock.uptimeMillis() + CONNECT_TIMEOUT);
            // True means the attempt started; its outcome arrives later as a BLE_STATE broadcast.
            return true;
        } catch (SecurityException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The connection is closed when the disconnect is reported (BLE_STATE 0).
     */
    public void disconnectBle(String address) {
        BluetoothGatt gatt = address == null ? null : mGattMap.get(address);
        if (gatt == null) {
            return;
        }
        // Removed from mConnected at once, so discovery and writes refuse this address while the
        // disconnect is pending.
        mConnected.remove(address);
        try {
            gatt.disconnect();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public boolean discoverServices(String address) {
        // Only connected addresses are served; the result comes later as STATE_SERVICES_DISCOVERED
        // or STATE_ERROR.
        BluetoothGatt gatt = checkAddress(address) ? mGattMap.get(address) : null;
        try {
            return gatt != null && gatt.discoverServices();
        } catch (SecurityException e) {
            e.printStackTrace();
            return false;
        }
    }

    private BluetoothGattCharacteristic getCharacteristic(BluetoothGatt gatt, UUID service, UUID characteristic) {
        // A null gatt or an unknown service gives null; services are only found after
        // discoverServices has completed.
        BluetoothGattService gattService = gatt == null ? null : gatt.getService(service);
        return gattService == null ? null : gattService.getCharacteristic(characteristic);
    }

    /**
     * Turns notifications on or off, both locally and in the client configuration descriptor.
     */
    public boolean setCharacteristicNotification(String address, UUID service, UUID characteristic, boolean enable) {
        BluetoothGatt gatt = checkAddress(address) ? mGattMap.get(address) : null;
        BluetoothGattCharacteristic gattCharacteristic = getCharacteristic(gatt, service, characteristic);
        try {
            // The local setting must succeed before the descriptor is written; without the
            // descriptor only the local setting changes and true is still returned.
            if (gattCharacteristic == null || !gatt.setCharacteristicNotification(gattCharacteristic, enable)) {
                return false;
            }
            BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(CLIENT_CONFIG);
            if (descriptor != null) {
                byte[] value = enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                // Android 13 and later pass the value with the write; earlier versions store it on
                // the descriptor first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    gatt.writeDescriptor(descriptor, value);
                } else {
                    descriptor.setValue(value);
                    gatt.writeDescriptor(descriptor);
                }
            }
            return true;
        } catch (SecurityException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean writeCharacteristic(String address, UUID service, UUID characteristic, byte[] value) {
        BluetoothGatt gatt = checkAddress(address) ? mGattMap.get(address) : null;
        BluetoothGattCharacteristic gattCharacteristic = getCharacteristic(gatt, service, characteristic);
        // Fails for an unconnected address, an undiscovered characteristic or a null value.
        if (gattCharacteristic == null || value == null) {
            return false;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The Android 13 call returns a status code, which is compared with GATT_SUCCESS
                // to give the same boolean as the older call.
                return gatt.writeCharacteristic(gattCharacteristic, value,
                        BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS;
            }
            gattCharacteristic.setValue(value);
            return gatt.writeCharacteristic(gattCharacteristic);
        } catch (SecurityException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sends each fix; one instance per provider, so each can be stopped alone.
     */
    private class LocationSender implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            // Each location update is broadcast as LOCATION_CHANGED with the Location as extra,
            // whichever provider sent it.
            Intent intent = new Intent("com.valnera.bt.action.LOCATION_CHANGED");
            intent.putExtra("com.valnera.bt.extra.LOCATION", location);
            send(intent);
        }

        /**
         * Empty: status and provider switches are not reported.
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }

    /**
     * Separate listener instances let removeUpdates stop GPS without stopping network updates, and
     * the reverse.
     */
    private final LocationListener mGpsListener = new LocationSender();
    private final LocationListener mNetworkListener = new LocationSender();

    private void startLocation(String provider, LocationListener listener, long minTime, float minDistance) {
        // Opens the permission or location prompt instead of registering when either is missing.
        if (needLocation()) {
            return;
        }
        try {
            // Updates arrive on the main looper; minTime in ms and minDistance in metres throttle
            // them.
            mLocationManager.requestLocationUpdates(provider, minTime, minDistance, listener, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            // No such provider on this device, or the permission was withdrawn.
            e.printStackTrace();
        }
    }

    public void startGpsLocation(long minTime, float minDistance) {
        startLocation(LocationManager.GPS_PROVIDER, mGpsListener, minTime, minDistance);
    }

    public void startNetworkLocation(long minTime, float minDistance) {
        startLocation(LocationManager.NETWORK_PROVIDER, mNetworkListener, minTime, minDistance);
    }

    public void stopGpsLocation() {
        // Also called from onDestroy, whether or not GPS updates were started.
        mLocationManager.removeUpdates(mGpsListener);
    }

    public void stopNetworkLocation() {
        mLocationManager.removeUpdates(mNetworkListener);
    }
}
