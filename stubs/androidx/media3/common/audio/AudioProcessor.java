/*
 * Stand-in for androidx.media3 (no registry reachable here serves it): only what the app calls.
 */
package androidx.media3.common.audio;

/** A step of the audio chain; the stand-in player decodes no audio, so none is fed. */
public interface AudioProcessor {
}
