package factors;

import Jama.EigenvalueDecomposition;
import Jama.Matrix;

import java.util.Arrays;

//Maximum-likelihood uniquenesses Psi of a factor model: a limited-memory BFGS minimisation
//of the discrepancy, with each Psi kept within [LOWER, UPPER]
public class lmbfgs {

	final static double LOWER  = 0.005;
	final static double UPPER  = 1.0;
	final static double FTOL   = 1e-12;
	final static int    MEMORY = 5;

	private Matrix R;
	private int factors;
	private int p;
	private double[] psi;

	//constructor: fits Psi for the correlation matrix and number of factors
	public lmbfgs(Matrix cormatrix, int factors) {
		this.R = cormatrix;
		this.factors = factors;
		this.p = cormatrix.getRowDimension();
		this.psi = new double[p];
		Matrix Rinv = cormatrix.inverse();
		for (int i = 0; i < p; i++) psi[i] = bound((1 - 0.5*factors/p)/Rinv.get(i,i));
		double f = discrepancy();
		double[] g = gradient();
		// the last MEMORY steps s and gradient changes y, newest last
		double[][] s = new double[0][], y = new double[0][];
		for (int it = 0; it < Loadings.MAXIT; it++) {
			double[] d = direction(g, s, y);
			double slope = 0;
			for (int i = 0; i < p; i++) slope += d[i]*g[i];
			if (slope >= 0) {
				// no descent from the memory: start again from steepest descent
				s = new double[0][];
				y = new double[0][];
				d = direction(g, s, y);
			}
			double[] old = psi.clone();
			double fnew = f, t = 1;
			boolean fell = false;
			// Backtracking along the step projected onto the bounds, until f falls enough
			for (int j = 0; j < 40 && !fell; j++, t /= 2) {
				double fall = 0;
				for (int i = 0; i < p; i++) {
					psi[i] = bound(old[i] + t*d[i]);
					fall += g[i]*(psi[i] - old[i]);
				}
				fnew = discrepancy();
				fell = fnew <= f + 1e-4*fall;
			}
			if (!fell || fnew >= f) {
				psi = old;
				break;
			}
			double[] gnew = gradient();
			double[] sk = new double[p], yk = new double[p];
			double sy = 0;
			for (int i = 0; i < p; i++) {
				sk[i] = psi[i] - old[i];
				yk[i] = gnew[i] - g[i];
				sy += sk[i]*yk[i];
			}
			if (sy > 1e-16) {
				int keep = Math.min(s.length, MEMORY - 1);
				s = Arrays.copyOfRange(s, s.length - keep, s.length + 1);
				y = Arrays.copyOfRange(y, y.length - keep, y.length + 1);
				s[keep] = sk;
				y[keep] = yk;
			}
			boolean done = f - fnew <= FTOL*Math.max(Math.max(Math.abs(f), Math.abs(fnew)), 1);
			f = fnew;
			g = gnew;
			if (done) break;
		}
	}

	public double get(int i) { return psi[i]; }

	private static double bound(double x) { return Math.min(UPPER, Math.max(LOWER, x)); }

	//sum of e - log(e) - 1 over the p - factors smallest eigenvalues e of Psi^(-1/2) R Psi^(-1/2)
	private double discrepancy() {
		Matrix Psistar = new Matrix(p,p);
		for (int i = 0; i < p; i++) Psistar.set(i, i, 1/Math.sqrt(psi[i]));
		Matrix Sstar = Psistar.times(R.times(Psistar));
		double[] e = new EigenvalueDecomposition(Sstar).getRealEigenvalues();
		Arrays.sort(e);
		double f = 0;
		for (int j = 0; j < p - factors; j++) f += e[j] - Math.log(e[j]) - 1;
		return f;
	}

	//d f / d Psi_i = (L L' + Psi - R)_ii / Psi_i^2, with the loadings L for the current Psi
	private double[] gradient() {
		Loadings L = new Loadings(p, factors).FAloadings(R, this, factors, p);
		double[] g = new double[p];
		for (int i = 0; i < p; i++) {
			double h = psi[i] - R.get(i,i);
			for (int j = 0; j < factors; j++) h += L.get(i,j)*L.get(i,j);
			g[i] = h/(psi[i]*psi[i]);
		}
		return g;
	}

	//L-BFGS two-loop recursion on the free Psi; the held ones do not move
	private double[] direction(double[] g, double[][] s, double[][] y) {
		int k = s.length;
		double[] q = new double[p];
		for (int i = 0; i < p; i++)
			if (!held(i, g)) q[i] = g[i];
		double[] alpha = new double[k], rho = new double[k];
		for (int j = k - 1; j >= 0; j--) {
			rho[j] = 1/dot(y[j], s[j]);
			alpha[j] = rho[j]*dot(s[j], q);
			for (int i = 0; i < p; i++) q[i] -= alpha[j]*y[j][i];
		}
		double gamma = k > 0 ? dot(s[k-1], y[k-1])/dot(y[k-1], y[k-1]) : 1;
		for (int i = 0; i < p; i++) q[i] *= gamma;
		for (int j = 0; j < k; j++) {
			double beta = rho[j]*dot(y[j], q);
			for (int i = 0; i < p; i++) q[i] += (alpha[j] - beta)*s[j][i];
		}
		for (int i = 0; i < p; i++) {
			if (held(i, g)) q[i] = 0;
			else q[i] = -q[i];
		}
		return q;
	}

	//Psi_i on a bound that the gradient pushes against
	private boolean held(int i, double[] g) {
		return (psi[i] <= LOWER && g[i] > 0) || (psi[i] >= UPPER && g[i] < 0);
	}

	private static double dot(double[] a, double[] b) {
		double s = 0;
		for (int i = 0; i < a.length; i++) s += a[i]*b[i];
		return s;
	}
}
