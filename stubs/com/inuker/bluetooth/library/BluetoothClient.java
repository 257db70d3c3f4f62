// Stand-in for BluetoothKit's client (not served): answers from StandInDevice.DEVICES, connects
// and writes later on the main thread as the library does, with 0 for success, -1 for a refused
// write and -7 (timeout) where no device has the address, and BluetoothProfile's connect states.
package com.inuker.bluetooth.library;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import java.util.UUID;

public class BluetoothClient {
    private final Handler main = new Handler(Looper.getMainLooper());

    public BluetoothClient(Context context) {
    }

    /**
     * In this stub, the start, every found device and the stop are all reported at once on the
     * caller's thread. In BluetoothKit a search runs over time and its results arrive later.
     */
    public void search(SearchRequest request, SearchResponse response) {
        response.onSearchStarted();
        for (boolean le : request.leSteps) {
            for (StandInDevice device : StandInDevice.DEVICES) {
                if (device.le == le) {
                    response.onDeviceFounded(new SearchResult(device.name, device.address, device.scanRecord));
                }
            }
        }
        response.onSearchStopped();
    }

    public void connect(String mac, BleConnectResponse response) {
        StandInDevice device = StandInDevice.find(mac);
        if (device == null) {
            main.post(() -> response.onResponse(-7, null));
            return;
        }
        device.connected = true;
        main.post(() -> response.onResponse(0, device.profile));
    }

    public void disconnect(String mac) {
        StandInDevice device = StandInDevice.find(mac);
        if (device != null) {
            device.connected = false;
        }
    }

    public int getConnectStatus(String mac) {
        StandInDevice device = StandInDevice.find(mac);
        return device != null && device.connected
                ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED;
    }

    public void write(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response) {
        main.post(() -> {
            StandInDevice device = StandInDevice.find(mac);
            response.onResponse(device != null && device.accept(character, value) ? 0 : -1);
        });
    }

    public void writeNoRsp(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response) {
        write(mac, service, character, value, response);
    }
}
