/*
 * Holds the names of configuration properties for the audit module, not their values: connection
 * settings for the audit database, a switch for the idempotent check and that check's database,
 * crawl limits, and working and data folder paths.
 */
package tenx.fnseek.audit;

public class AuditProperty {

	
	public static final String COMMON_AUDIT_DB_NAME = "common.fnseek.audit.db.name";
	public static final String COMMON_AUDIT_DB_HOST = "common.fnseek.audit.db.host";
	public static final String COMMON_AUDIT_DB_PASSWORD = "common.fnseek.audit.db.password.xkcd";
	public static final String COMMON_AUDIT_DB_USER = "common.fnseek.audit.db.user";
	public static final String COMMON_AUDIT_DB_TYPE = "common.fnseek.audit.db.type";
	public static final String COMMON_AUDIT_DB_PORT = "common.fnseek.audit.db.port";
	
	/**
	 * Two prefixes are in use: the audit database keys start with common.fnseek.audit and the rest
	 * with common.audit, so a lookup must use the exact string.
	 */
	public static final String COMMON_AUDIT_IDEMPOTENT_CHECK_ENABLED = "common.audit.idempotent.check.enabled";
	
	
	public static final String COMMON_AUDIT_IDEMPOTENT_DB_URL = "common.audit.idempotent.db.url";
	public static final String COMMON_AUDIT_IDEMPOTENT_DB_DRIVER = "common.audit.idempotent.db.driver";
	public static final String COMMON_AUDIT_IDEMPOTENT_DB_USER = "common.audit.idempotent.db.user";
	public static final String COMMON_AUDIT_IDEMPOTENT_DB_PASSWORD = "common.audit.idempotent.db.password.xkcd";
	
	
	public static final String COMMON_AUDIT_MAX_CRAWLING_ATTEMPTS = "common.audit.max.crawling.attempts";
	
	public static final String COMMON_AUDIT_MAX_CRAWLS = "common.audit.max.crawls";

	
	public static final String COMMON_AUDIT_WORKING_FOLDER = "common.audit.working.folder";
	
	public static final String COMMON_AUDIT_DATA_FOLDER = "common.audit.data.folder";
	
}
