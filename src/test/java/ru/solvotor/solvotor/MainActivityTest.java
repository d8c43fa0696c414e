/*
 * Robolectric tests of the map screen: its start-up registration and map load, cookie parsing on
 * page load, the user set through the page bridge and its effect on menu and notify service, the
 * login and register menu, and location fixes reaching page script. setUp resets the static Status
 * fields first, because Status outlives each test's activity, and then builds a fresh MainActivity
 * through its whole setup lifecycle. Page-script calls go through PageScript, which reflects into
 * the web view's "app" bridge.
 */
package ru.solvotor.solvotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.solvotor.solvotor.PageScript.call;
import static ru.solvotor.solvotor.PageScript.client;
import static ru.solvotor.solvotor.PageScript.webView;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.webkit.CookieManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The assertions compare against this literal, so it must equal Status.base_url plus
     * Status.path; startRegistersAndLoadsTheMap fails first if the two drift apart.
     */
    private static final String SITE = "https://autorent.example/lk";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Status is static, so values left by an earlier test would leak in; these are the
        // defaults the assertions start from, "undefined" being what the bridge reports before any
        // key or fix.
        Status.key = "undefined";
        Status.user_info = null;
        Status.location = "undefined";
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private Menu menu() {
        // changeNavigationMenu posts the menu rebuild to the UI thread, so the main looper is
        // drained before the menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getOptionsMenu();
    }

    @Test
    public void startRegistersAndLoadsTheMap() {
        assertSame(activity, Status.mainActivity);
        assertEquals(SITE + "/map/", shadowOf(webView(activity)).getLastLoadedUrl());
        assertNotNull(shadowOf(webView(activity)).getJavascriptInterface("app"));
    }

    @Test
    public void pageLoadParsesCookies() {
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie(Status.base_url, "lang=ru");
        client(activity).onPageFinished(webView(activity), SITE + "/map/");
        assertEquals("ru", Status.cookies.get("lang"));
        assertEquals("undefined", Status.key);

        // The value keeps its second '=' because parseCookies splits each pair at the first '='
        // only: "key=a=b" gives name key and value a=b.
        cookies.setCookie(Status.base_url, "key=a=b");
        client(activity).onPageFinished(webView(activity), SITE + "/map/");
        assertEquals("a=b", Status.key);

        // With no cookies left the map is cleared and key falls back to "undefined".
        cookies.removeAllCookies(null);
        client(activity).onPageFinished(webView(activity), SITE + "/map/");
        assertTrue(Status.cookies.isEmpty());
        assertEquals("undefined", Status.key);

        Status.setGoto_url(SITE + "/rates/");
        // A page screen finishing a load with a key cookie set leaves Status.key unchanged; only
        // the map screen updates it.
        PageActivity page = Robolectric.buildActivity(PageActivity.class).setup().get();
        cookies.setCookie(Status.base_url, "key=k1");
        client(page).onPageFinished(webView(page), SITE + "/rates/");
        assertEquals("undefined", Status.key);
    }

    @Test
    public void setUserSetsSessionMenuAndService() throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(2, menu().size());
        // A last field of 0 leaves session false and starts no service; with 15, below, session
        // turns true and NotifyService starts with the current key.
        call(activity, "setUser", "7,Ivan,Petrov,a,b,c,0");
        assertEquals("Ivan", Status.user_info[1]);
        assertFalse(Status.session);
        // A set user empties the options menu, since login and register are inflated only while
        // user_info is null.
        assertEquals(0, menu().size());
        assertNull(shadow.getNextStartedService());
        assertEquals("7,Ivan,Petrov,a,b,c,0", call(activity, "getUserId"));
        // Both "0" and, below, "undefined" clear the user, which brings the two menu items back.
        call(activity, "setUser", "0");
        assertNull(Status.user_info);
        assertEquals(2, menu().size());

        Status.key = "k1";
        call(activity, "setUser", "7,Ivan,Petrov,a,b,c,15");
        assertTrue(Status.session);
        Intent service = shadow.getNextStartedService();
        assertEquals(NotifyService.class.getName(), service.getComponent().getClassName());
        assertEquals("k1", service.getStringExtra("key"));
        assertTrue(service.getBooleanExtra("session", false));
        call(activity, "setUser", "undefined");
        assertNull(Status.user_info);
        assertFalse(Status.session);

        call(activity, "setUser", "7,Ivan,Petrov,a,b,c,15");
        // clearUser is the Java-side route to the same reset; getUserId then reports "0".
        Status.clearUser();
        assertNull(Status.user_info);
        assertEquals("0", call(activity, "getUserId"));
        assertEquals(2, menu().size());
    }

    @Test
    public void menuOpensLoginAndRegister() {
        String[] pages = {"/login/", "/register/"};
        int[] items = {R.id.menu_login, R.id.menu_register};
        for (int i = 0; i < items.length; i++) {
            // Each item sets goto_url to SITE plus its page before starting FullPageActivity; for
            // example, menu_register gives SITE + "/register/".
            assertTrue(shadowOf(activity).clickMenuItem(items[i]));
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(FullPageActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(SITE + pages[i], Status.getGoto_url());
        }
    }

    @Test
    public void locationFixReachesPageScript() throws Exception {
        assertEquals("undefined", call(activity, "getLocation"));
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.61);
        // simulateLocation delivers to the listener registered in onCreate once the looper is
        // idled, and the listener stores "latitude,longitude", here "55.75,37.61".
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("55.75,37.61", call(activity, "getLocation"));

        // Destroying the screen must unregister the listener from both providers, or fixes would
        // keep reaching a finished activity.
        controller.destroy();
        assertTrue(shadowOf(activity.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
    }
}
