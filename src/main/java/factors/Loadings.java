/*
 * Holds an m by n loadings matrix, rows as variables and columns as factors, and transforms it in
 * place. FAloadings fills it from a correlation matrix and a vector Psi through an eigen
 * decomposition, and varimax, promax and the criterion methods then rotate it. The criterion
 * methods pass a kappa and a method name to rotations, a gradient projection loop that calls one
 * call* routine to write the gradient into update and the criterion value into func[0]. Most
 * public methods finish with sort(), which orders columns by sum of squares and makes each column
 * sum nonnegative, and they return this so calls can be chained.
 */
package factors;

import Jama.EigenvalueDecomposition;
import Jama.Matrix;
import Jama.SingularValueDecomposition;

import java.util.Comparator;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A is the only mutable state; nearly every transforming method overwrites it and returns this, so
 * chained calls act on one matrix.
 */
public class Loadings {

	/**
	 * EPS bounds the projected gradient norm at which rotations stops; MAXIT caps the iterations
	 * of both varimax and rotations.
	 */
	final static double EPS   = 0.00001;
	final static int    MAXIT = 1000;
	
	/**
	 * Always m rows by n columns; the loops in sort, rotations and the clipping methods take their
	 * bounds from m and n rather than from A.
	 */
	private Matrix A;
	private int m;
	private int n;
	
	//constructor
	public Loadings(int m, int n) {
		this.m = m;
		this.n = n;
		this.A = new Matrix(m,n);
	}

	/**
	 * Copies entry by entry into a new matrix, so later changes here leave the argument untouched.
	 */
	public Loadings(Matrix A) {
		this.m = A.getRowDimension();
		this.n = A.getColumnDimension();
		this.A = new Matrix(m,n);
		for (int i = 0; i < m; i++)
			for (int j = 0; j < n; j++) this.set(i, j, A.get(i,j));
	}

	public void set(int i, int j, double s) { this.A.set(i, j, s); }
	
	public Loadings copy() { 
		Loadings A2 = new Loadings(m, n);
		for (int i = 0; i < m; i++)
			for (int j = 0; j < n; j++) A2.set(i, j, A.get(i,j));
		return A2;
	}

	public double get(int i, int j) { return A.get(i,j); }
	//Extract loadings
	public Loadings FAloadings(Matrix cormatrix, lmbfgs Psi, int factors, int n) {
		// now extract the loadings from the correlation matrix and Psi
		Matrix Psistar = Matrix.identity(n,n);
		// Here n is the parameter, which shadows the field, and the result lands in the first n
		// rows and factors columns of A, so A needs at least that size. Every Psi value must be
		// positive, because both its root and its reciprocal root are taken.
		Matrix Psisqdiag = Matrix.identity(n,n);
		for (int i = 0; i< n; i++) {
			Psisqdiag.set(i, i, Math.sqrt(Psi.get(i)));
			Psistar.set(i, i, 1/Math.sqrt(Psi.get(i)));
		}
		// Scales the correlation matrix to Psi^(-1/2) R Psi^(-1/2) before it is decomposed.
		Matrix Sstar = Psistar.times(cormatrix.times(Psistar));
		//Find eignevalues and vectors of Sstar
		EigenvalueDecomposition E = new EigenvalueDecomposition(Sstar);
		Matrix L1 = E.getV();
		double[] fullevalues = E.getRealEigenvalues();
		// rankeval lists eigenvalue indices from largest to smallest value.
		int[] rankeval = order(fullevalues);
		Matrix evalues = new Matrix(factors,factors);
		Matrix L;
		// Only the first factors ranked eigenvector columns reach L, because the setMatrix range
		// stops at factors-1; A then becomes Psi^(1/2) L times the scale diagonal.
		int L1row = L1.getRowDimension();
		//eigenvalues rank to k
		L = new Matrix(L1row,factors);
		for (int i = 0; i < factors; i++) {
			// Each kept factor is scaled by sqrt(eigenvalue - 1), clamped to zero below 1:
			// eigenvalue 2.44 gives 1.2, and 0.8 gives 0.
			if ((fullevalues[rankeval[i]]-1) < 0 ) evalues.set(i, i, 0);
			else evalues.set(i, i, Math.sqrt(fullevalues[rankeval[i]]-1));
		}
		//eigenvectors rank to k
		L.setMatrix(0, L1row-1, 0, factors-1, L1.getMatrix(0, L1row-1, rankeval));
		// find L
		A.setMatrix(0, n-1, 0, factors -1, Psisqdiag.times(L).times(evalues));
		// sort runs over the whole m by n matrix, not just the block written here.
		return this.sort();
	}

