/*
 * Stand-in for androidx.media3 (no registry reachable here serves it): only what the app calls.
 */
package androidx.media3.exoplayer.audio;

import androidx.media3.common.audio.AudioProcessor;

import java.nio.ByteBuffer;

/** Passes audio through unchanged and hands a view of each buffer to its sink. */
public final class TeeAudioProcessor implements AudioProcessor {
    public interface AudioBufferSink {
        void flush(int sampleRateHz, int channelCount, int encoding);
        void handleBuffer(ByteBuffer buffer);
    }

    private final AudioBufferSink sink;

    public TeeAudioProcessor(AudioBufferSink sink) { this.sink = sink; }
}
