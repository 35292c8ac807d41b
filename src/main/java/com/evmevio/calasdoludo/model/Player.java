/*
 * Models a participant who owns a fixed array of pieces, created at construction with each piece
 * pointing back to this player. Field's constructor assigns the start field later. The computer
 * flag is read and written through a Helper property keyed by the player's name. The home and
 * finish checks look at the feature of each piece's current field.
 */
package com.evmevio.calasdoludo.model;

import android.app.Activity;

import com.evmevio.calasdoludo.common.Helper;

public class Player {
	
	private Activity activity;
	private String name;
	private int playerIndex;
	private boolean computer;
	private Piece[] pieces;
	private Field startField;

	public Player(String name, int playerIndex, int numberOfPieces, Activity activity, boolean isComputer) {
		super();
		this.name = name;
		this.playerIndex = playerIndex;
		this.activity = activity;
		// The key uses the name as it is at this point, and isComputer is passed as the default
		// argument; a later setName changes the key that setComputer uses.
		this.computer = Helper.getProperty(activity, "Player-" + this.name + "-IsComputer", isComputer);
		this.pieces = new Piece[numberOfPieces];
		for (int i = 0; i < pieces.length; i++) {
			this.pieces[i] = new Piece(this);
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getPlayerIndex() {
		return playerIndex;
	}

	public void setComputer(boolean isComputer) {
		this.computer = isComputer;
		Helper.setProperty(activity, "Player-" + name + "-IsComputer", isComputer);
	}

	public boolean isComputer() {
		return this.computer;
	}

	public Piece[] getPieces() {
		return pieces;
	}

	public Field getStartField() {
		return startField;
	}

	public void setStartField(Field startField) {
		this.startField = startField;
	}

	@Override
	public String toString() {
		return "Player: ";
	}

	/**
	 * Every piece must already have a field, or this throws NullPointerException.
	 */
	public int numberOfPiecesAtHome() {
		int pieces = 0;
		for(Piece piece : this.pieces) {
			if( piece.getField().getFeature() == Feature.HOME ) {
				pieces++;
			}
		}
		return pieces;
	}

	public boolean isFinished() {
		// True only when every piece is on an END field; a player with no pieces counts as
		// finished.
		boolean finished = true;
		for(Piece piece : this.pieces) {
			if( piece.getField().getFeature() != Feature.END ) {
				finished =false;
				break;
			}
		}
		return finished;
	}

}
