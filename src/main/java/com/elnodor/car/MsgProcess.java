/*
 * Runs one head-unit session at a time over a pair of accessory streams: startProjection ends any
 * earlier Session and starts a new one, whose reader thread splits the input into channel and
 * length frames and handles command and input messages. Replies answer the version, info,
 * authentication and video-init handshake, and VIDEO_ENCODER_START creates the transcoder, then
 * the optional extra display, then the Android Auto bridge, whose video and audio feed the
 * transcoder and the mixer. The mixer's PCM goes back out on the media channel, after a single
 * MEDIA_INIT. Touch and key reports are assembled into actions, the panel picks which surface owns
 * each touch, and taxi-mode strokes become accessibility gestures. The panel and mixer are created
 * once and reused by every session; after shutdown no session starts.
 */
package com.elnodor.car;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import com.baidu.carlife.protobuf.CarlifeAuthenRequestProto.CarlifeAuthenRequest;
import com.baidu.carlife.protobuf.CarlifeTouchEventProto.CarlifeTouchEvent;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Owner of one head-unit session: speaks the CarLife link over the accessory streams (frames of
 * int32 channel, int32 length, payload; big-endian), sends the mixer's PCM to the car and routes
 * the head unit's touches and keys through the side panel.
 */
final class MsgProcess {
    /**
     * Called from the reader thread: onVISSize after each video init, onVISID with field 3 of
     * HU_INFO or an empty string, onProtocolEvent for each event; only onProtocolEvent is guarded,
     * so a throw from the other two ends the session through readLoop's catch.
     */
    interface InfoListener {
        void onVISSize(int width, int height);
        void onVISID(String id);
        void onProtocolEvent(String event);
    }

