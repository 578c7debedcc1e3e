// Stand-in for a JL device at the other end of the BLE link, built on Robolectric's Bluetooth
// shadows: it advertises to the running scans, accepts a GATT connection, offers its services on
// discovery and keeps the bytes written to its characteristics.
package com.jl.ota.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public final class JLDeviceStandIn {
    public static final UUID OTA_SERVICE = uuid16(0xAE00);
    public static final UUID WRITE_CHARACTERISTIC = uuid16(0xAE01);
    public static final UUID NOTIFY_CHARACTERISTIC = uuid16(0xAE02);
    private static final UUID CCCD = uuid16(0x2902);
    private static final UUID DEVICE_INFORMATION_SERVICE = uuid16(0x180A);

    private final BluetoothDevice device;
    private final List<UUID> serviceUuids;
    private final ScanRecord scanRecord;
    private final Map<UUID, byte[]> written = new HashMap<>();
    private boolean inRange = true;

    /**
     * Switches Bluetooth on and makes a device that advertises its name, 16-bit service UUIDs,
     * manufacturer data under companyId and tx power. Over GATT it offers the OTA service (AE01
     * write, AE02 notify) when it advertises AE00, and else only a device information service.
     */
    public JLDeviceStandIn(String address, String name, List<UUID> serviceUuids,
                           int companyId, byte[] manufacturerData, int txPower) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        this.device = adapter.getRemoteDevice(address);
        this.serviceUuids = serviceUuids;
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        this.scanRecord = ScanRecord.parseFromBytes(advertisement(name, serviceUuids, companyId, manufacturerData, txPower));
    }

    /** Sends one advertisement to every running scan, as the Bluetooth stack would. */
    public void advertise(int rssi) {
        ScanResult result = new ScanResult(device, scanRecord, rssi, SystemClock.elapsedRealtimeNanos());
        // Every running scan gets the result, with CALLBACK_TYPE_ALL_MATCHES, whatever filters or
        // settings it was started with; the Android stack delivers only results that match a
        // scan's filters.
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Leaves radio range: a link that is up drops with status 8 (link timeout), and a link that
     *  is asked for fails with status 133, as the stack reports them. */
    public void leaveRange() {
        inRange = false;
        shadowOf(device).simulateGattConnectionChange(8, BluetoothProfile.STATE_DISCONNECTED);
    }

    /** The last bytes written to the given characteristic, or null. */
    public byte[] writtenTo(UUID characteristic) {
        return written.get(characteristic);
    }

    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt link = shadowOf(gatt);
        link.setGattCallback(new Recorder(link, link.getGattCallback()));
        if (!inRange) {
            link.getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            return;
        }
        if (serviceUuids.contains(OTA_SERVICE)) {
            BluetoothGattService service = new BluetoothGattService(OTA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(WRITE_CHARACTERISTIC,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY_CHARACTERISTIC,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notify);
            link.addDiscoverableService(service);
            link.allowCharacteristicNotification(notify);
        } else {
            link.addDiscoverableService(new BluetoothGattService(DEVICE_INFORMATION_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY));
        }
        link.notifyConnection(device.getAddress());
    }

    /** Passes every event on to the app's callback and keeps what the app wrote. */
    private final class Recorder extends BluetoothGattCallback {
        private final ShadowBluetoothGatt link;
        private final BluetoothGattCallback app;

        Recorder(ShadowBluetoothGatt link, BluetoothGattCallback app) {
            this.link = link;
            this.app = app;
        }

        /** As the stack does, a change of link state reaches the app after the call that made it,
         *  and not at all once the app has closed its GATT client. */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!link.isClosed()) app.onConnectionStateChange(gatt, status, newState);
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            written.put(characteristic.getUuid(), characteristic.getValue().clone());
            app.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            written.put(descriptor.getUuid(), descriptor.getValue().clone());
            app.onDescriptorWrite(gatt, descriptor, status);
        }
    }

    /**
     * The length is not checked, while a legacy advertisement holds at most 31 bytes; a long name
     * or long data still parses here.
     */
    private static byte[] advertisement(String name, List<UUID> serviceUuids, int companyId, byte[] manufacturerData, int txPower) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        field(out, 0x01, new byte[] {0x06});
        ByteArrayOutputStream uuids = new ByteArrayOutputStream();
        for (UUID uuid : serviceUuids) {
            // Only the 16-bit part of each UUID is advertised, in a 16-bit list, even for a UUID
            // outside the Bluetooth base range, which a real device would advertise in a 128-bit
            // list.
            int short16 = (int) (uuid.getMostSignificantBits() >>> 32) & 0xFFFF;
            uuids.write(short16 & 0xFF);
            uuids.write(short16 >> 8);
        }
        if (uuids.size() > 0) field(out, 0x03, uuids.toByteArray());
        field(out, 0x09, name.getBytes(StandardCharsets.UTF_8));
        field(out, 0x0A, new byte[] {(byte) txPower});
        byte[] manufacturer = new byte[manufacturerData.length + 2];
        manufacturer[0] = (byte) companyId;
        manufacturer[1] = (byte) (companyId >> 8);
        System.arraycopy(manufacturerData, 0, manufacturer, 2, manufacturerData.length);
        field(out, 0xFF, manufacturer);
        return out.toByteArray();
    }

    private static void field(ByteArrayOutputStream out, int type, byte[] data) {
        out.write(data.length + 1);
        out.write(type);
        out.write(data, 0, data.length);
    }

    public static UUID uuid16(int uuid) {
        return new UUID(((long) uuid << 32) | 0x1000L, 0x800000805F9B34FBL);
    }
}
