// Stand-in for BluetoothKit (not served): the answer to a write, 0 success and -1 failure.
package com.inuker.bluetooth.library.connect.response;

public interface BleWriteResponse {
    void onResponse(int code);
}
