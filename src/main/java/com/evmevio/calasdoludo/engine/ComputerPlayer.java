package com.evmevio.calasdoludo.engine;

import com.evmevio.calasdoludo.common.Helper;
import com.evmevio.calasdoludo.model.Feature;
import com.evmevio.calasdoludo.model.Field;
import com.evmevio.calasdoludo.model.Piece;
import com.evmevio.calasdoludo.model.Player;

import java.util.ArrayList;
import java.util.List;

public class ComputerPlayer implements Runnable
{
	private GameEngine engine;
	private Player player;

	public ComputerPlayer(GameEngine engine)
	{
		this.engine = engine;
		// The player is fixed when this is constructed, so run() only plays the turn of whoever
		// was current then and returns once the engine moves on to another player.
		this.player = engine.getCurrentPlayer();
	}

	@Override
	public void run()
	{
		// Loop while it is this player's turn and the game is neither over nor paused.
		while (engine.getCurrentPlayer() == player && engine.getState() != GameEngine.State.GAME_OVER && !engine.isPaused())
		{
			// Roll the dice while the engine waits for it.
			while (engine.getCurrentPlayer() == player && engine.getState() == GameEngine.State.WAITING_FOR_DICE 
					&& !engine.isPaused())
			{
				Helper.sleep(1000);
				engine.diceClicked();
			}
			
			while (engine.getCurrentPlayer() == player && engine.getState() == GameEngine.State.WAITING_FOR_PIECE_CLICK
					&& !engine.isPaused())
			{
				// Create list of movable pieces.
				List<Piece> movablePieces = new ArrayList<Piece>();
				for (Piece p : player.getPieces())
				{
					// A negative field number means the piece is still in home base.
					int fieldNum = p.getField().getFieldNumber(player);
					// Movable piece is on any field and not on end field OR dice value is six and piece is at home base
					// with its start field free of foreign pieces.
					if ((fieldNum >= 0 && p.getField().getFeature() != Feature.END) ||
							(engine.getDice().getValue() == 6 && fieldNum < 0 && engine.canLeaveHome(p)))
					{
						movablePieces.add(p);
					}
				}
				
				// Move only if at least one piece can be moved.
				Piece pieceToMove = null;
				// With one movable piece there is nothing to rank; with none, no piece is clicked.
				if (movablePieces.size() > 1)
				{
					int numberOfPiecesAtHome = player.numberOfPiecesAtHome();

					// Rank each piece.
					List<RankedPiece> rankedPieces = new ArrayList<RankedPiece>();
					for (Piece movablePiece : movablePieces)
					{
						// Default rank
						int rank = 0;
						
						// Current and destination fields
						Field currentField = movablePiece.getField();
						Field destinationField = engine.getDestinationFieldForPiece(movablePiece);

						// Current and destination field pieces.
						List<Piece> piecesOnCurrentField = engine.getPieces(currentField);
						List<Piece> piecesOnDestinationField = engine.getPieces(destinationField);

						// Penalty for moving pieces on near end fields, larger when the piece is alone there.
						if (currentField.getFeature() == Feature.NEAR_END)
						{
							if (piecesOnCurrentField.size() > 1)
								rank = rank - 8;
							else
								rank = rank - 10;
						}

						// Bonus for moving a piece off a star field, smaller on a six.
						if (currentField.getFeature() == Feature.STAR)
						{
							if (engine.getDice().getValue() == 6)
								rank++;
							else
								rank = rank + 3;
						}

						// Penalty for moving a piece off a globe field.
						if (currentField.getFeature() == Feature.GLOBE)
							rank = rank - 5;

						// Penalty for leaving a single partner behind on the current field.
						if (currentField.getFeature() != Feature.GLOBE && currentField.getFeature() != Feature.NEAR_END &&
								currentField.getFeature() != Feature.HOME)
						{
							// Counts only this player's own pieces sharing the field, so exactly
							// one means moving would leave that partner alone.
							int numberOfOtherPiecesOnField = 0;
							for (Piece p : player.getPieces())
							{
								if (p != movablePiece && p.getField() == currentField)
									numberOfOtherPiecesOnField++;
							}

							if (numberOfOtherPiecesOnField == 1)
								rank = rank - 5;
						}

						// Bonus for moving out piece if at least half of the movable pieces are at home base,
						// penalty otherwise.
						if (currentField.getFeature() == Feature.HOME)
						{
							// Counts every piece at home against the other movable pieces, e.g. 2
							// at home and 3 movable gives 2 >= 1, so a bonus of 5.
							if (numberOfPiecesAtHome >= movablePieces.size() - numberOfPiecesAtHome)
								rank = rank + 5;
							else
								rank = rank - 8;
						}

						// Bonus for getting a partner on the destination field.
						int numberOfMyPiecesOnDestinationField = 0;
						for (Piece p : player.getPieces())
						{
							if (p != movablePiece && p.getField() == destinationField)
							{
								numberOfMyPiecesOnDestinationField++;
								// Stopping at the first partner caps the count at 1, so the bonus
								// below applies however many own pieces are already there.
								break;
							}
						}

						if (numberOfMyPiecesOnDestinationField == 1)
							rank = rank + 8;

						// Bonus for kill.
						if (piecesOnDestinationField.size() > 0 && piecesOnDestinationField.get(0).getPlayer() != player)
						{
							// The -1000 makes this piece lose to any move without that penalty,
							// but it is still chosen if every movable piece carries it.
							if (piecesOnDestinationField.size() > 1 || destinationField.getFeature() == Feature.GLOBE)
								rank = rank - 1000;		// Penalty to remove current piece.
							else
								rank = rank + 10;
						}

						// Bonus for getting on star field.
						if (destinationField.getFeature() == Feature.STAR)
							rank = rank + 8;

						// Bonus for moving a lone piece onto a globe field.
						if (destinationField.getFeature() == Feature.GLOBE && piecesOnCurrentField.size() == 1)
							rank = rank + 3;

						// Bonus for reaching the near end fields.
						if (destinationField.getFeature() == Feature.NEAR_END && 
								currentField.getFeature() != Feature.NEAR_END)
							rank = rank + 3;

						// Bonus for reaching the end field, scaled by the number of pieces out of home base.
						if (destinationField.getFeature() == Feature.END)
							rank = rank + ((player.getPieces().length - numberOfPiecesAtHome) * 2);

						// Rank piece.
						rankedPieces.add(new RankedPiece(movablePiece, rank));
					}

					// rankedPieces is never empty here because more than one piece was movable;
					// the strict comparison keeps the earliest piece on ties.
					RankedPiece rankedPieceToMove = rankedPieces.get(0);
					for (int i = 1; i < rankedPieces.size(); i++)
					{
						if (rankedPieces.get(i).rank > rankedPieceToMove.rank)
							rankedPieceToMove = rankedPieces.get(i);
					}

					pieceToMove = rankedPieceToMove.piece;
				}
				else if (movablePieces.size() > 0)
				{
					pieceToMove = movablePieces.get(0);
				}

				if (pieceToMove != null)
				{
					Helper.sleep(1000);
					engine.pieceClicked(pieceToMove);
				}
			}

			// Half a second pause before checking the turn state again.
			Helper.sleep(500);
		}
	}

	/**
	 * Pairs a movable piece with its score for the current dice roll.
	 */
	private class RankedPiece
	{
		private Piece piece;
		private int rank;

		public RankedPiece(Piece piece, int rank)
		{
			this.piece = piece;
			this.rank = rank;
		}
	}
}
