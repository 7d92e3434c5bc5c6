package com.elnodor.car;

/**
 * The Android Auto side of the bridge. Declared with the members first-commit code calls; the
 * bridge itself awaits its issue.
 */
final class AndroidAutoFullBridge {
    private static volatile String headUnitMac = "", headUnitName = "";

    private AndroidAutoFullBridge() {}

    /** The car's Bluetooth hands-free address and name, declared to Android Auto. */
    static void setBluetoothHeadUnit(String mac, String name) {
        headUnitMac = mac;
        headUnitName = name;
    }
}
