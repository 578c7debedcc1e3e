package com.jl.ota;

import static com.jl.ota.JLOTAModuleTest.params;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.jl.ota.device.JLDeviceStandIn;

import io.dcloud.feature.uniapp.UniSDKInstance;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The jobs that run over the BLE link, against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BleJobsTest {
    private static final String JL_ADDRESS = "C0:11:22:33:44:01";
    private static final String OTHER_ADDRESS = "C0:11:22:33:44:02";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private JLOTAModule module;
    /**
     * Advertises AE00 with company 0x05D6, data 0A FF and tx power -4, so over GATT it offers the
     * OTA service.
     */
    private JLDeviceStandIn jlDevice;
    /**
     * Does not advertise AE00, so over GATT it offers only a device information service, and
     * connectDevice refuses it.
     */
    private JLDeviceStandIn otherDevice;

    @Before
    public void attach() {
        jlDevice = new JLDeviceStandIn(JL_ADDRESS, "JL_OTA", List.of(JLDeviceStandIn.OTA_SERVICE),
                0x05D6, new byte[] {0x0A, (byte) 0xFF}, -4);
        otherDevice = new JLDeviceStandIn(OTHER_ADDRESS, "Band", List.of(JLDeviceStandIn.uuid16(0x180D)),
                0x004C, new byte[] {0x01}, 0);
        module = new JLOTAModule();
        module.mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
    }

    private void init(JSONObject config) {
        PageCallback init = new PageCallback();
        module.initOTA(params("config", config), init);
        // Asserted here so that a later refusal in a test cannot come from an initOTA that failed
        // unnoticed.
        assertEquals(0, init.lastErrCode());
    }

    private static void runMainLooper(Duration duration) {
        // idleFor moves the main looper's clock forward and runs every task that falls due; with
        // Duration.ZERO it runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Scans for one second while both devices advertise; answers the list at timeout. */
    private PageCallback scan(boolean filterJLDevice, PageCallback found) {
        PageCallback scan = new PageCallback();
        // The scan must be running before the devices advertise, because advertise reaches only
        // scans that are running at that moment.
        module.scanStart(params("timeout", 1000, "filterJLDevice", filterJLDevice), scan, found);
        jlDevice.advertise(-50);
        otherDevice.advertise(-70);
        // Exactly the 1000 ms timeout, so the timeout task falls due and the scan answers its list
        // within this call.
        runMainLooper(Duration.ofMillis(1000));
        return scan;
    }

    private PageCallback connect(String address) {
        PageCallback connect = new PageCallback();
        module.connectDevice(params("address", address), connect);
        runMainLooper(Duration.ZERO);
        return connect;
    }

    @Test
    public void scanStart_reportsEachDeviceFound_andTheListAtTimeout() {
        init(params());
        PageCallback found = new PageCallback();
        PageCallback scan = scan(false, found);

        // One found answer per advertisement, in the order advertise was called, each with the
        // rssi passed to advertise.
        assertEquals(2, found.answers.size());
        assertEquals("JL_OTA", found.answers.get(0).getString("name"));
        assertEquals(-50, found.answers.get(0).getIntValue("rssi"));
        assertTrue(found.answers.get(0).getBooleanValue("isJLDevice"));
        assertFalse(found.answers.get(1).getBooleanValue("isJLDevice"));
        assertEquals(0, scan.lastErrCode());
        // Each device appears once in the list, although each advertised during the scan.
        assertEquals(2, scan.last().getJSONArray("devices").size());
    }

    @Test
    public void scanStart_withFilterJLDevice_keepsOnlyJLDevices() {
        init(params());
        PageCallback found = new PageCallback();
        PageCallback scan = scan(true, found);

        // The filter drops the device without AE00 and company 0x05D6 before it is reported, not
        // only from the final list.
        assertEquals(1, found.answers.size());
        assertEquals(JL_ADDRESS, found.last().getString("address"));
        assertEquals(1, scan.last().getJSONArray("devices").size());
        assertEquals(JL_ADDRESS, scan.last().getJSONArray("devices").getJSONObject(0).getString("address"));
    }

    @Test
    public void scanStart_isRefusedBeforeInitOTA_andDuringAScan() {
        PageCallback early = new PageCallback();
        module.scanStart(params("timeout", 1000), early, new PageCallback());
        // 9020001: the module refuses scanning until initOTA has succeeded.
        assertEquals(9020001, early.lastErrCode());

        init(params());
        PageCallback first = new PageCallback();
        module.scanStart(params("timeout", 1000), first, new PageCallback());
        PageCallback second = new PageCallback();
        module.scanStart(params("timeout", 1000), second, new PageCallback());
        // 9020002 while a scan runs; the first scan is untouched and, as its list comes only at
        // timeout, still has no answer.
        assertEquals(9020002, second.lastErrCode());
        assertTrue(first.answers.isEmpty());
    }

    @Test
    public void scanStop_endsTheScanWithoutAList() {
        init(params());
        PageCallback scan = new PageCallback();
        PageCallback found = new PageCallback();
        module.scanStart(params("timeout", 1000), scan, found);
        PageCallback stop = new PageCallback();
        // Stopping answers at once; the checks below show that neither the found callback nor the
        // timeout list answers afterwards.
        module.scanStop(params(), stop);
        assertEquals(0, stop.lastErrCode());

        jlDevice.advertise(-50);
        runMainLooper(Duration.ofMillis(1000));
        assertTrue(found.answers.isEmpty());
        assertTrue(scan.answers.isEmpty());
    }

    @Test
    public void parseScanRecord_readsTheAdvertisement_andRefusesAnUnknownAddress() {
        init(params());
        // parseScanRecord answers from advertisements seen by a scan, so the test scans first.
        scan(false, new PageCallback());

        PageCallback record = new PageCallback();
        module.parseScanRecord(params("address", JL_ADDRESS), record);
        JSONObject answer = record.last();
        assertEquals(0, answer.getIntValue("errCode"));
        assertEquals("JL_OTA", answer.getString("deviceName"));
        assertEquals(-4, answer.getIntValue("txPowerLevel"));
        assertEquals(Collections.singletonList(JLDeviceStandIn.OTA_SERVICE.toString()), answer.getJSONArray("serviceUuids"));
        // Manufacturer data is keyed by the company id in decimal, here 0x05D6 = "1494", and its
        // bytes are given as upper-case hex, {0x0A, 0xFF} giving "0AFF".
        assertEquals("0AFF", answer.getJSONObject("manufacturerData").getString(String.valueOf(0x05D6)));
        assertTrue(answer.getBooleanValue("isJLDevice"));

        PageCallback unknown = new PageCallback();
        module.parseScanRecord(params("address", "C0:11:22:33:44:99"), unknown);
        // An address that no scan reported, or an empty one, gives 9020002.
        assertEquals(9020002, unknown.lastErrCode());
        PageCallback empty = new PageCallback();
        module.parseScanRecord(params("address", ""), empty);
        assertEquals(9020002, empty.lastErrCode());
    }

    @Test
    public void connectDevice_answersWithTheDevice_andDisconnectDeviceEndsTheLink() {
        init(params());
        PageCallback events = new PageCallback();
        // The event callback is kept alive, so each link change below arrives as one more answer
        // whose data carries a status.
        module.registerOTAEvent(params(), events);

        PageCallback connect = connect(JL_ADDRESS);
        assertEquals(0, connect.lastErrCode());
        assertTrue(connect.last().getBooleanValue("connected"));
        assertEquals("JL_OTA", connect.last().getJSONObject("device").getString("name"));
        assertEquals(JL_ADDRESS, connect.last().getJSONObject("device").getString("address"));
        assertEquals("connected", events.last().getJSONObject("data").getString("status"));

        PageCallback disconnect = new PageCallback();
        module.disconnectDevice(params(), disconnect);
        assertEquals(0, disconnect.lastErrCode());
        assertEquals("disconnected", events.last().getJSONObject("data").getString("status"));
        PageCallback info = new PageCallback();
        module.getDeviceInfo(params(), info);
        // Once disconnected, the module answers 9020008 (not connected) to jobs that need the
        // link.
        assertEquals(9020008, info.lastErrCode());
    }

    @Test
    public void connectDevice_answersALinkThatFails_andClosesEveryLinkThatDrops() {
        init(params());
        connect(JL_ADDRESS);
        // The up link drops with status 8; running the looper delivers that drop to the module.
        jlDevice.leaveRange();
        runMainLooper(Duration.ZERO);

        assertEquals(9020003, connect(JL_ADDRESS).lastErrCode());
        List<BluetoothGatt> links = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(JL_ADDRESS)).getBluetoothGatts();
        // The shadow keeps every GATT client opened for the address: the one that dropped and the
        // one that failed. Both must be closed by the module.
        assertEquals(2, links.size());
        for (BluetoothGatt link : links) assertTrue(shadowOf(link).isClosed());
    }

    @Test
    public void connectDevice_isRefusedWithoutAnAddressOrTheOTAService() {
        init(params());
        PageCallback empty = new PageCallback();
        module.connectDevice(params("address", ""), empty);
        // An empty address fails with 9020003 at once, without a GATT client.
        assertEquals(9020003, empty.lastErrCode());

        // The link comes up, but discovery finds no AE00 service, so the module answers 9020003.
        assertEquals(9020003, connect(OTHER_ADDRESS).lastErrCode());
    }

    @Test
    public void getDeviceInfo_answersTheMtuThatInitOTAConfigured() {
        // getDeviceInfo answers the bleMtu that initOTA was given, here 185, not a value read from
        // the device.
        init(params("bleMtu", 185));
        connect(JL_ADDRESS);
        PageCallback info = new PageCallback();
        module.getDeviceInfo(params(), info);
        assertEquals(0, info.lastErrCode());
        assertEquals("JL_OTA", info.last().getString("name"));
        assertEquals(185, info.last().getIntValue("mtu"));
        assertTrue(info.last().getBooleanValue("connected"));
    }

    @Test
    public void rebootDevice_writesAA55ModeToAE01_onlyWhenConnected() {
        init(params());
        PageCallback before = new PageCallback();
        module.rebootDevice(params("mode", 1), before);
        // Refused with 9020008 before any link exists, so nothing is written.
        assertEquals(9020008, before.lastErrCode());

        connect(JL_ADDRESS);
        PageCallback reboot = new PageCallback();
        module.rebootDevice(params("mode", 1), reboot);
        assertEquals(0, reboot.lastErrCode());
        assertEquals(1, reboot.last().getIntValue("mode"));
        // The module writes AA 55 and then the mode byte to the write characteristic; writtenTo
        // gives the last write only.
        assertArrayEquals(new byte[] {(byte) 0xAA, 0x55, 0x01}, jlDevice.writtenTo(JLDeviceStandIn.WRITE_CHARACTERISTIC));
    }

    private File firmware(int size) throws Exception {
        // The file name is fixed, so each test can make one firmware only: TemporaryFolder.newFile
        // throws if the file exists.
        File file = folder.newFile("update.ufw");
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    /** Runs the main looper, as the host's main thread does, until the callback has an answer. */
    private static void runUntilAnswered(PageCallback callback, int millis) throws InterruptedException {
        // At most millis / 10 rounds, for example 500 rounds for 5000 ms. The sleep gives the
        // transfer real time, and a zero idle runs what it posted. The loop returns quietly if no
        // answer ever comes.
        for (int i = 0; i < millis / 10 && callback.answers.isEmpty(); i++) {
            Thread.sleep(10);
            runMainLooper(Duration.ZERO);
        }
    }

    @Test
    public void startOTA_reportsProgressUpTo100_thenSuccess() throws Exception {
        init(params()); // no bleMtu: 512
        connect(JL_ADDRESS);
        PageCallback success = new PageCallback();
        PageCallback fail = new PageCallback();
        PageCallback progress = new PageCallback();
        module.startOTA(params("filePath", firmware(1500).getPath()), success, fail, progress);
        runUntilAnswered(success, 5000);

        assertEquals(0, success.lastErrCode());
        assertTrue(fail.answers.isEmpty());
        // 1500 bytes in 509-byte chunks: start, 0, 33, 67, then 100.
        int[] expected = {0, 0, 33, 67, 100};
        // The start answer is followed by one answer per chunk with the percentage sent before
        // that chunk, truncated: 509 * 100 / 1500 = 33.9 gives 33, and 1018 * 100 / 1500 = 67.9
        // gives 67.
        assertEquals(expected.length, progress.answers.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], progress.answers.get(i).getIntValue("progress"));
        }
        assertEquals(0, progress.last().getIntValue("status"));
    }

    @Test
    public void startOTA_isRefusedWhenNotConnected_orWithoutFirmware() {
        init(params());
        PageCallback notConnected = new PageCallback();
        // The link is checked before the firmware, so a call without a filePath still gets 9020008
        // while unconnected.
        module.startOTA(params(), new PageCallback(), notConnected, new PageCallback());
        assertEquals(9020008, notConnected.lastErrCode());

        connect(JL_ADDRESS);
        PageCallback noFirmware = new PageCallback();
        // Once connected, a missing filePath gives 9020009.
        module.startOTA(params(), new PageCallback(), noFirmware, new PageCallback());
        assertEquals(9020009, noFirmware.lastErrCode());
    }

    @Test
    public void cancelOTA_stopsTheTransferWithoutSuccess() throws Exception {
        // An MTU of 23 gives 20-byte chunks, so 2000 bytes take 100 chunks and 1% is one chunk.
        init(params("bleMtu", 23));
        connect(JL_ADDRESS);
        PageCallback success = new PageCallback();
        PageCallback progress = new PageCallback();
        module.startOTA(params("filePath", firmware(2000).getPath()), success, new PageCallback(), progress);

        PageCallback cancel = new PageCallback();
        // Cancelled before the looper has run, so no chunk has been sent yet; the progress
        // callback gets status 225 within this call.
        module.cancelOTA(params(), cancel);
        assertEquals(0, cancel.lastErrCode());
        assertEquals(225, progress.last().getIntValue("status"));
        // Uncancelled, 20-byte chunks every 50 ms would pass 1% within these 300 ms.
        runUntilAnswered(success, 300);
        assertTrue(success.answers.isEmpty());
        // Every progress answer, the start and the cancel included, reports 0%, so no chunk went
        // out after the cancel.
        for (JSONObject answer : progress.answers) assertEquals(0, answer.getIntValue("progress"));
    }
}
