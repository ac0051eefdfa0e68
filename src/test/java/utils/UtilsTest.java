/*
 * Checks angle wrapping into [0, 2π) with signed differences, and parsing and formatting of double
 * arrays.
 */
package utils;

import static org.junit.Assert.*;

import org.junit.Test;

public class UtilsTest {

	@Test
	public void anglesWrap() {
		assertEquals(1.5*Math.PI, MathUtils.to360(-0.5*Math.PI), 1e-12);
		// 5π wraps to 5π - 4π = π.
		assertEquals(Math.PI, MathUtils.to360(5*Math.PI), 1e-12);
		// across zero the difference takes the short way round
		assertEquals(0.2, MathUtils.signedAngleDifference(0.1, 2*Math.PI - 0.1), 1e-12);
		assertEquals(-0.2, MathUtils.signedAngleDifference(2*Math.PI - 0.1, 0.1), 1e-12);
	}

	@Test
	public void arraysParseAndFormat() {
		assertArrayEquals(new double[] {0, 90}, ArrayUtils.parse(" 0  90 "), 0);
		// The + flag forces a sign on each value, and .4 gives four decimals.
		assertEquals("+1.0000 -0.2500", ArrayUtils.toString(new double[] {1, -0.25}, "%+2.4f"));
	}
}
