/*
 * Runs the weather service against a local HTTP server that records each query and returns fixed
 * JSON. Location comes from the network provider's last known fix, and the base URL comes from
 * shared preferences. Tests add widgets through `PhoneHost`, run the queued weather start and then
 * check the stored weather, the repeating alarm and the widget image. When there is no location or
 * the server fails, the stored weather and last-checked time stay as they were.
 */
package com.peltera.watchface.chronoflat.weather;

import static com.peltera.watchface.chronoflat.PhoneHost.addWidget;
import static com.peltera.watchface.chronoflat.PhoneHost.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;

import com.peltera.watchface.chronoflat.utils.PelteraData;
import com.peltera.watchface.chronoflat.weather.OpenWeather.WeatherService;
import com.peltera.watchface.chronoflat.widgets.ClockWidgetLarge;
import com.peltera.watchface.chronoflat.widgets.ClockWidgetSmall;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    static final long NOW = 1_797_000_000_000L;
    private HttpServer server;
    /**
     * Query strings in the order requests arrived.
     */
    private final List<String> queries = new ArrayList<>();
    /**
     * Status the handler returns; a test can change it before a request.
     */
    private int status = 200;
    private Application app;
    private PelteraData data;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port on loopback; the chosen port is read back for
        // the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/data/2.5/weather", exchange -> {
            queries.add(exchange.getRequestURI().getQuery());
            // 46.4 °F is stored as 46, and condition id 501 is stored as 11, as the first test
            // asserts.
            byte[] body = "{\"weather\":[{\"id\":501,\"description\":\"moderate rain\"}],\"main\":{\"temp\":46.4},\"name\":\"London\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        SystemClock.setCurrentTimeMillis(NOW);
        // AsyncTask work runs inline, so a fetch has finished by the time `startCommand` returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Points the service at the local server instead of its default base URL.
        app.getSharedPreferences("ChronoFlat_Prefs", Context.MODE_PRIVATE).edit().putBoolean("isWeatherSwitch", true)
                .putString("weatherBaseUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/data/2.5/").commit();
        data = new PelteraData(app, "data", "CHANGE_ME_KEY_16");
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void setLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    }

    /** Runs the weather service as the phone would for the start the app asked for. */
    private void runWeather() {
        // Uses the start intent the app queued, so its extras such as `checkNow` come from app
        // code.
        Robolectric.buildService(WeatherService.class, nextStarted(app, WeatherService.class)).create().startCommand(0, 1);
        // Idling delivers results posted to the main looper, such as the widget redraw.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowAlarmManager.ScheduledAlarm alarm() {
        // Throws when no alarm is scheduled.
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().get(0);
    }

    private Bitmap shown(int id) {
        return ((BitmapDrawable) ((ImageView) widgets.getViewFor(id)).getDrawable()).getBitmap();
    }

    @Test
    public void addedWidgetFetchesWeatherStoresItAndRepeatsEvery45Minutes() throws Exception {
        setLocation(51.5, -0.1);
        int id = addWidget(app, widgets, ClockWidgetLarge.class);
        Bitmap before = shown(id);
        runWeather();

        assertEquals(1, queries.size());
        // The request carries the location, imperial units and an app id.
        assertTrue(queries.get(0), queries.get(0).matches("lat=51\\.5&lon=-0\\.1&units=imperial&appid=.*"));
        assertEquals(46, data.getInt("currentTemp", 0));
        assertEquals(11, data.getInt("weatherCondition", -1));
        assertEquals(NOW, data.getLong("weatherLastChecked", 0));
        ShadowAlarmManager.ScheduledAlarm alarm = alarm();
        assertEquals(45 * 60 * 1000L, alarm.interval);
        // The first trigger is one full interval after the fetch at `NOW`.
        assertEquals(NOW + 45 * 60 * 1000L, alarm.triggerAtTime);
        // The stored weather reaches the widget image.
        assertFalse(shown(id).sameAs(before));

        // The alarm's intent starts a fetch; a widget added within 45 minutes starts none.
        assertTrue(shadowOf(alarm.operation).getSavedIntent().getBooleanExtra("checkNow", false));
        addWidget(app, widgets, ClockWidgetSmall.class);
        // The fetch at `NOW` is under 45 minutes old, so the new widget asks for no immediate
        // check.
        assertFalse(nextStarted(app, WeatherService.class).getBooleanExtra("checkNow", true));
    }

    @Test
    public void withoutLocationOrWithFailingServerLastWeatherIsKept() throws Exception {
        data.putInt("currentTemp", 60);
        data.putInt("weatherCondition", 32);
        addWidget(app, widgets, ClockWidgetLarge.class);
        // With no last known location, no request is made.
        runWeather();
        assertEquals(0, queries.size());

        setLocation(30.0, 31.2);
        status = 500;
        // Firing the alarm's pending intent queues another weather start.
        alarm().operation.send();
        runWeather();
        assertEquals(1, queries.size());
        assertEquals(60, data.getInt("currentTemp", 0));
        assertEquals(32, data.getInt("weatherCondition", -1));
        // The last-checked time stays unset after a failed fetch, so the next start checks again.
        assertEquals(0, data.getLong("weatherLastChecked", 0));
    }
}
