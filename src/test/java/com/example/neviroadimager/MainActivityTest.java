/*
 * Exercises MainActivity after a login against the ServerStandIn servers. Each test builds a new
 * MainActivity from the intent the login screen started, so it gets the userId and token extras.
 * Tests answer its permission requests through Host, fill in the report name and interval, and
 * toggle imaging. They then send GPS positions and read the screen, the fields of the bound
 * LocationService and PictureService, and the uploaded files.
 */
package com.example.neviroadimager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.hardware.camera2.CameraDevice;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void logIn() throws Exception {
        Host.startStandIns();
        // The login's started intent is used as this activity's intent, so MainActivity sees the
        // same extras it would after a login.
        controller = Robolectric.buildActivity(MainActivity.class,
                Host.nextStartedBy(Host.logIn("kuljettaja@example.com", "salasana1"))).setup();
        activity = controller.get();
    }

    @After
    public void close() {
        // Unregisters its receiver from LocalBroadcastManager, which outlives the test.
        controller.pause().stop().destroy();
    }

    private TextView text(int id) {
        return activity.findViewById(id);
    }

    /** Both permissions granted, both services bound and the camera session ready. */
    private void allowBoth() throws InterruptedException {
        // Two answers, because the app asks for location first and, once that is granted, for the
        // camera.
        Host.answerPermissions(activity, true);
        Host.answerPermissions(activity, true);
        // The services bind through posted messages and the camera session opens later, so the
        // test idles until all three are set.
        Host.until(() -> activity.locationService != null && activity.pictureService != null
                && activity.pictureService.session != null);
    }

    private void startImaging(String reportName, String interval) throws InterruptedException {
        allowBoth();
        ((EditText) activity.findViewById(R.id.report_name)).setText(reportName);
        ((EditText) activity.findViewById(R.id.image_interval)).setText(interval);
        activity.findViewById(R.id.toggle_imager).performClick();
    }

    /** A fix, which the app keeps or drops while the main looper runs. */
    private boolean kept(double latitude, double longitude) {
        // A position counts as kept when lastLatitude changes, so each position sent must differ
        // in latitude from the last kept one.
        double before = activity.locationService.lastLatitude;
        Host.fix(latitude, longitude, 20);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.locationService.lastLatitude != before;
    }

    @Test
    public void startButtonNeedsReportNameAndInterval() {
        EditText reportName = activity.findViewById(R.id.report_name);
        EditText interval = activity.findViewById(R.id.image_interval);
        Button start = activity.findViewById(R.id.toggle_imager);

        // Each field change updates the button at once: it is enabled only while both fields are
        // non-empty.
        assertFalse(start.isEnabled());
        reportName.setText("Tie 4");
        assertFalse(start.isEnabled());
        interval.setText("50");
        assertTrue(start.isEnabled());
        // Clearing either field disables it again.
        reportName.setText("");
        assertFalse(start.isEnabled());
    }

    @Test
    public void asksLocationThenCamera_thenStartsBothServices_andAsksAgainAfterADenial() throws Exception {
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, first.requestedPermissions);
        // After one denial the app shows its toast and asks again with a new request object, which
        // assertNotSame tells apart from the first.
        Host.answerPermissions(activity, false);
        assertEquals("Oikeus pyynti hylätty", ShadowToast.getTextOfLatestToast());
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Granting location makes the app ask for the camera next.
        Host.answerPermissions(activity, true);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        allowBoth();
    }

    @Test
    public void aSecondDenialIsNotAskedAgain_andStartAndTheRadioButtonsWaitForTheServices() {
        Host.answerPermissions(activity, false);
        // After the second denial the rationale flag is false, so the app makes no new request and
        // the last request stays the same object.
        ShadowActivity.PermissionsRequest second = shadowOf(activity).getLastRequestedPermission();
        Host.answerPermissions(activity, false);
        assertSame(second, shadowOf(activity).getLastRequestedPermission());

        ((EditText) activity.findViewById(R.id.report_name)).setText("Tie 9");
        ((EditText) activity.findViewById(R.id.image_interval)).setText("100");
        // With neither service bound, start and the radio button have no effect, and the label
        // stays the start label.
        activity.findViewById(R.id.toggle_imager).performClick();
        activity.findViewById(R.id.radio_second).performClick();
        assertEquals("Aloita", text(R.id.toggle_imager).getText().toString());
    }

    @Test
    public void radioButtonsChooseMetresOrSeconds() throws Exception {
        // Interval 1 means one kept position per second in second mode, whatever the distance, and
        // per metre in metre mode.
        startImaging("Tie 9", "1");
        activity.findViewById(R.id.radio_second).performClick();
        assertTrue(kept(62.242512, 25.745004));
        // 600 m away but within the second (LocationService reads the wall clock)
        assertFalse(kept(62.2470, 25.7515));
        // A real sleep, because the looper second that Host.fix adds does not move the clock
        // LocationService compares.
        Thread.sleep(1000);
        assertTrue(kept(62.2471, 25.7515));

        // In metre mode with interval 1, even the jump back inside the same second is far enough.
        activity.findViewById(R.id.radio_meter).performClick();
        // 600 m away, within the second
        assertTrue(kept(62.242512, 25.745004));
    }

    @Test
    public void startAndStop_stopResetsTheScreenAndDropsFixes() throws Exception {
        startImaging("Tie 9", "100");
        assertEquals("Lopeta", text(R.id.toggle_imager).getText().toString());
        Host.fix(62.242512, 25.745004, 20);
        // Waiting for the thumbnail makes sure a picture cycle has finished before stop is
        // pressed.
        Host.until(() -> ((ImageView) activity.findViewById(R.id.recent_image)).getDrawable() != null);

        activity.findViewById(R.id.toggle_imager).performClick();
        assertEquals("Aloita", text(R.id.toggle_imager).getText().toString());
        // Stop puts the placeholders back into the count, coordinates and road fields and removes
        // the thumbnail.
        assertEquals("Kuvia otettu: -", text(R.id.image_count).getText().toString());
        assertEquals("- , -", text(R.id.coordinates).getText().toString());
        assertEquals("- / - / -", text(R.id.road_date).getText().toString());
        assertNull(((ImageView) activity.findViewById(R.id.recent_image)).getDrawable());
        // After stop, a position 600 m away is no longer kept.
        assertFalse(kept(62.2470, 25.7515));
    }

    @Test
    public void keptFixShowsCountCoordinatesAndRoadAddress_andACloserFixIsDropped() throws Exception {
        startImaging("Tie 9", "100");
        Host.fix(62.242512, 25.745004, 20);
        // Waiting on the count; the coordinates then show four decimals, 62.242512 as 62.2425 and
        // 25.745004 as 25.745.
        Host.until(() -> text(R.id.image_count).getText().toString().equals("Kuvia otettu: 1"));
        assertEquals("62.2425, 25.745", text(R.id.coordinates).getText().toString());
        // The road line comes from the road-address service's answer for this position.
        assertEquals("9 / 217 / 1146", text(R.id.road_date).getText().toString());
        // 54 m from the kept fix
        assertFalse(kept(62.2430, 25.745));
    }

    @Test
    public void eachPictureShowsItsThumbnailAndIsUploadedUnderTheRoadAddress() throws Exception {
        startImaging("Tie 9 aamu", "100");
        Host.fix(62.242512, 25.745004, 20);
        // The upload path joins the report name and the road numbers with underscores: "Tie 9
        // aamu" and 9 / 217 / 1146 give "Tie 9 aamu/9_217_1146.jpeg".
        Path upload = Host.storage.resolve("neviRoadImager/Tie 9 aamu/9_217_1146.jpeg");
        Host.until(() -> Files.exists(upload));
        // The uploaded bytes must equal stubs/camera.jpg byte for byte; that file is read relative
        // to the working directory.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/camera.jpg")), Files.readAllBytes(upload));
        // The thumbnail shown is 250 pixels wide.
        assertEquals(250, ((ImageView) activity.findViewById(R.id.recent_image)).getDrawable().getIntrinsicWidth());
    }

    @Test
    public void locationServiceRunsInTheForeground_andStopsWithTheTask_endingItsGpsUpdates() throws Exception {
        allowBoth();
        Notification notification = shadowOf(activity.locationService).getLastForegroundNotification();
        assertEquals("NeviRoadImager päällä", shadowOf(notification).getContentTitle());
        assertEquals(R.drawable.nevi_locator_icon, notification.getSmallIcon().getResId());
        assertEquals("RECEIVE_LOCATION", notification.getChannelId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // A sticky restart after the system killed it comes with no intent.
        activity.locationService.onStartCommand(null, 0, 2);
        // A rebind requests the updates again.
        activity.locationService.startUpdatingLocation();
        ShadowLocationManager gps = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        // After the null-intent restart and the second request, one listener is registered, so
        // repeating a request does not add listeners.
        assertEquals(1, gps.getLocationUpdateListeners().size());

        activity.locationService.onTaskRemoved(null);
        // Removing the task makes the service stop itself.
        assertTrue(shadowOf(activity.locationService).isStoppedBySelf());
        // Android then destroys it.
        activity.locationService.onDestroy();
        // onDestroy removes the service's GPS listener.
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void pictureServiceFreesTheCameraWhenDestroyed_evenBeforeItsSessionIsReady() throws Exception {
        // A PictureService created and destroyed at once, before any camera session, must not
        // throw.
        Robolectric.buildService(PictureService.class).create().destroy();
        allowBoth();
        PictureService pictureService = activity.pictureService;
        pictureService.onDestroy();
        // After onDestroy the camera device refuses a new capture request, which shows it was
        // closed.
        assertThrows(IllegalStateException.class,
                () -> pictureService.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE));
    }
}
