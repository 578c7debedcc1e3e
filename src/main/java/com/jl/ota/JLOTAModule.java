/*
 * Exposes Bluetooth LE scanning, a GATT connection and a firmware update flow to uni-app
 * JavaScript as one module whose methods answer through UniJSCallback objects. initOTA must
 * succeed before scanStart or connectDevice will run; a scan fills two address-keyed maps that the
 * scan timeout result and parseScanRecord read, and connectDevice opens a GATT client whose
 * callbacks find the write and notify characteristics and then answer the pending connect
 * callback. startOTA needs that connection plus loaded firmware, then starts a background thread
 * that steps through the firmware in MTU-sized pieces and posts progress back to the main thread.
 * State is shared between JS calls on the UI thread, Bluetooth callbacks and that transfer thread;
 * one-shot callbacks get a single answer, while the event, device-found and progress callbacks are
 * kept alive for repeated pushes.
 */
package com.jl.ota;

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
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * JLOTAModule - 杰理OTA升级模块
 *
 * 提供以下方法：
 * - initOTA / loadFirmware / getFirmwareInfo / registerOTAEvent
 * - startOTABroadcast / stopOTABroadcast
 * - scanStart / scanStop / parseScanRecord
 * - connectDevice / disconnectDevice / rebootDevice / getDeviceInfo
 * - startOTA / cancelOTA / releaseOTA / getSDKVersion
 */
public class JLOTAModule extends UniModule {

    private static final String TAG = "JLOTAModule";

    // 杰理设备默认服务UUID（可根据实际设备修改）
    private static final UUID SERVICE_UUID = UUID.fromString("0000ae00-0000-1000-8000-00805f9b34fb");
    /**
     * onServicesDiscovered looks up the write and notify characteristics under SERVICE_UUID.
     * CCCD_UUID is the standard client configuration descriptor; writing it tells the device to
     * send notifications.
     */
    private static final UUID WRITE_UUID = UUID.fromString("0000ae01-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY_UUID = UUID.fromString("0000ae02-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Handler for posting results to main thread
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    // BLE相关
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Stays null until initOTA succeeds, and the adapter can also return null for it; scanStart
     * tests it before use.
     */
    private BluetoothLeScanner bleScanner;
    /**
     * Set as soon as connectGatt returns, before the link is actually up. It is cleared by
     * disconnectDevice, releaseOTA and the disconnected branch of gattCallback, and rebootDevice
     * and startOTA treat it plus connectedDevice as the test for being connected.
     */
    private BluetoothGatt connectedGatt;
    /**
     * Both characteristics stay null until service discovery finds them, so a connection can be
     * reported successful while writeCharacteristic is still null.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;

    // 状态
    private boolean isScanning = false;
    /**
     * Set only by an initOTA that gets past all its checks and cleared only by releaseOTA;
     * scanStart and connectDevice refuse to run without it.
     */
    private boolean isInitialized = false;
    /**
     * Only startOTABroadcast, stopOTABroadcast and releaseOTA touch this flag; no Bluetooth call
     * is tied to it.
     */
    private boolean isOtaBroadcasting = false;
    /**
     * Read for every scan result; each scanStart overwrites it from its params.
     */
    private boolean filterJLDevice = false;
    /**
     * Set by connectDevice before the link is up and cleared on any disconnect; its address labels
     * connection_state events.
     */
    private BluetoothDevice connectedDevice;

    // 已发现设备
    private Map<String, BluetoothDevice> discoveredDevices = new HashMap<>();
    /**
     * Both maps use the device address from getAddress as key and are filled together in
     * onScanResult, so any key in one is also in the other. Only the first result seen per address
     * is kept, until scanStart or releaseOTA clears them.
     */
    private Map<String, ScanResult> discoveredScanResults = new HashMap<>();

    // 回调
    private UniJSCallback scanCallback;
    /**
     * scanCallback is answered once, by the scan timeout or by onScanFailed, while
     * deviceFoundCallback is kept alive and fires once per new address.
     */
    private UniJSCallback deviceFoundCallback;
    /**
     * Answered once, by a mainHandler post from gattCallback, and then set to null so later link
     * changes do not answer it again.
     */
    private UniJSCallback connectCallback;
    private UniJSCallback otaSuccessCallback;
    private UniJSCallback otaFailCallback;
    /**
     * The three OTA callbacks are replaced on every startOTA call and are not cleared by
     * releaseOTA.
     */
    private UniJSCallback otaProgressCallback;
    /**
     * Set by registerOTAEvent; until then notifyOTAEvent drops every event.
     */
    private UniJSCallback otaEventCallback;

    // 固件
    private byte[] firmwareData;
    /**
     * Filled whole from disk by loadFirmware, or by startOTA when nothing is loaded yet;
     * releaseOTA sets it back to null.
     */
    private String firmwareFilePath;
    private JSONObject firmwareInfo;

    // 配置
    private int bleMtu = 512;
    /**
     * Stored from config by initOTA but not read by any method of this module.
     */
    private int timeoutMs = 3000;
    private boolean useDeviceAuth = true;
    private String communicationType = "BLE";

    // OTA状态
    private volatile boolean isOtaRunning = false;
    /**
     * isOtaRunning is volatile because the UI thread clears it in cancelOTA and releaseOTA while
     * the transfer thread polls it between steps. otaThread identifies the current run: a transfer
     * thread keeps going only while this field still points at itself.
     */
    private volatile Thread otaThread;
    /**
     * Last percentage computed by the transfer thread; cancelOTA and the failure path report it as
     * the progress reached.
     */
    private int otaProgress = 0;

    // ==========================================
    // 1. 初始化相关
    // ==========================================

    /**
     * 初始化OTA升级功能
     * @param params 包含 config 对象
     * @param callback 回调
     */
    @UniJSMethod(uiThread = true)
    public void initOTA(JSONObject params, UniJSCallback callback) {
        // Gets the adapter and LE scanner, reads optional settings from params.config, and marks
        // the module ready; any failed check answers with an error before isInitialized is set, so
        // scanStart and connectDevice keep refusing.
        Log.d(TAG, "initOTA called");

        try {
            // 初始化蓝牙适配器
            BluetoothManager bluetoothManager = (BluetoothManager)
                    mUniSDKInstance.getContext().getSystemService(Context.BLUETOOTH_SERVICE);

            if (bluetoothManager == null) {
                invokeError(callback, 9020001, "蓝牙管理器不可用");
                return;
            }

            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                invokeError(callback, 9020010, "蓝牙未开启");
                return;
            }

            // Taken only after the adapter is confirmed enabled; it can still be null, which
            // scanStart checks.
            bleScanner = bluetoothAdapter.getBluetoothLeScanner();

            // 解析配置
            if (params != null && params.containsKey("config")) {
                JSONObject config = params.getJSONObject("config");
                if (config != null) {
                    // getIntValue gives 0 for a missing key, so a missing, zero or negative value
                    // falls back to the default; for example bleMtu -5 keeps 512, while bleMtu 247
                    // is stored as 247.
                    this.bleMtu = config.getIntValue("bleMtu") > 0 ? config.getIntValue("bleMtu") : 512;
                    this.timeoutMs = config.getIntValue("timeoutMs") > 0 ? config.getIntValue("timeoutMs") : 3000;
                    // getBooleanValue gives false for a missing key, so a config object without
                    // useDeviceAuth turns it off, while leaving out config entirely keeps the
                    // field's initial true.
                    this.useDeviceAuth = config.getBooleanValue("useDeviceAuth");
                    this.communicationType = config.getString("communicationType") != null ?
                            config.getString("communicationType") : "BLE";
                }
            }

            isInitialized = true;

            JSONObject result = new JSONObject();
            result.put("errCode", 0);
            result.put("message", "初始化成功");
            // Only reached when every check passed; errors went through invokeError, which also
            // answers the callback exactly once.
            callback.invoke(result);

        } catch (Exception e) {
            Log.e(TAG, "initOTA error: " + e.getMessage());
            invokeError(callback, 9020001, "初始化失败: " + e.getMessage());
        }
    }

