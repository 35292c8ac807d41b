/*
 * Robolectric tests of Main as an activity: the splash fade and its hourly timing, the logo link,
 * the options menu, the settings and about dialogs, saving and restoring the game through
 * preferences, and pausing. Each test seeds Main's preferences and starts it through Play.start.
 * It reaches the GameEngine by reflection, scripts the rolls with Play.dice, and uses waitFor,
 * which keeps the main looper running while the engine works. Tests marked with ShadowGameSurface
 * get a Bitmap-backed surface, so board pixels can be read and taps on the board reach the view.
 */
package com.evmevio.calasdoludo;

import static com.evmevio.calasdoludo.Play.at;
import static com.evmevio.calasdoludo.Play.red;
import static com.evmevio.calasdoludo.Play.waitFor;
import static com.evmevio.calasdoludo.Play.waitingFor;
import static com.evmevio.calasdoludo.engine.GameEngine.State.DICE_ROLLING;
import static com.evmevio.calasdoludo.engine.GameEngine.State.WAITING_FOR_DICE;
import static com.evmevio.calasdoludo.engine.GameEngine.State.WAITING_FOR_PIECE_CLICK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evmevio.calasdoludo.common.Constants;
import com.evmevio.calasdoludo.engine.GameEngine;
import com.evmevio.calasdoludo.model.Piece;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Test
	@Config(shadows = ShadowGameSurface.class)
	public void splashFadesOnceAnHourAndLeavesTheBoardInViewAndTakingTaps() throws Exception {
		// Sets Main's static showSplash flag by reflection before Main starts, so this start shows
		// the splash.
		ReflectionHelpers.setStaticField(Main.class, "showSplash", true);
		// Taken before the start, so the stored splash time stamp can be checked as no older than
		// this run.
		long before = System.currentTimeMillis();
		ActivityController<Main> controller = Play.start(null, 0, false);
		Main main = controller.get();
		View splash = main.findViewById(R.id.splash);
		// One animation on the splash and one on its text show that the fade ran once.
		assertEquals(1, shadowOf(splash).getAnimations().size());
		assertEquals(1, shadowOf((View) main.findViewById(R.id.splash_text)).getAnimations().size());
		assertTrue(Play.prefs().getLong("LAST_SPLASH_TIME_STAMP", 0) >= before);

		Bitmap screen = Play.screen(main);
		Piece piece = red(main, 0);
		int[] board = new int[2];
		main.findViewById(R.id.game_view).getLocationInWindow(board);
		// The screen Bitmap covers the whole window, so the piece's view coordinates are shifted
		// by the game view's place in the window. StartTest expects the same colour under the red
		// pieces.
		assertEquals(0xFF8B0000, screen.getPixel(board[0] + piece.getPhysics().getX(), board[1] + piece.getPhysics().getY()));
		Rect dice = Play.diceRect(main);
		// Taps the decor view in window coordinates, so the touch travels down the view hierarchy
		// to the game view. DICE_ROLLING shows that the board took the tap after the splash.
		Play.tap(main.getWindow().getDecorView(), board[0] + dice.centerX(), board[1] + dice.centerY());
		assertEquals(DICE_ROLLING, Play.engine(main).getState());

		// A resume within the hour adds no animation; the count stays at one.
		controller.pause().resume();
		assertEquals(1, shadowOf(splash).getAnimations().size());
		// Moves the stamp back by 3600001 ms, one millisecond more than an hour, so the next
		// resume starts a second fade.
		Play.prefs().edit().putLong("LAST_SPLASH_TIME_STAMP", System.currentTimeMillis() - 3600001).commit();
		controller.pause().resume();
		assertEquals(2, shadowOf(splash).getAnimations().size());
	}

	@Test
	public void tappingTheLogoOpensTheWebsite() {
		// The logo click has to start an ACTION_VIEW intent whose data is the URL constant.
		Main main = Play.start(null, 0, false).get();
		main.findViewById(R.id.ad_logo).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse(Constants.URL_EVMEVIO), intent.getData());
	}

	@Test
	public void optionsMenuOffersNewGameSettingsAndAboutWithIcons() {
		Main main = Play.start(null, 0, false).get();
		Menu menu = shadowOf(main).getOptionsMenu();
		String[] titles = { "New game", "Settings", "About" };
		int[] icons = { R.drawable.new_game, R.drawable.settings, R.drawable.about };
		// Checks the count, the order of the titles and the drawable each icon was created from.
		assertEquals(3, menu.size());
		for (int i = 0; i < 3; i++) {
			assertEquals(titles[i], menu.getItem(i).getTitle().toString());
			assertEquals(icons[i], shadowOf(menu.getItem(i).getIcon()).getCreatedFromResId());
		}
	}

	@Test
	public void settingsStoreEachPlayersChoiceAndKeepTheGamePausedUntilOk() throws Exception {
		// Green starts as the computer, so the dialog's radio buttons have a known starting state.
		ActivityController<Main> controller = Play.start(null, 0, true);
		Main main = controller.get();
		// A scripted 6, so that once red becomes the computer it rolls and moves piece 0 to field
		// 1.
		Play.dice(Play.engine(main), 6);
		// Fires the options item with id 2; the label and radio checks that follow show it is the
		// settings dialog.
		main.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, 2, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Red player", ((TextView) dialog.findViewById(R.id.settings_player_1_label)).getText().toString());
		assertEquals("Green player", ((TextView) dialog.findViewById(R.id.settings_player_2_label)).getText().toString());
		assertTrue(((RadioButton) dialog.findViewById(R.id.settings_player_1_human)).isChecked());
		assertTrue(((RadioButton) dialog.findViewById(R.id.settings_player_2_computer)).isChecked());
		// Opening the dialog pauses the engine.
		assertTrue(Play.engine(main).isPaused());

		dialog.findViewById(R.id.settings_player_1_computer).performClick();
		dialog.findViewById(R.id.settings_player_2_human).performClick();
		// Each radio click writes its preference at once, before OK, under the key "Player-" plus
		// the player's label plus "-IsComputer".
		assertTrue(Play.prefs().getBoolean("Player-Red player-IsComputer", false));
		assertFalse(Play.prefs().getBoolean("Player-Green player-IsComputer", true));
		// Sleeps 1.5 s without running the main looper. Red piece 0 still at home afterwards shows
		// that the paused game did not let the now-computer red play.
		Thread.sleep(1500);
		assertEquals(-1, at(red(main, 0)));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After OK the computer red rolls the scripted 6 and takes piece 0 out to field 1.
		waitFor(() -> at(red(main, 0)) == 1);

		controller.pause().stop().destroy();
		// A fresh Main reads the players' settings back from preferences: red is now the computer
		// and green is human.
		GameEngine engine = Play.engine(Robolectric.buildActivity(Main.class).setup().get());
		assertTrue(engine.getPlayers()[0].isComputer());
		assertFalse(engine.getPlayers()[1].isComputer());
	}

	@Test
	public void aboutShowsNameAndVersionAndOkResumes() {
		Main main = Play.start(null, 0, false).get();
		// Fires item id 3; the title shows it is the about dialog, which pauses the game until its
		// OK button is clicked.
		main.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, 3, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Ludo ver. 1.0", shadowOf(dialog).getTitle().toString());
		assertTrue(Play.engine(main).isPaused());
		dialog.findViewById(R.id.about_dialog_button_ok).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(Play.engine(main).isPaused());
	}

	@Test
	public void destroyingMainSavesTheGameAndANewMainRestoresIt() throws Exception {
		ActivityController<Main> controller = Play.start(null, 0, false);
		Main main = controller.get();
		GameEngine engine = Play.engine(main);
		// Red rolls a 6 and moves piece 1 out. A six keeps the turn, so the wait is for
		// WAITING_FOR_DICE with red still current.
		Play.dice(engine, 6);
		engine.diceClicked();
		waitFor(() -> waitingFor(main, WAITING_FOR_PIECE_CLICK, 0));
		engine.pieceClicked(red(main, 1));
		waitFor(() -> engine.getState() == WAITING_FOR_DICE);
		controller.pause().stop().destroy();
		// One entry per player, split by ';': the player type, then each piece's field number.
		// Home pieces are stored as -1 to -4, and red piece 1 is now at 1.
		assertEquals("Human,-1,1,-3,-4;Human,-1,-2,-3,-4", Play.prefs().getString("PlayerState", ""));

		Main restored = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals(1, at(red(restored, 1)));
		assertEquals(-1, at(red(restored, 0)));
	}

	@Test
	public void aSavedValueThatCannotBeReadLeavesTheRestAsTheBoardStarts() {
		// "x" cannot be read. Red piece 0 keeps the 7 read before it, but piece 2 stays on -3
		// although 5 was saved. Green piece 0 stays on -1 although 3 was saved. The saved
		// PlayerIndex of 1 still makes green current.
		Main main = Play.start("Human,7,x,5,-4;Human,3,-2,-3,-4", 1, false).get();
		assertEquals(7, at(red(main, 0)));
		assertEquals(-2, at(red(main, 1)));
		assertEquals(-3, at(red(main, 2)));
		assertEquals(-1, at(Play.green(main, 0)));
		assertEquals(Play.engine(main).getPlayers()[1], Play.engine(main).getCurrentPlayer());
	}

	@Test
	@Config(shadows = ShadowGameSurface.class)
	public void aPausedGameIgnoresDiceTapsUntilResumedAndToggleSwitches() {
		ActivityController<Main> controller = Play.start(null, 0, false);
		Main main = controller.get();
		GameEngine engine = Play.engine(main);
		// While paused, a dice tap leaves the state unchanged. Resuming and then two toggles show
		// that toggle flips the paused flag.
		controller.pause();
		Play.tapDice(main);
		assertEquals(WAITING_FOR_DICE, engine.getState());
		controller.resume();
		engine.toggle();
		assertTrue(engine.isPaused());
		engine.toggle();
		assertFalse(engine.isPaused());
		Play.tapDice(main);
		assertEquals(DICE_ROLLING, engine.getState());
	}
}
