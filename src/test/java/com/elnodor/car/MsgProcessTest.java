/*
 * Builds MsgProcess on a real MainActivity with fixed numeric settings and a listener that records
 * size, id and protocol events. It then attaches it to a CarLifeHeadUnit through the head unit's
 * phone-side streams. Tests connect the head unit, await the messages MsgProcess sends back, and
 * reach private fields such as panel and mixer by reflection. end() shuts the process down and
 * closes the head unit after each test. The report-assembler and keep-alive tests start no session
 * at all.
 */
package com.elnodor.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import headunit.CarLifeHeadUnit;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Behind the licence gate: MsgProcess created as MainActivity creates it, fed by the head-unit stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MsgProcessTest {
    /**
     * Copy-on-write lists let listener callbacks add entries while await streams over the same
     * list, without ConcurrentModificationException.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    final List<String> info = new CopyOnWriteArrayList<>();
    MsgProcess process;
    CarLifeHeadUnit headUnit;

    MsgProcess start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        process = new MsgProcess(activity, 30, 8_000_000, new MsgProcess.InfoListener() {
            @Override public void onVISSize(int width, int height) { info.add("size " + width + "x" + height); }
            @Override public void onVISID(String id) { info.add("id " + id); }
            @Override public void onProtocolEvent(String event) { events.add(event); }
        });
        headUnit = new CarLifeHeadUnit();
        process.startProjection(headUnit.phoneInput(), headUnit.phoneOutput());
        return process;
    }

    @After
    public void end() throws Exception {
        // The null checks cover tests that never call start.
        if (process != null) process.shutdown();
        if (headUnit != null) headUnit.close();
    }

    void awaitEvent(String prefix) throws InterruptedException {
        MainActivityTest.await(() -> events.stream().anyMatch(e -> e.startsWith(prefix)));
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass is not found; setAccessible opens private fields.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void sessionAnswersHeadUnitAndPanelOpensAndSelects() throws Exception {
        start();
        headUnit.connect(1024, 600, 30, "CUID-1");
        // The encoder-init reply carries the video size in fields 1 and 2, and 1024x600 is
        // accepted as sent.
        CarLifeHeadUnit.Received done = headUnit.await(MsgProcess.VIDEO_ENCODER_INIT_DONE, 5000);
        assertEquals(1024, done.fields().get(1));
        assertEquals(600, done.fields().get(2));
        assertEquals(1, headUnit.await(MsgProcess.PROTOCOL_VERSION_MATCH_STATUS, 1000).fields().get(1));
        assertEquals("Android", headUnit.await(MsgProcess.MD_INFO, 1000).fields().get(1));
        // The authentication response must carry back the random value the head unit sent.
        assertEquals(headUnit.randomValue(), headUnit.await(MsgProcess.MD_AUTHEN_RESPONSE, 1000).fields().get(1));
        assertTrue(events.contains("USB opened"));
        assertTrue(info.contains("size 1024x600") && info.contains("id CUID-1"));

        PusicarPanel panel = (PusicarPanel) field(process, "panel");
        // Overlay coordinates are head-unit coordinates scaled by 720/600 = 1.2. So 1000,300 lands
        // on 1200,360, and the later tap at 975,125 lands on 1170,150.
        headUnit.tap(1000, 300); // the handle: x 1200, y 360 in the 720-high overlay
        // The progress is asked for one second ahead, so the check passes once the opening
        // animation will have finished by then.
        MainActivityTest.await(() -> panel.progress(android.os.SystemClock.uptimeMillis() + 1000) == 1f);
        headUnit.tap(975, 125); // the first menu row, TV
        awaitEvent("Source " + PusicarPanel.TV);
        assertEquals(PusicarPanel.TV, panel.source());
    }

    @Test
    public void unsupportedSizeRunsAtFallbackAndClosedStreamIsReadError() throws Exception {
        start();
        headUnit.connect(100, 50, 30, "CUID-2");
        CarLifeHeadUnit.Received done = headUnit.await(MsgProcess.VIDEO_ENCODER_INIT_DONE, 5000);
        // 100x50 is not accepted, and the encoder reports that it runs at 1280x720 instead.
        assertEquals(1280, done.fields().get(1));
        assertEquals(720, done.fields().get(2));
        awaitEvent("Display unavailable:");
        headUnit.close();
        awaitEvent("USB read error");
        // Closing the head unit must produce exactly one read-error event.
        assertEquals(1, events.stream().filter(e -> e.startsWith("USB read error")).count());
    }

    @Test
    public void badFrameLengthEndsSessionWithReadError() throws Exception {
        start();
        // Eight raw bytes: an int 1 and then -5, which the session reads as a frame length,
        // rejects and reports.
        headUnit.raw(ByteBuffer.allocate(8).putInt(1).putInt(-5).array());
        awaitEvent("USB read error: bad frame length -5");
    }

    @Test
    public void mixedAudioReachesHeadUnitAfterMediaInitAndStopsWithSession() throws Exception {
        start();
        AndroidAutoAudioMixer mixer = (AndroidAutoAudioMixer) field(process, "mixer");
        byte[] tone = new byte[19200];
        // 19,200 bytes of little-endian 16-bit PCM make 9,600 samples, each with its high byte set
        // to +0x20 or -0x20 so none is zero. At 48 kHz stereo that is 4,800 frames, or 100 ms.
        for (int i = 0; i < tone.length / 2; i++) tone[2 * i + 1] = (byte) (i % 2 == 0 ? 0x20 : -0x20);
        mixer.enqueue(0, 48000, 2, tone);
        assertEquals(48000, headUnit.await(MsgProcess.MEDIA_INIT, 5000).fields().get(1));
        MainActivityTest.await(() -> headUnit.nonZeroPcmSamples() == 9600);
        // A 64 ms guidance packet at 16 kHz mono is 6144 samples at 48 kHz stereo: all of it reaches the car.
        byte[] prompt = new byte[2048];
        for (int i = 0; i < prompt.length / 2; i++) prompt[2 * i + 1] = 0x10;
        mixer.enqueue(1, 16000, 1, prompt);
        MainActivityTest.await(() -> headUnit.nonZeroPcmSamples() == 9600 + 6144);
        // resetUsb ends the session, after which the head unit must receive MEDIA_STOP.
        process.resetUsb();
        headUnit.await(MsgProcess.MEDIA_STOP, 5000);
    }

    @Test
    public void reportsAssembleIntoDownMoveUpAndMediaKeys() {
        MsgProcess.ReportAssembler reports = new MsgProcess.ReportAssembler();
        // EV_SYN closes a report. It yields DOWN, MOVE or UP from the touch state gathered since
        // the last report, or -1 when nothing is touching.
        assertEquals(-1, reports.feed(MsgProcess.EV_SYN, 0, 0)); // nothing touching: no move
        reports.feed(MsgProcess.EV_ABS, MsgProcess.ABS_X, 10);
        reports.feed(MsgProcess.EV_ABS, MsgProcess.ABS_Y, 20);
        reports.feed(MsgProcess.EV_KEY, MsgProcess.BTN_TOUCH, 1);
        assertEquals(MotionEvent.ACTION_DOWN, reports.feed(MsgProcess.EV_SYN, 0, 0));
        reports.feed(MsgProcess.EV_ABS, MsgProcess.ABS_X, 30);
        assertEquals(MotionEvent.ACTION_MOVE, reports.feed(MsgProcess.EV_SYN, 0, 0));
        assertEquals(30, reports.x);
        reports.feed(MsgProcess.EV_KEY, MsgProcess.BTN_TOUCH, 0);
        assertEquals(MotionEvent.ACTION_UP, reports.feed(MsgProcess.EV_SYN, 0, 0));
        reports.feed(MsgProcess.EV_KEY, 163, 1);
        assertEquals(-1, reports.feed(MsgProcess.EV_SYN, 0, 0));
        // A press of key 163 becomes KEYCODE_MEDIA_NEXT, and pressedKey hands it out once and
        // returns 0 afterwards.
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, reports.pressedKey());
        assertEquals(0, reports.pressedKey());
        reports.feed(MsgProcess.EV_KEY, 200, 0); // a release is no press
        reports.feed(MsgProcess.EV_SYN, 0, 0);
        assertEquals(0, reports.pressedKey());
    }

    @Test
    public void keepAliveServiceRunsInForegroundWithNotification() {
        org.robolectric.android.controller.ServiceController<ProjectionKeepAliveService> service =
                Robolectric.buildService(ProjectionKeepAliveService.class).create().startCommand(0, 1);
        org.robolectric.shadows.ShadowService shadow = org.robolectric.Shadows.shadowOf(service.get());
        assertTrue(shadow.getLastForegroundNotification() != null && !shadow.isForegroundStopped());
        service.destroy();
    }
}
