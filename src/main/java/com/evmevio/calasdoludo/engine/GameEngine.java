package com.evmevio.calasdoludo.engine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.evmevio.calasdoludo.Main;
import com.evmevio.calasdoludo.R;
import com.evmevio.calasdoludo.common.Helper;
import com.evmevio.calasdoludo.model.Dice;
import com.evmevio.calasdoludo.model.Feature;
import com.evmevio.calasdoludo.model.Field;
import com.evmevio.calasdoludo.model.Location;
import com.evmevio.calasdoludo.model.Piece;
import com.evmevio.calasdoludo.model.Player;
import com.evmevio.calasdoludo.view.GameView;

import java.util.ArrayList;
import java.util.List;

/**
 * Engine of the game.
 * The game is controlled by the state.
 */
public class GameEngine {
	public enum State {
		/** The current player will roll the dice. */
		WAITING_FOR_DICE,

		/** The dice is rolling at the moment. */
		DICE_ROLLING,

		/** The current player has to select a piece. */
		WAITING_FOR_PIECE_CLICK,

		/** One of the player's pieces is moving. */
		PIECE_MOVING,

		/** The piece moves home after it has been hit. */
		PIECE_MOVING_HOME,

		/** The game is over, the winner has been determined. */
		GAME_OVER,
	}

	/** Display some kind of trophy and "Game Over" when a player wins. */
	private static final int SHOW_WINNER = 1;

	/** Pause the game. */
	private static final int PAUSE = 2;

	/** Send all pieces back to their home fields. */
	private static final int SEND_ALL_HOME = 3;

	/**
	 * Description of the default game field. Each entry represents a row of the game board (i.e. displayed in the
	 * "Game" view). Each row is defined by comma separated values. The first value applies to the first column and so
	 * on. Each field encoded in a column has the following syntax:
	 * (feature),(number for the first player),(number for the second player) The feature is a single character. Valid
	 * values are any blank and h,g,s,e,E,n. So the most fields would be encoded as "n,27,12" or "s,28,13".
	 */
	private static final String[][] GAME_BOARD = { 
		{ "n,27,12", "s,28,13", "n,29,14", "n,,15  ", "g,1,16 ", "h,-1,  ", "h,-2,  " },
		{ "n,26,11", "       ", "e,30,  ", "       ", "n,2,17 ", "h,-3,  ", "h,-4,  " },
		{ "n,25,10", "       ", "e,31,  ", "       ", "n,3,18 ", "n,4,19 ", "s,5,20 " },
		{ "g,24,9 ", "       ", "e,32,  ", "       ", "       ", "       ", "n,6,21 " },
		{ "n,23,8 ", "       ", "e,33,  ", "E,,35  ", "e,,34  ", "       ", "n,7,22 " },
		{ "n,22,7 ", "       ", "e,34,  ", "E,35,  ", "e,,33  ", "       ", "n,8,23 " },
		{ "n,21,6 ", "       ", "       ", "       ", "e,,32  ", "       ", "g,9,24 " },
		{ "s,20,5 ", "n,19,4 ", "n,18,3 ", "       ", "e,,31  ", "       ", "n,10,25" },
		{ "h,,-4  ", "h,,-3  ", "n,17,2 ", "       ", "e,,30  ", "       ", "n,11,26" },
		{ "h,,-2  ", "h,,-1  ", "g,16,1 ", "n,15,  ", "n,14,29", "s,13,28", "n,12,27" } 
	};

	private static final String PREF_PLAYER_STATE = "PlayerState";
	private static final String PREF_PLAYER_INDEX = "PlayerIndex";

	public static String GAME_FIELD_LOCK = "GAME_FIELD_LOCK";

	/** Current state of the game. */
	private State state;

	/** The dice for this game. */
	private Dice dice;

	/** The views of this game. */
	private GameView gameView;

	/** The players of the game. */
	private Player[] players;

	/** The current player. */
	private int currentPlayerIndex;

	/** The fields of the game. */
	private Field[] fields;

	/** Indicates whether the game is running. */
	private boolean running = false;

	/** Forced stop of the game, i.e. someone has restarted it with "New game". */
	private boolean stoppedForced = false;

	/** The name of the game winner. */
	private String winnerName = null;