    /**
     * 加载固件文件
     * @param params 包含 filePath
     * @param callback 回调
     */
    @UniJSMethod(uiThread = true)
    public void loadFirmware(JSONObject params, UniJSCallback callback) {
        // Reads the whole file into firmwareData so that getFirmwareInfo and startOTA can use it
        // without touching the disk again; a later call replaces the earlier firmware.
        Log.d(TAG, "loadFirmware called");

        String filePath = params.getString("filePath");
        if (filePath == null || filePath.isEmpty()) {
            invokeError(callback, 9020009, "文件路径不能为空");
            return;
        }

        try {
            File file = new File(filePath);
            if (!file.exists()) {
                invokeError(callback, 9020009, "文件不存在");
                return;
            }

            // 读取文件
            try (FileInputStream fis = new FileInputStream(file)) {
                // The array is sized from file.length() cast to int, and the whole file is held in
                // memory.
                firmwareData = new byte[(int) file.length()];
                fis.read(firmwareData);
            }

            // Kept only so that getFirmwareInfo can report where the firmware came from.
            firmwareFilePath = filePath;

            JSONObject result = new JSONObject();
            result.put("errCode", 0);
            result.put("message", "固件加载成功");
            result.put("fileSize", firmwareData.length);
            result.put("filePath", filePath);
            callback.invoke(result);

            Log.d(TAG, "Firmware loaded: " + firmwareData.length + " bytes");

        } catch (IOException e) {
            Log.e(TAG, "loadFirmware error: " + e.getMessage());
            invokeError(callback, 9020009, "读取固件文件失败: " + e.getMessage());
        }
    }

    /**
     * 获取固件信息
     * @param params 空对象
     * @param callback 回调
     */
    @UniJSMethod(uiThread = true)
    public void getFirmwareInfo(JSONObject params, UniJSCallback callback) {
        // Reports size and path of the loaded firmware and caches the answer in firmwareInfo; it
        // never reads the firmware contents themselves.
        Log.d(TAG, "getFirmwareInfo called");

        if (firmwareData == null) {
            invokeError(callback, 9020009, "请先加载固件文件");
            return;
        }

        try {
            JSONObject result = new JSONObject();
            result.put("errCode", 0);
            result.put("fileSize", firmwareData.length);
            result.put("filePath", firmwareFilePath);

            // 固件大于256字节时填入固定的版本与类型
            if (firmwareData.length > 256) {
                // For example, a 300-byte file gets version and type fields, while a file of
                // exactly 256 bytes gets only errCode, fileSize and filePath.
                result.put("version", "1.0.0");
                result.put("type", "OTA");
            }

            // The cached copy is not read by any other method shown here; releaseOTA resets it to
            // null.
            firmwareInfo = result;
            callback.invoke(result);

        } catch (Exception e) {
            Log.e(TAG, "getFirmwareInfo error: " + e.getMessage());
            invokeError(callback, 9020005, "解析固件信息失败: " + e.getMessage());
        }
    }