	/**
	 * Reorders columns by descending sum of squares, with ties keeping column order, then negates
	 * any column whose sum is negative. For columns (0.3, -0.9) and (0.8, 0.1), sums of squares
	 * 0.90 and 0.65 keep the order, and the first column, summing to -0.6, becomes (-0.3, 0.9).
	 */
	public Loadings sort() {
		// Columns are read from this copy so the permutation never reads entries it has already
		// overwritten.
		Matrix loadings2 = this.A.copy();
		//sort by ss
		double[] ssq = new double[n];
		for (int i = 0 ; i < n; i++) {
			ssq[i] = Math.pow((loadings2.getMatrix(0, m-1, i, i).normF()),2);
		}
		int[] sorder = order(ssq);
		A.setMatrix(0, m-1, 0, n-1, loadings2.getMatrix(0, m-1, sorder));
		// reverse if sum of col negative
		double[] colsum = new double[n]; 
		for (int j = 0; j < n ; j++) {
			colsum[j] = 0;
			for (int i =0; i < m; i++) colsum[j] += A.get(i,j);
			if (colsum[j] < 0) A.setMatrix(0, m-1, j, j, A.getMatrix(0, m-1, j, j).uminus());
		}
		return this;
	}
	
	/**
	 * Orders columns as sort() does, without the sign flip, then groups rows by the column holding
	 * their largest loading and orders each group by that loading, largest first. roworder
	 * receives the original row index for each new position and rowclust its 1-based group, so
	 * both need room for m entries.
	 */
	public Loadings sort(int[] roworder, int[] rowclust) {
		double[] eigen = new double[n];
		// The diagonal of A^T A holds each column's sum of squares.
		Matrix eigenm = (A.transpose()).times(A);
		int i;
		for (i=0; i < n; i++) {
			eigen[i] = eigenm.get(i,i);
		}
		int[] evorder = order(eigen);
		Matrix loadings2 = A.copy();
		A.setMatrix(0, m-1, 0, n-1, loadings2.getMatrix(0, m-1, evorder));
		//cluster rows to variables
		int[] loadclust = new int[m];
		// loadclust takes the first column holding the row maximum, since the comparison is
		// strict.
		for (i=0; i < m; i++) {
			loadclust[i] = 0;
			for (int j = 1; j <n; j++) {
				if (A.get(i,j) > A.get(i,loadclust[i])) loadclust[i] = j;
			}
		}
		int allrowneg = 0;
		// Rows whose maximum is negative go to an extra group n, and allrowneg widens the group
		// count to n+1.
		for (i=0; i < m; i++) if (A.get(i, loadclust[i]) < 0) { loadclust[i] = n; allrowneg = 1;}
		// ord lists row indices grouped by loadclust ascending, keeping original order within a
		// group; labels {1,0,1} give {1,0,2}.
		int[] ord = order(loadclust,n+allrowneg);
		loadings2 = A.copy();
		A.setMatrix(0, m-1, 0, n-1, loadings2.getMatrix(ord, 0, n-1));
		// items counts rows per group; the final slot is set to 1 so the loop reaches it with
		// first equal to m and returns through the guard below.
		int[] items = new int[n+allrowneg+1];
		for (i = 0; i < m; i++) items[loadclust[i]]++;
		items[n+allrowneg]=1;
		int first = 0;
		loadings2 = A.copy();
		for (i=0;i <= (n+allrowneg); i++) {
			if (items[i] > 0 ) {
				int last = first + items[i] - 1;
				if (first >= m || last >= m) return this;
				double[] subload;
				// Real groups sort by their own column; the negative group sorts by column 0.
				if (i < n) subload = loadings2.getMatrix(first, first+items[i]-1,i,i).getColumnPackedCopy(); 
							// subload = sub_load[first:last, i]
				else subload = loadings2.getMatrix(first, first+items[i]-1, 0, 0).getColumnPackedCopy(); // subload = sub_load[first:last, 0]
				int[] ordersubload = order(subload);
				for (int j = 0; j < items[i];j++) {
					A.setMatrix(j+first, j+first, 0, n-1, 
							loadings2.getMatrix(first + ordersubload[j], first + ordersubload[j], 0, n-1));
					// ord maps grouped positions back to original rows, so roworder gets the
					// original index of the row now at first+j; the negative group is numbered
					// n+1.
					roworder[first + j] = ord[ordersubload[j]+first];
					rowclust[first + j] =  i+1;
				}
				first += items[i];	
			}
		}
		return this;
	}

