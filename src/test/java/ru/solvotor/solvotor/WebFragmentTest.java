/*
 * Robolectric tests of the web fragment's link routing, back navigation and page bridge across the
 * three screens. A click calls the client's shouldOverrideUrlLoading: true means the app took the
 * link by starting a screen, opening a browser or finishing, and false lets the web view load it
 * in place. Screens are opened by setting goto_url first, since each one loads whatever goto_url
 * holds when it starts.
 */
package ru.solvotor.solvotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.solvotor.solvotor.PageScript.call;
import static ru.solvotor.solvotor.PageScript.client;
import static ru.solvotor.solvotor.PageScript.webView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WebFragmentTest {

    /**
     * Must equal Status.base_url plus Status.path, the prefix the routing treats as the site's own
     * pages.
     */
    private static final String SITE = "https://autorent.example/lk";

    private MainActivity main;

    @Before
    public void setUp() {
        // A map screen is built for each test, which also registers it in Status.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static <T extends Activity> T open(Class<T> screen, String url) {
        // goto_url is set before building, since the screen's web view loads it during setup.
        Status.setGoto_url(url);
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** Clicks a link in the screen's page; returns whether the app took it over. */
    private static boolean click(Activity screen, String url) {
        return client(screen).shouldOverrideUrlLoading(webView(screen), url);
    }

    private static void assertOpens(Activity screen, Class<?> target, String url) {
        assertTrue(url, click(screen, url));
        // Besides starting the screen, the router leaves goto_url at the clicked link, which the
        // new screen then loads.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(url, target.getName(), next.getComponent().getClassName());
        assertEquals(url, Status.getGoto_url());
    }

    @Test
    public void mapRoutesLinks() {
        // From the map these site pages open in a PageActivity, query strings included, while
        // login and register open full screen.
        for (String page : new String[]{"/inspection_certificate/4", "/preview_car_view/4", "/rates/",
                "/news/?blank=1", "/carsharing/"}) {
            assertOpens(main, PageActivity.class, SITE + page);
        }
        assertOpens(main, FullPageActivity.class, SITE + "/login/");
        assertOpens(main, FullPageActivity.class, SITE + "/register/");

        // Links outside the site's path, another host or the same host outside /lk, go to a
        // browser through ACTION_VIEW with the URL as data.
        for (String foreign : new String[]{"https://other.example/lk/rates/", "https://autorent.example/yandex/"}) {
            assertTrue(click(main, foreign));
            Intent browser = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(foreign, browser.getDataString());
        }

        // Map links, even with a query, and unrouted pages such as /profile/ load inside the map
        // and start nothing.
        assertFalse(click(main, SITE + "/map/?car=4"));
        assertFalse(click(main, SITE + "/profile/"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void pageRoutesLinks() {
        PageActivity page = open(PageActivity.class, SITE + "/rates/");
        // On a page screen other site pages load in place, while a map link finishes the screen.
        assertFalse(click(page, SITE + "/rates/day/"));
        assertFalse(click(page, SITE + "/carsharing/"));
        assertTrue(click(page, SITE + "/map/"));
        assertTrue(page.isFinishing());

        page = open(PageActivity.class, SITE + "/rates/");
        // Opening login from a page also finishes the page screen.
        assertOpens(page, FullPageActivity.class, SITE + "/login/");
        assertTrue(page.isFinishing());

        FullPageActivity full = open(FullPageActivity.class, SITE + "/login/");
        // On the full screen register loads in place, but an ordinary page opens a PageActivity.
        assertFalse(click(full, SITE + "/register/"));
        assertOpens(full, PageActivity.class, SITE + "/rates/");
    }

    @Test
    public void screensShowGotoUrlAndStepBack() {
        for (Class<? extends Activity> screen : java.util.Arrays.asList(MainActivity.class, PageActivity.class, FullPageActivity.class)) {
            Activity activity = open(screen, SITE + "/rates/");
            WebView web = webView(activity);
            assertEquals(Status.getGoto_url(), shadowOf(web).getLastLoadedUrl());
            // Two history entries make the first back step in the web view to index 0; the second
            // back finishes the screen.
            shadowOf(web).pushEntryToHistory(Status.getGoto_url());
            shadowOf(web).pushEntryToHistory(SITE + "/rates/day/");
            activity.onBackPressed();
            assertFalse(activity.isFinishing());
            assertEquals(0, web.copyBackForwardList().getCurrentIndex());
            activity.onBackPressed();
            assertTrue(activity.isFinishing());
        }
        // getActionBar is null on the full-screen page.
        assertNull(open(FullPageActivity.class, SITE + "/login/").getActionBar());
    }

    @Test
    public void bridgeValuesAreReadOnce() throws Exception {
        // Values set by page script are handed out once: the first get returns them, later gets
        // the empty default, 0 for the car id and "0" for the map update.
        call(main, "setCarId", "12");
        assertEquals(12, call(main, "getCarId"));
        assertEquals(0, call(main, "getCarId"));
        call(main, "setUpdateMap", "7");
        assertEquals("7", call(main, "getUpdateMap"));
        assertEquals("0", call(main, "getUpdateMap"));
        assertEquals("Hello JavaScript!", call(main, "getGreeting"));
    }

    @Test
    public void bridgeShowsProgressAndDialog() throws Exception {
        WebView web = webView(main);
        WebViewClient client = client(main);
        View load = main.findViewById(R.id.progressLoad);
        View top = main.findViewById(R.id.progressTop);

        client.onPageStarted(web, SITE + "/rates/", null);
        assertEquals(View.VISIBLE, load.getVisibility());
        // Without a hold, a finished load hides the load spinner at once.
        client.onPageFinished(web, SITE + "/rates/");
        assertEquals(View.GONE, load.getVisibility());

        // holdLoadProgress keeps the spinner up across the next finished load until
        // hideLoadProgress; that call and the top-progress calls post to the UI thread, hence the
        // idle after each.
        call(main, "holdLoadProgress");
        client.onPageStarted(web, SITE + "/rates/", null);
        client.onPageFinished(web, SITE + "/rates/");
        assertEquals(View.VISIBLE, load.getVisibility());
        call(main, "hideLoadProgress");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, load.getVisibility());

        call(main, "showTopProgress");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, top.getVisibility());
        call(main, "hideTopProgress");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, top.getVisibility());

        // The third argument labels the dialog's negative button.
        call(main, "showDialog", "Бронь", "Автомобиль забронирован", "OK");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Бронь", shadowOf(dialog).getTitle());
        assertEquals("Автомобиль забронирован", shadowOf(dialog).getMessage());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
    }
}
