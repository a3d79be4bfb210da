/*
 * Connects a web-style page API to Android Bluetooth Low Energy through the BleManager library.
 * Each public method takes a callback id, runs one BleManager operation and answers that id
 * exactly once through triggerSuccess or triggerFail on the stored PageViewCallbackKt. Changes
 * that arrive on their own are pushed as named events through triggerEvent: adapter on/off, link
 * up/down and devices found. openBluetoothAdapter must succeed first, because it sets mHasInit,
 * which assertWithBaseCheck requires before most other methods proceed; closeBluetoothAdapter
 * clears it. Devices reported by a scan collect in mAllDevices, which getDeviceByMac searches
 * together with the connected devices to turn a deviceId (a MAC string) into a BleDevice. The
 * broadcast receiver only delivers adapter and ACL events once registerBroadcastReceiver has been
 * called with a Context.
 */
package com.dravibex.iwop.presenter;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.generallibrary.utils.Logger;
import com.dravibex.iwop.ApplicationIWOP;
import com.dravibex.iwop.net.ResHelper;
import com.dravibex.iwop.utils.JsonArrayParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlePresenter {
    /**
     * Event names given to triggerEvent. The connection-state event is sent both from the ACL
     * broadcasts and from the connect callbacks, so a page may see the same change twice.
     */
    private static final String CMD_NAME_ON_BLE_CONNECTION_STATE_CHANGE = "onBLEConnectionStateChange";
    private static final String CMD_NAME_ON_BLUETOOTH_DEVICE_FOUND = "onBluetoothDeviceFound";
    private static final String CMD_NAME_ON_BLUETOOTH_ADAPTER_STATE_CHANGE = "onBluetoothAdapterStateChange";
    /**
     * Receives every reply and event; all methods and callbacks report through it.
     */
    private PageViewCallbackKt mViewCallback;
    /**
     * Filled by onScanning and cleared only when a new scan starts successfully. Each reported
     * device is appended without checking for an entry with the same MAC.
     */
    List<BleDevice> mAllDevices;

    /**
     * The constructor is private, so instances are made only through this factory.
     */
    public static BlePresenter create(PageViewCallbackKt viewCallback) {
        return new BlePresenter(viewCallback);
    }

    private BlePresenter(PageViewCallbackKt viewCallback) {
        mViewCallback = viewCallback;
        mAllDevices = new ArrayList<>();
    }

    /**
     * Listens for adapter state changes and ACL link up/down for any remote device. Must be paired
     * with unregisterBroadcastReceiver on the same Context.
     */
    public void registerBroadcastReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        context.registerReceiver(stateChangeReceiver, intentFilter);
    }

    /**
     * Unregistering a receiver that is not registered throws; the catch turns a second or
     * unmatched call into a log line only.
     */
    public void unregisterBroadcastReceiver(Context context) {
        try {
            context.unregisterReceiver(stateChangeReceiver);
        } catch (Exception e) {
            Logger.i(1, "重复解注册");
        }
    }


    /**
     * Set only inside the scan callbacks from BleManager's scan state and read by
     * triggerEventScan. Adapter-state events therefore carry the value from the last scan
     * callback, not a fresh query.
     */
    private boolean mScanning;
    /**
     * True between a successful openBluetoothAdapter and closeBluetoothAdapter;
     * assertWithBaseCheck and getBluetoothAdapterState refuse to work while it is false.
     */
    private boolean mHasInit;


    private BroadcastReceiver stateChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.i(1, "action", action);
            // A broadcast without an action matches none of the branches below, so it is dropped
            // before the equals calls.
            if (action == null) return;
            if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                // ACL broadcasts cover any remote device, not just those connected through
                // createBLEConnection, so the page also hears about links made elsewhere.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String mac = device.getAddress();
                String eventStr = ResHelper.create()
                        .put("deviceId", mac)
                        .put("connected", true)
                        .JsonStr();
                mViewCallback.triggerEvent(CMD_NAME_ON_BLE_CONNECTION_STATE_CHANGE, eventStr);
            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                Logger.i(1, "ble", "ACTION_ACL_DISCONNECTED");
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String mac = device.getAddress();
                String eventStr = ResHelper.create()
                        .put("deviceId", mac)
                        .put("connected", false)
                        .JsonStr();
                mViewCallback.triggerEvent(CMD_NAME_ON_BLE_CONNECTION_STATE_CHANGE, eventStr);
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra yields 0, which matches no case in the switch, so nothing is
                // sent.
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                Logger.i(1, "ble", "state change " + blueState);

                switch (blueState) {
                    // Only the settled ON and OFF states push an adapter-state event; the
                    // transitional states are only logged.
                    case BluetoothAdapter.STATE_OFF:
                        triggerEventScan();
                        Logger.i(1, "STATE_OFF");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        triggerEventScan();
                        Logger.i(1, "STATE_ON");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Logger.i(1, "TURNING_ON");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Logger.i(1, "STATE_TURNING_OFF");
                        break;
                }
            }

        }
    };

    public void openBluetoothAdapter(String id) {
        // Initialises the library with the application context on every call, then checks that the
        // adapter is switched on.
        BleManager.getInstance().init(ApplicationIWOP.getInstance());
        boolean available = BleManager.getInstance().isBlueEnable();
        if (!available) {
            // When the adapter is off, mHasInit stays as it was, so a later call to another method
            // still fails its base check.
            mViewCallback.triggerFail(id, "ERR_MSG_BLE_NOT_AVAILABLE", null);
            return;
        }
        // Library settings: one reconnect attempt after 5000 ms, split writes in 20-byte chunks, a
        // 10 s connect timeout and a 5 s timeout per operation.
        BleManager.getInstance()
                .enableLog(true)
                .setReConnectCount(1, 5000)
                .setSplitWriteNum(20)
                .setConnectOverTime(10000)
                .setOperateTimeout(5000);

        mHasInit = true;
        mViewCallback.triggerSuccess(id, (String) null);
    }

    /**
     * Disconnects every device and destroys the library state before clearing mHasInit. A null id
     * allows teardown with no reply sent.
     */
    public void closeBluetoothAdapter(String id) {
        BleManager.getInstance().disconnectAllDevice();
        BleManager.getInstance().destroy();
        mHasInit = false;
        if (id != null) mViewCallback.triggerSuccess(id, (String) null);
    }


    /**
     * Checks only mHasInit and not whether the adapter is on, so an initialised presenter can
     * report available false instead of failing.
     */
    public void getBluetoothAdapterState(String id) {
        if (!mHasInit) {
            mViewCallback.triggerFail(id, "ERR_MSG_BLE_NOT_INIT", null);
            return;
        }

        // Reads the library's live scan state rather than the cached mScanning.
        boolean isScanning = (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) ? true : false;
        boolean isAvailable = BleManager.getInstance().isBlueEnable();
        JSONObject res = ResHelper.create().put("discovering", isScanning)
                .put("available", isAvailable)
                .JSON();
        mViewCallback.triggerSuccess(id, res);
    }

    /**
     * Returns what the current or last scan reported, including any repeated entries, in the same
     * per-device format as the found-device event.
     */
    public void getBluetoothDevices(String id) {
        if (assertWithBaseCheck(id)) return;

        JSONArray jsonArray = wrapDevicesToJSONArray(mAllDevices);

        JSONObject res = ResHelper.create().put("devices", jsonArray).JSON();
        mViewCallback.triggerSuccess(id, res);

    }

    public void getConnectedBluetoothDevices(String id, List<String> services) {
        if (assertWithBaseCheck(id)) return;
        // Lists the devices the library currently holds as connected, whatever scan produced them.
        List<BleDevice> devices = BleManager.getInstance().getAllConnectedDevice();
        JSONArray devicesJSON = wrapDevicesToJSONArray(devices);
        JSONObject res = ResHelper.create().put("devices", devicesJSON).JSON();
        mViewCallback.triggerSuccess(id, res);
    }

    public void startBluetoothDevicesDiscovery(String id, List<String> services) {
        if (assertWithBaseCheck(id)) return;

        BleScanRuleConfig.Builder ruleBuilder = new BleScanRuleConfig.Builder();

        // An unparsable UUID is logged and its slot left null, so the array length always equals
        // the list size. Example: one dashed UUID and "abc" give a length-2 array with index 1
        // null.
        UUID[] ss = new UUID[services.size()];
        for (int i = 0; i < services.size(); i++) {
            try {
                ss[i] = UUID.fromString(services.get(i));
            } catch (Exception e) {
                Logger.e("create UUID error:" + services.get(i));
            }
        }
        BleScanRuleConfig ruleConfig;

        // An empty services list passes null, so no service filter is set and every advertising
        // device can be reported.
        if (ss.length > 0) {
            ruleConfig = ruleBuilder
                    .setServiceUuids(ss)
                    .build();
        } else {
            ruleConfig = ruleBuilder
                    .setServiceUuids(null)
                    .build();
        }

        BleManager.getInstance().initScanRule(ruleConfig);

        // The scan starts asynchronously; the reply to id is sent from onScanStarted, not from
        // this method.
        BleManager.getInstance().scan(new BleScanCallback() {

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                // The devices were already collected one by one in onScanning; this callback only
                // refreshes the scanning flag and pushes an adapter-state event.
                mScanning = (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) ? true : false;

                triggerEventScan();
            }

            @Override
            public void onScanStarted(boolean success) {
                mScanning = (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) ? true : false;
                triggerEventScan();
                Logger.i(1, "onScanStarted", success, mScanning);
                // On success the reply is sent and the previous scan's devices are discarded, so
                // getBluetoothDevices shows only this scan's results.
                if (success) {
                    mViewCallback.triggerSuccess(id, (String) null);
                    mAllDevices.clear();
                } else {
                    // A failed start while the library still reports scanning is answered as
                    // success, because discovery is in fact running.
                    if (!mScanning) {
                        mViewCallback.triggerFail(id, "ERR_MSG_BLE_NOT_AVAILABLE", null);
                    } else {
                        // a scan is already running
                        mViewCallback.triggerSuccess(id, (String) null);
                    }

                }
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                // Each device is pushed at once as a one-element devices array, in the same format
                // getBluetoothDevices uses for the full list.
                mAllDevices.add(bleDevice);
                JSONObject deviceJSON = wrapDeviceToJSON(bleDevice);
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(deviceJSON);
                String res = ResHelper.create()
                        .put("devices", jsonArray).JsonStr();

                mViewCallback.triggerEvent(CMD_NAME_ON_BLUETOOTH_DEVICE_FOUND, res);
            }
        });

    }

    public void stopBluetoothDevicesDiscovery(String id) {
        if (assertWithBaseCheck(id)) return;

        BleManager.getInstance().cancelScan();
        mViewCallback.triggerSuccess(id, (String) null);
    }

    public void createBLEConnection(String id, String deviceId, int timeout) {
        if (assertWithBaseCheck(id)) return;
        // A timeout of zero or less falls back to 10000 ms (0 gives 10000, 3000 stays 3000). The
        // value is set on the shared library, so it remains in force for later connections.
        timeout = (timeout > 0) ? timeout : 10000;
        BleManager.getInstance().setConnectOverTime(timeout);

        try {
            // Connects by MAC string; the outcome arrives in the callbacks below, and each of them
            // answers or notifies using the id and deviceId captured here.
            BleManager.getInstance()
                    .connect(deviceId, new BleGattCallback() {
                        @Override
                        public void onStartConnect() {

                        }

                        @Override
                        public void onConnectFail(BleDevice bleDevice, BleException exception) {
                            // Answers the request with failure and the exception text; no
                            // connection-state event is pushed.
                            mViewCallback.triggerFail(id, "ERR_MSG_BLE_CONNECTION_FAIL", exception.toString());
                        }

                        @Override
                        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                            // Answers the request first, then announces the new link using the
                            // deviceId the caller passed.
                            mViewCallback.triggerSuccess(id, (String) null);
                            String eventStr = ResHelper.create()
                                    .put("deviceId", deviceId)
                                    .put("connected", true)
                                    .JsonStr();
                            mViewCallback.triggerEvent(CMD_NAME_ON_BLE_CONNECTION_STATE_CHANGE, eventStr);
                        }

                        @Override
                        public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                            Logger.i(1, "onDisConnected");
                            String eventStr = ResHelper.create()
                                    .put("deviceId", deviceId)
                                    .put("connected", false)
                                    .JsonStr();
                            mViewCallback.triggerEvent(CMD_NAME_ON_BLE_CONNECTION_STATE_CHANGE, eventStr);
                        }
                    });
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException here means the deviceId was rejected as an address; it
            // is reported as a connection failure with a fixed message.
            e.printStackTrace();
            Logger.i(1, "connectBle err:" + e.toString());
            mViewCallback.triggerFail(id, "ERR_MSG_BLE_CONNECTION_FAIL", "deviceId不合法");
        } catch (Exception e) {
            Logger.i(1, "connectBle err:" + e.toString());
            mViewCallback.triggerFail(id, "ERR_MSG_BLE_CONNECTION_FAIL", e.getMessage());
        }

    }

    /**
     * Only connected devices are searched, so a device known only from a scan fails with
     * ERR_MSG_BLE_NO_DEVICE.
     */
    public void closeBLEConnection(String id, String deviceId) {
        if (assertWithBaseCheck(id)) return;
        BleDevice device = getConnectedDeviceByMac(deviceId);
        if (assertNullCheck(id, device, "ERR_MSG_BLE_NO_DEVICE")) return;

        BleManager.getInstance().disconnect(device);
        mViewCallback.triggerSuccess(id, (String) null);
    }

    public void getBLEDeviceServices(String id, String deviceId) {
        if (assertWithBaseCheck(id)) return;

        // Unlike closeBLEConnection, the search also covers scan results. A device seen but never
        // connected still passes, and its services are whatever the library holds for it.
        BleDevice device = getDeviceByMac(deviceId);
        if (assertNullCheck(id, device, "ERR_MSG_BLE_NO_DEVICE")) return;

        List<BluetoothGattService> services = BleManager.getInstance().getBluetoothGattServices(device);
        // Each service becomes its UUID plus an isPrimary flag that is always false.
        JSONArray servicesJSON = new JsonArrayParser<BluetoothGattService>().wrapToJSONArray(services, (item, jsonObject) -> {
            jsonObject.put("uuid", item.getUuid())
                    .put("isPrimary", false);
        });

        mViewCallback.triggerSuccess(id, ResHelper.create().put("services", servicesJSON).JSON());
    }

    public void getBLEDeviceCharacteristics(String id, String deviceId, String serviceId) {
        if (assertWithBaseCheck(id)) return;
        BleDevice device = getDeviceByMac(deviceId);
        if (assertNullCheck(id, device, "ERR_MSG_BLE_NO_DEVICE")) return;

        // serviceId goes through UUID.fromString, which expects the dashed 8-4-4-4-12 hex form; a
        // null service is reported as ERR_MSG_BLE_NO_SERVICE.
        BluetoothGatt gatt = BleManager.getInstance().getBluetoothGatt(device);
        BluetoothGattService service = gatt.getService(UUID.fromString(serviceId));
        if (assertNullCheck(id, service, "ERR_MSG_BLE_NO_SERVICE")) return;
        List<BluetoothGattCharacteristic> characteristics = BleManager.getInstance().getBluetoothGattCharacteristics(service);

        JSONArray CharacteristicsJSON = new JsonArrayParser<BluetoothGattCharacteristic>().wrapToJSONArray(characteristics, (item, jsonObject) -> {
            // Property bits become booleans. Example: prop 0x12, which is READ 0x02 plus NOTIFY
            // 0x10, gives read and notify true and the other three false.
            int prop = item.getProperties();

            JSONObject propertiesJSON = ResHelper.create()
                    .put("read", (prop & PROPERTY_READ) > 0)
                    .put("write", (prop & PROPERTY_WRITE) != 0)
                    .put("writeNoResponse", (prop & PROPERTY_WRITE_NO_RESPONSE) != 0)
                    .put("notify", (prop & PROPERTY_NOTIFY) > 0)
                    .put("indicate", (prop & PROPERTY_INDICATE) > 0)
                    .JSON();
            jsonObject.put("uuid", item.getUuid().toString())
                    .put("properties", propertiesJSON);
        });

        JSONObject res = ResHelper.create().put("characteristics", CharacteristicsJSON).JSON();
        mViewCallback.triggerSuccess(id, res);

    }

    public void writeBLECharacteristicValue(String id, String deviceId, String serviceId
            , String characteristicId, byte[] value) {
        // The PROPERTY_WRITE check also accepts characteristics that support only
        // write-without-response.
        boolean isAssert = assertWithFullCheck(id, deviceId, serviceId, characteristicId, PROPERTY_WRITE);
        if (isAssert) return;
        // Looked up again because assertWithFullCheck returns only a pass/fail flag, not the
        // device it found.
        BleDevice device = getDeviceByMac(deviceId);
        if (assertNullCheck(id, device, "ERR_MSG_BLE_NO_DEVICE")) return;

        // The false argument turns splitting off, so the value goes out in a single write and the
        // 20-byte split size set in openBluetoothAdapter does not apply.
        BleManager.getInstance().write(device, serviceId, characteristicId, value
                , false, new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        Logger.i(1, "writeSuccess"
                                , current
                                , total);
                        // The request is answered from the write-success callback, with current
                        // and total only logged.
                        mViewCallback.triggerSuccess(id, (String) null);
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        Logger.i(1, "onWriteFailure", exception.toString());
                        mViewCallback.triggerFail(id, "ERR_MSG_BLE_SYSTEM_ERROR", exception.getDescription());

                    }
                });

    }

    public void readBLECharacteristicValue(String id, String deviceId, String serviceId
            , String characteristicId) {
        // Requires the read bit on the characteristic; a missing device, service or characteristic
        // fails before any read starts.
        boolean isAssert = assertWithFullCheck(id, deviceId, serviceId, characteristicId, PROPERTY_READ);
        if (isAssert) return;
        BleDevice device = getDeviceByMac(deviceId);
        if (assertNullCheck(id, deviceId, "ERR_MSG_BLE_NO_DEVICE")) return;


        BleManager.getInstance().read(device, serviceId, characteristicId, new BleReadCallback() {

            @Override
            public void onReadSuccess(byte[] data) {

                Logger.i(1, "readSuccess", Arrays.toString(data));
                // The value is returned as unsigned bytes, for example {0x01, 0xFF} becomes [1,
                // 255].
                mViewCallback.triggerSuccess(id, ResHelper.create().put("value", wrapBytesToJSONArray(data)).JSON());
            }

            @Override
            public void onReadFailure(BleException exception) {
                Logger.i(1, "readFail", exception.toString());
                mViewCallback.triggerFail(id, "ERR_MSG_BLE_SYSTEM_ERROR", exception.toString());
            }
        });

    }

    public void notifyBLECharacteristicValueChange(String id, String deviceId, String serviceId
            , String characteristicId) {
        // Only PROPERTY_NOTIFY is accepted, so a characteristic that supports indicate but not
        // notify fails with ERR_MSG_BLE_PROPERTY_NOT_SUPPORT.
        boolean isAssert = assertWithFullCheck(id, deviceId, serviceId, characteristicId, PROPERTY_NOTIFY);
        if (isAssert) return;
        BleDevice device = getDeviceByMac(deviceId);
        if (assertNullCheck(id, device, "ERR_MSG_BLE_NO_DEVICE")) return;

        // The request is answered when the subscription succeeds or fails, not when data arrives.
        BleManager.getInstance().notify(
                device,
                serviceId,
                characteristicId,
                new BleNotifyCallback() {

                    @Override
                    public void onNotifySuccess() {
                        Logger.i(1, "onNotifySuccess");
                        mViewCallback.triggerSuccess(id, (String) null);
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        mViewCallback.triggerFail(id, "ERR_MSG_BLE_SYSTEM_ERROR", exception.toString());
                        Logger.i(1, "onNotifyFailure", exception.toString());
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        Logger.i(1, "onCharacteristicChanged", Arrays.toString(data));
                    }
                });

    }

    /**
     * advertisData holds the raw scan record as unsigned bytes; RSSI is the signal strength the
     * library recorded for this device.
     */
    private JSONObject wrapDeviceToJSON(BleDevice device) {
        JSONArray hexJSONArray = wrapBytesToJSONArray(device.getScanRecord());

        return ResHelper.create()
                .put("name", device.getName())
                .put("deviceId", device.getMac())
                .put("RSSI", device.getRssi())
                .put("advertisData", hexJSONArray)
                .JSON();
    }

    /**
     * The bytes (a scan record, a read value) are sent as unsigned values from 0 to 255; for
     * example, byte -1 becomes 255. A null record gives an empty array.
     */
    private JSONArray wrapBytesToJSONArray(byte[] re) {
        JSONArray hexJSONArray = new JSONArray();
        if (re != null) {
            for (byte aRe : re) {
                int b = aRe & 0xFF;
                hexJSONArray.put(b);
            }
        }
        return hexJSONArray;
    }

    /**
     * An empty list gives an empty array.
     */
    private JSONArray wrapDevicesToJSONArray(List<BleDevice> devices) {
        JSONArray jsonArray = new JSONArray();
        for (BleDevice device : devices) {
            jsonArray.put(wrapDeviceToJSON(device));
        }
        return jsonArray;
    }

    /**
     * 根据mac 地址从已连接的设备列表中查找设备
     *
     * @param mac
     * @return 找不到为null
     */
    private BleDevice getConnectedDeviceByMac(String mac) {
        // A linear search compared with TextUtils.equals, which accepts null. The match is
        // case-sensitive, so "aa:bb:…" does not find a device stored as "AA:BB:…".
        List<BleDevice> devices = BleManager.getInstance().getAllConnectedDevice();
        for (BleDevice device : devices) {
            String deviceMac = device.getMac();
            if (TextUtils.equals(deviceMac, mac)) return device;
        }
        return null;
    }

    /**
     * 根据 mac 地址从全部设备列表中查找设备
     *
     * @param mac
     * @return 找不到为null
     */
    private BleDevice getDeviceByMac(String mac) {
        // Connected devices are added before scan results, so a connected entry wins when both
        // hold the same MAC.
        List<BleDevice> devices = BleManager.getInstance().getAllConnectedDevice();
        devices.addAll(mAllDevices);
        for (BleDevice device : devices) {
            String deviceMac = device.getMac();
            if (TextUtils.equals(deviceMac, mac)) return device;
        }
        return null;
    }

    /**
     * Compares against UUID.toString, which is lower case, so an upper-case serviceId matches no
     * service here even though UUID.fromString elsewhere accepts it.
     */
    private BluetoothGattService getServiceById(BleDevice device, String uuid) {
        BluetoothGattService target = null;
        List<BluetoothGattService> services = BleManager.getInstance().getBluetoothGattServices(device);
        for (BluetoothGattService service : services) {
            if (service.getUuid().toString().equals(uuid)) {
                target = service;
                break;
            }
        }

        return target;
    }

    private BluetoothGattCharacteristic getcharacteristicById(BluetoothGattService service, String uuid) {
        // UUID.fromString ignores hex case; the service returns null when it has no such
        // characteristic, which the caller reports as ERR_MSG_BLE_NO_CHARACTERISTIC.
        return service.getCharacteristic(UUID.fromString(uuid));
    }

    private void triggerEventScan() {
        // Availability is read fresh, while discovering comes from the cached mScanning.
        boolean isAvailable = BleManager.getInstance().isBlueEnable();
        String eventStr = ResHelper.create().put("available", isAvailable)
                .put("discovering", mScanning).JsonStr();
        mViewCallback.triggerEvent(CMD_NAME_ON_BLUETOOTH_ADAPTER_STATE_CHANGE, eventStr);
    }

    /**
     * 判断是否为 null 是 null 的话处理回调
     *
     * @param callbackId
     * @param object
     * @param err
     * @return true 为 null
     */
    private boolean assertNullCheck(String callbackId, Object object, String err) {
        if (object == null) {
            // Only the error code is sent; the message argument is always null here.
            mViewCallback.triggerFail(callbackId, err, null);
            return true;
        }

        return false;
    }

    /**
     * 断言 properties 是否满足 某个 target properties
     *
     * @param callbackId       回调
     * @param properties       BluetoothGattCharacteristic 的 properties
     * @param targetProperties 目标 properties
     * @return true 表示不满足 此时已经执行了相应的回调，false 表示满足
     */
    private boolean assertWithProperty(String callbackId, int properties, int targetProperties) {
        // Any target other than the four listed leaves isSupport false, so the call fails.
        // Example: target PROPERTY_WRITE with properties 0x04 (write without response) passes.
        boolean isSupport = false;
        switch (targetProperties) {
            case PROPERTY_READ:
                isSupport = (properties & targetProperties) > 0;
                break;
            case PROPERTY_WRITE:
                isSupport = (properties & PROPERTY_WRITE) != 0 || (properties & PROPERTY_WRITE_NO_RESPONSE) != 0;
                break;
            case PROPERTY_NOTIFY:
            case PROPERTY_INDICATE:
                isSupport = (properties & targetProperties) > 0;
                break;
        }

        if (isSupport) {
            return false;
        } else {
            mViewCallback.triggerFail(callbackId, "ERR_MSG_BLE_PROPERTY_NOT_SUPPORT", null);
            return true;
        }
    }


    /**
     * 判断是是连接deviceId 对应的设备
     * 拥有 serviceId 对应的服务
     * 拥有characteristicId 对应的特征
     *
     * @param callbackId
     * @param deviceId
     * @param serviceId
     * @param characteristicId
     * @param targetProperty   传 0 不会去验证 properties 否则传 BluetoothGattCharacteristic 的 PROPERTY_ 常量
     * @return true 表示不满足 此时已经执行了相应的回调，false 表示满足
     */
    private boolean assertWithFullCheck(String callbackId, String deviceId,
                                        String serviceId, String characteristicId, int targetProperty) {


        // Checks run in the order adapter/init, device, service, characteristic, property; the
        // first failure sends exactly one fail reply and stops.
        if (assertWithBaseCheck(callbackId)) return true;

        BleDevice device = getDeviceByMac(deviceId);
        if (assertNullCheck(callbackId, device, "ERR_MSG_BLE_NO_DEVICE")) return true;

        BluetoothGattService service = getServiceById(device, serviceId);
        if (assertNullCheck(callbackId, service, "ERR_MSG_BLE_NO_SERVICE")) return true;

        BluetoothGattCharacteristic characteristic = getcharacteristicById(service, characteristicId);
        if (assertNullCheck(callbackId, characteristic, "ERR_MSG_BLE_NO_CHARACTERISTIC")) return true;

        // A zero target skips the property check after the three lookups succeed.
        if (targetProperty == 0) return false;
        int prop = characteristic.getProperties();

        return assertWithProperty(callbackId, prop, targetProperty);
    }

    /**
     * 基本判断，蓝牙是否可用，是否初始化
     *
     * @param callbackId
     * @return true 表示不通过
     */
    private boolean assertWithBaseCheck(String callbackId) {
        // The adapter is checked before init, so with the adapter off the reply is
        // ERR_MSG_BLE_NOT_AVAILABLE even if openBluetoothAdapter was never called.
        if (!BleManager.getInstance().isBlueEnable()) {
            mViewCallback.triggerFail(callbackId, "ERR_MSG_BLE_NOT_AVAILABLE", null);
            return true;
        }

        if (!mHasInit) {
            mViewCallback.triggerFail(callbackId, "ERR_MSG_BLE_NOT_INIT", null);
            return true;
        }
        return false;
    }

    /**
     * 判断是否支持蓝牙
     */
    public boolean isSupportBle() {
        // Asks the system whether the device has BLE hardware, independent of mHasInit and the
        // adapter's on/off state.
        return ApplicationIWOP.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }
}
