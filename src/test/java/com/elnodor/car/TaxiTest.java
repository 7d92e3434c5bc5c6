package com.elnodor.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.RectF;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Taxi mode through MsgProcess and the head-unit stand-in at 1280x720, phone captured at 1080x2340. */
@RunWith(RobolectricTestRunner.class)
public class TaxiTest {
    private final ScreensTest screens = new ScreensTest();
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<TaxiTouchService> service;

    @Before
    public void phone() {
        TaxiCaptureService.captureWidth = 1080;
        TaxiCaptureService.captureHeight = 2340;
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(TaxiTouchService.UKLON_PACKAGE);
        ResolveInfo uklon = new ResolveInfo();
        uklon.activityInfo = new ActivityInfo();
        uklon.activityInfo.packageName = TaxiTouchService.UKLON_PACKAGE;
        uklon.activityInfo.name = TaxiTouchService.UKLON_PACKAGE + ".MainActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, uklon);
    }

    @After
    public void end() throws Exception {
        if (service != null) service.destroy();
        screens.end();
    }

    private TaxiTouchService startService() {
        service = Robolectric.buildService(TaxiTouchService.class).create();
        service.get().onServiceConnected();
        return service.get();
    }

    private Object session() throws Exception { return MsgProcessTest.field(screens.session.process, "session"); }

    private TaxiLayout layout() throws Exception { return (TaxiLayout) MsgProcessTest.field(session(), "taxiLayout"); }

    private void tap(TaxiGeometry area) throws Exception {
        screens.session.headUnit.tap(Math.round(area.left + area.width / 2), Math.round(area.top + area.height / 2));
    }

    private void chooseTaxi() throws Exception {
        screens.startVideo();
        PusicarPanel panel = (PusicarPanel) MsgProcessTest.field(screens.session.process, "panel");
        screens.session.headUnit.tap(1250, 360);
        MainActivityTest.await(() -> panel.progress(android.os.SystemClock.uptimeMillis()) == 1f);
        screens.session.headUnit.tap(1210, (int) PusicarPanel.menuItemTop(5) + 30);
        MainActivityTest.await(() -> { try { return layout() != null; } catch (Exception e) { throw new AssertionError(e); } });
    }

    private static boolean inside(TaxiGeometry inner, TaxiGeometry outer) {
        return inner.left >= outer.left && inner.top >= outer.top && inner.left + inner.width <= outer.left + outer.width
                && inner.top + inner.height <= outer.top + outer.height;
    }

    @Test
    public void layoutKeepsPhoneAspectAndFitsAndroidAutoBesideItAtTwoShapes() {
        for (int[] shape : new int[][]{{1280, 720, 1080, 2340}, {800, 480, 1080, 2340}, {1920, 720, 1080, 2340}, {1280, 720, 2340, 1080}}) {
            DisplayGeometry g = DisplayGeometry.of(shape[0], shape[1], 30, 0, 160);
            float width = shape[0] * 720f / shape[1];
            for (boolean right : new boolean[]{true, false}) {
                TaxiLayout l = TaxiLayout.compute(width, shape[2], shape[3], right, g.contentWidth / (float) g.contentHeight);
                // Full height, or capped at 60 % of the width (landscape) and centred on its side.
                assertEquals(shape[2] > shape[3] ? width * 0.6f / shape[2] * shape[3] : 720f, l.phone.height, 0.01f);
                assertEquals(720f, 2 * l.phone.top + l.phone.height, 0.01f);
                assertEquals(shape[2] / (float) shape[3], l.phone.width / l.phone.height, 0.001f);
                assertEquals(right ? width : l.phone.width, right ? l.phone.left + l.phone.width : l.aa.left, 0.01f);
                assertEquals(width, l.phone.width + l.aa.width, 0.01f);
                assertEquals(l.header.top + l.header.height, l.aa.top, 0.01f);
                assertTrue(l.aa.top + l.aa.height <= 720.01f);
                assertEquals(g.contentWidth / (float) g.contentHeight, l.aa.width / l.aa.height, 0.01f);
                assertTrue(inside(l.exit, l.header) && inside(l.swap, l.header));
            }
        }
    }

    @Test
    public void choosingTaxiBringsUklonSwapMovesPhoneAndExitReturnsToAndroidAuto() throws Exception {
        chooseTaxi();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(TaxiTouchService.UKLON_PACKAGE, started.getPackage() != null ? started.getPackage() : started.getComponent().getPackageName());
        TaxiLayout layout = layout();
        assertTrue(layout.phoneRight);
        assertTrue(inside(layout.exit, layout.header) && inside(layout.swap, layout.header));
        tap(layout.swap);
        MainActivityTest.await(() -> { try { return !layout().phoneRight; } catch (Exception e) { throw new AssertionError(e); } });
        // The phone turns after Taxi was chosen: the layout follows the capture's new size.
        TaxiCaptureService.captureWidth = 2340;
        TaxiCaptureService.captureHeight = 1080;
        MainActivityTest.await(() -> { try { TaxiGeometry p = layout().phone; return Math.abs(p.width / p.height - 2340f / 1080) < 0.001f; } catch (Exception e) { throw new AssertionError(e); } });
        assertFalse(layout().phoneRight);
        tap(layout().exit);
        PusicarPanel panel = (PusicarPanel) MsgProcessTest.field(screens.session.process, "panel");
        MainActivityTest.await(() -> panel.source() == PusicarPanel.AA);
        MainActivityTest.await(() -> { try { return layout() == null; } catch (Exception e) { throw new AssertionError(e); } });
    }

