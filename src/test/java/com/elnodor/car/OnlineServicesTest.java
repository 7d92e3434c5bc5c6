/*
 * Runs UpdateServer from stubs/updateserver on port 443 around each test, and drives
 * MainActivity's update offer and online registration against it. awaitDialog polls until the
 * newest alert dialog carries the translated title, so a test acts on the dialog it expects and
 * not on an earlier one. The update test expects the offered 5.7.0 download to fail, leaving the
 * updates cache folder empty. The registration test expects address validation, then an activation
 * dialog, then a refusal that still stores the e-mail in lower case.
 */
package com.elnodor.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import updateserver.UpdateServer;

/** Update and licence sync against the server stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class OnlineServicesTest {
    private UpdateServer server;

    @Before
    public void startServer() throws Exception {
        server = new UpdateServer(new File("stubs/updateserver"), 443);
    }

    @After
    public void stopServer() {
        server.close();
    }

    private static AlertDialog awaitDialog(MainActivity activity, String titleKey) throws InterruptedException {
        String title = PusicarLanguage.t(activity, titleKey);
        MainActivityTest.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void updateIsOfferedOnResumeDownloadedCheckedAndRejected() throws Exception {
        MainActivity activity = MainActivityTest.startUnlicensed();
        AlertDialog offer = awaitDialog(activity, "update_title");
        String message = String.valueOf(shadowOf(offer).getMessage());
        assertTrue(message, message.contains("5.7.0") && message.contains("Stand-in test update"));
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TextView status = activity.findViewById(R.id.online_status);
        MainActivityTest.await(() -> PusicarLanguage.t(activity, "update_failed").equals(status.getText().toString()));
        // The updates folder is created for the download, but no file is left in it after the
        // failure.
        assertTrue(new File(activity.getCacheDir(), "updates").isDirectory());
        assertEquals(0, new File(activity.getCacheDir(), "updates").list().length);
    }

    @Test
    public void emailIsCheckedThenRegistrationEndsInRefusal() throws Exception {
        MainActivity activity = MainActivityTest.startUnlicensed();
        // The update offer appears on this start as well and is dismissed, so it cannot be
        // mistaken for the activation dialog.
        awaitDialog(activity, "update_title").dismiss();
        EditText email = activity.findViewById(R.id.online_email);
        email.setText("not-an-email");
        activity.findViewById(R.id.online_register).performClick();
        assertEquals(PusicarLanguage.t(activity, "email_invalid"), String.valueOf(email.getError()));

        email.setText("Driver@Mail.example");
        activity.findViewById(R.id.online_register).performClick();
        awaitDialog(activity, "online_activation").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TextView status = activity.findViewById(R.id.online_status);
        MainActivityTest.await(() -> PusicarLanguage.t(activity, "server_unavailable").equals(status.getText().toString()));
        assertEquals("driver@mail.example", activity.getSharedPreferences("pusicar_online", 0).getString("email", ""));
    }
}
