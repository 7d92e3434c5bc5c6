/*
 * Static one-line pass-throughs that build gesture, notification, audio-focus and playback-capture
 * objects, or that start foreground services and dispatch gestures on the app's own service and
 * activity classes. Each method holds no state and forwards its arguments unchanged, so callers
 * get exactly what the wrapped platform constructor or call gives.
 */
package com.elnodor.car;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.app.Notification;
import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Path;
import android.media.AudioFocusRequest;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.projection.MediaProjection;
import android.os.Handler;

// Helpers that isolate calls to newer Android APIs.
public final class ApiCompat {
    public static GestureDescription.Builder newGestureDescriptionBuilder() {
        return new GestureDescription.Builder();
    }

    /**
     * Start time and duration are in milliseconds, as the platform stroke constructor expects.
     */
    public static GestureDescription.StrokeDescription newStrokeDescription(Path path, long startTime, long duration) {
        return new GestureDescription.StrokeDescription(path, startTime, duration);
    }

    public static Notification.Builder newNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * Returns the platform result, the component name of the started service.
     */
    public static ComponentName startForegroundService(MainActivity activity, Intent intent) {
        return activity.startForegroundService(intent);
    }

    public static AudioFocusRequest.Builder newAudioFocusRequestBuilder(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }

    /**
     * The builder records the given projection, whose app playback audio the resulting
     * configuration captures.
     */
    public static AudioPlaybackCaptureConfiguration.Builder newAudioPlaybackCaptureBuilder(MediaProjection projection) {
        return new AudioPlaybackCaptureConfiguration.Builder(projection);
    }

    public static void noOp() {}

    /**
     * Uses the three-argument startForeground overload, whose last argument is the foreground
     * service type.
     */
    public static void startKeepAliveForeground(ProjectionKeepAliveService service, int id, Notification notification, int type) {
        service.startForeground(id, notification, type);
    }

    public static void startCaptureForeground(TaxiCaptureService service, int id, Notification notification, int type) {
        service.startForeground(id, notification, type);
    }

    /**
     * Returns the platform result, which is false when the gesture was not dispatched; the
     * callback runs on the given handler's thread.
     */
    public static boolean dispatchTouchGesture(TaxiTouchService service, GestureDescription gesture,
            AccessibilityService.GestureResultCallback callback, Handler handler) {
        return service.dispatchGesture(gesture, callback, handler);
    }

    public static void noOp1() {}

    public static void noOp2() {}

    public static void noOp3() {}
}
