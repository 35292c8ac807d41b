/*
 * Represents one board square in a directed graph of next and previous squares, with a number for
 * each player that uses it. The constructor registers every player whose number is nonzero: 1
 * marks that player's start square, and a negative number marks a home square and puts the
 * matching piece there. nextField and previousField follow the links to the first neighbour that
 * the same player also uses, so one shared graph yields a separate path for each player.
 */
package com.evmevio.calasdoludo.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class Field {

	private Physics physics;
	private Feature feature;
	private Location location;
	private List<Field> next;
	private List<Field> previous;
	private Map<Player, Integer> fieldNumber;
	private boolean startField;
	private List<Player> players;

	/**
	 * players and fieldNumbers are parallel arrays; the loop runs over fieldNumbers, so players
	 * must be at least as long, and a zero entry leaves that player off this square.
	 */
	public Field(Feature feature, Location location, Player[] players, Integer[] fieldNumbers) {
		super();
		this.feature = feature;
		this.location = location;
		this.next = new ArrayList<Field>();
		this.previous = new ArrayList<Field>();
		this.players = new ArrayList<Player>();
		this.fieldNumber = new Hashtable<Player, Integer>();
		for(int i = 0; i < fieldNumbers.length; i++) {
			Integer fieldNumber = fieldNumbers[i];
			// Unboxing happens here, so a null entry throws.
			if( fieldNumber != 0 ) {
				Player player = players[i];
				this.players.add(player);
				this.fieldNumber.put(player, fieldNumber);
				if( fieldNumber == 1 ) {
					// If a player has more than one square numbered 1, the last one constructed
					// becomes the start field.
					player.setStartField(this);
					startField = true;
				}
				if( fieldNumber < 0 ) {
					// home fields carry negative numbers: -1 is the first piece, -2 the second, ...
					int pieceIndex = -fieldNumber - 1;
					Log.i("Field", "Piece index: " + pieceIndex);
					// Home numbers beyond the piece count are ignored; for example, -5 with four
					// pieces gives index 4 and is skipped.
					if( pieceIndex < player.getPieces().length ) {
						Piece piece = player.getPieces()[pieceIndex];
						piece.setHomeField(this);
						piece.setField(this);
					}
				}
			}
		}
	}

	/**
	 * Links both directions at once; calling it twice with the same square adds a duplicate link.
	 */
	public void addNextField(Field next) {
		this.next.add(next);
		next.addPreviousField(this);
	}

	public Physics getPhysics() {
		return physics;
	}

	public void setPhysics(Physics physics) {
		this.physics = physics;
	}

	/**
	 * Returns the first matching neighbour in the order the links were added, or null at the end
	 * of the player's path.
	 */
	public Field nextField(Player player) {
		for( Field next : this.next )
			for( Player fieldPlayer : next.getPlayers() )
				if( fieldPlayer.equals(player) )
					return next;
		return null;
	}

	/**
	 * Skips ahead along a straight run: it starts from the next square and keeps advancing while
	 * the column, or else the row, stays the same, then returns the last square before the turn.
	 * For example, with next at (3,5) followed by (3,6), (3,7) and (4,7), it returns (3,7); it
	 * stops at once if next is a STAR.
	 */
	public Field nextFieldOnSameRowOrColumn(Player player) {
		Field next = nextField( player );
		if( next == null || next.getFeature() == Feature.STAR )
			return next;
		Field tmp = next.nextField( player );
		if( tmp != null && tmp.getLocation().getColumn() == next.getLocation().getColumn() ) {
			while(tmp != null && tmp.getLocation().getColumn() == next.getLocation().getColumn() ) {
				next = tmp;
				tmp = next.nextField( player );
			}
		} else if( tmp != null && tmp.getLocation().getRow() == next.getLocation().getRow() ){
			while(tmp != null && tmp.getLocation().getRow() == next.getLocation().getRow() ) {
				next = tmp;
				tmp = next.nextField( player );
			}
		}
		return next;
	}

	public Field previousField(Player player) {
		for( Field previous : this.previous )
			for( Player fieldPlayer : previous.getPlayers() )
				if( fieldPlayer.equals(player) )
					return previous;
		return null;
	}

	public List<Player> getPlayers() {
		return players;
	}

	public Feature getFeature() {
		return feature;
	}

	public Location getLocation() {
		return location;
	}

	/**
	 * 0 means this player does not use the square, matching the constructor's zero entries.
	 */
	public Integer getFieldNumber(Player player) {
		Integer fieldNumber = this.fieldNumber.get(player);
		return (fieldNumber != null) ? fieldNumber : 0;
	}

	private void addPreviousField(Field field) {
		this.previous.add(field);
	}

	public boolean isStartField() {
		return startField;
	}

	@Override
	public String toString() {
		return "Field [" + location.getColumn() + "," + location.getRow() + "]: " + feature.name();
	}

}
