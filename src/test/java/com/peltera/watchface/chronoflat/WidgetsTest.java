/*
 * Drives the home-screen widgets through `PhoneHost`, which adds and removes them. The tests then
 * check what the widgets change in shared preferences, which services they start or stop, how many
 * alarms are left, and the bitmap each widget shows. Adding a widget sets its active flag and
 * starts `RefreshService` and then `WeatherService`. Removing one stops the weather service and
 * its alarm only when no widget flag is left set. Other tests cover `RefreshService`'s minute
 * redraw and battery text, and the flag and time checks in `Utils`.
 */
package com.peltera.watchface.chronoflat;

import static com.peltera.watchface.chronoflat.PhoneHost.addWidget;
import static com.peltera.watchface.chronoflat.PhoneHost.nextStarted;
import static com.peltera.watchface.chronoflat.PhoneHost.removeWidget;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;

import com.peltera.watchface.chronoflat.utils.PelteraData;
import com.peltera.watchface.chronoflat.utils.Utils;
import com.peltera.watchface.chronoflat.weather.OpenWeather.WeatherService;
import com.peltera.watchface.chronoflat.widgets.ClockWidgetLarge;
import com.peltera.watchface.chronoflat.widgets.ClockWidgetSmall;
import com.peltera.watchface.chronoflat.widgets.RefreshService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * A fixed wall-clock time, so last-checked comparisons in `timeToCheck` are exact.
     */
    static final long NOW = 1_797_000_000_000L;
    private Application app;
    private SharedPreferences prefs;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        SystemClock.setCurrentTimeMillis(NOW);
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("ChronoFlat_Prefs", Context.MODE_PRIVATE);
        // With the weather switch on, adding a widget also starts `WeatherService`.
        prefs.edit().putBoolean("isWeatherSwitch", true).commit();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    /**
     * Assumes the widget's root view is an `ImageView` holding a `BitmapDrawable`; any other view
     * makes the cast throw.
     */
    private Bitmap shown(int id) {
        return ((BitmapDrawable) ((ImageView) widgets.getViewFor(id)).getDrawable()).getBitmap();
    }

    /**
     * Counts every alarm the alarm manager holds, so the weather alarm is the only one the tests
     * expect.
     */
    private int alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
    }

    @Test
    public void largeWidgetShowsFaceAndStopsWeatherWhenRemoved() throws Exception {
        int id = addWidget(app, widgets, ClockWidgetLarge.class);
        assertTrue(prefs.getBoolean("isLargeWidgetActive", false));
        // `nextStarted` returns the queued start for each class in turn: first `RefreshService`
        // with action "Start", then the weather start with `checkNow` set.
        assertEquals("Start", nextStarted(app, RefreshService.class).getAction());
        Intent weather = nextStarted(app, WeatherService.class);
        assertTrue(weather.getBooleanExtra("checkNow", false));
        // Runs the weather service from a copy of that start with `checkNow` false, so no fetch
        // happens; one alarm is still left scheduled.
        Robolectric.buildService(WeatherService.class, new Intent(weather).putExtra("checkNow", false)).create().startCommand(0, 1);
        assertEquals(1, alarms());
        Bitmap face = shown(id);
        // The face's centre is drawn, the frame's corner left clear.
        assertEquals(255, face.getPixel(face.getWidth() / 2, face.getHeight() / 2) >>> 24);
        assertEquals(0, face.getPixel(0, 0) >>> 24);

        // Removing the last widget clears its flag, stops `WeatherService` and leaves no alarm.
        removeWidget(app, ClockWidgetLarge.class, id);
        assertFalse(prefs.getBoolean("isLargeWidgetActive", true));
        assertEquals(WeatherService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, alarms());
    }

    @Test
    public void removingSmallWidgetKeepsWeatherForLargeOne() throws Exception {
        addWidget(app, widgets, ClockWidgetLarge.class);
        int small = addWidget(app, widgets, ClockWidgetSmall.class);
        assertTrue(prefs.getBoolean("isSmallWidgetActive", false));
        assertNotNull(shown(small));
        // Starts the weather service the way app code does, then runs it from the intent that call
        // queued, so an alarm exists before the small widget goes.
        Utils.weatherServiceAction(app, "Start", false);
        Robolectric.buildService(WeatherService.class, nextStarted(app, WeatherService.class)).create().startCommand(0, 1);

        removeWidget(app, ClockWidgetSmall.class, small);
        assertFalse(prefs.getBoolean("isSmallWidgetActive", true));
        assertTrue(prefs.getBoolean("isLargeWidgetActive", false));
        // `null` means no stop request was made, because the large widget is still active.
        assertNull(shadowOf(app).getNextStoppedService());
        // The weather alarm survives the removal.
        assertEquals(1, alarms());
    }

    @Test
    public void refreshServiceRedrawsEachMinuteAndStoresBattery() throws Exception {
        int id = addWidget(app, widgets, ClockWidgetLarge.class);
        // The controller is kept so later `startCommand` calls reach the same service instance.
        ServiceController<RefreshService> service = Robolectric.buildService(RefreshService.class, nextStarted(app, RefreshService.class)).create().startCommand(0, 1);
        Bitmap before = shown(id);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // Level 17 on a scale of 20 is 17 / 20 = 85 %, stored as the text "85%".
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 17).putExtra(BatteryManager.EXTRA_SCALE, 20));
        // The time tick makes the service redraw; idling delivers both broadcasts.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("85%", prefs.getString("phoneBattery", ""));
        assertFalse(before.sameAs(shown(id)));

        // With "" the service stays while a face is active and stops itself once none is.
        service.withIntent(new Intent().setAction("")).startCommand(0, 2);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        // With the large flag cleared, and the small widget never added, no face is active.
        prefs.edit().putBoolean("isLargeWidgetActive", false).commit();
        service.withIntent(new Intent().setAction("")).startCommand(0, 3);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void isFaceActiveReadsEachWidgetFlag() {
        // Both flags default to false when absent.
        assertFalse(Utils.isFaceActive(prefs));
        prefs.edit().putBoolean("isSmallWidgetActive", true).commit();
        assertTrue(Utils.isFaceActive(prefs));
        prefs.edit().putBoolean("isSmallWidgetActive", false).putBoolean("isLargeWidgetActive", true).commit();
        assertTrue(Utils.isFaceActive(prefs));
    }

    @Test
    public void timeToCheckIsTrueFromFortyFiveMinutes() {
        PelteraData data = new PelteraData(app, "data", "CHANGE_ME_KEY_16");
        // 45 minutes is 2,700,000 ms.
        long interval = 45 * 60 * 1000L;
        // With nothing stored under the key, a check is due.
        assertTrue(Utils.timeToCheck(data, "weatherLastChecked", interval));
        // Stored 44 min 59 s before `NOW`, so the check is not yet due.
        data.putLong("weatherLastChecked", NOW - interval + 1000);
        assertFalse(Utils.timeToCheck(data, "weatherLastChecked", interval));
        // Exactly one interval ago counts as due, so the boundary is inclusive.
        data.putLong("weatherLastChecked", NOW - interval);
        assertTrue(Utils.timeToCheck(data, "weatherLastChecked", interval));
    }
}
