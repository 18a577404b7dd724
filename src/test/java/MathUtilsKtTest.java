/*
 * Checks MathUtilsKt.atan2 against Math.atan2 within 1e-4 at points in every quadrant, on both
 * axes and at the origin; each pair is (y, x).
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MathUtilsKtTest
{
	@Test
	public void atan2AgreesWithMathInEveryQuadrantAndOnTheAxes()
	{
		float[][] points = {{1, 2}, {-1, 2}, {-1, -2}, {1, -2}, {3, 0.5f}, {-3, -0.5f}, {0, 1}, {0, -1}, {1, 0}, {-1, 0}, {0, 0}};
		for(int i = 0; i < points.length; i++)
		{
			float y = points[i][0], x = points[i][1];
			assertEquals("atan2(" + y + ", " + x + ")", Math.atan2(y, x), MathUtilsKt.atan2(y, x), 1e-4);
		}
	}
}
