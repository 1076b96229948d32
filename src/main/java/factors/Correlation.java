package factors;

import app.Connect;

import clusters.DataTable;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Offers static methods for calculating the correlations between products.
 * 
 */
public class Correlation {
	/**
	 * Takes an SQL database where each row is for a particular customer and channel and
	 * calculates the correlation coefficients between the channels.
	 * 
	 * @param projectName
	 *            Name of the current project.
	 * @param n
	 *            Number of customers.
	 * @param c
	 *            Number of channels.
	 * 
	 * @return correlation matrix.
	 */
	public static double[][] dataCorrelation (String projectName, int n, int c) {
		//Collect all garbage before begining the process:
		System.gc();
		Connect conn=new Connect();
		// Each channel's shares sum to one over all n customers, and a customer missing from a
		// channel counts as zero, so the mean share is always 1/n.
		double mean=1.0/n;			//Mean customer proportion spend:
		double[] sd=new double[c];				//SD of the customer proportion spend:
		double[] sumSpend=new double[c];		//Total spend:
		//Assign an integer value to each customer and cluster. See below.
		HashMap<String,Integer> customerHash=new HashMap<String,Integer>();
		HashMap<String,Integer> clusterHash=new HashMap<String,Integer>();
		ResultSet rs;
		
		//Create a lookup table returning an integer for each division, store, or channel:
		try {
			rs=conn.runQuery("SELECT DISTINCT(id) FROM spend_temp_3 ORDER BY id;");
			// Ids are numbered from zero in sorted order and index sd, sumSpend and the matrix, so
			// c must cover every distinct id and every index below c needs at least one row.
			for (int i=0; rs.next(); i++) clusterHash.put(rs.getString(1), i);			
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		try {
			//Create a lookup table returning an integer for each customer:
			rs=conn.runQuery("SELECT DISTINCT(customer) FROM spend_temp_3 ORDER BY customer;");
			for (int i=0; rs.next(); i++) customerHash.put(rs.getString(1), i);	
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		
		//Hash table for holding the proportion spend for every customer on each channel:
		//Determine the capacity with minimal unused spaces
		int capacity=0, initCapacity;
		initCapacity=conn.getValue("SELECT COUNT(*) AS X FROM spend_temp_3","X"); //Initial capacity:
		// Sizing so the row count stays under the 0.75 load factor, rounded up to a power of two:
		// 3000 rows gives 4000, then 4096.
		initCapacity=(int)(initCapacity/0.75);
		for (int i=0; i<100; i++) {
			if (Math.pow(2, i)>initCapacity) {
				capacity=(int)Math.pow(2,i);
				break;
			}
		}
		HashMap<Integer,HashMap<Integer,Double>> spendHash = new HashMap<Integer,HashMap<Integer,Double>>(capacity,0.75f);
		
		//Read all of the spend data in:
		System.gc();
		DataTable dt=new DataTable(conn);
		try {
			String sql="SELECT customer, id, proportion_spend FROM spend_temp_3";
			dt.openReader(sql);
			String[] v;
			while ((v=dt.getNext())!=null) {
				if (spendHash.containsKey(clusterHash.get(v[1]))) {
					spendHash.get(clusterHash.get(v[1])).put(customerHash.get(v[0]), Double.parseDouble(v[2]));
				} else {
					HashMap<Integer,Double> updateHash = new HashMap<Integer,Double>();
					updateHash.put(customerHash.get(v[0]), Double.parseDouble(v[2]));
					spendHash.put(clusterHash.get(v[1]), updateHash);
				}
				// Totals per channel rescale the stored shares so each channel sums to one.
				sumSpend[clusterHash.get(v[1])]+=Double.parseDouble(v[2]);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} finally {
			try { dt.closeReader(); } catch (Exception e) {} //a reader that never opened has nothing to close
		}
		 
		/*Calculate the standard deviation of the customer per channel proportion spend. Note we dont
		need the average deviation because this is covered by calculating the variance.*/
		Iterator<Map.Entry<Integer,HashMap<Integer,Double>>> clusterIter=spendHash.entrySet().iterator();
		while (clusterIter.hasNext()) {
			Map.Entry<Integer,HashMap<Integer,Double>> spendKey=clusterIter.next();
			int clustInt=spendKey.getKey();
			double sumsq1=0; //Intermediate value in variance calculation
			//Variance calculation:
			for (Map.Entry<Integer,Double> entry : spendHash.get(clustInt).entrySet()) {
				double sq1=entry.getValue()/sumSpend[clustInt];
				sumsq1+=sq1*sq1;
			}
			// Sample variance as (sum of squares - n*mean^2)/(n-1); absent customers add nothing
			// to the sum of squares, so only stored entries are visited.
			sd[clustInt]=Math.sqrt((sumsq1-mean*mean*n)/(n-1));
		}
		
		//Calculate the correlation matrix, iterating over the smaller of the two customer
		//lists for each pair of channels.
		double[][] cormatrix = new double[c][c];
		double s; int k1=0, k2=0; //Temp variables for forming the correlation co-efficients
		
		//Calculate the Correlation matrix. The diagonal is set to one:
		for (int j=0; j<c; j++) {
			for (int i=0; i<=j; i++) {
				if (i!=j) {
					s=0; //Inner product sum term
					// Only customers present in both channels give a nonzero product, so looping
					// over the smaller map and probing the larger gives the same sum with fewer
					// lookups.
					if (spendHash.get(i).size()<=spendHash.get(j).size()) {
						k1=i;
						k2=j;
					} else {
						k1=j;
						k2=i;
					}
					for (Map.Entry<Integer,Double> entry : spendHash.get(k1).entrySet()) {
						Integer key=entry.getKey(); //Get the customer for both lists on each iteration
						if (spendHash.get(k2).containsKey(key)) {
							s+=spendHash.get(i).get(key)/sumSpend[i]*
							spendHash.get(j).get(key)/sumSpend[j];
						}
					}
					// Pearson coefficient from the raw inner product: (sum xy -
					// n*mean^2)/((n-1)*sd_i*sd_j).
					cormatrix[j][i]=(s-n*mean*mean)/
						((n-1)*sd[i]*sd[j]);
					// The matrix is symmetric, so each pair is computed once.
					cormatrix[i][j]=cormatrix[j][i];
				} else {
					cormatrix[i][i]=1.0; /*Assume any channel has a correlation of one
						with itself.*/
				}
			}
		}
		spendHash.clear();
		return cormatrix;
	}
	
	/**
	 * Calculates the correlation matrix given an N x M matrix of points, where each row
	 * holds the spend on a particular channel for M customers. 
	 * 
	 * @param data
	 * 
	 * @return correlation matrix.
	 */
	public static double[][] dataCorrelation (double[][] data) {
		//Usual variable assigment. See other correlation process for details of
		//what a particular variable is doing.
		int n=data.length, m=data[0].length;
		double[] mean=new double[n];			//Mean customer proportion spend:
		double[] sd=new double[n];				//SD of the customer proportion spend:
		
		//Calculate the standard deviation of the customer per channel proportion spend. Note we dont
		//need the average deviation because this is covered by calculating the variance:
		System.out.println("In correlation");
		for (int i=0; i<n; i++) {
			double[] rdata=data[i];
			double sumsq1=0; //Intermediate value in variance calculation
			double sum1=0;
			for (int j=0; j<m; j++) sum1+=rdata[j];
			if (sum1==0) System.err.println("Total spend in cluster equal to zero. Remove cluster.");
			//Variance calculation:
			for (int j=0; j<m; j++) {
				// Rows are normalised in place, so the caller's array is changed; a row must have
				// a nonzero total.
				rdata[j]/=sum1;
				mean[i]+=rdata[j];
				sumsq1+=rdata[j]*rdata[j];
			}
			// After normalising, each row sums to one, so this mean is always 1/m.
			mean[i]/=m;
			sd[i]=Math.sqrt((sumsq1-mean[i]*mean[i]*m)/(m-1));
		}
		System.out.println("Finish correlation");
		
		//Calculate the Correlation matrix. The diagonal is set to one:
		double[][] cormatrix = new double[n][n];
		for (int j=0; j<n; j++) {
			double[] rowj=data[j];
			for (int i=0; i<=j; i++) {
				if (i!=j) {
					double[] rowi=data[i];
					double s=0; //Inner product sum term
					for (int k=0; k<m; k++) s+=rowi[k]*rowj[k]; //inner product
					cormatrix[j][i]=(s-m*mean[i]*mean[j])/
						((m-1)*sd[i]*sd[j]);
					cormatrix[i][j]=cormatrix[j][i];
				} else {
					cormatrix[i][i]=1.0; /*Assume any channel has a correlation of one
						with itself.*/
				}
			}
		}
		return cormatrix;
	}
}
