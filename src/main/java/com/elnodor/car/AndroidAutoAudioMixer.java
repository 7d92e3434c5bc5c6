/*
 * Mixes Android Auto audio (media, guidance, system) or a local TV/YouTube stream into 48 kHz
 * stereo 16-bit packets of 960 frames, which one worker thread sends to Listener.onPcm every 20
 * ms. Producers call enqueue, enqueueTv or enqueueYoutube from their own threads. AA audio is
 * converted and written into bounded rings at once, while TV chunks wait in a small locked queue
 * and are converted on the worker. Every entry point returns early until start has run. tvMode
 * decides whether the base channel comes from the tv ring or the media ring. Guidance or system
 * activity ducks the base to 28 percent before the channels are summed and clamped.
 */
package com.elnodor.car;

import android.os.Process;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Arrays;

final class AndroidAutoAudioMixer {
    /**
     * Both callbacks run on the mixer thread. onPcm always receives the same array, which runLoop
     * reuses for every packet, so a listener that keeps the data past the call has to copy it.
     */
    interface Listener {
        void onPcm(byte[] pcm48StereoS16);
        void onStatus(String text);
    }

    private static final int OUT_RATE = 48000;
    private static final int OUT_CHANNELS = 2;
    private static final int PCM_FLOAT = 4;
    private static final int PCM_16BIT = 2;
    private static final int FRAMES_PER_PACKET = 960;
    private static final int SAMPLES_PER_PACKET = FRAMES_PER_PACKET * OUT_CHANNELS;
    /**
     * 960 * 1e9 / 48000 = 20,000,000 ns, so one packet is 20 ms, or 1920 samples and 3840 bytes.
     */
    private static final long PACKET_NS = FRAMES_PER_PACKET * 1_000_000_000L / OUT_RATE;
    /**
     * A channel counts as active for this long after its last enqueue even when its ring is empty,
     * so runLoop keeps sending silence-padded packets across short gaps instead of stopping.
     */
    private static final long ACTIVE_HOLD_MS = 300L;
    /** Ограничение очереди входных TV-чанков. */
    private static final int MAX_TV_INPUT_CHUNKS = 4;
    /** Для YouTube очередь короче, чтобы держать задержку минимальной. */
    private static final int MAX_YOUTUBE_INPUT_CHUNKS = 2;

    private final PcmRing media = new PcmRing(96000); // AA media: до 1 секунды
    /**
     * Capacities are in samples: 96000 is one second of 48 kHz stereo. drainTvInput trims this
     * ring to 11520 samples (120 ms) after each write.
     */
    private final PcmRing tv = new PcmRing(96000);
    private final PcmRing guidance = new PcmRing(48000); // максимум 500 мс на навигацию
    private final PcmRing system = new PcmRing(48000);   // максимум 500 мс на системные звуки

    /**
     * Guards tvInput only; producers append under it and the worker polls under it, and conversion
     * happens outside the lock.
     */
    private final Object tvInputLock = new Object();
    private final ArrayDeque<TvChunk> tvInput = new ArrayDeque<>();

    private volatile boolean running;
    /**
     * Bumped by both start and stop. Each worker captures its own value and exits once the value
     * differs, so a worker that outlives stop's one-second join cannot keep sending packets
     * alongside a new one.
     */
    private volatile long generation;
    private Thread worker;
    private Listener listener;
    private volatile boolean mediaSuppressed;
    private volatile boolean tvMode;
    private volatile boolean youtubeLowLatency;

    private volatile long lastMediaMs;
    private volatile long lastGuidanceMs;
    private volatile long lastSystemMs;
    private volatile long lastTvMs;
    /**
     * Written only by the worker and reset in start after stop has joined or timed out.
     */
    private long packets;
    private long underflows;