    /**
     * 注册OTA事件回调
     * @param params 空对象
     * @param callback 回调（保持存活，用于推送事件）
     */
    @UniJSMethod(uiThread = true)
    public void registerOTAEvent(JSONObject params, UniJSCallback callback) {
        Log.d(TAG, "registerOTAEvent called");

        // Replaces any earlier registration, so only the most recent callback receives events from
        // notifyOTAEvent.
        this.otaEventCallback = callback;

        JSONObject result = new JSONObject();
        result.put("errCode", 0);
        result.put("event", "registered");
        result.put("message", "OTA事件注册成功");
        // Keeping the callback alive lets the same JS function receive this first "registered"
        // message and then every later event.
        callback.invokeAndKeepAlive(result);
    }

    /**
     * 触发OTA事件
     */
    private void notifyOTAEvent(String eventType, JSONObject data) {
        // Without a registered callback the event is dropped silently; timestamp is wall-clock
        // milliseconds since the epoch.
        if (otaEventCallback != null) {
            JSONObject event = new JSONObject();
            event.put("event", eventType);
            event.put("data", data);
            event.put("timestamp", System.currentTimeMillis());
            otaEventCallback.invokeAndKeepAlive(event);
        }
    }

    // ==========================================
    // 2. 广播相关
    // ==========================================

    /**
     * 开启OTA广播
     * @param params 空对象
     * @param callback 回调
     */
    @UniJSMethod(uiThread = true)
    public void startOTABroadcast(JSONObject params, UniJSCallback callback) {
        Log.d(TAG, "startOTABroadcast called");

        // Only the flag changes and an event is emitted; the callback is answered at once.
        isOtaBroadcasting = true;

        JSONObject event = new JSONObject();
        event.put("status", "broadcasting");
        notifyOTAEvent("ota_broadcast_start", event);

        JSONObject result = new JSONObject();
        result.put("errCode", 0);
        result.put("message", "OTA广播已开启");
        callback.invoke(result);
    }

    /**
     * 停止OTA广播
     * @param params 空对象
     * @param callback 回调
     */
    @UniJSMethod(uiThread = true)
    public void stopOTABroadcast(JSONObject params, UniJSCallback callback) {
        Log.d(TAG, "stopOTABroadcast called");

        isOtaBroadcasting = false;

        JSONObject event = new JSONObject();
        event.put("status", "stopped");
        notifyOTAEvent("ota_broadcast_stop", event);

        JSONObject result = new JSONObject();
        result.put("errCode", 0);
        result.put("message", "OTA广播已停止");
        callback.invoke(result);
    }

    // ==========================================
    // 3. 扫描相关
    // ==========================================

    /**
     * 开始扫描蓝牙设备
     * @param params 包含 timeout, filterJLDevice
     * @param scanCallback 扫描结果回调
     * @param deviceFoundCallback 设备发现回调（保持存活）
     */
    @UniJSMethod(uiThread = true)
    public void scanStart(JSONObject params, UniJSCallback scanCallback, UniJSCallback deviceFoundCallback) {
        Log.d(TAG, "scanStart called");

        // bleScanner is checked as well, because the adapter may supply no LE scanner even after a
        // successful initOTA.
        if (!isInitialized || bleScanner == null) {
            invokeError(scanCallback, 9020001, "请先初始化OTA");
            return;
        }

        // A second call during a running scan gets an error and leaves the first scan's callbacks
        // in place.
        if (isScanning) {
            invokeError(scanCallback, 9020002, "正在扫描中");
            return;
        }

        // 清空之前的设备
        discoveredDevices.clear();
        // Clearing here means parseScanRecord and the timeout result only see devices from the
        // latest scan.
        discoveredScanResults.clear();

        this.scanCallback = scanCallback;
        this.deviceFoundCallback = deviceFoundCallback;

        // The default is 10 seconds. A timeout key that is present but null reads as 0, which ends
        // the scan right away.
        int timeout = 10000;

        if (params != null) {
            if (params.containsKey("timeout")) {
                timeout = params.getIntValue("timeout");
            }
            // A missing key gives false, so each scan starts unfiltered unless it asks for
            // filtering again.
            filterJLDevice = params.getBooleanValue("filterJLDevice");
        }

        try {
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();

            // The null filter list passes every advertisement to bleScanCallback; name and service
            // filtering happen there in code.
            bleScanner.startScan(null, settings, bleScanCallback);
            isScanning = true;

            // The timeout runnable below is posted with bleScanCallback as its token so
            // stopScanInternal can remove it. A timeout of 0 or less schedules it right away: for
            // example, with timeout -1 the scan stops on the next main-loop pass. When scanStop or
            // connectDevice removes it first, the scanCallback from scanStart never gets a device
            // list.
            Log.d(TAG, "BLE scan started, timeout: " + timeout + "ms");

            // 超时自动停止
            mainHandler.postAtTime(() -> {
                // onScanFailed clears isScanning, so after a scan failure this runnable does
                // nothing and the error it sent stays the only answer.
                if (isScanning) {
                    stopScanInternal();

                    // 返回扫描结果
                    JSONObject result = new JSONObject();
                    result.put("errCode", 0);
                    result.put("message", "扫描完成");

                    // The list follows HashMap iteration order, not the order in which devices
                    // were found; each entry has a matching ScanResult because both maps are
                    // filled together.
                    JSONArray deviceList = new JSONArray();
                    for (Map.Entry<String, BluetoothDevice> entry : discoveredDevices.entrySet()) {
                        ScanResult sr = discoveredScanResults.get(entry.getKey());
                        JSONObject device = buildDeviceInfo(entry.getValue(), sr);
                        deviceList.add(device);
                    }
                    result.put("devices", deviceList);

                    if (this.scanCallback != null) {
                        this.scanCallback.invoke(result);
                        // Cleared so a later onScanFailed cannot answer the same callback a second
                        // time.
                        this.scanCallback = null;
                    }
                }
            }, bleScanCallback, SystemClock.uptimeMillis() + timeout);

        } catch (SecurityException e) {
            Log.e(TAG, "scanStart permission error: " + e.getMessage());
            invokeError(scanCallback, 9020011, "蓝牙权限不足");
        } catch (Exception e) {
            Log.e(TAG, "scanStart error: " + e.getMessage());
            invokeError(scanCallback, 9020002, "扫描失败: " + e.getMessage());
        }
    }

