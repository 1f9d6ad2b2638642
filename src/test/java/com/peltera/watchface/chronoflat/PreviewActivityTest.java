/*
 * Checks the preview activity under Robolectric with a fixed UTC clock and AsyncTasks run inline.
 * It tests that the picture changes while resumed and stays frozen while paused. It also tests
 * that a device time-zone change moves the digital time only when no zone is chosen in the
 * settings. Pictures are compared as copies taken at the moment they are read.
 */
package com.peltera.watchface.chronoflat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {

    private ActivityController<PreviewActivity> controller;

    @Before
    public void setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // A fixed instant makes the frames the same on every run.
        SystemClock.setCurrentTimeMillis(1_797_070_050_000L);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private Bitmap start() {
        controller = Robolectric.buildActivity(PreviewActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return shown();
    }

    private Bitmap shown() {
        ImageView view = controller.get().findViewById(R.id.preview_image);
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // An immutable copy, so later redraws cannot change the captured frame.
        return bitmap.copy(bitmap.getConfig(), false);
    }

    /**
     * Whether the digital complication (the 400 px face's box 240..318 x 180..240) shows other
     * text: more than a few pixels changed by more than the blending of one redraw.
     */
    private static boolean digitalDiffers(Bitmap a, Bitmap b) {
        int changed = 0;
        for (int x = 240; x <= 318; x++) {
            for (int y = 180; y <= 240; y++) {
                // Only the green channel is compared. The box is 79 × 61 = 4,819 pixels, so more
                // than 20 changed pixels is under half a percent of it.
                if (Math.abs(Color.green(a.getPixel(x, y)) - Color.green(b.getPixel(x, y))) > 80) {
                    changed++;
                }
            }
        }
        return changed > 20;
    }

    @Test
    public void previewRedrawsWhileInFrontOnly() {
        Bitmap first = start();
        assertEquals(400, first.getWidth());
        // ">>> 24" takes the alpha byte; 255 means the frame is opaque there.
        assertEquals(255, first.getPixel(200, 100) >>> 24);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Bitmap running = shown();
        // One second of looper time gives the refresh time to draw a newer frame.
        assertFalse(running.sameAs(first));

        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // While paused, no redraw happens, so the picture must stay identical.
        assertTrue(shown().sameAs(running));

        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(shown().sameAs(running));
        controller.pause().stop().destroy();
    }

    @Test
    public void deviceTimeZoneMovesDigitalTimeOnlyWhileDefault() {
        Bitmap utc = start();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        // The broadcast is sent as the system would send it on a zone change, with the new zone in
        // "time-zone".
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "Asia/Kolkata"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(digitalDiffers(utc, shown()));
        controller.pause().stop().destroy();

        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // With both zones chosen explicitly as UTC, the same device change must leave the digital
        // box unchanged.
        RuntimeEnvironment.getApplication().getSharedPreferences("ChronoFlat_Prefs", 0).edit()
                .putString("digitalTimeZoneSelectedId", "UTC").putString("analogTimeZoneSelectedId", "UTC").commit();
        Bitmap chosen = start();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "Asia/Kolkata"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(digitalDiffers(chosen, shown()));
    }
}
