package com.elnodor.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrialManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private void answered(String state, long remainingMs, long answeredElapsed) {
        context.getSharedPreferences("pusicar_trial", Context.MODE_PRIVATE).edit().putString("state", state)
                .putLong("remaining_ms", remainingMs).putLong("answered_elapsed", answeredElapsed).commit();
    }

    @Test
    public void cachedRunningTrialCountsDownOnElapsedTimeAndExpires() {
        TrialManager trial = new TrialManager(context, "ID", "token");
        assertFalse(trial.hasServerState());
        assertEquals(PusicarLanguage.t(context, "trial_server_required"), trial.getCachedDescription());

        answered("running", 60_000, SystemClock.elapsedRealtime());
        trial = new TrialManager(context, "ID", "token");
        assertTrue(trial.hasServerState() && trial.hasStarted() && trial.canUseTrial());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(40_000, trial.remainingMs());
        assertEquals(PusicarLanguage.t(context, "trial_last_saved"), trial.getCachedDescription());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
        assertEquals(0, trial.remainingMs());
        assertTrue(trial.isExpired());
        assertFalse(trial.canUseTrial());
        assertEquals(PusicarLanguage.t(context, "trial_last_expired"), trial.getCachedDescription());
    }

    @Test
    public void answerCachedBeforeRebootGivesNoDemoWhileServerIsDown() throws Exception {
        answered("running", 60_000, SystemClock.elapsedRealtime() + 7L * 24 * 3600_000);
        MainActivity activity = MainActivityTest.startUnlicensed();
        assertEquals(PusicarLanguage.t(context, "trial_last_saved"), ((TextView) activity.findViewById(R.id.detail)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.runtime_container).getVisibility());
        assertFalse(new TrialManager(context, "ID", "token").canUseTrial());
    }

    @Test
    public void serverDownAnswersFailureOnceAndBusyWhileRunningAndNothingAfterClose() throws Exception {
        answered("not_started", 0, SystemClock.elapsedRealtime());
        TrialManager trial = new TrialManager(context, "ID", "token");
        List<String> results = new ArrayList<>();
        // A listener that never accepts holds the first call until it closes: the server goes down.
        try (ServerSocket silent = new ServerSocket(443, 1, InetAddress.getLoopbackAddress())) {
            trial.refreshFromServer((ok, message) -> results.add(ok + " " + message));
            trial.startFromServer((ok, message) -> results.add(ok + " " + message));
            MainActivityTest.await(() -> results.size() == 1);
        }
        MainActivityTest.await(() -> results.size() == 2);
        assertEquals("false " + PusicarLanguage.t(context, "trial_busy"), results.get(0));
        assertEquals("false " + PusicarLanguage.t(context, "trial_server_down"), results.get(1));
        assertTrue(trial.isNotStarted());

        trial.close();
        trial.refreshFromServer((ok, message) -> results.add("after close"));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, results.size());
    }
}
