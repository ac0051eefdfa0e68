package environment;

import static org.junit.Assert.*;

import org.junit.Test;

import environment.shapes.Circle;
import environment.shapes.Rectangle;

public class ShapesTest {

	@Test
	public void shapesFillTheirCellsAndClipAtTheEdge() {
		Environment environment = new Environment(6, 4);
		environment.setBitmap(new byte[6][4]);

		// covers x in [1.5, 3.5) and y in [0, 1): cells 1 to 3 of row 0
		new Rectangle(environment, 1.5, 0, 2, 1).draw((byte)1);
		assertArrayEquals(new byte[] {0, 1, 1, 1, 0, 0}, row(environment, 0));

		// a disc around a corner cell is drawn only where it lies in the bitmap
		new Circle(environment, 5, 3, 1).draw((byte)2);
		assertArrayEquals(new byte[] {0, 0, 0, 0, 2, 2}, row(environment, 3));
		assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 2}, row(environment, 2));
	}

	private static byte[] row(Environment environment, int y) {
		byte[] row = new byte[environment.getSizeX()];
		for (int x=0; x<row.length; x++)
			row[x] = environment.getBitmap()[x][y];
		return row;
	}
}
