/*
 * Home-screen widget provider that keeps an isLargeWidgetActive flag in shared preferences and
 * drives the background work around it. onEnabled sets the flag, sends "Start" to the refresh
 * service, starts weather work only when the isWeatherSwitch preference is on, and then redraws
 * the widgets. onDisabled clears the flag and stops weather work and its alarm only when
 * isFaceActive returns false. onUpdate sets the flag again and redraws.
 */
package com.peltera.watchface.chronoflat.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.peltera.watchface.chronoflat.utils.PelteraData;
import com.peltera.watchface.chronoflat.utils.Utils;
import com.peltera.watchface.chronoflat.weather.OpenWeather.WeatherService;

public class ClockWidgetLarge extends AppWidgetProvider {

    final static String UPDATE_TIME = "com.peltera.watchface.chronoflat.WIDGET_UPDATE";
    final private String TAG = "ClockWidgetLarge";
    final private String SHARED_PREF_NAME = "ChronoFlat_Prefs";
    /**
     * Static and shared by all instances, yet every callback reloads it from the given context
     * before use.
     */
    private static SharedPreferences sharedPrefs;
    private static SharedPreferences.Editor prefEditor;
    private PelteraData pelteraData;

    @Override
    public void onEnabled(Context context) {
        Log.d(TAG, "onEnabled()");
        super.onEnabled(context);
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        // commit writes synchronously, so the flag is stored before the service calls below run.
        prefEditor.putBoolean("isLargeWidgetActive", true).commit();
        pelteraData = new PelteraData(context, "data", "CHANGE_ME_KEY_16");
        Utils.refreshServiceAction(context, "Start");
        if (sharedPrefs.getBoolean("isWeatherSwitch", false)) {
            Log.d(TAG, "isWeatherSwitch");
            // The third argument is what timeToCheck returns for the stored weatherLastChecked key
            // and WeatherService.CHECK_INTERVAL.
            Utils.weatherServiceAction(context, "Start", Utils.timeToCheck(pelteraData, "weatherLastChecked", WeatherService.CHECK_INTERVAL));
        }
        Utils.updateWidgets(context, sharedPrefs);
    }

    @Override
    public void onDisabled(Context context) {
        Log.d(TAG, "onDisabled()");
        super.onDisabled(context);
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        prefEditor.putBoolean("isLargeWidgetActive", false).commit();
        pelteraData = new PelteraData(context, "data", "CHANGE_ME_KEY_16");
        // Sends an empty action string rather than "Start".
        Utils.refreshServiceAction(context.getApplicationContext(), "");
        // If isFaceActive returns true, weather work and its alarm are left running.
        if (!Utils.isFaceActive(sharedPrefs)) {
            Utils.weatherServiceAction(context.getApplicationContext(), "Stop", Utils.timeToCheck(pelteraData, "weatherLastChecked", WeatherService.CHECK_INTERVAL));
            Utils.cancelWeatherAlarm(context.getApplicationContext());
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d(TAG, "onUpdate()");
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        // Setting the flag on every update restores it to true even if it was false.
        prefEditor.putBoolean("isLargeWidgetActive", true).commit();
        Utils.updateWidgets(context, sharedPrefs);
    }

}
