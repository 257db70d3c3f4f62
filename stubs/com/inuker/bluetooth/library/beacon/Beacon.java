// Stand-in for BluetoothKit (not served): splits an advertisement into its records, each a
// length byte, a type byte and length - 1 data bytes, up to a zero length or the end.
package com.inuker.bluetooth.library.beacon;

public class Beacon {
    private final StringBuilder records = new StringBuilder();

    public Beacon(byte[] scanRecord) {
        int i = 0;
        while (scanRecord != null && i < scanRecord.length && scanRecord[i] != 0) {
            int length = scanRecord[i] & 0xFF;
            int end = Math.min(i + 1 + length, scanRecord.length);
            records.append("len=").append(length);
            if (i + 1 < end) {
                records.append(String.format(" type=0x%02X data=", scanRecord[i + 1]));
                for (int j = i + 2; j < end; j++) {
                    records.append(String.format("%02X", scanRecord[j]));
                }
            }
            records.append('\n');
            i = end;
        }
    }

    @Override
    public String toString() {
        return records.toString();
    }
}
