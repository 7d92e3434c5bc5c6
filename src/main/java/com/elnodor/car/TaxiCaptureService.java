/*
 * Runs a foreground service that owns one MediaProjection. It uses the projection to mirror the
 * phone screen into a caller-supplied Surface through a virtual display and, on API 29+, to record
 * this app's own media playback as 48 kHz stereo 16-bit PCM passed to a static listener. Static
 * entry points reach the running service through the volatile instance field, which is set only
 * once a projection exists and is cleared in onDestroy. An audio_only start records sound without
 * a display, and a later screen start adds the display on the same projection. Failures are
 * reported as text through error(), and most of them also stop the service.
 */
package com.elnodor.car;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

/** Foreground service holding the MediaProjection for screen and playback audio capture. */
public final class TaxiCaptureService extends Service {
    /**
     * Called on the capture thread with a new array for each read, so the listener may keep it.
     * The format arguments are always 48000 and 2.
     */
    public interface AudioListener { void onAudio(int sampleRate, int channels, byte[] audio); }

    /**
     * Static callers copy this into a local once, so it cannot change between their checks.
     */
    private static volatile TaxiCaptureService instance;
    private static volatile String captureError = "";
    private static volatile AudioListener audioListener;
    /**
     * The last target given to attach, kept so that a service started later picks it up in
     * onStartCommand. Guarded by the class lock.
     */
    private static SurfaceTexture pendingTexture;
    private static Surface pendingSurface;
    /**
     * These start at 1 rather than 0. They are replaced by the real screen size on a screen start
     * and by projection resize callbacks.
     */
    public static volatile int captureWidth = 1, captureHeight = 1;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile MediaProjection projection;
    private VirtualDisplay display;
    private SurfaceTexture bufferTexture;
    private Surface surface;
    private AudioRecord audioRecord;
    private Thread audioThread;
    private volatile boolean audioRunning, audioOnlyMode;

    public static String error() { return captureError; }
    public static boolean audioCaptureActive() { TaxiCaptureService it = instance; return it != null && it.audioRecord != null && it.audioRunning; }
    public static boolean audioOnlyCaptureActive() { TaxiCaptureService it = instance; return it != null && it.projection != null && it.audioOnlyMode && it.audioRecord != null && it.audioRunning; }
    /**
     * Registering a listener after the projection exists starts recording right away.
     * startAudioCapture returns early when audio is already running, so repeated calls never
     * create a second recorder.
     */
    public static synchronized void attachAudio(AudioListener l) { audioListener = l; TaxiCaptureService it = instance; if (it != null && it.projection != null) it.startAudioCapture(); }
    public static boolean active() { TaxiCaptureService it = instance; return it != null && it.projection != null; }

    /** Stores the capture target; applied right away when the service is running. */
    public static synchronized void attach(Surface target, SurfaceTexture texture) {
        pendingSurface = target; pendingTexture = texture;
        TaxiCaptureService it = instance;
        // The change is applied on the main looper, the thread that also runs onStartCommand and
        // the projection callbacks.
        if (it != null) it.main.post(() -> { it.bufferTexture = texture; it.setSurface(target); });
    }

    public static void stopCapture(Context context) { context.stopService(new Intent(context, TaxiCaptureService.class)); }

