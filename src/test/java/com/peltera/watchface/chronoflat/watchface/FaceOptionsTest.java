/*
 * Renders the widget face with chosen preference values and compares the resulting bitmaps, either
 * whole, inside or outside a box in face coordinates, or at single points within a colour
 * tolerance. `draw` clears all preferences, sets only the given pairs, builds a new
 * `DrawWatchFace` and takes its widget bitmap, so every image differs from `draw()` only in those
 * options. `px` maps points on the 400 px face to the 320 px widget image. The clock and time zone
 * are fixed so the hands and digits are the same in every run. The last test instead draws the
 * live-wallpaper path onto a 600 px canvas.
 */
package com.peltera.watchface.chronoflat.watchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;

import com.peltera.watchface.chronoflat.utils.PelteraData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

/**
 * Each option as DrawWatchFace draws it into the widget image (320 px here, the face 400 px in it).
 */
@RunWith(RobolectricTestRunner.class)
public class FaceOptionsTest {

    /** 2026-12-12 10:07:30 UTC. */
    static final long T = 1_797_070_050_000L;
    /**
     * Boxes are left, top, right, bottom on the 400 px face; the hours and AM/PM boxes lie inside
     * the digital box.
     */
    static final int[] DIGITAL_BOX = {240, 180, 318, 240};
    static final int[] HOURS_BOX = {245, 184, 312, 212};
    static final int[] AM_PM_BOX = {258, 215, 300, 236};
    /**
     * The watch and step boxes sit above and below the face centre at x 160..240.
     */
    static final int[] WATCH_BOX = {160, 90, 240, 170};
    static final int[] STEP_BOX = {160, 228, 240, 308};
    private Application app;
    private SharedPreferences prefs;
    /**
     * Store for values the face reads that are not options, such as the current temperature.
     */
    private PelteraData data;

    @Before
    public void setUp() {
        // UTC makes `T` read 10:07:30 everywhere, so the hand angles and digits stay fixed.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        SystemClock.setCurrentTimeMillis(T);
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("ChronoFlat_Prefs", 0);
        data = new PelteraData(app, "data", "CHANGE_ME_KEY_16");
    }

    /** Draws the widget face with only the given options set (name, value pairs). */
    private Bitmap draw(Object... options) {
        // Clearing first means every option not given falls back to its default.
        SharedPreferences.Editor editor = prefs.edit().clear();
        // Options must come in name/value pairs; an odd count makes `options[i + 1]` throw.
        for (int i = 0; i < options.length; i += 2) {
            String name = (String) options[i];
            // The value's type picks the editor method; any value that is not Boolean or Integer
            // is cast to String.
            if (options[i + 1] instanceof Boolean) {
                editor.putBoolean(name, (Boolean) options[i + 1]);
            } else if (options[i + 1] instanceof Integer) {
                editor.putInt(name, (Integer) options[i + 1]);
            } else {
                editor.putString(name, (String) options[i + 1]);
            }
        }
        editor.commit();
        // A new face per call picks up the preferences just committed.
        DrawWatchFace face = new DrawWatchFace(app, null, true, 400);
        face.createWatchWidget();
        return face.getWidgetBitmap();
    }

    /** A point of the 400 px face in the 320 px widget image. */
    private static int px(int face) {
        // The face sits in 560 units with an 80-unit margin, scaled to 320 px: face 0 →
        // round(45.7) = 46, face 200 → 160 (the centre), face 400 → round(274.3) = 274.
        return Math.round((80 + face) * 320 / 560f);
    }

    private static int at(Bitmap bitmap, int x, int y) {
        return bitmap.getPixel(px(x), px(y));
    }

