/*
 * Drives MainActivity under Robolectric from a fresh unlicensed start and checks the trial screen,
 * copying of the device id, the display settings dialog, the reconnect button and rejection of
 * licence codes. Every test begins with startUnlicensed, which waits until the trial banner says
 * internet is needed, so clicks only happen once the screen has settled. The package-visible await
 * and startUnlicensed helpers are also called from the other test classes. Views are reached by id
 * on the activity, or inside dialogs by walking the custom view tree with find.
 */
package com.elnodor.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Polls the condition for up to 20 seconds of wall-clock time, and returns at once without
     * idling if the condition is already true. Each round advances the main looper by 20 ms and
     * sleeps 20 ms, so work posted to the main thread from background threads gets run. Missing
     * the deadline throws AssertionError instead of returning false.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached");
            // The looper clock moves with real time, so delayed work on any looper comes due.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /**
     * setup() takes the activity through create, start and resume. The wait then lasts until the
     * trial banner text equals the translated string for trial_internet.
     */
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
        // The device id must be four groups of four upper-case hex digits joined by hyphens, for
        // example 0A1B-2C3D-4E5F-6071.
        assertTrue(deviceId.matches("[0-9A-F]{4}(-[0-9A-F]{4}){3}"));

        ((Button) activity.findViewById(R.id.copy_device_id)).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(deviceId, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * Walks the tree depth-first in pre-order, adding the root and every descendant of the given
     * type to the list it was given, and returns that list. Matches therefore come in layout
     * order, so get(0) is the first such view in the dialog.
     */
    private static <T extends View> List<T> find(View root, Class<T> type, List<T> into) {
        if (type.isInstance(root)) into.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) find(((ViewGroup) root).getChildAt(i), type, into);
        }
        return into;
    }

    @Test
    public void settingsRefuseBadCameraAddressThenSaveAndRelabelInEnglish() throws Exception {
        MainActivity activity = startUnlicensed();
        activity.findViewById(R.id.display_settings).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        View content = dialog.findViewById(android.R.id.custom);
        List<EditText> cameras = find(content, EditText.class, new ArrayList<>());
        // An ftp address must be refused: saving shows the camera_bad_url toast, and the stored
        // front URL stays empty.
        cameras.get(0).setText("ftp://camera.local/front");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle() runs the main-looper tasks queued by the click, such as the toast, before the
        // toast is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PusicarLanguage.t(activity, "camera_bad_url"), ShadowToast.getTextOfLatestToast());
        SharedPreferences extras = activity.getSharedPreferences("pusicar_extras", Context.MODE_PRIVATE);
        assertEquals("", extras.getString("front_camera_url", ""));

        activity.findViewById(R.id.display_settings).performClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        content = dialog.findViewById(android.R.id.custom);
        List<Spinner> spinners = find(content, Spinner.class, new ArrayList<>());
        // Taken in dialog order, these four spinner positions together produce the values checked
        // below: resolution 1080, base dpi 120, bitrate 16,000,000 and English labels on the main
        // screen.
        spinners.get(0).setSelection(1);
        spinners.get(1).setSelection(3);
        spinners.get(2).setSelection(0);
        spinners.get(3).setSelection(3);
        cameras = find(content, EditText.class, new ArrayList<>());
        cameras.get(0).setText("rtsp://camera.local/front");
        cameras.get(1).setText("https://camera.local/360");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences display = activity.getSharedPreferences("pusicar_display", Context.MODE_PRIVATE);
        assertEquals(1080, display.getInt("aa_resolution", 0));
        assertEquals(120, display.getInt("base_dpi", 0));
        assertEquals(16_000_000, display.getInt("video_bitrate", 0));
        assertEquals("rtsp://camera.local/front", extras.getString("front_camera_url", ""));
        assertEquals("https://camera.local/360", extras.getString("surround_camera_url", ""));
        assertEquals(PusicarLanguage.t("en", "display_settings"), ((Button) activity.findViewById(R.id.display_settings)).getText().toString());
    }

    @Test
    public void reconnectWithoutProjectionAllowedShowsActivationPanel() throws Exception {
        MainActivity activity = startUnlicensed();
        // The activation panel starts hidden, and tapping reconnect while projection is not
        // allowed must reveal it.
        assertEquals(View.GONE, activity.findViewById(R.id.activation_container).getVisibility());
        activity.findViewById(R.id.reconnect).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activation_container).getVisibility());
    }

    private static String b64(byte[] bytes) {
        // URL-safe Base64 with no line breaks and no = padding, the form the licence-code parts
        // are built in here.
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    @Test
    public void activationPanelTogglesAndEachRejectionShowsItsOwnMessage() throws Exception {
        MainActivity activity = startUnlicensed();
        activity.findViewById(R.id.activate_full).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activation_container).getVisibility());
        EditText code = activity.findViewById(R.id.license_code);
        TextView message = activity.findViewById(R.id.license_message);
        String deviceId = ((TextView) activity.findViewById(R.id.device_id)).getText().toString();
        // A well-formed payload that names this device, so in the last case only the 64-byte
        // signature part is left to be rejected.
        String payload = b64(("{\"product\":\"pusicar\",\"device\":\"" + deviceId + "\",\"expires\":0}").getBytes(StandardCharsets.UTF_8));
        // Each pair is the typed code and the language key of the message it must produce. The
        // cases are blank input, text with no dot-separated parts, a first part that is not JSON,
        // and a valid payload with a bad signature.
        String[][] cases = {
                {"  ", "license_enter"},
                {"garbage", "license_wrong_format"},
                {b64("not json".getBytes(StandardCharsets.UTF_8)) + "." + b64(new byte[64]), "license_wrong_format"},
                {payload + "." + b64(new byte[64]), "license_signature_invalid"},
        };
        for (String[] c : cases) {
            code.setText(c[0]);
            activity.findViewById(R.id.activate).performClick();
            // The typed code is passed as the assertion message, so a failure names the case that
            // broke.
            assertEquals(c[0], PusicarLanguage.t(activity, c[1]), message.getText().toString());
        }
        // None of the rejections may reveal the runtime view, and a second activate_full click
        // hides the panel again.
        assertEquals(View.GONE, activity.findViewById(R.id.runtime_container).getVisibility());
        activity.findViewById(R.id.activate_full).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.activation_container).getVisibility());
    }
}
