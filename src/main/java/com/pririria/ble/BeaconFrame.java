/*
 * Parses one Bluetooth LE scan record into beacon fields and offers the hex helpers the scanner
 * uses. The constructor skips the first advertising structure and reads a fixed 27-byte block
 * after it. A record that is too short leaves every field at its default, with uuid and the other
 * strings null. buildKeys builds lookup keys from the raw record, independent of that parse.
 */
package com.pririria.ble;

import android.bluetooth.BluetoothDevice;

import java.util.Locale;

public class BeaconFrame {

    private static final char[] HEX_DIGITS =
            "0123456789ABCDEF".toCharArray();
    private int frameType = 0;
    private byte flags = 0;
    private byte txPowerLevel = 0;
    private int companyId = 0;

    private byte signalFlag = 0;
    private String subType;
    private String majorHex;
    private byte versionCode = 0;
    private String uuid;

    private int major;
    private int minor;
    private int txPower = 0;
    private int rssi;
    private String deviceName;
    private String address;

    /**
     * The block is read as a company byte, subtype, two major bytes, signal flag, version, 16 UUID
     * bytes, two major bytes, two minor bytes and tx power, 27 bytes in all. For example, bytes[0]
     * = 2 puts startIndex at 3, so the record needs at least 30 bytes.
     */
    public BeaconFrame(BluetoothDevice device, int rssi, byte[] bytes) {
        if (bytes.length >= 10) {
            byte frameType = bytes[0];
            // The first byte is the length of the leading structure, which is skipped
            int startIndex = frameType + 1;
            // bytes[0] is a signed byte, so a value such as -2 makes startIndex negative and is
            // rejected here.
            if (startIndex < 0 || startIndex + 27 > bytes.length) {
                return;
            }
            byte companyId = bytes[startIndex];
            startIndex += 1;
            byte[] subTypeByte = new byte[]{bytes[startIndex]};
            startIndex += 1;
            byte[] majorBytes = copyRange(bytes, startIndex, 2);
            startIndex += 2;
            byte signalFlag = bytes[startIndex];
            startIndex += 1;
            byte versionCode = bytes[startIndex];
            startIndex += 1;
            byte[] uuidBytes = copyRange(bytes, startIndex, 16);
            startIndex += 16;
            byte[] majorBytesTmp = copyRange(bytes, startIndex, 2);
            startIndex += 2;
            byte[] minorBytes = copyRange(bytes, startIndex, 2);
            startIndex += 2;
            byte txPower = bytes[startIndex];

            this.frameType = frameType;
            this.flags = bytes[1];
            this.txPowerLevel = bytes[2];
            this.companyId = companyId;

            this.subType = toHex(subTypeByte);
            this.majorHex = toHex(majorBytes);
            this.signalFlag = signalFlag;
            this.versionCode = versionCode;
            this.uuid = formatUuid(toHex(uuidBytes));
            // Two bytes become an unsigned big-endian value by way of hex: 0x01 0x02 gives 0102,
            // which is 258.
            this.major = Integer.valueOf(toHex(majorBytesTmp), 16);
            this.minor = Integer.valueOf(toHex(minorBytes), 16);
            this.txPower = txPower;

            this.address = device.getAddress();
            this.deviceName = device.getName();
            this.rssi = rssi;
        }
    }

    /**
     * Needs at least 32 characters and splits them into groups of 8-4-4-4-12 joined by dashes.
     */
    public static String formatUuid(String str) {
        int[] rng = {0, 8, 12, 16, 20, 32};
        String[] subs = new String[rng.length - 1];
        for (int i = 0; i < subs.length; i++) {
            subs[i] = str.substring(rng[i], rng[i + 1]);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < subs.length; i++) {
            sb.append(subs[i]);
            if (i < subs.length - 1) {
                sb.append("-");
            }
        }
        return sb.toString();
    }

    public static String toHex(byte[] bytes) {
        int len = bytes.length;
        char[] chars = new char[len * 2];
        int v;
        for (int i = 0; i < len; ++i) {
            // Masking treats the byte as unsigned, so -1 becomes FF rather than a sign-extended
            // value.
            v = 0xFF & bytes[i];
            chars[i * 2] = HEX_DIGITS[v >> 4];
            chars[i * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(chars);
    }

    public static byte[] copyRange(byte[] original, int from, int length) {
        byte[] newArray = new byte[length];
        System.arraycopy(original, from, newArray, 0, length);
        return newArray;
    }

    /**
     * The first key appends |rssi| in hex and the address without colons, then uppercases
     * everything; for example, rssi -70 appends 46. The second key is just the hex of the first 30
     * record bytes, or fewer if the record is shorter.
     */
    public static String[] buildKeys(byte[] bytes, String address, int rssi) {
        String hex = toHex(copyRange(bytes, 0, Math.min(bytes.length, 30)));
        String rssiCode = Integer.toHexString(Math.abs(rssi));
        String addressCode = address.replace(":", "");
        return new String[]{
                (hex + rssiCode + addressCode).toUpperCase(Locale.US),
                hex};
    }

}
