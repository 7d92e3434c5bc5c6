/*
 * Finds the car's Bluetooth address and name without connecting to it. It requests a HEADSET
 * profile proxy, and the connection callback reports the first connected headset device as
 * "connected-hfp", or else a bonded device chosen by findLikelyCar as "bonded-car". The result
 * arrives asynchronously. The callback is never called when BLUETOOTH_CONNECT is missing on API 31
 * and later, when there is no adapter or it is off, or when nothing matches. Errors are swallowed
 * and the proxy is closed after use.
 */
package com.elnodor.car;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Находит Bluetooth-устройство автомобиля: сначала подключённое по профилю HEADSET,
 * иначе bonded-устройство с подходящим именем. Подключение не выполняется.
 */
final class BluetoothHfpResolver {
    interface Callback {
        void onResolved(String mac, String name, String source);
    }

    private final Context context;
    /**
     * Set while the HEADSET proxy is connected and cleared when the service disconnects.
     */
    private BluetoothHeadset headset;

    BluetoothHfpResolver(Context context) {
        this.context = context.getApplicationContext();
    }

    void resolve(Callback callback) {
        if (Build.VERSION.SDK_INT >= 31 && context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) return;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) return;
        try {
            adapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
                @Override public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    // Other profiles are ignored, so the callback only acts on the HEADSET proxy
                    // requested in resolve.
                    if (profile != BluetoothProfile.HEADSET || !(proxy instanceof BluetoothHeadset)) return;
                    headset = (BluetoothHeadset) proxy;
                    try {
                        List<BluetoothDevice> connected = headset.getConnectedDevices();
                        if (connected != null && !connected.isEmpty()) {
                            // Only the first connected device is used. An exception here falls
                            // through to the bonded-device search.
                            BluetoothDevice d = connected.get(0);
                            callback.onResolved(d.getAddress(), safeName(d), "connected-hfp");
                            adapter.closeProfileProxy(BluetoothProfile.HEADSET, proxy);
                            return;
                        }
                    } catch (Throwable ignored) { }
                    try {
                        BluetoothDevice bonded = findLikelyCar(adapter.getBondedDevices());
                        if (bonded != null) callback.onResolved(bonded.getAddress(), safeName(bonded), "bonded-car");
                    } catch (Throwable ignored) { }
                    adapter.closeProfileProxy(BluetoothProfile.HEADSET, proxy);
                }
                @Override public void onServiceDisconnected(int profile) {
                    if (profile == BluetoothProfile.HEADSET) headset = null;
                }
            }, BluetoothProfile.HEADSET);
        } catch (Throwable ignored) { }
    }

    /**
     * Returns the first non-null device, in set iteration order, whose lower-cased name contains
     * one of the keywords. Bonded devices "Phone" and "My Honda" give "My Honda". A lone "Speaker"
     * is returned as a fallback, but two non-matching devices give null.
     */
    private BluetoothDevice findLikelyCar(Set<BluetoothDevice> devices) {
        if (devices == null) return null;
        int count = 0;
        BluetoothDevice last = null;
        for (BluetoothDevice device : devices) {
            if (device == null) continue;
            count++;
            last = device;
            String name = safeName(device).toLowerCase(Locale.US);
            if (name.contains("honda") || name.contains("handsfree")
                    || name.contains("hands-free") || name.contains("hft")
                    || name.contains("car") || name.contains("vehicle")) return device;
        }
        // Если bonded-устройство единственное, используем его как fallback.
        return count == 1 ? last : null;
    }

    /**
     * Returns an empty string when the name is null or getName throws, so keyword matching and the
     * callback never see null.
     */
    private String safeName(BluetoothDevice device) {
        try {
            String name = device.getName();
            return name == null ? "" : name;
        } catch (Throwable ignored) {
            return "";
        }
    }
}
