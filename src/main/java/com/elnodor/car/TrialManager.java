/*
 * Asks the server for the demo's state on one background thread and caches the answer in the
 * "pusicar_trial" preferences. refreshFromServer and startFromServer go through call, which posts
 * the request, commits the answer with the elapsed-clock time it arrived, and hands the result
 * back on the main thread. The query methods read only that cache. A running state whose saved
 * time is ahead of the elapsed clock means the device rebooted since, and it then counts as
 * unknown. After close, no new calls run and no callbacks fire.
 */
package com.elnodor.car;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

/**
 * The 30-minute demo, kept by the server: POST {action: status | start, device, client} to
 * /api/trial.php answers {status: not_started | running | expired, remaining_ms}. The last answer
 * is cached in preferences; the countdown runs on elapsed time since that answer.
 */
final class TrialManager {
    /**
     * Runs on the main thread; on success message is the raw status word, otherwise translated
     * text.
     */
    interface Callback { void onResult(boolean ok, String message); }

    private final Context context;
    private final String deviceId, clientToken;
    private final SharedPreferences prefs;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so at most one request runs at a time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * volatile because the caller's thread sets these and the worker clears busy.
     */
    private volatile boolean busy, closed;

    TrialManager(Context context, String deviceId, String clientToken) {
        this.context = context.getApplicationContext();
        this.deviceId = deviceId;
        this.clientToken = clientToken;
        prefs = this.context.getSharedPreferences("pusicar_trial", Context.MODE_PRIVATE);
    }

    void refreshFromServer(Callback cb) { call("status", cb); }

    void startFromServer(Callback cb) { call("start", cb); }

    /** A running demo answered before a reboot (elapsed clock behind the answer) needs the server again. */
    boolean hasServerState() { return prefs.contains("state") && !rebooted(); }

    /**
     * A demo that has ended also counts as started.
     */
    boolean hasStarted() { String s = prefs.getString("state", ""); return "running".equals(s) || "expired".equals(s); }

    boolean isNotStarted() { return "not_started".equals(prefs.getString("state", "")); }

    boolean isExpired() {
        String s = prefs.getString("state", "");
        // A running demo counts as expired locally once remainingMs reaches 0; after a reboot that
        // is at once.
        return "expired".equals(s) || ("running".equals(s) && remainingMs() <= 0);
    }

    boolean canUseTrial() { return hasServerState() && !isExpired(); }

    /** What the server gave, less the time elapsed since; nothing after a reboot since that answer. */
    long remainingMs() {
        if (!"running".equals(prefs.getString("state", "")) || rebooted()) return 0;
        // Example: remaining_ms 600000 answered at elapsed 5000000; at elapsed 5200000 this gives
        // 400000.
        return Math.max(0, prefs.getLong("remaining_ms", 0) - (SystemClock.elapsedRealtime() - prefs.getLong("answered_elapsed", 0)));
    }

    String getCachedDescription() {
        if (!prefs.contains("state")) return tr("trial_server_required");
        // After a reboot a running state reads as expired, yet it still reports the saved answer
        // rather than an expired one.
        return isExpired() && !rebooted() ? tr("trial_last_expired") : tr("trial_last_saved");
    }

    private boolean rebooted() {
        // The elapsed clock restarts at boot, so a value below the answer's time shows a boot
        // after that answer.
        return "running".equals(prefs.getString("state", "")) && SystemClock.elapsedRealtime() < prefs.getLong("answered_elapsed", 0);
    }

    /**
     * shutdownNow interrupts a request in flight; closed drops its pending callback.
     */
    void close() { closed = true; worker.shutdownNow(); }

    private String tr(String key) { return PusicarLanguage.t(context, key); }

    private void call(String action, Callback cb) {
        // After close the callback is never called.
        if (closed) return;
        // A second call during a request fails at once through the normal callback path.
        if (busy) { deliver(cb, false, tr("trial_busy")); return; }
        busy = true;
        worker.execute(() -> {
            boolean ok = false;
            String message;
            try {
                JSONObject answer = post(new JSONObject().put("action", action).put("device", deviceId).put("client", clientToken));
                String state = answer.getString("status");
                // An unknown status is not cached and reports "trial_check_failed".
                if (!"not_started".equals(state) && !"running".equals(state) && !"expired".equals(state)) throw new IllegalStateException("Unknown trial state");
                // commit writes synchronously, so the cache is updated before the callback runs; a
                // negative remaining_ms is stored as 0.
                prefs.edit().putString("state", state).putLong("remaining_ms", Math.max(0, answer.optLong("remaining_ms", 0)))
                        .putLong("answered_elapsed", SystemClock.elapsedRealtime()).commit();
                ok = true;
                message = state;
            } catch (IOException e) {
                message = tr("trial_server_down");
            } catch (Exception e) {
                message = tr("trial_check_failed");
            } finally {
                // Cleared before delivery, so a callback can start another call.
                busy = false;
            }
            deliver(cb, ok, message);
        });
    }

    private void deliver(Callback cb, boolean ok, String message) {
        // closed is checked when the post runs, not when it is queued.
        main.post(() -> { if (!closed) cb.onResult(ok, message); });
    }

    /** Same host check and limits as OnlineServices: no redirects, a body of at most 64 KiB. */
    private JSONObject post(JSONObject payload) throws Exception {
        HttpsURLConnection c = OnlineServices.connection(OnlineServices.ROOT + "/api/trial.php");
        try {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) { out.write(payload.toString().getBytes(StandardCharsets.UTF_8)); }
            // A failed connection throws IOException here ("trial_server_down"); any status other
            // than 200 reports "trial_check_failed".
            if (c.getResponseCode() != 200) throw new IllegalStateException("Trial refused: " + c.getResponseCode());
            try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    // Exactly 65536 bytes are accepted; one byte more stops the read.
                    if (out.size() + n > 65_536) throw new IllegalStateException("Response too large");
                    out.write(buf, 0, n);
                }
                return new JSONObject(out.toString("UTF-8"));
            }
        } finally {
            c.disconnect();
        }
    }
}
