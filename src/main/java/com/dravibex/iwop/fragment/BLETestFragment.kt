/*
 * A test screen for a Bluetooth Low Energy printer. It builds columns of clickable text rows, and
 * one `ClickItems` listener dispatches on the integer tag of the `SettingItemHolder` stored on
 * each row. Init must run first to configure `BleManager`. A scan then fills a device box with
 * named devices, and tapping one connects and records it in `mLastDevice`. The write action uses
 * that device to pick a characteristic and sends a fixed sequence of commands and text, which the
 * `mWrites` queue sends one array at a time, each after the previous one reports success.
 */
package com.dravibex.iwop.fragment

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.os.Bundle
import android.os.Message
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutCompat
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.generallibrary.utils.DifViewUtils
import com.generallibrary.utils.Logger
import com.dravibex.iwop.R
import com.dravibex.iwop.general.BlePrintCommands
import com.dravibex.iwop.hk_go.AppBaseV4Fragment

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.ArrayList
import java.util.UUID

import org.json.JSONArray

class BLETestFragment : AppBaseV4Fragment() {


    override fun getLayoutId(): Int {
        return R.layout.fragment_ble_test
    }

    /**
     * Devices listed during the current scan, used to skip repeats; it is assigned in `initVar`,
     * so reading it earlier throws `UninitializedPropertyAccessException`.
     */
    private lateinit var mDevices: MutableList<BleDevice>
    private lateinit var mTextView: TextView

    override fun onVisibilityChange(isShown: Boolean) {
    }

    override fun initArguments(savedInstanceState: Bundle?) {

    }

    override fun initVar(context: Context) {
        mDevices = ArrayList()
    }

    /**
     * Only the action rows are built here; the device box stays empty until a scan reports a named
     * device. Each holder carries one of the companion tags, which `ClickItems` matches.
     */
    override fun initView(savedInstanceState: Bundle?) {
        mTextView = mView.findViewById(R.id.tv_msg)

        val boxActions = mView.findViewById<LinearLayoutCompat>(R.id.l_layout_actions)
        val boxDevices = mView.findViewById<LinearLayoutCompat>(R.id.l_layout_devices)
        val itemWeb = ArrayList<SettingItemHolder>()
        itemWeb.add(SettingItemHolder("初始化", TAG_INIT))
        itemWeb.add(SettingItemHolder("搜索", TAG_DISCOVER))
        itemWeb.add(SettingItemHolder("断开", TAG_CLEAR))
        itemWeb.add(SettingItemHolder("写入", TAG_WRITE))
        itemWeb.add(SettingItemHolder("生成byte", TAG_BYTE))
        itemWeb.add(SettingItemHolder("char prop", TAG_CHARR_PROP))
        addItem("web", itemWeb, boxActions)
    }

    override fun loadData() {

    }

    override fun handleMessage(msg: Message) {
    }


    /**
     * Tags 100 to 106 mark action rows and 200 marks every device row, so one `when` tells them
     * apart; the device itself travels in the holder's `mBleDevice`.
     */
    companion object {
        private const val TAG_INIT = 100
        private const val TAG_DISCOVER = 101
        private const val TAG_CONNECT = 102
        private const val TAG_WRITE = 103
        private const val TAG_CLEAR = 104
        private const val TAG_CHARR_PROP = 105
        private const val TAG_BYTE = 106

        private const val TAG_DEVICE = 200
    }


