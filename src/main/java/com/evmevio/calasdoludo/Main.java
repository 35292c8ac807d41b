/*
 * Hosts the game screen and wires the GameEngine to the Android activity lifecycle. onCreate
 * builds the layout, loads the ad, links the logo text to a web page, then creates the engine and
 * calls init, start and restoreGame in that order. onResume may play a splash animation at most
 * once an hour, tracked by a static flag and a stored time stamp, and then resumes the engine.
 * onPause pauses the engine and onDestroy stops it and saves the game. Options-menu items start a
 * new game or open the settings and about dialogs in Helper.
 */
package com.evmevio.calasdoludo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.evmevio.calasdoludo.common.Constants;
import com.evmevio.calasdoludo.common.Helper;
import com.evmevio.calasdoludo.engine.GameEngine;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

public class Main extends Activity {
	/**
	 * Item ids given to menu.add and matched in onMenuItemSelected, so they must stay distinct.
	 */
	private static final int MENU_NEW_GAME = 1;
	private static final int MENU_SETTINGS = 2;
	private static final int MENU_ABOUT = 3;

	private Menu menu;
	/**
	 * Both flags start false and nothing here changes them, so the ad and splash run unless edited
	 * in code.
	 */
	private boolean SPLASH_DISABLED = false;
	private boolean AD_DISABLED = false;
	/**
	 * Static, so it keeps its value when the activity is recreated in the same process; a fresh
	 * process starts with true, so the first resume shows the splash whatever the stored time
	 * stamp is.
	 */
	private static boolean showSplash = true;
	/**
	 * Set in onCreate, which runs before any onResume, onPause or onDestroy of this instance.
	 */
	private GameEngine engine = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("Ludo", "onCreate");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);
		setTitle(R.string.app_name);
		if (!AD_DISABLED) {
			// ad
			AdView ad = (AdView) findViewById(R.id.ad);
			ad.loadAd(new AdRequest());
		}
		// logo linking to the website
		TextView adLogoText = (TextView) findViewById(R.id.ad_logo);
		adLogoText.setTypeface(Helper.getLogoTypeface(this));
		adLogoText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse(Constants.URL_EVMEVIO)));
			}
		});

		// GameEngine
		this.engine = new GameEngine();
		// restoreGame runs only after init and start; it pairs with the saveGame call in
		// onDestroy.
		this.engine.init(this);
		this.engine.start();
		this.engine.restoreGame();

	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("Ludo", "On resume");

		// do we perform a new splash?
		SharedPreferences prefs = this.getPreferences(Activity.MODE_PRIVATE);
		// The time stamp is checked only when the flag is already off, so a true flag skips the
		// preference read.
		if (!showSplash) {
			// show the splash again once an hour has passed since the last one
			long lastSplashTimeStamp = prefs
					.getLong("LAST_SPLASH_TIME_STAMP", 0);
			// Example: a splash at time T is shown again only when now exceeds T + 3,600,000 ms
			// (one hour); if no stamp is stored the default 0 makes any current time pass.
			if (System.currentTimeMillis() > lastSplashTimeStamp + 3600000) {
				showSplash = true;
			}
		}
		if (!SPLASH_DISABLED && showSplash) {
			TextView splashText = (TextView) findViewById(R.id.splash_text);
			splashText.setTypeface(Helper.getLogoTypeface(this));
			// The text fades in and out while the whole splash view fades out; both animations
			// start together.
			splashText.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.fade_in_and_out));
			Animation fadeOutAnimation = AnimationUtils.loadAnimation(this,
					R.anim.fade_out);
			View splash = findViewById(R.id.splash);
			splash.startAnimation(fadeOutAnimation);

			// save splash time stamp
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putLong("LAST_SPLASH_TIME_STAMP",
					System.currentTimeMillis());
			// commit writes synchronously, so the stamp is stored before the engine resumes.
			prefsEditor.commit();
			// splash will not be shown for another hour
			showSplash = false;
		}
		// Runs on every resume, whether or not a splash was shown.
		this.engine.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i("Ludo", "On pause");
		if (engine != null) {
			Log.i("Main", "Pause engine");
			engine.pause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// when closing the app
		if (this.engine != null) {
			Log.i("Ludo", "Stop engine and reset game view");
			// The engine is stopped before its game is saved.
			this.engine.stop();
			this.engine.saveGame();
		}

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		Log.i("Ludo", "onCreateContextMenu");
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Log.i("Ludo", "onPrepareOptionsMenu");
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.i("Ludo", "onCreateOptionsMenu");
		super.onCreateOptionsMenu(menu);
		// Kept so the new-game branch in onMenuItemSelected can close the menu.
		this.menu = menu;
		menu.add(0, MENU_NEW_GAME, 0, R.string.menu_new_game).setIcon(
				R.drawable.new_game);
		menu.add(0, MENU_SETTINGS, 1, R.string.menu_settings).setIcon(
				R.drawable.settings);
		menu.add(0, MENU_ABOUT, 2, R.string.menu_about).setIcon(
				R.drawable.about);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case MENU_NEW_GAME:
			// Relies on this.menu set in onCreateOptionsMenu, which runs before any item can be
			// selected.
			this.menu.close();
			engine.newGame();
			break;
		case MENU_SETTINGS:
			// Both dialogs pause the engine themselves and resume it only when their OK button is
			// pressed.
			Helper.showSettingsDialog(this, engine);
			break;
		case MENU_ABOUT:
			Helper.showAboutDialog(this, engine);
			break;
		default:
			// Ids other than the three above go to the default handling.
			result = super.onMenuItemSelected(featureId, item);
			break;
		}
		return result;
	}

}
