/*
 * Sends raw printer bytes to USB printers as a Weex module. init registers a receiver and requests
 * permission for each attached device whose first interface has the printer class. Each permission
 * answer appends the device to mUsbDevices and reports its index as "id", which print and
 * testPrint use to pick the device. triggerPrint claims the first bulk OUT endpoint of interface 0
 * and sends every byte on a background thread. The callback from init is kept alive for USB
 * events, while each print call's callback is invoked once.
 */
package io.dcloud.uniplugin;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class USBPrint extends WXModule {
    /**
     * The same action is used for the PendingIntent and the filter, so permission answers come
     * back to usbDeviceReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.usb.printer.USB_PERMISSION";
    public static int REQUEST_CODE = 1000;
    private JSCallback mCallback;

    /**
     * A device's list index is the id given to JS; the list grows with every permission answer,
     * denials included.
     */
    private ArrayList<UsbDevice> mUsbDevices = new ArrayList<>();
    private UsbManager mUsbManager;

    @JSMethod(uiThread = true)
    public void init(JSONObject options, JSCallback callback) {
        Context context = mWXSDKInstance.getContext().getApplicationContext();
        mCallback = callback;

        // Clearing on each init makes ids reported earlier point at different devices or none.
        mUsbDevices.clear();
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        //授权
        PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(ACTION_USB_PERMISSION), 0);

        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(usbDeviceReceiver, filter);

        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        while (deviceIterator.hasNext()) {
            UsbDevice device = deviceIterator.next();
            UsbInterface usbInterface = device.getInterface(0);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                mUsbManager.requestPermission(device, permissionIntent);
            }
        }
    }

    @JSMethod(uiThread = true)
    public void testPrint(JSONObject options, JSCallback callback) {
        // getInteger returns a boxed value, so a missing id makes the unboxing throw.
        int id = options.getInteger("id");

        byte[] bytes = PrintTest.tag();
        String commands = "";
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF writes each byte as 0 to 255, matching the print input; byte -1
            // becomes "255", and parsing and casting it later gives -1 again.
            commands = commands + (bytes[i] & 0xFF) + ",";
        }
        // Drops the trailing comma.
        commands = commands.substring(0, commands.length() - 1);
        triggerPrint(id, commands, callback);
    }

    @JSMethod(uiThread = true)
    public void print(JSONObject options, JSCallback callback) {
        triggerPrint(options.getInteger("id"), options.getString("bytes"), callback);
    }

    private void callbackEvent(JSCallback callback, String event) {
        synchronized (USBPrint.class) {
            JSONObject object = new JSONObject();
            object.put("event", event);
            // invoke rather than invokeAndKeepAlive, so each print callback gets one event.
            callback.invoke(object);
        }
    }

    private void triggerPrint(int id, final String command, final JSCallback callback) {
        // With two devices in the list, id 2 or higher reports DEVICE_NOT_EXISTS.
        if (mUsbDevices.size() <= id) {
            callbackEvent(callback, "DEVICE_NOT_EXISTS");
            return;
        }

        UsbDevice usbDevice = mUsbDevices.get(id);
        UsbInterface usbInterface = usbDevice.getInterface(0);
        // If no bulk OUT endpoint exists, or openDevice returns null, no event is sent to the
        // callback.
        for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(j);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                    && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                final UsbDeviceConnection usbDeviceConnection = mUsbManager.openDevice(usbDevice);
                if (usbDeviceConnection == null) {
                    break;
                }

                // Passing true forces the interface away from any kernel driver holding it.
                usbDeviceConnection.claimInterface(usbInterface, true);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Initial capacity 4096, growing by 10240 when full.
                        Vector<Byte> buffer = new Vector<Byte>(4096, 10240);
                        for (String c : command.split(",")) {
                            // A non-numeric entry throws on this thread, so TRANSFER_COMPLETED is
                            // never sent.
                            buffer.add((byte) Integer.parseInt(c.trim()));
                        }

                        byte[] bytes = GpUtils.ByteTo_byte(buffer);

                        // Sends everything in a single bulk transfer with a 5 s timeout, then lets
                        // the device go. TRANSFER_COMPLETED is sent whatever the result of the
                        // transfer is.
                        usbDeviceConnection.bulkTransfer(endpoint, bytes, bytes.length, 5000);
                        usbDeviceConnection.releaseInterface(usbInterface);
                        usbDeviceConnection.close();
                        callbackEvent(callback, "TRANSFER_COMPLETED");
                    }
                }).start();

                // Stops after starting one transfer, so only the first matching endpoint is used.
                break;
            }
        }
    }

    private final BroadcastReceiver usbDeviceReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (USBPrint.class) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // Devices are added whether or not permission was granted; "state" carries the
                    // grant flag.
                    mUsbDevices.add(device);

                    JSONObject object = new JSONObject();
                    object.put("event", "ACTION_USB_PERMISSION");
                    object.put("id", mUsbDevices.size() - 1);
                    object.put("deviceName", device.getDeviceName());
                    object.put("productName", device.getProductName());
                    object.put("serialNumber", device.getSerialNumber());
                    object.put("state", intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));

                    mCallback.invokeAndKeepAlive(object);
                    return;
                }


            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                JSONObject object = new JSONObject();
                object.put("event", "ACTION_USB_DEVICE_ATTACHED");

                // Attach and detach only report the event and leave mUsbDevices unchanged, so a
                // new device needs another init to get permission and an id.
                mCallback.invokeAndKeepAlive(object);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                JSONObject object = new JSONObject();
                object.put("event", "ACTION_USB_DEVICE_DETACHED");

                mCallback.invokeAndKeepAlive(object);
            }
        }
    };
}
