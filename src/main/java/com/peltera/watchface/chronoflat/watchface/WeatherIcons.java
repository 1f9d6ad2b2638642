/*
 * Maps a numeric weather condition code to one of the app's drawable icons and decodes it at the
 * resource's own size.
 */
package com.peltera.watchface.chronoflat.watchface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.peltera.watchface.chronoflat.R;

/**
 * Picks the icon for a condition code of ConvertCondition; 3200, -1 and any other code get the
 * unknown icon.
 */
public class WeatherIcons {

	public static Bitmap getWeatherIcon(int condition, Context context) {
		return BitmapFactory.decodeResource(context.getResources(), getWeatherIconId(condition));
	}

	private static int getWeatherIconId(int condition) {
		// Several codes share an icon; 9, 11 and 12, for example, all give rain. Adding a code
		// means adding a case that returns one of these drawables.
		switch (condition) {
			case 4:
			case 37:
				return R.drawable.weather_thunder;
			case 9:
			case 11:
			case 12:
				return R.drawable.weather_rain;
			case 5:
			case 8:
			case 10:
			case 17:
				return R.drawable.weather_sleet;
			case 14:
			case 16:
			case 41:
				return R.drawable.weather_snow;
			case 15:
			case 20:
				return R.drawable.weather_fog;
			case 2:
			case 24:
				return R.drawable.weather_wind;
			case 25:
				return R.drawable.weather_cold;
			case 32:
				return R.drawable.weather_clear;
			case 36:
				return R.drawable.weather_hot;
			case 44:
				return R.drawable.weather_cloudy;
			default:
				return R.drawable.weather_unknown;
		}
	}
}
