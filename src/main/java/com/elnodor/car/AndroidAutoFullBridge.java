/*
 * Acts as the head-unit end of an Android Auto link over one TCP socket, on a thread of its own,
 * and reconnects two seconds after each failure until stop. run opens the socket and calls
 * session, which resets the per-connection state, sends the version request and then reads frames
 * in a loop. In that loop, assemble rejoins split messages per channel, decrypt unwraps encrypted
 * payloads, and onMessage routes each message to onControl, onMedia or a short inline reply.
 * onControl checks the version, drives handshake with the bytes gathered in tlsIn, and answers
 * service discovery. Once the handshake ends, encrypted turns true and send wraps each later
 * message. send is the only writer and holds writeLock, so replies from the reader thread never
 * interleave with frames from touch, mediaKey or stop.
 */
package com.elnodor.car;

import android.content.Context;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.google.protobuf.CodedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Plays the head unit towards Android Auto's head-unit server on this phone (TCP, host and port
 * from the "pusicar_aa" preferences, 127.0.0.1:5277 by default). Frames are channel byte, flag
 * byte, uint16 length (plus uint32 total length on the first frame of a split message); a message
 * is uint16 id and a protobuf. After the version exchange and the TLS handshake carried in control
 * messages (this side is the TLS client), messages are encrypted. Service discovery is answered
 * from DisplayGeometry and the Bluetooth head unit set by MainActivity.
 */
final class AndroidAutoFullBridge {
    /** Where the bridge's video, audio and events go. */
    interface Listener {
        /**
         * unit is the message body after the optional 8-byte timestamp; presentationUs is 0 for
         * MEDIA_DATA messages, which carry no timestamp.
         */
        void onVideo(byte[] unit, long presentationUs);
        /**
         * streamType is 0 for media (48 kHz stereo), 1 for speech and 2 for system sounds (both 16
         * kHz mono), matching what serviceDiscovery declares.
         */
        void onAudio(int streamType, int sampleRate, int channels, byte[] pcm);
        /**
         * Receives the same status lines that event writes to the log.
         */
        void onEvent(String event);
    }

    /**
     * Channel ids go in the first header byte of every frame, and the same ids are declared to the
     * phone in serviceDiscovery.
     */
    static final int CH_CONTROL = 0, CH_INPUT = 1, CH_SENSOR = 2, CH_VIDEO = 3, CH_MEDIA_AUDIO = 4,
            CH_SPEECH_AUDIO = 5, CH_SYSTEM_AUDIO = 6, CH_BLUETOOTH = 8;
    /**
     * Bits of the second header byte; FIRST and LAST together (value 3) mark a message that fits
     * in one frame.
     */
    static final int FLAG_FIRST = 1, FLAG_LAST = 2, FLAG_CONTROL = 4, FLAG_ENCRYPTED = 8;
    /**
     * Control ids are handled on channel 0, or on any channel when FLAG_CONTROL is set and the id
     * is below 0x8000.
     */
    static final int VERSION_REQUEST = 1, VERSION_RESPONSE = 2, SSL_HANDSHAKE = 3, AUTH_COMPLETE = 4,
            SERVICE_DISCOVERY_REQUEST = 5, SERVICE_DISCOVERY_RESPONSE = 6, CHANNEL_OPEN_REQUEST = 7,
            CHANNEL_OPEN_RESPONSE = 8, PING_REQUEST = 11, PING_RESPONSE = 12, NAVIGATION_FOCUS_REQUEST = 13,
            NAVIGATION_FOCUS_RESPONSE = 14, SHUTDOWN_REQUEST = 15, SHUTDOWN_RESPONSE = 16,
            AUDIO_FOCUS_REQUEST = 18, AUDIO_FOCUS_RESPONSE = 19;
    /**
     * Ids 0 and 1 carry stream data; ids from 0x8000 up are specific to the media channels.
     */
    static final int MEDIA_WITH_TIMESTAMP = 0, MEDIA_DATA = 1, MEDIA_SETUP_REQUEST = 0x8000, MEDIA_START = 0x8001,
            MEDIA_STOP = 0x8002, MEDIA_SETUP_RESPONSE = 0x8003, MEDIA_ACK = 0x8004, VIDEO_FOCUS_REQUEST = 0x8007,
            VIDEO_FOCUS_INDICATION = 0x8008;
    /**
     * SENSOR_NIGHT and SENSOR_DRIVING_STATUS serve both as sensor types in a start request and as
     * field numbers in a SENSOR_EVENT.
     */
    static final int SENSOR_START_REQUEST = 0x8001, SENSOR_START_RESPONSE = 0x8002, SENSOR_EVENT = 0x8003,
            SENSOR_NIGHT = 10, SENSOR_DRIVING_STATUS = 13;
    /**
     * These ids reuse values from the media and sensor sets; the channel decides what an id means.
     */
    static final int INPUT_EVENT = 0x8001, INPUT_BINDING_REQUEST = 0x8002, INPUT_BINDING_RESPONSE = 0x8003;
    /**
     * These ids are read only on CH_BLUETOOTH.
     */
    static final int BLUETOOTH_PAIRING_REQUEST = 0x8001, BLUETOOTH_PAIRING_RESPONSE = 0x8002;
    /**
     * The largest payload slice per frame; anything longer is split by send and rejoined by
     * assemble.
     */
    private static final int MAX_FRAME = 16384;
    private static final long RETRY_MS = 2000;

