/*
 * Stand-in for androidx.media3 (no registry reachable here serves it): only what the app calls.
 */
package androidx.media3.exoplayer.audio;

import android.content.Context;

import androidx.media3.common.audio.AudioProcessor;

public final class DefaultAudioSink implements AudioSink {
    private final AudioProcessor[] processors;

    private DefaultAudioSink(AudioProcessor[] processors) { this.processors = processors; }

    public static final class Builder {
        private AudioProcessor[] processors = new AudioProcessor[0];

        public Builder(Context context) {}
        public Builder setEnableFloatOutput(boolean value) { return this; }
        public Builder setEnableAudioTrackPlaybackParams(boolean value) { return this; }
        public Builder setAudioProcessors(AudioProcessor[] value) { processors = value.clone(); return this; }
        public DefaultAudioSink build() { return new DefaultAudioSink(processors); }
    }
}
