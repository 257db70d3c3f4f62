/*
 * Runs one session against both modules in the order a page would. For BLE that is init,
 * permission, scan, connect, probe test and print. For USB it is attach, permission, test label
 * and print. Each step waits for its event before the next one starts. The USB id is taken from
 * the init event that follows the permission answer, and both printers get the same sample receipt
 * bytes.
 */
package io.dcloud.uniplugin;

import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;

import com.alibaba.fastjson.JSONObject;
import com.inuker.bluetooth.library.StandInDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start, left out of the test run: plays the Weex host that loads BluetoothPrint and USBPrint,
 * and the system around them, calls each module's methods in turn and prints every event and the
 * bytes that each printer received. Run it with: mvn -q test -Dtest=PluginExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.RecordingUsbManager.class, Host.RecordingConnection.class})
public class PluginExample {
    // Renders bytes as unsigned decimals joined by commas, the form the modules' bytes option
    // takes. The & 0xFF turns -1 into 255, and an empty array gives an empty string.
    private static String commaList(byte[] bytes) {
        StringBuilder list = new StringBuilder();
        for (byte b : bytes) {
            list.append(list.length() == 0 ? "" : ",").append(b & 0xFF);
        }
        return list.toString();
    }

    @Test
    public void run() throws Exception {
        Host host = new Host();
        StandInDevice blePrinter = Host.blePrinter(Host.WRITE);
        StandInDevice.DEVICES.add(blePrinter);
        JSONObject options = new JSONObject();
        options.put("address", blePrinter.address);
        // The receipt is PrintTest's sample ESC/POS job, passed as text.
        options.put("bytes", commaList(PrintTest.piao()));

        BluetoothPrint bluetooth = host.load(new BluetoothPrint());
        Host.Events init = new Host.Events("BluetoothPrint.init");
        bluetooth.init(new JSONObject(), init);
        host.answerPermissions(bluetooth, PackageManager.PERMISSION_GRANTED);
        init.next();
        Host.Events scan = new Host.Events("BluetoothPrint.scan");
        bluetooth.scan(new JSONObject(), scan);
        // Scan sends one event per found device, so this waits for the stop event rather than a
        // fixed count.
        scan.until("ACTION_BLE_STOPPED");
        Host.Events connect = new Host.Events("BluetoothPrint.connect");
        bluetooth.connect(options, connect);
        connect.next();
        Host.Events test = new Host.Events("BluetoothPrint.test");
        bluetooth.test(options, test);
        test.next();
        Host.Events print = new Host.Events("BluetoothPrint.print");
        bluetooth.print(options, print);
        // until passes over ACTION_BLE_PRINTED and stops at the first write result.
        print.until("ACTION_BLE_CODE");
        System.out.println("BLE printer received: " + commaList(blePrinter.received()));

        UsbDevice usbPrinter = Host.usbPrinter("/dev/bus/usb/001/002", "SN0001");
        host.attachUsb(usbPrinter);
        USBPrint usb = host.load(new USBPrint());
        Host.Events usbInit = new Host.Events("USBPrint.init");
        usb.init(new JSONObject(), usbInit);
        // init asks the system for USB permission. Answering through the broadcast makes the
        // module report the device together with its id.
        host.answerUsb(usbPrinter, true);
        JSONObject id = new JSONObject();
        id.put("id", usbInit.next().getInteger("id"));
        Host.Events testPrint = new Host.Events("USBPrint.testPrint");
        usb.testPrint(id, testPrint);
        testPrint.next();
        // usbSent reads what the last opened connection has sent so far, here the test label from
        // testPrint.
        System.out.println("USB printer received: " + commaList(Host.usbSent()));
        // print takes the same id plus the bytes, whereas testPrint sends a label of its own.
        id.put("bytes", commaList(PrintTest.piao()));
        Host.Events usbPrint = new Host.Events("USBPrint.print");
        usb.print(id, usbPrint);
        usbPrint.next();
        System.out.println("USB printer received: " + commaList(Host.usbSent()));
    }
}