	//subtract minimum

	public Loadings minusmin() {
		// Shifts each column with a negative minimum up by that minimum, so its smallest entry
		// becomes 0; (-0.2, 0.5) becomes (0, 0.7).
		for (int i=0; i < n; i++) {
			double colMin = A.get(0,i);
			for (int j = 1; j <m; j++) {
				colMin = Math.min(colMin, A.get(j,i));
			}
			if (colMin < 0) A.setMatrix(0, m-1, i, i, 
					A.getMatrix(0, m-1, i, i).minus(new Matrix (m, 1, colMin)));
		}
		return this;
	}
	
	//check if valid: loadings<= 1
	
	public Loadings check() {
		// Clips entries above 1 down to 1; negative entries are left as they are.
		for (int i = 0; i < m; i++)
			for (int j = 0; j < n; j++) {
				if (A.get(i, j) > 1) A.set(i, j, 1.0);
			}
		return this;
	}
	
	public void print(int w, int d) {
		A.print(w, d);
	}
	
	//Varimax rotation
	
	public Loadings varimax(boolean sort) {
		// Varimax by repeated SVD on row-normalised loadings: with z = xT, B = x^T (z^3 - z
		// diag(column means of z^2)), and the next T is U V^T from the SVD of B. The rows are
		// scaled back after the loop.
		boolean normalise = true;
		double[] sc = new double[m] ;
		Matrix x = A.copy();
		if (normalise) this.normalise(x, sc);
		Matrix TT;
		double d=0;
		Matrix z = x.copy();
		Matrix z2 = z.copy();
		Matrix z3 = z.copy();
		Matrix dp = new Matrix(1,m);
		Matrix dp2 = dp.copy();
		Matrix dp3 = Matrix.identity(n, n);
		Matrix B = z.copy();
		// This first decomposition and the initial copies only give the variables starting values;
		// each is replaced inside the loop.
		SingularValueDecomposition sB = new SingularValueDecomposition(B);
		Matrix U = sB.getU();
		Matrix V = sB.getV();
		TT = Matrix.identity(n, n);
		int i;
		// dp is a row of ones, so dp times z2 gives column sums, and dividing by m then gives
		// column means.
		for (i = 0; i < m; i++) dp.set(0,i, 1.0);
		for (i  = 0; i < MAXIT; i++) {
			z = x.times(TT);
			z2 = z.arrayTimes(z);
			z3 = z.arrayTimes(z2);
			dp2 = dp.times(z2);
			for (int j = 0; j < n; j++) dp3.set(j,j,dp2.get(0, j)/m);
			B = (x.transpose()).times(z3.minus((z.times(dp3))));
			sB = new SingularValueDecomposition(B);
			U = sB.getU();
			V = sB.getV();
			TT = U.times(V.transpose());
			double dpast = d;
			d = sB.getS().trace();
			// Stops once the singular-value sum grows by less than a factor of 1.00001; the first
			// pass always continues because dpast starts at 0 and the sum is nonnegative.
			if (d < dpast * 1.00001) break;	
		}
		z = x.times(TT);
		if (normalise) this.unnormalise(z,sc);
		A.setMatrix(0, m-1, 0, n-1, z);
		if (sort) return this.sort();
		return this;
	}
	
	//Promax transformation
	
	public Loadings promax() {
		// Power 4: the target Q raises each varimax loading to the fourth power and keeps its
		// sign, so -0.5 gives -0.0625.
		double m1 =4; // power
		varimax(false);
		Matrix U, d, d1;
		Matrix Q = new Matrix (m,n);
		Matrix x = new Matrix (m,n);
		int i;
		for (i=0; i < m; i++) {
			for (int j = 0; j < n; j++) {
				x.set(i, j, this.get(i,j));
				Q.set(i,j, this.get(i,j)*Math.pow(Math.abs(this.get(i,j)), m1-1));
			}
		}
		// U is the least-squares fit (x^T x)^-1 x^T Q, which needs linearly independent columns in
		// x; its columns are then rescaled by the roots of the diagonal of (U^T U)^-1.
		U = x.transpose().times(x).inverse().times(x.transpose()).times(Q);
		d1 = (U.transpose().times(U)).inverse();
		d = new Matrix(d1.getRowDimension(), d1.getRowDimension());
		for (i = 0; i <  d1.getRowDimension(); i++)
			d.set(i, i, Math.sqrt(d1.get(i,i)));
		U = U.times(d);
		A.setMatrix(0, m-1, 0, n-1, x.times(U));
		return this.sort();
	}
	
