package com.elnodor.car;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Path;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityEvent;

import java.util.Arrays;
import java.util.List;

/**
 * The accessibility service of taxi mode: head-unit touches in the phone picture become gestures
 * on the phone, it tells which app is in front (only Uklon and the call / SIM-choice windows are
 * shown on the head unit) and, with the phone-state permission, brings Uklon back when a call ends.
 */
public final class TaxiTouchService extends AccessibilityService {
    /** The Uklon driver app. */
    static final String UKLON_PACKAGE = "ua.com.uklon.driver";
    /** Apps that may show on the head unit besides Uklon: the call screen and the SIM choice. */
    private static final List<String> CALL_PACKAGES = Arrays.asList("com.android.incallui", "com.google.android.dialer",
            "com.samsung.android.incallui", "com.android.phone", "com.android.server.telecom");

    private static volatile TaxiTouchService instance;
    private static volatile String foregroundPackage = "";
    private PhoneStateListener callListener;

    /** Whether the app in front may be shown; true while the service can't tell. */
    static boolean phoneShown() {
        String front = foregroundPackage;
        return instance == null || front.isEmpty() || UKLON_PACKAGE.equals(front) || CALL_PACKAGES.contains(front);
    }

    /** Brings the Uklon driver app to the front, when it is installed. */
    static boolean launchUklon(Context context) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(UKLON_PACKAGE);
        if (launch == null) return false;
        context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
        return true;
    }

    /** A stroke through the points (capture pixels) over durationMs; false while the service is off. */
    static boolean gesture(float[] xs, float[] ys, long durationMs) {
        TaxiTouchService service = instance;
        if (service == null || xs.length == 0) return false;
        Path path = new Path();
        path.moveTo(Math.max(0, xs[0]), Math.max(0, ys[0]));
        for (int i = 1; i < xs.length; i++) path.lineTo(Math.max(0, xs[i]), Math.max(0, ys[i]));
        GestureDescription.Builder builder = ApiCompat.newGestureDescriptionBuilder();
        builder.addStroke(ApiCompat.newStrokeDescription(path, 0, Math.max(1, Math.min(durationMs, GestureDescription.getMaxGestureDuration()))));
        return ApiCompat.dispatchTouchGesture(service, builder.build(), null, null);
    }

    @Override protected void onServiceConnected() {
        instance = this;
        listenForCalls();
    }

    /** Starts the call listener once READ_PHONE_STATE is held: at connection, or when it is granted later. */
    static void listenForCalls() {
        TaxiTouchService service = instance;
        if (service == null || service.callListener != null
                || service.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) return;
        service.callListener = new PhoneStateListener() {
            private boolean inCall;
            @Override public void onCallStateChanged(int state, String number) {
                if (state != TelephonyManager.CALL_STATE_IDLE) inCall = true;
                else if (inCall) {
                    inCall = false;
                    launchUklon(service);
                }
            }
        };
        service.getSystemService(TelephonyManager.class).listen(service.callListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && event.getPackageName() != null) {
            foregroundPackage = event.getPackageName().toString();
        }
    }

    @Override public void onInterrupt() {}

    @Override public void onDestroy() {
        if (callListener != null) getSystemService(TelephonyManager.class).listen(callListener, PhoneStateListener.LISTEN_NONE);
        if (instance == this) instance = null;
        super.onDestroy();
    }
}
