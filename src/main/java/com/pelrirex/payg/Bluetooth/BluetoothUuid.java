package com.pelrirex.payg.Bluetooth;

public class BluetoothUuid {

    /**
     * Reads a scan record as a run of advertising structures, each a length byte and that many
     * bytes, up to a zero length or the record's end.
     *
     * @return the bytes after the length byte of the structure numbered section (from 0), as
     * upper-case hex, or "" when there is none
     */
    public static String parseFromBytesForKong(byte[] scanRecord, int section) {
        int pos = 0;
        for (int i = 0; pos < scanRecord.length; i++) {
            int length = scanRecord[pos] & 0xFF;
            if (length == 0) {
                break;
            }
            if (i == section) {
                StringBuilder hex = new StringBuilder();
                for (int j = pos + 1; j <= pos + length && j < scanRecord.length; j++) {
                    hex.append(String.format("%02X", scanRecord[j]));
                }
                return hex.toString();
            }
            pos += length + 1;
        }
        return "";
    }
}
