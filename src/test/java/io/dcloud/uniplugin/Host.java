package io.dcloud.uniplugin;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.inuker.bluetooth.library.StandInDevice;
import com.inuker.bluetooth.library.model.BleGattCharacter;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.model.BleGattService;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/** Plays the Weex host's and the system's part for the tests and the example. */
class Host {
    static final UUID SERVICE = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
    static final UUID WRITE = UUID.fromString("49535343-8841-43f4-a8d4-ecbe34729bb3");
    static final String BLE_ADDRESS = "DC:0D:30:00:00:01";

    /**
     * setup() brings the Activity to resumed, so it can take permission requests and broadcasts.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    <T extends WXModule> T load(T module) {
        // Sets the instance that a Weex host gives a module before calling it.
        module.mWXSDKInstance = new WXSDKInstance(activity);
        return module;
    }

    /** Forwards the permission request that the Activity received, with this result, to the module. */
    void answerPermissions(WXModule module, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        // Every requested permission gets the same result.
        Arrays.fill(results, result);
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** A BLE printer whose service has a characteristic that refuses writes, then one that takes them. */
    static StandInDevice blePrinter(UUID... writable) {
        // The first characteristic has a random UUID, so it is never writable. WRITE is writable
        // only when passed in.
        BleGattService service = new BleGattService(SERVICE,
                Arrays.asList(new BleGattCharacter(UUID.randomUUID()), new BleGattCharacter(WRITE)));
        // Beacon splits this record into "len=2 type=0x01 data=06" and "len=3 type=0x09
        // data=5072".
        return new StandInDevice("BLE Printer", BLE_ADDRESS, true, new byte[]{2, 1, 6, 3, 9, 'P', 'r'},
                new BleGattProfile(Arrays.asList(service)), writable);
    }

    /** A USB printer-class device whose interface 0 has a bulk IN endpoint, then a bulk OUT one. */
    static UsbDevice usbPrinter(String name, final String serial) {
        UsbInterface printer = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        // Bit 7 of an endpoint address sets its direction: 0x81 is IN and 0x01 is OUT. Both are
        // bulk endpoints with 64-byte packets.
        printer.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{printer});
        return new UsbDevice.Builder(name, 0x0483, 0x5720, 0, 0, 0, "Maker", "Label Printer", "1.0",
                new UsbConfiguration[]{configuration}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
    }

    private UsbManager usbManager() {
        return (UsbManager) activity.getApplicationContext().getSystemService(Context.USB_SERVICE);
    }

    void attachUsb(UsbDevice device) {
        // Attached without permission, so the module has to ask for it.
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, false);
    }

    /** Answers the USB permission request as the system's dialog would. */
    void answerUsb(UsbDevice device, boolean granted) {
        // The permission is set before the broadcast, so it already holds when the module's
        // receiver runs.
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, granted);
        activity.getApplicationContext().sendBroadcast(new Intent("com.usb.printer.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        // Delivers the broadcast, which runs on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The bytes that the last opened USB connection has sent so far. */
    static byte[] usbSent() throws Exception {
        // Requires that the module opened a device. The stream holds what that connection sent,
        // and RecordingConnection keeps it readable after close.
        InputStream sent = shadowOf(RecordingUsbManager.last).getOutgoingDataStream();
        byte[] bytes = new byte[sent.available()];
        sent.read(bytes);
        return bytes;
    }

    /** Notes whether the module let the connection go, and keeps what was sent readable after. */
    @Implements(UsbDeviceConnection.class)
    public static class RecordingConnection extends ShadowUsbDeviceConnection {
        boolean released;
        boolean closed;

        @Implementation
        @Override
        protected boolean releaseInterface(UsbInterface usbInterface) {
            // Does not call super and always reports success.
            released = true;
            return true;
        }

        @Implementation
        protected void close() {
            // Does not call super, so the sent bytes stay readable.
            closed = true;
        }
    }

    /** Keeps the connection that the module opens, so that what it sends can be read back. */
    @Implements(UsbManager.class)
    public static class RecordingUsbManager extends ShadowUsbManager {
        static UsbDeviceConnection last;

        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            // Static, so it holds the newest connection opened in this JVM, whichever test opened
            // it.
            return last = super.openDevice(device);
        }
    }

    /** A JSCallback that prints every event and keeps it for the caller to wait on. */
    static class Events implements JSCallback {
        private final String name;
        private final BlockingQueue<JSONObject> events = new LinkedBlockingQueue<>();
        /** A plain invoke answers once on the bridge: later events are lost. */
        private final AtomicBoolean spent = new AtomicBoolean();

        Events(String name) {
            this.name = name;
        }

        @Override
        public void invoke(Object data) {
            // Only the first plain invoke gets through. invokeAndKeepAlive keeps every event.
            if (!spent.getAndSet(true)) {
                invokeAndKeepAlive(data);
            }
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            System.out.println(name + ": " + data);
            // data must be a JSONObject, or the cast throws ClassCastException.
            events.add((JSONObject) data);
        }

        /** Runs what is posted to the main thread while it waits, for at most 10 s. */
        JSONObject next() throws InterruptedException {
            // Polls every 10 ms for up to 10 s. Idling runs the stub's main-thread posts, which
            // would otherwise never run.
            for (int waited = 0; waited < 10000 && events.isEmpty(); waited += 10) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            JSONObject event = events.poll();
            assertNotNull(name + ": no event", event);
            return event;
        }

        /** Waits for the event of this name, passing over the ones before it. */
        JSONObject until(String name) throws InterruptedException {
            JSONObject event = next();
            // If no event has this name, next fails the test after 10 s.
            while (!name.equals(event.getString("event"))) {
                event = next();
            }
            return event;
        }

        String nextEvent() throws InterruptedException {
            return next().getString("event");
        }
    }
}
