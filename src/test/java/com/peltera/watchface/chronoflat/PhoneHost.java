/*
 * Plays the phone's part for the app under Robolectric, one stage after another. It sets
 * preferences and a location, places a large and a small widget, then advances the clock and sends
 * battery and tick broadcasts. It fires the weather alarm once per place in both temperature
 * units, removes both widgets, then opens the preview and draws four wallpaper frames. Services
 * live one instance per class in SERVICES, so each start or stop takes effect only when
 * runStartedServices is called. Each stage saves its picture as a PNG and prints a one-line
 * report.
 */
package com.peltera.watchface.chronoflat;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;

import com.peltera.watchface.chronoflat.utils.PelteraData;
import com.peltera.watchface.chronoflat.widgets.ClockWidgetLarge;
import com.peltera.watchface.chronoflat.widgets.ClockWidgetSmall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

/**
 * The start command: plays the phone's part for the app under Robolectric and saves what it shows
 * as PNG files in target/phone/. Run with: mvn test -Dtest=PhoneHost [-Dprefs="name=value;..."]
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneHost {

    static final File OUT = new File("target/phone");

    @Test
    public void run() throws Exception {
        OUT.mkdirs();
        // The shadow clock starts at the real current time, so the pictures show today's time and
        // date.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("ChronoFlat_Prefs", 0);
        // Weather is switched on and pointed at a local server by default. This runs before
        // setOptions, so -Dprefs can override either value.
        prefs.edit().putBoolean("isWeatherSwitch", true).putString("weatherBaseUrl", System.getProperty("weatherUrl", "http://127.0.0.1:8089/data/2.5/")).commit();
        setOptions(prefs, System.getProperty("prefs", ""));
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The weather fetch runs at once, where a phone would run it on a background thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Granting coarse location lets the weather service's location lookup go ahead.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Each place is "lat,lon" and places are separated by ";". The first place is set before
        // the widgets start the weather service.
        String[] places = System.getProperty("places", "51.5,-0.1;30.0,31.2").split(";");
        setLocation(app, places[0]);

        int large = addWidget(app, widgets, ClockWidgetLarge.class);
        int small = addWidget(app, widgets, ClockWidgetSmall.class);
        System.out.println("widgets added: " + runStartedServices(app));
        save(widgets, large, "large");
        save(widgets, small, "small");

        // A minute of looper time runs whatever the services and widgets have posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // Level 85 on a scale of 100 should be stored as "85%".
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 85).putExtra(BatteryManager.EXTRA_SCALE, 100);
        app.sendBroadcast(battery);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("phoneBattery: " + prefs.getString("phoneBattery", "?"));
        save(widgets, large, "large-after-tick");
        save(widgets, small, "small-after-tick");

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (int i = 0; i < places.length; i++) {
            setLocation(app, places[i]);
            // The 45-minute alarm fires: the weather service fetches and redraws the widgets.
            // With the weather switched off no alarm is set and nothing is fetched.
            if (shadowOf(alarms).getScheduledAlarms().isEmpty()) {
                System.out.println("weather at " + places[i] + ": no weather alarm set, nothing fetched");
            } else {
                // Sending the first alarm's PendingIntent queues a start of WeatherService.
                // runStartedServices then runs it, and the fetch completes at once because
                // AsyncTasks run inline.
                shadowOf(alarms).getScheduledAlarms().get(0).operation.send();
                runStartedServices(app);
                // Same store name and key as WeatherService uses, to read back what the fetch
                // stored.
                PelteraData data = new PelteraData(app, "data", "CHANGE_ME_KEY_16");
                System.out.println("weather at " + places[i] + ": currentTemp " + data.getInt("currentTemp", 0) + " °F, condition " + data.getInt("weatherCondition", -1));
            }
            save(widgets, large, "weather-" + (i + 1) + "-celsius");
            // Each place is saved twice: once with the settings as they stand, then with
            // isCelciusRadio false after a tick redraws. The flag is set back to true for the next
            // place.
            prefs.edit().putBoolean("isCelciusRadio", false).commit();
            app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
            shadowOf(Looper.getMainLooper()).idle();
            save(widgets, large, "weather-" + (i + 1) + "-fahrenheit");
            prefs.edit().putBoolean("isCelciusRadio", true).commit();
        }

        // Removing the small widget and then the large one reports how the services react as the
        // last face goes away.
        removeWidget(app, ClockWidgetSmall.class, small);
        System.out.println("small removed: " + runStartedServices(app));
        removeWidget(app, ClockWidgetLarge.class, large);
        System.out.println("large removed: " + runStartedServices(app));

        // The app's launcher activity: the live preview, and again once the clock has moved on.
        ActivityController<PreviewActivity> preview = Robolectric.buildActivity(PreviewActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        save(preview.get().findViewById(R.id.preview_image), "preview");
        // Five seconds of looper time lets the preview's refresh redraw with the clock moved on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        save(preview.get().findViewById(R.id.preview_image), "preview-5s-later");
        // Pausing ends the preview's refresh before the activity is destroyed.
        preview.pause().stop().destroy();

        // The live wallpaper's engine: a wallpaper gets no surface here, so each frame is drawn on
        // a phone-sized canvas of our own.
        ClockWallpaperService wallpaper = Robolectric.buildService(ClockWallpaperService.class).create().get();
        // Each row gives the picture's name, then the wallpaperPlacement, wallpaperSize and
        // xOffset values.
        String[][] wallpapers = {{"top", "2", "1", "0.5"}, {"bottom", "1", "1", "0.5"}, {"scrolled-0.25", "1", "0", "0.25"}, {"scrolled-0.75", "1", "0", "0.75"}};
        for (String[] setting : wallpapers) {
            prefs.edit().putInt("wallpaperPlacement", Integer.parseInt(setting[1])).putInt("wallpaperSize", Integer.parseInt(setting[2])).commit();
            // A fresh engine and face are built for each row, after that row's settings have been
            // committed.
            ClockWallpaperService.ClockEngine engine = (ClockWallpaperService.ClockEngine) wallpaper.onCreateEngine();
            engine.onCreate(engine.getSurfaceHolder());
            engine.onOffsetsChanged(Float.parseFloat(setting[3]), 0, 0.25f, 0, 0, 0);
            Bitmap screen = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            // The frame is drawn straight onto the bitmap through drawFrame, because the engine
            // has no surface here.
            engine.drawFrame(new Canvas(screen));
            save(screen, "wallpaper-" + setting[0]);
            // onDestroy removes the engine's pending redraw and recycles its face's bitmaps before
            // the next row.
            engine.onDestroy();
        }
    }

    public static int addWidget(Application app, ShadowAppWidgetManager widgets, Class<? extends android.appwidget.AppWidgetProvider> provider) throws Exception {
        // The phone sends APPWIDGET_ENABLED to each provider's first widget; Robolectric's
        // createWidget sends it only for the first provider of a run.
        boolean first = AppWidgetManager.getInstance(app).getAppWidgetIds(new ComponentName(app, provider)).length == 0;
        // ENABLED is sent by hand only for a provider with no widgets yet, and only while the
        // shadow's static isWidgetsEnabled field is true.
        if (first && ReflectionHelpers.<Boolean>getStaticField(ShadowAppWidgetManager.class, "isWidgetsEnabled")) {
            provider.getDeclaredConstructor().newInstance().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        }
        // Returns the new widget's id, which the later save and removeWidget calls use.
        return widgets.createWidget(provider, R.layout.widget_clock);
    }

    public static void removeWidget(Application app, Class<? extends android.appwidget.AppWidgetProvider> provider, int id) throws Exception {
        // DELETED for the one id, then DISABLED: the order in which a phone reports the last
        // widget of a provider going away.
        provider.getDeclaredConstructor().newInstance().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        provider.getDeclaredConstructor().newInstance().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
    }

    /** The next start the app asked of the given service, passing over the others. */
    public static Intent nextStarted(Application app, Class<?> service) {
        // Starts for other services are taken off the queue here, so a later runStartedServices
        // will not see them. Returns null once the queue is empty.
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Keyed by class name, so later commands reach the same instance, as they would on a phone.
     */
    static final Map<String, ServiceController<? extends Service>> SERVICES = new HashMap<>();

    /** Starts each service the app asked for, one instance a service as on a phone, and reports what changed. */
    @SuppressWarnings("unchecked")
    public static String runStartedServices(Application app) throws Exception {
        StringBuilder out = new StringBuilder();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = SERVICES.get(name);
            if (service == null) {
                // The first start builds the service with that intent and runs its onCreate once.
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                SERVICES.put(name, service);
            }
            service.withIntent(intent).startCommand(0, 1);
            // A service that called stopSelf is destroyed and dropped, so a later start builds a
            // new instance.
            if (shadowOf(service.get()).isStoppedBySelf()) {
                out.append(name.substring(name.lastIndexOf('.') + 1)).append(" stopped itself; ");
                SERVICES.remove(name).destroy();
            }
        }
        // The app's stopService calls are queued separately; only services running here are
        // destroyed.
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (SERVICES.containsKey(name)) {
                out.append(name.substring(name.lastIndexOf('.') + 1)).append(" stopped; ");
                SERVICES.remove(name).destroy();
            }
        }
        // Idling runs work the services posted, such as finished AsyncTasks redrawing widgets.
        shadowOf(Looper.getMainLooper()).idle();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The report reads like "RefreshService stopped itself; running [WeatherService], alarms
        // 1".
        return out + "running " + SERVICES.keySet().stream().map(n -> n.substring(n.lastIndexOf('.') + 1)).sorted().toList() + ", alarms " + shadowOf(alarms).getScheduledAlarms().size();
    }

    static void setLocation(Application app, String latLon) {
        // The location is set on the network provider, which WeatherService asks first.
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(Double.parseDouble(latLon.split(",")[0]));
        location.setLongitude(Double.parseDouble(latLon.split(",")[1]));
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    }

    /**
     * Sets face options as the app's settings would, from "name=value;name=value": true and false
     * as booleans, #RRGGBB as colours, whole numbers as ints, anything else as text.
     */
    static void setOptions(SharedPreferences prefs, String options) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String option : options.split(";")) {
            if (option.isEmpty()) {
                continue;
            }
            // The name is the text before the first "=", so a value may itself contain "=".
            String name = option.substring(0, option.indexOf('='));
            String value = option.substring(option.indexOf('=') + 1);
            // The order matters. "true" and "false" become booleans, "#" values become colours (so
            // "#FF0000" is stored as 0xFFFF0000), "-12" becomes an int, and "1.5" stays text.
            if (value.equals("true") || value.equals("false")) {
                editor.putBoolean(name, Boolean.parseBoolean(value));
            } else if (value.startsWith("#")) {
                editor.putInt(name, Color.parseColor(value));
            } else if (value.matches("-?\\d+")) {
                editor.putInt(name, Integer.parseInt(value));
            } else {
                editor.putString(name, value);
            }
        }
        editor.commit();
    }

    public static void save(ShadowAppWidgetManager widgets, int id, String name) throws IOException {
        // The cast requires the widget's root view to be an ImageView.
        save((ImageView) widgets.getViewFor(id), name);
    }

    static void save(ImageView view, String name) throws IOException {
        save(((BitmapDrawable) view.getDrawable()).getBitmap(), name);
    }

    public static void save(Bitmap bitmap, String name) throws IOException {
        File file = new File(OUT, name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file.getAbsolutePath());
    }
}
