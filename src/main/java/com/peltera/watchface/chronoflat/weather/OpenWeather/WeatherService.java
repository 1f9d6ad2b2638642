/*
 * Fetches weather in the background. A "Start" command re-arms a repeating RTC alarm and, when
 * "checkNow" is set, runs a FetchTask off the main thread. The task reads the last known location
 * and calls the configured endpoint in imperial units. It stores the rounded temperature, the
 * converted condition code and the fetch time in the "data" store. Only a successful fetch redraws
 * the widgets, and since the alarm's intent is "Start" with checkNow true, each firing fetches and
 * re-arms.
 */
package com.peltera.watchface.chronoflat.weather.OpenWeather;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.peltera.watchface.chronoflat.utils.PelteraData;
import com.peltera.watchface.chronoflat.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

/**
 * Fetches the current weather for the last known location from OpenWeatherMap and repeats every
 * 45 minutes by an alarm. The base URL is the "weatherBaseUrl" setting.
 */
public class WeatherService extends Service {

    final private String TAG = "WeatherService";
    final private String SHARED_PREF_NAME = "ChronoFlat_Prefs";
    /**
     * 45 × 60 × 1000 = 2,700,000 ms; the L keeps the product a long.
     */
    public static final long CHECK_INTERVAL = 45 * 60 * 1000L;
    private SharedPreferences sharedPrefs;
    private PelteraData pelteraData;

    /**
     * The alarm starts the service with a fetch; Utils.cancelWeatherAlarm cancels the same intent.
     */
    public static PendingIntent getAlarmIntent(Context context) {
        Intent intent = new Intent(context, WeatherService.class).setAction("Start").putExtra("checkNow", true);
        // Request code 0 with FLAG_UPDATE_CURRENT yields one shared PendingIntent, so re-arming
        // replaces the earlier repeating alarm rather than adding a second one.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sharedPrefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        pelteraData = new PelteraData(this, "data", "CHANGE_ME_KEY_16");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any other action does nothing here; only "Start" arms the alarm or
        // fetches.
        if (intent != null && "Start".equals(intent.getAction())) {
            ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.RTC, System.currentTimeMillis() + CHECK_INTERVAL, CHECK_INTERVAL, getAlarmIntent(this));
            if (intent.getBooleanExtra("checkNow", false)) {
                new FetchTask().execute();
            }
        }
        // The service is not recreated after being killed; the alarm starts it again when it next
        // fires.
        return START_NOT_STICKY;
    }

    /**
     * Without a location, or when the server fails, the last stored weather is kept.
     */
    private class FetchTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            Location location = getLastLocation();
            if (location == null) {
                Log.d(TAG, "no location");
                return false;
            }
            try {
                // With units=imperial the temperature arrives in °F. The key comes from
                // "weatherApiKey", which is empty when unset.
                URL url = new URL(sharedPrefs.getString("weatherBaseUrl", "https://api.openweathermap.org/data/2.5/") + "weather?lat=" + location.getLatitude() + "&lon=" + location.getLongitude() + "&units=imperial&appid=" + sharedPrefs.getString("weatherApiKey", ""));
                JSONObject weather;
                try (InputStream inputStream = url.openStream(); Scanner scanner = new Scanner(inputStream, "UTF-8")) {
                    // The "\\A" delimiter makes next() return the whole response as one token.
                    weather = new JSONObject(scanner.useDelimiter("\\A").next());
                }
                // The temperature is rounded to a whole degree: 71.6 is stored as 72.
                pelteraData.putInt("currentTemp", (int) Math.round(weather.getJSONObject("main").getDouble("temp")));
                // Only the first entry of the "weather" array is read, and its id is converted
                // before being stored.
                pelteraData.putInt("weatherCondition", ConvertCondition.ConvertConditionResult(weather.getJSONArray("weather").getJSONObject(0).getInt("id")));
                // The time is stamped only after both values are stored, so a failed parse leaves
                // the previous timestamp.
                pelteraData.putLong("weatherLastChecked", System.currentTimeMillis());
                return true;
            } catch (IOException | JSONException e) {
                Log.e(TAG, "weather not fetched", e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean fetched) {
            if (fetched) {
                Utils.updateWidgets(WeatherService.this, sharedPrefs);
            }
        }
    }

    private Location getLastLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // The network provider is tried first, with GPS as a fallback. A SecurityException,
            // raised without location permission, is treated as having no location.
            return location != null ? location : locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