    inner class ClickItems : View.OnClickListener {
        override fun onClick(v: View) {

            // The cast assumes the clicked view's tag is a `SettingItemHolder`, which holds for
            // every row built by `addItem` and `addChildItem`; any other tag would throw
            // `ClassCastException`.
            when ((v.tag as SettingItemHolder).tag) {
                TAG_INIT -> {
                    // `activity` is null when the fragment is not attached, and then init is
                    // skipped, leaving `BleManager` unconfigured until the row is tapped again.
                    val activity = activity
                    if (activity != null) {
                        BleManager.getInstance().init(activity.application)
                        BleManager.getInstance()
                                .enableLog(true)
                                .setReConnectCount(1, 5000)
                                .setSplitWriteNum(20)
                                .setConnectOverTime(10000)
                                .setOperateTimeout(5000)
                    }
                }
                TAG_CLEAR -> {
                    BleManager.getInstance().disconnectAllDevice()
                }
                TAG_DISCOVER -> {
                    // The box is looked up on each tap, and the scan callbacks below capture this
                    // reference.
                    val boxDevices = mView.findViewById<LinearLayoutCompat>(R.id.l_layout_devices)
                    BleManager.getInstance().scan(object : BleScanCallback() {
                        override fun onScanFinished(scanResultList: List<BleDevice>) {
                            Logger.i(1, "onComplete: search")
                            mTextView.text = "${mTextView.text}\n\ncomplete"
                        }

                        override fun onScanStarted(success: Boolean) {
                            // Clearing both the views and `mDevices` at scan start makes a
                            // repeated scan start from an empty list instead of piling rows onto
                            // the old ones.
                            boxDevices.removeAllViews()
                            mDevices.clear()
                        }

                        override fun onScanning(bleDevice: BleDevice) {
                            //没有名字，不显示出来
                            val deviceName = bleDevice.name
                            // The repeat check comes before the name check, and only named devices
                            // are added, so an unnamed device is checked again every time it is
                            // reported.
                            if (mDevices.contains(bleDevice)) {
                                Logger.i(1, "设备重复,不添加")
                                return
                            }
                            
                            if (TextUtils.isEmpty(deviceName)) {
                                return
                            }

                            mDevices.add(bleDevice)

                            // `checkItemBox` returns the titled "devices" group, creating it for
                            // the first device after the views were removed, so all device rows
                            // share one box.
                            val itemBox = checkItemBox(boxDevices)
                            addChildItem(SettingItemHolder(deviceName, TAG_DEVICE, bleDevice), itemBox)
                        }
                    })
                }
                TAG_WRITE -> {
                    // `mLastDevice` is null until a connection succeeds; `orEmpty` turns a null
                    // result into an empty list, so the loops do nothing and the null check below
                    // returns.
                    val list = BleManager.getInstance().getBluetoothGattServices(mLastDevice).orEmpty()

                    // Falls back to the first characteristic of the second service; with neither
                    // (no device, or too few services) nothing is written.
                    var serviceUuid = list.getOrNull(1)?.uuid
                    var characteristicUuid = list.getOrNull(1)?.characteristics?.getOrNull(0)?.uuid
                    val noResponseFlag = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                    val writeFlag = BluetoothGattCharacteristic.PROPERTY_WRITE
                    // The break below only leaves the inner loop, so every service is still
                    // scanned and the last service holding a no-response characteristic decides
                    // serviceUuid and characteristicUuid.
                    for (i in list) {
                        val _u1 = i.uuid
                        Logger.i(1, "u1", _u1.toString(), i.type)
                        for (j in i.characteristics) {
                            val _u2 = j.uuid
                            // Bitwise property test. For example, properties 0x0C have both the
                            // write (0x08) and no-response (0x04) bits, so both flags are true;
                            // 0x0A (read plus write) gives write true but noResponse false, so it
                            // is logged but not chosen.
                            val noResponse = j.properties and noResponseFlag > 0
                            val write = j.properties and writeFlag > 0
                            Logger.i(1, "u2", _u2.toString(), write || noResponse, Integer.toBinaryString(j.properties))
                            // 优先使用无响应写入的特征
                            if (noResponse) {
                                serviceUuid = i.uuid
                                characteristicUuid = j.uuid
                                break
                            }
                        }
                    }
                    // This also smart-casts both UUIDs to non-null for the `simpleWrite` calls.
                    if (serviceUuid == null || characteristicUuid == null) return
                    // Each `simpleWrite` call only queues its array and returns, so the 23 arrays
                    // below go out strictly in call order: reset, spacing, centering, 18 copies of
                    // the text line, `NORMAL`, and four line feeds.
                    try {
                        // 重置
                        simpleWrite(serviceUuid, characteristicUuid, BlePrintCommands.RESET)
                        // 行间距
                        simpleWrite(serviceUuid, characteristicUuid, BlePrintCommands.LINE_SPACING_DEFAULT)
                        // 居中
                        simpleWrite(serviceUuid, characteristicUuid, BlePrintCommands.ALIGN_CENTER)
                        // 写内容
                        simpleWrite(serviceUuid, characteristicUuid, "-----示例公司-----\n".toByteArray(Charset.forName("gbk")))

                        repeat(17){
                            simpleWrite(serviceUuid, characteristicUuid, "-----示例公司-----\n".toByteArray(Charset.forName("gbk")))
                        }
                        simpleWrite(serviceUuid, characteristicUuid, BlePrintCommands.NORMAL)

                        simpleWrite(serviceUuid, characteristicUuid, "\n\n\n\n".toByteArray(Charset.forName("gbk")))
                    } catch (e: UnsupportedEncodingException) {
                        Logger.i(1, "writeException", e.toString())
                        e.printStackTrace()
                    }
                }
                // Logs the same command and text bytes as JSON arrays of unsigned values, so they
                // can be inspected without a connected device.
                TAG_BYTE -> {
                    Logger.i(1, byteToJSON(BlePrintCommands.RESET).toString())
                    Logger.i(1, byteToJSON(BlePrintCommands.LINE_SPACING_DEFAULT).toString())
                    Logger.i(1, byteToJSON(BlePrintCommands.ALIGN_CENTER).toString())
                    Logger.i(1, byteToJSON("-----示例公司-----\n".toByteArray(Charset.forName("gbk"))).toString())
                }
                TAG_DEVICE -> {
                    // The connect callbacks keep `mLastDevice` current: it is set on success and
                    // cleared on failure or disconnect, so writes only target the latest connected
                    // device.
                    BleManager.getInstance().connect((v.tag as SettingItemHolder).mBleDevice, object : BleGattCallback() {
                        override fun onStartConnect() {
                            Logger.i(1, "onStartConnect")
                        }

                        override fun onConnectFail(bleDevice: BleDevice, exception: BleException) {
                            Logger.i(1, "onConnectFail", exception.toString())
                            mLastDevice = null
                        }

                        override fun onConnectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt, status: Int) {
                            Logger.i(1, "onConnectSuccess", status)
                            mLastDevice = bleDevice
                        }

                        override fun onDisConnected(isActiveDisConnected: Boolean, device: BleDevice, gatt: BluetoothGatt, status: Int) {
                            Logger.i(1, "onDisConnected", isActiveDisConnected, status)
                            mLastDevice = null
                        }
                    })
                }
            }
        }


    }

    /**
     * Shared by the connect callbacks and every `simpleWrite`; a write queued before a disconnect
     * is sent with whatever value this holds when its turn comes.
     */
    private var mLastDevice: BleDevice? = null

    /**
     * Each constructor sets `title` and `tag`; `mBleDevice`, `content` and `uuid` stay null unless
     * that constructor takes them.
     */
    inner class SettingItemHolder {
        constructor(title: String, tag: Int) {
            this.title = title
            this.tag = tag
        }

        constructor(title: String, tag: Int, content: String) {
            this.title = title
            this.tag = tag
            this.content = content
        }

        constructor(title: String, tag: Int, device: BleDevice) {
            this.title = title
            this.tag = tag
            this.mBleDevice = device
        }

        constructor(title: String, tag: Int, content: String, uuid: String) {
            this.title = title
            this.tag = tag
            this.content = content
            this.uuid = uuid
        }

        val title: String
        val tag: Int
        var mBleDevice: BleDevice? = null
        var content: String? = null
        var uuid: String? = null
    }

    /**
     * Builds one 60 dp row with the same styling as the rows in `addItem`, storing the holder as
     * the tag and attaching a fresh `ClickItems`, so device rows dispatch through the same `when`.
     */
    fun addChildItem(item: SettingItemHolder, parent: ViewGroup) {
        val f = TextView(mContext)
        f.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                DifViewUtils.dp2px(mContext, 60F)
        )
        f.setPadding(DifViewUtils.dp2px(mContext, 16F), 0, 0, 0)
        f.text = item.title
        f.textSize = 17.0F
        f.gravity = Gravity.CENTER_VERTICAL
        f.background = ContextCompat.getDrawable(mContext, R.drawable.selector_item_divider1)

        f.tag = item
        f.setOnClickListener(ClickItems())

        parent.addView(f)
    }

    /**
     * Inflates with `attachToRoot` false so the group is attached only once, by the explicit
     * `addView` at the end, after one row per holder has been appended.
     */
    fun addItem(title: String, itemList: List<SettingItemHolder>, parent: ViewGroup) {
        val v = LayoutInflater.from(mContext)
                .inflate(R.layout.layout_test_item, parent, false) as ViewGroup

        val t = v.findViewById<TextView>(R.id.tv_test_item_title)
        t.text = title

        for (l in itemList) {
            val f = TextView(mContext)
            f.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    DifViewUtils.dp2px(mContext, 60F))
            f.setPadding(DifViewUtils.dp2px(mContext, 16F), 0, 0, 0)
            f.text = l.title
            f.textSize = 17.0F
            f.gravity = Gravity.CENTER_VERTICAL
            f.background = ContextCompat.getDrawable(mContext, R.drawable.selector_item_divider1)

            f.tag = l
            f.setOnClickListener(ClickItems())
            v.addView(f)
        }

        parent.addView(v)
    }

    /**
     * Reuses child 0 when it is a `ViewGroup`, otherwise inflates a new titled group; when
     * `boxDevices` is null, the new group is returned but never attached, so rows added to it stay
     * off screen.
     */
    fun checkItemBox(boxDevices: ViewGroup?): ViewGroup {
        var v = boxDevices?.getChildAt(0) as? ViewGroup
        if (v == null) {
            v = LayoutInflater.from(mContext)
                    .inflate(R.layout.layout_test_item, boxDevices, false) as ViewGroup

            val t = v.findViewById<TextView>(R.id.tv_test_item_title)
            t.text = "devices"
            boxDevices?.addView(v)
        }
        return v
    }

    /** Arrays waiting to be written; the first one is being written. */
    private val mWrites = ArrayList<ByteArray>()

    /**
     * Worked example: calls with A, B and C in a row queue [A] and write A, then queue B and C and
     * return because the size exceeds 1. When A succeeds it is removed, leaving [B, C], and the
     * null call writes B.
     */
    private fun simpleWrite(serviceUuid: UUID, characteristicUuid: UUID, byteArray: ByteArray?): Unit {
        // GATT takes one operation at a time, so an array waits until the writes before it are
        // done (null writes the next waiting one).
        if (byteArray != null) {
            mWrites.add(byteArray)
            if (mWrites.size > 1) return
        }
        BleManager.getInstance().write(mLastDevice, serviceUuid.toString(), characteristicUuid.toString(), mWrites[0], false, object : BleWriteCallback() {
            override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
                mWrites.removeAt(0)
                if (mWrites.isNotEmpty()) simpleWrite(serviceUuid, characteristicUuid, null)
            }

            // A failure drops every waiting array, so the next call with an array finds the list
            // at size 1 and starts a new sequence immediately.
            override fun onWriteFailure(exception: BleException?) {
                mWrites.clear()
            }
        })
    }

    /**
     * `and 0xFF` maps each signed byte to 0 to 255; for example, byte -1 becomes 255 and byte 27
     * stays 27.
     */
    private fun byteToJSON(bytes: ByteArray): JSONArray {
        val hexJSONArray = JSONArray()
        for (b in bytes) {
            hexJSONArray.put(b.toInt() and 0xFF)
        }
        return hexJSONArray
    }
}
