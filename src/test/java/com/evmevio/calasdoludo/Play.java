package com.evmevio.calasdoludo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.evmevio.calasdoludo.engine.GameEngine;
import com.evmevio.calasdoludo.model.Dice;
import com.evmevio.calasdoludo.model.Piece;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts Main as Robolectric hosts it, and plays it: saved positions, known rolls, taps, waits.
 */
class Play {

	/** Main's own preferences, where the game, the players' settings and the splash time go. */
	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("Main", Activity.MODE_PRIVATE);
	}

	/** Stores the game the way saveGame does, with the green player as given, and starts Main. */
	static ActivityController<Main> start(String playerState, int playerIndex, boolean greenIsComputer) {
		SharedPreferences.Editor editor = prefs().edit().putBoolean("Player-Green player-IsComputer", greenIsComputer);
		if (playerState != null) {
			editor.putString("PlayerState", playerState).putInt("PlayerIndex", playerIndex);
		}
		editor.commit();
		return Robolectric.buildActivity(Main.class).setup();
	}

	static GameEngine engine(Main main) {
		return ReflectionHelpers.getField(main, "engine");
	}

	static void dice(GameEngine engine, int... values) {
		ReflectionHelpers.setField(engine, "dice", new Dice(engine.getGameView(), values));
	}

	/** Keeps the main looper going until done, for ten seconds at most. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		waitFor(done, true);
	}

	/** Waits until done, for ten seconds at most, keeping the main looper going or leaving it still. */
	static void waitFor(BooleanSupplier done, boolean runMainLooper) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			if (runMainLooper) {
				shadowOf(Looper.getMainLooper()).idle();
			}
			Thread.sleep(20);
		}
		assertTrue("waited ten seconds", done.getAsBoolean());
	}

	/** Advances the main looper by a frame and draws the window. */
	static Bitmap screen(Main main) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View window = main.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		return screen;
	}

	static void tap(View view, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	static Rect diceRect(Main main) {
		return ReflectionHelpers.getField(main.findViewById(R.id.game_view), "diceRect");
	}

	static void tapDice(Main main) {
		tap(main.findViewById(R.id.game_view), diceRect(main).centerX(), diceRect(main).centerY());
	}

	static void tapPiece(Main main, Piece piece) {
		tap(main.findViewById(R.id.game_view), piece.getPhysics().getX(), piece.getPhysics().getY());
	}

	/** The field number of the piece along its player's path: negative at home, 35 at the end. */
	static int at(Piece piece) {
		return piece.getField().getFieldNumber(piece.getPlayer());
	}

	static Piece red(Main main, int index) {
		return engine(main).getPlayers()[0].getPieces()[index];
	}

	static Piece green(Main main, int index) {
		return engine(main).getPlayers()[1].getPieces()[index];
	}

	static boolean waitingFor(Main main, GameEngine.State state, int playerIndex) {
		GameEngine engine = engine(main);
		return engine.getState() == state && engine.getCurrentPlayer() == engine.getPlayers()[playerIndex];
	}
}
