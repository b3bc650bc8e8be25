/*
 * Robolectric tests that build MainActivity once per test and check it through its views, its
 * sound pool and its MediaPlayer. start() registers the tune's media info, records the launch time
 * and runs the activity through setup, and each test then acts on the views or the controller.
 * Helpers read the drawable resource ids of backgrounds and icons, count visible eyes and collect
 * sound-pool playbacks over all meow resources. Blink timing is checked against the saved launch
 * time by moving the main looper's clock by hand.
 */
package com.calletix.catorchestra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Array index equals the tag each cat button carries, so CATS[i] is the cat whose tag is i.
	 */
	private static final int[] CATS = { R.id.cat1, R.id.cat2, R.id.cat3,
			R.id.cat4, R.id.cat5, R.id.cat6 };
	private static final int[] EYES = { R.id.eyes1, R.id.eyes2, R.id.eyes3,
			R.id.eyes4, R.id.eyes5, R.id.eyes6, R.id.eyes7 };
	/**
	 * One resource per sound index that playSound accepts, 0 to 6.
	 */
	private static final int[] MEOWS = { R.raw.miau1, R.raw.miau2,
			R.raw.miau3, R.raw.miau4, R.raw.miau5, R.raw.miau6, R.raw.miau7 };

	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	/**
	 * Uptime taken just before setup, so blink times can be measured from launch.
	 */
	private long started;

	@Before
	public void start() {
		// The device's decoder tells the tune's length; here the test does.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
				"android.resource://com.calletix.catorchestra/" + R.raw.miaow),
				new ShadowMediaPlayer.MediaInfo(1200, 0));
		started = SystemClock.uptimeMillis();
		// setup() takes the activity through create, start and resume, so the first frame's timers
		// are already posted.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	private int resId(Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	private ImageButton view(int id) {
		return (ImageButton) activity.findViewById(id);
	}

	private ShadowSoundPool pool() {
		// Reads the private soundPool field by name, so renaming that field breaks every sound
		// assertion.
		return shadowOf((SoundPool) ReflectionHelpers.getField(activity,
				"soundPool"));
	}

	/**
	 * Collects playbacks across all seven meow resources, because a cat may play any of them.
	 */
	private List<ShadowSoundPool.Playback> playbacks() {
		List<ShadowSoundPool.Playback> all = new ArrayList<>();
		for (int meow : MEOWS)
			all.addAll(pool().getResourcePlaybacks(meow));
		return all;
	}

	private boolean touch(int id, int action) {
		// The event lands at (10, 10) inside the button; the return value is whether the touch
		// listener consumed it.
		return view(id).dispatchTouchEvent(
				MotionEvent.obtain(0, 0, action, 10, 10, 0));
	}

	/**
	 * A blink shows exactly one eye, so this is 0 or 1 in every test here.
	 */
	private int visibleEyes() {
		int visible = 0;
		for (int eye : EYES)
			if (activity.findViewById(eye).getVisibility() == View.VISIBLE)
				visible++;
		return visible;
	}

	@Test
	public void startsFullScreenWithCatsAndSounds() {
		Window window = activity.getWindow();
		assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((window.getAttributes().flags
				& WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		int[] images = { R.drawable.cat12, R.drawable.cat9, R.drawable.cat3,
				R.drawable.cat7, R.drawable.cat1, R.drawable.cat5 };
		for (int i = 0; i < CATS.length; i++) {
			assertEquals(i, view(CATS[i]).getTag());
			assertEquals(images[i], resId(view(CATS[i]).getBackground()));
		}
		assertEquals(0, visibleEyes());
		assertEquals(R.drawable.control_pause,
				resId(view(R.id.imageButtonPlay).getDrawable()));
		assertTrue(activity.music.isLooping());
		assertFalse(activity.music.isPlaying());
		// Each index 0 to 6 must map to its own resource, giving one playback per call.
		for (int i = 0; i < MEOWS.length; i++)
			activity.playSound(i, 1f);
		assertEquals(MEOWS.length, playbacks().size());
	}

	@Test
	public void touchingCatsMeowsAndShowsPressedImage() {
		activity.getSystemService(AudioManager.class).setStreamVolume(
				AudioManager.STREAM_MUSIC, 7, 0);
		// Cat 1 plays two sounds on ACTION_DOWN, and the listener must consume the event.
		assertTrue(touch(R.id.cat1, MotionEvent.ACTION_DOWN));
		List<ShadowSoundPool.Playback> played = playbacks();
		assertEquals(2, played.size());
		float[] rates = { played.get(0).rate, played.get(1).rate };
		// Sorted because the test doesn't fix which of the two sounds is played first.
		Arrays.sort(rates);
		assertEquals(0.95f, rates[0], 0);
		assertEquals(1.3f, rates[1], 0);
		// The pool volume is the stream volume over its maximum, here 7 out of 15, on both
		// channels.
		assertEquals(7f / 15, played.get(0).leftVolume, 1e-6);
		assertEquals(7f / 15, played.get(1).rightVolume, 1e-6);
		assertEquals(R.drawable.cat11, resId(view(R.id.cat1).getBackground()));

		// ACTION_MOVE is not consumed and leaves the pressed image in place.
		assertFalse(activity.onTouch(view(R.id.cat1), MotionEvent.obtain(0, 0,
				MotionEvent.ACTION_MOVE, 10, 10, 0)));
		assertEquals(R.drawable.cat11, resId(view(R.id.cat1).getBackground()));
		touch(R.id.cat1, MotionEvent.ACTION_UP);
		assertEquals(R.drawable.cat12, resId(view(R.id.cat1).getBackground()));
		// Releasing swaps back to the idle image but plays nothing more.
		assertEquals(2, playbacks().size());

		// Clearing first lets cat 2's single playback be counted on its own.
		pool().clearPlayed();
		touch(R.id.cat2, MotionEvent.ACTION_DOWN);
		assertEquals(1, playbacks().size());
		assertEquals(1.5f, playbacks().get(0).rate, 0);
	}

	@Test
	public void playButtonTogglesTheTune() {
		ImageButton play = view(R.id.imageButtonPlay);
		play.performClick();
		assertTrue(activity.music.isPlaying());
		assertEquals(R.drawable.control_play, resId(play.getDrawable()));
		play.performClick();
		assertFalse(activity.music.isPlaying());
		assertEquals(R.drawable.control_pause, resId(play.getDrawable()));
	}

	@Test
	public void leavingPausesThePlayingTune() {
		view(R.id.imageButtonPlay).performClick();
		// Pausing the activity stops the tune and resets the icon to its not-playing state.
		controller.pause();
		assertFalse(activity.music.isPlaying());
		assertEquals(R.drawable.control_pause,
				resId(view(R.id.imageButtonPlay).getDrawable()));
	}

	@Test
	public void eyesBlinkFromTwoSecondsOn() {
		// Each frame would move the clock on by 16 ms; paused, only the test moves it.
		ShadowChoreographer.setPaused(true);
		Looper main = Looper.getMainLooper();
		// Moves the clock to 1999 ms after launch, one millisecond before the first blink is due.
		shadowOf(main).idleFor(Duration.ofMillis(started + 1999
				- SystemClock.uptimeMillis()));
		assertEquals(0, visibleEyes());
		shadowOf(main).idleFor(Duration.ofMillis(1));
		assertEquals(1, visibleEyes());
		long firstBlink = SystemClock.uptimeMillis();
		// A blink lasts under 60 ms, after which the eye is hidden again.
		shadowOf(main).idleFor(Duration.ofMillis(60));
		assertEquals(0, visibleEyes());
		// Steps 1 ms at a time with a 3000 ms cap, so a missing blink ends the loop instead of
		// hanging the test.
		while (visibleEyes() == 0 && SystemClock.uptimeMillis() < firstBlink + 3000)
			shadowOf(main).idleFor(Duration.ofMillis(1));
		assertEquals(1, visibleEyes());
		long gap = SystemClock.uptimeMillis() - firstBlink;
		// The next blink comes between 2 and 3 seconds after the first.
		assertTrue(gap >= 2000 && gap < 3000);
	}

	@Test
	public void destroyingStopsTheBlinking() {
		// Runs up to the first blink time after destroy; no eye may appear, so the blink callbacks
		// must be gone.
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(started
				+ 2000 - SystemClock.uptimeMillis()));
		assertEquals(0, visibleEyes());
	}

	@Test
	@Config(qualifiers = "w1280dp-h720dp")
	public void firstFocusFitsTheCatsToTheScreen() {
		View content = activity.findViewById(android.R.id.content);
		assertEquals(1280, content.getWidth());
		assertEquals(720, content.getHeight());
		controller.windowFocusChanged(true);
		// Focus is gained, lost and gained again; a second fit would scale by 1.5 twice and fail
		// the sizes below.
		controller.windowFocusChanged(false);
		controller.windowFocusChanged(true);
		// Aspects 1.6 and 1.5 give scale 1.5, and (1280 - 1200) / 4 = 20 is the shift.
		ViewGroup.MarginLayoutParams root = (ViewGroup.MarginLayoutParams) activity
				.findViewById(R.id.invariant).getLayoutParams();
		// 1200 by 720 is the 800 by 480 layout times 1.5.
		assertEquals(1200, root.width);
		assertEquals(720, root.height);
		assertEquals(20, root.leftMargin);
		assertEquals(-20, root.rightMargin);
		ViewGroup.MarginLayoutParams cat = (ViewGroup.MarginLayoutParams) view(
				R.id.cat1).getLayoutParams();
		// Cat 1's 120 by 200 size, 10 left margin and 240 top margin are scaled by 1.5, and the 20
		// px shift is added to its left margin.
		assertEquals(180, cat.width);
		assertEquals(300, cat.height);
		assertEquals(15 + 20, cat.leftMargin);
		assertEquals(360, cat.topMargin);
		// MATCH_PARENT is left as it is, not multiplied.
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, activity
				.findViewById(R.id.imageView1).getLayoutParams().width);
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void scalingKeepsTextInPixels() {
		TextView text = new TextView(activity);
		text.setLayoutParams(new ViewGroup.LayoutParams(100, 50));
		// Set in pixels so the result reads back as a plain 20 times 1.5.
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20);
		MainActivity.scaleViewAndChildren(text, 1.5f, 0);
		// At xhdpi one sp is two pixels, so text scaled in sp units would read 60 instead of 30.
		assertEquals(30, text.getTextSize(), 0);
	}

	@Test
	public void linkButtonOpensTheWebPage() {
		// The link button starts an ACTION_VIEW intent for the app's web page.
		view(R.id.imageButton1).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.catorchestra.example/p/app.html",
				intent.getDataString());
	}

	@Test
	public void optionsMenuHasSettings() {
		RoboMenu menu = new RoboMenu(activity);
		// onCreateOptionsMenu must return true for the menu to be shown, with the single Settings
		// item.
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals(1, menu.size());
		MenuItem item = menu.getItem(0);
		assertEquals(R.id.action_settings, item.getItemId());
		assertEquals("Settings", item.getTitle().toString());
	}
}
