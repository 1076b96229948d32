/*
 * Checks CustProfile.custProfile on small fixed tables. projectTables or spend_temp_3 supplies
 * each customer's spend on three items, and loadingsTable stores LOADINGS under the name the call
 * should read. assertProfiles then compares both profile tables with spend times loadings computed
 * here. The three cases cover a named rotation, the final loadings, and the three-argument form
 * run with factor counts 2 and 0.
 */
package factors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.Connect;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

public class CustProfileTest {

	//twelve customers, so the inserts take a batch of ten and one of two; one key holds a quote
	static final String[] CUSTOMERS = {"C01","C02","C03","C04","C05","C06","C07","C08","C09","C10","C11","O'Brien"};
	static final double[][] LOADINGS = {{0.9,0.1},{0.2,0.8},{0.5,-0.3}};

	/**
	 * Values lie between 1 and 7; customer 0 spends 3, 4 and 5 on items 0, 1 and 2.
	 */
	static double spend(int customer, int item) { return (customer+1)*(item+2) % 7 + 1; }

	Connect conn = new Connect();

	//a loadings table: id from first, two value columns, the factors, then the extra columns
	void loadingsTable(String table, int first, String extra) throws SQLException {
		conn.runStatement("DROP TABLE IF EXISTS "+table+"; CREATE TABLE "+table
			+" (id integer, channel integer, uniqueness double precision, factor_1 double precision, factor_2 double precision"+extra+")");
		// Only id, channel and the two factors are filled, so uniqueness and any extra column stay
		// null.
		PreparedStatement insert = conn.getConnection().prepareStatement("INSERT INTO "+table+" (id, channel, factor_1, factor_2) VALUES (?, ?, ?, ?)");
		for (int k = 0; k < 3; k++) {
			// first sets where ids start: 1 for the project tables and 0 for the spend_temp_3
			// case.
			insert.setInt(1, k+first);
			insert.setInt(2, k+1);
			insert.setDouble(3, LOADINGS[k][0]);
			insert.setDouble(4, LOADINGS[k][1]);
			insert.executeUpdate();
		}
	}

	//each customer's spend times the loadings, and that row divided by its sum
	void assertProfiles(String pn) throws SQLException {
		for (String profile : new String[] {"orig", "norm"}) {
			HashMap<String,double[]> rows = new HashMap<String,double[]>();
			ResultSet rs = conn.runQuery("SELECT * FROM "+pn+"_"+profile+"_profile");
			while (rs.next()) rows.put(rs.getString(1).trim(), new double[] {rs.getDouble(2), rs.getDouble(3)});
			assertEquals(CUSTOMERS.length, rows.size());
			for (int c = 0; c < CUSTOMERS.length; c++) {
				double[] expected = new double[2];
				for (int k = 0; k < 3; k++)
					for (int f = 0; f < 2; f++) expected[f] += spend(c, k)*LOADINGS[k][f];
				// For C01 the expected orig row is 3·0.9+4·0.2+5·0.5 = 6.0 and
				// 3·0.1+4·0.8+5·(−0.3) = 2.0, so its norm row is 0.75 and 0.25.
				double sum = profile.equals("norm") ? expected[0] + expected[1] : 1;
				for (int f = 0; f < 2; f++) assertEquals(expected[f]/sum, rows.get(CUSTOMERS[c])[f], 1e-9);
			}
		}
	}

	//pn_customer_id and pn_spend with customer_id and item numbered from 1
	void projectTables(String pn) throws SQLException {
		conn.runStatement("DROP TABLE IF EXISTS "+pn+"_customer_id; CREATE TABLE "+pn+"_customer_id (customer_key text, customer_id integer); "
			+"DROP TABLE IF EXISTS "+pn+"_spend; CREATE TABLE "+pn+"_spend (customer_key text, id integer, spend numeric, customer_id integer, item integer)");
		PreparedStatement customer = conn.getConnection().prepareStatement("INSERT INTO "+pn+"_customer_id VALUES (?, ?)");
		PreparedStatement spend = conn.getConnection().prepareStatement("INSERT INTO "+pn+"_spend VALUES (?, ?, ?, ?, ?)");
		for (int c = 0; c < CUSTOMERS.length; c++) {
			customer.setString(1, CUSTOMERS[c]);
			customer.setInt(2, c+1);
			customer.executeUpdate();
			for (int k = 0; k < 3; k++) {
				spend.setString(1, CUSTOMERS[c]);
				spend.setInt(2, k+1);
				spend.setDouble(3, spend(c, k));
				spend.setInt(4, c+1);
				spend.setInt(5, k+1);
				spend.executeUpdate();
			}
		}
	}

	@Test
	public void profilesFromTheRotationsLoadings() throws SQLException {
		projectTables("cp");
		loadingsTable("varimax_loadings_cp_2", 1, "");
		// Rotation 1 with 2 factors on project cp is expected to read varimax_loadings_cp_2.
		CustProfile.custProfile(1, 2, "cp", true);
		assertProfiles("cp");
	}

	@Test
	public void profilesFromTheFinalLoadingsWhenNoneAreWritten() throws SQLException {
		projectTables("CpFinal");
		loadingsTable("final_loadings_CpFinal_16", 1, "");
		// With rotation and factors both 0 and the flag false, the loadings are expected to come
		// from final_loadings_CpFinal_16.
		CustProfile.custProfile(0, 0, "CpFinal", false);
		assertProfiles("CpFinal");
	}

	@Test
	public void profilesFromSpendTemp3WithGivenOrCountedFactors() throws SQLException {
		conn.runStatement("DROP TABLE IF EXISTS spend_temp_3; CREATE TABLE spend_temp_3 (customer text, id integer, spend numeric, proportion_spend numeric)");
		// proportion_spend is left null, and the expected profiles use spend only.
		PreparedStatement insert = conn.getConnection().prepareStatement("INSERT INTO spend_temp_3 (customer, id, spend) VALUES (?, ?, ?)");
		for (int c = 0; c < CUSTOMERS.length; c++)
			for (int k = 0; k < 3; k++) {
				insert.setString(1, CUSTOMERS[c]);
				insert.setInt(2, k+1);
				insert.setDouble(3, spend(c, k));
				insert.executeUpdate();
			}
		for (int rc : new int[] {2, 0}) {
			loadingsTable("hp_varimax_loadings_"+rc, 0, ", extra integer");
			// Both profile tables are dropped before each pass, so the rows checked come only from
			// the call that follows.
			conn.runStatement("DROP TABLE IF EXISTS hp_orig_profile, hp_norm_profile");
			CustProfile.custProfile("hp", "", rc);
			assertProfiles("hp");
		}
	}
}
