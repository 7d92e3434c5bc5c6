package com.elnodor.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static MainActivity startUnlicensed() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TextView banner = activity.findViewById(R.id.trial_banner);
        await(() -> PusicarLanguage.t(activity, "trial_internet").equals(banner.getText().toString()));
        return activity;
    }

    @Test
    public void unlicensedStartWithoutTrialServerShowsNeedsInternetScreen() throws Exception {
        MainActivity activity = startUnlicensed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activate_full).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.runtime_container).getVisibility());
        String deviceId = ((TextView) activity.findViewById(R.id.device_id)).getText().toString();
        assertTrue(deviceId.matches("[0-9A-F]{4}(-[0-9A-F]{4}){3}"));

        ((Button) activity.findViewById(R.id.copy_device_id)).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(deviceId, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
