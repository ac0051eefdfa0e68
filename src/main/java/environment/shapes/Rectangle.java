/*
 * Fills the cells of an axis-aligned rectangle in the environment's bitmap, leaving clipping at
 * the edges to the inherited drawCell.
 */
package environment.shapes;

import environment.Environment;

/**
 * An axis-aligned rectangle, in cells, covering [leftX, leftX+widthX) x [topY, topY+widthY).
 */
public class Rectangle extends Shape {

	private double leftX;
	private double topY;
	private double widthX;
	private double widthY;

	public Rectangle(Environment environment, double leftX, double topY, double widthX, double widthY) {
		super(environment);
		this.leftX = leftX;
		this.topY = topY;
		this.widthX = widthX;
		this.widthY = widthY;
	}

	public double getLeftX() {
		return leftX;
	}

	public double getTopY() {
		return topY;
	}

	public double getWidthX() {
		return widthX;
	}

	public double getWidthY() {
		return widthY;
	}

	@Override
	public void draw(byte color) {
		// Any cell the rectangle even partly covers is filled: floor of the left edge up to, but
		// not including, the ceiling of the right edge. For example, leftX 1.5 and widthX 2 give x
		// = 1, 2, 3, since ceil(3.5) = 4.
		for (int x=(int)Math.floor(leftX); x<Math.ceil(leftX + widthX); x++)
			for (int y=(int)Math.floor(topY); y<Math.ceil(topY + widthY); y++)
				drawCell(x, y, color);
	}
}
