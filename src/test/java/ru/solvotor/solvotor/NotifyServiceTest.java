/*
 * Robolectric tests of NotifyService against a local free-cars site started before each test, with
 * Status.base_url pointed at it and restored afterwards. A tick replaces waiting for the service's
 * timer: it feeds a location fix, advances the main looper, runs one FreeCarsTimer by hand and
 * drains the looper again. Async tasks run inline, so each request finishes within its tick. The
 * tests cover the notice for the nearest car, the tap back to the map, the stop conditions, and
 * the release of location updates and the timer.
 */
package ru.solvotor.solvotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.solvotor.solvotor.PageScript.call;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import site.FreeCarsServer;

@RunWith(RobolectricTestRunner.class)
public class NotifyServiceTest {

    /**
     * Saved so stopSite can restore the real site URL, since base_url is static and shared with
     * other test classes.
     */
    private final String siteUrl = Status.base_url;
    private final List<NotifyService> services = new ArrayList<>();
    private HttpServer site;

    @Before
    public void startSite() throws Exception {
        // Port 0 lets the system pick a free port; the server answers under Status.path with cars
        // read from the CSV file.
        site = FreeCarsServer.start(0, Status.path, Paths.get("stubs/cars.csv"));
        Status.base_url = "http://127.0.0.1:" + site.getAddress().getPort();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopSite() throws Exception {
        site.stop(0);
        Status.base_url = siteUrl;
        // the tests tick by hand; each service's own Timer would tick 20 s later on its own thread
        for (NotifyService service : services) timer(service).cancel();
    }

    private static Timer timer(NotifyService service) throws Exception {
        // The service keeps its Timer in the private field mTimer, so it is read by reflection;
        // renaming that field breaks these tests at run time, not at compile time.
        Field timer = NotifyService.class.getDeclaredField("mTimer");
        timer.setAccessible(true);
        return (Timer) timer.get(service);
    }

    private NotifyService start(String key, boolean session) {
        Intent intent = new Intent().putExtra("key", key).putExtra("session", session);
        // startCommand(0, 1) delivers the intent with start id 1; every built service is recorded
        // so stopSite can cancel its timer.
        NotifyService service = Robolectric.buildService(NotifyService.class, intent).create().startCommand(0, 1).get();
        services.add(service);
        return service;
    }

    /** A location fix, then one timer tick and its request. */
    private static void tick(NotifyService service, double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(service.getSystemService(LocationManager.class)).simulateLocation(fix);
        // fixes come at most every 10 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // FreeCarsTimer is an inner class, so it is created on the service instance; running it
        // directly does one tick without waiting for the schedule.
        service.new FreeCarsTimer().run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Notification notice(Context context) {
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(0);
    }

    @Test
    public void tickPostsNoticeOfNearestCar() {
        NotifyService service = start("k1", false);
        tick(service, 55.75, 37.61);
        Notification notice = notice(service);
        assertEquals("Свободный автомобиль", notice.extras.getString(Notification.EXTRA_TITLE));
        // Kia Rio is the nearest car to 55.75,37.61 in the CSV, 790 m away; the farther Volkswagen
        // Polo below is given in kilometres with two decimals.
        assertEquals("В 790 м освободился автомобиль Kia Rio", notice.extras.getString(Notification.EXTRA_TEXT));

        tick(service, 55.70, 37.61);
        assertEquals("В 3.56 км освободился автомобиль Volkswagen Polo",
                notice(service).extras.getString(Notification.EXTRA_TEXT));
        // Posting notices does not stop the service while the key is set and session is false.
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void tappedNoticeHandsCarIdToPage() throws Exception {
        NotifyService service = start("k1", false);
        tick(service, 55.77, 37.64);
        // The notice's pending intent targets MainActivity with type freeCars, which readCarId
        // turns into Status.car_id.
        Intent tapped = shadowOf(notice(service).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
        assertEquals("freeCars", tapped.getStringExtra("type"));

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, tapped).setup();
        // getCarId hands the id out once, 2 and then 0; newIntent on the running screen stores it
        // again through onNewIntent.
        assertEquals(2, call(main.get(), "getCarId"));
        assertEquals(0, call(main.get(), "getCarId"));
        main.newIntent(tapped);
        assertEquals(2, call(main.get(), "getCarId"));
    }

    @Test
    public void sessionOrUndefinedKeyStopsService() {
        NotifyService service = start("k1", false);
        tick(service, 55.75, 37.61);
        // A later start command with session true makes the next tick stop the service, and it
        // leaves no notice with id 0.
        service.onStartCommand(new Intent().putExtra("key", "k1").putExtra("session", true), 0, 2);
        tick(service, 55.75, 37.61);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(notice(service));

        // A service created without a start intent keeps running after a tick, because the k1 key
        // from the earlier start was kept in preferences.
        NotifyService restarted = Robolectric.buildService(NotifyService.class).create().get();
        services.add(restarted);
        restarted.new FreeCarsTimer().run();
        assertFalse("key k1 kept in preferences", shadowOf(restarted).isStoppedBySelf());

        // Key "undefined" stops the service at once, and a service created afterwards without an
        // intent also stops on its first tick, so the kept key no longer holds k1.
        assertTrue(shadowOf(start("undefined", false)).isStoppedBySelf());
        restarted = Robolectric.buildService(NotifyService.class).create().get();
        services.add(restarted);
        restarted.new FreeCarsTimer().run();
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }

    @Test
    public void destroyReleasesLocationUpdatesAndTimer() throws Exception {
        NotifyService service = start("k1", false);
        // After onDestroy no location listener remains, and the timer refuses new tasks, which a
        // cancelled java.util.Timer signals with IllegalStateException.
        service.onDestroy();
        assertTrue(shadowOf(service.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
        Timer timer = timer(service);
        assertThrows("timer cancelled", IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {}
        }, 0));
    }

    @Test
    public void failedRequestStopsService() {
        NotifyService service = start("k1", false);
        // With the site down the request fails, and the service stops itself without posting a
        // notice.
        site.stop(0);
        tick(service, 55.75, 37.61);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(notice(service));
    }
}
