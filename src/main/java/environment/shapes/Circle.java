package environment.shapes;

import environment.Environment;

/**
 * A disc, in cells; the simulator moves it by setting x and y.
 */
public class Circle extends Shape {

	public double x;
	public double y;
	private double radius;

	public Circle(Environment environment, double x, double y, double radius) {
		super(environment);
		this.x = x;
		this.y = y;
		this.radius = radius;
	}

	/**
	 * Sets every cell whose index lies within radius of the centre.
	 */
	@Override
	public void draw(byte color) {
		for (int i=(int)Math.floor(x - radius); i<=Math.ceil(x + radius); i++)
			for (int j=(int)Math.floor(y - radius); j<=Math.ceil(y + radius); j++)
				if ((i-x)*(i-x) + (j-y)*(j-y) <= radius*radius)
					drawCell(i, j, color);
	}
}