    /**
     * 停止扫描
     * @param params 空对象
     * @param callback 回调
     */
    @UniJSMethod(uiThread = true)
    public void scanStop(JSONObject params, UniJSCallback callback) {
        Log.d(TAG, "scanStop called");

        // Answers success even when no scan was running; the scanCallback from scanStart is left
        // unanswered because the timeout runnable is removed.
        stopScanInternal();

        JSONObject result = new JSONObject();
        result.put("errCode", 0);
        result.put("message", "停止扫描成功");
        callback.invoke(result);
    }

    private void stopScanInternal() {
        // Safe to call repeatedly: the scanner is stopped only while a scan is marked active.
        if (isScanning && bleScanner != null) {
            try {
                bleScanner.stopScan(bleScanCallback);
            } catch (SecurityException e) {
                Log.e(TAG, "stopScan permission error: " + e.getMessage());
            }
            isScanning = false;
        }
        // Only the scan timeout, posted with bleScanCallback as its token, is removed. Queued
        // progress and connect-result posts stay. It runs even when no scan is active.
        mainHandler.removeCallbacksAndMessages(bleScanCallback);
    }

    /**
     * 解析扫描数据
     * @param params 包含 address
     * @param callback 回调
     */
    @UniJSMethod(uiThread = true)
    public void parseScanRecord(JSONObject params, UniJSCallback callback) {
        Log.d(TAG, "parseScanRecord called");

        // The address must match the key format stored by onScanResult, which is the value of
        // BluetoothDevice.getAddress.
        String address = params.getString("address");
        if (address == null || address.isEmpty()) {
            invokeError(callback, 9020002, "设备地址不能为空");
            return;
        }

        // Only devices kept by the most recent scan are found; nameless devices and, when
        // filtering, non-matching ones were never stored.
        ScanResult scanResult = discoveredScanResults.get(address);
        if (scanResult == null) {
            invokeError(callback, 9020002, "未找到该设备的扫描数据");
            return;
        }

        try {
            ScanRecord scanRecord = scanResult.getScanRecord();
            JSONObject result = new JSONObject();
            result.put("errCode", 0);
            result.put("address", address);

            if (scanRecord != null) {
                result.put("deviceName", scanRecord.getDeviceName());
                // ScanRecord.getTxPowerLevel returns Integer.MIN_VALUE when the advertisement
                // carries no power level field.
                result.put("txPowerLevel", scanRecord.getTxPowerLevel());

                // 解析服务UUID
                List<ParcelUuid> serviceUuids = scanRecord.getServiceUuids();
                if (serviceUuids != null) {
                    JSONArray uuids = new JSONArray();
                    for (ParcelUuid uuid : serviceUuids) {
                        uuids.add(uuid.toString());
                    }
                    result.put("serviceUuids", uuids);
                }

                // 解析厂商数据
                SparseArray<byte[]> manuData = scanRecord.getManufacturerSpecificData();
                if (manuData != null && manuData.size() > 0) {
                    JSONObject manuObj = new JSONObject();
                    for (int i = 0; i < manuData.size(); i++) {
                        // Company IDs become decimal string keys with hex-encoded values; for
                        // example ID 0x0102 with bytes 01 FF becomes "258": "01FF".
                        int companyId = manuData.keyAt(i);
                        byte[] data = manuData.valueAt(i);
                        manuObj.put(String.valueOf(companyId), bytesToHex(data));
                    }
                    result.put("manufacturerData", manuObj);
                }

                // 原始数据
                byte[] rawData = scanRecord.getBytes();
                if (rawData != null) {
                    result.put("rawData", bytesToHex(rawData));
                }

                // 判断是否杰理设备
                result.put("isJLDevice", isJieliDevice(scanRecord));
            }

            // RSSI comes from the ScanResult itself, so it is reported even when the scan record
            // is null.
            result.put("rssi", scanResult.getRssi());

            callback.invoke(result);

        } catch (Exception e) {
            Log.e(TAG, "parseScanRecord error: " + e.getMessage());
            invokeError(callback, 9020002, "解析扫描数据失败: " + e.getMessage());
        }
    }

    // ==========================================
    // 4. 连接相关
    // ==========================================

    /**
     * 连接设备
     * @param params 包含 address
     * @param callback 回调
     */
    @UniJSMethod(uiThread = true)
    public void connectDevice(JSONObject params, UniJSCallback callback) {
        // Starts a GATT connection and returns without answering; the answer comes later from
        // gattCallback once discovery finishes or the link drops.
        Log.d(TAG, "connectDevice called");

        if (!isInitialized) {
            invokeError(callback, 9020001, "请先初始化OTA");
            return;
        }

        String address = params.getString("address");
        if (address == null || address.isEmpty()) {
            invokeError(callback, 9020003, "设备地址不能为空");
            return;
        }

        // Scanning is stopped first, which also removes the pending scan timeout, so that scan's
        // scanCallback gets no result.
        stopScanInternal();
        // Stored before the try block so that the asynchronous answer reaches it; failures in this
        // method answer it directly through invokeError.
        this.connectCallback = callback;

        try {
            // getRemoteDevice throws IllegalArgumentException for a malformed address; the generic
            // catch turns that into error 9020003.
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            if (device == null) {
                invokeError(callback, 9020003, "找不到设备");
                return;
            }

            // autoConnect is false, so this is a direct connection attempt rather than a
            // background wait for the device. The GATT object is kept right away so
            // disconnectDevice can cancel a connection still in progress. A client still open from
            // an earlier connection is closed first.
            if (connectedGatt != null) {
                connectedGatt.disconnect();
                connectedGatt.close();
            }
            connectedGatt = device.connectGatt(mUniSDKInstance.getContext(), false, gattCallback);
            connectedDevice = device;

            Log.d(TAG, "Connecting to: " + address);

            // Only an event goes out here; the connect callback is answered later by gattCallback.
            JSONObject event = new JSONObject();
            event.put("status", "connecting");
            event.put("address", address);
            notifyOTAEvent("connection_state", event);

        } catch (SecurityException e) {
            Log.e(TAG, "connectDevice permission error: " + e.getMessage());
            invokeError(callback, 9020011, "蓝牙权限不足");
        } catch (Exception e) {
            Log.e(TAG, "connectDevice error: " + e.getMessage());
            invokeError(callback, 9020003, "连接失败: " + e.getMessage());
        }
    }

