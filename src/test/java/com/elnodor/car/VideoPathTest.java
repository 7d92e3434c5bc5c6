package com.elnodor.car;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.MediaCodec;
import android.media.MediaFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Robolectric fakes EGL, GL and codecs: these tests follow what runs (thread, overlay, encoder
 * configuration, units to VIDEO_DATA) with the head-unit stand-in at 1280x720.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPathTest {
    private final MsgProcessTest session = new MsgProcessTest();
    private final List<MediaFormat> configured = new CopyOnWriteArrayList<>();

    @After
    public void end() throws Exception {
        session.end();
    }

    private AndroidAutoVideoTranscoder startVideo(boolean encoderWorks) throws Exception {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(65536, 65536,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override public void process(ByteBuffer in, ByteBuffer out) { out.put(in); }
                    @Override public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
                        if (!encoderWorks) throw new IllegalStateException("no H.264 encoder");
                        configured.add(format);
                    }
                }));
        session.start();
        session.headUnit.connect(1280, 720, 30, "CUID");
        session.headUnit.await(MsgProcess.VIDEO_ENCODER_INIT_DONE, 5000);
        session.headUnit.videoStart();
        Object current = MsgProcessTest.field(session.process, "session");
        MainActivityTest.await(() -> { try { return MsgProcessTest.field(current, "transcoder") != null; } catch (Exception e) { throw new AssertionError(e); } });
        return (AndroidAutoVideoTranscoder) MsgProcessTest.field(current, "transcoder");
    }

    private static int overlayStep(AndroidAutoVideoTranscoder transcoder) throws Exception {
        Object overlay = MsgProcessTest.field(transcoder, "overlay");
        return overlay == null ? -1 : (Integer) MsgProcessTest.field(overlay, "lastStep");
    }

    @Test
    public void startEncodesAtHeadUnitSizeDrawsPanelStateAndPauseStopsFrames() throws Exception {
        AndroidAutoVideoTranscoder transcoder = startVideo(true);
        MainActivityTest.await(() -> !configured.isEmpty());
        MediaFormat format = configured.get(0);
        assertEquals(1280, format.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(720, format.getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(8_000_000, format.getInteger(MediaFormat.KEY_BIT_RATE));
        assertEquals(30, format.getInteger(MediaFormat.KEY_FRAME_RATE));

        session.headUnit.tap(1250, 360); // the panel handle
        MainActivityTest.await(() -> { try { return overlayStep(transcoder) == 100; } catch (Exception e) { throw new AssertionError(e); } });
        assertEquals(1280f, (Float) MsgProcessTest.field(MsgProcessTest.field(transcoder, "overlay"), "width"), 0f);

        MediaCodec encoder = (MediaCodec) MsgProcessTest.field(transcoder, "encoder");
        byte[] config = {0, 0, 0, 1, 0x67, 0x42, 0, 0, 0, 1, 0x68, 0x4e};
        byte[] frame = {0, 0, 0, 1, 0x65, (byte) 0x88, 0x11};
        for (Object[] unit : new Object[][]{{config, MediaCodec.BUFFER_FLAG_CODEC_CONFIG}, {frame, MediaCodec.BUFFER_FLAG_KEY_FRAME}}) {
            int index = encoder.dequeueInputBuffer(1_000_000);
            encoder.getInputBuffer(index).put((byte[]) unit[0]);
            encoder.queueInputBuffer(index, 0, ((byte[]) unit[0]).length, 0, (Integer) unit[1]);
        }
        MainActivityTest.await(() -> !session.headUnit.received(MsgProcess.VIDEO_DATA).isEmpty());
        byte[] sent = session.headUnit.received(MsgProcess.VIDEO_DATA).get(0).body;
        byte[] expected = new byte[config.length + frame.length];
        System.arraycopy(config, 0, expected, 0, config.length);
        System.arraycopy(frame, 0, expected, config.length, frame.length);
        assertArrayEquals(expected, sent);

        session.headUnit.videoPause();
        session.awaitEvent("Video pause");
        long[] until = {System.currentTimeMillis() + 200};
        MainActivityTest.await(() -> System.currentTimeMillis() > until[0]);
        session.headUnit.tap(1250, 360); // closes the panel, but no frame is drawn while paused
        until[0] = System.currentTimeMillis() + 500;
        MainActivityTest.await(() -> System.currentTimeMillis() > until[0]);
        assertEquals(100, overlayStep(transcoder));
        session.headUnit.videoStart();
        MainActivityTest.await(() -> { try { int step = overlayStep(transcoder); return step >= 0 && step < 100; } catch (Exception e) { throw new AssertionError(e); } });
        // No Android Auto here: the head unit's first start alone began the projection, once.
        assertEquals(1, session.events.stream().filter(e -> e.equals("HU video start -> Android Auto video/audio bridge active")).count());

        Thread thread = (Thread) MsgProcessTest.field(transcoder, "thread");
        session.process.shutdown();
        thread.join(5000);
        assertNull(MsgProcessTest.field(transcoder, "overlay"));
        assertNull(MsgProcessTest.field(transcoder, "encoder"));
    }

    @Test
    public void encoderThatFailsToStartGivesOneError() throws Exception {
        startVideo(false);
        session.awaitEvent("AA_XCODE ERROR:");
        session.headUnit.videoPause();
        session.headUnit.videoStart();
        session.awaitEvent("Video pause");
        long until = System.currentTimeMillis() + 300;
        MainActivityTest.await(() -> System.currentTimeMillis() > until);
        assertEquals(1, session.events.stream().filter(e -> e.startsWith("AA_XCODE ERROR:")).count());
    }
}