    /**
     * Leaves an audio-only projection running, so that closing the screen view does not cut the
     * sound.
     */
    public static void stopCaptureUnlessAudioOnly(Context context) {
        TaxiCaptureService it = instance;
        if (it != null && it.projection != null && it.audioOnlyMode) return;
        stopCapture(context);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no projection consent result, so the service stops instead of
        // starting.
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel c = new NotificationChannel("pusicar_taxi_capture", "Пусикар Taxi", NotificationManager.IMPORTANCE_LOW);
                getSystemService(NotificationManager.class).createNotificationChannel(c);
            }
            // The notification's stop button sends this intent back through onStartCommand with
            // the "stop" action.
            PendingIntent stop = PendingIntent.getService(this, 1, new Intent(this, TaxiCaptureService.class).setAction("stop"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, "pusicar_taxi_capture") : new Notification.Builder(this);
            boolean audioOnly = intent.getBooleanExtra("audio_only", false);
            Notification n = builder.setContentTitle(audioOnly ? "Пусикар · звук YouTube" : "Пусикар · захват экрана").setContentText(audioOnly ? "Звук YouTube передаётся в автомобиль." : "Экран телефона передаётся на магнитолу. Телефон должен быть разблокирован.").setSmallIcon(R.drawable.ic_launcher).setOngoing(true).addAction(0, "Остановить", stop).build();
            // Foreground status, with the media-projection type on API 29+, is in place before
            // getMediaProjection is called and before a stop request is handled.
            if (Build.VERSION.SDK_INT >= 29) startForeground(4161, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            else startForeground(4161, n);
            if ("stop".equals(intent.getAction())) { stopSelf(); return START_NOT_STICKY; }
            // Repeated start commands reuse the running projection rather than requesting another.
            // Only a screen start on an audio-only projection goes on, to set up the screen below.
            if (projection != null && (audioOnly || !audioOnlyMode)) return START_NOT_STICKY;
            // Set before startAudioCapture and setSurface, which both read it.
            audioOnlyMode = audioOnly;
            if (projection == null) {
                captureError = "";
                // "data" and "code" carry the user's screen-capture consent result.
                Intent result = intent.getParcelableExtra("data");
                int code = intent.getIntExtra("code", 0);
                projection = ((MediaProjectionManager)getSystemService(MEDIA_PROJECTION_SERVICE)).getMediaProjection(code, result);
                // A stop from the system ends the service, and size changes arrive on the main
                // handler.
                projection.registerCallback(new MediaProjection.Callback() {
                    @Override public void onStop() { stopSelf(); }
                    @Override public void onCapturedContentResize(int w, int h) { resize(w, h); }
                }, main);
                // Published only after the projection and its callback exist, so static callers
                // never see an instance without a projection.
                synchronized (TaxiCaptureService.class) { instance = this; }
            }
            // Does nothing below API 29, without a listener, or without RECORD_AUDIO. attachAudio
            // can start it later.
            startAudioCapture();
            if (!audioOnlyMode) {
                DisplayMetrics metrics = new DisplayMetrics();
                ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
                // The virtual display is first sized to the full real screen.
                captureWidth = metrics.widthPixels; captureHeight = metrics.heightPixels;
                // Applies any target that was attached before the service existed.
                synchronized (TaxiCaptureService.class) { bufferTexture = pendingTexture; setSurface(pendingSurface); }
            } else { bufferTexture = null; surface = null; }
        } catch (Exception e) { captureError = "Захват остановлен: " + e.getClass().getSimpleName() + ". Повторите разрешение на телефоне."; stopSelf(); }
        // Also returned after a failure, which has already called stopSelf.
        return START_STICKY;
    }

