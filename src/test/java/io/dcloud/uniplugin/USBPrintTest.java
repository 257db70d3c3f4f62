/*
 * Checks the USBPrint module against a simulated USB printer. Host's recording shadows capture the
 * connection the module opens, so the test can read back the bytes sent and see whether the
 * connection was released and closed. setUp attaches the printer and runs init. A test then
 * answers the permission broadcast, after which the device is known under id 0.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.RecordingUsbManager.class, Host.RecordingConnection.class})
public class USBPrintTest {
    private final Host host = new Host();
    private final USBPrint module = host.load(new USBPrint());
    private final Host.Events init = new Host.Events("init");
    private final Host.Events events = new Host.Events("call");
    // A printer-class device with serial SN0001; the init event echoes its name, product and
    // serial.
    private final UsbDevice printer = Host.usbPrinter("/dev/bus/usb/001/002", "SN0001");

    @Before
    public void setUp() {
        host.attachUsb(printer);
        // init asks for USB permission and reports nothing until answerUsb sends the system's
        // broadcast.
        module.init(new JSONObject(), init);
    }

    private JSONObject id(int id) {
        JSONObject options = new JSONObject();
        options.put("id", id);
        return options;
    }

    @Test
    public void initReportsThePrinterOnTheSystemsAnswerAndAttachments() throws Exception {
        host.answerUsb(printer, true);
        JSONObject event = init.next();
        assertEquals("ACTION_USB_PERMISSION", event.getString("event"));
        // The first device reported gets id 0, which the other tests pass to print and testPrint.
        assertEquals(0, (int) event.getInteger("id"));
        assertEquals("/dev/bus/usb/001/002", event.getString("deviceName"));
        assertEquals("Label Printer", event.getString("productName"));
        assertEquals("SN0001", event.getString("serialNumber"));
        assertTrue(event.getBoolean("state"));

        // Broadcasts are delivered only when the main looper runs, so it is idled before waiting.
        // Each broadcast gives one event on init's callback, in order.
        host.activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        host.activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ACTION_USB_DEVICE_ATTACHED", init.nextEvent());
        assertEquals("ACTION_USB_DEVICE_DETACHED", init.nextEvent());
    }

    @Test
    public void printSendsTheBytesInOneBulkTransferThenLetsTheDeviceGo() throws Exception {
        host.answerUsb(printer, true);
        JSONObject options = id(0);
        // Spaces after the commas are accepted: three values give three bytes, and 255 arrives as
        // 0xFF.
        options.put("bytes", "27, 64, 255");
        module.print(options, events);
        assertEquals("TRANSFER_COMPLETED", events.nextEvent());
        assertArrayEquals(new byte[]{27, 64, (byte) 0xFF}, Host.usbSent());
        // Shadow.extract gets the RecordingConnection behind the last opened connection. Its flags
        // are set only if the module released the interface and closed the connection.
        Host.RecordingConnection connection = Shadow.extract(Host.RecordingUsbManager.last);
        assertTrue(connection.released && connection.closed);
    }

    @Test
    public void printToAnIdNeverReportedGivesDeviceNotExists() throws Exception {
        // Without answerUsb no device has been reported, so id 0 names nothing.
        JSONObject options = id(0);
        options.put("bytes", "27,64");
        module.print(options, events);
        assertEquals("DEVICE_NOT_EXISTS", events.nextEvent());
    }

    @Test
    public void testPrintSendsTheSampleLabel() throws Exception {
        host.answerUsb(printer, true);
        module.testPrint(id(0), events);
        assertEquals("TRANSFER_COMPLETED", events.nextEvent());
        // testPrint needs no bytes option. It sends PrintTest.tag, the same label that
        // PrintTestTest pins.
        assertArrayEquals(PrintTest.tag(), Host.usbSent());
    }
}
