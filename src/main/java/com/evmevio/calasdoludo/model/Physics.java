/*
 * Holds a rectangle on the screen in pixels: x and y can be moved through their setters, while
 * width and height keep the values given to the constructor. The tests tap, and read drawn pixels,
 * at a piece's x and y.
 */
package com.evmevio.calasdoludo.model;

/**
 * Position and size on the screen, in pixels.
 */
public class Physics {

	private int x;
	private int y;
	private int width;
	private int height;

	public Physics(int x, int y, int width, int height) {
		super();
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
