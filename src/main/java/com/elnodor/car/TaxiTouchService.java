package com.elnodor.car;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

/**
 * The accessibility service that passes head-unit touches to the phone in taxi mode. Declared for
 * the manifest and the gesture helper; its behaviour awaits the taxi issue.
 */
public final class TaxiTouchService extends AccessibilityService {
    @Override public void onAccessibilityEvent(AccessibilityEvent event) {}

    @Override public void onInterrupt() {}
}
