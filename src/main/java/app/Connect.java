package app;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * One JDBC connection to the PostgreSQL database named in connect.properties.
 * 
 */
public class Connect {
	private Connection conn;

	public Connect() {
		Properties settings=new Properties();
		try (InputStream in=Connect.class.getResourceAsStream("/connect.properties")) {
			settings.load(in);
			conn=DriverManager.getConnection(settings.getProperty("url"),
				settings.getProperty("user"), settings.getProperty("password"));
		} catch (Exception e) {
			System.err.println("No connection: "+e.getMessage());
		}
	}

	public Connection getConnection() { return conn; }

	/**
	 * Runs any statement on a statement of its own, so several result sets can be open at once.
	 * 
	 * @return its result set, or null when it returns no rows.
	 */
	public ResultSet runQuery(String sql) throws SQLException {
		Statement st=conn.createStatement();
		if (st.execute(sql)) return st.getResultSet();
		st.close();
		return null;
	}

	/**
	 * Runs one statement, or several separated by ";". Errors are printed, not thrown.
	 */
	public void runStatement(String sql) {
		try (Statement st=conn.createStatement()) {
			st.execute(sql);
		} catch (SQLException e) {
			System.err.println(e.getMessage());
		}
	}

	/**
	 * @return the named column of the first row as an int, or 0 when the query fails.
	 */
	public int getValue(String sql, String column) {
		try (Statement st=conn.createStatement(); ResultSet rs=st.executeQuery(sql)) {
			if (rs.next()) return rs.getInt(column);
		} catch (SQLException e) {
			System.err.println(e.getMessage());
		}
		return 0;
	}
}
