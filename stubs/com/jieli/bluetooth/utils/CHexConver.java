// Stand-in for the vendor Bluetooth SDK (com.jieli.bluetooth), served by no registry: a plain device
// reached over RCSP. Only the members the project calls.
package com.jieli.bluetooth.utils;

public class CHexConver {
    /** The low two bytes of a value, high byte first. */
    public static byte[] int2byte2(int value) {
        return new byte[] {(byte) (value >> 8), (byte) value};
    }

    /** A value as four bytes, high byte first. */
    public static byte[] intToBigBytes(int value) {
        return new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }
}
