package com.valnera.bt;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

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
        if (TextUtils.isEmpty(name)) {
            // Rows made from a connection state carry no name: the device's own name is used.
            try {
                mName = device.getName();
            } catch (SecurityException e) {
                mName = "";
            }
        }
        mState = state;
    }
}