	//Parsimax rotation
	
	public Loadings parsimax() {
		// Crawford-Ferguson kappa from n factors and m variables: m=10 and n=3 give 2/11.
		double kappa = (n-1.0)/(n+m-2);
		String method = "cf";
		this.rotations(A, kappa, method);
		return this.sort();
	}
	
	//Quartimax rotation
	
	public Loadings quartimax() {
		double kappa = 0;
		String method = "cf";
		this.rotations(A, kappa, method);
		return this.sort();
	}
	
	//Equamax rotation
	
	public Loadings equamax() {
		// With m=10 and n=3 this gives 0.15.
		double kappa = n/(2.0*m);
		String method = "cf";
		this.rotations(A, kappa, method);
		return this.sort();
	}

	//Factor parsimony
	
	public Loadings factorparsimony() {
		double kappa = 1.0;
		String method = "cf";
		this.rotations(A, kappa, method);
		return this.sort();
	}

	//Entropy rotation
	
	public Loadings entropy() {
		// kappa is ignored by the entropy, bentler, geomin and infomax criteria.
		double kappa = 0;
		String method = "entropy";
		this.rotations(A, kappa, method);
		return this.sort();
	}
	
	//Bentler's invariant rotation
	
	public Loadings bentler() {
		double kappa = 0;
		String method = "bentler";
		this.rotations(A, kappa, method);
		return this.sort();
	}
	
	//GEOMIN rotation
	
	public Loadings geomin() {
		double kappa = 0;
		String method = "geomin";
		this.rotations(A, kappa, method);
		return this.sort();
	}

	//InfoMax rotation
	
	public Loadings infomax() {
		double kappa = 0;
		String method = "infomax";
		this.rotations(A, kappa, method);
		return this.sort();
	}
	
	/**
	 * Scales each row to unit length and keeps its norm in sc for unnormalise; each row must have
	 * a nonzero norm, since it is divided by it.
	 */
	private void normalise(Matrix x, double sc[]) {
		for (int i = 0; i < m; i++) {
			sc[i] = x.getMatrix(i, i, 0, n-1).normF();
			x.setMatrix(i, i, 0, n-1, x.getMatrix(i,i,0,n-1).times(1/sc[i]));
		}
	}
	
	private void unnormalise(Matrix x, double sc[]) {
		for (int i = 0; i < m; i++) x.setMatrix(i, i, 0, n-1, x.getMatrix(i,i,0,n-1).times(sc[i]));
	}
	
