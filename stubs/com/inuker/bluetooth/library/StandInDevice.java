// Stand-in for the Bluetooth radio and the printers around it, which BluetoothClient answers
// from: the example and the tests fill DEVICES. Each device keeps the bytes written to it.
package com.inuker.bluetooth.library;

import com.inuker.bluetooth.library.model.BleGattProfile;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInDevice {
    public static final List<StandInDevice> DEVICES = new CopyOnWriteArrayList<>();

    public final String name;
    public final String address;
    public final boolean le;
    public final byte[] scanRecord;
    public final BleGattProfile profile;
    private final List<UUID> writable;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    volatile boolean connected;

    public StandInDevice(String name, String address, boolean le, byte[] scanRecord,
                         BleGattProfile profile, UUID... writable) {
        this.name = name;
        this.address = address;
        this.le = le;
        this.scanRecord = scanRecord;
        this.profile = profile;
        this.writable = Arrays.asList(writable);
    }

    static StandInDevice find(String address) {
        for (StandInDevice device : DEVICES) {
            if (device.address.equals(address)) {
                return device;
            }
        }
        return null;
    }

    synchronized boolean accept(UUID character, byte[] value) {
        if (!writable.contains(character)) {
            return false;
        }
        received.write(value, 0, value.length);
        return true;
    }

    public synchronized byte[] received() {
        return received.toByteArray();
    }
}