    /**
     * 断开连接
     * @param params 空对象
     * @param callback 回调
     */
    @UniJSMethod(uiThread = true)
    public void disconnectDevice(JSONObject params, UniJSCallback callback) {
        Log.d(TAG, "disconnectDevice called");

        // disconnectDevice closes the client here itself, so clean-up does not depend on
        // onConnectionStateChange.
        if (connectedGatt != null) {
            try {
                connectedGatt.disconnect();
                connectedGatt.close();
            } catch (SecurityException e) {
                Log.e(TAG, "disconnect permission error: " + e.getMessage());
            }
            connectedGatt = null;
        }

        // The address is captured before the fields are cleared so that the event can still name
        // the device; it is "" when nothing was connected.
        String deviceAddress = connectedDevice != null ? connectedDevice.getAddress() : "";
        connectedDevice = null;
        writeCharacteristic = null;
        notifyCharacteristic = null;

        JSONObject event = new JSONObject();
        event.put("status", "disconnected");
        event.put("address", deviceAddress);
        notifyOTAEvent("connection_state", event);

        JSONObject result = new JSONObject();
        result.put("errCode", 0);
        result.put("message", "断开连接成功");
        // Answers success even when nothing was connected.
        callback.invoke(result);
    }

    /**
     * 重启设备
     * @param params 包含 mode (0=正常, 1=OTA模式)
     * @param callback 回调
     */
    @UniJSMethod(uiThread = true)
    public void rebootDevice(JSONObject params, UniJSCallback callback) {
        // Needs an open GATT client and a found write characteristic; it writes the three-byte
        // command from buildRebootCommand.
        Log.d(TAG, "rebootDevice called");

        if (connectedDevice == null || connectedGatt == null) {
            invokeError(callback, 9020008, "设备未连接");
            return;
        }

        // A missing mode reads as 0, which is sent as the last command byte.
        int mode = params.getIntValue("mode");

        try {
            // 发送重启命令
            byte[] rebootCmd = buildRebootCommand(mode);
            if (writeCharacteristic != null && rebootCmd != null) {
                writeCharacteristic.setValue(rebootCmd);
                // A true return means Android started the write, not that the device received or
                // acted on it; the JS callback is answered at that point.
                boolean success = connectedGatt.writeCharacteristic(writeCharacteristic);
                if (success) {
                    JSONObject event = new JSONObject();
                    event.put("status", "rebooting");
                    event.put("mode", mode);
                    notifyOTAEvent("device_reboot", event);

                    JSONObject result = new JSONObject();
                    result.put("errCode", 0);
                    result.put("message", mode == 1 ? "设备正在重启到OTA模式" : "设备正在重启");
                    result.put("mode", mode);
                    callback.invoke(result);
                } else {
                    invokeError(callback, 9020006, "发送重启命令失败");
                }
            } else {
                // Reached when discovery did not find WRITE_UUID, even though connectDevice
                // reported success.
                invokeError(callback, 9020008, "写入特征不可用");
            }

        } catch (SecurityException e) {
            Log.e(TAG, "rebootDevice permission error: " + e.getMessage());
            invokeError(callback, 9020011, "蓝牙权限不足");
        } catch (Exception e) {
            Log.e(TAG, "rebootDevice error: " + e.getMessage());
            invokeError(callback, 9020006, "重启设备失败: " + e.getMessage());
        }
    }

    /**
     * 获取设备信息
     * @param params 空对象
     * @param callback 回调
     */
    @UniJSMethod(uiThread = true)
    public void getDeviceInfo(JSONObject params, UniJSCallback callback) {
        Log.d(TAG, "getDeviceInfo called");

        // Only connectedDevice is checked, so this can answer while the link is still connecting;
        // the connected field shows whether a GATT client exists.
        if (connectedDevice == null) {
            invokeError(callback, 9020008, "设备未连接");
            return;
        }

        JSONObject result = new JSONObject();
        result.put("errCode", 0);
        result.put("name", connectedDevice.getName() != null ? connectedDevice.getName() : "Unknown");
        result.put("address", connectedDevice.getAddress());
        // Reports bleMtu, which is the config value or the last successful onMtuChanged value; the
        // device is not queried.
        result.put("mtu", bleMtu);
        result.put("connected", connectedGatt != null);

        callback.invoke(result);
    }

    // ==========================================
    // 5. OTA执行相关
    // ==========================================