	/**
	 * Gradient projection over orthogonal T, starting from the identity. Each pass projects G =
	 * x^T update onto the tangent space of orthogonal matrices, stops when its norm falls below
	 * EPS, and otherwise searches a step a along it.
	 */
	private Loadings rotations(Matrix x, double kappa, String method) {
		boolean normalise = true;
		double[] sc = new double[m] ;
		// Every caller passes A itself, so this normalises A in place, which the loop relies on
		// when it recomputes L and G from A.
		if (normalise) normalise(x, sc);
		double a = 1;
		double[] func = new double[1];
		Matrix Tmat = new Matrix(n,n,0);
		Matrix update = new Matrix(m,n);
		int i;
		for (i=0; i < n; i++) Tmat.set(i, i, 1.0);
		Matrix L = x.times(Tmat);
		int methodint = 0;
		// == matches because each caller passes a literal, and equal string literals are one
		// interned object; any other name leaves methodint at 0, so update stays zero and the loop
		// ends at once.
		if (method == "cf") { methodint = 1; }
		else if (method == "entropy") { methodint = 2;}
		else if (method == "bentler") { methodint = 3;}
		else if (method == "geomin") { methodint = 4;}
		else if (method == "infomax") methodint=5;
		switch (methodint) {
		case 1:  callcf (L, kappa, update, func);
		break;
		case 2:  callentropy(L, update, func); 
		break;
		case 3:  callbentler(L, update, func); 
		break;
		case 4: callgeomin(L, update,func);
		break;
		case 5: callinfomax(L, update,func);
		default: break;
		}
		double forig = func[0];
		Matrix G = x.transpose().times(update);
		Matrix M = new Matrix(n,n);
		Matrix S = new Matrix(n,n);
		Matrix Gt = new Matrix(n,n);
		Matrix sv = new Matrix(n,n);
		Matrix Tmat2 = Tmat.copy();
		SingularValueDecomposition svd = new SingularValueDecomposition(Tmat);
		double s = 0;
		for (i = 0; i < MAXIT; i++) {
			s = 0;
//		      M <- crossprod(Tmat, G)
			M = Tmat.transpose().times(G);
//		      S <-  (M + t(M))/2
			S = (M.plus(M.transpose())).times(0.5);
//		      GD <- G - Tmat %*% S
			G.minusEquals(Tmat.times(S));
//		      s <- sqrt(sum(diag(crossprod(GD))))
			Gt = (G.transpose()).times(G);
			// s is the Frobenius norm of the projected gradient: the root of the trace of G^T G.
			for (int j = 0; j < n; j++) s += Gt.get(j,j);
			s = Math.sqrt(s);
			if (s < EPS) break;
			// The step doubles before each search and halves on every rejected trial, for up to 10
			// trials.
			a = a * 2;
			for (int j = 0; j < 10; j++) {
				sv = Tmat.minus(G.times(a));
				svd = new SingularValueDecomposition(sv);
				// U V^T from the SVD maps T - aG back to the nearest orthogonal matrix.
				Tmat2 = ((svd.getU()).times((svd.getV()).transpose()));
				L = A.times(Tmat2);
				switch (methodint) {
				case 1:  callcf (L, kappa, update, func);
				break;
				case 2:  callentropy(L, update, func); 
				break;
				case 3:  callbentler(L, update, func); 
				break;
				case 4: callgeomin(L, update,func);
				break;
				case 5: callinfomax(L, update,func);
				default: break;
				}
				// Accepts the trial once the criterion drops by at least s^2 a / 2; if all 10
				// trials fail, the last trial is still taken by the copy below.
				if (func[0] < forig - s*s*a/2) break;
				a = a/2;
			}
			Tmat = Tmat2.copy();
			forig = func[0];
			// update holds the gradient from the last criterion call, which belongs to the
			// accepted Tmat.
			G = A.transpose().times(update);
		}
		// Reports nonconvergence but still writes the last L into A.
		if (i == MAXIT && s > EPS) System.out.println("Unable to reach convergence.");
		if (normalise) unnormalise(L,sc);
		A.setMatrix(0, m-1, 0, n-1, L);
		return this;
	}
	
	/**
	 * N and M are all-ones with a zero diagonal, so L2 N sums each row's other squared loadings
	 * and M L2 each column's. For a single row (0.6, 0.8), L2 N = (0.64, 0.36), and with kappa 0
	 * the value is 2*0.36*0.64/4 = 0.1152.
	 */
	private void callcf(Matrix L, double kappa, Matrix update, double[] func) {
		int nc = L.getColumnDimension();
		int nr = L.getRowDimension();
		double f1 = 0, f2 = 0;
		Matrix N = new Matrix(nc, nc, 1.0);
		Matrix M = new Matrix(nr, nr, 1.0);
		int i;
		for (i = 0; i<nc; i++) N.set(i,i,0.0);
		for (i = 0; i<nr; i++) M.set(i,i,0.0);
		Matrix L2 = L.arrayTimes(L);
		Matrix f1mat = (L2.transpose()).times(L2.times(N));
		Matrix f2mat = (L2.transpose()).times(M.times(L2));
		for (i=0; i < nc; i++) {
			f1 += f1mat.get(i,i);
			f2 += f2mat.get(i,i);
		}
		f1 = f1*(1-kappa)/4;
		f2 = f2*kappa/4;
		// The gradient is (1-kappa) L∘(L2 N) + kappa L∘(M L2), one term for each part of the
		// criterion.
		update.setMatrix(0, nr-1, 0, nc-1, (L.arrayTimes(L2.times(N))).times(1-kappa).plus((L.arrayTimes(M.times(L2))).times(kappa)));
		func[0] = f1+f2;
	}
	
