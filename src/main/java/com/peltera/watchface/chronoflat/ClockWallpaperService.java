/*
 * Runs the watch face as a live wallpaper. Each engine builds its own 400 px face and draws a
 * black frame with the face on it. It then reposts itself on the main looper after the
 * "updateTime" delay (20 ms by default) for as long as it is visible. The horizontal home-screen
 * offset recorded by onOffsetsChanged sets where the face lands in each frame. Hiding or
 * destroying the engine removes the pending redraw.
 */
package com.peltera.watchface.chronoflat;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.peltera.watchface.chronoflat.watchface.DrawWatchFace;

/**
 * The face as a live wallpaper, redrawn every "updateTime" ms while visible.
 */
public class ClockWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new ClockEngine();
    }

    class ClockEngine extends Engine {

        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable drawRunnable = new Runnable() {
            @Override
            public void run() {
                draw();
            }
        };
        private SharedPreferences sharedPrefs;
        private DrawWatchFace drawWatchFace;
        private boolean visible = false;
        /**
         * The home screen's scroll position, 0 on the first page to 1 on the last.
         */
        private float xOffset = 0.5f;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            sharedPrefs = getSharedPreferences("ChronoFlat_Prefs", Context.MODE_PRIVATE);
            drawWatchFace = new DrawWatchFace(ClockWallpaperService.this, null, false, 400);
            drawWatchFace.resetEverything();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            if (visible) {
                // Drawing at once shows a frame without waiting for the delay, and it also starts
                // the chain of redraws that draw keeps posting.
                draw();
            } else {
                handler.removeCallbacks(drawRunnable);
            }
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            this.xOffset = xOffset;
        }

        @Override
        public void onDestroy() {
            handler.removeCallbacks(drawRunnable);
            // The pending redraw is removed before the bitmaps are recycled, so no queued frame
            // can draw with them afterwards.
            drawWatchFace.recycleAllBitmaps();
            super.onDestroy();
        }

        private void draw() {
            SurfaceHolder holder = getSurfaceHolder();
            // lockCanvas can give null while the surface is not ready. The frame is then skipped,
            // but the next redraw is still scheduled below.
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                drawFrame(canvas);
                holder.unlockCanvasAndPost(canvas);
            }
            // Removing any queued redraw first keeps a single chain running, even when draw is
            // also called from onVisibilityChanged.
            handler.removeCallbacks(drawRunnable);
            if (visible) {
                handler.postDelayed(drawRunnable, sharedPrefs.getInt("updateTime", 20));
            }
        }

        /**
         * With "wallpaperSize" 0 the face sits in the middle of a wallpaper twice the screen's
         * width, so it moves across as the home screen scrolls.
         */
        void drawFrame(Canvas canvas) {
            canvas.drawColor(Color.BLACK);
            drawWatchFace.onDraw();
            // The face's position is the canvas width times (1 - xOffset). On a 1080 px canvas,
            // xOffset 0.25 gives 810, 0.5 gives 540 and 0.75 gives 270.
            drawWatchFace.setLiveWallpaper(canvas, canvas.getWidth() * (1 - xOffset));
        }
    }
}
