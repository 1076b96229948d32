/*
 * Drives the whole pipeline from the command line. It numbers customers and items into PROJECT
 * tables and counts them, then turns the spend into a correlation matrix R. It fits the
 * uniquenesses with lmbfgs, derives loadings from R and those uniquenesses, and applies the
 * rotation chosen by number. The loadings are stored in a table, which is written before the
 * profile step that reads it.
 */
package app;

import Jama.Matrix;

import factors.Correlation;
import factors.CustProfile;
import factors.Loadings;
import factors.lmbfgs;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Runs the whole analysis on spend_temp_3 (customer, id, spend, proportion_spend): the
 * correlations between the ids, the maximum-likelihood loadings, one rotation, and the customer
 * profiles written to PROJECT_orig_profile and PROJECT_norm_profile.
 * 
 */
public class Example {
	public static void main(String[] args) throws SQLException {
		if (args.length<3) {
			System.out.println("usage: Example PROJECT FACTORS ROTATION (1 varimax, 2 parsimax, 3 quartimax, 4 equamax, 5 geomin, 6 infomax)");
			return;
		}
		String pn=args[0];
		int factors=Integer.parseInt(args[1]), rotation=Integer.parseInt(args[2]);
		Connect conn=new Connect();
		
		//The customers and items numbered from 1 in sorted order, as CustProfile reads them:
		conn.runStatement("DROP TABLE IF EXISTS "+pn+"_customer_id; "
			+"CREATE TABLE "+pn+"_customer_id AS SELECT customer AS customer_key, "
			+"DENSE_RANK() OVER (ORDER BY customer) AS customer_id FROM (SELECT DISTINCT customer FROM spend_temp_3) c; "
			+"DROP TABLE IF EXISTS "+pn+"_spend; "
			+"CREATE TABLE "+pn+"_spend AS SELECT customer AS customer_key, id, spend, "
			+"DENSE_RANK() OVER (ORDER BY customer) AS customer_id, DENSE_RANK() OVER (ORDER BY id) AS item FROM spend_temp_3");
		// If a query fails, getValue prints the error and returns 0. Here n is the number of
		// customers and c the number of items, and c sizes R and the loadings.
		int n=conn.getValue("SELECT COUNT(DISTINCT customer) AS X FROM spend_temp_3","X");
		int c=conn.getValue("SELECT COUNT(DISTINCT id) AS X FROM spend_temp_3","X");
		
		Matrix R=new Matrix(Correlation.dataCorrelation(pn, n, c));
		lmbfgs psi=new lmbfgs(R, factors);
		Loadings loadings=new Loadings(c, factors).FAloadings(R, psi, factors, c);
		String name="";
		// A rotation number outside 1 to 6 leaves the loadings unrotated and name empty, so the
		// table is named _loadings_PROJECT_FACTORS.
		switch (rotation) {
		case 1: name="varimax"; loadings.varimax(true); break;
		case 2: name="parsimax"; loadings.parsimax(); break;
		case 3: name="quartimax"; loadings.quartimax(); break;
		case 4: name="equamax"; loadings.equamax(); break;
		case 5: name="geomin"; loadings.geomin(); break;
		case 6: name="infomax"; loadings.infomax(); break;
		default: break;
		}
		
		//The loadings table: id from 1 in the order of R's rows, the id, its uniqueness, the factors.
		String table=name+"_loadings_"+pn+"_"+factors, columns="", values="?, ?, ?";
		for (int k=1; k<=factors; k++) {
			columns+=", factor_"+k+" double precision";
			values+=", ?";
		}
		conn.runStatement("DROP TABLE IF EXISTS "+table+"; CREATE TABLE "+table
			+" (id integer, channel text, uniqueness double precision"+columns+")");
		PreparedStatement insert=conn.getConnection().prepareStatement("INSERT INTO "+table+" VALUES ("+values+")");
		ResultSet ids=conn.runQuery("SELECT DISTINCT(id) FROM spend_temp_3 ORDER BY id");
		// Row i of the ids, sorted ascending, is taken as row i of R, psi and the loadings. Factor
		// k is bound to parameter k+4, after id, channel and uniqueness.
		for (int i=0; ids.next(); i++) {
			insert.setInt(1, i+1);
			insert.setString(2, ids.getString(1));
			insert.setDouble(3, psi.get(i));
			for (int k=0; k<factors; k++) insert.setDouble(k+4, loadings.get(i, k));
			insert.executeUpdate();
		}
		
		CustProfile.custProfile(rotation, factors, pn, true);
		loadings.print(10, 4);
		System.out.println(conn.getValue("SELECT COUNT(*) AS X FROM "+pn+"_orig_profile","X")+" rows in "+pn+"_orig_profile");
	}
}