	private void callentropy(Matrix L, Matrix update, double[] func) {
		int nc = L.getColumnDimension();
		int nr = L.getRowDimension();
		Matrix L2 = L.arrayTimes(L);
		Matrix L3 = L.copy();
		int i;
		for (i = 0; i < nr; i++) {
			// Zero loadings take 0 instead of log(0), keeping the products below finite.
			for (int j=0; j < nc; j++) if (L.get(i,j) == 0 ) L3.set(i,j,0);
			else L3.set(i, j, Math.log(L2.get(i,j)));
		}
		// update becomes -(L∘log(L^2) + L), and func becomes minus half the sum of L^2 log(L^2).
		Matrix L4 = L.arrayTimes(L3);
		Matrix L5 = L4.plus(L).uminus();
		update.setMatrix(0, nr-1, 0, nc-1, L5);
		Matrix L6 = L.arrayTimes(L4);
		L6 = L6.times(0.5);
		func[0] = 0;
		for (i = 0; i <nr; i++) {
			for (int j=0; j < nc; j++) func[0] -= L6.get(i,j);
		}
	}
	
	private void callbentler(Matrix L, Matrix update, double[] func) {
		int nc = L.getColumnDimension();
		int nr = L.getRowDimension();
        Matrix L2 = L.arrayTimes(L);
        // L3 = L2^T L2 and L4 is its diagonal; both must be invertible with positive determinants
        // for the inverses and logarithms below.
        Matrix L3 = (L2.transpose()).times(L2);
        Matrix L4 = new Matrix(nc,nc);
        for (int i = 0; i < nc; i++) L4.set(i,i,L3.get(i, i));
        Matrix L5 = (L.uminus()).arrayTimes(L2.times(L3.inverse().minus(L4.inverse())));
        update.setMatrix(0, nr-1, 0, nc-1, L5);
        func[0] = (Math.log(L3.det()) - Math.log(L4.det()))/(-4);
	}
	
	private void callgeomin(Matrix L, Matrix update, double[] func) {
		int nc = L.getColumnDimension();
		int nr = L.getRowDimension();
		double delta = 0.01;
		// delta 0.01 keeps each logarithm finite when a loading is 0.
		Matrix L2 = (L.arrayTimes(L)).plus(new Matrix(nr, nc, delta));
		Matrix rowsum = new Matrix(nr,1);
		func[0] = 0;
		int i;
		for (i = 0; i < nr; i++) {
			double rowsum2 = 0;
			for (int j = 0; j < nc; j++) rowsum2 += Math.log(L2.get(i, j));
			// exp of the mean log is the row's geometric mean; row (0.6, 0.8) gives
			// sqrt(0.37*0.65), about 0.490.
			rowsum.set(i, 0, Math.exp(rowsum2/nc));
			func[0]+= rowsum.get(i, 0);
		}
		Matrix rowsummat = new Matrix(nr, nc);
		for (i = 0; i < nc; i++) rowsummat.setMatrix(0, nr-1, i, i, rowsum);
		// The gradient is (2/nc) L/L2 scaled by the row's geometric mean, which rowsummat copies
		// across the columns.
		Matrix L3 = ((L.arrayRightDivide(L2)).times(2.0/nc)).arrayTimes(rowsummat);
		update.setMatrix(0, nr-1, 0, nc-1, L3);
	}
	
