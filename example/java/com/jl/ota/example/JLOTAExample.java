// The start: does the uni-app host's part for JLOTAModule under Robolectric. It attaches the module
// to a page instance, calls its methods in the order a page would and prints every answer as the
// page receives it. Devices that advertise are device stand-ins; it connects to the first.
//
//   mvn test -Dtest=JLOTAExample -Dfirmware=<file> -Ddevices=<address>=<name>[,<address>=<name>...]
package com.jl.ota.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.jl.ota.JLOTAModule;
import com.jl.ota.device.JLDeviceStandIn;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JLOTAExample {

    /** A page's callback: prints what it receives. */
    static final class Page implements UniJSCallback {
        /**
         * Prefixed to every printed line, so the output shows which call each answer belongs to.
         */
        private final String name;
        /**
         * Set only by invoke and not by invokeAndKeepAlive, so the waits below end on a call's
         * final answer, not on progress or events.
         */
        boolean answered;

        Page(String name) {
            this.name = name;
        }

        @Override
        public void invoke(Object data) {
            answered = true;
            System.out.println(name + ": " + data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            System.out.println(name + " (keep-alive): " + data);
        }
    }

    /** Runs the main looper as the host's main thread does, until the page has its answer. */
    private static void runMainLooperUntil(Page page) throws InterruptedException {
        // At most 6000 rounds of 10 ms, about a minute. If no answer comes, the loop simply ends
        // and the run goes on.
        for (int i = 0; i < 6000 && !page.answered; i++) {
            // Moves the main looper's clock 10 ms and runs the tasks that fall due, such as a scan
            // timeout or a posted link change.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Real time passes too, so work that does not run on the main looper can move on.
            Thread.sleep(10);
        }
    }

    private static JSONObject params(String key, Object value) {
        JSONObject params = new JSONObject();
        // A null key gives an empty object, for methods that take no arguments.
        if (key != null) params.put(key, value);
        return params;
    }

    @Test
    public void run() throws Exception {
        // Without the property the path is empty, which loadFirmware refuses with 9020009.
        String firmware = System.getProperty("firmware", "");
        List<JLDeviceStandIn> devices = new ArrayList<>();
        String first = "";
        // An unset property gives one empty entry, which the next line skips.
        for (String device : System.getProperty("devices", "").split(",")) {
            if (device.isEmpty()) continue;
            // The limit of 2 keeps any '=' after the first in the name; an entry with no '='
            // throws ArrayIndexOutOfBoundsException on the next lines.
            String[] addressAndName = device.split("=", 2);
            // The first listed device is the one parsed and connected; with no devices the address
            // stays empty.
            if (first.isEmpty()) first = addressAndName[0];
            // Every device advertises AE00 with company 0x05D6, the same kind of advertisement as
            // the JL device in BleJobsTest.
            devices.add(new JLDeviceStandIn(addressAndName[0], addressAndName[1], List.of(JLDeviceStandIn.OTA_SERVICE),
                    0x05D6, new byte[] {0x01, 0x02}, 0));
        }

        JLOTAModule module = new JLOTAModule();
        // The host sets this when it creates a module; the Robolectric application serves as the
        // page's context.
        module.mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());

        JSONObject config = new JSONObject();
        config.put("bleMtu", 512);
        config.put("timeoutMs", 3000);
        config.put("useDeviceAuth", false);
        config.put("communicationType", "BLE");
        // These calls answer before they return, so no looper run is needed between them.
        module.initOTA(params("config", config), new Page("initOTA"));
        module.registerOTAEvent(params(null, null), new Page("registerOTAEvent"));
        module.loadFirmware(params("filePath", firmware), new Page("loadFirmware"));
        module.getFirmwareInfo(params(null, null), new Page("getFirmwareInfo"));
        module.startOTABroadcast(params(null, null), new Page("startOTABroadcast"));
        module.stopOTABroadcast(params(null, null), new Page("stopOTABroadcast"));

        Page scan = new Page("scanStart");
        JSONObject scanParams = params("timeout", 1000);
        scanParams.put("filterJLDevice", true);
        module.scanStart(scanParams, scan, new Page("scanStart device found"));
        // Advertising after scanStart matters, since advertise reaches only scans already running.
        for (JLDeviceStandIn device : devices) device.advertise(-60);
        // The scan answers its list when the clock passes its 1000 ms timeout.
        runMainLooperUntil(scan);

        module.parseScanRecord(params("address", first), new Page("parseScanRecord"));
        Page connect = new Page("connectDevice");
        module.connectDevice(params("address", first), connect);
        runMainLooperUntil(connect);
        module.getDeviceInfo(params(null, null), new Page("getDeviceInfo"));
        module.rebootDevice(params("mode", 1), new Page("rebootDevice"));

        Page success = new Page("startOTA success");
        module.startOTA(params("filePath", firmware), success, new Page("startOTA fail"), new Page("startOTA progress"));
        // Only success ends this wait; after a failure it runs to its full limit.
        runMainLooperUntil(success);

        System.out.println("getSDKVersion: " + module.getSDKVersion());
        module.disconnectDevice(params(null, null), new Page("disconnectDevice"));
        module.releaseOTA(params(null, null), new Page("releaseOTA"));
        // Runs what is still posted, such as the link change from disconnecting, so its answers
        // print before the run ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