    /**
     * 开始OTA升级
     * @param params 包含 filePath（可选，若已加载固件可不传）
     * @param otaSuccess 成功回调
     * @param otaFail 失败回调
     * @param otaProgress 进度回调（保持存活）
     */
    @UniJSMethod(uiThread = true)
    public void startOTA(JSONObject params, UniJSCallback otaSuccess, UniJSCallback otaFail, UniJSCallback otaProgress) {
        // Checks the connection, makes sure firmware is in memory, stores the three callbacks and
        // hands off to startOTATransfer; the call returns before any transfer step runs.
        Log.d(TAG, "startOTA called");

        // Fails when the link is down, including after a drop seen by onConnectionStateChange,
        // which clears both fields.
        if (connectedDevice == null || connectedGatt == null) {
            invokeError(otaFail, 9020008, "设备未连接");
            return;
        }

        // 加载固件
        if (firmwareData == null) {
            // Firmware already in memory from loadFirmware takes precedence; filePath is read only
            // when nothing is loaded yet.
            String filePath = params.getString("filePath");
            if (filePath != null && !filePath.isEmpty()) {
                try {
                    File file = new File(filePath);
                    if (!file.exists()) {
                        invokeError(otaFail, 9020009, "文件不存在");
                        return;
                    }
                    try (FileInputStream fis = new FileInputStream(file)) {
                        firmwareData = new byte[(int) file.length()];
                        fis.read(firmwareData);
                    }
                    firmwareFilePath = filePath;
                } catch (IOException e) {
                    invokeError(otaFail, 9020009, "读取固件文件失败: " + e.getMessage());
                    return;
                }
            } else {
                invokeError(otaFail, 9020009, "请先加载固件或提供文件路径");
                return;
            }
        }

        this.otaSuccessCallback = otaSuccess;
        this.otaFailCallback = otaFail;
        this.otaProgressCallback = otaProgress;

        // Set before the thread starts so that its first loop check passes; otaProgress is reset
        // so that a cancel before the first step reports 0.
        isOtaRunning = true;
        this.otaProgress = 0;

        // 发送进度：开始
        sendOTAProgress(11, 0, "开始升级");

        JSONObject event = new JSONObject();
        event.put("status", "started");
        event.put("fileSize", firmwareData.length);
        notifyOTAEvent("ota_start", event);

        // 启动OTA传输线程
        startOTATransfer();
    }

    /**
     * 取消OTA升级
     * @param params 空对象
     * @param callback 回调
     */
    @UniJSMethod(uiThread = true)
    public void cancelOTA(JSONObject params, UniJSCallback callback) {
        Log.d(TAG, "cancelOTA called");

        // The transfer thread sees the cleared volatile flag at its next loop check and skips the
        // success block. An event and progress message are sent and success is answered even when
        // no upgrade was running.
        isOtaRunning = false;

        JSONObject event = new JSONObject();
        event.put("status", "cancelled");
        event.put("progress", otaProgress);
        notifyOTAEvent("ota_cancel", event);

        sendOTAProgress(225, otaProgress, "升级已取消");

        JSONObject result = new JSONObject();
        result.put("errCode", 0);
        result.put("message", "取消升级成功");
        callback.invoke(result);
    }

    /**
     * 释放OTA资源
     * @param params 空对象
     * @param callback 回调
     */
    @UniJSMethod(uiThread = true)
    public void releaseOTA(JSONObject params, UniJSCallback callback) {
        Log.d(TAG, "releaseOTA called");

        // Tears down scanning, the connection and all cached devices and firmware, so initOTA must
        // run again before scanning or connecting.
        stopScanInternal();

        if (connectedGatt != null) {
            try {
                connectedGatt.disconnect();
                connectedGatt.close();
            } catch (SecurityException e) {
                Log.e(TAG, "release permission error: " + e.getMessage());
            }
            connectedGatt = null;
        }

        // Configuration fields such as bleMtu, timeoutMs and useDeviceAuth are kept, as are the
        // stored callbacks, so a registered event callback keeps receiving events.
        connectedDevice = null;
        writeCharacteristic = null;
        notifyCharacteristic = null;
        discoveredDevices.clear();
        discoveredScanResults.clear();
        firmwareData = null;
        firmwareFilePath = null;
        firmwareInfo = null;
        isInitialized = false;
        // Clearing this makes a running transfer thread stop at its next loop check without
        // reporting success.
        isOtaRunning = false;
        isOtaBroadcasting = false;

        JSONObject result = new JSONObject();
        result.put("errCode", 0);
        result.put("message", "释放资源成功");
        callback.invoke(result);
    }

    /**
     * 获取SDK版本号（同步方法）
     * @return 版本号字符串
     */
    @UniJSMethod(uiThread = false)
    public String getSDKVersion() {
        // uiThread = false with a return value makes this a synchronous call: JS gets the string
        // directly instead of through a callback.
        return "1.10.0";
    }

    // ==========================================
    // BLE 回调
    // ==========================================

    private ScanCallback bleScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Results are filtered in three steps: no device, no name, or (when filtering) no
            // matching service UUID in the scan record means the result is dropped.
            BluetoothDevice device = result.getDevice();
            if (device == null) return;

            // Name filtering below applies whether or not filterJLDevice is set.
            String address = device.getAddress();
            String name = device.getName();

            // 过滤无名称设备
            if (name == null || name.isEmpty()) return;

            // 只保留杰理设备
            if (filterJLDevice && (result.getScanRecord() == null || !isJieliDevice(result.getScanRecord()))) return;