	/** Number of times the same player has already rolled the die. */
	private int numberOfDiceRolls;

	/** Main activity. */
	private Main main;

	/**
	 * Initializes the game engine.
	 */
	public void init(Main main) {
		this.main = main;
		gameView = (GameView) main.findViewById(R.id.game_view);

		state = State.WAITING_FOR_DICE;
		numberOfDiceRolls = 0;
		running = false;
		stoppedForced = false;

		// Create the dice
		int[] diceValuesDebug = null;
		dice = new Dice(gameView, diceValuesDebug);

		// Create the players
		players = new Player[2];
		players[0] = new Player("Red player", 0, 4, main, false);
		players[1] = new Player("Green player", 1, 4, main, true);
		currentPlayerIndex = 0;

		// Build the game board from the constant definition above with the
		// fields and their specific features.
		List<Field> fields = new ArrayList<Field>();
		for (int row = 0; row < GAME_BOARD.length; row++) {
			for (int col = 0; col < GAME_BOARD[row].length; col++) {
				// Field need to be defined?
				String sConfig = GAME_BOARD[row][col].replaceAll("\\s", "");
				if (sConfig.length() > 0) {
					String[] config = sConfig.split(",");
					String type = config[0];
					Feature feature;
					if (type.equals("h")) {
						feature = Feature.HOME;
					} else if (type.equals("g")) {
						feature = Feature.GLOBE;
					} else if (type.equals("s")) {
						feature = Feature.STAR;
					} else if (type.equals("e")) {
						feature = Feature.NEAR_END;
					} else if (type.equals("E")) {
						feature = Feature.END;
					} else {
						feature = Feature.NORMAL;
					}

					Integer[] fieldNumbers = new Integer[config.length - 1];
					for (int i = 0; i < fieldNumbers.length; i++) {
						// An empty number becomes 0. String.split drops trailing empty strings, so
						// "h,-1," yields only one number, while "n,,15" yields 0 and 15.
						fieldNumbers[i] = (config[i + 1].length() > 0 ? Integer.decode(config[i + 1]) : 0);
					}

					Field field = new Field(feature, new Location(row, col), players, fieldNumbers);
					fields.add(field);
				}
			}
		}
		this.fields = fields.toArray(new Field[fields.size()]);

		// Link the fields
		for (Player player : players) {
			Field currentField = player.getStartField();
			Integer currentFieldNumber = currentField.getFieldNumber(player);

			while (true) {
				boolean found = false;

				for (Field field : this.fields) {
					// Use the increasing order of the numbers of each color as the chain of links
					if (field.getFieldNumber(player) == (currentFieldNumber + 1)) {
						currentField.addNextField(field);
						currentField = field;
						currentFieldNumber = currentFieldNumber + 1;
						found = true;
						break;
					}
				}

				if (!found) {
					break;
				}
			}
		}
	}

	/**
	 * Toggles the running state: If it's running it will be paused, if it is paused the game will be resumed.
	 */
	public void toggle() {
		if (running) {
			pause();
		} else {
			resume();
		}
	}

	/**
	 * Starts the engine and runs the first move.
	 */
	public void start() {
		gameView.setEngine(this);
		gameView.init(main);

		// Start the AI thread if necessary
		if (getCurrentPlayer().isComputer()) {
			wakeupComputerPlayer();
		}
	}

	/**
	 * Stops the engine by resetting the game view.
	 */
	public void stop() {
		gameView.reset();
	}

	/**
	 * Pauses the engine, i.e. no further user actions can be processed.
	 */
	public void pause() {
		running = false;
		gameView.repaint();
	}

	/**
	 * Resumes a paused engine and wakes up the computer player if it is its turn.
	 */
	public void resume() {
		running = true;
		gameView.repaint();

		// Start the AI thread if necessary
		if (getCurrentPlayer().isComputer()) {
			wakeupComputerPlayer();
		}
	}

	/**
	 * Wakes up a computer player: The computer player's thread is started.
	 */
	private void wakeupComputerPlayer() {
		// Each call starts a new AI thread. A paused, finished or forcibly stopped game starts
		// none.
		if (running && (state != State.GAME_OVER) && !stoppedForced) {
			new Thread(new ComputerPlayer(this)).start();
		}
	}

