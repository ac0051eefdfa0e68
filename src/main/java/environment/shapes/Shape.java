package environment.shapes;

import java.io.Serializable;

import environment.Environment;

/**
 * Something that occupies cells of an environment's bitmap.
 */
public abstract class Shape implements Serializable {

	protected Environment environment;

	protected Shape(Environment environment) {
		this.environment = environment;
	}

	/**
	 * Sets the cells this shape covers to color; cells outside the bitmap are skipped.
	 */
	public abstract void draw(byte color);

	/**
	 * Sets one cell, if it lies in the bitmap.
	 */
	protected void drawCell(int x, int y, byte color) {
		if (x >= 0 && x < environment.getSizeX() && y >= 0 && y < environment.getSizeY())
			environment.getBitmap()[x][y] = color;
	}
}
