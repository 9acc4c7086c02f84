/*
 * Runs parameterized SQL against the common audit database through a BaseDBDataPipe.
 * getAuditDatabasePipe builds and connects a pipe from AppConfig settings. The public helpers then
 * run one statement on that pipe through two private execute overloads: one returns the result set
 * and the other the update count. Helpers ending in AndCloseConnection call closeAll when the
 * statement finishes, whether it succeeded or failed. The others leave the pipe open for further
 * statements.
 */
package tenx.fnseek.audit;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import tenx.common.plumblets.BaseDBDataPipe;
import tenx.common.plumblets.DBDataPipeFactory;
import tenx.common.utils.Snippets;
import tenx.common.utils.config.AppConfig;

/**
 * utilities for audit db access.
 *
 */
public class AuditDbUtils {

	private AuditDbUtils() {

	}

	/**
	 * Settings are applied after newConnection and before connect. With autoCommit false, the pipe
	 * is told not to auto-commit.
	 */
	public static BaseDBDataPipe getAuditDatabasePipe(boolean autoCommit) throws Exception {
		
		try {

			BaseDBDataPipe clientDbPipe = DBDataPipeFactory.getDBDataPipe(AppConfig.getString(AuditProperty.COMMON_AUDIT_DB_TYPE),
					AppConfig.getApplicationName());
			clientDbPipe.newConnection();
			if (!autoCommit)
				clientDbPipe.setDoNotAutoCommit();
			clientDbPipe.setPort(AppConfig.getInt(AuditProperty.COMMON_AUDIT_DB_PORT))
					.setHostname(AppConfig.getString(AuditProperty.COMMON_AUDIT_DB_HOST));
			clientDbPipe.setDatabaseName(AppConfig.getString(AuditProperty.COMMON_AUDIT_DB_NAME));
			clientDbPipe.setUser(AppConfig.getString(AuditProperty.COMMON_AUDIT_DB_USER));
			clientDbPipe.setPassword(AppConfig.getString(AuditProperty.COMMON_AUDIT_DB_PASSWORD));

			return clientDbPipe.connect();

		} catch (Exception e) {
			throw e;
		}
	
	}	
	
	
	/**
	 * Returns column 1 of the first row, or null when the query returns no rows. The statement
	 * runs with closeConnection false so the result set stays readable. Closing, if requested,
	 * happens in finally after the read.
	 */
	private static Object getObject(BaseDBDataPipe pipe,boolean closeConnection,String query,Object... values) throws Exception {
		
		try {		
			execute(pipe, false,query,values);
			ResultSet r = pipe.getResultSet();
			Object o = null;
			if (r.next() && !r.wasNull())
				o = r.getObject(1);
			else
				o=null;

			return o;
		} 
		catch (Exception e) {
			throw e;
		}
		finally {
			if(closeConnection)
				pipe.closeAll();
		}
	}

	public static String getString(BaseDBDataPipe pipe,String query,Object... values) throws Exception {
		Object o = getObject(pipe, false,query,values);
		// String.valueOf turns whatever type the column holds into text; for example, a numeric 5
		// becomes "5".
		return o == null ? null : String.valueOf(o);
	}
	
	public static String getStringAndCloseConnection(BaseDBDataPipe pipe,String query,Object... values) throws Exception {
		Object o = getObject(pipe, true,query,values);
		return o == null ? null : String.valueOf(o);
	}
	
	public static int getInteger(BaseDBDataPipe pipe,String query,Object... values) throws Exception {
		String s = getString(pipe,query,values);
		// A query with no rows yields null here, and Integer.parseInt then throws
		// NumberFormatException. A value such as "4.0" fails the same way.
		return Integer.parseInt(s);
	}
	public static int getIntegerAndCloseConnection(BaseDBDataPipe pipe,String query,Object... values) throws Exception {
		String s = getStringAndCloseConnection(pipe,query,values);
		return Integer.parseInt(s);
	}
	
	public static int executeQuery(BaseDBDataPipe pipe,String query,Object... values) throws Exception{
		return execute(pipe, false, query, values);
	}	
	
	public static ResultSet executeQueryAndGetResult(BaseDBDataPipe pipe,String query,Object... values) throws Exception{
		// This resolves to the ResultSet overload, which never closes the pipe, so the caller
		// reads the result and closes it.
		return execute(pipe,query,values);
	}	
	
	public static int executeQueryAndCloseConnection(BaseDBDataPipe pipe,String query,Object... values) throws Exception{
		return execute(pipe, true, query, values);
	}	
	
	private static ResultSet execute(BaseDBDataPipe pipe,String query,Object... values) throws Exception{
		
		try
		{
			Snippets.ThrowIfNull(pipe, "pipe cannot be null !");
			Snippets.ThrowIfNullOrEmptyString(query, "query cannot be null or empty !");
			
			List<Object> vals = new ArrayList<Object>();
			
			// Values are bound in the order given, one for each ? marker.
			for(Object o : values){
				vals.add(o);
			}
			
			pipe.newQuery().setPreparedSql(query);
			
			// With no values nothing is bound, so a query without markers runs as written.
			if(vals.size() > 0)
				pipe.setValues(vals);
					
			pipe.execute();
					
			return pipe.getResultSet();

		} 
		catch (Exception e) {
			throw e;
		} 		
	}	
	
	private static int execute(BaseDBDataPipe pipe,boolean closeConnection,String query,Object... values) throws Exception{
		
		try
		{
			Snippets.ThrowIfNull(pipe, "pipe cannot be null !");
			Snippets.ThrowIfNullOrEmptyString(query, "query cannot be null or empty !");
			
			List<Object> vals = new ArrayList<Object>();
			
			for(Object o : values){
				vals.add(o);
			}
			
			pipe.newQuery().setPreparedSql(query);
			
			if(vals.size() > 0)
				pipe.setValues(vals);
					
			pipe.execute();
					
			// The update count is returned rather than any rows.
			return pipe.getUpdateCount();	

		} 
		catch (Exception e) {
			throw e;
		} 
		finally {
			// Runs on success and on exception alike, so the AndCloseConnection helpers close the
			// pipe even when the statement fails.
			if (closeConnection)
				pipe.closeAll();
		}		
	}	
	
}