	/**
	 * Click on the dice.
	 */
	public synchronized void diceClicked() {
		if (running && (state != State.GAME_OVER) && !stoppedForced) {
			// State changes to DICE_ROLLING before the thread starts, so further clicks are
			// ignored until the roll is resolved.
			if (state == State.WAITING_FOR_DICE) {
				// click is enabled
				state = State.DICE_ROLLING;

				// start thread that rolls the die so the user can recognize the process
				new Thread(new Runnable() {
					@Override
					public void run() {
						numberOfDiceRolls++;
						dice.roll();

						// Check if the user is allowed to roll the die again
						boolean canMove = false;
						boolean allAtHome = true;
						for (Piece piece : getCurrentPlayer().getPieces()) {
							Integer fieldNumber = piece.getField().getFieldNumber(getCurrentPlayer());
							// Home fields carry negative numbers for their owner, so a piece is on
							// the track when its number is 0 or more and it is not on END.
							// allAtHome uses the same test as canMove, so the two flags are always
							// opposite.
							if ((fieldNumber >= 0) && (piece.getField().getFeature() != Feature.END)) {
								canMove = true;
							}

							if ((fieldNumber >= 0) && (piece.getField().getFeature() != Feature.END)) {
								allAtHome = false;
							}
						}

						// After the increment, a player with a movable piece always has
						// numberOfDiceRolls at 1 here, so they may always move. A six allows a move
						// too, unless no piece is on the track and none can leave home. Otherwise,
						// with every piece at home or at END, rolls 1 and 2 return to
						// WAITING_FOR_DICE, and a third roll passes the turn.
						if (((numberOfDiceRolls < 2) && canMove)
								|| ((dice.getValue() == 6) && (canMove || canLeaveHome(getCurrentPlayer().getPieces()[0])))) {
							state = State.WAITING_FOR_PIECE_CLICK;
							numberOfDiceRolls = 0;
						} else if (allAtHome && (numberOfDiceRolls < 3)) {
							state = State.WAITING_FOR_DICE;
						} else {
							// This pause lets the failed roll be seen before the turn passes.
							Helper.sleep(1000);

							nextPlayer();
							numberOfDiceRolls = 0;
							state = State.WAITING_FOR_DICE;
						}
					}
				}).start();

			}
		}
	}

