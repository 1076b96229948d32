/*
 * Runs Example end to end on 60 customers with six channels each, using project ex, 2 factors and
 * varimax. It then checks that every row of ex_orig_profile equals that customer's spend times the
 * loadings Example stored. The test replaces spend_temp_3 in the database named by
 * connect.properties.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

public class ExampleTest {

	//spend of customer c on channel ch: channels 1-3 follow one taste, 4-6 another
	static double spend(int c, int ch) {
		// For customer 1 on channel 1, taste 0.37 gives 37, plus 17 % 30 = 17, plus 1, which is
		// 55. On channel 4, taste 0.53 and 68 % 30 = 8 give 62.
		double taste = ch <= 3 ? (c*37 % 100)/100.0 : (c*53 % 100)/100.0;
		return 100*taste + (c*ch*17 % 30) + 1;
	}

	@Test
	public void exampleWritesEachCustomersSpendTimesTheLoadings() throws SQLException {
		Connect conn = new Connect();
		conn.runStatement("DROP TABLE IF EXISTS spend_temp_3; CREATE TABLE spend_temp_3 (customer text, id integer, spend numeric, proportion_spend numeric)");
		PreparedStatement insert = conn.getConnection().prepareStatement("INSERT INTO spend_temp_3 VALUES (?, ?, ?, ?)");
		for (int c = 1; c <= 60; c++)
			for (int ch = 1; ch <= 6; ch++) {
				insert.setString(1, "K"+c);
				insert.setInt(2, ch);
				insert.setDouble(3, spend(c, ch));
				insert.setDouble(4, spend(c, ch)/1000);
				insert.executeUpdate();
			}
		Example.main(new String[] {"ex", "2", "1"});

		HashMap<Integer,double[]> loadings = new HashMap<Integer,double[]>();
		ResultSet rs = conn.runQuery("SELECT channel, factor_1, factor_2 FROM varimax_loadings_ex_2");
		while (rs.next()) loadings.put(rs.getInt(1), new double[] {rs.getDouble(2), rs.getDouble(3)});
		assertEquals(6, loadings.size());
		assertEquals(60, conn.getValue("SELECT COUNT(*) AS X FROM ex_orig_profile", "X"));
		rs = conn.runQuery("SELECT customer_key, factor_1, factor_2 FROM ex_orig_profile");
		while (rs.next()) {
			// Keys are K followed by the customer number, so dropping the first character of the
			// trimmed key gives back c.
			int c = Integer.parseInt(rs.getString(1).trim().substring(1));
			for (int f = 0; f < 2; f++) {
				double expected = 0;
				for (int ch = 1; ch <= 6; ch++) expected += spend(c, ch)*loadings.get(ch)[f];
				assertEquals(expected, rs.getDouble(f+2), 1e-9);
			}
		}
	}
}
