/*
 * Title-cases a space-separated string: each word's first letter is upper-cased and the rest
 * lower-cased.
 */
package com.peltera.watchface.chronoflat.weather.OpenWeather;

public class StringFormater {

    /**
     * Capitalize each word in the string
     */
    public static String capitalize(String s) {
        // Repeated spaces leave empty pieces that still get a separator, so "a  b" becomes "A  B".
        String[] words = s.split(" ");
        StringBuilder resultString = new StringBuilder();

        // A leading space makes the first piece empty, so the whole result is empty. An empty
        // input gives an empty string too.
        if (words[0].length() > 0) {
            resultString.append(Character.toUpperCase(words[0].charAt(0)));
            resultString.append(words[0].subSequence(1, words[0].length()).toString().toLowerCase());
            for (int i = 1; i < words.length; i++) {
                resultString.append(" ");
                if (words[i].length() > 0) {
                    resultString.append(Character.toUpperCase(words[i].charAt(0)));
                    resultString.append(words[i].subSequence(1, words[i].length()).toString().toLowerCase());
                }
            }
        }

        return resultString.toString();
    }
}
