/*
 * Renders an analog-and-digital watch face into an off-screen square bitmap, then shows it in an
 * ImageView, composes it into a widget image, or draws it onto a live-wallpaper canvas. Setup runs
 * in a fixed order: setupEverything (preferences, paints, calendars), then scaleAllImages (layout,
 * colours, scaled artwork), then setPaintTextSizes, either on the calling thread through
 * createWatchWidget or on a background AsyncTask through createWatch. When that task finishes it
 * starts a Handler loop that calls onDraw every "updateTime" milliseconds. Each onDraw reads the
 * SharedPreferences switches and draws the background, the complications and the hands in that
 * order onto palletBitmap, then masks the result. Colours are held in the paints' colour filters,
 * which setupOptions rewrites for the user theme, the grayscale palette or the outline ambient
 * palette.
 */
package com.peltera.watchface.chronoflat.watchface;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.peltera.watchface.chronoflat.R;
import com.peltera.watchface.chronoflat.utils.DateFormatter;
import com.peltera.watchface.chronoflat.utils.PelteraData;
import com.peltera.watchface.chronoflat.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataRequest;

import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The Google API callbacks implemented here only log and, on connect, clear stepsRequested; all
 * drawing work is driven by createWatch, createWatchWidget and onDraw.
 */
public class DrawWatchFace implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	private final String TAG = "DrawWatchFace";

	private Context context;

	/**
	 * When true, onDraw leaves the ImageView alone; the frame then reaches the screen only through
	 * setLiveWallpaper(Canvas, float), which copies palletBitmap onto the wallpaper canvas.
	 */
	private boolean isLiveWallpaper = false;

	// Mode
	private final int OUTLINE_MODE = 0;
	/**
	 * Values of the "screenMode" preference. OUTLINE_MODE swaps the artwork for outlined rings,
	 * ticks and ambient hands while ambient, GRAYSCALE_MODE keeps the artwork but applies a fixed
	 * grey palette, and FULL_COLOR_MODE keeps the user theme and shows every day name in the date
	 * ring.
	 */
	private final int FULL_COLOR_MODE = 1;
	private final int GRAYSCALE_MODE = 2;

	// Colors
	public static final int BACKGROUND_COLOR = 0;
	/**
	 * Keys passed to setupOptions to pick which paints receive a colour. BACKGROUND_COLOR,
	 * GLOW_COLOR, TEXT1_COLOR and TEXT2_COLOR have no branch in setupOptions, so passing them
	 * leaves every paint unchanged.
	 */
	public static final int BACKGROUND1_COLOR = 1;
	public static final int BACKGROUND2_COLOR = 2;
	public static final int HIGHLIGHT_COLOR = 3;
	public static final int HIGHLIGHT1_COLOR = 4;
	public static final int HIGHLIGHT2_COLOR = 5;
	public static final int GLOW_COLOR = 6;
	public static final int GLOW1_COLOR = 7;
	public static final int GLOW2_COLOR = 8;
	public static final int AMBIENT_COLOR = 9;
	public static final int NUMBER_COLOR = 10;
	public static final int TEXT_COLOR = 11;
	public static final int TEXT1_COLOR = 12;
	public static final int TEXT2_COLOR = 13;
	public static final int HANDS_COLOR = 14;
	public static final int SECONDS_COLOR = 15;
	public static final int MINUTES_COLOR = 16;
	public static final int HOURS_COLOR = 17;

	// Rotation Ids
	public static final int ROTATION_HOUR = 0;
	/**
	 * Keys into rotationArray and startRotationArray; drawAnalog walks ROTATION_IDS every frame so
	 * all three angles are refreshed from setTime's fields.
	 */
	public static final int ROTATION_MINUTE = 1;
	public static final int ROTATION_SECOND = 2;
	public static final int[] ROTATION_IDS = {
			ROTATION_HOUR,
			ROTATION_MINUTE,
			ROTATION_SECOND
	};

	// Messages
	private int messageIncrement = 0;

	// Temps
	private int tempInCelcius;
	/**
	 * Both values are filled by setWeather from the same stored "currentTemp" reading, one
	 * directly and one through ConverterUtil; setTemp chooses between them by the "isCelciusRadio"
	 * preference.
	 */
	private int tempInFahrenheit;
	/**
	 * Overwritten with "13°" at the end of setupEverything and again by setTemp when
	 * scaleAllImages calls setWeather, so this initial text is never drawn after a normal setup.
	 */
	private String currentTemp = "-°";

	// Bitmaps
	private Bitmap palletBitmap, background1Bitmap, background2Bitmap, background3Bitmap, chromeBitmap, largeMarkerBitmap, numbersBitmap, numbersSmallBitmap, markersBitmap, markersBoldBitmap, markersShadowsBitmap, plateBitmap, plateTopBitmap, digitalPlateBitmap, digitalPlateTopBitmap, datePlateBitmap, datePlateBottomBitmap, datePlateAmbientBitmap, batteryPlateTopBitmap, batteryPlateBottomBitmap, batteryPlateBothBitmap, batteryPlateSingleBitmap, hourHandBitmap, hourHandAmbientBitmap, hourHandShadowBitmap, minuteHandBitmap, minuteHandAmbientBitmap, minuteHandShadowBitmap, secondHandBitmap, secondHandShadowBitmap, watchIconBitmap, phoneIconBitmap, weatherIconBitmap, stepCounterBitmap, widgetBitmap, emptyWatch;
	/**
	 * Scaled copy of the mask drawable. onDraw draws it last with canvasMaskPaint, whose DST_IN
	 * mode keeps each face pixel only in proportion to the mask's alpha at that spot.
	 */
	private Bitmap canvasMaskBitmap;
	private Paint canvasMaskPaint;
	// Paints
	private Paint backgroundPaint, backgroundBitmapPaint, background1ColorTintPaint, background2ColorTintPaint, ambientColorTintPaint, ambientCircleCenterPaint, tickPaint, digitalHourPaint, digitalAmPmPaint, digitalMinutePaint, digitalSecondsPaint, digitalColonPaint, datePaint, dayTextPaint, dayCurrentTextPaint, watchBatteryTextPaint, watchBitmapPaint, stepTextPaint, phoneBatteryTextPaint, phoneBitmapPaint, weatherTextPaint, weatherBitmapPaint, clockHandBitmapPaint, clockHandTintBitmapPaint, colorSecondsTintBitmapPaint, secondsOutterTintBitmapPaint, colorMinutesTintBitmapPaint, colorHoursTintBitmapPaint, colorHighlightTintBitmapPaint, colorHighlight1TintBitmapPaint, colorHighlight2TintBitmapPaint, colorGlow1TintBitmapPaint, colorGlow2TintBitmapPaint, numbersBitmapPaint, shortcutPaint, shortcutBWPaint, mHandCenterPaintBitmap, compRangedValue1Paint, compRangedValue2Paint, complicationTextPaint, complicationLongTextPaint, maskPaint;

	// Constants
	static final int DIGITAL_MUTE_ALPHA = 255;
	static final int DIGITAL_NORMAL_ALPHA = 255;
	static final String DIGITAL_COLON_STRING = ":";
	private static final long DIGITAL_NORMAL_UPDATE_RATE_MS = 1000L;
	private long digital_mInteractiveUpdateRateMs = 1000L;

	// Watchface states
	private boolean drawClock = false;
	/**
	 * drawClock is false while scaleAllImages or setWeather swaps bitmaps, and onDraw then draws
	 * only a plain circle. drawAmbient is set by drawBackground at the start of each frame and
	 * read by the complication drawing later in the same frame, so it is only meaningful after the
	 * background pass.
	 */
	private boolean drawAmbient = false;

	// Utils
	private final String SHARED_PREF_NAME = "ChronoFlat_Prefs";
	/**
	 * Every drawing decision reads this store on each frame, so a changed switch or colour key
	 * takes effect on the next onDraw; colours, however, only change after setThemeOptions or
	 * setAmbientScreenColors runs again.
	 */
	private SharedPreferences sharedPrefs;
	private SharedPreferences.Editor prefEditor;
	/**
	 * Second key-value store, opened in setupEverything and read for "weatherCondition" and
	 * "currentTemp" by setupEverything and setWeather.
	 */
	private PelteraData pelteraData;
	private PutDataRequest requestToSend;
	/**
	 * Wraps palletBitmap; every drawing method called from onDraw draws through this one canvas,
	 * so the finished frame is always palletBitmap.
	 */
	private Canvas canvas;
	/**
	 * Recreated on every widget frame to compose widgetBitmap from palletBitmap plus the device
	 * frame image.
	 */
	private Canvas tempCanvas;

	private ImageView imageView;
	/**
	 * Ratio of the screen width to the mask drawable's width, set by setImageScale. Every artwork
	 * bitmap is multiplied by it, so art authored at the mask's size keeps its proportions on any
	 * screen.
	 */
	private float scale;

	public static final int COMPLICATION_DIGITAL = 0;
	public static final int COMPLICATION_DATE = 1;
	public static final int COMPLICATION_WATCH = 2;
	public static final int COMPLICATION_PHONE = 3;
	public static final int COMPLICATION_WEATHER = 4;
	public static final int COMPLICATION_STEP = 5;
	/**
	 * Only four slots are laid out and drawn. COMPLICATION_PHONE and COMPLICATION_WEATHER are not
	 * in this list: phone battery is drawn inside the WATCH slot and weather inside the STEP slot,
	 * and those two ids appear only in getIcon.
	 */
	public static final int[] COMPLICATION_IDS = {
			COMPLICATION_DIGITAL,
			COMPLICATION_DATE,
			COMPLICATION_WATCH,
			COMPLICATION_STEP
	};

	// Complications
	private SparseArray<Float> compWidthArray;
	/**
	 * Per-slot layout in pixels, keyed by the COMPLICATION_ ids and filled in scaleAllImages as
	 * fractions of the screen size; drawComplications reads all four values for each slot.
	 */
	private SparseArray<Float> compHeightArray;
	private SparseArray<Float> compXCenterArray;
	private SparseArray<Float> compYCenterArray;
	/**
	 * Current hand angles in degrees keyed by ROTATION_ ids. setRotation copies them from
	 * setTime's fields, the hand drawing reads them, and backgroundNonAmbient reads the second
	 * angle for its progress ring.
	 */
	private SparseArray<Float> rotationArray;

	// Colors
	private int background1Color, background2Color, glow1Color, glow2Color, highlightColor, highlight1Color, highlight2Color, numbersColor, secondsColor, minutesColor, hoursColor, textColor, text2Color, ambientColor, handsColor;

	// Widget
	private ComponentName thisWidget;
	private AppWidgetManager appWidgetManager;
	private RemoteViews remoteViews;

	/**
	 * Widget mode makes onDraw reload weather, frame image, palette and time zones each frame,
	 * compose widgetBitmap, and hide seconds; it also skips receiver registration. resetEverything
	 * turns it on only for the duration of a rebuild.
	 */
	private boolean isWidget;

	// Time
	private boolean digitalMute;
	private Calendar digitalCalendar;
	/**
	 * Two calendars so the digital readout and the hands can follow different time zones;
	 * setTimeZones and digitalTimeReceiver set each one from its own preference.
	 */
	private Calendar analogCalendar;
	private boolean digital_mLowBitAmbient;
	private float digital_mLineHeight;
	private boolean stepsRequested;

	// Dates
	private Date date;
	private DateFormat dateFormat;
	private SimpleDateFormat monthFormat;

	protected Time time;
	private String digital_mAmString;
	private String digital_mPmString;
	private static final int MSG_UPDATE_TIME = 0;
	float handShadowScale;
	private int dateLines = 1;
	/**
	 * Passed to DateFormatter in setDateStrings together with the "dateFormat" preference.
	 */
	private boolean isAbrev = true;
	/**
	 * Set to half of screenSize in scaleAllImages; every centred draw and every hand rotation uses
	 * this point.
	 */
	private float mCenterX;
	private float mCenterY;
	private int screenWidth;
	private int screenHeight;
	private Handler mHandler;
	/**
	 * Becomes true in onVisibilityChanged. Until then onDraw updates the time but draws nothing
	 * except the mask, so the date formats created there always exist before any date is drawn.
	 */
	private boolean isWatchfaceReady = false;
	private int weatherCondition;
	private float shadowCenterX;
	private float shadowCenterY;
	/**
	 * Recomputed in analogNonAmbient as the face centre plus each hand's shadow offset; each
	 * shadow is rotated about its own shifted centre.
	 */
	private float hourShadowCenterX,
			hourShadowCenterY,
			minuteShadowCenterX,
			minuteShadowCenterY,
			secondShadowCenterX,
			secondShadowCenterY;
	private SparseArray<Boolean> startRotationArray;
	/**
	 * Last step string whose text size was fitted. A differing string triggers a new fit; the
	 * fitted size stays in stepTextPaint between frames. resetEverything empties it to force a
	 * refit.
	 */
	private String tempSteps = "";
	private String steps;
	private float hourRotation;
	private float minuteRotation;
	private float secondRotation;
	private int stepsTotal = 0;
	/**
	 * analogAmbient uses handHourMatrix and handMinuteMatrix; analogNonAmbient rotates the canvas
	 * itself instead of building matrices.
	 */
	private Matrix handHourMatrix = new Matrix();
	private Matrix handMinuteMatrix = new Matrix();
	private Matrix handSecondMatrix = new Matrix();
	private Matrix handSecondAnimationMatrix = new Matrix();
	private Matrix handHourMatrixShadow = new Matrix();
	private Matrix handMinuteMatrixShadow = new Matrix();
	private Matrix handSecondMatrixShadow = new Matrix();
	/**
	 * Set in scaleAllImages to 10, 15 and 20 units times scale, so longer hands cast farther
	 * shadows; with scale 0.5 the hour shadow is drawn 5 px right of and 5 px below the hand.
	 */
	private float hourShadowX;
	private float hourShadowY;
	private float minuteShadowX;
	private float minuteShadowY;
	private float secondShadowX;
	private float secondShadowY;
	private boolean isRound;
	private String dateString1;
	private String dateString2;

	/**
	 * Only stores the arguments. Nothing else is usable until createWatch or createWatchWidget has
	 * run setupEverything and scaleAllImages; screenSize is the side of the square face in pixels.
	 */
	public DrawWatchFace(Context context, ImageView imageView, boolean isWidget, int screenSize) {
		this.context = context;
		this.imageView = imageView;
		this.isWidget = isWidget;
		this.screenSize = screenSize;
	}

	/**
	 * Side length of palletBitmap; setStrokeThickness scales strokes by it and scaleAllImages
	 * copies it into screenWidth and screenHeight.
	 */
	private int screenSize;

	/**
	 * Synchronous build for widget use: all setup runs on the calling thread and exactly one frame
	 * is drawn, with no repeating Handler loop. The "drawWatchfaceSetup" flag is false while
	 * setupEverything runs and set true once the build is done.
	 */
	public synchronized void createWatchWidget() {
		setupEverything();
		scaleAllImages();
		setPaintTextSizes();
		onVisibilityChanged(true);

		// An absent "phoneBattery" key also reads as "100%", so a first run takes this branch as
		// well.
		if (sharedPrefs.getString("phoneBattery", "100%").equals("100%")) {
			Utils.refreshServiceAction(context, "Start");
		}

		prefEditor.putBoolean("drawWatchfaceSetup", true).commit();
		onDraw();


	}

	/**
	 * Returns at once; the build happens on the shared thread pool and onPostExecute finishes on
	 * the main thread. Drawing methods must not be called before that task completes, because
	 * paints and bitmaps are still null.
	 */
	public synchronized void createWatch() {
		new SetupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	private class SetupTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// An OutOfMemoryError or other exception here is only logged; onPostExecute still runs
			// afterwards with whatever state was built.
			try {
				setupEverything();
				scaleAllImages();
				setPaintTextSizes();
			} catch (OutOfMemoryError e) {
				Log.d(TAG, "OutOfMemoryError");
				e.printStackTrace();
			} catch (Exception e) {
				Log.d(TAG, "Exception");
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// On the main thread: registers the time receiver, creates the date formats and sets
			// isWatchfaceReady, so the onDraw calls below draw the full face.
			onVisibilityChanged(true);
			prefEditor.putBoolean("drawWatchfaceSetup", true).commit();

			// The Handler is created here, on the main thread, so the refresh runnable runs there.
			// The runnable draws a frame and reposts itself with the "updateTime" delay (20 ms
			// when unset), giving a continuous loop until endWatchRefresh removes it.
			if (!isWidget) {
				mHandler = new Handler();
				refreshWatchRunnable = new Runnable() {
					@Override
					public void run() {
						onDraw();
						mHandler.postDelayed(this, sharedPrefs.getInt("updateTime", 20));
					}
				};
			}

			// Applies the stored analog and digital zones before the first frame so the first
			// drawn time is already in the chosen zones.
			setTimeZones();
			onDraw();
			// Running the runnable directly draws a second frame and schedules the next one, which
			// starts the loop.
			refreshWatchRunnable.run();
		}
	}


	private Runnable refreshWatchRunnable;

	/**
	 * Restarts the loop after endWatchRefresh; does nothing before SetupTask has created the
	 * Handler. Calling it while the loop is still running starts a second self-reposting chain, so
	 * frames are then drawn twice as often.
	 */
	public void start() {
		if (mHandler != null) {
			mHandler.postDelayed(refreshWatchRunnable, sharedPrefs.getInt("updateTime", 20));
		}
	}

	/**
	 * Creates preferences, the output bitmap and every Paint with plain white or black defaults;
	 * theme colours are applied later by scaleAllImages through setThemeOptions and
	 * setAmbientScreenColors. It must run first, since every other method dereferences these
	 * paints and sharedPrefs.
	 */
	private void setupEverything() {
		Resources resources = context.getResources();

		sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		prefEditor = sharedPrefs.edit();
		pelteraData = new PelteraData(context, "data", "YOUR_DATA_KEY");
		prefEditor.putBoolean("drawWatchfaceSetup", false).commit();


		time = new Time();

		// Must be loaded before the createTextPaint calls below, which pass this field; a text
		// paint created earlier would receive a null typeface.
		DIGITAL_NORMAL_TYPEFACE = Typeface.createFromAsset(context.getAssets(), "fonts/arial.ttf");


		// The single drawing target for every frame; its size is fixed by screenSize for the life
		// of this object.
		palletBitmap = Bitmap.createBitmap(screenSize, screenSize, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(palletBitmap);

		backgroundBitmapPaint = new Paint();
		backgroundBitmapPaint.setColor(Color.BLACK);
		backgroundBitmapPaint.setFilterBitmap(true);

		// Drawn as a filled circle over background1 when "isBackgroundSwitch" is on;
		// setupOptions(BACKGROUND1_COLOR) later gives it the user colour with alpha 75, so the
		// circle is a translucent tint.
		background1ColorTintPaint = new Paint();
		background1ColorTintPaint.setColor(getResources().getColor(R.color.white));
		background1ColorTintPaint.setAntiAlias(true);
		background1ColorTintPaint.setStyle(Paint.Style.FILL);
		background1ColorTintPaint.setTextAlign(Paint.Align.CENTER);

		background2ColorTintPaint = new Paint();
		background2ColorTintPaint.setColor(getResources().getColor(R.color.white));
		background2ColorTintPaint.setAntiAlias(true);
		background2ColorTintPaint.setStyle(Paint.Style.FILL);
		background2ColorTintPaint.setFilterBitmap(true);
		background2ColorTintPaint.setTextAlign(Paint.Align.CENTER);

		// Stroke paint for the outline rings and the ambient complication rings;
		// setStrokeThickness makes the 4-unit stroke 8 px on a 600-px face.
		ambientColorTintPaint = new Paint();
		ambientColorTintPaint.setColor(context.getResources().getColor(R.color.white));
		ambientColorTintPaint.setAlpha(255);
		ambientColorTintPaint.setAntiAlias(true);
		ambientColorTintPaint.setStyle(Paint.Style.STROKE);
		setStrokeThickness(ambientColorTintPaint, 4);
		ambientColorTintPaint.setTextAlign(Paint.Align.CENTER);

		ambientCircleCenterPaint = new Paint();
		ambientCircleCenterPaint.setColor(context.getResources().getColor(R.color.white));
		ambientCircleCenterPaint.setAlpha(255);
		ambientCircleCenterPaint.setAntiAlias(true);
		ambientCircleCenterPaint.setStyle(Paint.Style.FILL);
		setStrokeThickness(ambientCircleCenterPaint, 2);
		ambientCircleCenterPaint.setTextAlign(Paint.Align.CENTER);

		// Stroke for the twelve ambient ticks drawn by drawTicks; setupOptions(AMBIENT_COLOR) sets
		// its colour.
		tickPaint = new Paint();
		tickPaint.setColor(context.getResources().getColor(R.color.white));
		tickPaint.setAntiAlias(true);
		tickPaint.setStyle(Paint.Style.STROKE);
		setStrokeThickness(tickPaint, 2);

		analogCalendar = Calendar.getInstance();

		digital_mLineHeight = resources.getDimension(R.dimen.digital_line_height);
		digital_mAmString = "AM";
		digital_mPmString = "PM";

		// createTextPaint already sets the colour and typeface; the extra calls only repeat the
		// colour and add centre alignment, which the digital and date text need because it is
		// drawn at slot centres.
		digitalSecondsPaint = createTextPaint(resources.getColor(R.color.white));
		digitalSecondsPaint.setColor(resources.getColor(R.color.white));
		digitalSecondsPaint.setTextAlign(Paint.Align.CENTER);

		backgroundPaint = new Paint();
		backgroundPaint.setColor(resources.getColor(R.color.black));
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setFilterBitmap(true);

		datePaint = createTextPaint(resources.getColor(R.color.white));
		datePaint.setColor(resources.getColor(R.color.white));
		datePaint.setTextAlign(Paint.Align.CENTER);

		dayTextPaint = createTextPaint(resources.getColor(R.color.white));
		dayTextPaint.setColor(resources.getColor(R.color.white));
		dayTextPaint.setTextAlign(Paint.Align.CENTER);

		dayCurrentTextPaint = createTextPaint(resources.getColor(R.color.white));
		dayCurrentTextPaint.setColor(resources.getColor(R.color.white));
		dayCurrentTextPaint.setTextAlign(Paint.Align.CENTER);

		digitalHourPaint = createTextPaint(resources.getColor(R.color.digital_hour));
		digitalHourPaint.setColor(resources.getColor(R.color.digital_hour));
		digitalHourPaint.setTextAlign(Paint.Align.CENTER);

		digitalMinutePaint = createTextPaint(resources.getColor(R.color.digital_minute));
		digitalMinutePaint.setColor(resources.getColor(R.color.black));

		digitalAmPmPaint = createTextPaint(resources.getColor(R.color.digital_am_pm));
		digitalAmPmPaint.setColor(resources.getColor(R.color.digital_am_pm));
		digitalAmPmPaint.setTextAlign(Paint.Align.CENTER);

		digitalColonPaint = createTextPaint(resources.getColor(R.color.digital_colons));
		digitalColonPaint.setColor(resources.getColor(R.color.black));

		watchBatteryTextPaint = createTextPaint(resources.getColor(R.color.white));
		watchBatteryTextPaint.setColor(resources.getColor(R.color.white));
		watchBatteryTextPaint.setTextAlign(Paint.Align.CENTER);

		watchBitmapPaint = new Paint();
		watchBitmapPaint.setColor(resources.getColor(R.color.white));
		watchBitmapPaint.setFilterBitmap(true);
		watchBitmapPaint.setTextAlign(Paint.Align.CENTER);

		// A black SRC_ATOP filter makes the watch, phone and weather icons black silhouettes until
		// setupOptions(TEXT_COLOR) or setColor replaces it; the same filter object is shared by
		// all three icon paints.
		PorterDuffColorFilter porterDuffColorFilterWatchBitmap = new PorterDuffColorFilter(resources.getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
		watchBitmapPaint.setColorFilter(porterDuffColorFilterWatchBitmap);

		stepTextPaint = createTextPaint(resources.getColor(R.color.white));
		stepTextPaint.setTextAlign(Paint.Align.CENTER);

		// Battery
		phoneBatteryTextPaint = createTextPaint(resources.getColor(R.color.white));
		phoneBatteryTextPaint.setColor(resources.getColor(R.color.white));
		phoneBatteryTextPaint.setTextAlign(Paint.Align.CENTER);

		phoneBitmapPaint = new Paint();
		phoneBitmapPaint.setColor(resources.getColor(R.color.white));
		phoneBitmapPaint.setFilterBitmap(true);
		phoneBitmapPaint.setTextAlign(Paint.Align.CENTER);
		phoneBitmapPaint.setColorFilter(porterDuffColorFilterWatchBitmap);

		// WeatherPaints
		weatherTextPaint = createTextPaint(resources.getColor(R.color.white));
		weatherTextPaint.setTextAlign(Paint.Align.CENTER);

		weatherBitmapPaint = new Paint();
		weatherBitmapPaint.setColor(resources.getColor(R.color.white));
		weatherBitmapPaint.setFilterBitmap(true);
		weatherBitmapPaint.setTextAlign(Paint.Align.CENTER);
		weatherBitmapPaint.setColorFilter(porterDuffColorFilterWatchBitmap);

		clockHandBitmapPaint = new Paint();
		clockHandBitmapPaint.setColor(resources.getColor(R.color.white));
		clockHandBitmapPaint.setFilterBitmap(true);

		clockHandTintBitmapPaint = new Paint();
		clockHandTintBitmapPaint.setColor(resources.getColor(R.color.white));
		clockHandTintBitmapPaint.setFilterBitmap(true);

		colorSecondsTintBitmapPaint = new Paint();
		colorSecondsTintBitmapPaint.setColor(resources.getColor(R.color.white));
		colorSecondsTintBitmapPaint.setFilterBitmap(true);

		// Blurred 17-unit stroke used for the seconds progress ring in backgroundNonAmbient; the
		// blur radius is 3 px at every screen size, while the stroke width scales. GLOW1_COLOR and
		// AMBIENT_COLOR both set its filter.
		secondsOutterTintBitmapPaint = new Paint();
		secondsOutterTintBitmapPaint.setColor(resources.getColor(R.color.white));
		secondsOutterTintBitmapPaint.setFilterBitmap(true);
		secondsOutterTintBitmapPaint.setStyle(Paint.Style.STROKE);
		setStrokeThickness(secondsOutterTintBitmapPaint, 17);
		BlurMaskFilter secondsOutterTintBitmapPaintblur = new BlurMaskFilter(3F, BlurMaskFilter.Blur.NORMAL);
		secondsOutterTintBitmapPaint.setMaskFilter(secondsOutterTintBitmapPaintblur);

		colorMinutesTintBitmapPaint = new Paint();
		colorMinutesTintBitmapPaint.setColor(resources.getColor(R.color.white));
		colorMinutesTintBitmapPaint.setFilterBitmap(true);

		colorHoursTintBitmapPaint = new Paint();
		colorHoursTintBitmapPaint.setTextAlign(Paint.Align.CENTER);
		colorHoursTintBitmapPaint.setFilterBitmap(true);

		colorHighlightTintBitmapPaint = new Paint();
		colorHighlightTintBitmapPaint.setColor(resources.getColor(R.color.white));
		colorHighlightTintBitmapPaint.setFilterBitmap(true);

		colorHighlight1TintBitmapPaint = new Paint();
		colorHighlight1TintBitmapPaint.setColor(resources.getColor(R.color.white));
		colorHighlight1TintBitmapPaint.setFilterBitmap(true);

		// Stroke paint for the highlight ring drawn at 42.5% of the width in backgroundNonAmbient;
		// HIGHLIGHT2_COLOR tints it and also sets the colour of the non-current day names.
		colorHighlight2TintBitmapPaint = new Paint();
		colorHighlight2TintBitmapPaint.setColor(resources.getColor(R.color.white));
		colorHighlight2TintBitmapPaint.setFilterBitmap(true);
		colorHighlight2TintBitmapPaint.setStyle(Paint.Style.STROKE);
		setStrokeThickness(colorHighlight2TintBitmapPaint, 10);

		// Semi-transparent (alpha 200) strokes used for the battery arcs in the WATCH slot; glow1
		// draws the watch arc and glow2 the phone arc when both batteries are shown.
		colorGlow1TintBitmapPaint = new Paint();
		colorGlow1TintBitmapPaint.setColor(resources.getColor(R.color.white));
		colorGlow1TintBitmapPaint.setStyle(Paint.Style.STROKE);
		colorGlow1TintBitmapPaint.setFilterBitmap(true);
		colorGlow1TintBitmapPaint.setAlpha(200);
		setStrokeThickness(colorGlow1TintBitmapPaint, 6);

		colorGlow2TintBitmapPaint = new Paint();
		colorGlow2TintBitmapPaint.setColor(resources.getColor(R.color.white));
		colorGlow2TintBitmapPaint.setStyle(Paint.Style.STROKE);
		colorGlow2TintBitmapPaint.setFilterBitmap(true);
		colorGlow2TintBitmapPaint.setAlpha(200);
		setStrokeThickness(colorGlow2TintBitmapPaint, 6);

		numbersBitmapPaint = new Paint();
		numbersBitmapPaint.setStyle(Paint.Style.FILL);
		numbersBitmapPaint.setColor(resources.getColor(R.color.white));
		numbersBitmapPaint.setFilterBitmap(true);

		// DST_IN keeps the already drawn face only where the mask bitmap has alpha, scaled by that
		// alpha; fully transparent mask pixels clear the face there.
		canvasMaskPaint = new Paint();
		canvasMaskPaint.setColor(Color.BLACK);
		canvasMaskPaint.setFilterBitmap(true);
		canvasMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

		shortcutPaint = new Paint();
		shortcutPaint.setFilterBitmap(true);

		// Saturation 0 turns third-party small images grey; drawComplications uses it instead of
		// shortcutPaint while drawAmbient is true.
		shortcutBWPaint = new Paint();
		shortcutBWPaint.setFilterBitmap(true);

		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		shortcutBWPaint.setColorFilter(new ColorMatrixColorFilter(cm));

		mHandCenterPaintBitmap = new Paint();
		mHandCenterPaintBitmap.setTextAlign(Paint.Align.CENTER);
		mHandCenterPaintBitmap.setFilterBitmap(true);

		complicationTextPaint = createTextPaint(resources.getColor(R.color.white));
		complicationTextPaint.setTextAlign(Paint.Align.CENTER);

		complicationLongTextPaint = createTextPaint(resources.getColor(R.color.white));
		complicationLongTextPaint.setTextAlign(Paint.Align.CENTER);

		// Two ranged-value arcs share one geometry: this grey paint draws the full 340° track, and
		// compRangedValue2Paint draws the filled part over it in the seconds colour set by
		// setupOptions(SECONDS_COLOR).
		compRangedValue1Paint = createTextPaint(resources.getColor(R.color.mediumgrey));
		compRangedValue1Paint.setStyle(Paint.Style.STROKE);
		compRangedValue1Paint.setStrokeCap(Paint.Cap.ROUND);
		compRangedValue1Paint.setAntiAlias(true);
		setStrokeThickness(compRangedValue1Paint, 4);

		compRangedValue2Paint = createTextPaint(resources.getColor(R.color.white));
		compRangedValue2Paint.setStyle(Paint.Style.STROKE);
		compRangedValue2Paint.setStrokeCap(Paint.Cap.ROUND);
		compRangedValue2Paint.setAntiAlias(true);
		setStrokeThickness(compRangedValue2Paint, 4);

		maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		maskPaint.setFilterBitmap(true);

		// Needs sharedPrefs from the top of this method; it only loads the colour values, which
		// scaleAllImages applies.
		setThemeColors();

		digitalCalendar = Calendar.getInstance();
		date = new Date();
		// The weather icon itself is loaded later by setWeather, which reads this key again.
		weatherCondition = pelteraData.getInt("weatherCondition", -1);
		currentTemp = "13°";
	}

	private Typeface DIGITAL_NORMAL_TYPEFACE;

	private Resources getResources() {
		return context.getResources();
	}

	/**
	 * Strokes are given for a 300-px face and scaled linearly: on a 400-px face a thickness of 6
	 * becomes 8 px. It uses screenSize from the constructor, so it already works during
	 * setupEverything.
	 */
	private void setStrokeThickness(Paint paint, float strokeThickness) {
		float thicknessScale = screenSize / 300f;
		paint.setStrokeWidth(strokeThickness * thicknessScale);
	}

	/**
	 * Loads each role's colour from its "...ColorPicker" preference, falling back to the resource
	 * colour; it only stores the values, and setThemeOptions applies them to paints.
	 */
	private void setThemeColors() {
		background1Color = sharedPrefs.getInt("background1ColorPicker", getResources().getColor(R.color.background1));
		background2Color = sharedPrefs.getInt("background2ColorPicker", getResources().getColor(R.color.background2));
		glow1Color = sharedPrefs.getInt("glow1ColorPicker", getResources().getColor(R.color.glow1));
		glow2Color = sharedPrefs.getInt("glow2ColorPicker", getResources().getColor(R.color.glow2));
		highlightColor = sharedPrefs.getInt("highlightColorPicker", getResources().getColor(R.color.highlight));
		highlight1Color = sharedPrefs.getInt("highlight1ColorPicker", getResources().getColor(R.color.highlight1));
		highlight2Color = sharedPrefs.getInt("highlight2ColorPicker", getResources().getColor(R.color.highlight2));
		numbersColor = sharedPrefs.getInt("numberColorPicker", getResources().getColor(R.color.numbers));
		secondsColor = sharedPrefs.getInt("secondsColorPicker", getResources().getColor(R.color.seconds));
		minutesColor = sharedPrefs.getInt("minutesColorPicker", getResources().getColor(R.color.minutes));
		hoursColor = sharedPrefs.getInt("hoursColorPicker", getResources().getColor(R.color.hours));
		textColor = sharedPrefs.getInt("textColorPicker", getResources().getColor(R.color.text));
		ambientColor = sharedPrefs.getInt("ambientColorPicker", getResources().getColor(R.color.ambient));
	}


	/**
	 * Applies one colour to the paints tied to a role. Most roles use a MULTIPLY filter, so white
	 * artwork takes the colour exactly while shaded pixels stay proportionally darker and
	 * transparent pixels stay transparent; for example a mid-grey pixel multiplied by pure red
	 * becomes dark red. A type with no branch changes nothing.
	 */
	public void setupOptions(int type, int color) {
		if (type == BACKGROUND1_COLOR) {
			background1ColorTintPaint.setColor(color);
			// Alpha 75 of 255 makes the background tint circle about 29% opaque.
			background1ColorTintPaint.setAlpha(75);
		} else if (type == BACKGROUND2_COLOR) {
			PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
			background2ColorTintPaint.setColorFilter(colorFilter);
		} else if (type == NUMBER_COLOR) {
			PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
			numbersBitmapPaint.setColorFilter(colorFilter);
		} else if (type == HANDS_COLOR) {
			PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
			clockHandTintBitmapPaint.setColorFilter(colorFilter);
		} else if (type == SECONDS_COLOR) {
			// The seconds colour also drives the ranged-value arc, the digital seconds text and
			// the current day's name in the date ring.
			PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
			colorSecondsTintBitmapPaint.setColorFilter(colorFilter);
			compRangedValue2Paint.setColor(color);
			digitalSecondsPaint.setColor(color);
			dayCurrentTextPaint.setColor(color);
		} else if (type == MINUTES_COLOR) {
			PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
			colorMinutesTintBitmapPaint.setColorFilter(colorFilter);
		} else if (type == HOURS_COLOR) {
			PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
			colorHoursTintBitmapPaint.setColorFilter(colorFilter);
		} else if (type == HIGHLIGHT1_COLOR) {
			PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
			colorHighlight1TintBitmapPaint.setColorFilter(colorFilter);
		} else if (type == HIGHLIGHT_COLOR) {
			PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
			colorHighlightTintBitmapPaint.setColorFilter(colorFilter);
		} else if (type == HIGHLIGHT2_COLOR) {
			PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
			colorHighlight2TintBitmapPaint.setColorFilter(colorFilter);
			dayTextPaint.setColor(color);
		} else if (type == GLOW1_COLOR) {
			// One filter object is shared by the watch battery arc and the seconds progress ring,
			// so both always show the same glow colour.
			PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
			colorGlow1TintBitmapPaint.setColorFilter(colorFilter);
			secondsOutterTintBitmapPaint.setColorFilter(colorFilter);
		} else if (type == GLOW2_COLOR) {
			PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
			colorGlow2TintBitmapPaint.setColorFilter(colorFilter);
		} else if (type == TEXT_COLOR) {
			digitalHourPaint.setColor(color);
			digitalMinutePaint.setColor(color);
			digitalAmPmPaint.setColor(color);
			digitalColonPaint.setColor(color);
			weatherTextPaint.setColor(color);
			stepTextPaint.setColor(color);
			watchBatteryTextPaint.setColor(color);
			phoneBatteryTextPaint.setColor(color);
			datePaint.setColor(color);
			complicationTextPaint.setColor(color);
			complicationLongTextPaint.setColor(color);

			PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);

			weatherBitmapPaint.setColorFilter(colorFilter);
			watchBitmapPaint.setColorFilter(colorFilter);
			phoneBitmapPaint.setColorFilter(colorFilter);

		} else if (type == AMBIENT_COLOR) {
			PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
			ambientColorTintPaint.setColorFilter(colorFilter);
			tickPaint.setColor(color);
			colorGlow1TintBitmapPaint.setColorFilter(colorFilter);
			colorGlow2TintBitmapPaint.setColorFilter(colorFilter);

			clockHandBitmapPaint.setColorFilter(colorFilter);
		}
	}

	public boolean isBrightColor(int color) {
		boolean rtnValue = true;

		if (android.R.color.transparent == color)
			return true;

		// Counting the perceptive luminance - human eye favors green color...
		int[] rgb = {Color.red(color), Color.green(color), Color.blue(color)};

		// Perceived brightness weights green most: sqrt(0.241 r² + 0.691 g² + 0.068 b²). Pure red
		// (255, 0, 0) gives about 125 and counts as dark; pure green gives about 212 and counts as
		// bright. The cut-off is 140.
		int brightness = (int) Math.sqrt(rgb[0] * rgb[0] * .241 + rgb[1]
				* rgb[1] * .691 + rgb[2] * rgb[2] * .068);

		// color is dark
		if (brightness < 140) {
			rtnValue = false;
		}

		return rtnValue;
	}

	/**
	 * Replaces the hand paint with a fresh white filtering paint, dropping the filter set by the
	 * AMBIENT_COLOR branch; callers run it before applying a non-outline palette so hands return
	 * to their own colours.
	 */
	private void resetHandsFilter() {
		clockHandBitmapPaint.reset();
		clockHandBitmapPaint = new Paint();
		clockHandBitmapPaint.setColor(Color.WHITE);
		clockHandBitmapPaint.setFilterBitmap(true);
	}

	/**
	 * Reloads the colours from preferences and reapplies each theme role. It leaves the ambient
	 * colour and the hand filter untouched, which is why setAmbientScreenColors calls
	 * resetHandsFilter before it.
	 */
	public void setThemeOptions() {
		setThemeColors();
		setupOptions(BACKGROUND1_COLOR, background1Color);
		setupOptions(BACKGROUND2_COLOR, background2Color);
		setupOptions(GLOW1_COLOR, glow1Color);
		setupOptions(GLOW2_COLOR, glow2Color);
		setupOptions(HIGHLIGHT_COLOR, highlightColor);
		setupOptions(HIGHLIGHT1_COLOR, highlight1Color);
		setupOptions(HIGHLIGHT2_COLOR, highlight2Color);
		setupOptions(NUMBER_COLOR, numbersColor);
		setupOptions(SECONDS_COLOR, secondsColor);
		setupOptions(MINUTES_COLOR, minutesColor);
		setupOptions(HOURS_COLOR, hoursColor);
		setupOptions(TEXT_COLOR, textColor);
	}

	/**
	 * Fixed grey palette for GRAYSCALE_MODE; the user's colour choices are ignored here.
	 */
	private void setThemeOptionsGrey() {
		setupOptions(BACKGROUND1_COLOR, Color.BLACK);
		setupOptions(BACKGROUND2_COLOR, getResources().getColor(R.color.background2));
		setupOptions(GLOW1_COLOR, getResources().getColor(R.color.light_grey));
		setupOptions(GLOW2_COLOR, getResources().getColor(R.color.mediumgrey));
		setupOptions(HIGHLIGHT_COLOR, Color.WHITE);
		setupOptions(HIGHLIGHT1_COLOR, getResources().getColor(R.color.highlight1));
		setupOptions(HIGHLIGHT2_COLOR, getResources().getColor(R.color.dark_grey));
		setupOptions(NUMBER_COLOR, Color.WHITE);
		setupOptions(SECONDS_COLOR, Color.LTGRAY);
		setupOptions(MINUTES_COLOR, getResources().getColor(R.color.minutes));
		setupOptions(HOURS_COLOR, getResources().getColor(R.color.hours));
		setupOptions(TEXT_COLOR, Color.WHITE);
	}

	/**
	 * Chooses the active palette. "inAmbientMode" and "isAlwaysAmbient" lead to the same choice by
	 * "screenMode": outline paints all text, seconds and hands in the ambient colour, grayscale
	 * uses the fixed grey palette, and any other mode uses the user theme, as does the non-ambient
	 * case. scaleAllImages calls it once, widget frames call it every onDraw, so elsewhere a mode
	 * change needs a call here before colours follow.
	 */
	public void setAmbientScreenColors() {
		if (sharedPrefs.getBoolean("inAmbientMode", false)) {
			if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {
				// setColor covers every text paint and icon first; the following calls add the
				// seconds arc and ring, the icon filters and the ambient-only paints in the same
				// colour.
				setColor(sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
				setupOptions(SECONDS_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
				setupOptions(TEXT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
				setupOptions(AMBIENT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
			} else if (sharedPrefs.getInt("screenMode", 0) == GRAYSCALE_MODE) {
				resetHandsFilter();
				setThemeOptionsGrey();
			} else {
				resetHandsFilter();
				setThemeOptions();
			}
		} else if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
			if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {
				setColor(sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
				setupOptions(SECONDS_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
				setupOptions(TEXT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
				setupOptions(AMBIENT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
			} else if (sharedPrefs.getInt("screenMode", 0) == GRAYSCALE_MODE) {
				resetHandsFilter();
				setThemeOptionsGrey();
			} else {
				resetHandsFilter();
				setThemeOptions();
			}
		} else {
			resetHandsFilter();
			setThemeOptions();
		}
	}

	/**
	 * Uses DIGITAL_NORMAL_TYPEFACE, so it is only valid after setupEverything has loaded the font.
	 */
	private Paint createTextPaint(int textColor) {
		return createTextPaint(textColor, DIGITAL_NORMAL_TYPEFACE);
	}

	/**
	 * Create and configure a new text paint object with the supplied text color and font weight.
	 */
	protected Paint createTextPaint(int textColor, Typeface typeface) {
		Paint paint = new Paint();
		paint.setColor(textColor);
		paint.setTypeface(typeface);
		paint.setAntiAlias(true);
		return paint;
	}

	/**
	 * Sizes are given for a 300-px face and scaled by resetTextPaint. digitalMinutePaint,
	 * digitalColonPaint and the complication paints are not sized here; the complication paints
	 * are resized right before each draw in drawComplications.
	 */
	public void setPaintTextSizes() {
		Resources resources = context.getResources();
		isRound = true;

		resetTextPaint(digitalHourPaint, 22);
		resetTextPaint(digitalAmPmPaint, 14);
		resetTextPaint(digitalSecondsPaint, 15);
		resetTextPaint(datePaint, 13);
		resetTextPaint(dayTextPaint, 11);
		resetTextPaint(dayCurrentTextPaint, 11);
		resetTextPaint(watchBatteryTextPaint, 12);
		resetTextPaint(phoneBatteryTextPaint, 12);
		resetTextPaint(weatherTextPaint, 20);
		resetTextPaint(stepTextPaint, 19);
	}

	/**
	 * Scales by screenWidth, which stays 0 until scaleAllImages sets it, so calling this earlier
	 * sets the text size to 0. Example: size 22 on a 450-px face gives 33 px.
	 */
	private synchronized void resetTextPaint(Paint paint, int fontSize) {
		paint.setTextSize(fontSize * (screenWidth / 300f));
	}

	/**
	 * Paints every text paint and every icon one flat colour, used for the outline ambient
	 * palette; unlike setupOptions(TEXT_COLOR) it also covers the seconds text and both day-name
	 * paints.
	 */
	public void setColor(int color) {

		digitalHourPaint.setColor(color);
		digitalColonPaint.setColor(color);
		digitalMinutePaint.setColor(color);
		digitalAmPmPaint.setColor(color);
		digitalSecondsPaint.setColor(color);
		datePaint.setColor(color);
		dayTextPaint.setColor(color);
		dayCurrentTextPaint.setColor(color);
		watchBatteryTextPaint.setColor(color);
		phoneBatteryTextPaint.setColor(color);
		weatherTextPaint.setColor(color);
		stepTextPaint.setColor(color);
		complicationTextPaint.setColor(color);
		complicationLongTextPaint.setColor(color);

		PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);

		watchBitmapPaint.setColorFilter(colorFilter);
		phoneBitmapPaint.setColorFilter(colorFilter);
		weatherBitmapPaint.setColorFilter(colorFilter);
	}

	/**
	 * Zero-pads to two digits, e.g. 7 becomes "07"; values of 100 or more keep all their digits.
	 */
	private String formatTwoDigitNumber(int hour) {
		return String.format("%02d", hour);
	}

	/**
	 * Calendar.AM_PM is 0 before noon and 1 after, so only 0 yields the AM string.
	 */
	private String getAmPmString(int amPm) {
		return amPm == 0 ? digital_mAmString : digital_mPmString;
	}

	/**
	 * Lays out and loads all artwork for screenSize: sets the centre, derives scale from the mask
	 * drawable, applies colours, records each slot's rectangle as screen fractions, then decodes
	 * and scales every drawable. drawClock is false for the whole run so onDraw does not touch
	 * half-built bitmaps. It must follow setupEverything because it reads sharedPrefs and the
	 * paints.
	 */
	public void scaleAllImages() {
		drawClock = false;
		// The face is square, so width and height are both screenSize; later fractions of
		// screenWidth and screenHeight are therefore interchangeable.
		screenHeight = screenWidth = screenSize;

		mCenterX = screenSize / 2f;
		mCenterY = screenSize / 2f;
		// scale must exist before any scaleImage call below, since each one multiplies by it.
		setImageScale(context.getResources(), R.drawable.watch_bg_mask);
		setThemeOptions();
		setAmbientScreenColors();

		compXCenterArray = new SparseArray<>(COMPLICATION_IDS.length);
		compYCenterArray = new SparseArray<>(COMPLICATION_IDS.length);
		compWidthArray = new SparseArray<>(COMPLICATION_IDS.length);
		compHeightArray = new SparseArray<>(COMPLICATION_IDS.length);
		rotationArray = new SparseArray<Float>(ROTATION_IDS.length);
		startRotationArray = new SparseArray<Boolean>(ROTATION_IDS.length);
		// All angles start at 0 so the seconds ring and hands have a value before the first
		// setRotation.
		for (int id : ROTATION_IDS) {
			rotationArray.put(id, 0f);
		}

		for (int id : ROTATION_IDS) {
			startRotationArray.put(id, true);
		}

		// Centers
		compXCenterArray.put(COMPLICATION_DIGITAL, screenWidth * 0.6964018f);
		// Example for a 400-px face: the digital slot centres at (278.6, 200), the date at (124,
		// 200), the watch slot at (200, 129.2) and the step slot at (200, 267.8).
		compXCenterArray.put(COMPLICATION_DATE, screenWidth * 0.31f);
		compXCenterArray.put(COMPLICATION_WATCH, screenWidth * 0.50f);
		compXCenterArray.put(COMPLICATION_STEP, screenWidth * 0.50f);

		compYCenterArray.put(COMPLICATION_DIGITAL, screenHeight * 0.50f);
		compYCenterArray.put(COMPLICATION_DATE, screenHeight * 0.50f);
		compYCenterArray.put(COMPLICATION_WATCH, screenHeight * 0.32308847f);
		compYCenterArray.put(COMPLICATION_STEP, screenHeight * 0.6694153f);

		// Width
		compWidthArray.put(COMPLICATION_DIGITAL, screenWidth * 0.16416791f);
		// Widths bound text fitting and set the ranged arc radius (45% of the width); on a 400-px
		// face the digital slot is 65.7 px wide and the watch and step slots 77.1 px.
		compWidthArray.put(COMPLICATION_DATE, screenWidth * 0.07496252f);
		compWidthArray.put(COMPLICATION_WATCH, screenWidth * 0.19265367f);
		compWidthArray.put(COMPLICATION_STEP, screenWidth * 0.19265367f);

		// Height
		compHeightArray.put(COMPLICATION_DIGITAL, screenHeight * 0.06746627f);
		// Heights size the third-party icons; on a 400-px face the watch slot is 33.3 px high, so
		// the watch and phone icons below are fitted into 14.6 px.
		compHeightArray.put(COMPLICATION_DATE, screenHeight * 0.038230885f);
		compHeightArray.put(COMPLICATION_WATCH, screenHeight * 0.0832084f);
		compHeightArray.put(COMPLICATION_STEP, screenHeight * 0.0832084f);


		// With shrink false every drawable is resized by scale whatever its size; the screenWidth
		// argument is not used on that path.
		background1Bitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_background1), screenWidth, false);
		background2Bitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_background2), screenWidth, false);
		background3Bitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_background3), screenWidth, false);
		chromeBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_chrome), screenWidth, false);
		largeMarkerBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_large_markers), screenWidth, false);
		numbersBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_numbers), screenWidth, false);
		numbersSmallBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_numbers_small), screenWidth, false);
		markersBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_markers), screenWidth, false);
		markersBoldBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_markers_bold), screenWidth, false);
		markersShadowsBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_markers_shadows), screenWidth, false);
		plateBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_plate_comp), screenWidth, false);
		plateTopBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_plate_comp_top), screenWidth, false);
		digitalPlateBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_plate_digital), screenWidth, false);
		digitalPlateTopBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_plate_digital_top), screenWidth, false);
		datePlateBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_plate_date), screenWidth, false);
		datePlateBottomBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_plate_date_bottom), screenWidth, false);
		datePlateAmbientBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_plate_date_ambient), screenWidth, false);
		batteryPlateBottomBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_plate_battery_bottom), screenWidth, false);
		batteryPlateTopBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_plate_battery_top), screenWidth, false);
		batteryPlateBothBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_plate_battery_both), screenWidth, false);
		batteryPlateSingleBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_plate_battery_single), screenWidth, false);

		hourHandBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_hand_hour), screenWidth, false);
		hourHandAmbientBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_hand_hour_ambient), screenWidth, false);
		hourHandShadowBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_hand_hour_shadow), screenWidth, false);
		minuteHandBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_hand_minute), screenWidth, false);
		minuteHandAmbientBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_hand_minute_ambient), screenWidth, false);
		minuteHandShadowBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_hand_minute_shadow), screenWidth, false);
		secondHandBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_hand_second), screenWidth, false);
		secondHandShadowBitmap = scaleImage(BitmapFactory.decodeResource(getResources(), R.drawable.watch_hand_second_shadow), screenWidth, false);

		// The device frame image is loaded here only in widget mode; widget frames reload it on
		// every onDraw as well.
		if (isWidget) {
			setupWidgetImage(sharedPrefs.getInt("widgetImage", 0));
		}
		// Icons are fitted into 44% of the watch slot's height so a percentage can sit beside
		// them; scaleBitmap keeps their aspect ratio.
		watchIconBitmap = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.watch_ic_watch), compHeightArray.get(COMPLICATION_WATCH) * 0.44f, true);
		phoneIconBitmap = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.watch_ic_phone), compHeightArray.get(COMPLICATION_WATCH) * 0.44f, true);
		stepCounterBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_ic_step_counter), screenWidth, false);
		setWeather();

		canvasMaskBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_mask), screenWidth, false);
		// Shadow offsets scale with the artwork, so the shadow distance looks the same relative to
		// the hands on every screen size.
		hourShadowX = scale * 10f;
		hourShadowY = scale * 10f;
		minuteShadowX = scale * 15f;
		minuteShadowY = scale * 15f;
		secondShadowX = scale * 20f;
		secondShadowY = scale * 20f;

		drawClock = true;
	}

	/**
	 * Decodes the mask drawable only to read its width, then recycles it. Example: a 454-px screen
	 * and an 800-px mask give scale 0.5675. The decode briefly lives in background1Bitmap, which
	 * scaleAllImages reassigns right afterwards.
	 */
	private void setImageScale(Resources res, int resID) {
		Log.d(TAG, "setImageScale()");
		background1Bitmap = BitmapFactory.decodeResource(res, resID);
		scale = (float) screenWidth / background1Bitmap.getWidth();
		recycleBitmap(background1Bitmap);
	}

	/**
	 * With shrink false it always returns a new bitmap resized by scale. With shrink true it
	 * resizes only when the bitmap is wider than height + 1 and otherwise returns the same
	 * instance; height is only compared, never used as a target size.
	 */
	private Bitmap scaleImage(Bitmap bitmapImage, int height, boolean shrink) {
		if (shrink) {
			if (bitmapImage.getWidth() > height + 1) {
				return Bitmap.createScaledBitmap(bitmapImage, (int) (bitmapImage.getWidth() * scale), (int) (bitmapImage.getHeight() * scale), true);
			} else {
				return bitmapImage;
			}
		} else {
			return Bitmap.createScaledBitmap(bitmapImage, (int) (bitmapImage.getWidth() * scale), (int) (bitmapImage.getHeight() * scale), true);
		}

	}

	/**
	 * Rebuilds for live-wallpaper use: after recycling, it runs createWatchWidget in widget mode
	 * so the frame image is loaded and a frame drawn, then leaves widget mode and marks live
	 * wallpaper so onDraw stops updating the ImageView. Clearing tempSteps forces the step text to
	 * be refitted.
	 */
	public void resetEverything() {
		// Recycle Bitmaps
		recycleAllBitmaps();
		setWidget(true);
		createWatchWidget();

		setWidget(false);
		setLiveWallpaper(true);
		tempSteps = "";
	}

	/**
	 * Draws the latest palletBitmap and the device frame onto a wallpaper canvas, both centred on
	 * one point. Horizontally, "wallpaperSize" 0 follows offsetIncrement, otherwise the canvas
	 * centre. Vertically, "wallpaperPlacement" 2 (the default) puts the frame's top 2.5% below the
	 * canvas top, 3 centres it at 66% of the height, and any other value leaves 14% of the height
	 * below its bottom. Example: a 2000-px canvas and a 900-px frame at placement 2 centre at 50 +
	 * 450 = 500.
	 */
	public void setLiveWallpaper(Canvas canvas, float offsetIncrement) {
		float offsetX = 0;
		float offsetY = 0;
		if (canvas != null) {
			try {
				if (sharedPrefs.getInt("wallpaperSize", 1) == 0) {
					offsetX = offsetIncrement;
				} else {
					offsetX = canvas.getWidth() / 2;
				}

				if (sharedPrefs.getInt("wallpaperPlacement", 2) == 2) {
					offsetY = offsetY + (canvas.getHeight() * 0.025f) + (emptyWatch.getHeight() / 2);
				} else if (sharedPrefs.getInt("wallpaperPlacement", 2) == 3) {
					offsetY = canvas.getHeight() * 0.66f - (emptyWatch.getHeight() / 2);
				} else {
					offsetY = canvas.getHeight() - (canvas.getHeight() * 0.14f) - (emptyWatch.getHeight() / 2);
				}
				canvas.drawBitmap(palletBitmap, offsetX - (palletBitmap.getWidth() / 2), offsetY - (palletBitmap.getHeight() / 2), backgroundBitmapPaint);
				canvas.drawBitmap(emptyWatch, offsetX - (emptyWatch.getWidth() / 2), offsetY - (emptyWatch.getHeight() / 2), backgroundBitmapPaint);

			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				recycleAllBitmaps();
				setWidget(true);
				createWatchWidget();

				setWidget(false);
				setLiveWallpaper(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fits the composed widget image to the display: if the smaller display side is wider than the
	 * bitmap it is returned unchanged, so it never grows; otherwise it becomes a square of that
	 * side. Example: a 1080×1920 display and a 1512-px bitmap give 1080×1080. A failed resize
	 * returns null.
	 */
	public Bitmap getWidgetBitmap() {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		int width = size.x;
		int height = size.y;

		int imageWidth = widgetBitmap.getWidth();

		if (smaller(width, height) > imageWidth) {
			return widgetBitmap;
		} else {
			try {
				return Bitmap.createScaledBitmap(widgetBitmap, smaller(width, height), smaller(width, height), true);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
	}

	/**
	 * Picks one of eight frame drawables by index 0 to 7, each sized from 1.48 × screenSize by
	 * Utils.getBitmapFromResource. Any other index leaves emptyWatch unchanged, which is null if
	 * no frame was loaded before.
	 */
	public void setupWidgetImage(int widgetImage) {
		switch (widgetImage) {
			case 0:
				emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_huawei, screenSize * 1.48f);
				break;
			case 1:
				emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_diesel, screenSize * 1.48f);
				break;
			case 2:
				emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_armani_2, screenSize * 1.48f);
				break;
			case 3:
				emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_armani_1, screenSize * 1.48f);
				break;
			case 4:
				emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_grayson, screenSize * 1.48f);
				break;
			case 5:
				emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_sophie, screenSize * 1.48f);
				break;
			case 6:
				emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_mavado, screenSize * 1.48f);
				break;
			case 7:
				emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_huawei_2, screenSize * 1.48f);
				break;
		}
	}

	/**
	 * Resizes to an exact width and height, ignoring aspect ratio; returns null when the resize
	 * fails.
	 */
	private Bitmap resizeBitmap(Bitmap scaleImage, int width, int height) {
		try {
			return Bitmap.createScaledBitmap(scaleImage, width, height, true);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private void drawTicks(Canvas canvas) {
		float innerTickRadius;
		// Tick length depends on the canvas size and widget mode
		if (screenSize == 600) {
			// For a 600-px face the ticks run from radius 280 to 300. Otherwise widget ticks are
			// 40 px long and other ticks 10 px, all ending at the rim, radius mCenterX.
			innerTickRadius = mCenterX - 20;
		} else if (isWidget) {
			innerTickRadius = mCenterX - 40;
		} else {
			innerTickRadius = mCenterX - 10;
		}
		float outerTickRadius = mCenterX;
		for (int tickIndex = 0; tickIndex < 12; tickIndex++) {
			// Angle 0 is 12 o'clock: sin gives x and -cos gives y because screen y grows downward.
			// Index 3 gives (r, 0), the 3 o'clock tick; index 6 gives (0, r), the 6 o'clock tick.
			float tickRot = (float) (tickIndex * Math.PI * 2 / 12);
			float innerX = (float) Math.sin(tickRot) * innerTickRadius;
			float innerY = (float) -Math.cos(tickRot) * innerTickRadius;
			float outerX = (float) Math.sin(tickRot) * outerTickRadius;
			float outerY = (float) -Math.cos(tickRot) * outerTickRadius;
			canvas.drawLine(mCenterX + innerX, mCenterY + innerY,
					mCenterX + outerX, mCenterY + outerY, tickPaint);
		}
	}

	/**
	 * Draws one frame. Widget mode first refreshes weather, frame image, palette and time zones.
	 * When the artwork is ready it updates the time, then draws background, complications and
	 * hands in that order, because drawBackground sets drawAmbient for the later passes. The mask
	 * is always applied last, and the result goes to the ImageView or, for widgets, into a new
	 * widgetBitmap with the frame on top.
	 */
	public void onDraw() {
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "onDraw");
		}

		if (isWidget) {
			setWeather();
			setupWidgetImage(sharedPrefs.getInt("widgetImage", 0));
			setAmbientScreenColors();
			setTimeZones();
		}


		if (drawClock) {
			setTime();

			if (isWatchfaceReady) {
				drawBackground(canvas);

				// Complications are skipped only while "inAmbientMode" is on and
				// "isDrawCompsSwitch" is off.
				if (drawComps()) {
					drawDigital(canvas);
				}
				drawAnalog(canvas);
			}

		} else {
			// While scaleAllImages or setWeather is running, the frame is only a full-size circle
			// in backgroundPaint's colour.
			canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2, backgroundPaint);
		}
		// A failure here, such as the mask not being loaded yet, is logged and the unmasked frame
		// is kept.
		try {
			canvas.drawBitmap(canvasMaskBitmap, 0, 0, canvasMaskPaint);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (isWidget) {
			// The widget canvas is 1.4 × screenSize square with the face centred, e.g. 420 px for
			// a 300-px face with the face starting 60 px in; the frame image is then drawn centred
			// over it.
			widgetBitmap = Bitmap.createBitmap((int) (screenSize * 1.4), (int) (screenSize * 1.4), Bitmap.Config.ARGB_8888);
			tempCanvas = new Canvas(widgetBitmap);
			tempCanvas.drawBitmap(palletBitmap, (tempCanvas.getWidth() / 2) - (palletBitmap.getWidth() / 2), (tempCanvas.getHeight() / 2) - (palletBitmap.getHeight() / 2), backgroundBitmapPaint);
			tempCanvas.drawBitmap(emptyWatch, (tempCanvas.getWidth() / 2) - (emptyWatch.getWidth() / 2), (tempCanvas.getHeight() / 2) - (emptyWatch.getHeight() / 2), backgroundBitmapPaint);
		} else {
			// A live wallpaper reads palletBitmap through setLiveWallpaper(Canvas, float) instead
			// of the ImageView.
			if (!isLiveWallpaper && imageView != null) {
				imageView.setImageBitmap(palletBitmap);
			}
		}
	}

	/**
	 * Sets drawAmbient to true only in OUTLINE_MODE while "inAmbientMode" or "isAlwaysAmbient" is
	 * on; complication drawing later in the same frame depends on this value.
	 */
	private void drawBackground(Canvas canvas) {
		if (sharedPrefs.getBoolean("inAmbientMode", false)) {
			if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {
				drawAmbient = true;
				backgroundAmbient(canvas);
			} else {
				drawAmbient = false;
				backgroundNonAmbient(canvas);
			}
		} else if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
			if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {
				drawAmbient = true;
				backgroundAmbient(canvas);
			} else {
				drawAmbient = false;
				backgroundNonAmbient(canvas);
			}
		} else {
			drawAmbient = false;
			backgroundNonAmbient(canvas);
		}
	}

	/**
	 * Outline background: a full black disc, two ambient-coloured rings at 37.7% and 26.1% of the
	 * width (radii 150.8 and 104.3 px on a 400-px face), and the twelve ticks.
	 */
	private void backgroundAmbient(Canvas canvas) {
		canvas.drawCircle(mCenterX, mCenterY, canvas.getWidth() / 2, backgroundPaint);
		canvas.drawCircle(mCenterX, mCenterY, canvas.getWidth() * 0.37706146f, ambientColorTintPaint);
		canvas.drawCircle(mCenterX, mCenterY, canvas.getWidth() * 0.26086956f, ambientColorTintPaint);
		drawTicks(canvas);
	}

	/**
	 * Layers the artwork bottom to top: background1 with its optional tint, background2, the
	 * seconds ring, background3, the highlight ring, chrome, markers, small numbers, marker
	 * shadows, large markers and finally the numbers. Each bitmap is centred on the face, so
	 * reordering these lines changes what covers what.
	 */
	private void backgroundNonAmbient(Canvas canvas) {
		canvas.drawBitmap(background1Bitmap, mCenterX - (background1Bitmap.getWidth() / 2), mCenterY - (background1Bitmap.getHeight() / 2), backgroundBitmapPaint);
		if (sharedPrefs.getBoolean("isBackgroundSwitch", false)) {
			canvas.drawCircle(mCenterX, mCenterY, background1Bitmap.getWidth() / 2, background1ColorTintPaint);
		}
		canvas.drawBitmap(background2Bitmap, mCenterX - (background2Bitmap.getWidth() / 2), mCenterY - (background2Bitmap.getHeight() / 2), backgroundBitmapPaint);
		// Seconds progress ring, only when interactive and not a widget. It starts at 270° (12
		// o'clock) and sweeps clockwise by the second hand's angle, e.g. 90° at 15 s. The angle
		// comes from rotationArray, which drawAnalog updates later in onDraw, so it is the value
		// from the previous frame; background3 is drawn over the ring.
		if (!sharedPrefs.getBoolean("inAmbientMode", false) & !isWidget && !sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
			RectF secondRectangle = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
			canvas.drawArc(secondRectangle, 270f, rotationArray.get(ROTATION_SECOND), false, secondsOutterTintBitmapPaint);

		}
		canvas.drawBitmap(background3Bitmap, mCenterX - (background3Bitmap.getWidth() / 2), mCenterY - (background3Bitmap.getHeight() / 2), backgroundBitmapPaint);
		// Highlight ring at 42.5% of the width, a 170-px radius on a 400-px face.
		canvas.drawCircle(mCenterX, mCenterY, (screenWidth * 0.42503747f), colorHighlight2TintBitmapPaint);
		canvas.drawBitmap(chromeBitmap, mCenterX - (chromeBitmap.getWidth() / 2), mCenterY - (chromeBitmap.getHeight() / 2), background2ColorTintPaint);
		canvas.drawBitmap(markersBitmap, mCenterX - (markersBitmap.getWidth() / 2), mCenterY - (markersBitmap.getHeight() / 2), colorHighlightTintBitmapPaint);
		canvas.drawBitmap(markersBoldBitmap, mCenterX - (markersBoldBitmap.getWidth() / 2), mCenterY - (markersBoldBitmap.getHeight() / 2), colorSecondsTintBitmapPaint);
		canvas.drawBitmap(numbersSmallBitmap, mCenterX - (numbersSmallBitmap.getWidth() / 2), mCenterY - (numbersSmallBitmap.getHeight() / 2), colorHighlightTintBitmapPaint);
		canvas.drawBitmap(markersShadowsBitmap, mCenterX - (markersShadowsBitmap.getWidth() / 2), mCenterY - (markersShadowsBitmap.getHeight() / 2), backgroundBitmapPaint);
		canvas.drawBitmap(largeMarkerBitmap, mCenterX - (largeMarkerBitmap.getWidth() / 2), mCenterY - (largeMarkerBitmap.getHeight() / 2), backgroundBitmapPaint);
		drawNumbers(canvas);
	}

	/**
	 * Loads a third-party icon PNG from the app's "icons" data folder. The name joins the part of
	 * SHARED_PREF_NAME before its first underscore with the slot name, e.g.
	 * ChronoFlat_COMPLICATION_DATE_icon.png. A file that cannot be decoded gives null; an id with
	 * no case leaves the file null, and the exception that follows is caught, so null is returned
	 * too.
	 */
	private Bitmap getIcon(int id) {
		String appDataPath = Environment.getDataDirectory() + "/data/" + context.getPackageName() + "/icons/";
		String[] strings = SHARED_PREF_NAME.split("_");
		File appIconFile = null;
		Bitmap bitmap = null;

		switch (id) {
			case COMPLICATION_DIGITAL:
				appIconFile = new File(appDataPath + "/" + strings[0] + "_COMPLICATION_DIGITAL_icon.png");
				break;
			case COMPLICATION_DATE:
				appIconFile = new File(appDataPath + "/" + strings[0] + "_COMPLICATION_DATE_icon.png");
				break;
			case COMPLICATION_WATCH:
				appIconFile = new File(appDataPath + "/" + strings[0] + "_COMPLICATION_WATCH_icon.png");
				break;
			case COMPLICATION_PHONE:
				appIconFile = new File(appDataPath + "/" + strings[0] + "_COMPLICATION_PHONE_icon.png");
				break;
			case COMPLICATION_WEATHER:
				appIconFile = new File(appDataPath + "/" + strings[0] + "_COMPLICATION_WEATHER_icon.png");
				break;
			case COMPLICATION_STEP:
				appIconFile = new File(appDataPath + "/" + strings[0] + "_COMPLICATION_STEP_icon.png");
				break;
		}

		try {
			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
			bitmap = BitmapFactory.decodeFile(appIconFile.getAbsolutePath(), bmOptions);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	/**
	 * Fits a bitmap inside a size × size square keeping its aspect ratio, using the smaller of the
	 * two ratios. Example: 100×50 with size 44 gives ratio 0.44 and a 44×22 result. A null or
	 * failing bitmap is returned as given.
	 */
	public Bitmap scaleBitmap(Bitmap bitmap, float size, boolean filter) {
		try {
			float ratio = Math.min(size / bitmap.getWidth(), size / bitmap.getHeight());
			int width = Math.round(bitmap.getWidth() * ratio);
			int height = Math.round(bitmap.getHeight() * ratio);
			return Bitmap.createScaledBitmap(bitmap, width, height, filter);
		} catch (NullPointerException e) {
			e.printStackTrace();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return bitmap;
		}
	}

	/**
	 * Returns a window of at most charAmount characters starting at charCounter; shorter strings
	 * come back whole. Example: "HELLOWORLD" with counter 2 and amount 4 gives "LLOW"; with
	 * counter 8 the window is cut at the end, giving "LD".
	 */
	private String getTickerText(String data, int charCounter, int charAmount) {
		if (data.length() > charAmount) {
			try {
				int stringLength = data.length();
				if (charCounter + charAmount < data.length()) {
					stringLength = charCounter + charAmount;
				}
				data = data.substring(charCounter, stringLength);
			} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			} catch (StringIndexOutOfBoundsException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return data;
	}

	/**
	 * Method 0 advances the start index by one and wraps to 0 at the last character: for a
	 * 5-character string, 3 becomes 4 and 4 becomes 0. Any other method returns the counter
	 * unchanged.
	 */
	private int setStartCharacter(String string, int counter, int method) {
		if (method == 0) {
			int charCount = 0;
			if (counter < string.length() - 1) {
				charCount = counter + 1;
			}
			return charCount;
		} else {
			return counter;
		}
	}

	/**
	 * Shrinks the paint's text size in 1-px steps until the text fits; it never enlarges it.
	 * Callers ignore the return value and rely on the paint being changed, so fitting several
	 * lines one after another leaves a size that fits all of them. Example: 18-px text measuring
	 * 80 px in a 70-px slot drops to 15 px if its width grows in proportion to size.
	 */
	private float resizePaintTextSize(String text, float allowedSize, Paint textPaint) {
		// Update the paint
		float currentTextSize = textPaint.getTextSize();
		boolean foundHighestFitTextSize = false;
		while (!foundHighestFitTextSize) {
			float textWidth = textPaint.measureText(text);
			if (textWidth > allowedSize) {
				currentTextSize = currentTextSize - 1;
				textPaint.setTextSize(currentTextSize);
			} else {
				foundHighestFitTextSize = true;
			}
		}
		return currentTextSize;
	}

	/**
	 * Draws a slot's backing. In outline mode it is a black disc (a default Paint fills opaque
	 * black) of 45% of the plate width with an ambient-coloured ring on top; the date slot uses
	 * its own ambient bitmap instead. Otherwise a base plate is drawn with a top layer tinted by
	 * background2ColorTintPaint. The WATCH and STEP slots share plate bitmaps.
	 */
	private void drawCompBackground(int id, Canvas canvas) {
		switch (id) {
			case COMPLICATION_DIGITAL:
				if (drawAmbient) {
					canvas.drawCircle(compXCenterArray.get(id), compYCenterArray.get(id), digitalPlateBitmap.getWidth() * 0.45f, new Paint());
					canvas.drawCircle(compXCenterArray.get(id), compYCenterArray.get(id), digitalPlateBitmap.getWidth() * 0.45f, ambientColorTintPaint);
				} else {
					canvas.drawBitmap(digitalPlateBitmap, compXCenterArray.get(id) - digitalPlateBitmap.getWidth() / 2, compYCenterArray.get(id) - digitalPlateBitmap.getHeight() / 2, backgroundBitmapPaint);
					canvas.drawBitmap(digitalPlateTopBitmap, compXCenterArray.get(id) - digitalPlateTopBitmap.getWidth() / 2, compYCenterArray.get(id) - digitalPlateTopBitmap.getHeight() / 2, background2ColorTintPaint);
				}
				break;
			case COMPLICATION_DATE:
				if (drawAmbient) {
					canvas.drawBitmap(datePlateAmbientBitmap, compXCenterArray.get(id) - datePlateAmbientBitmap.getWidth() / 2, compYCenterArray.get(id) - datePlateAmbientBitmap.getHeight() / 2, ambientColorTintPaint);
				} else {
					canvas.drawBitmap(datePlateBottomBitmap, compXCenterArray.get(id) - datePlateBottomBitmap.getWidth() / 2, compYCenterArray.get(id) - datePlateBottomBitmap.getHeight() / 2, backgroundBitmapPaint);
					canvas.drawBitmap(datePlateBitmap, compXCenterArray.get(id) - datePlateBitmap.getWidth() / 2, compYCenterArray.get(id) - datePlateBitmap.getHeight() / 2, background2ColorTintPaint);
				}
				break;
			case COMPLICATION_WATCH:
				if (drawAmbient) {
					canvas.drawCircle(compXCenterArray.get(id), compYCenterArray.get(id), plateBitmap.getWidth() * 0.45f, new Paint());
					canvas.drawCircle(compXCenterArray.get(id), compYCenterArray.get(id), plateBitmap.getWidth() * 0.45f, ambientColorTintPaint);
				} else {
					canvas.drawBitmap(plateBitmap, compXCenterArray.get(id) - plateBitmap.getWidth() / 2, compYCenterArray.get(id) - plateBitmap.getHeight() / 2, backgroundBitmapPaint);
					canvas.drawBitmap(plateTopBitmap, compXCenterArray.get(id) - plateTopBitmap.getWidth() / 2, compYCenterArray.get(id) - plateTopBitmap.getHeight() / 2, background2ColorTintPaint);
				}
				break;
			case COMPLICATION_STEP:
				if (drawAmbient) {
					canvas.drawCircle(compXCenterArray.get(id), compYCenterArray.get(id), plateBitmap.getWidth() * 0.45f, new Paint());
					canvas.drawCircle(compXCenterArray.get(id), compYCenterArray.get(id), plateBitmap.getWidth() * 0.45f, ambientColorTintPaint);
				} else {
					canvas.drawBitmap(plateBitmap, compXCenterArray.get(id) - plateBitmap.getWidth() / 2, compYCenterArray.get(id) - plateBitmap.getHeight() / 2, backgroundBitmapPaint);
					canvas.drawBitmap(plateTopBitmap, compXCenterArray.get(id) - plateTopBitmap.getWidth() / 2, compYCenterArray.get(id) - plateTopBitmap.getHeight() / 2, background2ColorTintPaint);
				}
				break;
		}

	}

	/**
	 * Draws one slot either from built-in data (time, date ring, batteries, weather and steps) or,
	 * when the slot's "isThirdParty..." switch is on, from a record stored under
	 * "COMPLICATION_..._DATA". Record fields are split on underscores and the first matching
	 * layout wins: icon, small image, long text, ranged value, then plain text.
	 */
	private void drawComplications(int id, Canvas canvas) {
		float compWidth = compWidthArray.get(id);
		float compHeight = compHeightArray.get(id);
		float compXCenter = compXCenterArray.get(id);
		float compYCenter = compYCenterArray.get(id);
		// Third party data: hasIcon_mainText_secondText_value_min_max_isLongText
		String leftText = "";
		// -1 means "no value": a currentValue of -1 skips the ranged-arc layout, and empty texts
		// skip the text layouts, so an empty record draws nothing at all.
		String rightText = "";
		float maxValue = -1f;
		float minValue = -1f;
		float currentValue = -1f;
		boolean hasDrawableIcon = false;
		Bitmap iconBitmap = null;
		boolean isLongText;

		switch (id) {
			case COMPLICATION_DIGITAL:
				if (!sharedPrefs.getBoolean("isThirdPartyCompDigital", false)) {
					if (sharedPrefs.getBoolean("isDigitalSwitch", true)) {
						drawCompBackground(id, canvas);

						// The clock is read once and the same instant goes into both the calendar
						// and the date, so hours, minutes and seconds never straddle a tick.
						long now = System.currentTimeMillis();
						digitalCalendar.setTimeInMillis(now);
						date.setTime(now);
						boolean is24Hour = sharedPrefs.getBoolean("isArmyTimeSwitch", false);

						String seconds = formatTwoDigitNumber(digitalCalendar.get(Calendar.SECOND));

						// Hours string
						String hoursString = "";
						if (is24Hour) {
							hoursString = formatTwoDigitNumber(digitalCalendar.get(Calendar.HOUR_OF_DAY));
						} else {
							// Calendar.HOUR runs 0 to 11 and 0 is shown as 12: 00:30 reads "12:30
							// AM" and 13:05 reads "1:05 PM". The 24-hour path pads, e.g. "09".
							int hour = digitalCalendar.get(Calendar.HOUR);
							hoursString = String.valueOf((hour == 0) ? 12 : hour);
						}

						// Draw hours and minutes.
						canvas.drawText(hoursString + ":" + formatTwoDigitNumber(digitalCalendar.get(Calendar.MINUTE)), compXCenter, compYCenter + (digitalHourPaint.getTextSize() * 0.35f), digitalHourPaint);
						// Baselines are offset by fractions of each paint's text size: time 0.35
						// below centre so the digits sit centred, seconds 0.8 above, AM/PM 1.7
						// below.
						if (!sharedPrefs.getBoolean("inAmbientMode", false) & !isWidget) {
							// Draw seconds if non ambient mode.
							canvas.drawText(seconds, compXCenter, compYCenter - (digitalSecondsPaint.getTextSize() * 0.8f), digitalSecondsPaint);
						}
						if (!sharedPrefs.getBoolean("isArmyTimeSwitch", false)) {
							// AM/PM indicator for 12 hour time
							String amPmString = getAmPmString(digitalCalendar.get(Calendar.AM_PM));
							canvas.drawText(amPmString, compXCenter, compYCenter + (digitalAmPmPaint.getTextSize() * 1.7f), digitalAmPmPaint);
						}
					}
				} else {
					// Fewer than seven fields resets everything to empty, so the slot stays blank.
					// Text containing an underscore shifts all later fields by one.
					String complicationString = sharedPrefs.getString("COMPLICATION_DIGITAL_DATA", "");

					if (complicationString.split("_").length >= 7) {
						// Boolean.parseBoolean is true only for "true" in any letter case; any
						// other text counts as false.
						hasDrawableIcon = Boolean.parseBoolean(complicationString.split("_")[0]);
						isLongText = Boolean.parseBoolean(complicationString.split("_")[6]);
						leftText = complicationString.split("_")[1];
						rightText = complicationString.split("_")[2];
						currentValue = Float.parseFloat(complicationString.split("_")[3]);
						minValue = Float.parseFloat(complicationString.split("_")[4]);
						maxValue = Float.parseFloat(complicationString.split("_")[5]);

						// A min of -1 means "no range" and leaves max and value untouched.
						// Otherwise max becomes the span max - min and value becomes value - min.
						// For example, min -10, max 30 gives 40; min 5, max 25 gives 20.
						if (minValue != -1.0f) {
							if (minValue < 0) {
								maxValue += minValue * -1.0f;
							} else {
								maxValue -= minValue;
							}
							currentValue -= minValue;

							// Adding a negative value to its own negation gives 0, so a value
							// below the minimum draws an empty arc.
							if (currentValue < 0)
								currentValue += currentValue * -1.0f;

						}
					} else {
						hasDrawableIcon = false;
						leftText = "";
						rightText = "";
						currentValue = -1.0f;
						maxValue = -1.0f;
						isLongText = false;
					}

					// The icon is decoded from its file on every frame the slot is drawn.
					if (hasDrawableIcon) {
						iconBitmap = getIcon(id);
					}

					// The order of these branches sets priority: a record that is both long text
					// and ranged is drawn as long text, and icon layouts are chosen only when the
					// icon file decoded.
					if (leftText.equals("TYPE-ICON") && iconBitmap != null) {
						drawCompBackground(id, canvas);

						if (iconBitmap != null) {
							// Icon-only records are fitted into 1.75 × the slot height, on a
							// 400-px face about 47 px for the digital slot.
							iconBitmap = scaleBitmap(iconBitmap, compHeight * 1.75f, true);
							canvas.drawBitmap(iconBitmap, compXCenter - (iconBitmap.getWidth() / 2), compYCenter - (iconBitmap.getHeight() / 2), weatherBitmapPaint);
						}

					} else if (leftText.equals("TYPE-SMALL-IMAGE") && iconBitmap != null) {
						drawCompBackground(id, canvas);

						if (iconBitmap != null) {
							// Small images fit 20% of the width; rightText "1" keeps that full
							// size, anything else uses 75% of it.
							float expectedSizeFull = screenWidth * 0.20014992f;
							Bitmap bitmap;
							if (rightText.equals("1")) {
								bitmap = scaleBitmap(iconBitmap, expectedSizeFull, true);
							} else {
								bitmap = scaleBitmap(iconBitmap, expectedSizeFull * 0.75f, true);
							}
							// In outline ambient the greyscale paint drops all colour from the
							// image.
							if (drawAmbient) {
								canvas.drawBitmap(bitmap, compXCenter - (bitmap.getWidth() / 2), compYCenter - (bitmap.getHeight() / 2), shortcutBWPaint);
							} else {
								canvas.drawBitmap(bitmap, compXCenter - (bitmap.getWidth() / 2), compYCenter - (bitmap.getHeight() / 2), shortcutPaint);
							}
						}
					} else if (isLongText) {
						drawCompBackground(id, canvas);

						if (leftText.length() >= 1) {
							// Splits the text into up to three rows of about nine characters; see
							// setLongText for how rows are filled.
							ArrayList<String> stringArray = setLongText(leftText, 9);
							// A factor of 1.2 lets long text run 20% wider than the slot's nominal
							// width.
							float widthOffset = 1.2f;

							// With an icon only two rows fit under it, so a third row is never
							// drawn in this layout.
							if (iconBitmap != null) {
								iconBitmap = scaleBitmap(iconBitmap, compHeight * 1.0f, true);
								canvas.drawBitmap(iconBitmap, compXCenter - (iconBitmap.getWidth() / 2), compYCenter - (iconBitmap.getHeight() * 1.2f), weatherBitmapPaint);
								if (stringArray.get(1) != "") {
									resetTextPaint(complicationLongTextPaint, 18);
									resizePaintTextSize(stringArray.get(0), compWidth * widthOffset, complicationLongTextPaint);
									resizePaintTextSize(stringArray.get(1), compWidth * widthOffset, complicationLongTextPaint);
									canvas.drawText(stringArray.get(0), compXCenter, compYCenter + (complicationLongTextPaint.getTextSize() * 0.4f), complicationLongTextPaint);
									canvas.drawText(stringArray.get(1), compXCenter, compYCenter + (complicationLongTextPaint.getTextSize() * 1.4f), complicationLongTextPaint);
								} else {
									resetTextPaint(complicationLongTextPaint, 18);
									resizePaintTextSize(stringArray.get(0), compWidth * widthOffset, complicationLongTextPaint);
									canvas.drawText(stringArray.get(0), compXCenter, compYCenter + (complicationLongTextPaint.getTextSize() * 0.3f), complicationLongTextPaint);
								}
							} else {
								// Without an icon the block of rows is centred vertically: three
								// rows at -0.5, +0.3 and +1.3 text sizes, two rows at -0.2 and
								// +0.9.
								if (stringArray.get(2) != "") {
									resetTextPaint(complicationLongTextPaint, 18);
									resizePaintTextSize(stringArray.get(0), compWidth * widthOffset, complicationLongTextPaint);
									resizePaintTextSize(stringArray.get(1), compWidth * widthOffset, complicationLongTextPaint);
									resizePaintTextSize(stringArray.get(2), compWidth * widthOffset, complicationLongTextPaint);
									canvas.drawText(stringArray.get(0), compXCenter, compYCenter - (complicationLongTextPaint.getTextSize() * 0.5f), complicationLongTextPaint);
									canvas.drawText(stringArray.get(1), compXCenter, compYCenter + (complicationLongTextPaint.getTextSize() * 0.3f), complicationLongTextPaint);
									canvas.drawText(stringArray.get(2), compXCenter, compYCenter + (complicationLongTextPaint.getTextSize() * 1.3f), complicationLongTextPaint);
								} else if (stringArray.get(1) != "") {
									resetTextPaint(complicationLongTextPaint, 18);
									resizePaintTextSize(stringArray.get(0), compWidth * widthOffset, complicationLongTextPaint);
									resizePaintTextSize(stringArray.get(1), compWidth * widthOffset, complicationLongTextPaint);
									canvas.drawText(stringArray.get(0), compXCenter, compYCenter - (complicationLongTextPaint.getTextSize() * 0.2f), complicationLongTextPaint);
									canvas.drawText(stringArray.get(1), compXCenter, compYCenter + (complicationLongTextPaint.getTextSize() * 0.9f), complicationLongTextPaint);
								} else {
									resetTextPaint(complicationLongTextPaint, 18);
									resizePaintTextSize(stringArray.get(0), compWidth * widthOffset, complicationLongTextPaint);
									canvas.drawText(stringArray.get(0), compXCenter, compYCenter + (complicationLongTextPaint.getTextSize() * 0.3f), complicationLongTextPaint);
								}
							}
						}
					} else if (currentValue != -1.0f) {
						drawCompBackground(id, canvas);

						//Range Value Complication
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							// The value is mapped onto a 340° track that starts at -80°, 10°
							// clockwise of 12 o'clock, leaving a 20° gap at the top. Example: min
							// -10, max 30, value 0 gives span 40 and value 10, so the sweep is 340
							// / 40 × 10 = 85°.
							float sweepValue = (340f / maxValue) * currentValue;
							//Add value to complication arc at percentage of sweep
							if (!drawAmbient) {
								// The grey full track is hidden in outline ambient; only the
								// filled part is drawn there.
								canvas.drawArc(compXCenter - (compWidth * 0.45f), compYCenter - (compWidth * 0.45f), compXCenter + (compWidth * 0.45f), compYCenter + (compWidth * 0.45f), -80f, 340f, false, compRangedValue1Paint);
							}
							canvas.drawArc(compXCenter - (compWidth * 0.45f), compYCenter - (compWidth * 0.45f), compXCenter + (compWidth * 0.45f), compYCenter + (compWidth * 0.45f), -80f, sweepValue, false, compRangedValue2Paint);

						}

						if (hasDrawableIcon) {
							iconBitmap = getIcon(id);
						}

						// With an icon, the icon sits above centre and the main text below it;
						// without one, main text goes above and second text below, both fitted to
						// 60% of the slot width.
						if (iconBitmap != null) {
							iconBitmap = scaleBitmap(iconBitmap, compHeight * 0.8f, true);
							canvas.drawBitmap(iconBitmap, compXCenter - (iconBitmap.getWidth() / 2), compYCenter - (iconBitmap.getHeight() * 1.0f), weatherBitmapPaint);

							resetTextPaint(complicationTextPaint, 18);
							float widthOffset = 0.6f;
							resizePaintTextSize(leftText, compWidth * widthOffset, complicationTextPaint);

							canvas.drawText(leftText, compXCenter, compYCenter + (complicationTextPaint.getTextSize() * 1.0f), complicationTextPaint);
						} else {
							resetTextPaint(complicationTextPaint, 18);
							float widthOffset = 0.6f;
							resizePaintTextSize(leftText, compWidth * widthOffset, complicationTextPaint);
							canvas.drawText(leftText, compXCenter, compYCenter - (complicationTextPaint.getTextSize() * 0.3f), complicationTextPaint);

							resetTextPaint(complicationTextPaint, 18);
							float widthOffset2 = 0.6f;
							resizePaintTextSize(rightText, compWidth * widthOffset2, complicationTextPaint);
							canvas.drawText(rightText, compXCenter, compYCenter + (complicationTextPaint.getTextSize() * 0.9f), complicationTextPaint);

						}
					} else if (leftText.length() >= 1) {
						// Plain text layout: offsets here are fractions of the whole canvas
						// height, not of the text size, e.g. 20 px above and below centre on a
						// 400-px face for the icon and text.
						drawCompBackground(id, canvas);

						if (hasDrawableIcon) {
							iconBitmap = getIcon(id);
						}

						if (iconBitmap != null) {
							iconBitmap = scaleBitmap(iconBitmap, compHeight * 1.0f, true);
							canvas.drawBitmap(iconBitmap, compXCenter - (iconBitmap.getWidth() / 2), compYCenter - (canvas.getHeight() * 0.05f) - (iconBitmap.getHeight() / 2), weatherBitmapPaint);

							resetTextPaint(complicationTextPaint, 18);
							resizePaintTextSize(leftText, compWidth, complicationTextPaint);
							canvas.drawText(leftText, compXCenter, compYCenter + (canvas.getHeight() * 0.05f), complicationTextPaint);
						} else {
							resetTextPaint(complicationTextPaint, 18);
							resizePaintTextSize(leftText, compWidth, complicationTextPaint);
							resizePaintTextSize(rightText, compWidth, complicationTextPaint);
							canvas.drawText(leftText, compXCenter, compYCenter - (canvas.getHeight() * 0.02f), complicationTextPaint);
							canvas.drawText(rightText, compXCenter, compYCenter + (canvas.getHeight() * 0.06f), complicationTextPaint);
						}
					}
				}
				break;
			case COMPLICATION_DATE:
				if (!sharedPrefs.getBoolean("isThirdPartyCompDate", false)) {
					if (sharedPrefs.getBoolean("isDateSwitch", true)) {
						drawCompBackground(id, canvas);

						// Month and day are drawn through formats tied to digitalCalendar, so they
						// follow the digital time zone; month sits 3.8% of the width left of
						// centre and the day 5.4% right, about 15 and 21 px on a 400-px face.
						date.setTime(System.currentTimeMillis());

						// month
						canvas.drawText(monthFormat.format(date), compXCenter - (canvas.getWidth() * 0.037691154f), compYCenter + (datePaint.getTextSize() * 0.4f), datePaint);

						// day
						canvas.drawText(dateFormat.format(date), compXCenter + (canvas.getWidth() * 0.05362069f), compYCenter + (datePaint.getTextSize() * 0.4f), datePaint);


						// Day-name ring: seven abbreviated names in the default locale, drawn
						// along a circle of radius 0.3 × width.
						SimpleDateFormat sdf = new SimpleDateFormat("EEE", Locale.getDefault());
						Calendar cal = Calendar.getInstance();
						// Setting DAY_OF_WEEK to Sunday with Sunday as first day moves the
						// calendar to the Sunday of the current week, so the loop runs Sunday
						// through Saturday.
						cal.setFirstDayOfWeek(Calendar.SUNDAY);
						cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
						Path path = new Path();
						// The circle is centred on (mCenterX, mCenterX), which equals the face
						// centre because the face is square.
						path.addCircle(mCenterX, mCenterX, canvas.getWidth() * 0.3f, Path.Direction.CW);
						int count = 0;
						// Each label is rotated 30° further than the one before, from -105° for
						// Sunday to +75° for Saturday, so the names sit in evenly spaced slots
						// around the ring.
						int rotation = -105;
						while (count < 7) {
							boolean isCurrentDay = isCurrentDay(cal);
							// While ambient in any mode other than FULL_COLOR_MODE, only today's
							// name is drawn.
							if (sharedPrefs.getBoolean("inAmbientMode", false)) {
								if (sharedPrefs.getInt("screenMode", 0) != FULL_COLOR_MODE) {
									if (isCurrentDay) {
										canvas.save();
										canvas.rotate(rotation, mCenterX, mCenterX);
										canvas.drawTextOnPath(sdf.format(cal.getTime()).toUpperCase(), path, 0, 0, getDayPaint(isCurrentDay));
										canvas.restore();
									}
								} else {
									canvas.save();
									canvas.rotate(rotation, mCenterX, mCenterX);
									canvas.drawTextOnPath(sdf.format(cal.getTime()).toUpperCase(), path, 0, 0, getDayPaint(isCurrentDay));
									canvas.restore();
								}
							} else {
								canvas.save();
								canvas.rotate(rotation, mCenterX, mCenterX);
								canvas.drawTextOnPath(sdf.format(cal.getTime()).toUpperCase(), path, 0, 0, getDayPaint(isCurrentDay));
								canvas.restore();
							}

							rotation = rotation + 30;
							cal.add(Calendar.DAY_OF_MONTH, 1);
							count++;
						}
					}
				} else {
					// Third-party date records support only the icon and small-image layouts; long
					// text, ranged values and plain text draw nothing in this slot.
					String complicationString = sharedPrefs.getString("COMPLICATION_DATE_DATA", "");

					if (complicationString.split("_").length >= 7) {
						hasDrawableIcon = Boolean.parseBoolean(complicationString.split("_")[0]);
						leftText = complicationString.split("_")[1];
						rightText = complicationString.split("_")[2];

					} else {
						hasDrawableIcon = false;
						rightText = "";
					}

					if (hasDrawableIcon) {
						iconBitmap = getIcon(id);
					}


					if (leftText.equals("TYPE-ICON") && iconBitmap != null) {
						drawCompBackground(id, canvas);

						if (iconBitmap != null) {
							iconBitmap = scaleBitmap(iconBitmap, compHeight * 1.0f, true);
							canvas.drawBitmap(iconBitmap, compXCenter - (iconBitmap.getWidth() / 2), compYCenter - (iconBitmap.getHeight() / 2), weatherBitmapPaint);

						}

					} else if (leftText.equals("TYPE-SMALL-IMAGE") && iconBitmap != null) {
						drawCompBackground(id, canvas);

						if (iconBitmap != null) {
							// Small images here fit 22.5% of the width, 90 px on a 400-px face,
							// before the 75% reduction when rightText is not "1".
							float expectedSizeFull = screenWidth * 0.22488755f;
							Bitmap bitmap;
							if (rightText.equals("1")) {
								bitmap = scaleBitmap(iconBitmap, expectedSizeFull, true);
							} else {
								bitmap = scaleBitmap(iconBitmap, expectedSizeFull * 0.75f, true);
							}
							if (drawAmbient) {
								canvas.drawBitmap(bitmap, compXCenter - (bitmap.getWidth() / 2), compYCenter - (bitmap.getHeight() / 2), shortcutBWPaint);
							} else {
								canvas.drawBitmap(bitmap, compXCenter - (bitmap.getWidth() / 2), compYCenter - (bitmap.getHeight() / 2), shortcutPaint);
							}
						}
					}
				}
				break;
			case COMPLICATION_WATCH:
				if (!sharedPrefs.getBoolean("isThirdPartyCompWatch", false)) {
					// Built-in battery display: either switch turns it on, and the three branches
					// below cover both, watch only and phone only.
					if (sharedPrefs.getBoolean("isPhoneSwitch", false) | sharedPrefs.getBoolean("isWatchSwitch", false)) {
						int watchBatt = 100;
						int phoneBatt = 100;
						// Both batteries share one ring of radius 8.1% of the width, 32.4 px on a
						// 400-px face, split into two halves.
						if (sharedPrefs.getBoolean("isWatchSwitch", false) && sharedPrefs.getBoolean("isPhoneSwitch", false)) {
							watchBatt = getBatteryPercent(sharedPrefs.getString("watchBattery", "100%"));
							phoneBatt = getBatteryPercent(sharedPrefs.getString("phoneBattery", "100%"));

							drawCompBackground(id, canvas);
							if (drawAmbient) {
								// The ambient arcs use 1.79° per percent, starting at 181° and
								// ending at 179°, which leaves a 2° gap at 9 o'clock between the
								// two halves.
								canvas.drawArc(new RectF(compXCenter - (canvas.getWidth() * 0.08095952f), compYCenter - (canvas.getHeight() * 0.08095952f), compXCenter + (canvas.getWidth() * 0.08095952f), compYCenter + (canvas.getHeight() * 0.08095952f)), 181f, 1.79f * watchBatt, false, colorGlow1TintBitmapPaint);
								canvas.drawArc(new RectF(compXCenter - (canvas.getWidth() * 0.08095952f), compYCenter - (canvas.getHeight() * 0.08095952f), compXCenter + (canvas.getWidth() * 0.08095952f), compYCenter + (canvas.getHeight() * 0.08095952f)), 179f - (1.79f * phoneBatt), 1.79f * phoneBatt, false, colorGlow2TintBitmapPaint);
							} else {
								canvas.drawBitmap(batteryPlateBottomBitmap, compXCenterArray.get(id) - (batteryPlateBottomBitmap.getWidth() / 2), compYCenterArray.get(id) - (batteryPlateBottomBitmap.getHeight() / 2), backgroundBitmapPaint);
								// The watch arc starts at 9 o'clock and grows clockwise over the
								// top, 1.8° per percent: 50% fills up to 12 o'clock. The phone arc
								// ends at 9 o'clock and grows back over the bottom: 50% covers 90°
								// to 180°, the lower-left quarter. The plate layers are drawn
								// below and above the arcs.
								canvas.drawArc(new RectF(compXCenter - (canvas.getWidth() * 0.08095952f), compYCenter - (canvas.getHeight() * 0.08095952f), compXCenter + (canvas.getWidth() * 0.08095952f), compYCenter + (canvas.getHeight() * 0.08095952f)), 180f, watchBatt * 1.8f, false, colorGlow1TintBitmapPaint);
								canvas.drawArc(new RectF(compXCenter - (canvas.getWidth() * 0.08095952f), compYCenter - (canvas.getHeight() * 0.08095952f), compXCenter + (canvas.getWidth() * 0.08095952f), compYCenter + (canvas.getHeight() * 0.08095952f)), 180f - (phoneBatt * 1.8f), phoneBatt * 1.8f, false, colorGlow2TintBitmapPaint);
								canvas.drawBitmap(batteryPlateBothBitmap, compXCenterArray.get(id) - (batteryPlateBothBitmap.getWidth() / 2), compYCenterArray.get(id) - (batteryPlateBothBitmap.getHeight() / 2), backgroundBitmapPaint);
								canvas.drawBitmap(batteryPlateTopBitmap, compXCenterArray.get(id) - (batteryPlateTopBitmap.getWidth() / 2), compYCenterArray.get(id) - (batteryPlateTopBitmap.getHeight() / 2), backgroundBitmapPaint);
							}

							// With percentages on, each number is drawn right of centre and its
							// icon left of centre, shifted by half the text width so the pair is
							// centred; the watch pair sits above centre, the phone pair below.
							if (sharedPrefs.getBoolean("isWatchPercent", false)) {
								canvas.drawText(String.valueOf(watchBatt), compXCenter + (watchIconBitmap.getWidth() * 0.60f), compYCenter - (watchBatteryTextPaint.getTextSize() * 0.3f), watchBatteryTextPaint);
								canvas.drawBitmap(watchIconBitmap, compXCenter - (watchIconBitmap.getWidth() * 0.52f) - (watchBatteryTextPaint.measureText(String.valueOf(watchBatt)) / 2), compYCenter - (watchIconBitmap.getHeight() * 1.25f), watchBitmapPaint);
							} else {
								canvas.drawBitmap(watchIconBitmap, compXCenter - watchIconBitmap.getWidth() / 2, compYCenter - (watchIconBitmap.getHeight() * 1.35f), watchBitmapPaint);
							}
							if (sharedPrefs.getBoolean("isPhonePercent", false)) {
								canvas.drawText(String.valueOf(phoneBatt), compXCenter + (phoneIconBitmap.getWidth() * 0.60f), compYCenter + (phoneBatteryTextPaint.getTextSize() * 0.9f), phoneBatteryTextPaint);
								canvas.drawBitmap(phoneIconBitmap, compXCenter - (phoneIconBitmap.getWidth() * 0.52f) - (phoneBatteryTextPaint.measureText(String.valueOf(phoneBatt)) / 2), compYCenter + (phoneIconBitmap.getHeight() * 0.1f), phoneBitmapPaint);
							} else {
								canvas.drawBitmap(phoneIconBitmap, compXCenter - (phoneIconBitmap.getWidth() / 2), compYCenter + (phoneIconBitmap.getHeight() * 0.2f), phoneBitmapPaint);
							}

						} else if (sharedPrefs.getBoolean("isWatchSwitch", false) && sharedPrefs.getBoolean("isPhoneSwitch", false) == false) {
							// A single battery fills a full circle from 12 o'clock at 3.6° per
							// percent: 75% gives a 270° arc.
							watchBatt = getBatteryPercent(sharedPrefs.getString("watchBattery", "100%"));

							drawCompBackground(id, canvas);
							if (drawAmbient) {
								canvas.drawArc(new RectF(compXCenter - (canvas.getWidth() * 0.08095952f), compYCenter - (canvas.getHeight() * 0.08095952f), compXCenter + (canvas.getWidth() * 0.08095952f), compYCenter + (canvas.getHeight() * 0.08095952f)), 270f, 3.6f * watchBatt, false, colorGlow1TintBitmapPaint);
							} else {
								canvas.drawBitmap(batteryPlateBottomBitmap, compXCenterArray.get(id) - (batteryPlateBottomBitmap.getWidth() / 2), compYCenterArray.get(id) - (batteryPlateBottomBitmap.getHeight() / 2), backgroundBitmapPaint);
								canvas.drawArc(new RectF(compXCenter - (canvas.getWidth() * 0.08095952f), compYCenter - (canvas.getHeight() * 0.08095952f), compXCenter + (canvas.getWidth() * 0.08095952f), compYCenter + (canvas.getHeight() * 0.08095952f)), 270f, watchBatt * 3.6f, false, colorGlow1TintBitmapPaint);
								canvas.drawBitmap(batteryPlateSingleBitmap, compXCenterArray.get(id) - (batteryPlateSingleBitmap.getWidth() / 2), compYCenterArray.get(id) - (batteryPlateSingleBitmap.getHeight() / 2), backgroundBitmapPaint);
								canvas.drawBitmap(batteryPlateTopBitmap, compXCenterArray.get(id) - (batteryPlateTopBitmap.getWidth() / 2), compYCenterArray.get(id) - (batteryPlateTopBitmap.getHeight() / 2), backgroundBitmapPaint);
							}
							// With the percentage on, the icon moves above centre and the number
							// below; otherwise the icon alone is centred.
							if (sharedPrefs.getBoolean("isWatchPercent", false)) {
								canvas.drawBitmap(watchIconBitmap, compXCenter - watchIconBitmap.getWidth() / 2, compYCenter - (watchIconBitmap.getHeight() * 1.3f), watchBitmapPaint);
								canvas.drawText(String.valueOf(watchBatt), compXCenter, compYCenter + (watchBatteryTextPaint.getTextSize() * 0.9f), watchBatteryTextPaint);
							} else {
								canvas.drawBitmap(watchIconBitmap, compXCenter - (watchIconBitmap.getWidth() / 2), compYCenter - (watchIconBitmap.getHeight() / 2), watchBitmapPaint);
							}
						} else if (sharedPrefs.getBoolean("isWatchSwitch", false) == false && sharedPrefs.getBoolean("isPhoneSwitch", false)) {
							// The phone-only ring uses the glow1 paint, the same as the watch-only
							// ring, not glow2.
							phoneBatt = getBatteryPercent(sharedPrefs.getString("phoneBattery", "100%"));

							drawCompBackground(id, canvas);
							if (drawAmbient) {
								canvas.drawArc(new RectF(compXCenter - (canvas.getWidth() * 0.08095952f), compYCenter - (canvas.getHeight() * 0.08095952f), compXCenter + (canvas.getWidth() * 0.08095952f), compYCenter + (canvas.getHeight() * 0.08095952f)), 270f, 3.6f * phoneBatt, false, colorGlow1TintBitmapPaint);
							} else {
								canvas.drawBitmap(batteryPlateBottomBitmap, compXCenterArray.get(id) - (batteryPlateBottomBitmap.getWidth() / 2), compYCenterArray.get(id) - (batteryPlateBottomBitmap.getHeight() / 2), backgroundBitmapPaint);
								canvas.drawArc(new RectF(compXCenter - (canvas.getWidth() * 0.08095952f), compYCenter - (canvas.getHeight() * 0.08095952f), compXCenter + (canvas.getWidth() * 0.08095952f), compYCenter + (canvas.getHeight() * 0.08095952f)), 270f, phoneBatt * 3.6f, false, colorGlow1TintBitmapPaint);
								canvas.drawBitmap(batteryPlateSingleBitmap, compXCenterArray.get(id) - (batteryPlateSingleBitmap.getWidth() / 2), compYCenterArray.get(id) - (batteryPlateSingleBitmap.getHeight() / 2), backgroundBitmapPaint);
								canvas.drawBitmap(batteryPlateTopBitmap, compXCenterArray.get(id) - (batteryPlateTopBitmap.getWidth() / 2), compYCenterArray.get(id) - (batteryPlateTopBitmap.getHeight() / 2), backgroundBitmapPaint);
							}
							if (sharedPrefs.getBoolean("isPhonePercent", false)) {
								canvas.drawBitmap(phoneIconBitmap, compXCenter - phoneIconBitmap.getWidth() / 2, compYCenter - (phoneIconBitmap.getHeight() * 1.3f), phoneBitmapPaint);
								canvas.drawText(String.valueOf(phoneBatt), compXCenter, compYCenter + (phoneBatteryTextPaint.getTextSize() * 0.9f), phoneBatteryTextPaint);
							} else {
								canvas.drawBitmap(phoneIconBitmap, compXCenter - (phoneIconBitmap.getWidth() / 2), compYCenter - (phoneIconBitmap.getHeight() / 2), phoneBitmapPaint);
							}
						}
					}
				} else {
					// Same record handling and layout priority as the digital slot's third-party
					// branch, with 22.5% small images.
					String complicationString = sharedPrefs.getString("COMPLICATION_WATCH_DATA", "");

					if (complicationString.split("_").length >= 7) {
						hasDrawableIcon = Boolean.parseBoolean(complicationString.split("_")[0]);
						isLongText = Boolean.parseBoolean(complicationString.split("_")[6]);
						leftText = complicationString.split("_")[1];
						rightText = complicationString.split("_")[2];
						currentValue = Float.parseFloat(complicationString.split("_")[3]);
						minValue = Float.parseFloat(complicationString.split("_")[4]);
						maxValue = Float.parseFloat(complicationString.split("_")[5]);

						if (minValue != -1.0f) {
							if (minValue < 0) {
								maxValue += minValue * -1.0f;
							} else {
								maxValue -= minValue;
							}
							currentValue -= minValue;

							if (currentValue < 0)
								currentValue += currentValue * -1.0f;

						}
					} else {
						hasDrawableIcon = false;
						leftText = "";
						rightText = "";
						currentValue = -1.0f;
						maxValue = -1.0f;
						isLongText = false;
					}

					if (hasDrawableIcon) {
						iconBitmap = getIcon(id);
					}

					if (leftText.equals("TYPE-ICON") && iconBitmap != null) {
						drawCompBackground(id, canvas);

						if (iconBitmap != null) {
							iconBitmap = scaleBitmap(iconBitmap, compHeight * 1.75f, true);
							canvas.drawBitmap(iconBitmap, compXCenter - (iconBitmap.getWidth() / 2), compYCenter - (iconBitmap.getHeight() / 2), weatherBitmapPaint);
						}

					} else if (leftText.equals("TYPE-SMALL-IMAGE") && iconBitmap != null) {
						drawCompBackground(id, canvas);

						if (iconBitmap != null) {
							float expectedSizeFull = screenWidth * 0.22488755f;
							Bitmap bitmap;
							if (rightText.equals("1")) {
								bitmap = scaleBitmap(iconBitmap, expectedSizeFull, true);
							} else {
								bitmap = scaleBitmap(iconBitmap, expectedSizeFull * 0.75f, true);
							}
							if (drawAmbient) {
								canvas.drawBitmap(bitmap, compXCenter - (bitmap.getWidth() / 2), compYCenter - (bitmap.getHeight() / 2), shortcutBWPaint);
							} else {
								canvas.drawBitmap(bitmap, compXCenter - (bitmap.getWidth() / 2), compYCenter - (bitmap.getHeight() / 2), shortcutPaint);
							}
						}
					} else if (isLongText) {
						drawCompBackground(id, canvas);

						if (leftText.length() >= 1) {
							ArrayList<String> stringArray = setLongText(leftText, 9);
							float widthOffset = 1.2f;

							if (iconBitmap != null) {
								iconBitmap = scaleBitmap(iconBitmap, compHeight * 1.0f, true);
								canvas.drawBitmap(iconBitmap, compXCenter - (iconBitmap.getWidth() / 2), compYCenter - (iconBitmap.getHeight() * 1.2f), weatherBitmapPaint);
								if (stringArray.get(1) != "") {
									resetTextPaint(complicationLongTextPaint, 18);
									resizePaintTextSize(stringArray.get(0), compWidth * widthOffset, complicationLongTextPaint);
									resizePaintTextSize(stringArray.get(1), compWidth * widthOffset, complicationLongTextPaint);
									canvas.drawText(stringArray.get(0), compXCenter, compYCenter + (complicationLongTextPaint.getTextSize() * 0.4f), complicationLongTextPaint);
									canvas.drawText(stringArray.get(1), compXCenter, compYCenter + (complicationLongTextPaint.getTextSize() * 1.4f), complicationLongTextPaint);
								} else {
									resetTextPaint(complicationLongTextPaint, 18);
									resizePaintTextSize(stringArray.get(0), compWidth * widthOffset, complicationLongTextPaint);
									canvas.drawText(stringArray.get(0), compXCenter, compYCenter + (complicationLongTextPaint.getTextSize() * 0.3f), complicationLongTextPaint);
								}
							} else {
								if (stringArray.get(2) != "") {
									resetTextPaint(complicationLongTextPaint, 18);
									resizePaintTextSize(stringArray.get(0), compWidth * widthOffset, complicationLongTextPaint);
									resizePaintTextSize(stringArray.get(1), compWidth * widthOffset, complicationLongTextPaint);
									resizePaintTextSize(stringArray.get(2), compWidth * widthOffset, complicationLongTextPaint);
									canvas.drawText(stringArray.get(0), compXCenter, compYCenter - (complicationLongTextPaint.getTextSize() * 0.5f), complicationLongTextPaint);
									canvas.drawText(stringArray.get(1), compXCenter, compYCenter + (complicationLongTextPaint.getTextSize() * 0.3f), complicationLongTextPaint);
									canvas.drawText(stringArray.get(2), compXCenter, compYCenter + (complicationLongTextPaint.getTextSize() * 1.3f), complicationLongTextPaint);
								} else if (stringArray.get(1) != "") {
									resetTextPaint(complicationLongTextPaint, 18);
									resizePaintTextSize(stringArray.get(0), compWidth * widthOffset, complicationLongTextPaint);
									resizePaintTextSize(stringArray.get(1), compWidth * widthOffset, complicationLongTextPaint);
									canvas.drawText(stringArray.get(0), compXCenter, compYCenter - (complicationLongTextPaint.getTextSize() * 0.2f), complicationLongTextPaint);
									canvas.drawText(stringArray.get(1), compXCenter, compYCenter + (complicationLongTextPaint.getTextSize() * 0.9f), complicationLongTextPaint);
								} else {
									resetTextPaint(complicationLongTextPaint, 18);
									resizePaintTextSize(stringArray.get(0), compWidth * widthOffset, complicationLongTextPaint);
									canvas.drawText(stringArray.get(0), compXCenter, compYCenter + (complicationLongTextPaint.getTextSize() * 0.3f), complicationLongTextPaint);
								}
							}
						}
					} else if (currentValue != -1.0f) {
						drawCompBackground(id, canvas);

						//Range Value Complication
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							float sweepValue = (340f / maxValue) * currentValue;
							//Add value to complication arc at percentage of sweep
							if (!drawAmbient) {
								canvas.drawArc(compXCenter - (compWidth * 0.45f), compYCenter - (compWidth * 0.45f), compXCenter + (compWidth * 0.45f), compYCenter + (compWidth * 0.45f), -80f, 340f, false, compRangedValue1Paint);
							}
							canvas.drawArc(compXCenter - (compWidth * 0.45f), compYCenter - (compWidth * 0.45f), compXCenter + (compWidth * 0.45f), compYCenter + (compWidth * 0.45f), -80f, sweepValue, false, compRangedValue2Paint);

						}

						if (hasDrawableIcon) {
							iconBitmap = getIcon(id);
						}

						if (iconBitmap != null) {
							iconBitmap = scaleBitmap(iconBitmap, compHeight * 0.8f, true);
							canvas.drawBitmap(iconBitmap, compXCenter - (iconBitmap.getWidth() / 2), compYCenter - (iconBitmap.getHeight() * 1.0f), weatherBitmapPaint);

							resetTextPaint(complicationTextPaint, 18);
							float widthOffset = 0.6f;
							resizePaintTextSize(leftText, compWidth * widthOffset, complicationTextPaint);

							canvas.drawText(leftText, compXCenter, compYCenter + (complicationTextPaint.getTextSize() * 1.0f), complicationTextPaint);
						} else {
							resetTextPaint(complicationTextPaint, 18);
							float widthOffset = 0.6f;
							resizePaintTextSize(leftText, compWidth * widthOffset, complicationTextPaint);
							canvas.drawText(leftText, compXCenter, compYCenter - (complicationTextPaint.getTextSize() * 0.3f), complicationTextPaint);

							resetTextPaint(complicationTextPaint, 18);
							float widthOffset2 = 0.6f;
							resizePaintTextSize(rightText, compWidth * widthOffset2, complicationTextPaint);
							canvas.drawText(rightText, compXCenter, compYCenter + (complicationTextPaint.getTextSize() * 0.9f), complicationTextPaint);

						}
					} else if (leftText.length() >= 1) {
						drawCompBackground(id, canvas);

						if (hasDrawableIcon) {
							iconBitmap = getIcon(id);
						}

						if (iconBitmap != null) {
							iconBitmap = scaleBitmap(iconBitmap, compHeight * 1.0f, true);
							canvas.drawBitmap(iconBitmap, compXCenter - (iconBitmap.getWidth() / 2), compYCenter - (canvas.getHeight() * 0.05f) - (iconBitmap.getHeight() / 2), weatherBitmapPaint);

							resetTextPaint(complicationTextPaint, 18);
							resizePaintTextSize(leftText, compWidth, complicationTextPaint);
							canvas.drawText(leftText, compXCenter, compYCenter + (canvas.getHeight() * 0.05f), complicationTextPaint);
						} else {
							resetTextPaint(complicationTextPaint, 18);
							resizePaintTextSize(leftText, compWidth, complicationTextPaint);
							resizePaintTextSize(rightText, compWidth, complicationTextPaint);
							canvas.drawText(leftText, compXCenter, compYCenter - (canvas.getHeight() * 0.02f), complicationTextPaint);
							canvas.drawText(rightText, compXCenter, compYCenter + (canvas.getHeight() * 0.06f), complicationTextPaint);
						}
					}
				}
				break;
			case COMPLICATION_STEP:
				if (!sharedPrefs.getBoolean("isThirdPartyCompStep", false)) {
					// Built-in weather and steps: either switch turns the slot on, and the three
					// branches cover both, weather only and steps only.
					if (sharedPrefs.getBoolean("isStepSwitch", false) | sharedPrefs.getBoolean("isWeatherSwitch", false)) {

						drawCompBackground(id, canvas);

						// Both shown: temperature with its icon on the top row and steps with
						// their icon on the bottom row, each pair shifted by half its text width
						// so it stays centred.
						if (sharedPrefs.getBoolean("isWeatherSwitch", false) && sharedPrefs.getBoolean("isStepSwitch", false)) {
							// Weather temp
							canvas.drawText(currentTemp, compXCenterArray.get(id) + weatherIconBitmap.getWidth() * 0.52f, compYCenterArray.get(id) - (weatherTextPaint.getTextSize() * 0.36f), weatherTextPaint);
							canvas.drawBitmap(weatherIconBitmap, compXCenterArray.get(id) - (weatherTextPaint.measureText(currentTemp) / 2) - (weatherIconBitmap.getWidth() * 0.52f), compYCenterArray.get(id) - (weatherIconBitmap.getHeight() * 1.2f), weatherBitmapPaint);

							// Step Count
							stepsTotal = sharedPrefs.getInt("stepsTotal", 0);
							// Locale grouping applies, e.g. 12345 steps become "12,345" in US
							// English.
							String steps = NumberFormat.getNumberInstance(Locale.getDefault()).format(stepsTotal);
							// The text is refitted only when the string changes; otherwise the
							// size fitted earlier stays in stepTextPaint. Here the fit width is
							// the slot width minus the step icon's width.
							if (!steps.equals(tempSteps)) {
								resetTextPaint(stepTextPaint, 19);
								resizePaintTextSize(steps, compWidthArray.get(COMPLICATION_STEP) - stepCounterBitmap.getWidth(), stepTextPaint);
								tempSteps = steps;
							}
							canvas.drawText(steps, compXCenter + (stepCounterBitmap.getWidth() * 0.55f), compYCenter + (stepTextPaint.getTextSize() * 0.95f), stepTextPaint);
							canvas.drawBitmap(stepCounterBitmap, compXCenter - (stepTextPaint.measureText(steps) / 2) - (stepCounterBitmap.getWidth() * 0.55f), compYCenter + (stepCounterBitmap.getHeight() * 0.2f), weatherBitmapPaint);
						} else if (sharedPrefs.getBoolean("isWeatherSwitch", false) && sharedPrefs.getBoolean("isStepSwitch", false) == false) {
							// Weather temp
							canvas.drawText(currentTemp, compXCenter, compYCenter + (weatherTextPaint.getTextSize() * 1.0f), weatherTextPaint);
							// Weather only: icon above centre, temperature below.
							canvas.drawBitmap(weatherIconBitmap, compXCenter - weatherIconBitmap.getWidth() / 2, compYCenter - (weatherIconBitmap.getHeight() * 1.1f), weatherBitmapPaint);
						} else if (sharedPrefs.getBoolean("isWeatherSwitch", false) == false && sharedPrefs.getBoolean("isStepSwitch", false)) {
							// Steps only: the text is fitted to the full slot width, with the icon
							// above it.
							stepsTotal = sharedPrefs.getInt("stepsTotal", 0);
							// Step Count
							String steps = NumberFormat.getNumberInstance(Locale.getDefault()).format(stepsTotal);
							if (!steps.equals(tempSteps)) {
								resetTextPaint(stepTextPaint, 19);
								resizePaintTextSize(steps, compWidthArray.get(COMPLICATION_STEP), stepTextPaint);
								tempSteps = steps;
							}
							canvas.drawText(steps, compXCenter, compYCenter + (stepTextPaint.getTextSize() * 1.0f), stepTextPaint);
							canvas.drawBitmap(stepCounterBitmap, compXCenter - (stepCounterBitmap.getWidth() / 2), compYCenter - (stepCounterBitmap.getHeight() * 1.4f), weatherBitmapPaint);
						}
					}
				} else {
					// Same record handling and layout priority as the digital slot's third-party
					// branch.
					String complicationString = sharedPrefs.getString("COMPLICATION_STEP_DATA", "");
					if (complicationString.split("_").length >= 7) {
						hasDrawableIcon = Boolean.parseBoolean(complicationString.split("_")[0]);
						isLongText = Boolean.parseBoolean(complicationString.split("_")[6]);
						leftText = complicationString.split("_")[1];
						rightText = complicationString.split("_")[2];
						currentValue = Float.parseFloat(complicationString.split("_")[3]);
						minValue = Float.parseFloat(complicationString.split("_")[4]);
						maxValue = Float.parseFloat(complicationString.split("_")[5]);
						if (minValue != -1.0f) {
							if (minValue < 0) {
								maxValue += minValue * -1.0f;
							} else {
								maxValue -= minValue;
							}
							currentValue -= minValue;

							if (currentValue < 0)
								currentValue += currentValue * -1.0f;
						}
					} else {
						hasDrawableIcon = false;
						leftText = "";
						rightText = "";
						currentValue = -1.0f;
						maxValue = -1.0f;
						isLongText = false;
					}

					if (hasDrawableIcon) {
						iconBitmap = getIcon(id);
					}

					if (leftText.equals("TYPE-ICON") && iconBitmap != null) {
						drawCompBackground(id, canvas);

						if (iconBitmap != null) {
							iconBitmap = scaleBitmap(iconBitmap, compHeight * 1.75f, true);
							canvas.drawBitmap(iconBitmap, compXCenter - (iconBitmap.getWidth() / 2), compYCenter - (iconBitmap.getHeight() / 2), weatherBitmapPaint);
						}

					} else if (leftText.equals("TYPE-SMALL-IMAGE") && iconBitmap != null) {
						drawCompBackground(id, canvas);

						if (iconBitmap != null) {
							float expectedSizeFull = screenWidth * 0.22488755f;
							Bitmap bitmap;
							if (rightText.equals("1")) {
								bitmap = scaleBitmap(iconBitmap, expectedSizeFull, true);
							} else {
								bitmap = scaleBitmap(iconBitmap, expectedSizeFull * 0.75f, true);
							}
							if (drawAmbient) {
								canvas.drawBitmap(bitmap, compXCenter - (bitmap.getWidth() / 2), compYCenter - (bitmap.getHeight() / 2), shortcutBWPaint);
							} else {
								canvas.drawBitmap(bitmap, compXCenter - (bitmap.getWidth() / 2), compYCenter - (bitmap.getHeight() / 2), shortcutPaint);
							}
						}
					} else if (isLongText) {
						drawCompBackground(id, canvas);

						if (leftText.length() >= 1) {
							ArrayList<String> stringArray = setLongText(leftText, 9);
							float widthOffset = 1.2f;

							if (iconBitmap != null) {
								iconBitmap = scaleBitmap(iconBitmap, compHeight * 1.0f, true);
								canvas.drawBitmap(iconBitmap, compXCenter - (iconBitmap.getWidth() / 2), compYCenter - (iconBitmap.getHeight() * 1.2f), weatherBitmapPaint);
								if (stringArray.get(1) != "") {
									resetTextPaint(complicationLongTextPaint, 18);
									resizePaintTextSize(stringArray.get(0), compWidth * widthOffset, complicationLongTextPaint);
									resizePaintTextSize(stringArray.get(1), compWidth * widthOffset, complicationLongTextPaint);
									canvas.drawText(stringArray.get(0), compXCenter, compYCenter + (complicationLongTextPaint.getTextSize() * 0.4f), complicationLongTextPaint);
									canvas.drawText(stringArray.get(1), compXCenter, compYCenter + (complicationLongTextPaint.getTextSize() * 1.4f), complicationLongTextPaint);
								} else {
									resetTextPaint(complicationLongTextPaint, 18);
									resizePaintTextSize(stringArray.get(0), compWidth * widthOffset, complicationLongTextPaint);
									canvas.drawText(stringArray.get(0), compXCenter, compYCenter + (complicationLongTextPaint.getTextSize() * 0.3f), complicationLongTextPaint);
								}
							} else {
								if (stringArray.get(2) != "") {
									resetTextPaint(complicationLongTextPaint, 18);
									resizePaintTextSize(stringArray.get(0), compWidth * widthOffset, complicationLongTextPaint);
									resizePaintTextSize(stringArray.get(1), compWidth * widthOffset, complicationLongTextPaint);
									resizePaintTextSize(stringArray.get(2), compWidth * widthOffset, complicationLongTextPaint);
									canvas.drawText(stringArray.get(0), compXCenter, compYCenter - (complicationLongTextPaint.getTextSize() * 0.5f), complicationLongTextPaint);
									canvas.drawText(stringArray.get(1), compXCenter, compYCenter + (complicationLongTextPaint.getTextSize() * 0.3f), complicationLongTextPaint);
									canvas.drawText(stringArray.get(2), compXCenter, compYCenter + (complicationLongTextPaint.getTextSize() * 1.3f), complicationLongTextPaint);
								} else if (stringArray.get(1) != "") {
									resetTextPaint(complicationLongTextPaint, 18);
									resizePaintTextSize(stringArray.get(0), compWidth * widthOffset, complicationLongTextPaint);
									resizePaintTextSize(stringArray.get(1), compWidth * widthOffset, complicationLongTextPaint);
									canvas.drawText(stringArray.get(0), compXCenter, compYCenter - (complicationLongTextPaint.getTextSize() * 0.2f), complicationLongTextPaint);
									canvas.drawText(stringArray.get(1), compXCenter, compYCenter + (complicationLongTextPaint.getTextSize() * 0.9f), complicationLongTextPaint);
								} else {
									resetTextPaint(complicationLongTextPaint, 18);
									resizePaintTextSize(stringArray.get(0), compWidth * widthOffset, complicationLongTextPaint);
									canvas.drawText(stringArray.get(0), compXCenter, compYCenter + (complicationLongTextPaint.getTextSize() * 0.3f), complicationLongTextPaint);
								}
							}
						}
					} else if (currentValue != -1.0f) {
						drawCompBackground(id, canvas);

						//Range Value Complication
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							float sweepValue = (340f / maxValue) * currentValue;
							//Add value to complication arc at percentage of sweep
							if (!drawAmbient) {
								canvas.drawArc(compXCenter - (compWidth * 0.45f), compYCenter - (compWidth * 0.45f), compXCenter + (compWidth * 0.45f), compYCenter + (compWidth * 0.45f), -80f, 340f, false, compRangedValue1Paint);
							}
							canvas.drawArc(compXCenter - (compWidth * 0.45f), compYCenter - (compWidth * 0.45f), compXCenter + (compWidth * 0.45f), compYCenter + (compWidth * 0.45f), -80f, sweepValue, false, compRangedValue2Paint);

						}

						if (hasDrawableIcon) {
							iconBitmap = getIcon(id);
						}

						if (iconBitmap != null) {
							iconBitmap = scaleBitmap(iconBitmap, compHeight * 0.8f, true);
							canvas.drawBitmap(iconBitmap, compXCenter - (iconBitmap.getWidth() / 2), compYCenter - (iconBitmap.getHeight() * 1.0f), weatherBitmapPaint);

							resetTextPaint(complicationTextPaint, 18);
							float widthOffset = 0.6f;
							resizePaintTextSize(leftText, compWidth * widthOffset, complicationTextPaint);

							canvas.drawText(leftText, compXCenter, compYCenter + (complicationTextPaint.getTextSize() * 1.0f), complicationTextPaint);
						} else {
							resetTextPaint(complicationTextPaint, 18);
							float widthOffset = 0.6f;
							resizePaintTextSize(leftText, compWidth * widthOffset, complicationTextPaint);
							canvas.drawText(leftText, compXCenter, compYCenter - (complicationTextPaint.getTextSize() * 0.3f), complicationTextPaint);

							resetTextPaint(complicationTextPaint, 18);
							float widthOffset2 = 0.6f;
							resizePaintTextSize(rightText, compWidth * widthOffset2, complicationTextPaint);
							canvas.drawText(rightText, compXCenter, compYCenter + (complicationTextPaint.getTextSize() * 0.9f), complicationTextPaint);
						}
					} else if (leftText.length() >= 1) {
						drawCompBackground(id, canvas);

						if (hasDrawableIcon) {
							iconBitmap = getIcon(id);
						}

						if (iconBitmap != null) {
							iconBitmap = scaleBitmap(iconBitmap, compHeight * 1.0f, true);
							canvas.drawBitmap(iconBitmap, compXCenter - (iconBitmap.getWidth() / 2), compYCenter - (canvas.getHeight() * 0.05f) - (iconBitmap.getHeight() / 2), weatherBitmapPaint);

							resetTextPaint(complicationTextPaint, 18);
							resizePaintTextSize(leftText, compWidth, complicationTextPaint);
							canvas.drawText(leftText, compXCenter, compYCenter + (canvas.getHeight() * 0.05f), complicationTextPaint);
						} else {
							resetTextPaint(complicationTextPaint, 18);
							resizePaintTextSize(leftText, compWidth, complicationTextPaint);
							resizePaintTextSize(rightText, compWidth, complicationTextPaint);
							canvas.drawText(leftText, compXCenter, compYCenter - (canvas.getHeight() * 0.02f), complicationTextPaint);
							canvas.drawText(rightText, compXCenter, compYCenter + (canvas.getHeight() * 0.06f), complicationTextPaint);
						}
					}
				}
				break;
		}
	}

	/**
	 * Compares abbreviated day names in the default locale for today and the given date, so it
	 * matches the day in the drawn week that has today's name.
	 */
	private boolean isCurrentDay(Calendar cal) {
		SimpleDateFormat sdfCurrentDay = new SimpleDateFormat("EEE", Locale.getDefault());
		String currentDate = sdfCurrentDay.format(Calendar.getInstance().getTime());
		String drawDate = sdfCurrentDay.format(cal.getTime());

		if (currentDate.equals(drawDate)) {
			return true;
		}
		return false;
	}

	private Paint getDayPaint(boolean isCurrentDay) {
		return isCurrentDay ? dayCurrentTextPaint : dayTextPaint;
	}

	/**
	 * Strips every "%" before parsing: "85%" gives 85. Text that does not parse, such as "", gives
	 * 100.
	 */
	private int getBatteryPercent(String string) {
		int battery = 100;

		try {
			battery = Integer.parseInt(string.replace("%", ""));
		} catch (NumberFormatException e) {
			battery = 100;
		}

		return battery;
	}

	/**
	 * Greedily fills three rows from the space-split words, always taking the first remaining word
	 * even if it is long. A word joins a row while the current length plus the word's length is at
	 * most the limit (the space is not counted); after the first misfit no later word joins that
	 * row. Example, limit 9: "Meeting with team at noon" gives "Meeting", "with team", "at noon".
	 * Words left after three rows are dropped, and missing rows are "".
	 */
	private ArrayList<String> setLongText(String leftText, int numberRowCharacters) {
		ArrayList<String> list = new ArrayList<String>(Arrays.asList(leftText.split(" ")));
		int rowNumbers = 3;
		ArrayList<String> stringArray = new ArrayList<>();

		if (leftText.length() >= 1) {
			for (int x = 0; x < rowNumbers; x++) {
				StringBuilder stringBuilder = new StringBuilder();

				ArrayList<Integer> linesInt = new ArrayList<>();

				if (list.size() >= 1) {
					boolean exceededRowCharacters = true;
					for (int i = 0; i < list.size(); i++) {
						if (stringBuilder.length() == 0) {
							stringBuilder.append(list.get(i));
							linesInt.add(i);
						} else if (stringBuilder.length() + list.get(i).length() <= numberRowCharacters && exceededRowCharacters) {
							stringBuilder.append(" ");
							stringBuilder.append(list.get(i));
							linesInt.add(i);
						} else {
							exceededRowCharacters = false;
						}
					}

					if (linesInt.size() >= 1) {
						// Used words are removed from the highest index down so the lower indices
						// stay valid while removing.
						Collections.reverse(linesInt);

						for (Integer integer : linesInt) {
							list.remove((int) integer);
						}
					}

				}

				if (stringBuilder.length() >= 1) {
					stringArray.add(stringBuilder.toString());
				} else {
					stringArray.add("");
				}
			}
		}

		return stringArray;
	}

	/**
	 * True unless "inAmbientMode" is on and "isDrawCompsSwitch" is off.
	 */
	private boolean drawComps() {
		return !sharedPrefs.getBoolean("inAmbientMode", false) | sharedPrefs.getBoolean("isDrawCompsSwitch", true);
	}

	/**
	 * Slots are drawn digital, date, watch, step; where they overlap, later slots cover earlier
	 * ones.
	 */
	private void drawDigital(Canvas canvas) {
		drawComplications(COMPLICATION_DIGITAL, canvas);
		drawComplications(COMPLICATION_DATE, canvas);
		drawComplications(COMPLICATION_WATCH, canvas);
		drawComplications(COMPLICATION_STEP, canvas);
	}

	/**
	 * Computes hand angles in degrees clockwise from 12. Example at 3:40:12.5: hour 3 × 30 + 0.5 ×
	 * 40 = 110, minute 40 × 6 = 240, and the second hand 75 when smooth or 72 otherwise.
	 */
	private void setTime() {
		analogCalendar.setTimeInMillis(System.currentTimeMillis());
		float hourRotationData = analogCalendar.get(Calendar.HOUR);
		float minuteRotationData = analogCalendar.get(Calendar.MINUTE);
		// The hour angle is truncated to a whole degree, so it moves in half-degree minute steps
		// rounded down, e.g. 3:41 gives 110.
		hourRotation = (int) ((hourRotationData * 30) + (0.5f * minuteRotationData));
		// Minutes add no seconds fraction, so the minute hand jumps 6° once a minute.
		minuteRotation = minuteRotationData * 6;

		float milliseconds = analogCalendar.get(Calendar.MILLISECOND) / 1000f;
		float seconds = analogCalendar.get(Calendar.SECOND) + milliseconds;

		if (sharedPrefs.getBoolean("isSmoothSwitch", false)) {
			secondRotation = seconds * 6;
		} else {
			secondRotation = analogCalendar.get(Calendar.SECOND) * 6;
		}
	}

	/**
	 * Copies the current angle for one id into rotationArray, which the hands and the seconds ring
	 * read.
	 */
	private void setRotation(int id) {
		switch (id) {
			case ROTATION_HOUR:
				startRotationArray.get(id);
				rotationArray.put(id, hourRotation);

				break;
			case ROTATION_MINUTE:
				startRotationArray.get(id);
				rotationArray.put(id, minuteRotation);

				break;
			case ROTATION_SECOND:
				startRotationArray.get(id);
				rotationArray.put(id, secondRotation);

				break;
		}
	}

	/**
	 * Angles are refreshed even when "isAnalogSwitch" is off. Outline ambient draws only hour and
	 * minute hands; every other case draws full hands, with the second hand still subject to the
	 * check inside analogNonAmbient.
	 */
	private void drawAnalog(Canvas canvas) {
		for (int id : ROTATION_IDS) {
			setRotation(id);
		}


		if (sharedPrefs.getBoolean("isAnalogSwitch", true)) {
			if (sharedPrefs.getBoolean("inAmbientMode", false)) {
				if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {
					analogAmbient(canvas, rotationArray.get(ROTATION_HOUR), rotationArray.get(ROTATION_MINUTE));
				} else {
					analogNonAmbient(canvas, rotationArray.get(ROTATION_HOUR), rotationArray.get(ROTATION_MINUTE), rotationArray.get(ROTATION_SECOND));
				}
			} else if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
				if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {
					analogAmbient(canvas, rotationArray.get(ROTATION_HOUR), rotationArray.get(ROTATION_MINUTE));
				} else {
					analogNonAmbient(canvas, rotationArray.get(ROTATION_HOUR), rotationArray.get(ROTATION_MINUTE), rotationArray.get(ROTATION_SECOND));
				}
			} else {
				analogNonAmbient(canvas, rotationArray.get(ROTATION_HOUR), rotationArray.get(ROTATION_MINUTE), rotationArray.get(ROTATION_SECOND));
			}
		}
	}

	/**
	 * Each matrix rotates the hand about a pivot inside the bitmap, at half its width and 74.5% of
	 * its height, then translates so that pivot lands on the face centre. The pivot is taken from
	 * the normal hand bitmaps' dimensions while the ambient bitmaps are drawn.
	 */
	private void analogAmbient(Canvas canvas, float hourRotation, float minuteRotation) {
		handHourMatrix.reset();
		handHourMatrix.setRotate(hourRotation, hourHandBitmap.getWidth() / 2, hourHandBitmap.getHeight() * 0.7450533f);
		handHourMatrix.postTranslate(mCenterX - (hourHandBitmap.getWidth() / 2), mCenterY - (hourHandBitmap.getHeight() * 0.7450533f));
		canvas.drawBitmap(hourHandAmbientBitmap, handHourMatrix, clockHandBitmapPaint);

		handMinuteMatrix.reset();
		handMinuteMatrix.setRotate(minuteRotation, minuteHandBitmap.getWidth() / 2, minuteHandBitmap.getHeight() * 0.7450533f);
		handMinuteMatrix.postTranslate(mCenterX - (minuteHandBitmap.getWidth() / 2), mCenterY - (minuteHandBitmap.getHeight() * 0.7450533f));
		canvas.drawBitmap(minuteHandAmbientBitmap, handMinuteMatrix, clockHandBitmapPaint);
	}

	/**
	 * For each hand the shadow is drawn first, rotated about the centre shifted by that hand's
	 * offset, then the tinted hand rotated about the true centre. save and restore keep each
	 * rotation from affecting the next draw, and the hour, minute, second order puts later hands
	 * on top.
	 */
	private void analogNonAmbient(Canvas canvas, float hourRotation, float minuteRotation, float secondRotation) {
		canvas.save();
		hourShadowCenterX = mCenterX + hourShadowX;
		hourShadowCenterY = mCenterY + hourShadowY;
		canvas.rotate(hourRotation, hourShadowCenterX, hourShadowCenterY);
		canvas.drawBitmap(hourHandShadowBitmap, (hourShadowCenterX) - (hourHandShadowBitmap.getWidth() / 2), (hourShadowCenterY) - (hourHandShadowBitmap.getHeight() * 0.7450533f), clockHandBitmapPaint);
		canvas.restore();

		canvas.save();
		canvas.rotate(hourRotation, mCenterX, mCenterY);
		canvas.drawBitmap(hourHandBitmap, (mCenterX) - (hourHandBitmap.getWidth() / 2), (mCenterY) - (hourHandBitmap.getHeight() * 0.7450533f), colorHoursTintBitmapPaint);
		canvas.restore();

		canvas.save();
		minuteShadowCenterX = mCenterX + minuteShadowX;
		minuteShadowCenterY = mCenterY + minuteShadowY;
		canvas.rotate(minuteRotation, minuteShadowCenterX, minuteShadowCenterY);
		canvas.drawBitmap(minuteHandShadowBitmap, minuteShadowCenterX - (minuteHandShadowBitmap.getWidth() / 2), minuteShadowCenterY - (minuteHandShadowBitmap.getHeight() * 0.7450533f), clockHandBitmapPaint);

		canvas.restore();

		canvas.save();
		canvas.rotate(minuteRotation, mCenterX, mCenterY);
		canvas.drawBitmap(minuteHandBitmap, (mCenterX) - (minuteHandBitmap.getWidth() / 2), (mCenterY) - (minuteHandBitmap.getHeight() * 0.7450533f), colorMinutesTintBitmapPaint);

		canvas.restore();

		// The second hand and its shadow are drawn only when not ambient and not a widget.
		if (!sharedPrefs.getBoolean("inAmbientMode", false) & !isWidget()) {

			canvas.save();
			secondShadowCenterX = mCenterX + secondShadowX;
			secondShadowCenterY = mCenterY + secondShadowY;
			canvas.rotate(secondRotation, secondShadowCenterX, secondShadowCenterY);
			canvas.drawBitmap(secondHandShadowBitmap, secondShadowCenterX - (secondHandShadowBitmap.getWidth() / 2), secondShadowCenterY - (secondHandShadowBitmap.getHeight() * 0.7450533f), clockHandBitmapPaint);

			canvas.restore();

			canvas.save();
			canvas.rotate(secondRotation, mCenterX, mCenterY);
			canvas.drawBitmap(secondHandBitmap, (mCenterX) - (secondHandBitmap.getWidth() / 2), (mCenterY) - (secondHandBitmap.getHeight() * 0.7450533f), colorSecondsTintBitmapPaint);

			canvas.restore();
		}
	}

	/**
	 * Numbers follow "isNumbersSwitch"; while ambient they are drawn only outside OUTLINE_MODE.
	 */
	private void drawNumbers(Canvas canvas) {
		if (sharedPrefs.getBoolean("inAmbientMode", false)) {
			if (sharedPrefs.getInt("screenMode", 0) != OUTLINE_MODE) {
				if (sharedPrefs.getBoolean("isNumbersSwitch", true)) {
					canvas.drawBitmap(numbersBitmap, (canvas.getWidth() / 2) - (numbersBitmap.getWidth() / 2), (canvas.getHeight() / 2) - (numbersBitmap.getHeight() / 2), numbersBitmapPaint);
				}
			}
		} else {
			if (sharedPrefs.getBoolean("isNumbersSwitch", true)) {
				canvas.drawBitmap(numbersBitmap, (canvas.getWidth() / 2) - (numbersBitmap.getWidth() / 2), (canvas.getHeight() / 2) - (numbersBitmap.getHeight() / 2), numbersBitmapPaint);
			}
		}
	}

	public void setNumbers() {
		return;
	}

	/**
	 * Registers or unregisters the time receiver (not in widget mode) and rebuilds the date
	 * formats when becoming visible. isWatchfaceReady is set true in both cases, which is what
	 * lets onDraw draw the face.
	 */
	public void onVisibilityChanged(boolean visible) {
		if (visible) {
			if (!isWidget()) {
				registerReceiver();
			}

			// Update date formats, in case they changed while we weren't visible.
			initFormats();

		} else {
			if (!isWidget()) {
				unregisterReceiver();
			}
		}
		isWatchfaceReady = true;
	}

	/**
	 * Listens for time-zone and clock changes so digitalTimeReceiver can reset the default-zone
	 * calendars. Each registerReceiver call must be matched by one unregisterReceiver before the
	 * next.
	 */
	public void registerReceiver() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		context.registerReceiver(digitalTimeReceiver, filter);
	}

	public void unregisterReceiver() {
		context.unregisterReceiver(digitalTimeReceiver);
	}

	/**
	 * Month ("MMM") and day ("d") formats are bound to digitalCalendar, so the date follows the
	 * digital time zone; they are rebuilt here to pick up the current default locale.
	 */
	private void initFormats() {
		monthFormat = new SimpleDateFormat("MMM", Locale.getDefault());
		monthFormat.setCalendar(digitalCalendar);
		dateFormat = new SimpleDateFormat("d", Locale.getDefault());
		dateFormat.setCalendar(digitalCalendar);
	}

	/**
	 * Only logs and clears stepsRequested; no drawing depends on this connection.
	 */
	@Override
	public void onConnected(Bundle bundle) {
		Log.d(TAG, "connected GoogleAPI");

		stepsRequested = false;
	}

	@Override
	public void onConnectionSuspended(int i) {
		Log.e(TAG, "suspended GoogleAPI");
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.e(TAG, "connectionFailed GoogleAPI");

	}

	public boolean isWatchfaceReady() {
		return isWatchfaceReady;
	}

	/**
	 * Decrements the angle and wraps to 0 once it reaches -360 or below. Example: -350 minus 15
	 * gives -365, stored as 0 rather than -5.
	 */
	private void setBackgroundRotateDegree(int rotateDegree) {
		backgroundRotateDegree = backgroundRotateDegree - rotateDegree;

		if (backgroundRotateDegree <= -360) {
			backgroundRotateDegree = 0;
		}
	}

	/**
	 * Stores the chosen text under "temp" as well as in currentTemp; commit writes it
	 * synchronously.
	 */
	public void setTemp() {
		if (sharedPrefs.getBoolean("isCelciusRadio", true)) {
			currentTemp = tempInCelcius + "°";
			prefEditor.putString("temp", currentTemp).commit();
		} else {
			currentTemp = tempInFahrenheit + "°";
			prefEditor.putString("temp", currentTemp).commit();
		}
	}

	private int backgroundRotateDegree;

	/**
	 * Only the first entry of DateFormatter's array is kept, and only when it is not null.
	 */
	public void setDateStrings() {
		DateFormatter dateFormatter = new DateFormatter(dateLines, sharedPrefs.getInt("dateFormat", 1), isAbrev);
		String[] dataArray = dateFormatter.getDateStringArray();

		if (dataArray[0] != null) {
			dateString1 = dataArray[0];
		}
	}

	/**
	 * drawClock is off while the icon is swapped so onDraw does not draw the recycled old icon.
	 * The new icon is scaled by the artwork scale so it matches the other art.
	 */
	public void setWeather() {
		drawClock = false;

		// The same stored "currentTemp" value feeds both fields: through ConverterUtil for
		// tempInCelcius and directly for tempInFahrenheit.
		tempInCelcius = ConverterUtil.convertFahrenheitToCelsius(pelteraData.getInt("currentTemp", 0));
		tempInFahrenheit = pelteraData.getInt("currentTemp", 0);
		setTemp();

		recycleBitmap(weatherIconBitmap);
		weatherIconBitmap = scaleImage(WeatherIcons.getWeatherIcon(pelteraData.getInt("weatherCondition", -1), context), screenWidth, false);

		drawClock = true;
	}

	/**
	 * Does nothing until SetupTask has created the Handler.
	 */
	public void updateSeconds() {
		if (mHandler != null) {
			mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, sharedPrefs.getInt("updateTime", 20));
		}
	}

	/**
	 * "default" means the device zone; any other stored string is handed to TimeZone.getTimeZone,
	 * which returns GMT for an id it does not know.
	 */
	public void setTimeZones() {
		if (!sharedPrefs.getString("analogTimeZoneSelectedId", "default").equals("default")) {
			analogCalendar.setTimeZone(TimeZone.getTimeZone(sharedPrefs.getString("analogTimeZoneSelectedId", "default")));
		} else {
			analogCalendar.setTimeZone(TimeZone.getDefault());
		}

		if (!sharedPrefs.getString("digitalTimeZoneSelectedId", "default").equals("default")) {
			digitalCalendar.setTimeZone(TimeZone.getTimeZone(sharedPrefs.getString("digitalTimeZoneSelectedId", "default")));
		} else {
			digitalCalendar.setTimeZone(TimeZone.getDefault());
		}
	}

	/**
	 * Stops the refresh loop by removing pending posts of the runnable; start resumes it.
	 */
	public void endWatchRefresh() {
		if (mHandler != null) {
			mHandler.removeCallbacks(refreshWatchRunnable);
		}
	}

