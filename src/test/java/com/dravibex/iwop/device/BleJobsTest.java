/*
 * Bluetooth LE tests against a printer built from Robolectric's Bluetooth shadows. Before each
 * test the device gets a name, an information service with a readable model characteristic and a
 * print service with a write-and-notify characteristic. A connection interceptor adds these
 * services to each GATT connection and then completes it. The OneWriteAtATime shadow records every
 * accepted write in a shared stream and refuses a new write until the main looper has delivered
 * the previous write's callback. The tests drive the page's BLE calls, their error codes and the
 * BLE test screen's buttons, then compare answers and printed bytes.
 */
package com.dravibex.iwop.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravibex.iwop.AppHost;
import com.dravibex.iwop.PageHost;
import com.dravibex.iwop.activity.TestActivity;
import com.dravibex.iwop.general.BlePrintCommands;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.UUID;

import stubserver.Server;

/** Bluetooth LE: the page's BLE commands and the BLE test screen, against a printer the host's Bluetooth shadows play. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageHost.RecordingWebView.class, BleJobsTest.OneWriteAtATime.class})
public class BleJobsTest {
    // The printer's address, used both to look it up and as the deviceId in page calls.
    private static final String MAC = "00:11:22:33:44:55";
    private static final UUID INFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID PRINT = UUID.fromString("000018f0-0000-1000-8000-00805f9b34fb");
    private static final UUID PRINT_IN = UUID.fromString("00002af1-0000-1000-8000-00805f9b34fb");
    /** Flags, then the printing service's 16-bit UUID. */
    private static final byte[] ADVERT = {2, 1, 6, 3, 3, (byte) 0xF0, 0x18};
    private static final UUID MODEL = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    // The shadow's static stream of printed bytes; it is shared across tests, so the setup method
    // resets it.
    private final ByteArrayOutputStream printed = OneWriteAtATime.PRINTED;
    private BluetoothAdapter adapter;
    private BluetoothDevice printer;

    @Before
    public void printerInReach() {
        printed.reset();
        // The runtime permissions scanning, connecting and locating need, granted up front.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        adapter = BluetoothAdapter.getDefaultAdapter();
        // The remote device for MAC, named so that scans and listings show "Printer".
        printer = adapter.getRemoteDevice(MAC);
        shadowOf(printer).setName("Printer");
        BluetoothGattService info = new BluetoothGattService(INFO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic model = new BluetoothGattCharacteristic(MODEL, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        model.setValue("P-58");
        info.addCharacteristic(model);
        BluetoothGattService print = new BluetoothGattService(PRINT, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Writable with or without response and able to notify, matching the property flags that
        // getBLEDeviceCharacteristics reports.
        BluetoothGattCharacteristic in = new BluetoothGattCharacteristic(PRINT_IN, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        // The configuration descriptor a notify-capable characteristic carries.
        in.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        print.addCharacteristic(in);
        // Runs on each connection attempt. It adds both services and allows notification on the
        // print characteristic for that GATT, then connects it.
        shadowOf(printer).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(info);
            shadowOf(gatt).addDiscoverableService(print);
            shadowOf(gatt).allowCharacteristicNotification(in);
            gatt.connect();
        });
    }

    @Test
    public void pageFindsConnectsWritesAndNotifiesADevice() throws Exception {
        Server server = AppHost.startServer();
        AppHost.signIn("zhangsan", "Passw0rd");
        PageHost page = PageHost.openApp("web");
        shadowOf(adapter).setEnabled(true);
        // The adapter is enabled, so opening succeeds with no data.
        assertEquals(success(page, page.call("openBluetoothAdapter", new JSONObject())), null);
        assertEquals("{\"discovering\":false,\"available\":true}", success(page, page.call("getBluetoothAdapterState", new JSONObject())));
        // The scan result is queued before discovery starts, with RSSI -60 and ADVERT as its
        // record.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(printer, ScanRecord.parseFromBytes(ADVERT), -60, 0));
        // The filter names the print service UUID, which the advertisement carries, so the printer
        // is reported.
        assertEquals(null, success(page, page.call("startBluetoothDevicesDiscovery", new JSONObject().put("services", new JSONArray().put(PRINT.toString())))));
        AppHost.waitFor(() -> page.find("onBluetoothDeviceFound") != null);
        // advertisData is ADVERT's bytes given as unsigned values.
        String device = "{\"name\":\"Printer\",\"deviceId\":\"" + MAC + "\",\"RSSI\":-60,\"advertisData\":[2,1,6,3,3,240,24]}";
        assertTrue(page.find("onBluetoothDeviceFound"), page.find("onBluetoothDeviceFound").contains("{\"devices\":[" + device + "]}"));
        assertEquals("{\"devices\":[" + device + "]}", success(page, page.call("getBluetoothDevices", new JSONObject())));
        assertEquals(null, success(page, page.call("stopBluetoothDevicesDiscovery", new JSONObject())));
        // without a services filter: all devices
        assertEquals(null, success(page, page.call("startBluetoothDevicesDiscovery", new JSONObject())));
        assertEquals(null, success(page, page.call("stopBluetoothDevicesDiscovery", new JSONObject())));

        JSONObject deviceId = new JSONObject().put("deviceId", MAC);
        assertEquals(null, success(page, page.call("createBLEConnection", deviceId)));
        // The connection event must have reached the page with connected true.
        assertNotNull(page.find("onBLEConnectionStateChange', {\"deviceId\":\"" + MAC + "\",\"connected\":true}"));
        String services = success(page, page.call("getBLEDeviceServices", deviceId));
        assertTrue(services, services.contains("{\"uuid\":\"" + PRINT + "\",\"isPrimary\":false}") && services.contains(INFO.toString()));
        // The properties object is built from the characteristic's property bits.
        assertEquals("{\"characteristics\":[{\"uuid\":\"" + PRINT_IN + "\",\"properties\":{\"read\":false,\"write\":true,\"writeNoResponse\":true,\"notify\":true,\"indicate\":false}}]}",
                success(page, page.call("getBLEDeviceCharacteristics", new JSONObject().put("deviceId", MAC).put("serviceId", PRINT))));
        JSONObject printIn = new JSONObject().put("deviceId", MAC).put("serviceId", PRINT.toString()).put("characteristicId", PRINT_IN.toString());
        // A copy of printIn gets the value, so printIn stays without one for the notify call
        // below. The two bytes must reach the printer as exactly BlePrintCommands.RESET.
        assertEquals(null, success(page, page.call("writeBLECharacteristicValue", new JSONObject(printIn.toString()).put("value", new JSONArray().put(0x1B).put(0x40)))));
        assertArrayEquals(BlePrintCommands.RESET, printed.toByteArray());
        assertEquals(null, success(page, page.call("notifyBLECharacteristicValueChange", printIn)));
        assertEquals("{\"value\":[80,45,53,56]}", success(page, page.call("readBLECharacteristicValue",
                new JSONObject().put("deviceId", MAC).put("serviceId", INFO.toString()).put("characteristicId", MODEL.toString())))); // "P-58"
        // With an empty services filter the connected device is listed, with RSSI 0 and empty
        // advertisement data.
        assertEquals("{\"devices\":[{\"name\":\"Printer\",\"deviceId\":\"" + MAC + "\",\"RSSI\":0,\"advertisData\":[]}]}",
                success(page, page.call("getConnectedBluetoothDevices", new JSONObject().put("services", new JSONArray()))));
        // With no services key at all, it is listed too.
        assertTrue(success(page, page.call("getConnectedBluetoothDevices", new JSONObject())).contains(MAC));
        assertEquals(null, success(page, page.call("closeBLEConnection", deviceId)));
        // Closing sends the page the event with connected false.
        assertNotNull(page.find("onBLEConnectionStateChange', {\"deviceId\":\"" + MAC + "\",\"connected\":false}"));
        assertEquals(null, success(page, page.call("closeBluetoothAdapter", new JSONObject())));
        server.stop();
    }

    @Test
    public void pageCallsFailWithTheBleErrors() throws Exception {
        Server server = AppHost.startServer();
        AppHost.signIn("zhangsan", "Passw0rd");
        PageHost page = PageHost.openApp("web");
        shadowOf(adapter).setEnabled(false);
        // With the adapter off, opening fails as not available.
        assertEquals("'ERR_MSG_BLE_NOT_AVAILABLE'", error(page, page.call("openBluetoothAdapter", new JSONObject())));
        shadowOf(adapter).setEnabled(true);
        // Enabling the adapter is not enough: getting its state before a successful open fails as
        // not initialised.
        assertEquals("'ERR_MSG_BLE_NOT_INIT'", error(page, page.call("getBluetoothAdapterState", new JSONObject())));
        page.call("openBluetoothAdapter", new JSONObject());
        JSONObject deviceId = new JSONObject().put("deviceId", MAC);
        // Closing a device that was never connected fails as no device.
        assertEquals("'ERR_MSG_BLE_NO_DEVICE'", error(page, page.call("closeBLEConnection", deviceId)));
        success(page, page.call("createBLEConnection", deviceId));
        // A random service UUID that the device lacks.
        assertEquals("'ERR_MSG_BLE_NO_SERVICE'", error(page, page.call("getBLEDeviceCharacteristics", new JSONObject(deviceId.toString()).put("serviceId", UUID.randomUUID()))));
        JSONObject model = new JSONObject(deviceId.toString()).put("serviceId", INFO.toString()).put("characteristicId", MODEL.toString());
        // The print characteristic asked for under the information service is not found there.
        assertEquals("'ERR_MSG_BLE_NO_CHARACTERISTIC'", error(page, page.call("writeBLECharacteristicValue", new JSONObject(model.toString()).put("characteristicId", PRINT_IN))));
        // The model characteristic can only be read, so notification is refused.
        assertEquals("'ERR_MSG_BLE_PROPERTY_NOT_SUPPORT'", error(page, page.call("notifyBLECharacteristicValueChange", model)));
        page.call("closeBluetoothAdapter", new JSONObject());
        server.stop();
    }

    @Test
    public void testScreenScansConnectsAndPrints() {
        // The screen's buttons are found by their labels and clicked through tap().
        shadowOf(adapter).setEnabled(true);
        TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
        tap(test.getWindow().getDecorView(), "测试2");
        AppHost.idle(100);
        tap(test.getWindow().getDecorView(), "初始化");
        tap(test.getWindow().getDecorView(), "写入"); // nothing connected: nothing to write
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(printer, ScanRecord.parseFromBytes(ADVERT), -50, 0));
        tap(test.getWindow().getDecorView(), "搜索");
        AppHost.idle(100);
        // Clicking the device's entry in the scan list connects to it.
        tap(test.getWindow().getDecorView(), "Printer");
        AppHost.idle(100);
        tap(test.getWindow().getDecorView(), "写入");
        AppHost.idle(100);
        // The printed text is expected in GBK, so the screen must encode it the same way for the
        // bytes to match.
        Charset gbk = Charset.forName("gbk");
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // Expected output: reset, default line spacing and centred alignment, then 18 copies of
        // the line, normal mode and four line feeds.
        for (byte[] part : new byte[][]{BlePrintCommands.RESET, BlePrintCommands.LINE_SPACING_DEFAULT, BlePrintCommands.ALIGN_CENTER}) expected.write(part, 0, part.length);
        for (int i = 0; i < 18; i++) expected.write("-----示例公司-----\n".getBytes(gbk), 0, "-----示例公司-----\n".getBytes(gbk).length);
        expected.write(BlePrintCommands.NORMAL, 0, BlePrintCommands.NORMAL.length);
        expected.write(new byte[]{'\n', '\n', '\n', '\n'}, 0, 4);
        // A refused write is not recorded, so an exact match shows that every chunk the screen
        // sent was accepted, in order.
        assertArrayEquals(expected.toByteArray(), printed.toByteArray());
        tap(test.getWindow().getDecorView(), "断开");
    }

    /** GATT as a device has it: a write is refused while one is pending; the printer prints what it accepts. */
    @Implements(BluetoothGatt.class)
    public static class OneWriteAtATime extends ShadowBluetoothGatt {
        /**
         * Static so that the test can read it while each GATT gets its own shadow.
         */
        static final ByteArrayOutputStream PRINTED = new ByteArrayOutputStream();
        @RealObject
        private BluetoothGatt mGatt;
        /**
         * Per connection; set from an accepted write until its completion callback runs.
         */
        private boolean mBusy;

        @Implementation
        @Override
        protected boolean writeCharacteristic(BluetoothGattCharacteristic ch) {
            // A write made while one is pending is refused and not recorded.
            if (mBusy) return false;
            mBusy = true;
            PRINTED.write(ch.getValue(), 0, ch.getValue().length);
            // The completion goes through the main looper, so it comes only when the looper runs.
            // Clearing the flag before the callback lets the callback start the next write.
            new Handler(Looper.getMainLooper()).post(() -> {
                mBusy = false;
                getGattCallback().onCharacteristicWrite(mGatt, ch, BluetoothGatt.GATT_SUCCESS);
            });
            return true;
        }
    }

    /** The data the call was answered with (null for none); fails when the call failed. */
    private static String success(PageHost page, String id) {
        String script = page.answer(id);
        assertTrue(script, script.contains("triggerSuccess"));
        // ", " separates the call id from the data. For triggerSuccess('5', {"a":1}) this gives
        // {"a":1}, dropping the closing ')'; triggerSuccess('5') has no data and gives null.
        int data = script.indexOf(", ");
        return data < 0 ? null : script.substring(data + 2, script.length() - 1);
    }

    /** The error code the call failed with. */
    private static String error(PageHost page, String id) {
        String script = page.answer(id);
        assertTrue(script, script.contains("triggerFail"));
        // The code comes back with its quotes, for example 'ERR_MSG_BLE_NO_DEVICE', since the page
        // receives it as a JavaScript string.
        return script.substring(script.indexOf(", ") + 2, script.length() - 1);
    }

    private static void tap(View root, String text) {
        // Every TextView with the text in the tree is clicked, not only the first.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) tap(((ViewGroup) root).getChildAt(i), text);
        }
    }
}
