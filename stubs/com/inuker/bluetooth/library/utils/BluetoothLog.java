// Stand-in for BluetoothKit (not served): its log, handed on to android's Log.
package com.inuker.bluetooth.library.utils;

import android.util.Log;

public class BluetoothLog {
    private static final String TAG = "BluetoothLog";

    public static void v(String msg) {
        Log.v(TAG, msg);
    }
}
