package clusters;

import app.Connect;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Reads the rows of a query one at a time, each as an array of strings.
 * 
 */
public class DataTable {
	private Connect conn;
	private Statement st;
	private ResultSet rs;

	public DataTable(Connect conn) {
		this.conn=conn;
	}

	public void openReader(String sql) throws SQLException {
		st=conn.getConnection().createStatement();
		rs=st.executeQuery(sql);
	}

	/**
	 * @return the next row with one element per column, or null after the last row.
	 */
	public String[] getNext() throws SQLException {
		if (!rs.next()) return null;
		String[] v=new String[rs.getMetaData().getColumnCount()];
		for (int i=0; i<v.length; i++) v[i]=rs.getString(i+1);
		return v;
	}

	public void closeReader() throws SQLException {
		rs.close();
		st.close();
	}
}