	private void callinfomax(Matrix L, Matrix update, double[] func) {
		// Treats P = L^2 / total as a joint distribution over rows and columns; every squared
		// loading must be nonzero for the logarithms to stay finite.
		int nc = L.getColumnDimension();
		int nr = L.getRowDimension();
		Matrix L2 = L.arrayTimes(L);
		double totalsum = 0;
		Matrix rowsum = new Matrix(nr, 1);
		Matrix colsum = new Matrix(nc, 1, 0.0);
		func[0] = 0;
		int i;
		for (i = 0; i < nr; i++) {
			double rowsum2 = 0;
			for (int j = 0; j < nc; j++) {
				rowsum2 += L2.get(i, j);
				colsum.set(j, 0, colsum.get(j, 0) + L2.get(i, j));
			}
			rowsum.set(i, 0, rowsum2);
			totalsum += rowsum2;
		}

		Matrix L3 = L2.times(1.0/totalsum);
		Matrix r1 = rowsum.times(1.0/totalsum);
		Matrix c1 = colsum.times(1.0/totalsum);
		double totalsumlog = 0, rowsumlog = 0, colsumlog =0;
		for (i = 0; i < nr; i++) {
			for (int j = 0; j < nc; j++) {
				totalsumlog -= L3.get(i, j) * Math.log(L3.get(i, j));
				// Column entropy terms are added only while i is 0, so each column counts once.
				if (i == 0 ) colsumlog -= c1.get(j, 0) * Math.log(c1.get(j,0));
			}
			rowsumlog -= r1.get(i, 0)*Math.log(r1.get(i, 0));
		}
		// func = log(nc) + H(P) - H(row marginals) - H(column marginals), using the entropies
		// summed above.
		func[0] = Math.log(nc) + totalsumlog - rowsumlog - colsumlog;
		Matrix L4 = L3.copy();
		for (i = 0; i < nr; i++) {
			for (int j = 0; j < nc; j++) L4.set(i, j, (Math.log(L3.get(i, j))+1)*(-1));
		}
		Matrix L5 = L2.arrayTimes(L4);

		double alpha = 0, s2 = Math.pow(totalsum,2);
		for (i = 0; i < nr; i++) {
			for (int j = 0; j < nc; j++) alpha += L5.get(i, j);
		}
		alpha = alpha / s2;
		// M0 is the derivative of H(P) with respect to each squared loading: -(log P + 1)/total
		// minus alpha, which accounts for total depending on every entry.
		Matrix M0 = L4.times(1.0/totalsum).minus((new Matrix(nr, nc, 1.0).times(alpha)));

		Matrix r1a = r1.copy();
		for (i = 0; i < nr; i++) r1a.set(i, 0, (Math.log(r1.get(i, 0))+1)*(-1));
		
		double alpha1 = ((rowsum.transpose()).times(r1a)).get(0, 0);
		alpha1 /= s2;
		Matrix m1a = new Matrix(nr, nc);
		for (i = 0; i < nc; i++) m1a.setMatrix(0, nr-1, i, i, r1a);
		// M1 and M2 repeat this for the row and column marginals, copied across columns and rows
		// respectively.
		Matrix M1 = ((m1a.times(1.0/totalsum)).minus(new Matrix(nr, nc, alpha1)));
		
		Matrix c1a = c1.copy();
		for (i=0; i < nc; i++) c1a.set(i, 0, (Math.log(c1.get(i, 0))+1)*(-1));
		double alpha2 = ((colsum.transpose()).times(c1a)).get(0,0);
		alpha2 /= s2;
		Matrix m1b = new Matrix(nr, nc);
		for (i = 0; i < nr; i++) m1b.setMatrix(i, i, 0, nc-1, c1a.transpose());
		Matrix M2 = ((m1b.times(1.0/totalsum)).minus(new Matrix(nr, nc, alpha2)));
            
		// The factor 2L turns derivatives in L^2 into derivatives in L.
		update.setMatrix(0, nr-1, 0, nc-1, (L.arrayTimes(M0.minus(M1).minus(M2))).times(2.0));
	}
	
	/**
	 * Indices are keyed by their negated value, so the ascending TreeMap hands them back from
	 * largest to smallest value, equal values in index order. For example, {0.2, 0.9, 0.5} gives
	 * {1, 2, 0}.
	 */
	private static int[] order(double[] d) {
		// Double.compareTo ranks NaN above every value, so NaN entries come last.
		SortedMap<Integer,Integer> mapd = new TreeMap<Integer,Integer>(Comparator.comparing((Integer i) -> d[i]*-1).thenComparing(i -> i));
		for (int i = 0 ; i < d.length; i++) mapd.put(i, i);
		Integer[] rankd = mapd.values().toArray(new Integer[0]);
		int[] order = new int[d.length];
		for (int i = 0 ; i < d.length; i++) order[i] = rankd[i];
		return order;
	}

	/**
	 * Lists the indices of d grouped by value from 0 to nc-1, in index order within each value;
	 * {2,0,2,1} with nc 3 gives {1,3,0,2}. Values outside that range are skipped and leave
	 * trailing zeros.
	 */
	private static int[] order(int[] d, int nc) {
		int[] order = new int[d.length];
		int k = 0;
		for (int i = 0; i < nc; i++) {
			for (int j =0; j < d.length; j++)
				if (d[j] == i) order[k++] = j;
		}
		return order;
	}
	
}