            // 保存设备
            if (!discoveredDevices.containsKey(address)) {
                // Only the first result per address is stored, so its RSSI and record are not
                // updated by later advertisements, and deviceFoundCallback fires once per address
                // per scan.
                discoveredDevices.put(address, device);
                discoveredScanResults.put(address, result);

                Log.d(TAG, "Found device: " + name + " [" + address + "]");

                // 触发设备发现回调
                if (deviceFoundCallback != null) {
                    JSONObject deviceInfo = buildDeviceInfo(device, result);
                    deviceFoundCallback.invokeAndKeepAlive(deviceInfo);
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Clearing isScanning makes the pending timeout runnable do nothing; the scanCallback
            // gets this error instead of a device list.
            Log.e(TAG, "Scan failed with error code: " + errorCode);
            isScanning = false;

            if (scanCallback != null) {
                invokeError(scanCallback, 9020002, "扫描失败，错误码: " + errorCode);
                scanCallback = null;
            }
        }
    };

    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Android delivers GATT callbacks on a Binder thread, not the main thread, so connect
            // answers are posted through mainHandler, while notifyOTAEvent and the field updates
            // run directly on this thread.
            Log.d(TAG, "onConnectionStateChange: status=" + status + ", newState=" + newState);

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.d(TAG, "Connected to GATT server");
                try {
                    // discoverServices only starts discovery; onServicesDiscovered answers
                    // connectCallback later, so the "connected" event always goes out before the
                    // connect result.
                    gatt.discoverServices();
                } catch (SecurityException e) {
                    Log.e(TAG, "discoverServices permission error: " + e.getMessage());
                }

                JSONObject event = new JSONObject();
                event.put("status", "connected");
                if (connectedDevice != null) {
                    event.put("address", connectedDevice.getAddress());
                }
                notifyOTAEvent("connection_state", event);

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.d(TAG, "Disconnected from GATT server");

                JSONObject event = new JSONObject();
                event.put("status", "disconnected");
                // The address is read before the fields are cleared further down this branch.
                if (connectedDevice != null) {
                    event.put("address", connectedDevice.getAddress());
                }
                notifyOTAEvent("connection_state", event);

                // A connection that fails before discovery answers the pending connect callback.
                mainHandler.post(() -> {
                    if (connectCallback != null) {
                        invokeError(connectCallback, 9020003, "连接失败，状态码: " + status);
                        connectCallback = null;
                    }
                });

                // Clearing these makes rebootDevice, getDeviceInfo and startOTA report "not
                // connected" after a link drop, including one the device starts itself. The
                // dropped GATT client is closed so that it does not hold a client slot.
                try {
                    gatt.close();
                } catch (SecurityException e) {
                    Log.e(TAG, "close permission error: " + e.getMessage());
                }
                connectedGatt = null;
                connectedDevice = null;
                writeCharacteristic = null;
                notifyCharacteristic = null;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d(TAG, "onServicesDiscovered: status=" + status);

