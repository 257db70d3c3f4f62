// Stand-in for BluetoothKit (not served): the answer to a connect, 0 with the device's profile.
package com.inuker.bluetooth.library.connect.response;

import com.inuker.bluetooth.library.model.BleGattProfile;

public interface BleConnectResponse {
    void onResponse(int code, BleGattProfile data);
}