	/**
	 * Click on a piece.
	 */
	public void pieceClicked(final Piece piece) {
		if ((state != State.GAME_OVER) && !stoppedForced) {
			if (state == State.WAITING_FOR_PIECE_CLICK) {
				Player player = piece.getPlayer();
				// A home piece may leave only on a six with its start field free of foreign
				// pieces. Pieces on END never move.
				if ((player == getCurrentPlayer())
						&& ((piece.getField().getFieldNumber(player) >= 0) || ((getDice().getValue() == 6) && canLeaveHome(piece)))
						&& (piece.getField().getFeature() != Feature.END)) {
					// Piece belongs to the clicking player, piece is not at home or it is at home and the dice is
					// a six while there are no foreign pieces on the start field, piece is not at the end
					state = State.PIECE_MOVING;

					// Wait / run in separate thread for animation
					new Thread(new Runnable() {
						@Override
						public void run() {
							Field field = piece.getField();
							// A negative number means the piece is at home. It goes to the start
							// field whatever the dice shows, because the click check already
							// required a six.
							if (field.getFieldNumber(player) < 0) {
								// Leave home for the first field - i.e. place the piece on the start field
								piece.setField(player.getStartField());
								while (!piece.onField()) {
									piece.move();
									gameView.repaint();
								}
							} else {
								int stepsToMove = dice.getValue();
								boolean goBack = false;
								boolean gotoNextStar = false;
								piece.setMoving(true);
								// When the last step lands exactly on a STAR, gotoNextStar keeps
								// the piece moving without using steps, at high speed, until the
								// next STAR or an END. When nextField is null, the chain has ended
								// and the remaining steps walk back through previousField. This
								// loop and getDestinationFieldForPiece must apply the same rules,
								// otherwise the predicted destination differs from the real move.
								while ((stepsToMove > 0) || gotoNextStar) {
									Field nextField;
									if (goBack) {
										nextField = field.previousField(player);
									} else {
										nextField = field.nextField(player);
									}
									if (nextField == null) {
										// Last field, piece has to be moved back, now following field is the previous
										// one
										nextField = field.previousField(player);
										goBack = true;
									}
									field = nextField;

									if (!gotoNextStar) {
										stepsToMove--;
									}

									piece.setField(field);

									piece.setSpeed(gotoNextStar ? Piece.SPEED.HIGH : Piece.SPEED.STANDARD);

									boolean startMovingToNextStar = false;

									if (((stepsToMove == 0) && (field.getFeature() == Feature.STAR))
											|| (gotoNextStar && (field.getFeature() == Feature.END))) {
										if (gotoNextStar) {
											gotoNextStar = false;
										} else {
											gotoNextStar = true;
											startMovingToNextStar = true;
										}
									}

									movePiece(piece);

									if (startMovingToNextStar) {
										// Short pause before jumping on to the next star
										try {
											Thread.sleep(200);
										} catch (InterruptedException e) {
										};
									}
									// There is no delay after the last counted step, so a star
									// jump runs without a break.
									if (stepsToMove > 0) {
										Helper.sleep(250);
									}
								}
								piece.setMoving(false);
								gameView.repaint();
							}

							// check if piece has hit a foreign piece
							Field destinationField = piece.getField();
							Piece pieceToSendHome = null;
							for (Player otherPlayer : getPlayers()) {
								if (otherPlayer != player) {
									int otherPiecesOnDestination = 0;
									for (Piece otherPiece : otherPlayer.getPieces()) {
										if (otherPiece.getField() == destinationField) {
											otherPiecesOnDestination++;
											pieceToSendHome = otherPiece;
										}
									}
									// Exactly one foreign piece on a field that is not a globe is
									// sent home. With two or more foreign pieces, or any foreign
									// piece on a globe, the moving piece goes home instead.
									if (((otherPiecesOnDestination > 0) && (destinationField.getFeature() == Feature.GLOBE))
											|| (otherPiecesOnDestination > 1)) {
										// The moving piece itself is sent home if it lands on a globe with foreign
										// pieces or on more than one foreign piece
										pieceToSendHome = piece;
									}

									if (pieceToSendHome == null) {
										continue;
									}

									state = State.PIECE_MOVING_HOME;
									pieceToSendHome.setField(pieceToSendHome.getHomeField());
									pieceToSendHome.setMoving(true);
									movePiece(pieceToSendHome);
									pieceToSendHome.setMoving(false);
									gameView.repaint();

									break;
								}
							}

							// Check if current player has won
							if (getCurrentPlayer().isFinished()) {
								state = State.GAME_OVER;

								// The dialog is shown from the handler, not from this worker
								// thread.
								handler.sendEmptyMessage(SHOW_WINNER);
							} else {
								state = State.WAITING_FOR_DICE;
								// A six gives the same player another roll, even after a hit.
								if (getDice().getValue() != 6) {
									nextPlayer();
								}
							}
						}
					}).start();
				}
			}
		}
	}