    /**
     * These are static and volatile, so a value set from another thread is seen by the next
     * serviceDiscovery. An empty MAC leaves out the Bluetooth channel, and an empty name falls
     * back to a default.
     */
    private static volatile String headUnitMac = "", headUnitName = "";

    private final Context context;
    private final DisplayGeometry geometry;
    private final Listener listener;
    /**
     * Maps a channel to the session id taken from MEDIA_START, which each MEDIA_ACK on that
     * channel echoes. Only the reader thread uses it.
     */
    private final Map<Integer, Integer> mediaSessions = new HashMap<>();
    /**
     * Holds one growing buffer per channel for the split message that is still open there. A new
     * first frame replaces it.
     */
    private final Map<Integer, ByteArrayOutputStream> partial = new HashMap<>();
    /**
     * Serialises whole messages in send, so frames from different threads never interleave on the
     * stream.
     */
    private final Object writeLock = new Object();
    private volatile boolean alive = true;
    /**
     * It is volatile so that stop and send's error path can close the current socket from other
     * threads.
     */
    private volatile Socket socket;
    /**
     * Stays null until the first session starts, and send drops messages while it is null.
     */
    private OutputStream out;
    private SSLEngine ssl;
    /**
     * Holds handshake bytes received but not yet used by the engine; join appends to it and unwrap
     * reads from it.
     */
    private ByteBuffer tlsIn = ByteBuffer.allocate(0);
    /**
     * Tells other threads whether the link can carry input and a shutdown request. run clears it
     * after each session.
     */
    private volatile boolean encrypted;
    /**
     * It is not reset per session, so "video started" is reported only once for the bridge's life.
     */
    private boolean videoStarted;
    private Thread thread;

    AndroidAutoFullBridge(Context context, DisplayGeometry geometry, Listener listener) {
        // The application context is kept, because the reader thread uses it for preferences,
        // assets and resources for as long as the bridge lives.
        this.context = context.getApplicationContext();
        this.geometry = geometry;
        this.listener = listener;
    }

    /** The car's Bluetooth hands-free address and name, declared to Android Auto. */
    static void setBluetoothHeadUnit(String mac, String name) {
        headUnitMac = mac;
        headUnitName = name;
    }

    /** Connects, and connects again after a failure, while the session lives. */
    void start() {
        // The thread runs run until alive turns false.
        thread = new Thread(this::run, "aa-bridge");
        thread.start();
    }

    /** An orderly shutdown towards Android Auto, then the link closes and no retry follows. */
    void stop() {
        alive = false;
        // The shutdown request is sent only once TLS is up. The socket is closed right after, so
        // the reply is not awaited.
        if (encrypted) send(CH_CONTROL, 0, SHUTDOWN_REQUEST, fields(1, 1));
        Socket s = socket;
        // Closing the socket makes the reader's blocking read throw, and run then returns because
        // alive is false.
        if (s != null) { try { s.close(); } catch (IOException ignored) {} }
        // Wakes run if it is in the two-second retry sleep, and run returns on that interrupt.
        if (thread != null) thread.interrupt();
    }

