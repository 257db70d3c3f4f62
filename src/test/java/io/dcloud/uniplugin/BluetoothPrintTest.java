/*
 * Drives the BluetoothPrint module under Robolectric against StandInDevice printers. It checks the
 * events the module sends back through Host.Events and the bytes each printer receives. Each test
 * starts with a device list holding only a classic printer and adds a BLE printer where it needs
 * one. init has already run, so its permission request is pending. Calls answer later on the main
 * thread, so each assertion first waits on the callback queue, which idles the main looper while
 * it waits.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSONObject;
import com.inuker.bluetooth.library.StandInDevice;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.model.BleGattService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPrintTest {
    /**
     * No device is registered under this address, so a connect or print to it finds no printer.
     */
    private static final String CLASSIC = "00:11:22:33:44:55";
    private static final String SILENT = "AA:BB:CC:DD:EE:FF";

    private final Host host = new Host();
    /**
     * JUnit runs field initialisers once per test, so each test gets a fresh module bound to a
     * fresh Activity.
     */
    private final BluetoothPrint module = host.load(new BluetoothPrint());
    /**
     * init reports each permission answer on its own callback, so its events are kept apart from
     * those of later calls.
     */
    private final Host.Events init = new Host.Events("init");
    private final Host.Events events = new Host.Events("call");

    @Before
    public void setUp() {
        // DEVICES is static and shared by every test, so it is cleared before each one.
        StandInDevice.DEVICES.clear();
        StandInDevice.DEVICES.add(new StandInDevice("Classic Printer", CLASSIC, false, new byte[0],
                new BleGattProfile(new ArrayList<BleGattService>())));
        // Running init here makes the module issue its location permission request, which the
        // first test reads back.
        module.init(new JSONObject(), init);
    }

    /**
     * bytes is the comma-separated list of byte values that print sends. It is null for calls that
     * do not print.
     */
    private JSONObject options(String address, String bytes) {
        JSONObject options = new JSONObject();
        options.put("address", address);
        options.put("bytes", bytes);
        return options;
    }

    @Test
    public void initAsksForLocationAndReportsTheAnswer() throws Exception {
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        assertEquals(10000, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);
        // Each answer is a fresh onRequestPermissionsResult call with the last request's code, and
        // each gives exactly one event.
        host.answerPermissions(module, PackageManager.PERMISSION_GRANTED);
        assertEquals("USER_PERMISSION_GRANTED", init.nextEvent());
        host.answerPermissions(module, PackageManager.PERMISSION_DENIED);
        assertEquals("USER_PERMISSION_DENIED", init.nextEvent());
    }

    @Test
    public void scanReportsEachStepsDevicesThenStops() throws Exception {
        StandInDevice.DEVICES.add(Host.blePrinter(Host.WRITE));
        module.scan(new JSONObject(), events);
        List<String> found = new ArrayList<>();
        // Scan events carry an address up to the first event that lacks one, which marks the end
        // of the found devices.
        for (JSONObject event = events.next(); event.containsKey("address"); event = events.next()) {
            found.add(event.getString("event") + " " + event.getString("name") + " " + event.getString("address"));
        }
        String le = "ACTION_BLE_FOUNDED BLE Printer " + Host.BLE_ADDRESS;
        // The expected order shows five search steps: BLE, BLE, BLE, classic, BLE. At each step
        // the stub reports the one registered device of the matching kind.
        assertEquals(Arrays.asList(le, le, le, "ACTION_BLE_FOUNDED Classic Printer " + CLASSIC, le), found);
    }

    @Test
    public void connectReportsConnected() throws Exception {
        StandInDevice.DEVICES.add(Host.blePrinter(Host.WRITE));
        module.connect(options(Host.BLE_ADDRESS, null), events);
        assertEquals("ACTION_BLE_CONNECTED", events.nextEvent());
    }

    @Test
    public void connectGivesUpAfterFiveAttempts() throws Exception {
        ShadowLog.clear();
        // The stub answers a connect to an unknown address with -7, so every attempt fails. The
        // module logs each attempt under tag FUWAIKA before it reports unconnected.
        module.connect(options(SILENT, null), events);
        assertEquals("ACTION_BLE_UNCONNECTED", events.nextEvent());
        List<String> attempts = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FUWAIKA")) {
            if (item.msg.startsWith("尝试连接:")) {
                attempts.add(item.msg);
            }
        }
        assertEquals(Arrays.asList("尝试连接:1", "尝试连接:2", "尝试连接:3", "尝试连接:4", "尝试连接:5"), attempts);
    }

    @Test
    public void testFindsTheFirstCharacteristicThatTakesTheProbe() throws Exception {
        // Host.blePrinter lists a random-UUID characteristic first, and that one refuses writes.
        // Finding WRITE therefore shows that the probe moved on past a refused characteristic.
        StandInDevice.DEVICES.add(Host.blePrinter(Host.WRITE));
        module.test(options(Host.BLE_ADDRESS, null), events);
        JSONObject event = events.next();
        assertEquals("ACTION_BLE_TEST", event.getString("event"));
        assertTrue(event.getBoolean("found"));
        assertEquals(Host.SERVICE.toString(), event.getString("service"));
        assertEquals(Host.WRITE.toString(), event.getString("character"));
    }

    @Test
    public void noCharacteristicTakingTheProbeFindsNothingAndPrintsNothing() throws Exception {
        // With no writable characteristic, every write gets -1 from the stub.
        StandInDevice printer = Host.blePrinter();
        StandInDevice.DEVICES.add(printer);
        module.test(options(Host.BLE_ADDRESS, null), events);
        assertFalse(events.next().getBoolean("found"));
        // Print still reports printed, but the printer records nothing because every write was
        // refused.
        module.print(options(Host.BLE_ADDRESS, "1,2,3"), events);
        assertEquals("ACTION_BLE_PRINTED", events.nextEvent());
        assertEquals(0, printer.received().length);
    }

    @Test
    public void printSendsTwentyByteRowsWithZeroFill() throws Exception {
        StandInDevice printer = Host.blePrinter(Host.WRITE);
        StandInDevice.DEVICES.add(printer);
        StringBuilder bytes = new StringBuilder("255");
        // The probe byte 0x00 comes first, then three rows for 45 values.
        byte[] expected = new byte[1 + 60];
        // expected starts out all zero. Index 0 holds the probe byte, 255 and then 1 to 44 fill
        // indexes 1 to 45, and indexes 46 to 60 stay zero as the fill of the last row.
        expected[1] = (byte) 0xFF;
        for (int i = 1; i < 45; i++) {
            bytes.append(", ").append(i);
            expected[1 + i] = (byte) i;
        }
        module.print(options(Host.BLE_ADDRESS, bytes.toString()), events);
        assertEquals("ACTION_BLE_PRINTED", events.nextEvent());
        // The 45 values make 20 + 20 + 5, which is three rows. Each row yields one ACTION_BLE_CODE
        // with code 0 after the printed event.
        for (int row = 0; row < 3; row++) {
            assertEquals("{\"code\":0,\"event\":\"ACTION_BLE_CODE\"}", events.next().toJSONString());
        }
        assertArrayEquals(expected, printer.received());
    }

    @Test
    public void printToAPrinterThatNeverAnswersReportsUnconnected() throws Exception {
        // No device has this address, so the connect inside print fails and print reports
        // unconnected instead of printing.
        module.print(options(SILENT, "1"), events);
        assertEquals("ACTION_BLE_UNCONNECTED", events.nextEvent());
    }
}