	/**
	 * Shows a dialog announcing the winner and starts a new game once it is confirmed.
	 */
	private void showWinner(Player player) {
		try {
			// prepare dialog
			final String title;
			if (!player.isComputer()) {
				title = "Congratulations";
			} else {
				title = "Game over";
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(main);
			builder.setIcon(R.drawable.trophy_50x50);
			builder.setTitle(title);
			builder.setMessage("\n" + player.getName() + " wins\n");
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					newGame();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Pauses the game and sends all pieces home to start a new game.
	 */
	public void newGame() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The reset waits and animates, so it runs on this thread and not on the UI thread.
				handler.dispatchMessage(handler.obtainMessage(PAUSE));
				handler.dispatchMessage(handler.obtainMessage(SEND_ALL_HOME));
			}
		}).start();
	}

	/**
	 * Waits until the piece has reached the designated location.
	 */
	private void movePiece(Piece piece) {
		// Wait until piece has moved
		while (!piece.onField()) {
			piece.move();
			gameView.repaint();
		}
	}

	/**
	 * Waits until all pieces have reached their designated location.
	 */
	private void movePieces(List<Piece> pieces) {
		// Wait until all pieces have moved
		boolean allOnField = false;
		while (!allOnField) {
			allOnField = true;
			// Each pass moves every unfinished piece one step and repaints once, so all pieces
			// animate together.
			for (Piece piece : pieces) {
				if (!piece.onField()) {
					piece.move();
					allOnField = false;
				}
			}
			gameView.repaint();
		}
	}

	/**
	 * Returns the destination field of the given piece. If the piece is on "home" but the dice is not a six then the
	 * piece's home field is returned.
	 */
	public Field getDestinationFieldForPiece(Piece piece) {
		Field destinationField;
		// A home piece without a six stays at home.
		if (piece.getField().getFeature() == Feature.HOME) {
			if (dice.getValue() == 6) {
				destinationField = piece.getPlayer().getStartField();
			} else {
				destinationField = piece.getHomeField();
			}
		} else if (piece.getField().getFeature() == Feature.END) {
			// This piece is locked, can't move anymore
			return piece.getField();
		} else {
			destinationField = piece.getField();
			Player player = piece.getPlayer();
			int stepsToMove = dice.getValue();
			boolean goBack = false;
			boolean gotoNextStar = false;
			while ((stepsToMove > 0) || gotoNextStar) {
				Field nextField;
				if (goBack) {
					nextField = destinationField.previousField(player);
				} else {
					nextField = destinationField.nextField(player);
				}
				if (nextField == null) {
					// Last field, piece has to be moved back, now following field is the previous one
					nextField = destinationField.previousField(player);
					goBack = true;
				}
				destinationField = nextField;

				if (!gotoNextStar) {
					stepsToMove--;
				}

				if (((stepsToMove == 0) && (destinationField.getFeature() == Feature.STAR))
						|| (gotoNextStar && (destinationField.getFeature() == Feature.END))) {
					if (gotoNextStar) {
						gotoNextStar = false;
					} else {
						gotoNextStar = true;
					}
				}
			}
		}

		return destinationField;
	}

	/**
	 * Returns the pieces on the given field.
	 */
	public List<Piece> getPieces(Field field) {
		List<Piece> piecesOnField = new ArrayList<Piece>();
		for (Player player : players) {
			for (Piece piece : player.getPieces()) {
				if (piece.getField() == field) {
					piecesOnField.add(piece);
				}
			}
		}

		return piecesOnField;
	}

	/**
	 * Returns the current state of the game.
	 */
	public State getState() {
		return state;
	}

	/**
	 * Returns the number of columns of the game board.
	 */
	public int getGameBoardCols() {
		// Every row has seven entries, so the width is read from row 0.
		return GAME_BOARD[0].length;
	}

	/**
	 * Returns the number of rows of the game board.
	 */
	public int getGameBoardRows() {
		return GAME_BOARD.length;
	}

	/**
	 * Returns all game board fields.
	 */
	public Field[] getFields() {
		return fields;
	}

	public Player[] getPlayers() {
		return players;
	}

	public GameView getGameView() {
		return gameView;
	}

	public void setGameView(GameView gameView) {
		this.gameView = gameView;
	}

	public Dice getDice() {
		return dice;
	}

	/**
	 * Returns the current player.
	 */
	public Player getCurrentPlayer() {
		return players[currentPlayerIndex];
	}

	/**
	 * Checks whether the start field of this piece's player is empty or occupied by the player's own pieces.
	 */
	public boolean canLeaveHome(Piece piece) {
		Player player = piece.getPlayer();
		List<Piece> piecesOnField = getPieces(player.getStartField());
		// Only the owner of the first piece on the start field is checked.
		return (piecesOnField.size() == 0) || (piecesOnField.get(0).getPlayer() == player);
	}

	/**
	 * Advances to the next player in turn.
	 */
	private void nextPlayer() {
		if (state != State.GAME_OVER) {
			// At most players.length advances are tried. A player counts as able to move with a
			// piece on the track that is not on END, or with a start field that is free of foreign
			// pieces. If nobody qualifies, the index ends where it began.
			for (int i = 0; i < players.length; i++) {
				currentPlayerIndex++;

				if (currentPlayerIndex > (players.length - 1)) {
					currentPlayerIndex = 0;
				}

				// Check if next player can move at all
				boolean canMove = false;
				for (Piece piece : getCurrentPlayer().getPieces()) {
					Integer fieldNumber = piece.getField().getFieldNumber(getCurrentPlayer());
					if (((fieldNumber >= 0) && (piece.getField().getFeature() != Feature.END)) || canLeaveHome(piece)) {
						canMove = true;
						break;
					}
				}

				if (canMove) {
					break;
				}
			}

			gameView.repaint();

			// Start the AI thread if necessary
			if (getCurrentPlayer().isComputer()) {
				wakeupComputerPlayer();
			}
		}
	}

	/**
	 * Saves the state of the pieces to the shared prefs.
	 */
	public void saveGame() {
		try {
			SharedPreferences prefs = main.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = prefs.edit();

			prefsEditor.putInt(PREF_PLAYER_INDEX, currentPlayerIndex);

			// The format is "<label>,n,n,n,n;<label>,n,n,n,n", one group per player, holding the
			// field number of each piece for that player. restoreGame skips the label.
			StringBuilder playerState = new StringBuilder();
			for (int i = 0; i < players.length; i++) {
				Player player = players[i];

				// Computer / human and the field number of each piece are stored
				if (playerState.length() > 0) {
					playerState.append(";");
				}

				if (player.isComputer()) {
					playerState.append(main.getResources().getString(R.string.dialog_settings_label_computer));
				} else {
					playerState.append(main.getResources().getString(R.string.dialog_settings_label_human));
				}

				for (Piece piece : player.getPieces()) {
					playerState.append(",");
					playerState.append(piece.getField().getFieldNumber(player).toString());
				}
			}

			prefsEditor.putString(PREF_PLAYER_STATE, playerState.toString());

			prefsEditor.commit();
		} catch (Exception e) {
		}
	}

	/**
	 * Restores the state of the pieces from the shared prefs.
	 */
	public void restoreGame() {
		try {
			SharedPreferences prefs = main.getPreferences(Context.MODE_PRIVATE);
			currentPlayerIndex = prefs.getInt(PREF_PLAYER_INDEX, 0);

			String prefPlayerStates = prefs.getString(PREF_PLAYER_STATE, "");
			if (prefPlayerStates.length() > 0) {
				String[] playerStates = prefPlayerStates.split(";");
				for (int i = 0; i < players.length; i++) {
					Player player = players[i];
					if (i < playerStates.length) {
						String[] playerState = playerStates[i].split(",");
						// Each piece is placed on the first field whose number for its player
						// matches. A number with no match leaves the piece where init put it. A
						// parse error stops the restore, and pieces already restored keep their
						// new fields.
						for (int j = 0; (j < player.getPieces().length) && (j < (playerState.length - 1)); j++) {
							Piece piece = player.getPieces()[j];

							int fieldNumber = Integer.parseInt(playerState[j + 1]);
							for (Field field : fields) {
								if (field.getFieldNumber(player) == fieldNumber) {
									piece.setField(field);
									break;
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Start the first game
		}
	}

	public boolean isPaused() {
		return !running;
	}

	public String getWinnerName() {
		return winnerName;
	}

	public Main getMain() {
		return main;
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the engine, so
	 * messages run on that thread in the order they were sent.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_WINNER:
				showWinner(getCurrentPlayer());
				break;
			case PAUSE:
				pause();
				break;
			case SEND_ALL_HOME:
				// While stoppedForced is true, dice and piece clicks and the computer wake-up are
				// ignored; init clears it again.
				stoppedForced = true;

				// Wait until last action has finished
				while ((state == State.DICE_ROLLING) || (state == State.PIECE_MOVING) || (state == State.PIECE_MOVING_HOME)) {
					Helper.sleep(200);
				}

				// Move all pieces to home
				List<Piece> allPieces = new ArrayList<Piece>();
				for (Player player : getPlayers()) {
					for (Piece piece : player.getPieces()) {
						// Only pieces away from home are animated.
						if (piece.getField() != piece.getHomeField()) {
							piece.setField(piece.getHomeField());
							allPieces.add(piece);
						}
					}
				}
				movePieces(allPieces);

				// Order matters: pieces are sent home and the index is reset before saveGame, so
				// the saved state is a fresh board. init then rebuilds the players and fields, and
				// restoreGame reads that state back into them.
				stop();

				currentPlayerIndex = 0;

				saveGame();

				// Restart the game
				init(main);
				start();
				restoreGame();
				resume();

				break;
			}
		}
	};
}