    /** A touch in head-unit pixels of a head unit viewWidth x viewHeight, as Android Auto content pixels. */
    void touch(int action, float x, float y, float viewWidth, float viewHeight) {
        // Touches before the handshake ends are dropped.
        if (!encrypted) return;
        // DOWN maps to 0 and UP to 1; every other action, such as MOVE or CANCEL, maps to 2.
        int aaAction = action == MotionEvent.ACTION_DOWN ? 0 : action == MotionEvent.ACTION_UP ? 1 : 2;
        // Pointer fields: x and y converted by geometry into content pixels, and pointer id 0 in
        // field 3.
        byte[] location = fields(1, geometry.touchX(x, viewWidth), 2, geometry.touchY(y, viewHeight), 3, 0);
        // The touch holds the location as field 1, then field 2 = 0 and field 3 = the action code.
        byte[] touch = concat(message(1, location), fields(2, 0, 3, aaAction));
        // The input event holds field 1 = elapsed realtime in microseconds and the touch under
        // field 3.
        send(CH_INPUT, 0, INPUT_EVENT, concat(fields64(1, SystemClock.elapsedRealtimeNanos() / 1000), message(3, touch)));
    }

    /** A media key (Android key code) pressed and released. */
    void mediaKey(int keyCode) {
        if (!encrypted) return;
        // Runs twice, with pressed 1 and then 0, so one press and one release are sent, each with
        // its own timestamp.
        for (int pressed = 1; pressed >= 0; pressed--) {
            // Button fields: 1 is the key code, 2 is the pressed state, and 3 and 4 are zero.
            byte[] button = message(1, fields(1, keyCode, 2, pressed, 3, 0, 4, 0));
            // Buttons go under field 4 of the input event, where touches use field 3.
            send(CH_INPUT, 0, INPUT_EVENT, concat(fields64(1, SystemClock.elapsedRealtimeNanos() / 1000), message(4, button)));
        }
    }

    private void event(String text) {
        Utils.log(text);
        listener.onEvent(text);
    }

