/*
 * Tests Loadings on small hand-made matrices. Eight rotations must undo a 30 degree turn of a
 * simple structure. Varimax must reach the criterion's maximum found by a grid search while
 * keeping row lengths, and promax must shrink the cross-loadings further. sort, minusmin and check
 * must give exact expected values.
 */
package factors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Jama.Matrix;

import java.util.List;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.Test;

public class LoadingsTest {

	static void assertLoadings(double[][] expected, Loadings L, double delta) {
		for (int i = 0; i < expected.length; i++)
			for (int j = 0; j < expected[0].length; j++)
				assertEquals(expected[i][j], L.get(i,j), delta, "row "+i+", column "+j);
	}

	static Matrix turn(double[][] loadings, double angle) {
		// Post-multiplies by the 2×2 matrix of a turn through angle, which keeps each row's
		// length.
		return new Matrix(loadings).times(new Matrix(new double[][] {{Math.cos(angle), -Math.sin(angle)},{Math.sin(angle), Math.cos(angle)}}));
	}

	@Test
	public void gradientRotationsTurnBackASimpleStructure() {
		double[][] simple = {{0.8,0},{0.7,0},{0.6,0},{0,0.75},{0,0.65},{0,0.55}};
		List<UnaryOperator<Loadings>> rotations = List.of(Loadings::parsimax, Loadings::quartimax, Loadings::equamax,
			Loadings::factorparsimony, Loadings::entropy, Loadings::bentler, Loadings::geomin, Loadings::infomax);
		for (UnaryOperator<Loadings> rotation : rotations)
			assertLoadings(simple, rotation.apply(new Loadings(turn(simple, Math.PI/6))), 1e-2);
	}

	//the varimax criterion of the row-normalised loadings
	static double varimaxCriterion(Matrix L) {
		int m = L.getRowDimension();
		double f = 0;
		for (int j = 0; j < 2; j++) {
			double sum2 = 0;
			for (int i = 0; i < m; i++) {
				double z2 = L.get(i,j)*L.get(i,j)/(L.get(i,0)*L.get(i,0) + L.get(i,1)*L.get(i,1));
				f += z2*z2;
				sum2 += z2;
			}
			f -= sum2*sum2/m;
		}
		return f;
	}

	@Test
	public void varimaxReachesTheCriterionsMaximumAndPromaxSharpensIt() {
		double[][] loadings = {{0.8,0.2},{0.7,0.1},{0.6,0.3},{0.1,0.75},{0.25,0.65},{0.2,0.55}};
		Matrix A = turn(loadings, Math.PI/6);
		double best = 0;
		// Swapping the two columns and flipping a sign leaves the criterion unchanged. So a
		// quarter turn in 3600 steps of π/7200 covers every rotation.
		for (int k = 0; k < 3600; k++) best = Math.max(best, varimaxCriterion(turn(A.getArray(), k*Math.PI/7200)));
		Loadings varimax = new Loadings(A).varimax(true), promax = new Loadings(A).promax();
		Matrix V = new Matrix(6, 2);
		double promaxCross = 0, varimaxCross = 0;
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 2; j++) V.set(i, j, varimax.get(i,j));
			assertEquals(A.getMatrix(i, i, 0, 1).normF(), V.getMatrix(i, i, 0, 1).normF(), 1e-12);
			// Rows 0 to 2 load mainly on column 0 and rows 3 to 5 on column 1, so cross picks the
			// other column.
			int cross = i < 3 ? 1 : 0;
			promaxCross += promax.get(i, cross)*promax.get(i, cross);
			varimaxCross += V.get(i, cross)*V.get(i, cross);
		}
		assertTrue(promaxCross < varimaxCross/2);
		assertEquals(best, varimaxCriterion(V), 1e-3);
	}

	@Test
	public void sortOrdersColumnsBySumOfSquaresAndMakesTheirSumsPositive() {
		Loadings L = new Loadings(new Matrix(new double[][] {{0.1,-0.9},{0.2,-0.8},{0.3,0.1}}));
		// Column 1's sum of squares, 1.46, beats column 0's 0.14, so it moves first. Its sum,
		// −1.6, is negative, so its signs flip. Columns that tie keep their order.
		assertLoadings(new double[][] {{0.9,0.1},{0.8,0.2},{-0.1,0.3}}, L.sort(), 0);
		assertLoadings(new double[][] {{0.5,0.5},{0.2,0.2}}, new Loadings(new Matrix(new double[][] {{0.5,0.5},{0.2,0.2}})).sort(), 0);
	}

	@Test
	public void sortGroupsRowsByTheirLargestLoading() {
		Loadings L = new Loadings(new Matrix(new double[][] {{0.2,0.9},{0.8,0.1},{-0.3,-0.2},{0.1,0.95}}));
		int[] roworder = new int[4], rowclust = new int[4];
		L.sort(roworder, rowclust);
		// Rows 3 and 0 have their largest loading in the first sorted column and are ordered 0.95
		// before 0.9. Row 1 forms cluster 2, and the all-negative row 2 is expected last, in
		// cluster 3.
		assertLoadings(new double[][] {{0.95,0.1},{0.9,0.2},{0.1,0.8},{-0.2,-0.3}}, L, 0);
		assertArrayEquals(new int[] {3,0,1,2}, roworder);
		assertArrayEquals(new int[] {1,1,2,3}, rowclust);
	}

	@Test
	public void minusminShiftsNegativeColumnsAndCheckCapsAtOne() {
		Loadings L = new Loadings(new Matrix(new double[][] {{-0.2,0.5,1.2},{0.4,0.3,-1.5}}));
		// Columns with a negative minimum are shifted by it: column 0 gains 0.2 and column 2 gains
		// 1.5, while column 1 (minimum 0.3) stays. The copy leaves L intact for check, which caps
		// 1.2 at 1 but keeps −1.5.
		assertLoadings(new double[][] {{0,0.5,2.7},{0.6,0.3,0}}, L.copy().minusmin(), 1e-12);
		assertLoadings(new double[][] {{-0.2,0.5,1},{0.4,0.3,-1.5}}, L.check(), 0);
	}
}
