package ru.solvotor.solvotor;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import ru.solvotor.solvotor.fragments.WebFragment;

/**
 * The map screen: registers itself in Status, shows the site's map in the web fragment and keeps
 * Status.location and Status.key current for page script and the notify service.
 */
public class MainActivity extends Activity {

    private WebFragment webFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView, because the web fragment inflated there loads
        // Status.getGoto_url(); this screen always shows the map, whatever a caller set.
        Status.setMainActivity(this);
        Status.setGoto_url(Status.base_url + Status.path + "/map/");
        setContentView(R.layout.activity_web);
        webFragment = (WebFragment) getFragmentManager().findFragmentById(R.id.webFragment);
        readCarId(getIntent());

        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Both providers feed one listener, so whichever reports last sets Status.location. Each
        // gives a fix at most every 10 s (10000 ms) and only after 10 m of movement.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, locationListener);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 10, locationListener);
    }

    /**
     * Releases both providers' updates; otherwise the listener outlives this screen.
     */
    @Override
    protected void onDestroy() {
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(locationListener);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A notice tapped while this screen exists arrives here instead of onCreate.
        readCarId(intent);
    }

    /**
     * NotifyService's notice opens this screen with the free car's id, which page script then
     * reads once through app.getCarId().
     */
    private void readCarId(Intent intent) {
        if ("freeCars".equals(intent.getStringExtra("type"))) {
            // 0 when the extra is missing, the same value getCarId gives once the id is read.
            Status.setCar_id(intent.getIntExtra("carId", 0));
        }
    }

    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Stored as "lat,lng", e.g. "55.75,37.61".
            Status.location = location.getLatitude() + "," + location.getLongitude();
        }
    };

    /**
     * cookiesStr is the raw cookie header for base_url ("name=value; name2=value2"), or null.
     */
    public void parseCookies(String cookiesStr) {
        // Cleared first, so a cookie missing from this header is dropped and key falls back to
        // "undefined".
        Status.cookies.clear();
        if (cookiesStr != null) {
            for (String cookie : cookiesStr.split(";")) {
                // Limit 2 keeps '=' inside a value: "key=a=b" gives key → "a=b". A part without
                // '=' is skipped.
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2) Status.cookies.put(pair[0], pair[1]);
            }
        }
        // The string "undefined", not null; a NotifyService started with it stops itself.
        Status.key = Status.cookies.containsKey("key") ? Status.cookies.get("key") : "undefined";
    }

    public void startNotifyService() {
        Intent intent = new Intent(this, NotifyService.class);
        intent.putExtra("key", Status.key);
        intent.putExtra("session", Status.session);
        startService(intent);
    }

    /**
     * Called from the JavaScript bridge's thread, so the menu is rebuilt on the UI thread.
     */
    public void changeNavigationMenu() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invalidateOptionsMenu();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Login and register are offered only while no user is set.
        if (Status.user_info == null) getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String page;
        if (item.getItemId() == R.id.menu_login) {
            page = "/login/";
        } else if (item.getItemId() == R.id.menu_register) {
            page = "/register/";
        } else {
            return super.onOptionsItemSelected(item);
        }
        Status.setGoto_url(Status.base_url + Status.path + page);
        // FullPageActivity loads the goto_url set just above, so keep that order.
        startActivity(new Intent(this, FullPageActivity.class));
        return true;
    }

    @Override
    public void onBackPressed() {
        if (webFragment.canGoBack()) {
            webFragment.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
