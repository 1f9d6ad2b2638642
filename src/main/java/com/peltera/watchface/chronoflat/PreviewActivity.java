/*
 * Shows the face in the layout's preview image at 400 px. Its refresh starts on resume and ends on
 * pause, so the preview only changes while the activity is in front. On destroy, a face that
 * reports itself ready is also told it is no longer visible.
 */
package com.peltera.watchface.chronoflat;

import android.app.Activity;
import android.os.Bundle;

import com.peltera.watchface.chronoflat.watchface.DrawWatchFace;

/**
 * Shows the face live, redrawn every "updateTime" ms while the activity is in front.
 */
public class PreviewActivity extends Activity {

    private DrawWatchFace drawWatchFace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        drawWatchFace = new DrawWatchFace(this, findViewById(R.id.preview_image), false, 400);
        drawWatchFace.createWatch();
    }

    @Override
    protected void onResume() {
        super.onResume();
        drawWatchFace.start();
    }

    @Override
    protected void onPause() {
        drawWatchFace.endWatchRefresh();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (drawWatchFace.isWatchfaceReady()) {
            drawWatchFace.onVisibilityChanged(false);
        }
        super.onDestroy();
    }
}