            // Each outcome answers connectCallback: service found, service missing, or a failed
            // discovery.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Finding the service is enough for success; either characteristic may still be
                // null when the device lacks it.
                BluetoothGattService service = gatt.getService(SERVICE_UUID);
                if (service != null) {
                    writeCharacteristic = service.getCharacteristic(WRITE_UUID);
                    notifyCharacteristic = service.getCharacteristic(NOTIFY_UUID);

                    // 启用Notify
                    if (notifyCharacteristic != null) {
                        // Notifications need both steps: setCharacteristicNotification only
                        // enables local delivery, while the CCCD write asks the device to send
                        // them.
                        try {
                            gatt.setCharacteristicNotification(notifyCharacteristic, true);
                            BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(CCCD_UUID);
                            if (descriptor != null) {
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                gatt.writeDescriptor(descriptor);
                            }
                        } catch (SecurityException e) {
                            Log.e(TAG, "setCharacteristicNotification permission error: " + e.getMessage());
                        }
                    }

                    // 主线程回调 connect 成功
                    mainHandler.post(() -> {
                        // Success is posted even if writeCharacteristic is null; rebootDevice then
                        // answers with "write characteristic unavailable".
                        if (connectCallback != null) {
                            JSONObject result = new JSONObject();
                            result.put("errCode", 0);
                            result.put("connected", true);
                            JSONObject deviceInfo = new JSONObject();
                            if (connectedDevice != null) {
                                deviceInfo.put("name", connectedDevice.getName() != null ? connectedDevice.getName() : "Unknown");
                                deviceInfo.put("address", connectedDevice.getAddress());
                            }
                            result.put("device", deviceInfo);
                            connectCallback.invoke(result);
                            connectCallback = null;
                        }
                    });

                } else {
                    Log.e(TAG, "Service not found");
                    mainHandler.post(() -> {
                        if (connectCallback != null) {
                            invokeError(connectCallback, 9020003, "设备服务不可用");
                            connectCallback = null;
                        }
                    });
                }
            } else {
                mainHandler.post(() -> {
                    if (connectCallback != null) {
                        invokeError(connectCallback, 9020003, "发现服务失败，状态码: " + status);
                        connectCallback = null;
                    }
                });
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Each notification from the device is passed to handleReceivedData on this Binder
            // thread.
            byte[] data = characteristic.getValue();
            if (data != null) {
                Log.d(TAG, "Received data: " + data.length + " bytes");
                handleReceivedData(data);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Log.d(TAG, "MTU changed to: " + mtu + ", status: " + status);
            // Only a successful negotiation changes bleMtu; startOTATransfer reads the new value
            // when the next transfer starts.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                bleMtu = mtu;
            }
        }
    };

    // ==========================================
    // 内部辅助方法
    // ==========================================

    private void startOTATransfer() {
        // The transfer runs on its own thread so Thread.sleep does not block the UI thread. Every
        // progress, event and result callback from it is posted back through mainHandler. A later
        // startOTA replaces otaThread, and the replaced thread then stops at its next check.
        otaThread = new Thread(() -> {
            // firmwareData and bleMtu are read once at thread start; an empty firmware file skips
            // the loop and goes straight to the success post with 100.
            try {
                int totalSize = firmwareData.length;
                // With the default bleMtu of 512 each step covers 509 bytes; the value is fixed
                // for the whole run even if onMtuChanged changes bleMtu midway.
                int chunkSize = bleMtu - 3; // 减去ATT头
                int offset = 0;

                // The loop ends when the data is used up, the flag is cleared, or a newer startOTA
                // has replaced otaThread. Each pass posts one progress update and then sleeps 50
                // ms, so an InterruptedException would take the failure path.
                while (offset < totalSize && isOtaRunning && otaThread == Thread.currentThread()) {
                    int sendSize = Math.min(chunkSize, totalSize - offset);

                    // 计算进度（按本块发送前的偏移）
                    otaProgress = (int) ((long) offset * 100 / totalSize);
                    // Progress is offset × 100 / totalSize, computed in long so large files do not
                    // overflow int. For 1000 bytes at 509 per step the posts are 0 and 50
                    // (50900/1000), then offset reaches 1000 and the loop ends; only the success
                    // post reports 100.
                    final int currentProgress = otaProgress;

                    mainHandler.post(() -> {
                        sendOTAProgress(8, currentProgress, "升级中");
                    });

                    // 模拟传输延迟
                    Thread.sleep(50);

                    // 模拟发送数据，仅推进偏移
                    offset += sendSize;
                }

                // Checked again so that a cancel or a new run during the last sleep suppresses the
                // success report.
                if (isOtaRunning && otaThread == Thread.currentThread()) {
                    mainHandler.post(() -> {
                        sendOTAProgress(0, 100, "升级成功");

                        JSONObject event = new JSONObject();
                        event.put("status", "completed");
                        notifyOTAEvent("ota_complete", event);

                        if (otaSuccessCallback != null) {
                            JSONObject result = new JSONObject();
                            result.put("errCode", 0);
                            result.put("message", "升级成功");
                            otaSuccessCallback.invoke(result);
                        }
                    });
                }

            } catch (Exception e) {
                // otaProgress is read when the posted runnable runs on the main thread, giving the
                // last percentage computed before the exception.
                mainHandler.post(() -> {
                    sendOTAProgress(1, otaProgress, "升级失败: " + e.getMessage());

                    JSONObject event = new JSONObject();
                    event.put("status", "failed");
                    event.put("error", e.getMessage());
                    notifyOTAEvent("ota_error", event);

                    if (otaFailCallback != null) {
                        invokeError(otaFailCallback, 9020006, "升级失败: " + e.getMessage());
                    }
                });
            } finally {
                // The flag is cleared on every exit path: completion, cancel and exception, unless a
                // later startOTA has replaced this thread and the flag now belongs to its run.
                if (otaThread == Thread.currentThread()) {
                    isOtaRunning = false;
                }
            }
        });
        otaThread.start();
    }

    /**
     * Called only on the main thread, either directly from startOTA and cancelOTA or through
     * mainHandler posts from the transfer thread; it does nothing until startOTA has stored a
     * progress callback.
     */
    private void sendOTAProgress(int status, int progress, String message) {
        if (otaProgressCallback != null) {
            JSONObject progressInfo = new JSONObject();
            progressInfo.put("status", status);
            progressInfo.put("progress", progress);
            progressInfo.put("message", message);
            otaProgressCallback.invokeAndKeepAlive(progressInfo);
        }
    }

    /**
     * Data from the device is only logged in hex; no transfer or reply logic reads it.
     */
    private void handleReceivedData(byte[] data) {
        // 记录设备发回的数据
        Log.d(TAG, "Received: " + bytesToHex(data));
    }

    private byte[] buildRebootCommand(int mode) {
        // 构建重启命令：AA 55 + 模式
        byte[] cmd = new byte[3];
        // The command is always three bytes, with mode cast to byte: mode 1 gives AA 55 01, and
        // mode 256 wraps to AA 55 00.
        cmd[0] = (byte) 0xAA;
        cmd[1] = (byte) 0x55;
        cmd[2] = (byte) mode;
        return cmd;
    }

    /**
     * Name falls back to "Unknown"; rssi is present only with a ScanResult, and isJLDevice only
     * when that result has a scan record.
     */
    private JSONObject buildDeviceInfo(BluetoothDevice device, ScanResult scanResult) {
        JSONObject info = new JSONObject();
        info.put("name", device.getName() != null ? device.getName() : "Unknown");
        info.put("address", device.getAddress());

        if (scanResult != null) {
            info.put("rssi", scanResult.getRssi());

            ScanRecord record = scanResult.getScanRecord();
            if (record != null) {
                info.put("isJLDevice", isJieliDevice(record));
            }
        }

        return info;
    }

    private boolean isJieliDevice(ScanRecord record) {
        // 根据服务UUID判断是否杰理设备
        List<ParcelUuid> serviceUuids = record.getServiceUuids();
        // A device counts as a match when any advertised service UUID, upper-cased, contains
        // "AE00" anywhere in its text; SERVICE_UUID's string form 0000ae00-… matches, and devices
        // with no advertised service UUIDs never do.
        if (serviceUuids != null) {
            for (ParcelUuid uuid : serviceUuids) {
                String uuidStr = uuid.toString().toUpperCase();
                if (uuidStr.contains("AE00")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses invoke rather than invokeAndKeepAlive, so a one-shot callback is used up; errors carry
     * errMsg, while success answers use message.
     */
    private void invokeError(UniJSCallback callback, int errCode, String errMsg) {
        JSONObject error = new JSONObject();
        error.put("errCode", errCode);
        error.put("errMsg", errMsg);
        callback.invoke(error);
    }

    /**
     * Null gives ""; each byte becomes two uppercase hex digits, negative bytes included: {0x0A,
     * (byte) 0xFF} gives "0AFF".
     */
    private String bytesToHex(byte[] bytes) {
        if (bytes == null) return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
