// Stand-in for one car light (a Bluetooth LE device) on Robolectric's Bluetooth shadows: it
// advertises its name and model data, accepts GATT connections while in range, offers service FFF0
// with characteristic FFF1 (notify + write) and answers each written command with a notification.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public class Lamp {
    public static final String OLD_MODEL = "5A4400510101";
    public static final String NEW_MODEL = "5A4400510102";
    private static final UUID FFF0 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID FFF1 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Driver version 1.10, reported on a correct password and on a sync. */
    private static final byte VERSION_MAJOR = 1, VERSION_MINOR = 10;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mAddress;
    private final ScanResult mScanResult;
    private String mPassword = "666666";
    private boolean mInRange = true;

    private BluetoothGatt mGatt;
    private BluetoothGattCallback mAppCallback;
    private BluetoothGattCharacteristic mCharacteristic;
    private boolean mNotify;
    private boolean mChecked;
    private byte[] mCct = {(byte) 0xA0, (byte) 0xFF, 0x00, 0x64, 0x00, 0x00, 0x00};
    private byte mFlash = 0;

    /**
     * model: hex of the manufacturer data advertised, OLD_MODEL or NEW_MODEL.
     */
    public Lamp(String address, String name, String model) {
        mAddress = address;
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            if (mInRange) {
                mHandler.post(() -> accept(gatt));
            }
        });
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{0x02, 0x01, 0x06}, 0, 3);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        record.write(nameBytes.length + 1);
        record.write(0x09);
        record.write(nameBytes, 0, nameBytes.length);
        byte[] data = hex(model);
        record.write(data.length + 1);
        record.write(0xFF);
        record.write(data, 0, data.length);
        mScanResult = new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -60,
                SystemClock.elapsedRealtimeNanos());
    }

    public Lamp password(String password) {
        mPassword = password;
        return this;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getPassword() {
        return mPassword;
    }

    public ScanResult getScanResult() {
        return mScanResult;
    }

    /** Goes out of range: the connection drops and new ones are not answered. */
    public void leave() {
        mInRange = false;
        if (mGatt != null && shadowOf(mGatt).isConnected()) {
            shadowOf(mGatt).notifyDisconnection(mAddress);
        }
        mGatt = null;
    }

    public void comeBack() {
        mInRange = true;
    }

    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        if (shadow.isClosed() || !mInRange) {
            return;
        }
        BluetoothGattService service = new BluetoothGattService(FFF0, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(FFF1,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        mGatt = gatt;
        mCharacteristic = characteristic;
        mAppCallback = shadow.getGattCallback();
        mNotify = false;
        mChecked = false;
        // Sits between the radio and the app: sees each write, passes every event on.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                mAppCallback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                mAppCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                mAppCallback.onDescriptorWrite(g, descriptor, status);
                mNotify = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // Handshake request; the app answers 5A 01 06 08.
                send(g, new byte[]{(byte) 0xF2, 0x01, 0x02, 0x03, 0x00, 0x00, 0x00});
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                mAppCallback.onCharacteristicWrite(g, c, status);
                byte[] answer = answer(c.getValue());
                if (answer != null) {
                    send(g, answer);
                }
            }
        });
        shadow.notifyConnection(mAddress);
    }

    private void send(BluetoothGatt gatt, byte[] value) {
        mHandler.post(() -> {
            if (mNotify && gatt == mGatt && shadowOf(gatt).isConnected()) {
                mCharacteristic.setValue(value);
                mAppCallback.onCharacteristicChanged(gatt, mCharacteristic, value);
            }
        });
    }

    /**
     * The notification for a command, or null for none.
     */
    private byte[] answer(byte[] cmd) {
        if (cmd == null || cmd.length == 0) {
            return null;
        }
        switch (cmd[0] & 0xFF) {
            case 0xC4: // password check
                mChecked = cmd.length >= 7 && digits(cmd).equals(mPassword);
                return mChecked ? new byte[]{(byte) 0xC4, 0, 0, 0, VERSION_MAJOR, VERSION_MINOR, 0}
                        : new byte[]{(byte) 0xC5, 0, 0, 0, 0, 0, 0};
            case 0xC0: // password change, only after a correct check
                if (!mChecked || cmd.length < 7) {
                    return null;
                }
                mPassword = digits(cmd);
                return cmd.clone();
            case 0xF0: // light and driver temperatures
                return new byte[]{(byte) 0xF0, 40, 45, 0, 0, 0, 0};
            case 0xA0: // colour temperature and brightness
                mCct = cmd.clone();
                mFlash = 0;
                return cmd.clone();
            case 0xA2: // sync: light, drive, flash effect, driver version
                return new byte[]{(byte) 0xA2, mCct[1], mCct[2], mFlash, VERSION_MAJOR, VERSION_MINOR, 0};
            case 0xA3: // flash effect
                mFlash = cmd.length > 1 ? cmd[1] : 0;
                return cmd.clone();
            case 0xA4: // cancel flash
                mFlash = 0;
                return cmd.clone();
            case 0x04: // new model: brightness / yellow-white
                return cmd.clone();
            default:
                return null;
        }
    }

    private static String digits(byte[] cmd) {
        StringBuilder builder = new StringBuilder();
        for (int i = 1; i <= 6; i++) {
            builder.append(cmd[i]);
        }
        return builder.toString();
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
