/*
 * Tests the rules of play through a running Main: three tries for a six, leaving home, winning,
 * starting a new game, computer turns, stars, globes and the end field. Each test starts from a
 * saved position: per player, "Human" or "Computer" and four field numbers, with an index for the
 * current player. It then scripts the rolls with Play.dice. Some tests tap the board, which needs
 * ShadowGameSurface. Others call diceClicked and pieceClicked on the engine directly, then wait on
 * the state and the current player.
 */
package com.evmevio.calasdoludo;

import static com.evmevio.calasdoludo.Play.at;
import static com.evmevio.calasdoludo.Play.green;
import static com.evmevio.calasdoludo.Play.red;
import static com.evmevio.calasdoludo.Play.waitFor;
import static com.evmevio.calasdoludo.Play.waitingFor;
import static com.evmevio.calasdoludo.engine.GameEngine.State.GAME_OVER;
import static com.evmevio.calasdoludo.engine.GameEngine.State.WAITING_FOR_DICE;
import static com.evmevio.calasdoludo.engine.GameEngine.State.WAITING_FOR_PIECE_CLICK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Window;

import com.evmevio.calasdoludo.engine.GameEngine;
import com.evmevio.calasdoludo.model.Field;
import com.evmevio.calasdoludo.model.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GameplayTest {

	@Test
	@Config(shadows = ShadowGameSurface.class)
	public void diceTapsGiveThreeTriesForASixThenPassTheTurn() throws Exception {
		Main main = Play.start(null, 0, false).get();
		// Red rolls 3 three times. The first two leave red waiting for the dice again, and the
		// third passes the turn to green, whose 6 leaves it waiting for a piece click.
		Play.dice(Play.engine(main), 3, 3, 3, 6);
		for (int roll = 1; roll <= 2; roll++) {
			Play.tapDice(main);
			waitFor(() -> waitingFor(main, WAITING_FOR_DICE, 0));
		}
		Play.tapDice(main);
		waitFor(() -> waitingFor(main, WAITING_FOR_DICE, 1));
		Play.tapDice(main);
		waitFor(() -> waitingFor(main, WAITING_FOR_PIECE_CLICK, 1));
	}

	@Test
	@Config(shadows = ShadowGameSurface.class)
	public void pieceTapsLeaveHomeOnASixRollAgainAndWalkTheDice() throws Exception {
		Main main = Play.start(null, 0, false).get();
		// The 6 takes piece 2 from home to field 1 and keeps the turn. The 2 then moves it from 1
		// to 3 and passes the turn to green.
		Play.dice(Play.engine(main), 6, 2);
		Play.tapDice(main);
		waitFor(() -> waitingFor(main, WAITING_FOR_PIECE_CLICK, 0));
		Play.tapPiece(main, red(main, 2));
		waitFor(() -> waitingFor(main, WAITING_FOR_DICE, 0));
		assertEquals(1, at(red(main, 2)));
		Play.tapDice(main);
		waitFor(() -> waitingFor(main, WAITING_FOR_PIECE_CLICK, 0));
		Play.tapPiece(main, red(main, 2));
		waitFor(() -> waitingFor(main, WAITING_FOR_DICE, 1));
		assertEquals(3, at(red(main, 2)));
	}

	@Test
	@Config(shadows = ShadowGameSurface.class)
	public void allPiecesOnTheEndWinAndOkStartsANewGame() throws Exception {
		// Three red pieces sit on 35 and one on 34. A roll of 1 brings the last to 35, which
		// raises the Congratulations dialog. Its OK button sends all four red pieces home and
		// unpauses the game.
		Main main = Play.start("Human,35,35,35,34;Human,-1,-2,-3,-4", 0, false).get();
		Play.dice(Play.engine(main), 1);
		Play.tapDice(main);
		waitFor(() -> waitingFor(main, WAITING_FOR_PIECE_CLICK, 0));
		Play.tapPiece(main, red(main, 3));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Congratulations", shadowOf(dialog).getTitle());
		assertEquals("\nRed player wins\n", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !Play.engine(main).isPaused() && Play.engine(main).getPlayers()[0].numberOfPiecesAtHome() == 4);
	}

	@Test
	@Config(shadows = ShadowGameSurface.class)
	public void newGameFromTheMenuSendsPiecesHomeAndSavesTheFreshBoard() throws Exception {
		Main main = Play.start("Human,1,5,-3,-4;Human,3,-2,-3,-4", 1, false).get();
		// Fires item id 1, the new game item. The saved state has to become all pieces home with
		// red current.
		main.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, 1, 0);
		// the reset runs off the main thread: it ends while the main looper stands still
		waitFor(() -> "Human,-1,-2,-3,-4;Human,-1,-2,-3,-4".equals(Play.prefs().getString("PlayerState", ""))
				&& !Play.engine(main).isPaused(), false);
		GameEngine engine = Play.engine(main);
		assertEquals(engine.getPlayers()[0], engine.getCurrentPlayer());
		assertEquals(0, Play.prefs().getInt("PlayerIndex", -1));
		for (Player player : engine.getPlayers()) {
			assertEquals(4, player.numberOfPiecesAtHome());
		}
	}

	@Test
	public void aSixWithAForeignPieceOnTheStartFieldNeverWaitsForAPieceThatCannotLeave() throws Exception {
		// red 16 is green's start field; green's piece 3 ranks below the home pieces, as red 24 is its globe
		Main main = Play.start("Human,16,24,-3,-4;Computer,-1,-2,-3,3", 1, true).get();
		// Green's only piece off home is its piece 3. Rolling 6 moves it onto the globe that red
		// holds, so it returns to -4. Red then waits for the dice, and all four green pieces are
		// home.
		Play.dice(Play.engine(main), 6);
		waitFor(() -> at(green(main, 3)) == -4);
		waitFor(() -> waitingFor(main, WAITING_FOR_DICE, 0));
		assertEquals(4, Play.engine(main).getPlayers()[1].numberOfPiecesAtHome());
	}

	@Test
	@Config(shadows = ShadowGameSurface.class)
	public void computerRollsAndMovesTheBestRankedPieceWhileTapsAreIgnored() throws Exception {
		// green's piece 1 can hit the lone red piece (rank 10), piece 0 can reach a star (rank 8)
		Main main = Play.start("Human,4,-2,-3,-4;Computer,3,17,-3,-4", 1, true).get();
		// Roll 2. A tap during the computer's turn is ignored, as the unchanged state shows. Green
		// then moves piece 1 from 17 to 19, sends red piece 0 home to -1 and leaves piece 0 on 3.
		Play.dice(Play.engine(main), 2);
		Play.tapDice(main);
		assertEquals(WAITING_FOR_DICE, Play.engine(main).getState());
		waitFor(() -> waitingFor(main, WAITING_FOR_DICE, 0));
		assertEquals(19, at(green(main, 1)));
		assertEquals(3, at(green(main, 0)));
		assertEquals(-1, at(red(main, 0)));
	}

	@Test
	public void aPieceLeavesHomeOnlyOnASixOntoAStartFieldFreeOfForeignPieces() throws Exception {
		// Green's piece at its 16 stands on red's start field, and red piece 3 stands at 10.
		Main main = Play.start("Human,-1,-2,-3,10;Human,16,-2,-3,-4", 0, false).get();
		GameEngine engine = Play.engine(main);
		Play.dice(engine, 6, 3);
		for (int roll = 0; roll < 2; roll++) {
			engine.diceClicked();
			waitFor(() -> waitingFor(main, WAITING_FOR_PIECE_CLICK, 0));
			// On the 6 a tap on home piece 0 is refused, because its start field holds a green
			// piece. On the 3 it is refused because the roll is no six. Either way the state stays
			// WAITING_FOR_PIECE_CLICK.
			engine.pieceClicked(red(main, 0));
			assertEquals(WAITING_FOR_PIECE_CLICK, engine.getState());
			assertEquals(-1, at(red(main, 0)));
			engine.pieceClicked(red(main, 3));
			waitFor(() -> engine.getState() == WAITING_FOR_DICE);
		}
		// Piece 3 moves 10 + 6 = 16, and because the six keeps the turn, then 16 + 3 = 19.
		assertEquals(19, at(red(main, 3)));
	}

	@Test
	public void starsJumpToTheNextStarOrTheEndAndStepsPastTheEndWalkBack() throws Exception {
		// Each row is start field, roll and expected field. 2 + 3 lands on a star and jumps to 13.
		// 27 + 1 lands on a star and jumps to the end, 35. 33 + 4 overshoots the end by two and
		// walks back to 33. 33 + 2 ends on 35.
		int[][] moves = { { 2, 3, 13 }, { 27, 1, 35 }, { 33, 4, 33 }, { 33, 2, 35 } };
		for (int[] move : moves) {
			Main main = Play.start("Human," + move[0] + ",-2,-3,-4;Human,-1,-2,-3,-4", 0, false).get();
			GameEngine engine = Play.engine(main);
			Play.dice(engine, move[1]);
			engine.diceClicked();
			waitFor(() -> waitingFor(main, WAITING_FOR_PIECE_CLICK, 0));
			// The destination predicted before the move has to equal the field the piece ends on.
			Field predicted = engine.getDestinationFieldForPiece(red(main, 0));
			engine.pieceClicked(red(main, 0));
			waitFor(() -> engine.getState() == WAITING_FOR_DICE);
			assertEquals(move[2], at(red(main, 0)));
			assertEquals(predicted, red(main, 0).getField());
		}
	}

	@Test
	public void landingOnAGlobeWithAForeignPieceOrOnTwoForeignPiecesSendsTheMoverHome() throws Exception {
		// red 9 is a globe and green's 24; red 4 is green's 19
		String[] positions = { "Human,7,-2,-3,-4;Human,24,-2,-3,-4", "Human,2,-2,-3,-4;Human,19,19,-3,-4" };
		for (String position : positions) {
			Main main = Play.start(position, 0, false).get();
			GameEngine engine = Play.engine(main);
			Play.dice(engine, 2);
			engine.diceClicked();
			waitFor(() -> waitingFor(main, WAITING_FOR_PIECE_CLICK, 0));
			// Red moves 7 + 2 onto the globe green holds, or 2 + 2 onto two green pieces. In both
			// cases the mover goes home to -1 and green piece 0 stays out.
			engine.pieceClicked(red(main, 0));
			waitFor(() -> engine.getState() == WAITING_FOR_DICE);
			assertEquals(-1, at(red(main, 0)));
			assertTrue(at(green(main, 0)) > 0);
		}
	}

	@Test
	public void aComputerThatWinsGetsGameOver() throws Exception {
		// A computer win ends in GAME_OVER with the title "Game over", where a human win gets
		// "Congratulations".
		Main main = Play.start("Human,-1,-2,-3,-4;Computer,35,35,34,35", 1, true).get();
		Play.dice(Play.engine(main), 1);
		waitFor(() -> Play.engine(main).getState() == GAME_OVER && ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Game over", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals("\nGreen player wins\n", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
