/*
 * Stand-in for androidx.media3 (no registry reachable here serves it): only what the app calls.
 */
package androidx.media3.exoplayer.audio;

import android.content.Context;

import androidx.media3.common.audio.AudioProcessor;

/** The stand-in player decodes no audio, so the sink's settings and processors are not used. */
public final class DefaultAudioSink implements AudioSink {
    private DefaultAudioSink() {}

    public static final class Builder {
        public Builder(Context context) {}
        public Builder setEnableFloatOutput(boolean value) { return this; }
        public Builder setEnableAudioTrackPlaybackParams(boolean value) { return this; }
        public Builder setAudioProcessors(AudioProcessor[] value) { return this; }
        public DefaultAudioSink build() { return new DefaultAudioSink(); }
    }
}
