/*
 * Starts UpdateServer on port 443 from the stubs/updateserver folder and brings MainActivity up
 * unlicensed through MainActivityTest's helper. It then waits until an alert dialog appears, and
 * only after that closes the server. Next it prints every visible text in the window and the
 * newest dialog's title and message, and renders the decor view into a PNG. The activity reference
 * is kept outside the try block so the screen can still be read once the server is gone.
 */
package com.elnodor.car;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import updateserver.UpdateServer;

/**
 * The README's start command: with the update / licence server stand-in on this machine, launches
 * MainActivity under Robolectric as the app starts, prints the texts on screen and the update offer,
 * and writes target/screenshot.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        MainActivity activity;
        try (UpdateServer server = new UpdateServer(new File("stubs/updateserver"), 443)) {
            activity = MainActivityTest.startUnlicensed();
            MainActivityTest.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        }
        View root = activity.getWindow().getDecorView();
        print(root);
        ShadowAlertDialog offer = Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        System.out.println("Dialog: " + offer.getTitle() + "\n" + offer.getMessage());
        // The decor view is measured and laid out to exactly 1080 by 2340 pixels, the same size as
        // the bitmap, before draw is called. Without these two steps the view could keep a zero
        // size and the PNG would come out empty.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2340, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2340);
        Bitmap bitmap = Bitmap.createBitmap(1080, 2340, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshot.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    private static void print(View view) {
        // A view that is hidden or gone is skipped together with its whole subtree, so texts
        // inside a collapsed container are not printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println(text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