//	Getters Setters

	public boolean isWidget() {
		return isWidget;
	}

	/**
	 * Only flips the flag; artwork and the frame image are not reloaded until scaleAllImages or a
	 * widget onDraw runs.
	 */
	public void setWidget(boolean widget) {
		isWidget = widget;
	}

	public boolean isLiveWallpaper() {
		return isLiveWallpaper;
	}

	public void setLiveWallpaper(boolean liveWallpaper) {
		isLiveWallpaper = liveWallpaper;
	}

	//	Garbage Collection
	private void recycleBitmap(Bitmap b) {
		// Safe for null. A recycled bitmap cannot be drawn again, so every recycle here must be
		// followed by reloading before the next onDraw.
		if (b != null) {
			b.recycle();
		}
	}

	/**
	 * Recycles every loaded artwork bitmap but not palletBitmap, canvasMaskBitmap or widgetBitmap.
	 * Afterwards scaleAllImages, for example through createWatchWidget as resetEverything does,
	 * must run before drawing again.
	 */
	public void recycleAllBitmaps() {
		Log.d(TAG, "recycleAllBitmaps()");
		recycleBitmap(background1Bitmap);
		recycleBitmap(background2Bitmap);
		recycleBitmap(background3Bitmap);
		recycleBitmap(chromeBitmap);
		recycleBitmap(largeMarkerBitmap);
		recycleBitmap(numbersBitmap);
		recycleBitmap(numbersSmallBitmap);
		recycleBitmap(markersBitmap);
		recycleBitmap(markersBoldBitmap);
		recycleBitmap(markersShadowsBitmap);
		recycleBitmap(plateBitmap);
		recycleBitmap(plateTopBitmap);
		recycleBitmap(digitalPlateBitmap);
		recycleBitmap(digitalPlateTopBitmap);
		recycleBitmap(datePlateBitmap);
		recycleBitmap(datePlateBottomBitmap);
		recycleBitmap(datePlateAmbientBitmap);
		recycleBitmap(batteryPlateBottomBitmap);
		recycleBitmap(batteryPlateSingleBitmap);
		recycleBitmap(batteryPlateBothBitmap);
		recycleBitmap(batteryPlateTopBitmap);
		recycleBitmap(hourHandBitmap);
		recycleBitmap(hourHandAmbientBitmap);
		recycleBitmap(hourHandShadowBitmap);
		recycleBitmap(minuteHandBitmap);
		recycleBitmap(minuteHandAmbientBitmap);
		recycleBitmap(minuteHandShadowBitmap);
		recycleBitmap(secondHandBitmap);
		recycleBitmap(secondHandShadowBitmap);
		recycleBitmap(emptyWatch);
		recycleBitmap(watchIconBitmap);
		recycleBitmap(phoneIconBitmap);
		recycleBitmap(weatherIconBitmap);
		recycleBitmap(stepCounterBitmap);
	}

	/**
	 * Maps the gap between two values to a step size in bands: up to 10 gives 2, up to 15 gives 3,
	 * up to 25 rises by one per 5, then by one per 10 up to 75, and anything larger gives 20.
	 * Example: a gap of 30 gives 6 and 80 gives 20; negative gaps give 2.
	 */
	private float getSpeed(float fromValue, float toValue) {
		float returnValue = 2;

		if (toValue - fromValue <= 10) {
			returnValue = 2;
		} else if (toValue - fromValue <= 15) {
			returnValue = 3;
		} else if (toValue - fromValue <= 20) {
			returnValue = 4;
		} else if (toValue - fromValue <= 25) {
			returnValue = 5;
		} else if (toValue - fromValue <= 35) {
			returnValue = 6;
		} else if (toValue - fromValue <= 45) {
			returnValue = 7;
		} else if (toValue - fromValue <= 55) {
			returnValue = 8;
		} else if (toValue - fromValue <= 65) {
			returnValue = 9;
		} else if (toValue - fromValue <= 75) {
			returnValue = 10;
		} else {
			returnValue = 20;
		}

		return returnValue;
	}

	// Returns the smaller of the two values
	private int smaller(int int1, int int2) {
		return (int1 > int2 ? int2 : int1);
	}

	/**
	 * Counts 0, 1, 2, 3, 4 and then wraps: 3 becomes 4 and 4 becomes 0.
	 */
	private int updateLongTextRefresh(int refresh) {
		int iteration = 0;
		if (refresh <= 3) {
			iteration = refresh + 1;
		}
		return iteration;
	}

	/**
	 * On a clock or time-zone change only calendars set to "default" are moved to the new device
	 * zone; calendars with a chosen zone keep it.
	 */
	final BroadcastReceiver digitalTimeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			String digitalTimeZoneId = sharedPrefs.getString("digitalTimeZoneSelectedId", "default");
			String analogTimeZoneId = sharedPrefs.getString("analogTimeZoneSelectedId", "default");

			if (digitalTimeZoneId.equals("default")) {
				digitalCalendar.setTimeZone(TimeZone.getDefault());
			}
			if (analogTimeZoneId.equals("default")) {
				analogCalendar.setTimeZone(TimeZone.getDefault());
			}

			// Time.clear applies the broadcast's zone id before setToNow, so time reflects the new
			// zone; when the extra is absent the zone is left as it was.
			String timeZone = intent.getStringExtra("time-zone");
			if (timeZone != null) {
				time.clear(intent.getStringExtra("time-zone"));
			}

			time.setToNow();
			// Formats are rebuilt so the date text follows the updated calendar and locale on the
			// next frame.
			initFormats();
		}
	};
}