    private synchronized void startAudioCapture() {
        if (Build.VERSION.SDK_INT < 29 || projection == null || audioRunning || audioListener == null) return;
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return;
        try {
            // Captures only USAGE_MEDIA playback from this app's own uid.
            AudioPlaybackCaptureConfiguration config = new AudioPlaybackCaptureConfiguration.Builder(projection).
                    addMatchingUsage(AudioAttributes.USAGE_MEDIA).addMatchingUid(Process.myUid()).build();
            AudioFormat format = new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).
                    setSampleRate(48000).setChannelMask(AudioFormat.CHANNEL_IN_STEREO).build();
            // 3840 bytes is 20 ms of 48 kHz stereo 16-bit audio (192000 bytes per second).
            int buffer = Math.max(AudioRecord.getMinBufferSize(48000, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT), 3840);
            audioRecord = new AudioRecord.Builder().setAudioFormat(format).setBufferSizeInBytes(buffer).setAudioPlaybackCaptureConfig(config).build();
            audioRecord.startRecording(); audioRunning = true;
            audioThread = new Thread(() -> {
                // Each read asks for 1920 bytes, which is 10 ms or 480 stereo frames.
                byte[] pcm = new byte[1920];
                try {
                    while (audioRunning) {
                        // Re-read on each pass because stopAudioCapture sets the field to null
                        // from another thread.
                        AudioRecord record = audioRecord;
                        if (record == null) return;
                        int read = record.read(pcm, 0, pcm.length, AudioRecord.READ_BLOCKING);
                        if (read > 0) {
                            AudioListener listener = audioListener;
                            if (listener != null) {
                                // Trimmed to the bytes actually read, so the listener never sees
                                // stale tail data.
                                byte[] copy = new byte[read];
                                System.arraycopy(pcm, 0, copy, 0, read);
                                // Listener exceptions are swallowed so they cannot end the capture
                                // loop.
                                try { listener.onAudio(48000, 2, copy); } catch (Throwable ignored) { }
                            }
                        } else if (read < 0) { captureError = "Ошибка захвата звука: " + read; return; }
                    }
                } catch (Throwable t) { captureError = "Ошибка захвата звука: " + t.getClass().getSimpleName(); }
                // A failed read ends the capture, so it reports inactive and can start again.
                finally { if (audioRunning) stopAudioCapture(); }
            }, "pusicar-playback-audio");
            audioThread.setPriority(Thread.MAX_PRIORITY); audioThread.start();
        } catch (Throwable t) { captureError = "Звук YouTube не захвачен: " + t.getClass().getSimpleName(); stopAudioCapture(); }
    }

    /**
     * Clears the running flag first so the loop exits, then waits at most 500 ms for the thread.
     * The join is skipped when the capture thread itself calls this, since it cannot wait for
     * itself.
     */
    private synchronized void stopAudioCapture() {
        audioRunning = false;
        AudioRecord record = audioRecord; audioRecord = null;
        // Failures to stop or release are ignored so the rest of the teardown still runs.
        if (record != null) { try { record.stop(); } catch (Throwable ignored) { } try { record.release(); } catch (Throwable ignored) { } }
        Thread thread = audioThread; audioThread = null;
        if (thread != null && thread != Thread.currentThread()) {
            try { thread.join(500); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        }
    }

    private void resize(int width, int height) {
        // Ignored in audio-only mode and for non-positive sizes.
        if (audioOnlyMode || width < 1 || height < 1) return;
        captureWidth = width; captureHeight = height;
        if (display != null) { try {
            // The texture buffer is resized before the display so new frames come at the new size.
            SurfaceTexture texture = bufferTexture; if (texture != null) texture.setDefaultBufferSize(width, height);
            display.resize(width, height, getResources().getDisplayMetrics().densityDpi);
        } catch (Exception e) { captureError = "Захват остановлен: " + e.getClass().getSimpleName() + ". Повторите разрешение на телефоне."; stopSelf(); } }
    }

    /**
     * With an existing display, the target is swapped in, and null detaches it. With no display,
     * only a non-null target creates one.
     */
    private void setSurface(Surface target) {
        if (audioOnlyMode) return;
        surface = target;
        if (projection == null) return;
        try {
            SurfaceTexture texture = bufferTexture; if (texture != null) texture.setDefaultBufferSize(captureWidth, captureHeight);
            if (display != null) display.setSurface(target);
            else if (target != null) display = projection.createVirtualDisplay("Pusicar Taxi screen", captureWidth, captureHeight,
                    getResources().getDisplayMetrics().densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, target, null, main);
        } catch (Exception e) { captureError = "Захват остановлен: " + e.getClass().getSimpleName() + ". Повторите разрешение на телефоне."; stopSelf(); }
    }

    /**
     * Audio recording, which is built on the projection, is stopped before the display and the
     * projection are released.
     */
    @Override public void onDestroy() {
        if (instance == this) instance = null;
        stopAudioCapture();
        if (display != null) { display.release(); display = null; }
        MediaProjection old = projection; projection = null; if (old != null) old.stop();
        surface = null;
        super.onDestroy();
    }

    /**
     * The service only runs through start commands, and binding returns null.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
