package com.valnera.bt;

import android.bluetooth.BluetoothDevice;

/**
 * One row of the device lists. mState holds a BluetoothProfile state.
 */
public class DeviceItem {
    public String mAddress;
    public String mName;
    public int mState;
    public String mMuFuData;

    public DeviceItem(BluetoothDevice device, String name, int state) {
        mAddress = device.getAddress();
        mName = name;
        mState = state;
    }
}
