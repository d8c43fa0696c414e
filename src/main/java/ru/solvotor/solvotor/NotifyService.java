/*
 * Runs in the background, asks a server every two minutes for a free car near the device and posts
 * a notification about the car it returns. onCreate reads the stored key and starts the timer.
 * onStartCommand may replace the key and the session flag from the intent, and it registers GPS
 * and network location listeners, which keep the latest position as a "lat,lon" string. On each
 * timer tick the service stops itself if the key is "undefined" or a session is active. Otherwise,
 * once a position is known, the tick starts a ParseTask, which sends the position and key and
 * shows a notification when the reply reports success.
 */
package ru.solvotor.solvotor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifyService extends Service {
    final String LOG_TAG = "shmlog";
    private Timer mTimer;
    private FreeCarsTimer freeCarsTimer;
    SharedPreferences sPref;

    /**
     * "undefined" is the sentinel for no key. onStartCommand and the timer tick both stop the
     * service when they see it.
     */
    private String key = "undefined";
    /**
     * Set from each start intent, defaulting to false when the extra is absent. When true, the
     * next timer tick stops the service.
     */
    private Boolean session = false;
    /**
     * Stays "undefined" until the first location fix, and the timer sends no request while it
     * does.
     */
    private String location = "undefined";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The "solvotor" preferences file keeps the key across process restarts, so a service
        // recreated without a start intent still has it.
        sPref = getSharedPreferences("solvotor", MODE_PRIVATE);
        key = sPref.getString("key", "undefined");
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The timer starts before onStartCommand registers the location listeners. That is
        // harmless because its first tick comes 20 s later and is skipped until a position exists.
        startTask();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the system recreates the service. In that case the saved key
        // and the current session flag are left as they are.
        if (intent!=null){
            String inputKey = intent.getStringExtra("key");
            // An empty extra keeps the current key. A non-empty one is persisted so that a later
            // onCreate reads it back.
            if (!inputKey.isEmpty()) {
                key = inputKey;
                sPref = getSharedPreferences("solvotor", MODE_PRIVATE);
                SharedPreferences.Editor ed = sPref.edit();
                ed.putString("key", key);
                ed.commit();
                // Storing "undefined" clears the saved key and shuts the service down along with
                // its notification.
                if (key.equals("undefined")) stopService();
            }
            session = intent.getBooleanExtra("session", false);
        }
        // Both providers feed the same listener, with updates at most every 10 s and only after 10
        // m of movement. The provider that reports last sets the position.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, locationListener);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 10, locationListener);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        locationManager.removeUpdates(locationListener);
        // Cancelling the timer stops further ticks, which would otherwise keep starting requests
        // after the service is gone.
        mTimer.cancel();
        super.onDestroy();
    }

    void startTask() {
        mTimer = new Timer();
        freeCarsTimer = new FreeCarsTimer();
        // The first tick runs after 20000 ms, and later ticks run every 120000 ms (2*60000).
        mTimer.schedule(freeCarsTimer, 20000, 2*60000);
    }

    void stopService() {
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        // Id 0 is the same id sendNotify uses, so this removes the free-car notification.
        notificationManager.cancel(0);
        stopSelf();
    }

    LocationManager locationManager;

    /**
     * distance is in metres and decides whether the text shows kilometres or metres.
     */
    void sendNotify(Integer carId, String carName, Integer distance) {
        Context context = getApplicationContext();
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra("type", "freeCars");
        notificationIntent.putExtra("carId", carId);
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent, so tapping
        // the notification delivers the newest carId.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        Resources res = context.getResources();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        Double distanceKm = 0.0;
        // Only distances of 1000 m or more are converted, for example 1500 becomes 1.5 and is
        // shown as "1.50" through "%4.2f" with the default locale's separator.
        if (distance>999){
            distanceKm = distance/1000.0;
        }
        builder.setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_notify)
                .setLargeIcon(BitmapFactory.decodeResource(res, R.mipmap.ic_launcher))
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle("Свободный автомобиль");
        if (distance>999) {
            builder.setContentIntent(contentIntent)
                    .setContentText("В " + String.format("%4.2f", distanceKm) + " км освободился автомобиль " + carName);
        } else {
            // Distances of 999 m or less are shown as whole metres, for example 850 gives "В 850 м
            // …".
            builder.setContentIntent(contentIntent)
                    .setContentText("В " + String.format("%d", distance) + " м освободился автомобиль " + carName);
        }

        // Jelly Bean and older get a ticker text. Newer versions get high priority plus default
        // sound, vibration and lights.
        if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.JELLY_BEAN) {
            builder.setTicker("Свободный автомобиль");
        } else {
            builder.setPriority(Notification.PRIORITY_HIGH)
                    .setDefaults(Notification.DEFAULT_ALL);
        }

        Notification notification = builder.build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        // The fixed id 0 means each new free car replaces the previous notification instead of
        // adding another.
        notificationManager.notify(0, notification);
    }

    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            updateLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            // Uses the provider's last known fix at once instead of waiting for the next update.
            // That fix can be null, which updateLocation ignores.
            updateLocation(locationManager.getLastKnownLocation(provider));
        }

        @Override
        public void onProviderDisabled(String provider) {}
    };

    private void updateLocation(Location location){
        // no last known position yet
        if (location == null) return;
        // Built by concatenating the two doubles, for example "55.75,37.61". It is sent as the gps
        // query parameter.
        this.location = location.getLatitude()+","+location.getLongitude();
    }

    /**
     * Fetches the reply in the background and parses it in onPostExecute on the main thread.
     */
    private class ParseTask extends AsyncTask<Void, Void, String> {
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;
        String resultJson = "";

        @Override
        protected String doInBackground(Void... params) {
            try {
                // The position and key are appended to the query as they are, without URL
                // encoding.
                String urlStr = ru.solvotor.solvotor.Status.base_url + ru.solvotor.solvotor.Status.path + "/ajax_free_cars/?gps=" + NotifyService.this.location + "&key=" + NotifyService.this.key;
                URL url = new URL(urlStr);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();
                InputStream inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();
                reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                // The lines are joined without separators, which leaves a one-line JSON text
                // unchanged.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                resultJson = buffer.toString();
            } catch (Exception e) {
                // A failed request cancels the timer and stops the service. resultJson stays ""
                // and is still returned, so onPostExecute then receives an empty string.
                mTimer.cancel();
                e.printStackTrace();

                stopService();
            } finally {
                if (reader != null) try { reader.close(); } catch (IOException e) { e.printStackTrace(); }
                if (urlConnection != null) urlConnection.disconnect();
            }
            return resultJson;
        }

        @Override
        protected void onPostExecute(String strJson) {
            super.onPostExecute(strJson);
            try {
                // Вытаскиваем объект данных из Json строки
                JSONObject dataJsonObj = new JSONObject(strJson);
                // getBoolean throws JSONException when "success" is missing or not a boolean, and
                // that takes the stop path below.
                Boolean success = dataJsonObj.getBoolean("success");
                if (success){
                    // "data" holds "id,name,metres", for example "12,Kia Rio,1500", which notifies
                    // about car 12 at 1.50 km.
                    String[] result = dataJsonObj.getString("data").split(",");
                    NotifyService.this.sendNotify(Integer.parseInt(result[0]), result[1], Integer.parseInt(result[2]));
                }
            } catch (JSONException e) {
                // An unparsable reply, including the "" returned after a failed request, stops
                // polling and the service.
                mTimer.cancel();
                e.printStackTrace();
                stopService();
            }
        }
    }

    // обработчик таймера
    class FreeCarsTimer extends TimerTask {
        @Override
        public void run() {
            // Checked on every tick, so clearing the key or starting a session stops the service
            // within one two-minute period.
            if (key.equals("undefined") || session) {
                mTimer.cancel();
                stopService();
            } else {
                if (!location.equals("undefined")) {
                    // A fresh AsyncTask is needed on each tick because an AsyncTask instance can
                    // run only once.
                    new ParseTask().execute();
                }
            }
        }
    }

}