    @Test
    public void phoneTapBecomesGestureAtCapturePixelAndOtherAppsAreCovered() throws Exception {
        TaxiTouchService touchService = startService();
        chooseTaxi();
        TaxiGeometry phone = layout().phone;
        int x = Math.round(phone.left + phone.width / 4), y = 180;
        screens.session.headUnit.tap(x, y);
        MainActivityTest.await(() -> !shadowOf(touchService).getGesturesDispatched().isEmpty());
        RectF bounds = new RectF();
        shadowOf(touchService).getGesturesDispatched().get(0).description().getStroke(0).getPath().computeBounds(bounds, true);
        assertEquals((x - phone.left) / phone.width * 1080, bounds.left, 4f);
        assertEquals(y / 720f * 2340, bounds.top, 4f);

        assertTrue(TaxiTouchService.phoneShown());
        AccessibilityEvent other = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        other.setPackageName("com.example.other");
        touchService.onAccessibilityEvent(other);
        assertFalse(TaxiTouchService.phoneShown());
        AndroidAutoVideoTranscoder transcoder = (AndroidAutoVideoTranscoder) MsgProcessTest.field(session(), "transcoder");
        MainActivityTest.await(() -> MsgProcess.TAXI_COVER.equals(ScreensTest.get(ScreensTest.get(transcoder, "overlay"), "lastStatus")));
        // A tap on the covered picture reaches no hidden app.
        screens.session.headUnit.tap(x, y);
        screens.session.headUnit.tap(Math.round(layout().swap.left + 5), Math.round(layout().swap.top + 5));
        MainActivityTest.await(() -> { try { return !layout().phoneRight; } catch (Exception e) { throw new AssertionError(e); } });
        assertEquals(1, shadowOf(touchService).getGesturesDispatched().size());
        AccessibilityEvent uklon = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        uklon.setPackageName(TaxiTouchService.UKLON_PACKAGE);
        touchService.onAccessibilityEvent(uklon);
        assertTrue(TaxiTouchService.phoneShown());
    }

    /** Taps the phone's taxi button with that label and the positive button of the dialog it opens. */
    private static void allowInDialogOf(MainActivity activity, String labelKey) {
        android.view.ViewGroup runtime = activity.findViewById(R.id.runtime_container);
        String label = PusicarLanguage.t(activity, labelKey);
        for (int i = 0; i < runtime.getChildCount(); i++) {
            if (runtime.getChildAt(i) instanceof android.widget.Button
                    && label.contentEquals(((android.widget.Button) runtime.getChildAt(i)).getText())) runtime.getChildAt(i).performClick();
        }
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void callEndingAfterLaterGrantBringsUklonBack() throws Exception {
        startService();
        MainActivity activity = MainActivityTest.startUnlicensed();
        allowInDialogOf(activity, "taxi_return");
        assertEquals(5619, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        activity.onRequestPermissionsResult(5619, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(app).clearNextStartedActivities();
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(TaxiTouchService.UKLON_PACKAGE, started.getPackage() != null ? started.getPackage() : started.getComponent().getPackageName());
    }

    @Test
    public void phoneCaptureButtonAsksForScreenCaptureAndStartsCaptureService() throws Exception {
        MainActivity activity = MainActivityTest.startUnlicensed();
        allowInDialogOf(activity, "taxi_capture");
        org.robolectric.shadows.ShadowActivity.IntentForResult asked;
        do { asked = shadowOf(activity).getNextStartedActivityForResult(); } while (asked.requestCode != 5616);
        Intent request = asked.intent;
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, new Intent());
        Intent capture = shadowOf(app).getNextStartedService();
        assertEquals(TaxiCaptureService.class.getName(), capture.getComponent().getClassName());
        assertEquals(android.app.Activity.RESULT_OK, capture.getIntExtra("code", 0));
    }

    /** The start command as MainActivity sends it, with the projection token that the platform puts in a granted result. */
    private static Intent captureStart(boolean audioOnly) {
        android.os.Binder token = new android.os.Binder();
        token.attachInterface((android.media.projection.IMediaProjection) java.lang.reflect.Proxy.newProxyInstance(TaxiTest.class.getClassLoader(),
                new Class<?>[]{android.media.projection.IMediaProjection.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.TRUE
                        : method.getReturnType() == int.class ? 0 : method.getReturnType() == android.os.IBinder.class ? token : null),
                android.media.projection.IMediaProjection.Stub.DESCRIPTOR);
        Intent data = new Intent().putExtra(android.media.projection.MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        return new Intent().putExtra("code", android.app.Activity.RESULT_OK).putExtra("data", data).putExtra("audio_only", audioOnly);
    }

    @Test
    public void screenCaptureStartedOnAudioOnlyProjectionTakesPhoneSize() {
        TaxiCaptureService.captureWidth = 1;
        TaxiCaptureService.captureHeight = 1;
        ServiceController<TaxiCaptureService> capture = Robolectric.buildService(TaxiCaptureService.class).create();
        capture.withIntent(captureStart(true)).startCommand(0, 1);
        assertTrue(TaxiCaptureService.active());
        capture.withIntent(captureStart(false)).startCommand(0, 2);
        android.util.DisplayMetrics phone = new android.util.DisplayMetrics();
        app.getSystemService(android.view.WindowManager.class).getDefaultDisplay().getRealMetrics(phone);
        assertEquals(phone.widthPixels, TaxiCaptureService.captureWidth);
        assertEquals(phone.heightPixels, TaxiCaptureService.captureHeight);
        capture.destroy();
    }
}
