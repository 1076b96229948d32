/*
 * Fits lmbfgs to correlation matrices built exactly from known loadings. It checks that the fit
 * recovers the uniquenesses, and that a loading near 1 holds the fit at the lower bound.
 */
package factors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import Jama.Matrix;

import org.junit.jupiter.api.Test;

public class LmbfgsTest {

	//R = L L' + Psi, with Psi = 1 - each row's sum of squares
	static Matrix model(double[][] loadings) {
		Matrix L = new Matrix(loadings);
		Matrix R = L.times(L.transpose());
		for (int i = 0; i < R.getRowDimension(); i++) R.set(i, i, 1.0);
		return R;
	}

	@Test
	public void twoFactorModelGivesBackPsiAndLoadings() {
		double[][] loadings = {{0.8,0.1},{0.7,0.3},{0.6,0.0},{0.2,0.8},{0.1,0.7},{0.0,0.5}};
		Matrix R = model(loadings);
		lmbfgs psi = new lmbfgs(R, 2);
		for (int i = 0; i < 6; i++)
			assertEquals(1 - loadings[i][0]*loadings[i][0] - loadings[i][1]*loadings[i][1], psi.get(i), 1e-4);
		Loadings L = new Loadings(6, 2).FAloadings(R, psi, 2, 6);
		for (int i = 0; i < 6; i++)
			for (int j = 0; j < 6; j++) {
				double llt = L.get(i,0)*L.get(j,0) + L.get(i,1)*L.get(j,1);
				assertEquals(i == j ? 1 - psi.get(i) : R.get(i,j), llt, 1e-4);
			}
	}

	@Test
	public void heywoodCaseStopsAtLowerBound() {
		// Row 0's true uniqueness is 1 − 0.998001 = 0.001999, which is below LOWER (0.005), so the
		// fit stops at that bound.
		double[][] loadings = {{0.999},{0.7},{0.6},{0.5},{0.4}};
		lmbfgs psi = new lmbfgs(model(loadings), 1);
		assertEquals(0.005, psi.get(0), 1e-9);
	}
}
