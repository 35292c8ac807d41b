/*
 * Static helpers used by the activity: the logo font from assets, a short vibration, the settings
 * and about dialogs, an interruptible sleep and boolean preferences. Both dialogs pause the engine
 * when opened, are not cancelable, and resume the engine only from their OK button, so leaving
 * them always goes through resume. The settings dialog writes each player's human or computer
 * choice straight into the Player object as soon as a radio button changes, with no way to undo it
 * on close.
 */
package com.evmevio.calasdoludo.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evmevio.calasdoludo.R;
import com.evmevio.calasdoludo.engine.GameEngine;
import com.evmevio.calasdoludo.model.Player;

public class Helper {

	public static Typeface getLogoTypeface(Context context) {
		// A new Typeface is created from the asset on every call.
		return Typeface.createFromAsset(context.getAssets(), "font/evmevio.ttf");
	}

	public static void vibrate(Context context) {
		Vibrator vibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrates for 35 milliseconds.
		vibrator.vibrate(35);
	}

	public static void showSettingsDialog(final Activity activity,
			final GameEngine engine) {
		// Paused before the dialog is built; the OK handler below resumes it.
		engine.pause();
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.settings,
				(ViewGroup) activity.findViewById(R.id.dialog_settings));
		// each player has four consecutive ids: label, radio group, human, computer
		int id = R.id.settings_player_1_label;
		// Relies on the generated ids being sequential in layout order: player i uses ids from
		// settings_player_1_label + 4*i, so the third player (i = 2) reads base+8 to base+11.
		for (int i = 0; i < engine.getPlayers().length; i++) {
			final Player player = engine.getPlayers()[i];
			TextView label = (TextView) dialogView.findViewById(id++);
			RadioGroup radio = (RadioGroup) dialogView.findViewById(id++);
			RadioButton human = (RadioButton) dialogView.findViewById(id++);
			RadioButton computer = (RadioButton) dialogView.findViewById(id++);

			label.setText(player.getName());
			// The two buttons start out showing the player's current isComputer value.
			human.setChecked(!player.isComputer());
			computer.setChecked(player.isComputer());

			radio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					RadioButton radioButton = (RadioButton) group
							.findViewById(checkedId);
					Log.i("Helper", radioButton.getText().toString() + " = "
							+ activity.getResources().getString(R.string.dialog_settings_label_computer) + " ?");
					// A player becomes a computer only if the checked button's text equals the
					// computer label string; any other text, such as the human label, sets it to
					// human.
					player.setComputer(radioButton.getText().toString()
							.equals(activity.getResources().getString(R.string.dialog_settings_label_computer)));
				}
			});

		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(R.drawable.settings).setTitle(R.string.dialog_settings_title)
			.setCancelable(false).setView(dialogView).setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					engine.resume();
				}
			});
		builder.create().show();
	}

	public static void showAboutDialog(final Activity activity,
			final GameEngine engine) {
		engine.pause();
		String appName = activity.getString(R.string.app_name);
		String version = "";
		try {
			PackageInfo pinfo = activity.getPackageManager().getPackageInfo(
					activity.getPackageName(), 0);
			// If the lookup throws, version stays empty and the title becomes the app name
			// followed by one space.
			version = "ver. " + pinfo.versionName;
		} catch (Exception e) {
		}
		String title = appName + " " + version;

		final Dialog dialog = new Dialog(activity);
		dialog.setContentView(R.layout.about);
		dialog.setTitle(title);
		// As with settings, only the OK button closes the dialog and resumes the engine.
		dialog.setCancelable(false);
		Button dialogButtonOk = (Button) dialog.findViewById(R.id.about_dialog_button_ok);
		dialogButtonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				engine.resume();
			}
		});

		dialog.show();
	}

	/**
	 * Wait for a specified amount of time
	 */
	public static void sleep(long time) {
		try {
			// On interruption the wait ends early and the error is logged; catching the exception
			// leaves the thread's interrupt flag cleared.
			Thread.sleep(time);
		} catch (InterruptedException e) {
			Log.e("Helper", "Failed to wait: " + e);
		}
	}

	public static boolean getProperty(Activity activity, String key,
			boolean defaultValue) {
		// getPreferences gives the store private to the calling activity, the same one Main uses
		// for its splash time stamp when Main is passed.
		SharedPreferences prefs = activity.getPreferences(Activity.MODE_PRIVATE);
		return prefs.getBoolean(key, defaultValue);
	}

	public static void setProperty(Activity activity, String key, boolean value) {
		SharedPreferences prefs = activity.getPreferences(Activity.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putBoolean(key, value);
		// commit writes synchronously before returning.
		prefsEditor.commit();
	}
}