    /**
     * Outer frame channels; frames received on any other channel are only logged.
     */
    static final int CHANNEL_CMD = 1, CHANNEL_VIDEO = 2, CHANNEL_MEDIA = 3, CHANNEL_INPUT = 6;
    /**
     * Service types from the message header: the reader acts on the HU_ ones, the three
     * VIDEO_ENCODER_ requests and INPUT_EVENT, and the session sends the others.
     */
    static final int HU_PROTOCOL_VERSION = 0x00018001, PROTOCOL_VERSION_MATCH_STATUS = 0x00010002,
            HU_INFO = 0x00018003, MD_INFO = 0x00010004, HU_AUTHEN_REQUEST = 0x00018005,
            MD_AUTHEN_RESPONSE = 0x00010006, VIDEO_ENCODER_INIT = 0x00018007, VIDEO_ENCODER_INIT_DONE = 0x00010008,
            VIDEO_ENCODER_START = 0x00018009, VIDEO_ENCODER_PAUSE = 0x0001800B, VIDEO_DATA = 0x00020001,
            MEDIA_INIT = 0x00030001, MEDIA_STOP = 0x00030002, MEDIA_DATA = 0x00030003, INPUT_EVENT = 0x00068001;
    /** Linux input event types and codes that the head unit reports. */
    static final int EV_SYN = 0, EV_KEY = 1, EV_ABS = 3, ABS_X = 0, ABS_Y = 1, BTN_TOUCH = 0x14a;
    /** The head unit's phone area while another app than Uklon or a call is in front. */
    static final String TAXI_COVER = "Uklon не на екрані: інший застосунок приховано";
    /** A frame larger than this can only be a broken stream. */
    static final int MAX_FRAME = 8 * 1024 * 1024;
    /** Head-unit media key codes and the Android key each one stands for. */
    private static final Map<Integer, Integer> MEDIA_KEYS = new HashMap<>();
    static {
        // Only a press (value 1) of one of these codes becomes a key; releases and unmapped codes
        // are ignored.
        MEDIA_KEYS.put(163, KeyEvent.KEYCODE_MEDIA_NEXT);
        MEDIA_KEYS.put(165, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        MEDIA_KEYS.put(200, KeyEvent.KEYCODE_MEDIA_PLAY);
        MEDIA_KEYS.put(201, KeyEvent.KEYCODE_MEDIA_PAUSE);
    }

    private final MainActivity activity;
    /**
     * Upper bound on frame rate: a head unit's requested rate is clamped to it, and a request of
     * zero or less uses it as is.
     */
    private final int fps;
    /**
     * Passed unchanged to each session's transcoder and shown in the video-init log.
     */
    private final int bitrate;
    private final InfoListener listener;
    /**
     * Shared by all sessions and reset at each startProjection; it decides touch ownership and the
     * current source.
     */
    private final PusicarPanel panel = new PusicarPanel();
    /**
     * Started by Session.start and stopped by Session.end, so each session restarts the same
     * mixer.
     */
    private final AndroidAutoAudioMixer mixer = new AndroidAutoAudioMixer();
    /**
     * The live session or null; read and replaced only while holding this object's lock.
     */
    private Session session;
    /**
     * Once set, startProjection returns without starting anything.
     */
    private boolean shutDown;

    MsgProcess(MainActivity activity, int fps, int bitrate, InfoListener listener) {
        this.activity = activity;
        this.fps = fps;
        this.bitrate = bitrate;
        this.listener = listener;
    }

    /** Ends any session on older streams and starts one on these. */
    synchronized void startProjection(InputStream in, OutputStream out) {
        if (shutDown) return;
        // The older session's streams are closed and its mixer stopped before the new session
        // opens on the new streams.
        if (session != null) session.end();
        // Touch ownership and source start over for the new head unit.
        panel.reset();
        session = new Session(in, out);
        session.start();
    }

    /** Ends the current streams' session, so a later startProjection starts clean. */
    synchronized void resetUsb() {
        // end() runs at most once per session through its open flag, so calling this after a
        // failure or twice is harmless.
        if (session != null) session.end();
        session = null;
    }

    /** Ends everything this MsgProcess started; it starts nothing afterwards. */
    synchronized void shutdown() {
        shutDown = true;
        resetUsb();
    }

    /** Text typed on the phone, into the head unit's YouTube page. */
    void youtubeInsertText(String text, boolean submit) {
        // Does nothing when there is no session or no extra display, as before the first video
        // start or when the transcoder offers no extra surface.
        PusicarExtraDisplay extra = extraDisplay();
        if (extra != null) extra.youtubeInsertText(text, submit);
    }

    void youtubePressEnter() {
        PusicarExtraDisplay extra = extraDisplay();
        if (extra != null) extra.youtubePressEnter();
    }

    /**
     * Synchronized so the session reference is read under the same lock that replaces it;
     * extraDisplay itself is volatile.
     */
    private synchronized PusicarExtraDisplay extraDisplay() {
        return session == null ? null : session.extraDisplay;
    }

    /**
     * Logs first, then notifies; a listener throw is dropped so the reader or sender that raised
     * the event keeps going.
     */
    private void event(String text) {
        Utils.log(text);
        try { listener.onProtocolEvent(text); } catch (Throwable ignored) {}
    }

    /** Builds a protobuf body from field number / value pairs (Integer or String values). */
    static byte[] fields(Object... numberValue) {
        // Example: fields(1, 48000, 2, 2, 3, 16) writes three int32 fields numbered 1 to 3.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            CodedOutputStream out = CodedOutputStream.newInstance(bytes);
            // Pairs are taken two at a time; an odd trailing element is ignored, and a value that
            // is not a String is cast to Integer, so any other type throws ClassCastException.
            for (int i = 0; i + 1 < numberValue.length; i += 2) {
                int number = (Integer) numberValue[i];
                Object value = numberValue[i + 1];
                if (value instanceof String) out.writeString(number, (String) value);
                else out.writeInt32(number, (Integer) value);
            }
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            // Wrapped unchecked so callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    /** Reads the varint fields of a body by number; other wire types are skipped. */
    static Map<Integer, Object> parse(byte[] body) throws IOException {
        // A field number seen twice keeps the later value.
        Map<Integer, Object> values = new HashMap<>();
        CodedInputStream in = CodedInputStream.newInstance(body);
        int tag;
        // readTag returns 0 at the end of the body, which ends the loop.
        while ((tag = in.readTag()) != 0) {
            // A tag holds the field number above three wire-type bits: tag 0x08 is field 1 with
            // wire type 0, tag 0x1A is field 3 with wire type 2.
            int number = tag >>> 3;
            int wireType = tag & 7;
            // Wire type 0 is read as int32 and wire type 2 as a UTF-8 string, where invalid UTF-8
            // throws; fixed-width and group fields are skipped.
            if (wireType == 0) values.put(number, in.readInt32());
            else if (wireType == 2) values.put(number, in.readStringRequireUtf8());
            else in.skipField(tag);
        }
        return values;
    }

    /**
     * A missing or string-valued field reads as 0, which the version check and the fps clamp then
     * treat as their ordinary low case.
     */
    private static int intField(Map<Integer, Object> values, int number) {
        Object value = values.get(number);
        return value instanceof Integer ? (Integer) value : 0;
    }

    /** Collects Linux-style input reports into touch actions and media keys. */
    static final class ReportAssembler {
        /**
         * Last absolute position; kept across reports, so a SYN without new ABS_X or ABS_Y reuses
         * it.
         */
        int x, y;
        /**
         * -1 means no BTN_TOUCH since the last SYN, 1 pressed, 0 released.
         */
        private int pendingTouch = -1;
        /**
         * True between an emitted DOWN and its UP.
         */
        private boolean touching;
        /**
         * Android key waiting for pressedKey(); a second press before it is read replaces it.
         */
        private int pendingKey;

        /** Returns the MotionEvent action a SYN closes, or -1; pressedKey() then holds a key. */
        int feed(int type, int code, int value) {
            // Example: ABS_X 100, ABS_Y 50, BTN_TOUCH 1, SYN returns ACTION_DOWN at (100, 50);
            // ABS_X 120, SYN returns ACTION_MOVE; BTN_TOUCH 0, SYN returns ACTION_UP. BTN_TOUCH is
            // matched before the media table, so it never counts as a media key.
            if (type == EV_ABS && code == ABS_X) x = value;
            else if (type == EV_ABS && code == ABS_Y) y = value;
            else if (type == EV_KEY && code == BTN_TOUCH) pendingTouch = value != 0 ? 1 : 0;
            else if (type == EV_KEY && value == 1 && MEDIA_KEYS.containsKey(code)) pendingKey = MEDIA_KEYS.get(code);
            else if (type == EV_SYN) {
                int action = -1;
                // A repeated press while touching, or a SYN with no button change while touching,
                // counts as a move; a release while not touching, or a SYN with no press while not
                // touching, returns -1.
                if (pendingTouch == 1 && !touching) action = MotionEvent.ACTION_DOWN;
                else if (pendingTouch == 0 && touching) action = MotionEvent.ACTION_UP;
                else if (touching) action = MotionEvent.ACTION_MOVE;
                if (action == MotionEvent.ACTION_DOWN) touching = true;
                if (action == MotionEvent.ACTION_UP) touching = false;
                // Cleared at each SYN so a button state applies to one report only.
                pendingTouch = -1;
                return action;
            }
            return -1;
        }

        /** The Android key code of a media key pressed in the last report, once; 0 when none. */
        int pressedKey() {
            // Read-and-clear, so each press is handed out once.
            int key = pendingKey;
            pendingKey = 0;
            return key;
        }
    }

    /** One head-unit session on one pair of accessory streams. */
    private final class Session {
        private final InputStream in;
        private final OutputStream out;
        /**
         * Keeps each frame whole on out, since send is called from the reader's handlers and from
         * mixer and transcoder callbacks.
         */
        private final Object writeLock = new Object();
        /**
         * Base of the millisecond timestamp in video and media headers.
         */
        private final long startedAt = SystemClock.elapsedRealtime();
        private final ReportAssembler reports = new ReportAssembler();
        /**
         * open turns false once, in end(); failed lets only the first error be reported.
         */
        private final AtomicBoolean open = new AtomicBoolean(true), failed = new AtomicBoolean();
        /**
         * Set by the first sendPcm; end sends MEDIA_STOP only when it is set.
         */
        private boolean mediaInitSent;
        private DisplayGeometry geometry;
        private int headUnitWidth, headUnitHeight;
        /**
         * Volatile because the transcoder's sink reads it and drops video units while it is false.
         */
        private volatile boolean videoStarted;
        /**
         * Last source touch() acted on; a different panel source triggers the switch handling.
         */
        private volatile int lastSource = PusicarPanel.AA;
        private Thread reader;
        private AndroidAutoVideoTranscoder transcoder;
        private volatile PusicarExtraDisplay extraDisplay;
        private volatile AndroidAutoFullBridge bridge;
        private boolean bridgeActive;
        private volatile TaxiLayout taxiLayout;
        /**
         * Capture size the current taxiLayout was computed for; status() compares it with
         * TaxiCaptureService's live size.
         */
        private volatile int taxiCaptureWidth, taxiCaptureHeight;
        /**
         * Side of the phone picture in taxi mode; the swap button flips it.
         */
        private boolean phoneRight = true;
        /**
         * Area hit by the last DOWN, kept until UP or CANCEL so the whole stroke goes where it
         * began.
         */
        private TaxiGeometry taxiDownArea;
        /**
         * Points of the current phone stroke, already in capture pixels.
         */
        private final java.util.List<float[]> stroke = new java.util.ArrayList<>();
        private long strokeStart;

        Session(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }

        void start() {
            event("USB opened");
            // Mixer output goes through sendPcm, which drops PCM once the session is closed.
            mixer.start(new AndroidAutoAudioMixer.Listener() {
                @Override public void onPcm(byte[] pcm) { sendPcm(pcm); }
                @Override public void onStatus(String text) { event(text); }
            });
            // The reader runs until end() or the first read error.
            reader = new Thread(this::readLoop, "carlife-reader");
            reader.start();
        }

        void end() {
            // compareAndSet lets end run once when the reader, a failed write and startProjection
            // all reach it.
            if (!open.compareAndSet(true, false)) return;
            mixer.stop();
            if (bridge != null) bridge.stop();
            if (extraDisplay != null) extraDisplay.release();
            if (transcoder != null) transcoder.release();
            // Written before the streams close; if this write fails, fail() sees open already
            // false and returns.
            if (mediaInitSent) send(CHANNEL_MEDIA, MEDIA_STOP, new byte[0]);
            try { in.close(); } catch (IOException ignored) {}
            try { out.close(); } catch (IOException ignored) {}
            // The reader is interrupted only when end runs on another thread; on the reader itself
            // the loop stops at its next open check.
            if (reader != null && reader != Thread.currentThread()) reader.interrupt();
        }

        /** The first failure of a live session is reported once and ends it. */
        private void fail(String prefix, Exception e) {
            // Errors after end, or after a first failure, are dropped, so closing the streams does
            // not report a second error.
            if (!open.get() || !failed.compareAndSet(false, true)) return;
            event(prefix + e.getMessage());
            end();
        }

        private void readLoop() {
            DataInputStream data = new DataInputStream(in);
            try {
                // Each frame is a big-endian int32 channel, an int32 length and exactly that many
                // bytes; readInt throws EOFException at end of stream, which ends the session
                // through fail.
                while (open.get()) {
                    int channel = data.readInt();
                    int length = data.readInt();
                    // Checked before allocating, so a corrupt length cannot request a negative or
                    // huge array.
                    if (length < 0 || length > MAX_FRAME) throw new IOException("bad frame length " + length);
                    byte[] payload = new byte[length];
                    data.readFully(payload);
                    if (channel == CHANNEL_CMD || channel == CHANNEL_INPUT) onMessage(channel, payload);
                    else event("RX channel=" + channel + " len=" + length);
                }
            } catch (IOException e) {
                fail("USB read error: ", e);
            } catch (RuntimeException e) {
                // Runtime errors from the handlers, such as a listener throw or a cast failure,
                // end the session the same way as read errors.
                fail("USB read error: ", new IOException(e.toString(), e));
            }
        }

        private void onMessage(int channel, byte[] payload) throws IOException {
            // Example: payload 00 05 00 00 00 01 80 01 followed by five body bytes gives
            // bodyLength 5 and serviceType HU_PROTOCOL_VERSION.
            ByteBuffer buffer = ByteBuffer.wrap(payload);
            if (payload.length < 8) throw new IOException("short message " + payload.length);
            // Masked to read as unsigned, up to 65535; bytes after the body in the frame are
            // ignored.
            int bodyLength = buffer.getShort() & 0xffff;
            // The second uint16 is skipped unchecked.
            buffer.getShort();
            int serviceType = buffer.getInt();
            if (bodyLength > buffer.remaining()) throw new IOException("body length " + bodyLength + " past frame");
            byte[] body = new byte[bodyLength];
            buffer.get(body);
            // Input events are not logged.
            if (serviceType != INPUT_EVENT) event(String.format(Locale.ROOT, "RX CMD 0x%08X len=%d", serviceType, bodyLength));
            switch (serviceType) {
                case HU_PROTOCOL_VERSION: {
                    Map<Integer, Object> version = parse(body);
                    int major = intField(version, 1);
                    event("HU protocol " + major + "." + intField(version, 2));
                    // Major version 1 answers match status 1, any other major 0; MD_INFO follows
                    // either way.
                    send(CHANNEL_CMD, PROTOCOL_VERSION_MATCH_STATUS, fields(1, major == 1 ? 1 : 0));
                    send(CHANNEL_CMD, MD_INFO, fields(1, "Android", 2, String.valueOf(Build.MODEL), 3, appVersion()));
                    break;
                }
                case HU_INFO: {
                    Object cuid = parse(body).get(3);
                    listener.onVISID(cuid instanceof String ? (String) cuid : "");
                    break;
                }
                case HU_AUTHEN_REQUEST:
                    // Echoes the request's random value back as field 1 of the response.
                    send(CHANNEL_CMD, MD_AUTHEN_RESPONSE, fields(1, CarlifeAuthenRequest.parseFrom(body).getRandomValue()));
                    break;
                case VIDEO_ENCODER_INIT: {
                    Map<Integer, Object> init = parse(body);
                    // Fields 1, 2 and 3 are width, height and fps; a missing one arrives as 0.
                    videoInit(intField(init, 1), intField(init, 2), intField(init, 3));
                    break;
                }
                case VIDEO_ENCODER_START:
                    // Set before startVideo, so the sink does not drop the first units the
                    // transcoder produces.
                    videoStarted = true;
                    event("Video start " + headUnitWidth + "x" + headUnitHeight);
                    startVideo();
                    // The first start marks the projection running, once per session, with or without Android Auto's video.
                    if (!bridgeActive) {
                        bridgeActive = true;
                        event("HU video start -> Android Auto video/audio bridge active");
                    }
                    break;
                case VIDEO_ENCODER_PAUSE:
                    // Clearing the flag also makes the sink drop units produced before
                    // setRunning(false) takes effect.
                    videoStarted = false;
                    event("Video pause");
                    if (transcoder != null) transcoder.setRunning(false);
                    break;
                case INPUT_EVENT: {
                    CarlifeTouchEvent report = CarlifeTouchEvent.parseFrom(body);
                    // The touch action is routed first; the key is taken only on SYN, when the
                    // report is complete.
                    int action = reports.feed(report.getType(), report.getCode(), report.getValue());
                    if (action >= 0) touch(action, reports.x, reports.y);
                    if (report.getType() == EV_SYN) {
                        int key = reports.pressedKey();
                        if (key != 0) mediaKey(key);
                    }
                    break;
                }
                default:
                    break;
            }
        }

        private String appVersion() {
            try {
                // Any lookup failure gives an empty string.
                return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            } catch (Exception e) {
                return "";
            }
        }

        /**
         * The saved Android Auto profile and density shape the geometry; a size it rejects runs
         * the session at the fallback. A new size while video runs asks for a reconnect.
         */
        private void videoInit(int width, int height, int requestedFps) {
            // aa_resolution defaults to 0 and base_dpi to 160 when unset.
            SharedPreferences prefs = activity.getSharedPreferences("pusicar_display", Context.MODE_PRIVATE);
            DisplayGeometry next;
            try {
                // Example: with fps 30, a request of 60 gives 30, a request of 24 gives 24, and a
                // request of 0 gives 30.
                next = DisplayGeometry.of(width, height, requestedFps > 0 ? Math.min(requestedFps, fps) : fps,
                        prefs.getInt("aa_resolution", 0), prefs.getInt("base_dpi", 160));
            } catch (IllegalArgumentException e) {
                event("Display unavailable: " + width + "x" + height + " (" + e.getMessage() + ")");
                next = DisplayGeometry.fallback();
            }
            // Only logged; geometry is replaced below, while an existing transcoder keeps the
            // geometry it was built with.
            if (geometry != null && videoStarted && (next.width != geometry.width || next.height != geometry.height)) {
                event("Display changed: " + geometry.width + "x" + geometry.height + " -> " + next.width + "x" + next.height);
            }
            geometry = next;
            headUnitWidth = next.width;
            headUnitHeight = next.height;
            event("Video init: " + next.width + "x" + next.height + "@" + next.fps + " AA " + next.sourceWidth + "x"
                    + next.sourceHeight + " bitrate=" + bitrate);
            // The head unit is told the geometry's size and fps, which may differ from what it
            // asked for, as with the fallback.
            listener.onVISSize(next.width, next.height);
            send(CHANNEL_CMD, VIDEO_ENCODER_INIT_DONE, fields(1, next.width, 2, next.height, 3, next.fps));
        }

        /** The first start creates the session's transcoder; later ones resume it with a key frame. */
        private void startVideo() {
            // A start before any VIDEO_ENCODER_INIT does nothing.
            if (geometry == null) return;
            if (transcoder != null) {
                transcoder.setRunning(true);
                return;
            }
            transcoder = new AndroidAutoVideoTranscoder(activity, geometry, bitrate, panel, new AndroidAutoVideoTranscoder.Scene() {
                // The extra display is shown during its startup splash or while the panel's source
                // is neither Android Auto nor Uklon.
                @Override public int source() { return panel.source(); }
                @Override public boolean showExtra() {
                    int source = panel.source();
                    PusicarExtraDisplay extra = extraDisplay;
                    return extra != null && (extra.startupActive() || (source != PusicarPanel.AA && source != PusicarPanel.UKLON));
                }
                @Override public String status() {
                    if (panel.source() == PusicarPanel.UKLON) {
                        // The capture size can change at any time, so each status poll in Uklon
                        // mode recomputes the layout when the stored size no longer matches.
                        if (taxiCaptureWidth != TaxiCaptureService.captureWidth || taxiCaptureHeight != TaxiCaptureService.captureHeight) updateTaxiLayout();
                        return TaxiTouchService.phoneShown() ? TaxiCaptureService.error() : TAXI_COVER;
                    }
                    PusicarExtraDisplay extra = extraDisplay;
                    return extra == null ? "" : extra.status();
                }
            }, new AndroidAutoVideoTranscoder.Sink() {
                // Units arriving while paused are dropped, not queued.
                @Override public void onVideoUnit(byte[] annexB, boolean keyFrame) { if (videoStarted) send(CHANNEL_VIDEO, VIDEO_DATA, annexB); }
                @Override public void onError(String message) { event(message); }
            });
            transcoder.start();
            Surface surface = transcoder.extraSurface();
            // With no extra surface the bridge starts now; otherwise it waits for the splash's
            // onStartupFinished.
            if (surface == null) {
                startBridge();
                return;
            }
            // TV audio switches the mixer into TV mode and queues the PCM, leaving the TV source
            // switches it back, and closing the settings screen returns to Android Auto.
            extraDisplay = new PusicarExtraDisplay(activity, surface, headUnitWidth, headUnitHeight, this::closeExtraScreen,
                    (rate, channels, encoding, pcm) -> { mixer.setTvMode(true); mixer.enqueueTv(rate, channels, encoding, pcm); },
                    mode -> { if (mode != PusicarPanel.TV) mixer.setTvMode(false); },
                    this::youtubePlayback,
                    new PusicarExtraDisplay.StartupListener() {
                        @Override public void onStartupAudio(int rate, int channels, int encoding, byte[] pcm) {
                            mixer.setTvMode(true);
                            mixer.enqueueTv(rate, channels, encoding, pcm);
                        }
                        @Override public void onStartupFinished() {
                            // TV mode stays on after the splash only when the panel is already on
                            // the TV source.
                            if (panel.source() != PusicarPanel.TV) mixer.setTvMode(false);
                            event("Startup finished");
                            startBridge();
                        }
                    });
            extraDisplay.startStartupSplash();
        }

        /** Android Auto's side of the session, once per session. */
        private synchronized void startBridge() {
            // Synchronized with the bridge and open checks, so a second call or a late
            // onStartupFinished after end starts nothing.
            if (bridge != null || !open.get()) return;
            bridge = new AndroidAutoFullBridge(activity, geometry, new AndroidAutoFullBridge.Listener() {
                @Override public void onVideo(byte[] unit, long presentationUs) {
                    // Read once into a local, since the field is set on another thread and may
                    // still be null.
                    AndroidAutoVideoTranscoder video = transcoder;
                    if (video != null) video.feedAndroidAuto(unit, presentationUs);
                }
                @Override public void onAudio(int streamType, int sampleRate, int channels, byte[] pcm) {
                    mixer.enqueue(streamType, sampleRate, channels, pcm);
                }
                @Override public void onEvent(String text) { event(text); }
            });
            bridge.start();
        }

        /** The settings screen's back and save: Android Auto again. */
        private void closeExtraScreen() {
            // The panel, lastSource and the display all go to AA together, so the next touch()
            // sees no source change to handle.
            panel.returnToAA(SystemClock.uptimeMillis());
            lastSource = PusicarPanel.AA;
            PusicarExtraDisplay extra = extraDisplay;
            if (extra != null) extra.show(PusicarPanel.AA);
        }

        /** While the YouTube page plays, its sound comes back through Android Auto's media audio. */
        private void youtubePlayback(boolean playing) {
            mixer.setYoutubeLowLatency(playing);
            if (playing) event("PUSICAR_YOUTUBE_DIRECT_AUDIO");
        }

        /** Scales head-unit pixels into the overlay's 720-high space and asks the panel for the owner. */
        private void touch(int action, int x, int y) {
            // Touches before any video init are dropped.
            if (geometry == null) return;
            // Example: a 1280x480 head unit gives scale 1.5, so (640, 240) becomes (960, 360) in a
            // 1920-wide, 720-high space.
            float scale = 720f / headUnitHeight;
            int owner = panel.touch(action, x * scale, y * scale, headUnitWidth * scale, SystemClock.uptimeMillis());
            // Only the surround owner gets scaled coordinates; the front display and Android Auto
            // get raw head-unit pixels.
            if (owner == PusicarPanel.SURROUND) taxiTouch(action, x * scale, y * scale);
            PusicarExtraDisplay extra = extraDisplay;
            if (owner == PusicarPanel.FRONT && extra != null) extra.touch(action, x, y);
            AndroidAutoFullBridge aa = bridge;
            if (owner == PusicarPanel.AA && aa != null) aa.touch(action, x, y, headUnitWidth, headUnitHeight);
            int source = panel.source();
            // Handled after this touch has been routed to its owner.
            if (source != lastSource) {
                lastSource = source;
                event("Source " + source);
                // In Uklon mode the extra display is told to show AA, and the taxi layout is built
                // for the transcoder.
                if (extra != null) extra.show(source == PusicarPanel.UKLON ? PusicarPanel.AA : source);
                if (source == PusicarPanel.UKLON) {
                    TaxiTouchService.launchUklon(activity);
                    updateTaxiLayout();
                } else if (taxiLayout != null) {
                    // Cleared under the session lock, the same one updateTaxiLayout holds, so a
                    // status poll cannot set a layout in between.
                    synchronized (this) {
                        taxiLayout = null;
                        if (transcoder != null) transcoder.setTaxiLayout(null);
                    }
                }
            }
        }

        /** Taxi mode's layout for the capture's current size; frames redo it when that size changes. */
        private synchronized void updateTaxiLayout() {
            // Returns early outside Uklon mode, so a status poll racing a source change does not
            // bring a layout back.
            if (panel.source() != PusicarPanel.UKLON) return;
            taxiCaptureWidth = TaxiCaptureService.captureWidth;
            taxiCaptureHeight = TaxiCaptureService.captureHeight;
            // Width in the 720-high space, capture size, phone side and the content aspect ratio
            // together shape the layout.
            taxiLayout = TaxiLayout.compute(headUnitWidth * 720f / headUnitHeight, taxiCaptureWidth,
                    taxiCaptureHeight, phoneRight, geometry.contentWidth / (float) geometry.contentHeight);
            if (transcoder != null) transcoder.setTaxiLayout(taxiLayout);
            event("Taxi phone " + (phoneRight ? "right" : "left"));
        }

        /**
         * A taxi-mode touch in the overlay's 720-high space: exit and swap act when released where
         * pressed, the phone picture takes the stroke as one gesture in capture pixels while it is
         * shown (not covered), the Android Auto area goes to Android Auto.
         */
        private void taxiTouch(int action, float x, float y) {
            TaxiLayout layout = taxiLayout;
            if (layout == null) return;
            if (action == MotionEvent.ACTION_DOWN) {
                // Areas are tried in order exit, swap, phone, Android Auto; the first that
                // contains the point wins.
                taxiDownArea = layout.exit.contains(x, y) ? layout.exit : layout.swap.contains(x, y) ? layout.swap
                        : layout.phone.contains(x, y) ? layout.phone : layout.aa.contains(x, y) ? layout.aa : null;
                stroke.clear();
                strokeStart = SystemClock.uptimeMillis();
            }
            TaxiGeometry area = taxiDownArea;
            // A stroke that began outside every area, or a move with no DOWN, is ignored.
            if (area == null) return;
            boolean up = action == MotionEvent.ACTION_UP;
            // Exit and swap act only on release inside the same area where the press began.
            if (area == layout.exit && up && area.contains(x, y)) {
                panel.returnToAA(SystemClock.uptimeMillis());
            } else if (area == layout.swap && up && area.contains(x, y)) {
                phoneRight = !phoneRight;
                updateTaxiLayout();
            } else if (area == layout.phone) {
                // Example: phone area left 100, width 400 and capture width 1080 map x 300 to (300
                // - 100) / 400 * 1080 = 540.
                stroke.add(new float[]{(x - area.left) / area.width * TaxiCaptureService.captureWidth,
                        (y - area.top) / area.height * TaxiCaptureService.captureHeight});
                // The gesture is sent only on release and only while the phone is shown, with the
                // time since DOWN as its duration.
                if (up && TaxiTouchService.phoneShown()) {
                    float[] xs = new float[stroke.size()], ys = new float[stroke.size()];
                    for (int i = 0; i < xs.length; i++) { xs[i] = stroke.get(i)[0]; ys[i] = stroke.get(i)[1]; }
                    boolean sent = TaxiTouchService.gesture(xs, ys, SystemClock.uptimeMillis() - strokeStart);
                    if (!sent) event("Taxi touch: accessibility service off");
                }
            } else if (area == layout.aa) {
                AndroidAutoFullBridge aa = bridge;
                // Android Auto gets coordinates relative to the area, with the area's size as the
                // frame.
                if (aa != null) aa.touch(action, x - area.left, y - area.top, area.width, area.height);
            }
            if (up || action == MotionEvent.ACTION_CANCEL) taxiDownArea = null;
        }

        /** A media key goes to the extra screens first. */
        private void mediaKey(int keyCode) {
            PusicarExtraDisplay extra = extraDisplay;
            // The extra display is asked first, even while hidden; only a key it does not take
            // goes to Android Auto.
            boolean taken = extra != null && extra.onMediaKey(keyCode);
            AndroidAutoFullBridge aa = bridge;
            if (!taken && aa != null) aa.mediaKey(keyCode);
            event("Media key " + keyCode + (taken ? " -> extra screen" : " -> Android Auto"));
        }

        private void sendPcm(byte[] pcm) {
            if (!open.get()) return;
            // MEDIA_INIT goes once per session, before the first PCM frame, with fields 1 to 3 set
            // to 48000, 2 and 16.
            if (!mediaInitSent) {
                mediaInitSent = true;
                send(CHANNEL_MEDIA, MEDIA_INIT, fields(1, 48000, 2, 2, 3, 16));
            }
            send(CHANNEL_MEDIA, MEDIA_DATA, pcm);
        }

        /**
         * Command and input messages carry uint16 body length, uint16 0, int32 service type; video
         * and media carry int32 body length, int32 timestamp (ms), int32 service type.
         */
        private void send(int channel, int serviceType, byte[] body) {
            boolean command = channel == CHANNEL_CMD || channel == CHANNEL_INPUT;
            // Example: a command with a 6-byte body is 8 + 8 + 6 = 22 bytes with outer length 14;
            // a media frame with the same body is 26 bytes with outer length 18.
            ByteBuffer frame = ByteBuffer.allocate(8 + (command ? 8 : 12) + body.length);
            frame.putInt(channel).putInt((command ? 8 : 12) + body.length);
            if (command) frame.putShort((short) body.length).putShort((short) 0);
            else frame.putInt(body.length).putInt((int) (SystemClock.elapsedRealtime() - startedAt));
            frame.putInt(serviceType).put(body);
            try {
                // Writing the whole frame under the lock keeps frames from different callers from
                // interleaving.
                synchronized (writeLock) {
                    out.write(frame.array());
                    out.flush();
                }
                // Only command-channel sends are logged.
                if (command) event(String.format(Locale.ROOT, "TX 0x%08X len=%d", serviceType, body.length));
            } catch (IOException e) {
                // A failed write ends the session; later sends on the closed stream fail too, but
                // fail() ignores them since open is already false.
                fail("USB write error: ", e);
            }
        }
    }
}
