// Stand-in for the maker's common library (tenx.common.plumblets.DBDataPipeFactory).
package tenx.common.plumblets;

public class DBDataPipeFactory {

	private DBDataPipeFactory() {}

	/** A pipe for the JDBC sub-protocol named by type, such as "mariadb". */
	public static BaseDBDataPipe getDBDataPipe(String type, String appName) {
		return new BaseDBDataPipe(type, appName);
	}
}
