package com.evmevio.calasdoludo.model;

/**
 * Row and column of a field on the game board.
 */
public class Location {

	private int row;
	private int column;

	public Location(int row, int column) {
		super();
		this.row = row;
		this.column = column;
	}

	public int getRow() {
		return row;
	}

	public int getColumn() {
		return column;
	}
}
