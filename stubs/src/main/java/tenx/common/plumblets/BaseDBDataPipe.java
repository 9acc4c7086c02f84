// Stand-in for the maker's common library (tenx.common.plumblets.BaseDBDataPipe): one JDBC
// connection with its current prepared statement.
package tenx.common.plumblets;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import tenx.common.utils.Snippets;

public class BaseDBDataPipe {

	private final String _type;
	private String _host;
	private int _port;
	private String _database;
	private String _user;
	private String _password;
	private boolean _autoCommit = true;
	private Connection _conn;
	private PreparedStatement _stmt;
	private ResultSet _rs;
	private int _updateCount = -1;

	BaseDBDataPipe(String type, String appName) {
		Snippets.ThrowIfNullOrEmptyString(type, "db type cannot be null or empty !");
		_type = type;
	}

	public BaseDBDataPipe newConnection() {
		_host = null;
		_port = 0;
		_database = null;
		_user = null;
		_password = null;
		_autoCommit = true;
		return this;
	}

	public BaseDBDataPipe setDoNotAutoCommit() {
		_autoCommit = false;
		return this;
	}

	public BaseDBDataPipe setPort(int port) {
		_port = port;
		return this;
	}

	public BaseDBDataPipe setHostname(String host) {
		_host = host;
		return this;
	}

	public BaseDBDataPipe setDatabaseName(String database) {
		_database = database;
		return this;
	}

	public BaseDBDataPipe setUser(String user) {
		_user = user;
		return this;
	}

	public BaseDBDataPipe setPassword(String password) {
		_password = password;
		return this;
	}

	public BaseDBDataPipe connect() throws SQLException {
		String url = "jdbc:" + _type + "://" + _host + ":" + _port + "/" + _database;
		_conn = DriverManager.getConnection(url, _user, _password);
		_conn.setAutoCommit(_autoCommit);
		return this;
	}

	public BaseDBDataPipe newQuery() throws SQLException {
		closeStatement();
		return this;
	}

	public BaseDBDataPipe setPreparedSql(String sql) throws SQLException {
		_stmt = _conn.prepareStatement(sql);
		return this;
	}

	public BaseDBDataPipe setValues(List<Object> values) throws SQLException {
		for (int i = 0; i < values.size(); i++)
			_stmt.setObject(i + 1, values.get(i));
		return this;
	}

	public BaseDBDataPipe execute() throws SQLException {
		if (_stmt.execute()) {
			_rs = _stmt.getResultSet();
			_updateCount = -1;
		} else {
			_rs = null;
			_updateCount = _stmt.getUpdateCount();
		}
		return this;
	}

	public ResultSet getResultSet() {
		return _rs;
	}

	public int getUpdateCount() {
		return _updateCount;
	}

	public void commit() throws SQLException {
		_conn.commit();
	}

	public void closeAll() throws SQLException {
		closeStatement();
		if (_conn != null)
			_conn.close();
		_conn = null;
	}

	private void closeStatement() throws SQLException {
		if (_rs != null)
			_rs.close();
		if (_stmt != null)
			_stmt.close();
		_rs = null;
		_stmt = null;
	}
}
