/*
 * Stand-in for androidx.media3 (no registry reachable here serves it): only what the app calls.
 */
package androidx.media3.common;

public final class C {
    public static final int ENCODING_PCM_16BIT = 2;

    private C() {}
}
