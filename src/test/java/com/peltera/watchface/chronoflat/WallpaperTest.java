/*
 * Checks the live wallpaper engine by drawing single frames onto a phone-sized bitmap and looking
 * for the frame ring's colour around an expected centre. Options are committed to the shared
 * preferences before `engine()` is called, so each new engine sees them. The redraw test reads the
 * main looper's schedule: a redraw is queued `updateTime` milliseconds ahead while the engine is
 * visible, and nothing is queued once it is hidden. The placement test moves the face with the
 * placement and size options and with scroll offsets.
 */
package com.peltera.watchface.chronoflat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {

    /**
     * Preferences file the tests write options into before building an engine.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("ChronoFlat_Prefs", 0);
    }

    private ClockWallpaperService.ClockEngine engine() {
        // Builds a fresh service for each call, so a test that changes options and calls this
        // again gets an engine built after the change.
        ClockWallpaperService service = Robolectric.buildService(ClockWallpaperService.class).create().get();
        ClockWallpaperService.ClockEngine engine = (ClockWallpaperService.ClockEngine) service.onCreateEngine();
        // The engine is created with its own surface holder; frames are still drawn by hand
        // through `frame`, not through that holder.
        engine.onCreate(engine.getSurfaceHolder());
        return engine;
    }

    /** What the engine draws for one frame on a phone-sized canvas. */
    private static Bitmap frame(ClockWallpaperService.ClockEngine engine) {
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        // Calling `drawFrame` directly with a bitmap-backed canvas lets the test read the pixels
        // back.
        engine.drawFrame(new Canvas(bitmap));
        return bitmap;
    }

    /** Whether the 592 px frame ring (the first one's colour) surrounds the point. */
    private static boolean frameAround(Bitmap bitmap, int x, int y) {
        // Samples four points 240 px above, below, left of and right of (x, y); all four must be
        // exactly the ring colour, so one matching pixel by chance does not pass.
        for (int[] d : new int[][]{{0, -240}, {0, 240}, {-240, 0}, {240, 0}}) {
            if (bitmap.getPixel(x + d[0], y + d[1]) != 0xFFB71C1C) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void engineRedrawsEveryUpdateTimeWhileVisible() {
        // A 50 ms update time makes the scheduled redraw easy to predict from uptime.
        prefs.edit().putInt("updateTime", 50).commit();
        ClockWallpaperService.ClockEngine engine = engine();
        engine.onVisibilityChanged(true);
        // The next main-looper task is due exactly 50 ms after the current uptime, which is the
        // redraw queued on becoming visible.
        assertEquals(Duration.ofMillis(SystemClock.uptimeMillis() + 50), shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        Bitmap first = frame(engine);
        // Idling one second runs the queued redraws and moves the clock on, so a frame drawn now
        // differs from `first`.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(frameAround(first, 540, 344));
        // 150 px above the face centre (y = 194) lies inside the ring and is expected to hold
        // drawn content rather than black.
        assertNotEquals(Color.BLACK, first.getPixel(540, 344 - 150));
        assertFalse(first.sameAs(frame(engine)));

        engine.onVisibilityChanged(false);
        // `Duration.ZERO` means no task is left queued after the engine is hidden.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void placementAndSizePlaceTheFace() {
        // Placement 2 (default) near the top, 3 with the frame ending two-thirds down, others at
        // the bottom; size 0 follows the scroll offset, any other size centres the face.
        assertTrue(frameAround(frame(engine()), 540, 344));
        prefs.edit().putInt("wallpaperPlacement", 3).commit();
        assertTrue(frameAround(frame(engine()), 540, 971));
        prefs.edit().putInt("wallpaperPlacement", 1).commit();
        assertTrue(frameAround(frame(engine()), 540, 1355));

        // Size 0 makes the face follow the scroll offset, as the offset calls below show.
        prefs.edit().putInt("wallpaperSize", 0).commit();
        ClockWallpaperService.ClockEngine engine = engine();
        // With x offset 0.25 the centre lands at 810 = 1080 × 0.75, and with 0.75 it lands at 270
        // = 1080 × 0.25, so the face moves against the scroll direction.
        engine.onOffsetsChanged(0.25f, 0, 0.25f, 0, 0, 0);
        assertTrue(frameAround(frame(engine), 810, 1355));
        engine.onOffsetsChanged(0.75f, 0, 0.25f, 0, 0, 0);
        assertTrue(frameAround(frame(engine), 270, 1355));
    }
}
