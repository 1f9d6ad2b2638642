/*
 * Keeps the home-screen widgets current while a widget is placed, or after a "Start" command. It
 * registers one receiver for the minute tick and battery changes, and every such broadcast redraws
 * the active widgets. Battery broadcasts also store the level as a percentage. Without an active
 * widget and without "Start" the service stops itself, and onDestroy unregisters the receiver.
 */
package com.peltera.watchface.chronoflat.widgets;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.IBinder;
import android.util.Log;

import com.peltera.watchface.chronoflat.utils.Utils;

/**
 * Redraws the active widgets on every minute's tick and keeps the phone's battery in
 * "phoneBattery" ("85%").
 */
public class RefreshService extends Service {

    final private String TAG = "RefreshService";
    final private String SHARED_PREF_NAME = "ChronoFlat_Prefs";
    private SharedPreferences sharedPrefs;
    private SharedPreferences.Editor prefEditor;
    private boolean isRegistered = false;

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 100);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // Integer percentage: 85 of 100 gives "85%", and 170 of 200 also gives "85%". With
                // both extras missing the defaults give "100%".
                prefEditor.putString("phoneBattery", (level * 100 / scale) + "%").commit();
            }
            Utils.updateWidgets(context, sharedPrefs);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        sharedPrefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand()");
        if (!Utils.isFaceActive(sharedPrefs) && (intent == null || !"Start".equals(intent.getAction()))) {
            stopSelf();
        } else if (!isRegistered) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            registerReceiver(refreshReceiver, filter);
            isRegistered = true;
        }
        // After a kill the system restarts the service with a null intent. The check above then
        // keeps it only if a widget is still active.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (isRegistered) {
            unregisterReceiver(refreshReceiver);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
