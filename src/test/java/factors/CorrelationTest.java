/*
 * Checks both forms of Correlation.dataCorrelation against a Pearson coefficient computed here
 * over the rows of SPEND. One form reads spend_temp_3, which is built from SPEND; the other takes
 * the array directly.
 */
package factors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import app.Connect;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

public class CorrelationTest {

	//spend by channel (row) and customer (column); customer C has no row for channel 3
	static final double[][] SPEND = {{10,20,5,1},{5,1,8,6},{1,4,0,9}};

	//Pearson's coefficient from the deviations about the means
	static double pearson(double[] x, double[] y) {
		double mx = 0, my = 0, sxy = 0, sxx = 0, syy = 0;
		// The means are built up as x[k]/n one term at a time; for the first row, (10+20+5+1)/4
		// gives 9.
		for (int k = 0; k < x.length; k++) { mx += x[k]/x.length; my += y[k]/y.length; }
		for (int k = 0; k < x.length; k++) {
			sxy += (x[k]-mx)*(y[k]-my);
			sxx += (x[k]-mx)*(x[k]-mx);
			syy += (y[k]-my)*(y[k]-my);
		}
		return sxy/Math.sqrt(sxx*syy);
	}

	static void assertPearson(double[][] cormatrix) {
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++) assertEquals(pearson(SPEND[i], SPEND[j]), cormatrix[i][j], 1e-12);
	}

	@Test
	public void correlationFromTheDatabaseCountsAMissingRowAsZeroAndStopsAtAMissingShare() throws SQLException {
		Connect conn = new Connect();
		conn.runStatement("DROP TABLE IF EXISTS spend_temp_3; "
			+"CREATE TABLE spend_temp_3 (customer text, id integer, spend numeric, proportion_spend numeric)");
		PreparedStatement insert = conn.getConnection().prepareStatement("INSERT INTO spend_temp_3 VALUES (?, ?, ?, ?)");
		for (int i = 0; i < 3; i++) {
			double total = SPEND[i][0] + SPEND[i][1] + SPEND[i][2] + SPEND[i][3];
			for (int k = 0; k < 4; k++) {
				// A zero spend is skipped, so the database has no row for customer C on channel 3
				// while SPEND holds 0 there. Each share is spend over the channel's total, for
				// example 10/36 for A on channel 1.
				if (SPEND[i][k] == 0) continue;
				insert.setString(1, "ABCD".substring(k, k+1));
				insert.setInt(2, i+1);
				insert.setDouble(3, SPEND[i][k]);
				insert.setDouble(4, SPEND[i][k]/total);
				insert.executeUpdate();
			}
		}
		assertPearson(Correlation.dataCorrelation("test", 4, 3));
		conn.runStatement("UPDATE spend_temp_3 SET proportion_spend = NULL WHERE customer = 'D' AND id = 3");
		// With one share set to NULL, the database form is expected to throw NullPointerException
		// rather than return a matrix.
		assertThrows(NullPointerException.class, () -> Correlation.dataCorrelation("test", 4, 3));
	}

	@Test
	public void correlationFromAMatrix() {
		double[][] data = new double[3][];
		// Working on copies keeps SPEND as declared whatever the call does to its argument,
		// because assertPearson compares against SPEND.
		for (int i = 0; i < 3; i++) data[i] = SPEND[i].clone();
		assertPearson(Correlation.dataCorrelation(data));
	}
}
