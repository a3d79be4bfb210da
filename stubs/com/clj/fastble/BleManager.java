// Stand-in for FastBle: BLE scan, connect, write, read and notify on android.bluetooth; callbacks come on the main thread.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleManager {
    private static final BleManager INSTANCE = new BleManager();
    private static final long SCAN_TIME = 10000;
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private Context mContext;
    private BleScanRuleConfig mScanRule = new BleScanRuleConfig.Builder().build();
    private BleScanState mScanState = BleScanState.STATE_IDLE;
    private BleScanCallback mScanCallback;
    private ScanCallback mLeScanCallback;
    private final List<BleDevice> mScanResults = new ArrayList<>();
    /** Connecting and connected devices by MAC. */
    private final Map<String, Connection> mConnections = new LinkedHashMap<>();
    private int mSplitWriteNum = 20;
    private long mConnectOverTime = 10000;
    private long mOperateTimeout = 5000;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application app) {
        mContext = app;
    }

    /**
     * The flag is ignored in this stub, so nothing is logged either way; FastBle uses it to turn
     * its own library logging on or off.
     */
    public BleManager enableLog(boolean enable) {
        return this;
    }

    /** Accepted for the API; this stand-in does not reconnect by itself. */
    public BleManager setReConnectCount(int count, long interval) {
        return this;
    }

    public BleManager setSplitWriteNum(int num) {
        mSplitWriteNum = num;
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        mConnectOverTime = time;
        return this;
    }

    public BleManager setOperateTimeout(int time) {
        mOperateTimeout = time;
        return this;
    }

    private BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    public boolean isBlueEnable() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.isEnabled();
    }

    public BleScanState getScanSate() {
        return mScanState;
    }

    public void initScanRule(BleScanRuleConfig config) {
        mScanRule = config;
    }

    /** Scans for SCAN_TIME ms (or until cancelScan); each device is reported once. */
    public void scan(BleScanCallback callback) {
        BluetoothLeScanner scanner = isBlueEnable() ? adapter().getBluetoothLeScanner() : null;
        if (mScanState == BleScanState.STATE_SCANNING || scanner == null) {
            callback.onScanStarted(false);
            return;
        }
        // Only the rule's service UUIDs filter the scan in this stub; FastBle also filters by the
        // rule's device names and MAC.
        List<ScanFilter> filters = new ArrayList<>();
        if (mScanRule.getServiceUuids() != null) {
            for (UUID uuid : mScanRule.getServiceUuids()) {
                if (uuid != null) filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
            }
        }
        mScanCallback = callback;
        mScanResults.clear();
        ScanCallback leCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                mMain.post(() -> onFound(this, result));
            }

            @Override
            public void onScanFailed(int errorCode) {
                mMain.post(() -> finishScan(this));
            }
        };
        mLeScanCallback = leCallback;
        mScanState = BleScanState.STATE_SCANNING;
        try {
            scanner.startScan(filters.isEmpty() ? null : filters, new ScanSettings.Builder().build(), leCallback);
        } catch (RuntimeException e) {
            mScanState = BleScanState.STATE_IDLE;
            callback.onScanStarted(false);
            return;
        }
        callback.onScanStarted(true);
        // The scan always ends after 10 seconds in this stub, whatever the scan rule sets; in
        // FastBle the rule's scan timeout sets how long it runs.
        mMain.postDelayed(() -> finishScan(leCallback), SCAN_TIME);
    }

    private void onFound(ScanCallback from, ScanResult result) {
        if (from != mLeScanCallback || mScanState != BleScanState.STATE_SCANNING) return;
        BleDevice device = new BleDevice(result.getDevice(), result.getRssi(),
                result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
        if (mScanResults.contains(device)) return;
        mScanResults.add(device);
        mScanCallback.onScanning(device);
    }

    public void cancelScan() {
        finishScan(mLeScanCallback);
    }

    private void finishScan(ScanCallback from) {
        if (from == null || from != mLeScanCallback || mScanState != BleScanState.STATE_SCANNING) return;
        mScanState = BleScanState.STATE_IDLE;
        try {
            adapter().getBluetoothLeScanner().stopScan(from);
        } catch (RuntimeException e) {
            // adapter already off
        }
        mScanCallback.onScanFinished(new ArrayList<>(mScanResults));
    }

    /** Throws IllegalArgumentException for a malformed MAC. */
    public BluetoothGatt connect(String mac, BleGattCallback callback) {
        return connect(new BleDevice(adapter().getRemoteDevice(mac), 0, null), callback);
    }

    public BluetoothGatt connect(BleDevice device, BleGattCallback callback) {
        // onStartConnect comes first in this stub, even when Bluetooth is off. In FastBle the
        // Bluetooth check comes first, so a disabled adapter gives only onConnectFail.
        callback.onStartConnect();
        if (!isBlueEnable()) {
            callback.onConnectFail(device, new BleException(BleException.ERROR_CODE_OTHER, "Bluetooth not enable!"));
            return null;
        }
        Connection old = mConnections.get(device.getMac());
        if (old != null && old.connected) {
            old.callback = callback;
            callback.onConnectSuccess(old.device, old.gatt, BluetoothGatt.GATT_SUCCESS);
            return old.gatt;
        }
        if (old != null) close(old);
        Connection c = new Connection(device, callback);
        mConnections.put(device.getMac(), c);
        // autoConnect is always false in this stub; FastBle takes it from the scan rule.
        c.gatt = device.getDevice().connectGatt(mContext, false, c, BluetoothDevice.TRANSPORT_LE);
        mMain.postDelayed(() -> {
            if (mConnections.get(device.getMac()) == c && !c.connected) {
                c.failConnect(new BleException(BleException.ERROR_CODE_TIMEOUT, "Timeout Exception Occurred!"));
            }
        }, mConnectOverTime);
        return c.gatt;
    }

    private void close(Connection c) {
        if (mConnections.get(c.device.getMac()) == c) mConnections.remove(c.device.getMac());
        if (c.gatt == null) return;
        try {
            c.gatt.disconnect();
            c.gatt.close();
        } catch (SecurityException e) {
            // nothing more to release
        }
    }

    public void disconnect(BleDevice device) {
        Connection c = device == null ? null : mConnections.get(device.getMac());
        if (c == null) return;
        close(c);
        if (c.connected) {
            c.callback.onDisConnected(true, c.device, c.gatt, BluetoothGatt.GATT_SUCCESS);
        } else {
            c.callback.onConnectFail(c.device, new BleException(BleException.ERROR_CODE_OTHER, "disconnected while connecting"));
        }
    }

    public void disconnectAllDevice() {
        for (Connection c : new ArrayList<>(mConnections.values())) disconnect(c.device);
    }

    public void destroy() {
        cancelScan();
        disconnectAllDevice();
    }

    /** A new list, the caller may change it. */
    public List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> devices = new ArrayList<>();
        for (Connection c : mConnections.values()) {
            if (c.connected) devices.add(c.device);
        }
        return devices;
    }

    private Connection connected(BleDevice device) {
        Connection c = device == null ? null : mConnections.get(device.getMac());
        return c != null && c.connected ? c : null;
    }

    public BluetoothGatt getBluetoothGatt(BleDevice device) {
        Connection c = connected(device);
        return c == null ? null : c.gatt;
    }

    public List<BluetoothGattService> getBluetoothGattServices(BleDevice device) {
        BluetoothGatt gatt = getBluetoothGatt(device);
        return gatt == null ? new ArrayList<>() : gatt.getServices();
    }

    public List<BluetoothGattCharacteristic> getBluetoothGattCharacteristics(BluetoothGattService service) {
        return service.getCharacteristics();
    }

    private BluetoothGattCharacteristic characteristic(Connection c, String serviceUuid, String uuid) {
        try {
            BluetoothGattService service = c == null ? null : c.gatt.getService(UUID.fromString(serviceUuid));
            return service == null ? null : service.getCharacteristic(UUID.fromString(uuid));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static BleException other(String description) {
        return new BleException(BleException.ERROR_CODE_OTHER, description);
    }

    private static BleException gattError(int status) {
        return new BleException(BleException.ERROR_CODE_GATT, "Gatt Exception Occurred! status " + status);
    }

    /** After the operate timeout, runs onTimeout if callback is still the pending one for key. */
    private <T> void expire(Map<UUID, T> pending, UUID key, T callback, Runnable onTimeout) {
        mMain.postDelayed(() -> {
            if (pending.get(key) == callback) {
                pending.remove(key);
                onTimeout.run();
            }
        }, mOperateTimeout);
    }

    private static BleException timeout() {
        return new BleException(BleException.ERROR_CODE_TIMEOUT, "Timeout Exception Occurred!");
    }

    /** Writes data, in packets of setSplitWriteNum bytes when split; onWriteSuccess comes once per packet. */
    public void write(BleDevice device, String serviceUuid, String uuid, byte[] data, boolean split, BleWriteCallback callback) {
        Connection c = connected(device);
        BluetoothGattCharacteristic ch = characteristic(c, serviceUuid, uuid);
        if (ch == null || data == null) {
            callback.onWriteFailure(other("this characteristic not support write!"));
            return;
        }
        Write w = new Write(ch, callback);
        int size = split && mSplitWriteNum > 0 ? mSplitWriteNum : Math.max(1, data.length);
        for (int i = 0; i == 0 || i < data.length; i += size) {
            w.packets.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + size)));
        }
        c.writes.put(ch.getUuid(), w);
        expire(c.writes, ch.getUuid(), w, () -> callback.onWriteFailure(timeout()));
        c.writeNext(w);
    }

    public void read(BleDevice device, String serviceUuid, String uuid, BleReadCallback callback) {
        Connection c = connected(device);
        BluetoothGattCharacteristic ch = characteristic(c, serviceUuid, uuid);
        if (ch == null) {
            callback.onReadFailure(other("this characteristic not support read!"));
            return;
        }
        c.reads.put(ch.getUuid(), callback);
        expire(c.reads, ch.getUuid(), callback, () -> callback.onReadFailure(timeout()));
        if (!c.gatt.readCharacteristic(ch)) {
            c.reads.remove(ch.getUuid());
            callback.onReadFailure(other("gatt readCharacteristic fail"));
        }
    }

    /** Turns notifications on (writing the client configuration descriptor where there is one). */
    public void notify(BleDevice device, String serviceUuid, String uuid, BleNotifyCallback callback) {
        Connection c = connected(device);
        BluetoothGattCharacteristic ch = characteristic(c, serviceUuid, uuid);
        if (ch == null || !c.gatt.setCharacteristicNotification(ch, true)) {
            callback.onNotifyFailure(other("this characteristic not support notify!"));
            return;
        }
        c.notifies.put(ch.getUuid(), callback);
        BluetoothGattDescriptor descriptor = ch.getDescriptor(CLIENT_CONFIG);
        // A characteristic without the client configuration descriptor counts as a notify success
        // in this stub. FastBle reports onNotifyFailure for it instead.
        if (descriptor == null) {
            callback.onNotifySuccess();
            return;
        }
        c.notifySetups.put(ch.getUuid(), callback);
        expire(c.notifySetups, ch.getUuid(), callback, () -> callback.onNotifyFailure(timeout()));
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!c.gatt.writeDescriptor(descriptor)) {
            c.notifySetups.remove(ch.getUuid());
            callback.onNotifyFailure(other("gatt writeDescriptor fail"));
        }
    }

    private static class Write {
        final BluetoothGattCharacteristic ch;
        final BleWriteCallback callback;
        final List<byte[]> packets = new ArrayList<>();
        int sent;

        Write(BluetoothGattCharacteristic ch, BleWriteCallback callback) {
            this.ch = ch;
            this.callback = callback;
        }
    }

    /** One device's GATT link; system callbacks are handed to the main thread. */
    private class Connection extends BluetoothGattCallback {
        final BleDevice device;
        BleGattCallback callback;
        BluetoothGatt gatt;
        boolean connected;
        final Map<UUID, Write> writes = new HashMap<>();
        final Map<UUID, BleReadCallback> reads = new HashMap<>();
        final Map<UUID, BleNotifyCallback> notifySetups = new HashMap<>();
        final Map<UUID, BleNotifyCallback> notifies = new HashMap<>();

        Connection(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        private boolean current() {
            return mConnections.get(device.getMac()) == this;
        }

        void failConnect(BleException e) {
            close(this);
            callback.onConnectFail(device, e);
        }

        void writeNext(Write w) {
            w.ch.setValue(w.packets.get(w.sent));
            if (!gatt.writeCharacteristic(w.ch)) {
                writes.remove(w.ch.getUuid());
                w.callback.onWriteFailure(other("gatt writeCharacteristic fail"));
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            mMain.post(() -> {
                if (!current()) return;
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    if (!connected && !g.discoverServices()) failConnect(other("discoverServices fail"));
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (connected) {
                        close(this);
                        callback.onDisConnected(false, device, g, status);
                    } else {
                        failConnect(gattError(status));
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            mMain.post(() -> {
                if (!current() || connected) return;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    failConnect(gattError(status));
                    return;
                }
                connected = true;
                callback.onConnectSuccess(device, g, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            mMain.post(() -> {
                Write w = writes.get(ch.getUuid());
                if (w == null) return;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    writes.remove(ch.getUuid());
                    w.callback.onWriteFailure(gattError(status));
                    return;
                }
                w.sent++;
                boolean more = w.sent < w.packets.size();
                if (!more) writes.remove(ch.getUuid());
                w.callback.onWriteSuccess(w.sent, w.packets.size(), w.packets.get(w.sent - 1));
                if (more) writeNext(w);
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            byte[] value = ch.getValue();
            mMain.post(() -> {
                BleReadCallback cb = reads.remove(ch.getUuid());
                if (cb == null) return;
                if (status == BluetoothGatt.GATT_SUCCESS) cb.onReadSuccess(value);
                else cb.onReadFailure(gattError(status));
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            UUID key = descriptor.getCharacteristic().getUuid();
            mMain.post(() -> {
                BleNotifyCallback cb = notifySetups.remove(key);
                if (cb == null) return;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    cb.onNotifySuccess();
                } else {
                    notifies.remove(key);
                    cb.onNotifyFailure(gattError(status));
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            byte[] value = ch.getValue();
            mMain.post(() -> {
                BleNotifyCallback cb = notifies.get(ch.getUuid());
                if (cb != null) cb.onCharacteristicChanged(value);
            });
        }
    }
}
