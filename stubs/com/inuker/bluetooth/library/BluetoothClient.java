// Stand-in for BluetoothKit's client (not served): answers from StandInDevice.DEVICES on the
// caller's thread, with 0 for success and -1 for failure, and connect states 0 (disconnected)
// and 2 (connected) as BluetoothProfile's.
package com.inuker.bluetooth.library;

import android.content.Context;

import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import java.util.UUID;

public class BluetoothClient {
    public BluetoothClient(Context context) {
    }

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
            response.onResponse(-1, null);
            return;
        }
        device.connected = true;
        response.onResponse(0, device.profile);
    }

    public void disconnect(String mac) {
        StandInDevice device = StandInDevice.find(mac);
        if (device != null) {
            device.connected = false;
        }
    }

    public int getConnectStatus(String mac) {
        StandInDevice device = StandInDevice.find(mac);
        return device != null && device.connected ? 2 : 0;
    }

    public void write(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response) {
        StandInDevice device = StandInDevice.find(mac);
        response.onResponse(device != null && device.accept(character, value) ? 0 : -1);
    }

    public void writeNoRsp(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response) {
        write(mac, service, character, value, response);
    }
}
