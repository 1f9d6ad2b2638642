/*
 * Turns a numeric weather condition id into another integer code through one ordered chain of
 * range checks. The class keeps no state, so its single static method can be called from anywhere,
 * in any order.
 */
package com.peltera.watchface.chronoflat.weather.OpenWeather;

// Maps OpenWeatherMap condition ids to the app's condition codes; 3200 means unknown.

public class ConvertCondition {
    /**
     * Branches are tested top to bottom and the first match wins. Bounds are inclusive, so 500 and
     * 501 both give 11 while 502 gives 12. Ids in the gaps, such as 233 to 299, 505 to 510 or 603
     * to 610, pass every test.
     */
    public static int ConvertConditionResult(int condition) {
        if (condition >= 200 && condition <= 232) {
            return 4;
        } else if (condition >= 300 && condition <= 321) {
            return 9;
        } else if (condition >= 500 && condition <= 501) {
            return 11;
        } else if (condition >= 502 && condition <= 504) {
            return 12;
        } else if (condition == 511) {
            return 10;
        } else if (condition >= 520 && condition <= 521) {
            return 11;
        } else if (condition >= 522 && condition <= 531) {
            return 12;
        } else if (condition == 600) {
            return 14;
        } else if (condition == 601) {
            return 16;
        } else if (condition == 602) {
            return 41;
        } else if (condition >= 611 && condition <= 612) {
            return 8;
        } else if (condition >= 615 && condition <= 620) {
            return 5;
        } else if (condition >= 621 && condition <= 622) {
            return 10;
        } else if (condition >= 701 && condition <= 771) {
            return 15;
        } else if (condition == 781) {
            return 2;
        } else if (condition == 800) {
            return 32;
        } else if (condition >= 801 && condition <= 804) {
            return 44;
        } else if (condition >= 900 && condition <= 902) {
            return 2;
        } else if (condition == 903) {
            return 25;
        } else if (condition == 904) {
            return 36;
        } else if (condition == 905) {
            return 24;
        } else if (condition == 906) {
            return 17;
        } else if (condition == 951) {
            // 951 gets the same 44 as the 801 to 804 range above.
            return 44;
        } else if (condition >= 952 && condition <= 955) {
            return 20;
        } else if (condition == 956) {
            // 956 and 957 to 959 both give 24, the same result as 905.
            return 24;
        } else if (condition >= 957 && condition <= 959) {
            return 24;
        } else if (condition == 960) {
            return 37;
        } else if (condition == 961 || condition == 962) {
            return 2;
        }

        // Reached for any id no branch covers, including zero and negative values.
        return 3200;
    }


}