    /** Whether the two images differ inside the face box (left, top, right, bottom), or outside it. */
    private static boolean differ(Bitmap a, Bitmap b, int[] box, boolean inside) {
        for (int x = 0; x < a.getWidth(); x++) {
            for (int y = 0; y < a.getHeight(); y++) {
                // Box edges are inclusive and converted with `px`, so the box is tested in widget
                // pixels.
                boolean in = x >= px(box[0]) && x <= px(box[2]) && y >= px(box[1]) && y <= px(box[3]);
                // `inside` picks which side of the box is compared; the first differing pixel ends
                // the scan.
                if (in == inside && a.getPixel(x, y) != b.getPixel(x, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean near(int color, int expected) {
        // Each RGB channel may be off by up to 39, which absorbs antialiasing and blending at
        // edges.
        return Math.abs(Color.red(color) - Color.red(expected)) < 40 && Math.abs(Color.green(color) - Color.green(expected)) < 40 && Math.abs(Color.blue(color) - Color.blue(expected)) < 40;
    }

    @Test
    public void digitalTimeIsTwelveHourWithAmPmUnlessArmyTime() {
        Bitmap am = draw();
        Bitmap army = draw("isArmyTimeSwitch", true);
        // Twelve hours later is 22:07, so only AM/PM changes in 12-hour mode and only the hours
        // change in 24-hour mode.
        SystemClock.setCurrentTimeMillis(T + 12 * 3600_000L);
        Bitmap pm = draw();
        Bitmap armyPm = draw("isArmyTimeSwitch", true);

        // 10:07 AM and 10:07 PM share the hours and differ in AM/PM; 24-hour time has no AM/PM.
        assertFalse(differ(am, pm, HOURS_BOX, true));
        assertTrue(differ(am, pm, AM_PM_BOX, true));
        assertFalse(differ(am, army, HOURS_BOX, true));
        assertTrue(differ(am, army, AM_PM_BOX, true));
        assertFalse(differ(army, armyPm, AM_PM_BOX, true));
        assertTrue(differ(army, armyPm, HOURS_BOX, true));
    }

    @Test
    public void eachTimeZoneMovesOnlyItsOwnTime() {
        Bitmap device = draw();
        // Kolkata and Tokyo both differ from UTC, so each zone shifts the time it applies to.
        Bitmap digital = draw("digitalTimeZoneSelectedId", "Asia/Kolkata");
        Bitmap analog = draw("analogTimeZoneSelectedId", "Asia/Tokyo");

        assertTrue(differ(device, digital, DIGITAL_BOX, true));
        assertFalse(differ(device, digital, DIGITAL_BOX, false));
        assertFalse(differ(device, analog, HOURS_BOX, true));
        assertFalse(differ(device, analog, AM_PM_BOX, true));
        // The analog zone leaves the hours and AM/PM boxes alone but moves the hands outside the
        // digital box.
        assertTrue(differ(device, analog, DIGITAL_BOX, false));
    }

    @Test
    public void screenModesInAmbientAndAlwaysAmbient() {
        // A point on the highlight2 ring: black in outline mode, the theme's violet in full colour,
        // the fixed dark grey in grayscale.
        for (String ambient : new String[]{"inAmbientMode", "isAlwaysAmbient"}) {
            // Face point (30, 190) is widget pixel (round(62.9), round(154.3)) = (63, 154).
            assertEquals(Color.BLACK, at(draw(ambient, true, "screenMode", 0), 30, 190));
            assertTrue(near(at(draw(ambient, true, "screenMode", 1), 30, 190), 0xFF7C4DFF));
            assertTrue(near(at(draw(ambient, true, "screenMode", 2), 30, 190), 0xFF404040));
        }
        // Outside ambient the same point shows the full-colour violet.
        assertTrue(near(at(draw(), 30, 190), 0xFF7C4DFF));

        // Complications are left out only in ambient with isDrawCompsSwitch off.
        Bitmap noDigital = draw("inAmbientMode", true, "screenMode", 1, "isDigitalSwitch", false);
        // In ambient with complications off, the digital box matches the image with the digital
        // switch off, so nothing is drawn there.
        assertFalse(differ(noDigital, draw("inAmbientMode", true, "screenMode", 1, "isDrawCompsSwitch", false), DIGITAL_BOX, true));
        // Outside ambient the complications switch has no effect, so the two images differ in that
        // box.
        assertTrue(differ(draw("isDigitalSwitch", false), draw("isDrawCompsSwitch", false), DIGITAL_BOX, true));
    }

    @Test
    public void switchesAndColourPickersShowTheirParts() {
        Bitmap plain = draw();
        // The hour hand at ten o'clock takes the hours colour; the numbers disc its colour.
        assertTrue(near(at(plain, 150, 167), 0xFFFFB300));
        assertTrue(near(at(draw("hoursColorPicker", Color.GREEN), 150, 167), Color.GREEN));
        // With the analog switch off, the hour hand's amber is gone from that point.
        assertFalse(near(at(draw("isAnalogSwitch", false), 150, 167), 0xFFFFB300));
        assertTrue(near(at(draw("numberColorPicker", Color.RED), 292, 108), Color.RED));
        // With numbers off, the number point no longer shows the default white.
        assertFalse(near(at(draw("isNumbersSwitch", false), 292, 108), Color.WHITE));

        Bitmap tinted = draw("isBackgroundSwitch", true, "background1ColorPicker", Color.RED);
        // The background colour only shows with its switch on: the red channel rises by more than
        // 30.
        assertTrue(Color.red(at(tinted, 120, 120)) > Color.red(at(plain, 120, 120)) + 30);
        // Without the switch, the same colour leaves that pixel unchanged.
        assertEquals(at(plain, 120, 120), at(draw("background1ColorPicker", Color.RED), 120, 120));
        // This box holds the date, so turning the date off changes it.
        assertTrue(differ(plain, draw("isDateSwitch", false), new int[]{90, 180, 158, 220}, true));
        assertTrue(differ(plain, draw("textColorPicker", Color.RED), HOURS_BOX, true));
    }

    @Test
    public void batteryComplicationShowsEachBatteryAndPercent() {
        Bitmap both = draw("isWatchSwitch", true, "isPhoneSwitch", true, "watchBattery", "100%", "phoneBattery", "100%");
        // A battery text that is not a number counts as full.
        assertFalse(differ(both, draw("isWatchSwitch", true, "isPhoneSwitch", true, "watchBattery", "n/a", "phoneBattery", "?"), WATCH_BOX, true));
        assertTrue(differ(both, draw("isWatchSwitch", true, "isPhoneSwitch", true, "watchBattery", "40%", "phoneBattery", "100%"), WATCH_BOX, true));
        assertTrue(differ(both, draw("isWatchSwitch", true, "isPhoneSwitch", true, "watchBattery", "100%", "phoneBattery", "40%"), WATCH_BOX, true));
        assertTrue(differ(both, draw("isWatchSwitch", true, "isPhoneSwitch", true, "isWatchPercent", true), WATCH_BOX, true));
        assertTrue(differ(both, draw("isWatchSwitch", true, "isPhoneSwitch", true, "isPhonePercent", true), WATCH_BOX, true));
        // One battery fills the whole ring at 3.6 degrees a percent: 25 % reaches three o'clock only.
        assertTrue(near(at(draw("isWatchSwitch", true, "watchBattery", "30%"), 232, 129), 0xFF00E5FF));
        assertFalse(near(at(draw("isWatchSwitch", true, "watchBattery", "20%"), 232, 129), 0xFF00E5FF));
        assertTrue(near(at(draw("isPhoneSwitch", true, "phoneBattery", "30%"), 232, 129), 0xFF00E5FF));
        // Without either battery switch the battery text draws nothing.
        assertFalse(differ(draw(), draw("watchBattery", "10%"), WATCH_BOX, true));
    }

    @Test
    public void weatherShowsCelsiusOrFahrenheitWithStepsBeside() {
        // Only the stored number changes between draws; the unit radio decides how it is read.
        data.putInt("currentTemp", 50);
        Bitmap fahrenheit = draw("isWeatherSwitch", true, "isCelciusRadio", false);
        Bitmap celsius = draw("isWeatherSwitch", true);
        data.putInt("currentTemp", 122);
        // 122 °F is 50 °C, so both show "50°".
        assertFalse(differ(fahrenheit, draw("isWeatherSwitch", true), STEP_BOX, true));
        // 50 read as Fahrenheit and converted differs from 50 shown as Celsius.
        assertTrue(differ(fahrenheit, celsius, STEP_BOX, true));

        Bitmap steps = draw("isStepSwitch", true, "stepsTotal", 1234);
        // The step count is drawn in the step box, so one step more changes it.
        assertTrue(differ(steps, draw("isStepSwitch", true, "stepsTotal", 1235), STEP_BOX, true));
        // Turning weather on alongside steps changes the step box too.
        assertTrue(differ(steps, draw("isStepSwitch", true, "isWeatherSwitch", true, "stepsTotal", 1234), STEP_BOX, true));
        // Without the step switch the count draws nothing.
        assertFalse(differ(draw(), draw("stepsTotal", 1234), STEP_BOX, true));
    }

    @Test
    public void thirdPartyDataDrawsEachKindItParses() {
        // Complication data is underscore-separated fields, as the strings below show.
        Bitmap none = draw();
        String key = "COMPLICATION_WATCH_DATA";
        // Fewer than seven fields draw nothing.
        assertFalse(differ(none, draw("isThirdPartyCompWatch", true, key, "false_Hello_x"), WATCH_BOX, true));
        // Plain text with a blank third field and -1 for the three range values.
        Bitmap text = draw("isThirdPartyCompWatch", true, key, "false_Hello_ _-1_-1_-1_false");
        assertTrue(differ(none, text, WATCH_BOX, true));
        // A non-blank third field adds visible text.
        assertTrue(differ(text, draw("isThirdPartyCompWatch", true, key, "false_Hello_World_-1_-1_-1_false"), WATCH_BOX, true));
        // A ranged value sweeps from its minimum: 20 of -10..30 as 30 of 0..40, 15 of 5..25 as
        // 10 of 0..20, -5 of -10..30 as 5 of 0..40; below the minimum the arc is empty.
        Bitmap ranged = draw("isThirdPartyCompWatch", true, key, "false_T_U_20_-10_30_false");
        assertFalse(differ(ranged, draw("isThirdPartyCompWatch", true, key, "false_T_U_30_0_40_false"), WATCH_BOX, true));
        assertTrue(differ(ranged, draw("isThirdPartyCompWatch", true, key, "false_T_U_10_-10_30_false"), WATCH_BOX, true));
        assertFalse(differ(draw("isThirdPartyCompWatch", true, key, "false_T_U_15_5_25_false"),
                draw("isThirdPartyCompWatch", true, key, "false_T_U_10_0_20_false"), WATCH_BOX, true));
        assertFalse(differ(draw("isThirdPartyCompWatch", true, key, "false_T_U_-5_-10_30_false"),
                draw("isThirdPartyCompWatch", true, key, "false_T_U_5_0_40_false"), WATCH_BOX, true));
        // 3 is below the minimum 5, so it draws like 0 of 0..20 with an empty arc.
        assertFalse(differ(draw("isThirdPartyCompWatch", true, key, "false_T_U_3_5_25_false"),
                draw("isThirdPartyCompWatch", true, key, "false_T_U_0_0_20_false"), WATCH_BOX, true));
        // Long text is packed into rows of nine characters.
        assertTrue(differ(draw("isThirdPartyCompWatch", true, key, "false_Meeting at noon today_x_-1_-1_-1_true"),
                draw("isThirdPartyCompWatch", true, key, "false_Meeting at noon today_x_-1_-1_-1_false"), WATCH_BOX, true));
        // Each complication reads its own flag and data.
        assertTrue(differ(none, draw("isThirdPartyCompStep", true, "COMPLICATION_STEP_DATA", "false_Hi_ _-1_-1_-1_false"), STEP_BOX, true));
        // Each of the three complications needs its own flag and data key before anything is
        // drawn.
        assertTrue(differ(none, draw("isThirdPartyCompDigital", true, "COMPLICATION_DIGITAL_DATA", "false_Hi_ _-1_-1_-1_false"), DIGITAL_BOX, true));
        assertFalse(differ(draw("isThirdPartyCompStep", true, "COMPLICATION_STEP_DATA", "false_T_U_15_5_25_false"),
                draw("isThirdPartyCompStep", true, "COMPLICATION_STEP_DATA", "false_T_U_10_0_20_false"), STEP_BOX, true));
        assertFalse(differ(draw("isThirdPartyCompDigital", true, "COMPLICATION_DIGITAL_DATA", "false_T_U_15_5_25_false"),
                draw("isThirdPartyCompDigital", true, "COMPLICATION_DIGITAL_DATA", "false_T_U_10_0_20_false"), DIGITAL_BOX, true));
    }

    @Test
    public void eachWidgetFrameHasItsOwnColour() {
        Set<Integer> colours = new HashSet<>();
        // The top-centre pixel (160, 5) lies on the widget frame, so eight frames must give eight
        // distinct colours there.
        for (int frame = 0; frame < 8; frame++) {
            colours.add(draw("widgetImage", frame).getPixel(160, 5));
        }
        assertEquals(8, colours.size());
    }

    @Test
    public void smoothSecondsMoveBetweenTicks() {
        // Half a second past a whole second, a smooth hand sits between ticks and a ticking one
        // does not.
        SystemClock.setCurrentTimeMillis(T + 500);
        assertFalse(wallpaper(false).sameAs(wallpaper(true)));
    }

    private Bitmap wallpaper(boolean smooth) {
        prefs.edit().clear().putBoolean("isSmoothSwitch", smooth).commit();
        // The face is reset and drawn once before its wallpaper output is copied onto the bitmap
        // canvas.
        DrawWatchFace face = new DrawWatchFace(app, null, false, 400);
        face.resetEverything();
        face.onDraw();
        Bitmap bitmap = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        face.setLiveWallpaper(new Canvas(bitmap), 300);
        return bitmap;
    }
}
