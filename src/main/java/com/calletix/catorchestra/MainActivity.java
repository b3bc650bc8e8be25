/*
 * Runs a full-screen view of six touchable cats. Pressing a cat swaps it to a pressed image and
 * plays a random meow at that cat's own playback rate, and releasing restores the normal image.
 * Each cat button's tag, set in onCreate, is the index into the pitch, catImage and
 * catImageClicked arrays. A task on blinkHandler reschedules itself to briefly show one of seven
 * eye views at a time, and toggleSound starts and pauses a looping MediaPlayer tune. The layout is
 * scaled to the window once, when the first focus change arrives, and onDestroy stops the blinking
 * and releases both audio players.
 */
package com.calletix.catorchestra;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.Random;

public class MainActivity extends Activity implements View.OnTouchListener {
	private SoundPool soundPool;
	private int[] sounds;
	/**
	 * Normal and pressed background images for each cat, both indexed by the cat's tag from 0 to
	 * 5, like pitch.
	 */
	private int[] catImage;
	private int[] catImageClicked;
	/**
	 * Playback rate for each cat index, passed to SoundPool.play, so the six cats sound higher or
	 * lower from the same samples.
	 */
	private float[] pitch = { 1.3f, 1.5f, 0.7f, 1.0f, 1.8f, 0.85f };
	private ImageView[] eyes;
	MediaPlayer music;
	private Handler blinkHandler = new Handler();
	private Runnable blinkTask = new Runnable() {
		@Override
		public void run() {
			final Random random = new Random();
			// Picks one of the seven eye views; eye is final so the hide task below can capture
			// it.
			final int eye = random.nextInt(eyes.length);

			eyes[eye].setVisibility(View.VISIBLE);
			Handler handler = new Handler();
			Runnable hideTask = new Runnable() {
				@Override
				public void run() {
					eyes[eye].setVisibility(View.INVISIBLE);
				}
			};
			// Hides the same eye 60 ms later, which makes the blink short.
			handler.postDelayed(hideTask, 60);
			// Reschedules itself 2000 to 2999 ms later, so blinking keeps going until onDestroy.
			blinkHandler.postDelayed(this, random.nextInt(1000) + 2000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);

		catImage = new int[] { R.drawable.cat12, R.drawable.cat9,
				R.drawable.cat3, R.drawable.cat7, R.drawable.cat1,
				R.drawable.cat5 };

		catImageClicked = new int[] { R.drawable.cat11, R.drawable.cat10,
				R.drawable.cat4, R.drawable.cat8, R.drawable.cat2,
				R.drawable.cat6 };

		eyes = new ImageView[] { (ImageView) findViewById(R.id.eyes1),
				(ImageView) findViewById(R.id.eyes2),
				(ImageView) findViewById(R.id.eyes3),
				(ImageView) findViewById(R.id.eyes4),
				(ImageView) findViewById(R.id.eyes5),
				(ImageView) findViewById(R.id.eyes6),
				(ImageView) findViewById(R.id.eyes7) };
		// Starts the blink loop two seconds after creation.
		blinkHandler.postDelayed(blinkTask, 2000);

		ImageButton cat;
		cat = (ImageButton) findViewById(R.id.cat1);
		cat.setOnTouchListener(this);
		// onTouch reads this tag to choose the cat's pitch and images.
		cat.setTag(0);

		cat = (ImageButton) findViewById(R.id.cat2);
		cat.setOnTouchListener(this);
		cat.setTag(1);

		cat = (ImageButton) findViewById(R.id.cat3);
		cat.setOnTouchListener(this);
		cat.setTag(2);

		cat = (ImageButton) findViewById(R.id.cat4);
		cat.setOnTouchListener(this);
		cat.setTag(3);

		cat = (ImageButton) findViewById(R.id.cat5);
		cat.setOnTouchListener(this);
		cat.setTag(4);

		cat = (ImageButton) findViewById(R.id.cat6);
		cat.setOnTouchListener(this);
		cat.setTag(5);

		// Cat sounds
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
		// Seven samples are loaded; the SoundPool allows at most four streams at once, and play
		// takes the ids that load returns.
		sounds = new int[7];
		sounds[0] = soundPool.load(this, R.raw.miau1, 1);
		sounds[1] = soundPool.load(this, R.raw.miau2, 1);
		sounds[2] = soundPool.load(this, R.raw.miau3, 1);
		sounds[3] = soundPool.load(this, R.raw.miau4, 1);
		sounds[4] = soundPool.load(this, R.raw.miau5, 1);
		sounds[5] = soundPool.load(this, R.raw.miau6, 1);
		sounds[6] = soundPool.load(this, R.raw.miau7, 1);

		// Background tune
		music = MediaPlayer.create(this, R.raw.miaow);
		// create() returns an already prepared player, so looping is set before prepare() can throw
		music.setLooping(true);
		try {
			music.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pauses the tune when the activity leaves the foreground and sets the play button image
		// at the same time.
		if (music.isPlaying()) {
			((ImageButton) findViewById(R.id.imageButtonPlay))
					.setImageResource(R.drawable.control_pause);
			music.pause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		blinkHandler.removeCallbacks(blinkTask);
		music.release();
		soundPool.release();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);
		// Views have their real sizes once the window has focus, which is why scaling is triggered
		// here rather than in onCreate.
		scaleContents(findViewById(R.id.invariant),
				findViewById(android.R.id.content));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	public void playSound(int sound, float speed) {
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		float actualVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Scales the effect to the music stream's current setting; for example, level 7 of 15
		// gives about 0.47 on both channels.
		float volume = actualVolume / maxVolume;
		// Priority 1, loop 0 so the sample plays once, and speed as the playback rate.
		soundPool.play(sounds[sound], volume, volume, 1, 0, speed);
	}

	public void toggleSound(View v) {
		ImageButton b = (ImageButton) v;
		// Switches between starting and pausing the tune and sets the button image each time.
		if (!music.isPlaying()) {
			b.setImageResource(R.drawable.control_play);
			music.start();
		} else {
			b.setImageResource(R.drawable.control_pause);
			music.pause();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ImageButton b = (ImageButton) v;
		int catNum = (Integer) v.getTag();
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			final Random random = new Random();
			// Plays any of the seven samples at this cat's rate; cat 0 also layers a second random
			// sample at 0.95.
			playSound(random.nextInt(sounds.length), pitch[catNum]);
			if (catNum == 0)
				playSound(random.nextInt(sounds.length), 0.95f);
			b.setBackgroundResource(catImageClicked[catNum]);
			// Returning true claims the gesture, so the matching ACTION_UP also reaches this
			// listener and restores the image.
			return true;
		} else {
			if (event.getAction() == MotionEvent.ACTION_UP)
				b.setBackgroundResource(catImage[catNum]);
		}
		// Other actions, including UP, are not consumed.
		return false;
	}

	/**
	 * Set by the first scaling, so later focus changes do not scale the already scaled views a
	 * second time.
	 */
	private boolean scaled = false;

	/**
	 * Scales the main view and all its children once, so that it fits into
	 * the full-screen contents, and shifts it horizontally.
	 * 
	 * @param mainView
	 *            is the parent to scale
	 * @param fullScreenContents
	 *            is the container whose size the parent is fitted to
	 */
	private void scaleContents(final View mainView,
			final View fullScreenContents) {
		if (scaled)
			return;
		scaled = true;
		final float screenWidth = mainView.getWidth();
		final float fullWidth = fullScreenContents.getWidth();
		final float widthAspect = fullWidth / screenWidth;
		final float heightAspect = (float) fullScreenContents.getHeight()
				/ (float) mainView.getHeight();
		// The smaller ratio is used so the layout fits in both directions. Example: an 800x480
		// layout in 1280x720 gives ratios 1.6 and 1.5, so scale is 1.5 and dx = (1280 - 1200) / 4
		// = 20.
		final float scale = Math.min(widthAspect, heightAspect);
		final float dx = Math.max(0, fullWidth - screenWidth * scale) / 4;

		scaleViewAndChildren(mainView, scale, dx);
	}

	public static void scaleViewAndChildren(View root, float scale, float dx) {
		final ViewGroup.LayoutParams layoutParams = root.getLayoutParams();

		// scale the view itself
		if (layoutParams.width != ViewGroup.LayoutParams.FILL_PARENT
				&& layoutParams.width != ViewGroup.LayoutParams.WRAP_CONTENT) {
			// The compound assignment truncates the float product back to an int.
			layoutParams.width *= scale;
		}
		if (layoutParams.height != ViewGroup.LayoutParams.FILL_PARENT
				&& layoutParams.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
			layoutParams.height *= scale;
		}

		// scale the view's margin
		if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
			marginLayoutParams.leftMargin *= scale;
			marginLayoutParams.rightMargin *= scale;
			marginLayoutParams.topMargin *= scale;
			marginLayoutParams.bottomMargin *= scale;
			// Shift sides by dx
			marginLayoutParams.leftMargin += dx;
			marginLayoutParams.rightMargin -= dx;
		}
		// Adding dx on the left and taking it from the right moves the view right by dx at every
		// level of the tree. Setting the params back makes the view lay out again with its new
		// size and margins.
		root.setLayoutParams(layoutParams);

		// scale the view's padding
		root.setPadding((int) (root.getPaddingLeft() * scale),
				(int) (root.getPaddingTop() * scale),
				(int) (root.getPaddingRight() * scale),
				(int) (root.getPaddingBottom() * scale));

		// scale the text size
		if (root instanceof TextView) {
			TextView textView = (TextView) root;
			// getTextSize returns pixels, so the new size is set in pixel units to avoid a second
			// density conversion.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					textView.getTextSize() * scale);
		}

		if (root instanceof ViewGroup) {
			ViewGroup groupView = (ViewGroup) root;
			for (int cnt = 0; cnt < groupView.getChildCount(); ++cnt) {
				// Recurses depth first, passing the same scale and dx to each child.
				scaleViewAndChildren(groupView.getChildAt(cnt), scale, dx);
			}
		}
	}

	public void gotoSite(View v) {
		Uri webpage = Uri.parse("http://www.catorchestra.example/p/app.html");
		// Opens the page in whichever app handles viewing this URI.
		Intent browse = new Intent(Intent.ACTION_VIEW, webpage);
		startActivity(browse);
	}

}
