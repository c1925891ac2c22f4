/*
 * Checks that get4Indices returns only position 3, the one index where a, b, c and d equal 2, 6, 0
 * and 8 together.
 */
package Commons;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class ArrayIndexingTest {

	@Test
	public void get4IndicesMatchesTheGivenValuesOfAllFourArrays() {
		double[] a = {1, 2, 2, 2}, b = {5, 5, 6, 6}, c = {0, 0, 0, 0}, d = {7, 8, 7, 8};
		assertArrayEquals(new int[] {3}, ArrayIndexing.get4Indices(2, a, 6, b, 0, c, 8, d));
	}
}
