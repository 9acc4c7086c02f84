/*
 * Keeps jobs from running twice by recording job instance ids in the audit_idempotent table of a
 * separately configured database. canExecute counts the rows holding the job's instance id and
 * allows the job only when there are none. markAsProcessed inserts that id, so a job checked after
 * being marked is refused. Each call opens its own JDBC connection from the constructor's settings
 * and closes it in finally. When the check is disabled in config, both methods return at once
 * without touching the database.
 */
package tenx.fnseek.audit;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import tenx.common.job.ICheckIdempotent;
import tenx.common.json.JobJson;
import tenx.common.utils.Snippets;
import tenx.common.utils.config.AppConfig;
import tenx.common.utils.logs.Tracer;

public class AuditIdempotentCheck implements ICheckIdempotent
{
	private static final String CLASS_NAME = "AuditIdempotentCheck";
	
	private String _url;
	private String _user;
	private String _password;	
	private String _driver;
	private boolean _enabled = true;	
	private final String _appName;
	private Tracer _t;
	
	/**
	 * Every connection setting must be present and non-empty or construction throws, even when the
	 * check is disabled.
	 */
	public AuditIdempotentCheck(String appName)
	{
		Snippets.ThrowIfNullOrEmptyString(appName,"appName cannot be null or empty !");
		_appName = appName;
		
		_url = AppConfig.getString(AuditProperty.COMMON_AUDIT_IDEMPOTENT_DB_URL);
		Snippets.ThrowIfNullOrEmptyString(_url,"idempotent db url cannot be null or empty !");
		_user = AppConfig.getString(AuditProperty.COMMON_AUDIT_IDEMPOTENT_DB_USER);
		Snippets.ThrowIfNullOrEmptyString(_user,"idempotent db user cannot be null or empty !");		
		_password = AppConfig.getString(AuditProperty.COMMON_AUDIT_IDEMPOTENT_DB_PASSWORD);
		Snippets.ThrowIfNullOrEmptyString(_password,"idempotent db password cannot be null or empty !");			
		_driver = AppConfig.getString(AuditProperty.COMMON_AUDIT_IDEMPOTENT_DB_DRIVER);
		Snippets.ThrowIfNullOrEmptyString(_driver,"idempotent db driver cannot be null or empty !");	
		_enabled = AppConfig.getBoolean(AuditProperty.COMMON_AUDIT_IDEMPOTENT_CHECK_ENABLED);
		_t = new Tracer(_appName,CLASS_NAME);
	}
	
	/**
	 * get the relevant connection
	 * @throws SQLException 
	 */
	private Connection getConnection() throws SQLException,InstantiationException, IllegalAccessException,ClassNotFoundException
	{
		String my_name = "getConnection";
		
		try
		{
			// The driver class is loaded and instantiated on every call, before DriverManager is
			// asked for a connection.
			Class.forName(_driver).newInstance();
			return DriverManager.getConnection (_url, _user, _password);
		}
		catch(Exception e)
		{
			_t.error(my_name, e);
			throw e;
		}
	}
	
	@Override
	public void markAsProcessed(JobJson job) throws Exception {
		
		String my_name = "markAsProcessed";
		PreparedStatement ps = null;
		Connection conn = null;
		
		try
		{		
			// Returning before the null check means a null job is accepted while the check is
			// disabled.
			if(!_enabled)
				return;
			
			Snippets.ThrowIfNull(job, "job cannot be null");
			String instanceId = job.getInstanceId();
			String insert = "INSERT INTO `audit_idempotent` (instance_id) VALUE (?)";
			conn = getConnection();			
			ps = conn.prepareStatement(insert, Statement.RETURN_GENERATED_KEYS);
			ps.setString(1, instanceId);
			ps.executeUpdate();
		}
		catch(Exception e)
		{
			_t.error(my_name, e);
			throw e;
		}
		finally
		{
			try
			{
				if(ps != null)		
					ps.close();
				if(conn != null)
					conn.close();
			}
			catch(Exception e)
			{
				// A failure while closing is logged as a warning rather than rethrown.
				_t.warn(my_name, "Exception while closing prepared statement: " + e.getMessage(), job.getInstanceId());
			}
		}
		
	}

	@Override
	public boolean canExecute(JobJson job) throws Exception {
		
		String my_name = "canExecute";
		
		PreparedStatement ps = null;
		Connection con = null;	
		// Starts as allowed, so a result set with no row also lets the job run.
		boolean execute = true;
		
		try
		{
			if(!_enabled)
				return  true;

			Snippets.ThrowIfNull(job, "job cannot be null !");
			String instanceId = job.getInstanceId();
			String checkIfExists = "SELECT COUNT(*) FROM `audit_idempotent` WHERE instance_id=?";
			con = getConnection();
			ps = con.prepareStatement(checkIfExists);
			ps.setString(1, instanceId);
			ResultSet rs = ps.executeQuery();
			
			if (rs.next()) {
				int count = rs.getInt(1);
				// A count of 1 means the instance id was already marked, so the job is refused; a
				// count of 0 keeps it allowed.
				if (count > 0)
					execute = false;
			}
		}
		catch(Exception e)
		{
			// Database errors are rethrown rather than falling back to allowing the job.
			_t.error(my_name, e);
			throw e;
		}
		
		finally
		{
			try
			{
				if(ps != null)		
					ps.close();
				if(con != null)
					con.close();
			}
			catch(Exception e)
			{
				_t.warn(my_name, "Exception while closing prepared statement: " + e.getMessage(), job.getInstanceId());
			}
		}
		
		return execute;
		
	}
}
