/*
 * Starting Main with no saved game must give two players with four pieces each, all on HOME
 * fields. Each piece's colour has to be drawn at its x and y, and the dice has to be drawn in its
 * rectangle.
 */
package com.evmevio.calasdoludo;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.evmevio.calasdoludo.engine.GameEngine;
import com.evmevio.calasdoludo.model.Feature;
import com.evmevio.calasdoludo.model.Piece;
import com.evmevio.calasdoludo.model.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGameSurface.class)
public class StartTest {

	@Test
	public void mainComesUpWithTheBoardDrawn() {
		Main main = Play.start(null, 0, true).get();
		GameEngine engine = Play.engine(main);
		// Reads the Bitmap behind the game surface, which is in view coordinates, so no window
		// offset is needed.
		Bitmap surface = ((ShadowGameSurface) Shadow.extract(main.findViewById(R.id.game_view))).bitmap;
		int[] colours = { 0xFF8B0000, 0xFF004D00 };
		assertEquals(2, engine.getPlayers().length);
		for (Player player : engine.getPlayers()) {
			assertEquals(4, player.getPieces().length);
			for (Piece piece : player.getPieces()) {
				assertEquals(Feature.HOME, piece.getField().getFeature());
				assertEquals(colours[player.getPlayerIndex()], surface.getPixel(piece.getPhysics().getX(), piece.getPhysics().getY()));
			}
		}
		// Samples one pixel inside the dice rectangle's top-left corner.
		assertEquals(0xFFF4A6A6, surface.getPixel(Play.diceRect(main).left + 1, Play.diceRect(main).top + 1));
	}
}
