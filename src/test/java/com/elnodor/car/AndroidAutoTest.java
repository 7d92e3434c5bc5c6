/*
 * Robolectric tests of the Android Auto bridge, driving a head-unit session through ScreensTest
 * against an AndroidAutoServer built from stubs/androidauto. The bridge finds that server through
 * the port saved in the "pusicar_aa" preferences, so each test writes the port before starting the
 * session. The first test checks the discovery message, video reaching the decoder, audio, touches
 * and keys; the second checks that without a server each connection attempt reports exactly one
 * error while the screens stay up. Both share the session helper and server fields, which end()
 * tears down.
 */
package com.elnodor.car;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaFormat;
import android.view.TextureView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import androidauto.AndroidAutoServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The Android Auto side through MsgProcess, the head-unit stand-in at 1280x720 and the Android Auto stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AndroidAutoTest {
    private final ScreensTest screens = new ScreensTest();
    private AndroidAutoServer androidAuto;

    @After
    public void end() throws Exception {
        screens.end();
        // Null in the test that starts no server.
        if (androidAuto != null) androidAuto.close();
    }

    private void pointBridgeAt(int port) {
        // commit, so the port is saved before the session reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("pusicar_aa", Context.MODE_PRIVATE).edit().putInt("port", port).commit();
    }

    /** Starts the head-unit session and lets the startup splash run to its end. */
    private void startSession() throws Exception {
        screens.startVideo();
        // Waits for a TextureView to exist, for its picture to appear, then for the startup event.
        MainActivityTest.await(() -> !screens.views(TextureView.class).isEmpty());
        ScreensTest.textureAppears(screens.views(TextureView.class).get(0));
        screens.session.awaitEvent("Startup finished");
    }

    private boolean noXcodeError() {
        // Throws on the first transcoder error so an await fails with that message instead of
        // timing out; returns true to chain inside await conditions.
        screens.session.events.stream().filter(e -> e.startsWith("AA_XCODE ERROR")).findFirst().ifPresent(e -> { throw new AssertionError(e); });
        return true;
    }

    /**
     * Field 1 of the discovery holds the channel descriptors; the first that carries field kind is
     * returned, parsed.
     */
    private static Map<Integer, List<Object>> service(byte[] discovery, int kind) throws Exception {
        for (Object descriptor : AndroidAutoServer.parse(discovery).get(1)) {
            Map<Integer, List<Object>> channel = AndroidAutoServer.parse((byte[]) descriptor);
            if (channel.containsKey(kind)) return AndroidAutoServer.parse((byte[]) channel.get(kind).get(0));
        }
        throw new AssertionError("no service of kind " + kind);
    }

    private static int number(Map<Integer, List<Object>> fields, int field) {
        // Numeric fields parse as Long.
        return ((Long) fields.get(field).get(0)).intValue();
    }

    @Test
    public void bridgeDeclaresHeadUnitCarriesVideoToneAndTouches() throws Exception {
        // The host's decoder as a phone's would be: input buffers large enough for whole units.
        List<Integer> decoded = new CopyOnWriteArrayList<>();
        // The decoder records the size of each input buffer it receives, with 65536-byte buffers.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(65536, 65536,
                (in, out) -> decoded.add(in.remaining())));
        androidAuto = new AndroidAutoServer(new File("stubs/androidauto"));
        pointBridgeAt(androidAuto.port());
        // This address is expected back in field 1 of the kind-6 service.
        AndroidAutoFullBridge.setBluetoothHeadUnit("00:11:22:33:44:55", "Honda HFP");
        startSession();

        MainActivityTest.await(() -> androidAuto.discovery() != null);
        DisplayGeometry geometry = DisplayGeometry.of(1280, 720, 30, 0, 160);
        // The expected margins and dpi come from the same DisplayGeometry values.
        Map<Integer, List<Object>> video = AndroidAutoServer.parse((byte[]) service(androidAuto.discovery(), 3).get(4).get(0));
        assertEquals(2, number(video, 1));
        assertEquals(geometry.marginWidth, number(video, 3));
        assertEquals(geometry.marginHeight, number(video, 4));
        assertEquals(geometry.dpi, number(video, 5));
        assertEquals("00:11:22:33:44:55", new String((byte[]) service(androidAuto.discovery(), 6).get(1).get(0), StandardCharsets.UTF_8));

        screens.session.awaitEvent("Android Auto video started");
        // Private fields are read by reflection.
        Object session = MsgProcessTest.field(screens.session.process, "session");
        AndroidAutoVideoTranscoder transcoder = (AndroidAutoVideoTranscoder) MsgProcessTest.field(session, "transcoder");
        // Every unit of the stand-in's stream reaches the decoder, and the car's picture is still drawn after them.
        MainActivityTest.await(() -> noXcodeError() && decoded.size() > 11 && decoded.contains(4051));
        Object overlay = ScreensTest.get(transcoder, "overlay");
        // Taking the upload time and waiting for a later one shows drawing continues after video
        // started.
        long drawn = (Long) ScreensTest.get(overlay, "lastTextureUploadMs");
        MainActivityTest.await(() -> noXcodeError() && (Long) ScreensTest.get(overlay, "lastTextureUploadMs") > drawn);
        MainActivityTest.await(() -> screens.session.headUnit.nonZeroPcmSamples() > 0 && androidAuto.acks() > 0);

        // A tap at the centre should arrive as two touch events, the first with converted
        // coordinates.
        screens.session.headUnit.tap(640, 360);
        MainActivityTest.await(() -> androidAuto.touches().size() == 2);
        assertArrayEquals(new int[]{0, geometry.touchX(640, 1280), geometry.touchY(360, 720)}, androidAuto.touches().get(0));
        assertEquals(1, androidAuto.touches().get(1)[0]);
        // Key 163 should arrive as [87, 1], the first of two key events.
        screens.session.headUnit.key(163);
        MainActivityTest.await(() -> androidAuto.keys().size() == 2);
        assertArrayEquals(new int[]{87, 1}, androidAuto.keys().get(0));
        assertTrue(androidAuto.pongs() > 0);
    }

    @Test
    public void withoutAndroidAutoScreensStillShowAndEachAttemptReportsOnce() throws Exception {
        // The port is closed again, so nothing listens there and each attempt fails.
        java.net.ServerSocket unused = new java.net.ServerSocket(0);
        int port = unused.getLocalPort();
        unused.close();
        pointBridgeAt(port);
        startSession();
        screens.session.awaitEvent("AA ERROR:");
        long firstAttempts = screens.session.events.stream().filter(e -> e.startsWith("AA ERROR:")).count();
        assertEquals(1, firstAttempts);
        // A second error shows the bridge tries again on its own.
        MainActivityTest.await(() -> screens.session.events.stream().filter(e -> e.startsWith("AA ERROR:")).count() == 2);
        // The extra display exists even without Android Auto.
        assertNotNull(ScreensTest.get(MsgProcessTest.field(screens.session.process, "session"), "extraDisplay"));
    }
}
