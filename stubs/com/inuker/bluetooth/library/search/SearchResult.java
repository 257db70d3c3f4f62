// Stand-in for BluetoothKit (not served): a device that a search found.
package com.inuker.bluetooth.library.search;

public class SearchResult {
    public byte[] scanRecord;
    private final String name;
    /**
     * Unlike BluetoothKit's result, this stub keeps no rssi or BluetoothDevice.
     */
    private final String address;

    public SearchResult(String name, String address, byte[] scanRecord) {
        this.name = name;
        this.address = address;
        this.scanRecord = scanRecord;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }
}