    private void run() {
        while (alive) {
            // Host and port are read again on every attempt, so a changed preference takes effect
            // at the next reconnect.
            String host = context.getSharedPreferences("pusicar_aa", Context.MODE_PRIVATE).getString("host", "127.0.0.1");
            int port = context.getSharedPreferences("pusicar_aa", Context.MODE_PRIVATE).getInt("port", 5277);
            // try-with-resources closes the socket whether session returns or throws.
            try (Socket s = new Socket()) {
                // The socket is published before connect, so stop can close a connect that is
                // still in progress.
                socket = s;
                // The connect fails after 3 s, and the loop retries after RETRY_MS.
                s.connect(new InetSocketAddress(host, port), 3000);
                // Nagle's delay is turned off, because messages such as touches and acks are small
                // and need to go out at once.
                s.setTcpNoDelay(true);
                event("AA: connected " + host + ":" + port);
                session(s.getInputStream(), s.getOutputStream());
            } catch (Exception e) {
                // Errors after stop come from the closed socket and are not reported.
                if (alive) event("AA ERROR: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
            // Input and stop send nothing until the next session has finished its handshake.
            encrypted = false;
            if (!alive) return;
            // An interrupt from stop during the wait ends the thread.
            try { Thread.sleep(RETRY_MS); } catch (InterruptedException e) { return; }
        }
    }

    private void session(InputStream input, OutputStream output) throws Exception {
        // The new stream becomes send's target, and from here on replies from any thread go to
        // this connection.
        out = output;
        // Buffers, media sessions and handshake bytes left from a dropped connection would corrupt
        // the new one, so each is reset.
        partial.clear();
        mediaSessions.clear();
        tlsIn = ByteBuffer.allocate(0);
        // A fresh engine is made for each connection, with this side as the TLS client.
        ssl = tlsContext().createSSLEngine();
        ssl.setUseClientMode(true);
        ssl.setEnabledProtocols(new String[]{"TLSv1.2"});
        // The body is the major and minor version as two big-endian 16-bit values; onControl reads
        // VERSION_RESPONSE in the same layout.
        send(CH_CONTROL, 0, VERSION_REQUEST, new byte[]{0, 1, 0, 1});
        DataInputStream in = new DataInputStream(input);
        while (alive) {
            int channel = in.readUnsignedByte();
            int flags = in.readUnsignedByte();
            int length = in.readUnsignedShort();
            // The 4-byte total is present only on a first frame that is not also last, matching
            // send: flags 1 reads it, while flags 3 uses length as the total.
            int total = (flags & FLAG_FIRST) != 0 && (flags & FLAG_LAST) == 0 ? in.readInt() : length;
            byte[] frame = new byte[length];
            in.readFully(frame);
            // Returns null until the last frame of a split message arrives.
            byte[] payload = assemble(channel, flags, total, frame);
            if (payload == null) continue;
            // The encrypted flag is taken from the frame that completed the message, and the whole
            // rejoined payload is decrypted at once.
            if ((flags & FLAG_ENCRYPTED) != 0) payload = decrypt(payload);
            // A payload too short to hold the 2-byte id is skipped.
            if (payload.length < 2) continue;
            // The id is big-endian: bytes 0x80 0x01 give 0x8001.
            int id = ((payload[0] & 0xff) << 8) | (payload[1] & 0xff);
            byte[] body = new byte[payload.length - 2];
            System.arraycopy(payload, 2, body, 0, body.length);
            // A false result ends the session normally. run then waits and reconnects if alive is
            // still true.
            if (!onMessage(channel, flags, id, body)) return;
        }
    }

    /** Joins split messages; returns the whole payload once its last frame arrives. */
    private byte[] assemble(int channel, int flags, int total, byte[] frame) throws IOException {
        // A single-frame message is returned as it is, without any buffering.
        if ((flags & (FLAG_FIRST | FLAG_LAST)) == (FLAG_FIRST | FLAG_LAST)) return frame;
        // total only sizes the buffer; the message ends at the LAST flag, not at that count.
        if ((flags & FLAG_FIRST) != 0) partial.put(channel, new ByteArrayOutputStream(total));
        ByteArrayOutputStream buffer = partial.get(channel);
        // A middle or last frame with no first frame ends the session through the IOException.
        if (buffer == null) throw new IOException("continuation frame without a first frame on channel " + channel);
        buffer.write(frame);
        // Middle frames return null, so session reads the next frame.
        if ((flags & FLAG_LAST) == 0) return null;
        partial.remove(channel);
        return buffer.toByteArray();
    }

    /** Handles one message; false ends the session in order. */
    private boolean onMessage(int channel, int flags, int id, byte[] body) throws Exception {
        // && binds tighter than ||. So a CHANNEL_OPEN_REQUEST (7) on channel 3 with FLAG_CONTROL
        // goes to onControl, while MEDIA_SETUP_REQUEST (0x8000) on the same channel goes on to
        // onMedia.
        if (channel == CH_CONTROL || (flags & FLAG_CONTROL) != 0 && id < 0x8000) return onControl(channel, id, body);
        switch (channel) {
            case CH_VIDEO: case CH_MEDIA_AUDIO: case CH_SPEECH_AUDIO: case CH_SYSTEM_AUDIO: onMedia(channel, id, body); break;
            case CH_SENSOR:
                if (id == SENSOR_START_REQUEST) {
                    // Field 1 is the requested sensor type; a missing field reads as 0 and gets
                    // only the status reply.
                    int type = intField(parse(body), 1);
                    // Every start request gets status 0. The two declared sensors also get an
                    // initial event.
                    send(channel, 0, SENSOR_START_RESPONSE, fields(1, 0));
                    if (type == SENSOR_DRIVING_STATUS) send(channel, 0, SENSOR_EVENT, message(SENSOR_DRIVING_STATUS, fields(1, 0)));
                    // The night value reflects the UI mode at the moment of the request; later
                    // mode changes send no new event.
                    if (type == SENSOR_NIGHT) send(channel, 0, SENSOR_EVENT, message(SENSOR_NIGHT, fields(1, night() ? 1 : 0)));
                }
                break;
            case CH_INPUT:
                // Every binding request is answered with status 0.
                if (id == INPUT_BINDING_REQUEST) send(channel, 0, INPUT_BINDING_RESPONSE, fields(1, 0));
                break;
            case CH_BLUETOOTH:
                // Every pairing request gets the same fixed answer, field 1 = 1 and field 2 = 0.
                if (id == BLUETOOTH_PAIRING_REQUEST) send(channel, 0, BLUETOOTH_PAIRING_RESPONSE, fields(1, 1, 2, 0));
                break;
            default:
                break;
        }
        // Ids not handled here are ignored, and the session continues.
        return true;
    }

    private boolean onControl(int channel, int id, byte[] body) throws Exception {
        switch (id) {
            case VERSION_RESPONSE: {
                ByteBuffer b = ByteBuffer.wrap(body);
                // Three big-endian shorts: major, minor and status. A status other than 0 throws
                // and ends the session.
                int major = b.getShort(), minor = b.getShort(), status = b.getShort();
                if (status != 0) throw new IOException("version mismatch " + major + "." + minor);
                event("AA: version " + major + "." + minor);
                // The handshake starts only after the version is agreed. As a client, the engine
                // first needs to wrap, so handshake sends the opening record.
                ssl.beginHandshake();
                handshake();
                break;
            }
            case SSL_HANDSHAKE:
                // Each handshake message is appended to the bytes the engine has not consumed yet.
                // handshake uses the whole records and leaves the rest in tlsIn.
                tlsIn = join(tlsIn, body);
                handshake();
                break;
            case SERVICE_DISCOVERY_REQUEST:
                // The answer is built again on each request, so it reflects the current geometry
                // and Bluetooth head unit.
                send(CH_CONTROL, 0, SERVICE_DISCOVERY_RESPONSE, serviceDiscovery());
                event("AA: service discovery answered " + geometry.sourceWidth + "x" + geometry.sourceHeight);
                break;
            case CHANNEL_OPEN_REQUEST:
                // The reply goes on the requesting channel with FLAG_CONTROL and status 0, so
                // every open is accepted.
                send(channel, FLAG_CONTROL, CHANNEL_OPEN_RESPONSE, fields(1, 0));
                event("AA: channel " + channel + " open");
                break;
            case PING_REQUEST:
                // The ping body is echoed back unchanged.
                send(CH_CONTROL, 0, PING_RESPONSE, body);
                break;
            case NAVIGATION_FOCUS_REQUEST:
                // Every navigation focus request is answered with field 1 = 2.
                send(CH_CONTROL, 0, NAVIGATION_FOCUS_RESPONSE, fields(1, 2));
                break;
            case AUDIO_FOCUS_REQUEST: {
                // Gain, transient gain and navigation gain are granted as asked; a release is a loss.
                int type = intField(parse(body), 1);
                // The requested type maps as follows: 4 gives 3, 1 gives 1, and any other value
                // (such as 2, 3 or a missing 0) gives 2.
                send(CH_CONTROL, 0, AUDIO_FOCUS_RESPONSE, fields(1, type == 4 ? 3 : type == 1 ? 1 : 2));
                break;
            }
            case SHUTDOWN_REQUEST:
                // The reply is sent, and the false result ends the session; run reconnects after
                // RETRY_MS if alive is still true.
                send(CH_CONTROL, 0, SHUTDOWN_RESPONSE, new byte[0]);
                event("AA: shutdown by Android Auto");
                return false;
            case SHUTDOWN_RESPONSE:
                // This is the answer to the request that stop sends, and it ends the session.
                return false;
            default:
                break;
        }
        return true;
    }

    private void onMedia(int channel, int id, byte[] body) throws IOException {
        switch (id) {
            case MEDIA_SETUP_REQUEST:
                // Every media channel gets the same setup answer, with fields 1 = 2, 2 = 1 and 3 =
                // 0.
                send(channel, 0, MEDIA_SETUP_RESPONSE, fields(1, 2, 2, 1, 3, 0));
                // The video channel also gets a focus indication straight away, the same one sent
                // for VIDEO_FOCUS_REQUEST.
                if (channel == CH_VIDEO) send(channel, 0, VIDEO_FOCUS_INDICATION, fields(1, 1, 2, 0));
                break;
            case VIDEO_FOCUS_REQUEST:
                send(channel, 0, VIDEO_FOCUS_INDICATION, fields(1, 1, 2, 0));
                break;
            case MEDIA_START:
                // Field 1 of the start message is the session id that the acks on this channel
                // echo.
                mediaSessions.put(channel, intField(parse(body), 1));
                break;
            case MEDIA_STOP:
                mediaSessions.remove(channel);
                break;
            case MEDIA_WITH_TIMESTAMP: case MEDIA_DATA: {
                long timestampUs = 0;
                int offset = 0;
                if (id == MEDIA_WITH_TIMESTAMP) {
                    // A timestamped message starts with an 8-byte big-endian value, and the data
                    // follows at offset 8. A body shorter than 8 bytes throws and ends the
                    // session.
                    timestampUs = ByteBuffer.wrap(body, 0, 8).getLong();
                    offset = 8;
                }
                byte[] data = new byte[body.length - offset];
                System.arraycopy(body, offset, data, 0, data.length);
                Integer session = mediaSessions.get(channel);
                // Each data message is acked before it is handed on, with the channel's session id
                // (or 0 if no start was seen) and field 2 = 1.
                send(channel, 0, MEDIA_ACK, fields(1, session == null ? 0 : session, 2, 1));
                if (channel == CH_VIDEO) {
                    if (!videoStarted) {
                        videoStarted = true;
                        event("Android Auto video started");
                    }
                    // Listeners run on the reader thread, so a slow listener delays the reading of
                    // every channel.
                    listener.onVideo(data, timestampUs);
                } else if (channel == CH_MEDIA_AUDIO) {
                    listener.onAudio(0, 48000, 2, data);
                } else {
                    // Speech maps to stream type 1 and system sound to 2, both 16 kHz mono as
                    // declared.
                    listener.onAudio(channel == CH_SPEECH_AUDIO ? 1 : 2, 16000, 1, data);
                }
                break;
            }
            default:
                break;
        }
    }

    private boolean night() {
        // Reads the night bit of the current UI mode configuration.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /** The head unit as DisplayGeometry and the Bluetooth resolver describe it. */
    private byte[] serviceDiscovery() {
        // The video descriptor holds field 1 = 3 and a config under field 4: resolution code,
        // frame-rate code (1 at 60 fps or more, otherwise 2), margins and dpi.
        byte[] video = concat(fields(1, 3), message(4, fields(1, geometry.resolutionEnum, 2, geometry.fps >= 60 ? 1 : 2,
                3, geometry.marginWidth, 4, geometry.marginHeight, 5, geometry.dpi)));
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // The input channel lists the Android media key codes (next, previous, play, pause,
        // play/pause) as repeated field 1. It also lists the touch area at content size, the same
        // space that touch converts into.
        write(all, channel(CH_INPUT, 4, concat(fields(1, 87, 1, 88, 1, 126, 1, 127, 1, 85),
                message(2, fields(1, geometry.contentWidth, 2, geometry.contentHeight)))));
        // Declares exactly the two sensor types that onMessage answers with an initial event.
        write(all, channel(CH_SENSOR, 2, concat(message(1, fields(1, SENSOR_DRIVING_STATUS)), message(1, fields(1, SENSOR_NIGHT)))));
        write(all, channel(CH_VIDEO, 3, video));
        // Audio config holds the sample rate, 16-bit samples and the channel count, the same
        // values onMedia passes to onAudio.
        write(all, channel(CH_MEDIA_AUDIO, 3, concat(fields(1, 1, 2, 3), message(3, fields(1, 48000, 2, 16, 3, 2)))));
        write(all, channel(CH_SPEECH_AUDIO, 3, concat(fields(1, 1, 2, 1), message(3, fields(1, 16000, 2, 16, 3, 1)))));
        write(all, channel(CH_SYSTEM_AUDIO, 3, concat(fields(1, 1, 2, 2), message(3, fields(1, 16000, 2, 16, 3, 1)))));
        // The Bluetooth channel is declared only when a car MAC has been set.
        if (!headUnitMac.isEmpty()) write(all, channel(CH_BLUETOOTH, 6, concat(strings(1, headUnitMac), fields(2, 4))));
        // Head-unit description strings under fields 2 to 10; field 2 is the car's name, or a
        // default when it is empty.
        write(all, strings(2, headUnitName.isEmpty() ? "Pusicar" : headUnitName, 3, "CarLife", 4, "2024", 5, "0",
                7, "Pusicar", 8, "CarLife bridge", 9, "1", 10, "1.0"));
        // Adds field 6 = 1 after the channels and the description strings.
        write(all, fields(6, 1));
        return all.toByteArray();
    }

    /**
     * Wraps a descriptor as one repeated field 1 entry, with the channel id in field 1 and the
     * descriptor under field number kind. For example, channel(CH_SENSOR, 2, d) gives {1: {1: 2,
     * 2: d}}.
     */
    private static byte[] channel(int id, int kind, byte[] descriptor) {
        return message(1, concat(fields(1, id), message(kind, descriptor)));
    }

    private SSLContext tlsContext() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // The head unit's client certificate and key come from a PKCS12 asset, for use in the
        // handshake.
        try (InputStream in = context.getAssets().open("aa_headunit.p12")) { keys.load(in, "pusicar".toCharArray()); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "pusicar".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // As on head units, the phone's certificate is not checked: it is issued by a root the
        // project does not hold.
        tls.init(factory.getKeyManagers(), new TrustManager[]{new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String authType) {}
            @Override public void checkServerTrusted(X509Certificate[] chain, String authType) {}
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        return tls;
    }

    /** Drives the TLS handshake; its records travel as SSL_HANDSHAKE messages in the clear. */
    private void handshake() throws Exception {
        // Steps the engine until the handshake finishes or more bytes from the phone are needed.
        while (true) {
            SSLEngineResult.HandshakeStatus status = ssl.getHandshakeStatus();
            if (status == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                // Wrapping empty application data produces the engine's handshake records, which
                // are sent as SSL_HANDSHAKE messages; send never encrypts these.
                ByteBuffer net = ByteBuffer.allocate(ssl.getSession().getPacketBufferSize());
                ssl.wrap(ByteBuffer.allocate(0), net);
                net.flip();
                byte[] bytes = new byte[net.remaining()];
                net.get(bytes);
                if (bytes.length > 0) send(CH_CONTROL, 0, SSL_HANDSHAKE, bytes);
            } else if (status == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                Runnable task;
                while ((task = ssl.getDelegatedTask()) != null) task.run();
            } else if (status == SSLEngineResult.HandshakeStatus.NEED_UNWRAP || status == SSLEngineResult.HandshakeStatus.NEED_UNWRAP_AGAIN) {
                ByteBuffer app = ByteBuffer.allocate(ssl.getSession().getApplicationBufferSize());
                // Unwrap consumes records from tlsIn; any bytes left stay there for the next
                // SSL_HANDSHAKE message.
                SSLEngineResult result = ssl.unwrap(tlsIn, app);
                // An incomplete record means the rest is still on its way. The method returns with
                // encrypted still false and is called again when more arrives.
                if (result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) return;
                if (result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.FINISHED) break;
            } else {
                // Any other status, such as NOT_HANDSHAKING, means the handshake is over.
                break;
            }
            if (ssl.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) break;
        }
        // Only the first completion sends AUTH_COMPLETE. It is sent while encrypted is still
        // false, so it goes out unencrypted.
        if (!encrypted) {
            send(CH_CONTROL, 0, AUTH_COMPLETE, fields(1, 0));
            encrypted = true;
            event("AA: TLS " + ssl.getSession().getProtocol() + " done");
        }
    }

    private byte[] decrypt(byte[] payload) throws IOException {
        // One payload may hold several TLS records, and each unwrap call consumes one of them.
        ByteBuffer net = ByteBuffer.wrap(payload);
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        while (net.hasRemaining()) {
            ByteBuffer app = ByteBuffer.allocate(ssl.getSession().getApplicationBufferSize());
            SSLEngineResult result = ssl.unwrap(net, app);
            // Any status other than OK, including a record cut short, throws and ends the session.
            if (result.getStatus() != SSLEngineResult.Status.OK) throw new IOException("TLS " + result.getStatus());
            plain.write(app.array(), 0, app.position());
        }
        return plain.toByteArray();
    }

    /** Sends one message, encrypted once TLS is up (except the handshake itself), split past 16 KiB. */
    private void send(int channel, int flags, int id, byte[] body) {
        // The message is the big-endian 2-byte id followed by the body; session reads it the same
        // way.
        byte[] payload = new byte[body.length + 2];
        payload[0] = (byte) (id >> 8);
        payload[1] = (byte) id;
        System.arraycopy(body, 0, payload, 2, body.length);
        try {
            synchronized (writeLock) {
                // Messages sent before any session has set the stream are dropped silently.
                if (out == null) return;
                // Version and handshake messages always go unencrypted, even once encrypted is
                // true.
                if (encrypted && id != SSL_HANDSHAKE && id != VERSION_REQUEST) {
                    // The buffer leaves room for record overhead, and wrap is called until every
                    // payload byte is consumed.
                    ByteBuffer net = ByteBuffer.allocate(payload.length + 4 * ssl.getSession().getPacketBufferSize());
                    ByteBuffer src = ByteBuffer.wrap(payload);
                    while (src.hasRemaining()) ssl.wrap(src, net);
                    payload = java.util.Arrays.copyOf(net.array(), net.position());
                    flags |= FLAG_ENCRYPTED;
                }
                // Example: a 40000-byte payload goes as 16384 bytes with FIRST and an 8-byte
                // header carrying 40000, then 16384 with neither flag, then 7232 with LAST.
                for (int offset = 0; offset < payload.length || offset == 0; offset += MAX_FRAME) {
                    int length = Math.min(MAX_FRAME, payload.length - offset);
                    boolean first = offset == 0, last = offset + length >= payload.length;
                    int frameFlags = flags | (first ? FLAG_FIRST : 0) | (last ? FLAG_LAST : 0);
                    // Only a first frame of a split message carries the extra uint32 total, which
                    // is why its header is 8 bytes.
                    ByteBuffer header = ByteBuffer.allocate(first && !last ? 8 : 4);
                    header.put((byte) channel).put((byte) frameFlags).putShort((short) length);
                    if (first && !last) header.putInt(payload.length);
                    out.write(header.array());
                    out.write(payload, offset, length);
                    if (last) break;
                }
                out.flush();
            }
        } catch (IOException e) {
            // A write error closes the socket, so the reader fails and run reconnects; the caller
            // is not told.
            Socket s = socket;
            if (s != null) { try { s.close(); } catch (IOException ignored) {} }
        }
    }

    private static ByteBuffer join(ByteBuffer rest, byte[] more) {
        // Copies the unread part of rest and then more, and flips the result so it is ready for
        // unwrap.
        ByteBuffer joined = ByteBuffer.allocate(rest.remaining() + more.length);
        joined.put(rest).put(more).flip();
        return joined;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] joined = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, joined, a.length, b.length);
        return joined;
    }

    private static void write(ByteArrayOutputStream to, byte[] bytes) { to.write(bytes, 0, bytes.length); }

    /** Varint fields from number / value pairs. */
    static byte[] fields(int... numberValue) {
        // Arguments are read as number and value pairs; a trailing odd value is ignored. Values
        // are int32 varints, so a negative value takes 10 bytes.
        return encode(out -> { for (int i = 0; i + 1 < numberValue.length; i += 2) out.writeInt32(numberValue[i], numberValue[i + 1]); });
    }

    /**
     * The value is written as an unsigned 64-bit varint, which holds microsecond timestamps.
     */
    private static byte[] fields64(int number, long value) { return encode(out -> out.writeUInt64(number, value)); }

    private static byte[] strings(Object... numberValue) {
        // Even positions must be Integer field numbers and odd ones String values; any other type
        // throws ClassCastException.
        return encode(out -> { for (int i = 0; i + 1 < numberValue.length; i += 2) out.writeString((Integer) numberValue[i], (String) numberValue[i + 1]); });
    }

    /** An embedded message field. */
    static byte[] message(int number, byte[] body) { return encode(out -> out.writeByteArray(number, body)); }

    private interface Writer { void write(CodedOutputStream out) throws IOException; }

    /**
     * Runs writer against a CodedOutputStream on a byte buffer.
     */
    private static byte[] encode(Writer writer) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            CodedOutputStream out = CodedOutputStream.newInstance(bytes);
            writer.write(out);
            // CodedOutputStream buffers internally, so it is flushed before its bytes are read.
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            // Writing to a byte buffer does not fail in practice; any IOException becomes
            // unchecked, so callers need no try.
            throw new IllegalStateException(e);
        }
    }

    private static Map<Integer, Object> parse(byte[] body) throws IOException {
        // Field numbers map to values in the form MsgProcess.parse returns them.
        return MsgProcess.parse(body);
    }

    private static int intField(Map<Integer, Object> values, int number) {
        Object value = values.get(number);
        // A missing field, or one that is not an Integer, reads as 0.
        return value instanceof Integer ? (Integer) value : 0;
    }
}
