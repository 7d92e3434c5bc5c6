/*
 * Exercises the screens that PusicarExtraDisplay shows during projection, using a MsgProcessTest
 * instance as a helper. That instance's start, head unit, process and event list drive each test,
 * and its end is called afterwards. startVideo connects at 1280x720, starts video and waits until
 * the session has built its extra display. Views are found by walking the display's private root,
 * and taps go through the head unit to the side panel.
 */
package com.elnodor.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The head unit's extra screens through MsgProcess and the head-unit stand-in at 1280x720. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    final MsgProcessTest session = new MsgProcessTest();
    private PusicarExtraDisplay extra;

    @After
    public void end() throws Exception {
        session.end();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        MainActivityTest.await(condition);
    }

    PusicarExtraDisplay startVideo() throws Exception {
        session.start();
        session.headUnit.connect(1280, 720, 30, "CUID");
        session.headUnit.await(MsgProcess.VIDEO_ENCODER_INIT_DONE, 5000);
        session.headUnit.videoStart();
        Object current = MsgProcessTest.field(session.process, "session");
        // The session object is read once, and the wait lasts until its extraDisplay field has
        // been filled in after video start.
        await(() -> get(current, "extraDisplay") != null);
        extra = (PusicarExtraDisplay) get(current, "extraDisplay");
        return extra;
    }

    static Object get(Object owner, String name) {
        // Checked reflection exceptions are turned into AssertionError, so this method can be
        // called inside BooleanSupplier lambdas.
        try { return MsgProcessTest.field(owner, name); } catch (Exception e) { throw new AssertionError(e); }
    }

    private View root() { return (View) get(extra, "root"); }

    <T extends View> List<T> views(Class<T> type) {
        List<T> found = new ArrayList<>();
        View root = root();
        // Before the display has built its root the list is just empty, so awaits on views keep
        // polling.
        if (root != null) collect(root, type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> into) {
        if (type.isInstance(view)) into.add(type.cast(view));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, into);
    }

    private boolean shows(String text) {
        // A substring match, so a label with other text around the wanted phrase also counts.
        return views(TextView.class).stream().anyMatch(v -> v.getText() != null && v.getText().toString().contains(text));
    }

    private Button button(String text) {
        // Picks the first button, in layout order, whose label starts with the text.
        return views(Button.class).stream().filter(b -> b.getText().toString().startsWith(text)).findFirst()
                .orElseThrow(() -> new AssertionError("no button " + text));
    }

    /** Opens the side panel at its handle and taps menu row index (TV, YouTube, 360, front, settings, Taxi). */
    private void choose(int row, int source) throws Exception {
        PusicarPanel panel = (PusicarPanel) get(session.process, "panel");
        // The handle is tapped near the right edge of the 1280-wide screen at mid-height, y 360 of
        // 720.
        session.headUnit.tap(1250, 360);
        await(() -> panel.progress(android.os.SystemClock.uptimeMillis()) == 1f);
        // Tapping 30 px below the row's top lands inside the row. The wait then needs both the
        // panel and the display to have switched to that source.
        session.headUnit.tap(1210, (int) PusicarPanel.menuItemTop(row) + 30);
        await(() -> panel.source() == source && get(extra, "contentMode").equals(source));
    }

    /** What the platform does once a TextureView is drawn in a hardware window: it gets its SurfaceTexture. */
    static void textureAppears(TextureView view) {
        // TextureView's isAvailable checks the private mSurface, so that field is set before the
        // listener is told a 1280x720 texture is ready.
        SurfaceTexture texture = new SurfaceTexture(0);
        ReflectionHelpers.setField(view, "mSurface", texture);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1280, 720);
    }

    @Test
    public void splashPlaysOnFirstVideoStartThenFinishes() throws Exception {
        startVideo();
        // The startup splash is already active as soon as the first video start has built the
        // display.
        assertTrue(extra.startupActive());
        await(() -> !views(TextureView.class).isEmpty());
        textureAppears(views(TextureView.class).get(0));
        session.awaitEvent("Startup finished");
        // When the splash finishes, its TextureView is removed from the tree.
        assertTrue(!extra.startupActive() && views(TextureView.class).isEmpty());
    }

    @Test
    public void sessionEndingDuringSplashReleasesItsPlayerAndFinishesIt() throws Exception {
        startVideo();
        await(() -> !views(TextureView.class).isEmpty());
        textureAppears(views(TextureView.class).get(0));
        // Ending the session during the splash must still report Startup finished and clear the
        // player reference.
        session.process.resetUsb();
        session.awaitEvent("Startup finished");
        assertTrue(!extra.startupActive() && get(extra, "startupPlayer") == null);
    }

    @Test
    public void tvPlaysSavedChannelAndSteeringNextKeyMovesOn() throws Exception {
        String[] urls = ReflectionHelpers.getStaticField(PusicarExtraDisplay.class, "TV_URLS");
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so saved channel index 2 is in place before the display
        // reads it.
        context.getSharedPreferences("pusicar_tv", Context.MODE_PRIVATE).edit().putInt("last_channel", 2).commit();
        startVideo();
        choose(0, PusicarPanel.TV);
        // The player is read only after the TV screen has its buttons and its texture.
        await(() -> views(Button.class).size() > 16 && !views(TextureView.class).isEmpty());
        textureAppears(views(TextureView.class).get(0));
        androidx.media3.exoplayer.ExoPlayer player = (androidx.media3.exoplayer.ExoPlayer) get(extra, "tvPlayer");
        assertEquals(urls[2], player.getCurrentMediaItem().localConfiguration.uri.toString());
        // Key 163 is the media-next key, which moves from URL index 2 to 3 and saves 3.
        session.headUnit.key(163);
        await(() -> player.getCurrentMediaItem() != null && urls[3].equals(player.getCurrentMediaItem().localConfiguration.uri.toString()));
        assertEquals(3, context.getSharedPreferences("pusicar_tv", Context.MODE_PRIVATE).getInt("last_channel", 0));
    }

    @Test
    public void youtubePageGetsPhoneText() throws Exception {
        startVideo();
        choose(1, PusicarPanel.YOUTUBE);
        await(() -> !views(WebView.class).isEmpty() && shadowOf(views(WebView.class).get(0)).getLastLoadedUrl() != null);
        WebView page = views(WebView.class).get(0);
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("youtube.com"));
        session.process.youtubeInsertText("pusicar \"test\"", true);
        // The text reaches the page as a JavaScript string literal with its inner quotes escaped.
        await(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains("\"pusicar \\\"test\\\"\""));
    }

    @Test
    public void frontCameraAsksForAddressThenPlaysSavedOne() throws Exception {
        startVideo();
        choose(3, PusicarPanel.FRONT);
        // With no front camera address saved, the screen shows the camera_set_phone prompt instead
        // of video.
        await(() -> shows(PusicarLanguage.t(org.robolectric.RuntimeEnvironment.getApplication(), "camera_set_phone")));
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("pusicar_extras", Context.MODE_PRIVATE).edit()
                .putString("surround_camera_url", "rtsp://camera.local/360").commit();
        // The surround address is saved after the display already exists, and is picked up when
        // the 360 row is chosen.
        choose(2, PusicarPanel.SURROUND);
        await(() -> !views(VideoView.class).isEmpty());
        assertEquals("rtsp://camera.local/360", shadowOf(views(VideoView.class).get(0)).getVideoURIString());
    }

    @Test
    public void settingsCycleSaveAndAskForReconnectAndBackReturnsToAndroidAuto() throws Exception {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        startVideo();
        choose(4, PusicarPanel.SETTINGS);
        await(() -> !views(Button.class).isEmpty());
        String resolution = PusicarLanguage.t(context, "aa_resolution");
        // Two resolution clicks, one UI-size click and one stream click cycle the settings to the
        // 720, 200 and 16,000,000 that are checked after saving.
        button(resolution).performClick();
        button(resolution).performClick();
        button(PusicarLanguage.t(context, "ui_size")).performClick();
        button(PusicarLanguage.t(context, "stream")).performClick();
        button(PusicarLanguage.t(context, "save")).performClick();
        android.content.SharedPreferences display = context.getSharedPreferences("pusicar_display", Context.MODE_PRIVATE);
        assertEquals(720, display.getInt("aa_resolution", 0));
        assertEquals(200, display.getInt("base_dpi", 0));
        assertEquals(16_000_000, display.getInt("video_bitrate", 0));
        PusicarPanel panel = (PusicarPanel) get(session.process, "panel");
        // Saving puts the panel back on AA, and the main screen's detail text changes to
        // apply_settings.
        assertEquals(PusicarPanel.AA, panel.source());
        MainActivity activity = (MainActivity) get(session.process, "activity");
        await(() -> PusicarLanguage.t(context, "apply_settings").equals(((TextView) activity.findViewById(R.id.detail)).getText().toString()));

        choose(4, PusicarPanel.SETTINGS);
        // return_aa also puts the panel back on AA.
        button(PusicarLanguage.t(context, "return_aa")).performClick();
        assertEquals(PusicarPanel.AA, panel.source());
    }
}
