package com.peltera.watchface.chronoflat.watchface;

public class ConverterUtil {

	/**
	 * Rounded to the nearest degree: 72 °F gives 22 °C, 32 °F gives 0 °C.
	 */
	public static int convertFahrenheitToCelsius(int fahrenheit) {
		// The integer product is divided by a float, so nothing truncates before rounding: 50 °F
		// gives 90 / 9 = 10, and -40 °F gives -40.
		return Math.round((fahrenheit - 32) * 5 / 9f);
	}
}
