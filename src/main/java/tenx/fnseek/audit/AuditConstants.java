/*
 * Holds the string constants that the audit code shares: keys into audit data, keys of the audit
 * runner configuration, node names, database keys, SQL statements and folder names. AuditData
 * stores its state under the data keys, plus MAX_CRAWLS and robots-txt. AuditFactory switches on
 * BASIC_AUDIT to choose BasicAudit. The SQL strings are prepared statements whose ? markers are
 * bound by position, and two of them carry a ###...### token inside a table name.
 */
package tenx.fnseek.audit;

/**
 * Various audit related constants
 *
 */
public class AuditConstants {
	
	//data keys
	public static final String AUDIT_INFO = "auditInfo";
	public static final String ADDITIONAL_INFO = "additionalInfo";
	/**
	 * A fresh AuditData built without JSON stores an empty string under this key.
	 */
	public static final String CURRENT_CRAWL_ID = "curCrawlId";
	public static final String CURRENT_CRAWL_ATTEMPTS = "curCrawlAttempts";
	public static final String MIN_POLL_CYCLE_IN_SECS = "minPollCycleInSecs";
	
	//audit runner config keys
	public static final String BASE_URL = "base-url";
	public static final String SEED_URL = "seed-url";
	/**
	 * This is read as a runner setting, and AuditData's setMaxCrawlsCount also stores it under the
	 * same key.
	 */
	public static final String MAX_CRAWLS = "max-crawls";
	public static final String PARALLEL_CRAWLS_LIMIT = "parallel-crawls-limit";
	public static final String AGGREGATOR_JOB_INTERVAL_IN_MINS = "aggregator-job-interval-in-mins";
	public static final String AGGREGATOR_JOB_PATH = "aggregator-job-path";
	/**
	 * AuditData uses this as the key for the robots text. With "-code" appended it becomes the key
	 * robots-txt-code, which holds the response code.
	 */
	public static final String DIRECTIVE_CONFIG_ROBOTS_TXT = "robots-txt"; //from robots.txt
	public static final String DIRECTIVE_CONFIG_DEFAULT = "default";
	public static final String DEFAULT_POSTPONE_PERIOD = "default-postpone-period";	
	public static final String CRAWL_EXPIRY_INTERVAL_IN_SECS = "crawl-expiry-interval-in-secs";
	public static final String AUDIT_REPORT = "audit-report";
	public static final String REPORT_JOB_TEMPLATE_PATH = "report-job-template-path";
	public static final String RING_ID = "ring-id";
	public static final String BACKLOG_WRITER_TYPE = "backlog-writer-type";
	public static final String USER_AGENT = "user-agent";	
	public static final String DIRECTIVE_CONFIG = "directive-config";
	
	//zk keys	
	public static final String ZK_4NSEEK_ROOT_NODE = "4nseek";
	public static final String ZK_AUDIT_HASH_NODE = "audit-hash";
	public static final String ZK_AUDITS_NODE = "audits";
	public static final String ZK_CRAWLS_NODE = "crawls";
	public static final String ZK_CRAWL_SLOTS_NODE = "crawl-slots";
	public static final String ZK_HTML_NODE = "html";
	public static final String ZK_NW_DATA_NODE = "nw-data";
	public static final String ZK_CRAWLS_COUNT_NODE = "crawls-count";
	public static final String ZK_HTML_PARSE_JOBS = "html-parse-jobs";
	public static final String ZK_STATUS_NODE = "status";	
	
	//Types of audits
	public static final String BASIC_AUDIT = "basic-audit";
	
	//audit db keys 
	public static final String AUDIT_CLIENT_DB = "audit-client-db";
	public static final String AUDIT_SYSTEM_DB = "audit-system-db";
	
	
	//db queries
	public static final String QUERY_ADD_CRAWL = "INSERT INTO `###auditId###_crawls`(`crawl_id`,`audit_id`,`url_hash`,`url`,`count`) "
			+ "VALUES(?,?,?,?,?) ON DUPLICATE KEY UPDATE `count` = (`count` + 1);";
	/**
	 * This takes one parameter, the crawl id. Clearing start_time leaves the row itself in
	 * fns_active_crawls.
	 */
	public static final String QUERY_RESET_CRAWL_START_TIME = "UPDATE `fns_active_crawls` SET `start_time` =NULL "
			+ "WHERE `crawl_id`= ?";
	/**
	 * The parameters are crawl_id, audit_id, url, entry_time and time_constraint_json, in that
	 * order. INSERT IGNORE skips a row that clashes with a unique key instead of raising an error.
	 */
	public static final String QUERY_ADD_TO_ACTIVE_CRAWLS_POOL = "INSERT IGNORE INTO"
			+ "`fns_active_crawls`(`crawl_id`,`audit_id`,`url`,"
			+ "`entry_time`,`time_constraint_json`) VALUES(?,?,?,?,?);"; 	
	public static final String QUERY_GET_ACTIVE_CRAWLS = "SELECT * FROM `fns_active_crawls` WHERE `audit_id`=?;";
	/**
	 * The new constraints JSON is bound first and the audit id second, matching the order of the ?
	 * markers.
	 */
	public static final String QUERY_UPDATE_DIRECTIVE_JSON = "UPDATE `fns_audits` SET"
			+ "`constraints_json` =? WHERE`audit_id`= ?";
	/**
	 * This removes one crawl by crawl_id. The next constant removes every active crawl of one
	 * audit_id.
	 */
	public static final String QUERY_DELETE_ACTIVE_CRAWL = "DELETE FROM "
			+ " `fns_active_crawls` WHERE `crawl_id` =?;";
	public static final String QUERY_DELETE_ALL_ACTIVE_CRAWLS = "DELETE FROM "
			+ " `fns_active_crawls` WHERE `audit_id` =?;";
	/**
	 * A table with this layout supplies the unique url_hash key that QUERY_ADD_CRAWL's ON
	 * DUPLICATE KEY clause needs. Adding the same hash twice with count 1 leaves one row with
	 * count 2. ###CRAWL_TABLE### is literal text in the statement.
	 */
	public static final String QUERY_CREATE_CRAWL_TABLE = "CREATE TABLE IF NOT EXISTS `###CRAWL_TABLE###` ("
			+ "`id` int(11) NOT NULL AUTO_INCREMENT,"
			+ "`crawl_id` varchar(50) DEFAULT NULL, "
			+ "`audit_id` varchar(50) DEFAULT NULL,"
			+ "`url_hash`varchar(100) DEFAULT NULL,"
			+ "`url` text,"
			+ "`count` int(1) DEFAULT NULL, PRIMARY KEY (`id`),"
			+ "UNIQUE KEY `UKY` (`url_hash`), KEY `crawl_index` (`crawl_id`)) ENGINE=InnoDB AUTO_INCREMENT=1 DEFAULT CHARSET=utf8";
	
	/**
	 * HTML_FOLDER has the same text as ZK_HTML_NODE, but it is a separate constant.
	 */
	public static final String HTML_FOLDER = "html";
	public static final String NETWORK_FOLDER = "network";
	public static final String MERGE_FOLDER = "merge";

}