    /**
     * Calling stop first lets start be called repeatedly, because each call replaces the previous
     * worker and clears all queued audio.
     */
    synchronized void start(Listener listener) {
        stop();
        this.listener = listener;
        media.clear();
        tv.clear();
        guidance.clear();
        system.clear();
        synchronized (tvInputLock) { tvInput.clear(); }
        packets = 0;
        underflows = 0;
        lastMediaMs = lastGuidanceMs = lastSystemMs = lastTvMs = 0;
        mediaSuppressed = false;
        tvMode = false;
        youtubeLowLatency = false;
        long g = ++generation;
        running = true;
        worker = new Thread(() -> runLoop(g), "aa-audio-mixer");
        worker.setPriority(Thread.MAX_PRIORITY);
        worker.start();
        status("AA_MIX START 48000Hz stereo packet=20ms/3840B");
    }

    /**
     * Holds the monitor while it waits up to one second for the worker. The join is skipped when
     * stop runs on the worker itself, for example from a listener callback, because a thread
     * cannot wait for itself to finish.
     */
    synchronized void stop() {
        running = false;
        generation++; // старый поток микшера завершится, увидев смену поколения
        Thread t = worker;
        worker = null;
        if (t != null) {
            t.interrupt();
            if (t != Thread.currentThread()) {
                try { t.join(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            }
        }
        mediaSuppressed = false;
        tvMode = false;
        youtubeLowLatency = false;
        media.clear();
        tv.clear();
        guidance.clear();
        system.clear();
        synchronized (tvInputLock) { tvInput.clear(); }
    }

    /**
     * Uses a 900 ms window, which is wider than the 300 ms hold used for mixing. Media last seen
     * 500 ms ago still reports true here even though runLoop already treats it as idle once its
     * ring is empty.
     */
    boolean isMediaActive() {
        long now = SystemClock.elapsedRealtime();
        return running && (now - lastMediaMs < 900L || media.available() > 0);
    }

    /**
     * Clearing on suppress keeps stale media from playing after the suppression is lifted, and
     * enqueue drops stream 0 while the flag is set.
     */
    void setMediaSuppressed(boolean suppressed) {
        mediaSuppressed = suppressed;
        if (suppressed) media.clear();
        Utils.log("AA_MIX mediaSuppressed=" + suppressed);
    }


    /**
     * Enabling it drops media already queued, so playback restarts from fresh data.
     */
    void setYoutubeLowLatency(boolean enabled) {
        youtubeLowLatency = enabled;
        if (enabled) media.clear();
        Utils.log("AA_MIX youtubeLowLatency=" + enabled);
    }

    /** Очищает AA-каналы media/guidance/system. */
    void clearAaBuffers() {
        media.clear();
        guidance.clear();
        system.clear();
        // Zeroing the timestamps ends the 300 ms hold at once, so runLoop stops sending packets
        // for these channels instead of padding them with silence.
        lastMediaMs = lastGuidanceMs = lastSystemMs = 0;
        Utils.log("AA_MIX clear AA media/guidance/system buffers");
    }

    /**
     * Turning TV mode off drops the TV queue and ring. Turning it on drops only AA media, because
     * the tv ring becomes the base channel.
     */
    void setTvMode(boolean enabled) {
        tvMode = enabled;
        if (!enabled) {
            tv.clear();
            synchronized (tvInputLock) { tvInput.clear(); }
            lastTvMs = 0;
        } else {
            media.clear();
            // guidance/system не очищаем.
        }
        Utils.log("AA_MIX tvMode=" + enabled);
    }

    /**
     * streamType 1 is guidance, 2 is system and any other value is media. pcm must be 16-bit
     * little-endian interleaved.
     */
    void enqueue(int streamType, int sampleRate, int channels, byte[] pcm) {
        if (!running || pcm == null || pcm.length < PCM_16BIT) return;
        if (tvMode) return; // в TV-режиме аудио Android Auto не принимается
        if (streamType == 0 && mediaSuppressed) return;
        byte[] converted = to48Stereo16(pcm, sampleRate, channels);
        if (converted.length == 0) return;
        long now = SystemClock.elapsedRealtime();
        PcmRing ring = streamType == 1 ? guidance : streamType == 2 ? system : media;
        if (streamType == 1) lastGuidanceMs = now;
        else if (streamType == 2) lastSystemMs = now;
        else lastMediaMs = now;
        // Если рендер отстал, теряем только старый хвост, а новый пакет записываем целиком.
        int dropped = ring.writeLe16(converted);
        // Limits are in samples: 7680 is 80 ms of stereo for media, and 3840 is 40 ms for guidance
        // and system, raised to the new packet's length. Trimming after the write keeps the newest
        // packet whole, as long as it fits the ring.
        int limit = Math.max(streamType == 0 ? 7680 : 3840, converted.length / 2);
        dropped += ring.trimOldestTo(limit);
        // dropped adds the overflow from writeLe16 to the trim, so it is the total number of
        // samples lost. For example, a 3840-byte system packet gives a limit of max(3840, 1920) =
        // 3840.
        if (dropped > 0) Utils.log("AA_MIX DROP role=" + streamType + " samples=" + dropped + " q=" + ring.available());
    }

    void enqueueTv(int sampleRate, int channels, int encoding, byte[] bytes) {
        enqueueLocal(sampleRate, channels, encoding, bytes, false);
    }

    void enqueueYoutube(int sampleRate, int channels, int encoding, byte[] bytes) {
        enqueueLocal(sampleRate, channels, encoding, bytes, true);
    }

    /**
     * The chunk keeps the caller's array itself, without copying, until the worker drains it.
     */
    private void enqueueLocal(int sampleRate, int channels, int encoding, byte[] bytes, boolean youtube) {
        // Только ставит чанк в очередь; конвертация выполняется в потоке микшера.
        if (!running || !tvMode || bytes == null || bytes.length < PCM_16BIT) return;
        if (encoding != PCM_16BIT && encoding != PCM_FLOAT) {
            Utils.log((youtube ? "YT_AUDIO" : "TV_AUDIO") + " unsupported encoding=" + encoding + " rate=" + sampleRate + " ch=" + channels);
            return;
        }
        // The limit depends on the incoming chunk. A YouTube chunk that arrives while four TV
        // chunks are queued removes three of them, leaving two.
        int limit = youtube ? MAX_YOUTUBE_INPUT_CHUNKS : MAX_TV_INPUT_CHUNKS;
        int dropped = 0;
        synchronized (tvInputLock) {
            while (tvInput.size() >= limit) { tvInput.removeFirst(); dropped++; }
            tvInput.addLast(new TvChunk(sampleRate, channels, encoding, bytes, youtube));
            if (dropped > 0) {
                Utils.log((youtube ? "YT_AUDIO" : "TV_AUDIO") + " input queue drop chunks=" + dropped + " q=" + tvInput.size());
            }
        }
    }

    /**
     * Converts at most four chunks per packet tick and stops early once the ring holds 7680
     * samples (80 ms), so one tick never does unbounded conversion work.
     */
    private void drainTvInput() {
        for (int iterations = 0; iterations < MAX_TV_INPUT_CHUNKS && tv.available() < 7680; iterations++) {
            TvChunk chunk;
            synchronized (tvInputLock) {
                chunk = tvInput.pollFirst();
            }
            if (chunk == null) break;
            // enqueueLocal only accepts PCM_16BIT and PCM_FLOAT, so every other chunk here is
            // float PCM and is narrowed before resampling.
            byte[] source = chunk.encoding == PCM_16BIT ? chunk.pcm : floatToPcm16(chunk.pcm);
            byte[] converted = to48Stereo16(source, chunk.sampleRate, chunk.channels);
            if (converted.length == 0) continue;
            lastTvMs = SystemClock.elapsedRealtime();
            // Если внезапно образовался бэклог — сохраняем только свежий хвост, без бесконечной задержки.
            int dropped = tv.writeLe16(converted) + tv.trimOldestTo(11520);
            if (dropped > 0) Utils.log((chunk.youtube ? "YT_AUDIO" : "TV_AUDIO") + " EMERGENCY DROP samples=" + dropped + " q=" + tv.available());
        }
    }

    private int pendingTvInput() {
        synchronized (tvInputLock) { return tvInput.size(); }
    }

    /**
     * Paces packets against an absolute deadline, next, that advances by 20 ms each loop, so sleep
     * jitter does not build up into drift. The sample buffers are allocated once and reused.
     */
    private void runLoop(long g) {
        short[] baseSamples = new short[SAMPLES_PER_PACKET];
        short[] guidanceSamples = new short[SAMPLES_PER_PACKET];
        short[] systemSamples = new short[SAMPLES_PER_PACKET];
        byte[] out = new byte[SAMPLES_PER_PACKET * PCM_16BIT];
        long next = System.nanoTime();
        try {
            // Failure to raise the thread priority is ignored, and mixing continues at the
            // priority set in start.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        } catch (Throwable ignored) {
        }
        try {
            while (running && generation == g) {
                long nowNs = System.nanoTime();
                long wait = next - nowNs;
                if (wait > 0) {
                    long ms = wait / 1_000_000L;
                    int rem = (int) (wait % 1_000_000L);
                    // stop interrupts the sleep, and the check right after it makes the loop exit
                    // without sending another packet.
                    try { Thread.sleep(ms, rem); } catch (InterruptedException ignored) { }
                    if (!running || generation != g) break;
                } else if (wait < -100_000_000L) {
                    next = nowNs;
                }
                next += PACKET_NS;

                if (tvMode) drainTvInput();

                long now = SystemClock.elapsedRealtime();
                boolean baseTv = tvMode;
                boolean baseMedia = !tvMode && !mediaSuppressed && (now - lastMediaMs < ACTIVE_HOLD_MS || media.available() > 0);
                boolean guidanceActive = !tvMode && (now - lastGuidanceMs < ACTIVE_HOLD_MS || guidance.available() > 0);
                boolean systemActive = !tvMode && (now - lastSystemMs < ACTIVE_HOLD_MS || system.available() > 0);
                // When no channel is active, no packet is sent, but next has already advanced, so
                // the timing continues.
                if (!baseTv && !baseMedia && !guidanceActive && !systemActive) continue;

                // read returns fewer than 1920 samples when a ring runs short, and zeroTail pads
                // the rest with silence.
                int baseRead = baseTv ? tv.read(baseSamples, SAMPLES_PER_PACKET) : media.read(baseSamples, SAMPLES_PER_PACKET);
                int guidanceRead = guidance.read(guidanceSamples, SAMPLES_PER_PACKET);
                int systemRead = system.read(systemSamples, SAMPLES_PER_PACKET);
                zeroTail(baseSamples, baseRead);
                zeroTail(guidanceSamples, guidanceRead);
                zeroTail(systemSamples, systemRead);
                // A shortfall counts as an underflow only while the base channel is active, so
                // idle media is not counted.
                if ((baseTv || baseMedia) && baseRead < SAMPLES_PER_PACKET) underflows++;
                // Ducking also applies when leftover guidance or system data is read after its
                // hold has expired.
                boolean duckBase = guidanceActive || systemActive || guidanceRead > 0 || systemRead > 0;
                int j = 0;
                for (int i = 0; i < SAMPLES_PER_PACKET; i++) {
                    int v = baseSamples[i];
                    // Integer math truncates toward zero: 10000 becomes 2800 and -10001 becomes
                    // -2800.
                    if (duckBase) v = v * 28 / 100;
                    v += guidanceSamples[i] + systemSamples[i];
                    // Clamping before the little-endian packing stops loud sums from wrapping
                    // around: 30000 + 10000 gives 32767.
                    if (v > Short.MAX_VALUE) v = Short.MAX_VALUE;
                    if (v < Short.MIN_VALUE) v = Short.MIN_VALUE;
                    out[j++] = (byte) (v & 0xff);
                    out[j++] = (byte) ((v >> 8) & 0xff);
                }
                // Read once, so a listener change during the call cannot swap the target halfway
                // through.
                Listener pipe = listener;
                if (pipe != null) pipe.onPcm(out);
                packets++;
                // Logs the first five packets and then every hundredth, which is once every 2 s.
                if (packets <= 5 || packets % 100 == 0) {
                    Utils.log("AA_MIX OUT #" + packets + " src=" + (baseTv ? "TV" : "AA") + " base=" + baseRead
                            + " guidance=" + guidanceRead + " system=" + systemRead
                            + " q=" + media.available() + "/" + tv.available() + "/" + guidance.available() + "/" + system.available()
                            + " underflows=" + underflows);
                }
            }
        } catch (Throwable t) {
            Utils.log("AA_MIX ERROR " + t);
            status("AA_MIX ERROR " + t.getClass().getSimpleName() + ": " + t.getMessage());
        } finally {
            Utils.log("AA_MIX COMPLETE packets=" + packets + " underflows=" + underflows);
        }
    }

    /**
     * If from is at or beyond the array length, nothing is zeroed.
     */
    private static void zeroTail(short[] data, int from) {
        for (int i = Math.max(0, from); i < data.length; i++) data[i] = 0;
    }

    private void status(String text) {
        Listener p = listener;
        if (p != null) p.onStatus(text);
        Utils.log(text);
    }

    /**
     * Reads floats in native byte order and ignores trailing bytes that do not fill a float. NaN
     * becomes 0 and values are clamped to [-1, 1]: 0.5 maps to round(16383.5) = 16384, and -1 maps
     * to -32767.
     */
    private static byte[] floatToPcm16(byte[] src) {
        int samples = src.length / PCM_FLOAT;
        byte[] out = new byte[samples * PCM_16BIT];
        ByteBuffer in = ByteBuffer.wrap(src).order(ByteOrder.nativeOrder());
        int j = 0;
        for (int i = 0; i < samples; i++) {
            float f = in.getFloat();
            if (Float.isNaN(f)) f = 0f;
            if (f > 1f) f = 1f;
            if (f < -1f) f = -1f;
            int s = Math.round(f * Short.MAX_VALUE);
            out[j++] = (byte) (s & 0xff);
            out[j++] = (byte) ((s >> 8) & 0xff);
        }
        return out;
    }

    /**
     * Resamples by linear interpolation. Mono is duplicated to both sides and channels past the
     * second are dropped. For 44100 Hz, 441 frames give round(441 * 48000 / 44100) = 480 output
     * frames with a source step of 0.91875, so output frame 1 blends input frames 0 and 1 with
     * weight 0.91875.
     */
    private static byte[] to48Stereo16(byte[] src, int inRate, int inChannels) {
        if (inRate < 8000 || inRate > 192000 || inChannels < 1 || inChannels > 8) {
            Utils.log("AA_MIX unsupported format " + inRate + "Hz/" + inChannels + "ch bytes=" + src.length);
            return new byte[0];
        }
        int bytesPerInFrame = inChannels * PCM_16BIT;
        int inFrames = src.length / bytesPerInFrame;
        if (inFrames <= 0) return new byte[0];
        // Already in the output format, so the data is only trimmed to whole frames, which drops a
        // trailing partial frame.
        if (inRate == OUT_RATE && inChannels == OUT_CHANNELS) return Arrays.copyOf(src, inFrames * 4);

        int outFrames = Math.max(1, (int) Math.round(inFrames * (OUT_RATE / (double) inRate)));
        byte[] out = new byte[outFrames * 4];
        int pos = 0;
        for (int of = 0; of < outFrames; of++) {
            double src48Pos = of * (inRate / (double) OUT_RATE);
            // Both indices are clamped, so output positions past the last input frame repeat that
            // frame instead of reading outside the array.
            int i0 = Math.min(inFrames - 1, (int) src48Pos);
            int i1 = Math.min(inFrames - 1, i0 + 1);
            double fr = src48Pos - i0;
            int l0 = read16(src, i0 * bytesPerInFrame);
            int r0 = inChannels >= 2 ? read16(src, i0 * bytesPerInFrame + 2) : l0;
            int l1 = read16(src, i1 * bytesPerInFrame);
            int r1 = inChannels >= 2 ? read16(src, i1 * bytesPerInFrame + 2) : l1;
            int l = (int) Math.round(l0 + (l1 - l0) * fr);
            int r = (int) Math.round(r0 + (r1 - r0) * fr);
            pos = writeStereo(out, pos, l, r);
        }
        return out;
    }

    private static int read16(byte[] b, int off) {
        // The short cast sign-extends the little-endian pair, so bytes 0xff 0xff read as -1.
        return (short) ((b[off] & 0xff) | (b[off + 1] << 8));
    }

    private static int writeStereo(byte[] o, int pos, int l, int r) {
        o[pos++] = (byte) (l & 0xff);
        o[pos++] = (byte) ((l >> 8) & 0xff);
        o[pos++] = (byte) (r & 0xff);
        o[pos++] = (byte) ((r >> 8) & 0xff);
        return pos;
    }

    /**
     * Holds a raw chunk as received, until the worker converts it.
     */
    private static final class TvChunk {
        final int sampleRate;
        final int channels;
        final int encoding;
        final byte[] pcm;
        final boolean youtube;

        TvChunk(int sampleRate, int channels, int encoding, byte[] pcm, boolean youtube) {
            this.sampleRate = sampleRate;
            this.channels = channels;
            this.encoding = encoding;
            this.pcm = pcm;
            this.youtube = youtube;
        }
    }

    /**
     * Fixed-capacity circular buffer of samples. Every method synchronizes on the ring, so
     * producers and the worker share it without further locking. Capacity is at least 4096
     * samples.
     */
    private static final class PcmRing {
        private final short[] data;
        private int readPos;
        private int writePos;
        private int size;

        PcmRing(int capacity) {
            data = new short[Math.max(4096, capacity)];
        }

        /**
         * When the ring is full, each new sample overwrites the oldest one and is counted as
         * dropped. An odd trailing byte is ignored.
         */
        synchronized int writeLe16(byte[] src) {
            int count = src.length / 2;
            int dropped = 0;
            for (int i = 0; i < count; i++) {
                short s = (short) ((src[i * 2] & 0xff) | (src[i * 2 + 1] << 8));
                if (size == data.length) {
                    readPos = (readPos + 1) % data.length;
                    size--;
                    dropped++;
                }
                data[writePos] = s;
                writePos = (writePos + 1) % data.length;
                size++;
            }
            return dropped;
        }

        /**
         * wanted must not exceed out.length. The result can be less than wanted when the ring
         * holds fewer samples.
         */
        synchronized int read(short[] out, int wanted) {
            int count = Math.min(wanted, size);
            for (int i = 0; i < count; i++) {
                out[i] = data[readPos];
                readPos = (readPos + 1) % data.length;
            }
            size -= count;
            return count;
        }

        synchronized int available() {
            return size;
        }

        /** Сохраняет только последние N сэмплов. Возвращает число отброшенных сэмплов. */
        synchronized int trimOldestTo(int maxSamples) {
            int limit = Math.max(0, maxSamples);
            // With 20000 samples buffered and a limit of 7680, 12320 samples are skipped by
            // advancing readPos, without copying.
            int drop = Math.max(0, size - limit);
            if (drop <= 0) return 0;
            readPos = (readPos + drop) % data.length;
            size -= drop;
            return drop;
        }

        /**
         * Resetting the positions is enough, because stale samples are never read past size.
         */
        synchronized void clear() {
            size = 0;
            writePos = 0;
            readPos = 0;
        }
    }
}
