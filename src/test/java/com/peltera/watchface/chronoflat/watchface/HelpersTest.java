/*
 * Covers small helpers: word capitalisation in weather text, date strings from `DateFormatter`,
 * and `DrawWatchFace.isBrightColor`.
 */
package com.peltera.watchface.chronoflat.watchface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.SystemClock;

import com.peltera.watchface.chronoflat.utils.DateFormatter;
import com.peltera.watchface.chronoflat.weather.OpenWeather.StringFormater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void capitalizeUppercasesTheFirstLetterOfEachWord() {
        // The rest of each word is lowercased: "RAIN" becomes "Rain".
        assertEquals("Light Rain", StringFormater.capitalize("light RAIN"));
        // Repeated spaces are kept rather than collapsed.
        assertEquals("A  B", StringFormater.capitalize("a  b"));
    }

    @Test
    public void dateStringsFollowLinesFormatAndAbbreviation() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // `T` in UTC falls on Saturday 12 December.
        SystemClock.setCurrentTimeMillis(FaceOptionsTest.T);
        // These arguments give one abbreviated line and a null second entry; `(2, 1, false)` gives
        // full names on two lines.
        assertArrayEquals(new String[]{"Sat Dec 12", null}, new DateFormatter(1, 0, true).getDateStringArray());
        assertArrayEquals(new String[]{"Saturday", "12 December"}, new DateFormatter(2, 1, false).getDateStringArray());

        DrawWatchFace face = new DrawWatchFace(RuntimeEnvironment.getApplication(), null, true, 400);
        face.createWatchWidget();
        // Run after `createWatchWidget`; passes if it does not throw.
        face.setDateStrings();
    }

    @Test
    public void brightColoursAreThoseWeightedAbove140() {
        DrawWatchFace face = new DrawWatchFace(RuntimeEnvironment.getApplication(), null, true, 400);
        assertTrue(face.isBrightColor(Color.GREEN));
        assertFalse(face.isBrightColor(Color.BLUE));
        // Greys at 150 and 130 fall on either side of the threshold in the test name.
        assertTrue(face.isBrightColor(Color.rgb(150, 150, 150)));
        assertFalse(face.isBrightColor(Color.rgb(130, 130, 130)));
    }
}
