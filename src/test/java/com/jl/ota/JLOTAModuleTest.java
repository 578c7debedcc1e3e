/*
 * Checks JLOTAModule's jobs that need no device at the other end of a link: the Bluetooth check in
 * initOTA, loading firmware and reading its info, event registration seen through the broadcast
 * calls, releaseOTA and the SDK version. These jobs answer before the call returns, so each test
 * asserts right after the call without running the main looper. Its params helper builds the JSON
 * arguments for BleJobsTest too.
 */
package com.jl.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The jobs that need no device at the other end of the link. */
@RunWith(RobolectricTestRunner.class)
public class JLOTAModuleTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private JLOTAModule module;

    @Before
    public void attach() {
        module = new JLOTAModule();
        module.mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Takes keys and values in turn, so params() gives an empty object. An odd count throws
     * ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
     */
    static JSONObject params(Object... keysAndValues) {
        JSONObject params = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return params;
    }

    @Test
    public void initOTA_answersOkWithBluetoothOn_and9020010WithItOff() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        PageCallback off = new PageCallback();
        module.initOTA(params(), off);
        assertEquals(9020010, off.lastErrCode());

        shadowOf(adapter).setEnabled(true);
        PageCallback on = new PageCallback();
        module.initOTA(params(), on);
        assertEquals(0, on.lastErrCode());
    }

    @Test
    public void loadFirmware_refusesEmptyAndMissingPaths_thenLoadsTheFile() throws Exception {
        PageCallback empty = new PageCallback();
        module.loadFirmware(params("filePath", ""), empty);
        assertEquals(9020009, empty.lastErrCode());

        PageCallback missing = new PageCallback();
        module.loadFirmware(params("filePath", new File(folder.getRoot(), "none.ufw").getPath()), missing);
        // A path to a file that does not exist is refused with the same 9020009 as an empty path.
        assertEquals(9020009, missing.lastErrCode());

        File firmware = folder.newFile("update.ufw");
        Files.write(firmware.toPath(), new byte[300]);
        PageCallback loaded = new PageCallback();
        module.loadFirmware(params("filePath", firmware.getPath()), loaded);
        assertEquals(0, loaded.lastErrCode());
        // fileSize is the file's length in bytes.
        assertEquals(300, loaded.last().getIntValue("fileSize"));
    }

    @Test
    public void getFirmwareInfo_needsALoadedImage_andGivesVersionOnlyAbove256Bytes() throws Exception {
        PageCallback before = new PageCallback();
        // Before any firmware is loaded, 9020009.
        module.getFirmwareInfo(params(), before);
        assertEquals(9020009, before.lastErrCode());

        File small = folder.newFile("small.ufw");
        Files.write(small.toPath(), new byte[256]);
        module.loadFirmware(params("filePath", small.getPath()), new PageCallback());
        PageCallback smallInfo = new PageCallback();
        module.getFirmwareInfo(params(), smallInfo);
        assertEquals(256, smallInfo.last().getIntValue("fileSize"));
        // At exactly 256 bytes the answer has a fileSize but no version key.
        assertFalse(smallInfo.last().containsKey("version"));

        File large = folder.newFile("large.ufw");
        Files.write(large.toPath(), new byte[257]);
        // A second load replaces the first, so the info below is for the 257-byte file.
        module.loadFirmware(params("filePath", large.getPath()), new PageCallback());
        PageCallback largeInfo = new PageCallback();
        module.getFirmwareInfo(params(), largeInfo);
        assertEquals(large.getPath(), largeInfo.last().getString("filePath"));
        // One byte over 256 brings in version "1.0.0" and type "OTA", although every byte of the
        // file is zero.
        assertEquals("1.0.0", largeInfo.last().getString("version"));
        assertEquals("OTA", largeInfo.last().getString("type"));
    }

    @Test
    public void registerOTAEvent_receivesTheBroadcastEvents() {
        PageCallback events = new PageCallback();
        module.registerOTAEvent(params(), events);
        // Registering is itself the first answer, which is why three answers are counted below.
        assertEquals("registered", events.last().getString("event"));

        PageCallback start = new PageCallback();
        module.startOTABroadcast(params(), start);
        assertEquals(0, start.lastErrCode());
        assertEquals("ota_broadcast_start", events.last().getString("event"));
        assertEquals("broadcasting", events.last().getJSONObject("data").getString("status"));

        PageCallback stop = new PageCallback();
        module.stopOTABroadcast(params(), stop);
        assertEquals(0, stop.lastErrCode());
        assertEquals("ota_broadcast_stop", events.last().getString("event"));
        assertEquals("stopped", events.last().getJSONObject("data").getString("status"));
        assertEquals(3, events.answers.size());
    }

    @Test
    public void releaseOTA_refusesScanAndConnectUntilInitOTA() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        module.initOTA(params(), new PageCallback());
        PageCallback released = new PageCallback();
        module.releaseOTA(params(), released);
        assertEquals(0, released.lastErrCode());

        PageCallback scan = new PageCallback();
        module.scanStart(params("timeout", 1000), scan, new PageCallback());
        // After releaseOTA, scanning and connecting get 9020001, as they do before any initOTA.
        assertEquals(9020001, scan.lastErrCode());
        PageCallback connect = new PageCallback();
        module.connectDevice(params("address", "00:11:22:33:44:55"), connect);
        assertEquals(9020001, connect.lastErrCode());

        module.initOTA(params(), new PageCallback());
        PageCallback again = new PageCallback();
        module.scanStart(params("timeout", 1000), again, new PageCallback());
        // No answer means the new scan was accepted and is running, since a scan answers only at
        // its timeout or on a refusal.
        assertTrue(again.answers.isEmpty());
    }

    @Test
    public void getSDKVersion_answersSynchronously() {
        // The value is returned by the call itself, with no callback.
        assertEquals("1.10.0", module.getSDKVersion());
    }
}
