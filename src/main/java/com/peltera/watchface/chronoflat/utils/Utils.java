/*
 * Static helpers shared by the services and widgets: starting and stopping the refresh and weather
 * services by intent action, comparing stored timestamps with an interval, and redrawing each
 * active home-screen widget. A widget redraw builds a fresh face at the widget's size, 400 px for
 * the large widget and 200 px for the small one. It renders that face to a bitmap and pushes it to
 * every placed widget of that provider.
 */
package com.peltera.watchface.chronoflat.utils;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import com.peltera.watchface.chronoflat.R;
import com.peltera.watchface.chronoflat.watchface.DrawWatchFace;
import com.peltera.watchface.chronoflat.weather.OpenWeather.WeatherService;
import com.peltera.watchface.chronoflat.widgets.ClockWidgetLarge;
import com.peltera.watchface.chronoflat.widgets.ClockWidgetSmall;
import com.peltera.watchface.chronoflat.widgets.RefreshService;

public class Utils {

    /**
     * "Start" keeps the widgets current; any other action lets the service stop itself once no
     * face is active.
     */
    public static void refreshServiceAction(Context context, String action) {
        context.startService(new Intent(context, RefreshService.class).setAction(action));
    }

    /**
     * "Stop" stops the weather service; any other action starts it, fetching at once when
     * checkNow is true.
     */
    public static void weatherServiceAction(Context context, String action, boolean checkNow) {
        Intent intent = new Intent(context, WeatherService.class).setAction(action).putExtra("checkNow", checkNow);
        if (action.equals("Stop")) {
            context.stopService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * True when the time stored under key is at least interval ms ago, or was never stored.
     */
    public static boolean timeToCheck(PelteraData pelteraData, String key, long interval) {
        // With nothing stored the default 0 makes the difference the whole current time, so the
        // check passes. Stored 1,000,000 with now at 2,000,000 and an interval of 2,700,000 gives
        // 1,000,000, which is below the interval, so the result is false.
        return System.currentTimeMillis() - pelteraData.getLong(key, 0) >= interval;
    }

    public static boolean isFaceActive(SharedPreferences sharedPrefs) {
        // Only the two widget flags count here; the wallpaper and the preview are not considered.
        return sharedPrefs.getBoolean("isLargeWidgetActive", false) || sharedPrefs.getBoolean("isSmallWidgetActive", false);
    }

    /**
     * The alarm is matched by the PendingIntent that WeatherService.getAlarmIntent builds, so it
     * is the same intent the service armed.
     */
    public static void cancelWeatherAlarm(Context context) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(WeatherService.getAlarmIntent(context));
    }

    public static void updateWidgets(Context context, SharedPreferences sharedPrefs) {
        if (sharedPrefs.getBoolean("isLargeWidgetActive", false)) {
            updateWidget(context, ClockWidgetLarge.class, 400);
        }
        if (sharedPrefs.getBoolean("isSmallWidgetActive", false)) {
            updateWidget(context, ClockWidgetSmall.class, 200);
        }
    }

    private static void updateWidget(Context context, Class<?> provider, int size) {
        DrawWatchFace drawWatchFace = new DrawWatchFace(context, null, true, size);
        drawWatchFace.createWatchWidget();
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_clock);
        remoteViews.setImageViewBitmap(R.id.widget_image, drawWatchFace.getWidgetBitmap());
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Every placed widget of this provider gets the same RemoteViews, so all widgets of one
        // size show the same image.
        appWidgetManager.updateAppWidget(appWidgetManager.getAppWidgetIds(new ComponentName(context, provider)), remoteViews);
    }

    /**
     * Decodes the resource and scales it to the given width, keeping its aspect ratio.
     */
    public static Bitmap getBitmapFromResource(Resources resources, int resId, float width) {
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resId);
        // Height is width times the resource's height over its width. A 200×100 resource scaled to
        // width 50 becomes 50×25.
        return Bitmap.createScaledBitmap(bitmap, Math.round(width), Math.round(width * bitmap.getHeight() / bitmap.getWidth()), true);
    }
}
