/*
 * Runs one audit: it claims a per-base-URL lock in ZooKeeper, on the first run downloads
 * robots.txt and sets up directives, the crawls table and an aggregation job, then moves queued
 * crawls into a bounded active pool until the crawl limit is passed or the work drains. The
 * polling loop in start and the crawl callbacks onComplete and onTimeElapse share _activeCrawls
 * and refill it through submitCrawls under _lock. Durable state sits in nodes under
 * /tenx/4nseek/audits/<auditId>, which the static helpers update by audit id. A blocked run is
 * rescheduled as a one-shot Quartz job; a finished one waits on status changes before disposing.
 */
package tenx.fnseek.audit;

import com.cronutils.builder.CronBuilder;
import com.cronutils.model.Cron;
import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.field.expression.FieldExpressionFactory;

import java.io.File;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;

import tenx.common.expressions.XpnCommonMaps;
import tenx.common.json.JobJson;
import tenx.common.json.ScheduleInfoJson;
import tenx.common.plumblets.BaseDBDataPipe;
import tenx.common.quartz.QuartzScheduler;
import tenx.common.ring.client.RingClientUtils;
import tenx.common.ring.common.RingBC;
import tenx.common.ring.common.RingProperty;
import tenx.common.utils.Snippets;
import tenx.common.utils.TenxUtilities;
import tenx.common.utils.advanced.string.StringRealizer;
import tenx.common.utils.config.AppConfig;
import tenx.common.utils.datetime.DateTimeUtilities;
import tenx.common.utils.file.FileUtilities;
import tenx.common.utils.logs.Tracer;
import tenx.common.webcrawl.robot.BaseDirectiveParser;
import tenx.common.webcrawl.robot.BaseParseState;
import tenx.common.webcrawl.robot.BasicDirectiveParser;
import tenx.common.webcrawl.robot.RobotsText;
import tenx.common.webcrawl.robot.directives.DirectiveInfoJson;
import tenx.common.webcrawl.robot.directives.Directives;
import tenx.common.zookeeper.GeneralLockGate;

/**
 * Implements ICrawlWatcher so that each Crawl it subscribes reports back through onComplete and
 * onTimeElapse.
 */
public class BasicAudit extends BaseAudit implements ICrawlWatcher {

	private static final String CLASS_NAME = "BasicAudit";
	/**
	 * Guards submitCrawls and the crawl callbacks. It is reentrant, so onComplete and onTimeElapse
	 * can call submitCrawls while holding it, and the tryLock there still succeeds on the same
	 * thread.
	 */
	Lock _lock = new ReentrantLock();
	private GeneralLockGate _zk;
	/*
	 * MD5 hash of the base url, used as the name of the audit lock node
	 */
	private String _baseUrlHash = "";
	/**
	 * True only after lockAudit found this audit id as the sole child of the base-URL hash node;
	 * it gates directive use, the move to CRAWLING and crawling itself in start.
	 */
	private boolean _hasAuditLock = false;
	/**
	 * Node paths are filled in by initialize; all but the hash path sit under
	 * /tenx/4nseek/audits/<auditId>, the same layout the static helpers rebuild from an audit id.
	 */
	private String _auditNodePath = "";
	private String _crawlsNodePath = "";
	private String _crawlSlotsNodePath = "";
	private String _htmlParseJobNodePath = "";
	private String _crawlsCountNodePath = "";
	private String _auditStatusNodePath = "";
	private String _auditHashNodePath = "";
	/**
	 * Seconds between polling rounds in start; 30 is only the starting value, since register
	 * replaces it with getQualifiedPollTime when the audit lock is held.
	 */
	private int _pollTime = 30;
	/**
	 * Crawl expiry in seconds; Crawl objects receive it multiplied by 1000, so 300 becomes 300000.
	 */
	private int _crawlExpiryTime = 300;
	/**
	 * Stays 0 unless register runs with the audit lock, in which case it comes from
	 * getQualifiedMaxCrawlsCount.
	 */
	private int _maxCrawlCount = 0;

	private RobotsText _robotsText;
	private Directives _directives;
	private DirectiveInfoJson _defaultDirectiveInfoJson,
			_sysDirectiveInfoJson;
	private String _crawlsTableName;
	private StringRealizer _strRealizer;

	/**
	 * Buffer of crawls read page by page from the per-audit crawls table; see CrawlQueue.
	 */
	private CrawlQueue _crawlQueue = new CrawlQueue();
	/**
	 * Crawls currently in flight, keyed by crawl id; its size is compared against the parallel
	 * crawls limit, and when it reaches zero start may finish.
	 */
	private Map<String,Crawl> _activeCrawls = new HashMap<String,Crawl>();
	int _maxAttemptsForCrawl = AppConfig.getInt(AuditProperty.COMMON_AUDIT_MAX_CRAWLING_ATTEMPTS);
	private Tracer _t;
	private AuditBc _bc;
	private AuditIdempotentCheck _idmpCheck;
	/**
	 * Set when the directives forbid crawling now or the audit lock is not held; start then
	 * reschedules the audit instead of completing it.
	 */
	private boolean _postpone = false;
	/**
	 * The tracer, broadcaster and lock gate are built before initialize because initialize uses
	 * _zk and _t.
	 */
	public BasicAudit(String json, String appName) throws Exception {
		super(json, appName);
		_t = new Tracer(_appName, BasicAudit.CLASS_NAME);
		_bc = new AuditBc(BasicAudit.CLASS_NAME,_appName);
		_zk = new GeneralLockGate(_appName);
		initialize();
	}

	/**
	 * Builds node paths and the crawls table name; only the two shared root nodes are created
	 * here, the per-audit nodes wait for createAuditNodeStructure. Example: audit id a1 gives the
	 * audit node /tenx/4nseek/audits/a1 and the table a1_crawls.
	 */
	private void initialize() throws Exception {
		String my_name = "initialize";
		try {
			String auditsNode = "/tenx/4nseek/audits";
			String auditHashNode = "/tenx/4nseek/audit-hash";
			_zk.createPersistentNodeIfNotExist(auditsNode, null);
			_t.debug(my_name, "Node : " + auditsNode + " created !");

			_zk.createPersistentNodeIfNotExist(auditHashNode, null);
			_t.debug(my_name, "Node : " + auditHashNode + " created !");

			_auditNodePath = auditsNode + "/" + _auditId;
			_crawlsNodePath = _auditNodePath + "/" + AuditConstants.ZK_CRAWLS_NODE;
			_crawlSlotsNodePath = _auditNodePath + "/" + AuditConstants.ZK_CRAWL_SLOTS_NODE;
			_crawlsCountNodePath = _auditNodePath + "/" + AuditConstants.ZK_CRAWLS_COUNT_NODE;
			_htmlParseJobNodePath = _auditNodePath + "/" + AuditConstants.ZK_HTML_PARSE_JOBS;
			_auditStatusNodePath = _auditNodePath + "/" + AuditConstants.ZK_STATUS_NODE;
			_baseUrlHash = TenxUtilities.generateMD5(_baseUrl);

			_t.debug(my_name, "Base url hash : " + _baseUrlHash);

			_auditHashNodePath = auditHashNode + "/" + _baseUrlHash;

			_strRealizer = new StringRealizer(_appName);

			_strRealizer.setFunctionMap(XpnCommonMaps.COMMON_DEFAULT_XFN_MAP)
					.setOperatorMap(XpnCommonMaps.COMMON_DEFAULT_XOP_MAP);

			_crawlsTableName = _auditId + "_crawls";

			_idmpCheck = new AuditIdempotentCheck(_appName);
			_t.debug(my_name, "Initialization done ! ");
		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
	}

	/**
	 * Reads the crawl id stored on the crawls node under its lock. CrawlQueue.reload uses it as a
	 * cursor so rows already handed out are not read again; an empty value means nothing was
	 * committed yet and reload starts from the table's first rows.
	 */
	private String getLastCommittedCrawlId() throws Exception {
		String my_name = "getLastCommitedCrawlId";
		UUID key = null;
		try {
			key = _zk.lock(_crawlsNodePath);
			String data = _zk.read(_crawlsNodePath, key);
			_t.debug(my_name, "Last Commited CrawlId : " + data);
			return data;
		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		} finally {
			if (key != null) {
				_zk.unlock(key);
			}
		}
	}

	/**
	 * Overwrites the cursor read by getLastCommittedCrawlId; CrawlQueue.remove calls it once a
	 * crawl has been either activated or ignored.
	 */
	private void commitCrawlId(String crawlId) throws Exception {
		String my_name = "commitCrawlId";
		UUID key = null;
		try {
			key = _zk.lock(_crawlsNodePath);
			_zk.write(_crawlsNodePath, crawlId, key);
		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		} finally {
			if (key != null) {
				_zk.unlock(key);
			}
		}
	}

	/**
	 * An empty status node reads as NEW, which is how a freshly created audit enters the bootup
	 * path in register.
	 */
	private AuditStatus getStatus() throws Exception {

		String my_name = "getStatus";
		UUID key = null;
		try {
			key = _zk.lock(_auditStatusNodePath);
			_t.debug(my_name, "Got the lock on : " + _auditStatusNodePath);
			String data = _zk.read(_auditStatusNodePath, key);
			_t.debug(my_name, "Read data : " + data);
			data = Snippets.IsStringNullOrEmpty(data) ? AuditStatus.NEW
					.toString() : data;
			return AuditStatus.getEnumFromString(data);
		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		} finally {
			if (key != null) {
				_zk.unlock(key);
				_t.debug(my_name, "Released the  lock on : "
						+ _auditStatusNodePath);
			}
		}
	}

	private void setStatus(AuditStatus status) throws Exception {
		String my_name = "setStatus";
		UUID key = null;
		try {
			Snippets.ThrowIfNull(status, "status cannot be null !");
			key = _zk.lock(_auditStatusNodePath);
			_t.debug(my_name, "Got the lock on : " + _auditStatusNodePath);
			_t.debug(my_name, "Writing the data :" + status.toString());
			_zk.write(_auditStatusNodePath, status.toString(), key);
			_t.debug(my_name, "Data updated..");
			_t.debug(my_name, "AUDIT STATUS UPDATED TO :" + status);
		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		} finally {
			if (key != null) {
				_zk.unlock(key);
				_t.debug(my_name, "Released the  lock on : "
						+ _auditStatusNodePath);
			}
		}
	}

	/**
	 * The count is only read here, with incrementAndGetCrawlCount as its writer; an empty node
	 * counts as 0.
	 */
	private int getCrawlsCount() throws Exception {
		String my_name = "getCrawlsCount";
		UUID key = null;
		try {
			key = _zk.lock(_crawlsCountNodePath);
			String data = _zk.read(_crawlsCountNodePath, key);
			_t.debug(my_name,"Read data : " + data);
			if (Snippets.IsStringNullOrEmpty(data)) {
				return 0;
			} else {
				return Integer.parseInt(data);
			}
		} catch(Exception e){
			_t.error(my_name, e);
			throw e;
		}
		finally {
			if (key != null) {
				_zk.unlock(key);
			}
		}
	}

	/**
	 * Fills the ###CRAWL_TABLE### placeholder of the create-table query with the per-audit table
	 * name, e.g. a1_crawls, and runs it on a fresh pipe that executeQueryAndCloseConnection
	 * closes.
	 */
	private void createClientDbTables() throws Exception {

		String my_name = "createClientDbTables";
		BaseDBDataPipe clientDbPipe = null;
		try {
			String query = AuditConstants.QUERY_CREATE_CRAWL_TABLE;

			query = _strRealizer.newString()
					.putAdditionalInfo("###CRAWL_TABLE###", _crawlsTableName)
					.setUnrealizedString(query).realize().getRealizedString();

			_t.debug(my_name, "Executing the query : " + query);

			clientDbPipe = AuditDbUtils.getAuditDatabasePipe(true);
			AuditDbUtils
					.executeQueryAndCloseConnection(clientDbPipe, query);

			_t.debug(my_name, "Executed !!");

			_t.debug(my_name, "Created the table : " + _crawlsTableName
					+ " !!");

		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
	}
	
	/**
	 * Serialises the directives, the robots.txt content and response code and the max crawl count
	 * into one AuditData text, writes it to the audit node, and passes the same text with the
	 * audit id to the directive-json update query. register reads it back on later runs instead of
	 * downloading robots.txt again, and getMaxCrawlsCount reads the max count from it.
	 */
	private void storeAuditData() throws Exception {
		String my_name = "storeAuditData";
		BaseDBDataPipe pipe = null;
		try {
			
			AuditData d = new AuditData(_appName);
			d.setDirectiveInfoJson(_directives.toJson());
			d.setRobotsText(_robotsText.getContent());
			d.setMaxCrawlsCount(_maxCrawlCount);
			d.setRobotsTextResponseCode(_robotsText.getResponseCode());
			UUID key = _zk.lock(_auditNodePath);
			_t.debug(my_name,"Got lock on node :" + _auditNodePath);
			_zk.write(_auditNodePath, d.asText(),key);
			_t.debug(my_name,"Updated the audit data : " + d.asText());
			_zk.unlock(key);
			_t.debug(my_name,"Released the lock on node :" + _auditNodePath);
			
			String query = AuditConstants.QUERY_UPDATE_DIRECTIVE_JSON;
			_t.debug(my_name, "Executing the query : " + query);
			pipe = AuditDbUtils.getAuditDatabasePipe(true);
			AuditDbUtils.executeQueryAndCloseConnection(pipe, query, d.asText(),_auditId);

			_t.debug(my_name, "Executed !!");
			_t.debug(my_name, "Closed the database connection !!");
			
		} catch(Exception e){
			_t.error(my_name,e);
			throw e;
		}
	}

	/**
	 * Hands the seed URL to AuditUtils.addCrawl under this audit id; it runs last in bootup, after
	 * the crawls table has been created.
	 */
	private void markSeedUrlForCrawl() throws Exception {

		String my_name = "markSeedUrlForCrawl";
		try {
			AuditUtils.addCrawl(_auditId, _seedUrl, _appName);
		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
	}

	/**
	 * Chooses the directive source from the audit json's directive config. In robots.txt mode the
	 * downloaded file is parsed for the audit's user agent, time directives come from the job's
	 * default directive info, and each parse error is reported through _bc. In default mode
	 * directives are built from the default info and time directives from the system file. The
	 * default info falls back to the system-level info when the job gives none; any other config
	 * value throws. _robotsText must be set first.
	 */
	private void generateDirectives() throws Exception {
		String my_name = "generateDirectives";
		try {

			String directiveConfig = _auditJson.getDirectiveConfig();
			_defaultDirectiveInfoJson =  _auditJson.getDirectiveInfoJson();
			_sysDirectiveInfoJson =  getSystemLevelDirectiveInfo();

			if(_defaultDirectiveInfoJson == null){
				_defaultDirectiveInfoJson = _sysDirectiveInfoJson;
			}
			

			if (directiveConfig.equals(AuditConstants.DIRECTIVE_CONFIG_ROBOTS_TXT)) {

				BaseDirectiveParser parser = new BasicDirectiveParser(_appName);
				BaseParseState parseState = parser.newPrase()
						.setRobotsTxtFile(_robotsText)
						.setUserAgent(_auditJson.getUserAgent()).parse()
						.getParseState();

				_directives = parseState.getDirecrtives();
				_directives.addDefaultTimeDirectives(_defaultDirectiveInfoJson.getTimeDirectives());
				Map<String, String> errors = parseState.getParseErrors();
				
				for (Map.Entry<String, String> e : errors.entrySet()) {
					_bc.writeDirectivePraseError(_auditId, e.getKey(),
							e.getValue());
				}

			} else if (directiveConfig.equals(AuditConstants.DIRECTIVE_CONFIG_DEFAULT)) {
				_directives = new Directives(_defaultDirectiveInfoJson,_appName);
				_directives.addDefaultTimeDirectives(_sysDirectiveInfoJson.getTimeDirectives());
			} else {
				throw new IllegalArgumentException(
						"Invalid  robot directives configuration.,"
								+ "please check direcive mode in audit json..");
			}

		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
	}

	/**
	 * Builds the cron from the aggregator interval in minutes: interval 15 gives 0 0/15 * * * ?,
	 * firing at minutes 0, 15, 30 and 45 of every hour. The job template is filled with audit,
	 * group, client and project values, gets setInstanceId and that cron, and is scheduled with
	 * the ring id and backlog writer type. The scheduler is shut down in finally whether
	 * scheduling worked or not.
	 */
	private void registerQuartzJobForDataAggregation() throws Exception {

		String my_name = "registerQuartzJobForDataAggregation";
		try {

			String quartzExp = "0 0/" + _auditJson.getAggregatorJobInterval()
					+ " * * * ?";
			QuartzScheduler.StartScheduler();
			String filePath = _auditJson.getAggregatorJobPath();
			String jobData = FileUtilities.readFileAsString(filePath);
			jobData = _strRealizer
					.newString()
					.setUnrealizedString(jobData)
					.putAdditionalInfo("###AUDIT_ID###", _auditId)
					.putAdditionalInfo("###GROUP_ID###",
							_auditJson.getGroupId())
					.putAdditionalInfo("###CLIENT###",
							_auditJson.getClient())
					.putAdditionalInfo("###PROJECT###",
							_auditJson.getProject()).realize()
					.getRealizedString();

			JobJson job = new JobJson(jobData, _appName);
			job.setInstanceId();

			ScheduleInfoJson scheduleJson = job.getScheduleInfo();
			scheduleJson.setCronExpressions(new String[] { quartzExp });
			job.setScheduleInfo(scheduleJson);
			
			String wtr = _auditJson.getBacklogWriterType();
			String ringId = _auditJson.getRingId();

			Map<String, String> info = new HashMap<String, String>();
			info.put(RingProperty.COMMON_RING_ID, ringId);
			info.put(RingProperty.COMMON_RING_MASTER_BACKLOG_WRITER, wtr);
			
			QuartzScheduler.ScheduleJob(job, info);

		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		} finally {
			QuartzScheduler.shutDownScheduler();
		}

	}

	/**
	 * Creates the audit node and its children only if missing, so a rerun of an existing audit
	 * keeps its stored values. register calls it before lockAudit, and several static helpers
	 * throw on these paths until it has run.
	 */
	private void createAuditNodeStructure() throws Exception {
		String my_name = "createAuditNodeStructure";
		try {

			_zk.createPersistentNodeIfNotExist(_auditNodePath, null);
			_t.debug(my_name, "Node : " + _auditNodePath + " created !");

			_zk.createPersistentNodeIfNotExist(_crawlsNodePath, null);
			_t.debug(my_name, "Node : " + _crawlsNodePath + " created !");

			_zk.createPersistentNodeIfNotExist(_crawlSlotsNodePath, null);
			_t.debug(my_name, "Node : " + _crawlSlotsNodePath + " created !");

			_zk.createPersistentNodeIfNotExist(_crawlsCountNodePath, null);
			_t.debug(my_name, "Node : " + _crawlsCountNodePath + " created !");

			_zk.createPersistentNodeIfNotExist(_htmlParseJobNodePath, null);
			_t.debug(my_name, "Node : " + _htmlParseJobNodePath + " created !");
			
			_zk.createPersistentNodeIfNotExist(_auditStatusNodePath, null);
			_t.debug(my_name, "Node : " + _auditStatusNodePath + " created !");

		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}

	}

	/**
	 * Order matters: robots.txt must be downloaded before generateDirectives parses it, and
	 * storeAuditData serialises both, so it follows them; the seed URL is marked last.
	 */
	@Override
	protected void bootup() throws Exception {
		String my_name = "bootup";
		try {
			_robotsText = RobotsText.download(_auditJson.getBaseUrl());
			generateDirectives();
			createClientDbTables();
			storeAuditData();
			registerQuartzJobForDataAggregation();
			markSeedUrlForCrawl();
		
		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
	}

	/**
	 * Decides ownership of the base URL from the children of its hash node, read under that node's
	 * lock; the locks child is dropped first so only audit-id children count. One child equal to
	 * this audit id returns true, as on a rerun. One other child returns false, e.g. [locks, a2]
	 * seen by a1. No child: this audit creates its own child and wins. More than one throws. The
	 * child outlives the lock; prepareAuditReport removes it.
	 */
	private boolean lockAudit() throws Exception {
		String my_name = "lockAudit";
		UUID key = null;
		try {
			_zk.createPersistentNodeIfNotExist(_auditHashNodePath, null);
			_t.debug(my_name, "Node : " + _auditHashNodePath + " created !");

			_t.debug(my_name, "Trying to get AUDIT LOCK for the BASE URL : "
					+ _baseUrl);

			_t.debug(my_name, "Trying to lock node : " + _auditHashNodePath);
			key = _zk.lock(_auditHashNodePath);

			List<String> children = _zk.getChildren(_auditHashNodePath);

			_t.debug(my_name, "Children nodes of the node :"
					+ _auditHashNodePath);
			_t.debug(my_name, "-------------------------------------");

			for (String c : children) {
				_t.debug(my_name, c);
			}
			_t.debug(my_name, "-------------------------------------");
			children.remove("locks");

			if (children.size() == 1) {

				if (children.contains(_auditId)) {
					_t.debug(my_name, "Audit : " + _auditId
							+ " got the audit lock !!!");
					_t.debug(my_name, "Got the AUDIT LOCK !!!!");
					return true;
				} else {
					_t.debug(my_name, "Audit :" + children.get(0)
							+ " has the audit lock");
					return false;
				}

			} else if (children.size() == 0) {
				String auditNode = _auditHashNodePath + "/" + _auditId;
				_zk.createPersistentNode(auditNode, null, false);
				_t.debug(my_name, "Created the node : " + auditNode);
				_t.debug(my_name, "Audit : " + _auditId
						+ " got the audit lock !!!");
				_t.debug(my_name, "Got the AUDIT LOCK !!!!");
				return true;
			} else {

				// Something went wrong!!
				throw new IllegalStateException("Invalid state :"
						+ _auditHashNodePath + " has more than one child !");
			}

		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		} finally {
			if (key != null) {
				_zk.unlock(key);
			}
		}
	}

	/**
	 * Without the audit lock only the node structure is created and the registered flag set;
	 * directives, max crawls and poll time stay unset, which start tolerates because it checks
	 * _hasAuditLock first. On a rerun past NEW, the robots.txt text and response code are rebuilt
	 * from the stored AuditData and the directives regenerated, so the site is not fetched again.
	 */
	@Override
	public IAudit register() throws Exception {

		String my_name = "register";
		try {

			createAuditNodeStructure();
			this._hasAuditLock = lockAudit();

			if (this._hasAuditLock) {
				final AuditStatus status = getStatus();

				_t.debug(my_name, "AUDIT STATUS : " + status);
				_maxCrawlCount = getQualifiedMaxCrawlsCount();
				// Status stays NEW until start() moves it to CRAWLING after register() returns, which
				// it does only while holding the audit lock. If any bootup step throws, the next run
				// repeats the whole bootup.
				if (status == AuditStatus.NEW) {
					_bc.markAsNew(_auditId);
					_t.debug(my_name, "Performing some BOOT-UP ACTIONS !!!");
					bootup();
					_t.debug(my_name, "Boot-up process completed...");
				} else {
					UUID key = _zk.lock(_auditNodePath);
					String data = _zk.read(_auditNodePath, key);
					_zk.unlock(key);
					AuditData d = new AuditData(data,_appName);
					_robotsText = new RobotsText(d.getRobotsText(), d.getRobotsTextResponseCode());
					generateDirectives();
				}
				// Poll time depends on _directives, so it is computed only after either branch
				// above has set them.
				_pollTime = getQualifiedPollTime();
				_crawlExpiryTime = _auditJson.getCrawlExpiryInterval();
				_t.debug(my_name, "Poll-Time : " + _pollTime);
				_t.debug(my_name, "Crawl expiry Time : " + _crawlExpiryTime);
			}

			_t.debug(my_name, "Audit : " + _auditId + " registered !!!");
			_registered = true;

			return this;
		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
	}

	/**
	 * A negative crawl delay from the directives means none was given: the job default is tried,
	 * then the system default, each only when above 0, else it throws. Example: directives -1, job
	 * default 0, system 10 gives 10, so start sleeps 10000 ms per round. A directive value of 0 is
	 * returned as it is.
	 */
	private int getQualifiedPollTime() {

		String my_name = "getQualifiedPollTime";
		try {
			
			if(_directives.getCrawlDelay() < 0){
					if(_defaultDirectiveInfoJson != null && _defaultDirectiveInfoJson.getCrawlDelay() > 0){
						return _defaultDirectiveInfoJson.getCrawlDelay();
					} else if(_sysDirectiveInfoJson!= null && _sysDirectiveInfoJson.getCrawlDelay() > 0){
						return _sysDirectiveInfoJson.getCrawlDelay();
					} else {
						throw new IllegalArgumentException("Default crawl delay is not mentioned !!");
					}
			} else{
			   return _directives.getCrawlDelay();
			}
		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
	}

	/**
	 * The job json limit wins; only when it is null is the app configuration consulted, and if
	 * that has no value either, register fails.
	 */
	private int getQualifiedMaxCrawlsCount() {
		String my_name = "getQualifiedMaxCrawlsCount";
		try {

			Integer maxCrawls = _auditJson.getMaxCrawlsLimit();
			if (Snippets.IsNull(maxCrawls)) {
				_t.debug(my_name,
						"Max crawls limi is not mentioned in audit job json!!");
				_t.debug(my_name,
						"Trying to read max crawls limit from App-Configuration");
				if (AppConfig.contains(AuditProperty.COMMON_AUDIT_MAX_CRAWLS)) {
					return AppConfig
							.getInt(AuditProperty.COMMON_AUDIT_MAX_CRAWLS);
				} else {
					throw new IllegalStateException(
							"Deafult max crawls limit is not configured !!");
				}
			} else {
				return maxCrawls;
			}

		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
	}
	
	/**
	 * Reads the system-wide directive json from the file configured under
	 * common.webcrawl.robots.directives.json.path; it backs up the job's default directive info
	 * and supplies time directives in default mode.
	 */
	private DirectiveInfoJson getSystemLevelDirectiveInfo() throws Exception {
		String my_name = "getSystemLevelDirectiveInfo";
		try {
			String filePath = AppConfig
					.getString("common.webcrawl.robots.directives.json.path");
			String json = FileUtilities.readFileAsString(filePath);
			return new DirectiveInfoJson(json,_appName);
		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
	}

	/**
	 * Looks up submitter_email in fns_audits for the audit id; submitReportJob puts the result
	 * into ###SUBMITTER_MAIL###.
	 */
	private String getSubmitterMailId(String auditId) throws Exception {
		String my_name = "getSubmitterMailId";
		BaseDBDataPipe pipe = null;
		try {
			pipe = AuditDbUtils.getAuditDatabasePipe(true);
			String query = "SELECT `submitter_email` FROM `fns_audits` WHERE `audit_id` =?;";
			return AuditDbUtils.getStringAndCloseConnection(pipe, query,
					auditId);
		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
	}

	/**
	 * Deletes one crawl's row from the database active pool; removing it from the in-memory
	 * _activeCrawls map is left to the caller.
	 */
	private void removeCrawlFromActiveCrawlsPool(String crawlId)
			throws Exception {
		String my_name = "removeCrawlFromActiveCrawlPool";
		try {
			String query = AuditConstants.QUERY_DELETE_ACTIVE_CRAWL;
			BaseDBDataPipe pipe = AuditDbUtils.getAuditDatabasePipe(true);
			AuditDbUtils
					.executeQueryAndCloseConnection(pipe, query, crawlId);

		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
	}

	/**
	 * Deletes every active-pool row of this audit; dispose runs it as its last cleanup step.
	 */
	private void removeAllActiveCrawls() throws Exception{
		String my_name = "removeAllActiveCrawls"; 
		try{
			String query = AuditConstants.QUERY_DELETE_ALL_ACTIVE_CRAWLS;
			BaseDBDataPipe pipe = AuditDbUtils.getAuditDatabasePipe(true);
			AuditDbUtils
					.executeQueryAndCloseConnection(pipe, query, _auditId);
			
		} catch(Exception e){
			_t.error(my_name,e);
			throw e;
		}
	}
	
	/**
	 * Used for a timed-out crawl that still has attempts left: the start-time reset query runs
	 * against the per-audit table and is committed explicitly before the reset is reported through
	 * _bc. An empty crawl id only logs a warning, and the pipe is closed in finally on both
	 * outcomes.
	 */
	private void resetActiveCrawl(String crawlId) throws Exception {
		String my_name = "resetActiveCrawl";
		BaseDBDataPipe pipe = null;
		try {

			if (!Snippets.IsStringNullOrEmpty(crawlId)) {

				pipe = AuditDbUtils.getAuditDatabasePipe(false);
				String query = AuditConstants.QUERY_RESET_CRAWL_START_TIME;

				query = _strRealizer.newString()
						.putAdditionalInfo("###CRAWL_TABLE###", _crawlsTableName)
						.setUnrealizedString(query).realize().getRealizedString();
				_t.debug(my_name, "Executing the query : " + query);
				AuditDbUtils.executeQuery(pipe, query, crawlId);
				_t.debug(my_name, "Executed !!");
				pipe.commit();
				_t.debug(my_name, "Committed !!");
				_bc.resetActiveCrawl(_auditId, crawlId);

			} else {
				_t.warn(my_name, "No active crawl found for an audit : "
						+ _auditId);
			}

		} catch (Exception e) {			
			_t.error(my_name,e);
			throw e;
		} finally {
			if (pipe != null) {
				pipe.closeAll();
				_t.debug(my_name, "Closed the database connection !!");
			}
		}
	}

	/**
	 * Inserts the crawl id, audit id, URL, the current time with milliseconds and the crawl's
	 * directive info json into the active pool; reloadPreviousState later reads these rows back by
	 * audit id.
	 */
	private void addToActiveCrawlsPool(Crawl c) throws Exception {
		String my_name = "addToActiveCrawls";
		BaseDBDataPipe pipe = null;
		try {

			String query = AuditConstants.QUERY_ADD_TO_ACTIVE_CRAWLS_POOL;

			_t.debug(my_name, "Executing the query : " + query);
			pipe = AuditDbUtils.getAuditDatabasePipe(true);
			String now = DateTimeUtilities.GetNowAsString("yyyy-MM-dd HH:mm:ss.SSS");
			AuditDbUtils.executeQueryAndCloseConnection(pipe, query,
					c.getId(), _auditId, c.getUrl(), now, c.getDirectiveInfoJson());
			
			_bc.addedToActivePool(_auditId,c.getId(),c.getUrl());
			
			_t.debug(my_name, "Executed !!");
			_t.debug(my_name, "Closed the database connection !!");
			_t.debug(my_name, "Crawl : " + c.getId()
					+ " added  to active crawls table...");

		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
	}
	
	/**
	 * Reads the html-parse pending count kept by addToHtmlParsePendingJobCount. Empty means none,
	 * and only a value above 0 counts as pending, so 0 or a negative number lets start finish once
	 * no crawl is active.
	 */
	private boolean hasPendingJobs() throws Exception {
		String my_name = "hasPendingJobs";
		UUID key = null;
		try {
			key = _zk.lock(_htmlParseJobNodePath);
			String data = _zk.read(_htmlParseJobNodePath, key);
			_t.debug(my_name,"Read data : " + data);
			if (Snippets.IsStringNullOrEmpty(data)) {
				return false;
			} else {
				return Integer.parseInt(data) > 0;
			}
		} catch(Exception e){
			_t.error(my_name, e);
			throw e;
		}
		finally {
			if (key != null) {
				_zk.unlock(key);
			}
		}
		
		
	}

	/**
	 * Collects crawl_id from every active-pool row of this audit; rows are read from the pipe's
	 * result set, so the pipe is closed only in finally, after the loop.
	 */
	private List<String> getActiveCrawlIds() throws Exception {
		String my_name = "getActiveCrawls";
		BaseDBDataPipe pipe = null;
		try {
			String query = AuditConstants.QUERY_GET_ACTIVE_CRAWLS;
			_t.debug(my_name, "Executing the query : " + query);
			pipe = AuditDbUtils.getAuditDatabasePipe(true);
			AuditDbUtils.executeQueryAndGetResult(pipe,
					query, _auditId);
			_t.debug(my_name, "Executed !!");
			_t.debug(my_name, "Closed the database connection !!");
			List<String> crawls = new ArrayList<String>();
			ResultSet res = pipe.getResultSet();
			while (res.next()) {
				crawls.add(res.getString("crawl_id"));
			}

			return crawls;
		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		} finally {
			if (pipe != null) {
				pipe.closeAll();
			}
		}
	}

	/**
	 * Rebuilds in-memory state after a restart. A pooled crawl that still has a slot node under
	 * crawl-slots is unfinished: it is recreated, subscribed and put in recovery mode. A pooled
	 * crawl whose slot node is gone, as crawlCompleted removes it, is only dropped from the pool.
	 * Example: pool {c1, c2} with slots {c1} recovers c1 and deletes c2's row.
	 */
	private void reloadPreviousState() throws Exception {
		String my_name = "reloadPreviousState";
		try {

			List<String> crawlInZk = _zk.getChildren(_crawlSlotsNodePath);
			List<String> crawlsInPool = getActiveCrawlIds();

			for (String c : crawlsInPool) {

				if (crawlInZk.contains(c)) {
					_t.debug(my_name, "Crawl : " + c + " is not completed...");
					_t.debug(my_name," Watcher set for Crawl : " + c);
					Crawl crawl = new Crawl(_zk, c, _appName);
					crawl.setAuditId(_auditId);
					crawl.setCrawlExpiryTime(_crawlExpiryTime * 1000);
					crawl.subscribe(this);
					crawl.recoveryMode();
					_activeCrawls.put(c,crawl);
					_t.debug(my_name, "Crawl : " + c + " recoved !!!");

				} else {
					removeCrawlFromActiveCrawlsPool(c);
					_t.debug(my_name, "Crawl :" + c
							+ " is removed from active pool..");
				}
			}

		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
	}

	/**
	 * Runs the audit once if the idempotent check allows it: register, recover crawls from an
	 * earlier run, move a NEW audit to CRAWLING, then poll. Each round submits crawls and sleeps
	 * _pollTime seconds. The loop leaves on stop, on a missing lock or a time-window block, or on
	 * completion; markAsProcessed is recorded after each of these exits, stop and postpone
	 * included.
	 */
	@Override
	public IAudit start() throws Exception {  

		String my_name = "start";
		boolean completed = false;
		try {
			_t.debug(my_name, "Audit started ...");
			
			if(_idmpCheck.canExecute(_auditJson)){

				_t.debug(my_name, "Registering the auidt : " + _auditId);
				register();

				// Only the lock holder moves NEW to CRAWLING below; an instance without the lock
				// reads the status but leaves it alone.
				final AuditStatus status = getStatus();
				_t.debug(my_name, "Realoading previous state.....");
				reloadPreviousState();

				if (_hasAuditLock && status == AuditStatus.NEW) {
					setStatus(AuditStatus.CRAWLING);
					_bc.markAsCrawling(_auditId);
				}

				while (!_stopped) {
					// _hasAuditLock is tested first because without the lock register never builds
					// _directives.
					if (!_hasAuditLock || !_directives.isAllowedToCrawlNow()) {
						_postpone = true;
						break;
					}
					submitCrawls();
					// submitCrawls stops adding work once the count reaches _maxCrawlCount, but
					// this exit needs the count to exceed it. At exactly the maximum the loop
					// keeps polling until active crawls and pending html-parse jobs drain.
					// Example: max 500, count 500, two active crawls means no new submissions, and
					// the loop keeps waiting.
					if (getCrawlsCount() > _maxCrawlCount
							|| (hasPendingJobs() == false && _activeCrawls.size() == 0)) {
						completed = true;
						break;
					}
					Thread.sleep(_pollTime * 1000);
				}

				// Postponement is checked before completion, so a run that both drained and hit a
				// time-window block is rescheduled and never prepares the report. A stopped audit
				// does neither.
				if(_postpone && !_stopped){
					_t.debug(my_name,"Cannot run at the moment... postponing the audit job :" + _auditId);
					postpone();
					_t.debug(my_name,"Postponed!!!!");
					_bc.markAsPostponed(_auditId);
				} else if (completed) {
					prepareAuditReport();
					dispose();
				}

				_idmpCheck.markAsProcessed(_auditJson);
			} else{
				_t.warn(my_name,"Marking as an Idempotent exit !!!!");
				_bc.markAsIdempotentExit(_auditId);
			}
			
			if (_stopped) {
				_t.warn(my_name, "Audit  : " + _auditId + " stopped !!");
			} else if (_postpone) {
				_t.warn(my_name, "Audit  : " + _auditId + " postponed !!");
			} else {
				_t.info(my_name, "Audit  : " + _auditId + " completed !!");
			}

			return this;
		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
	}

	/**
	 * Refills the active pool while fewer than _maxCrawlCount crawls are counted and fewer than
	 * the parallel limit are active. tryLock lets the polling loop skip a round while a callback
	 * on another thread refills, while a callback thread already holding _lock re-enters. An
	 * allowed crawl is subscribed, registered, recorded in pool and map, then committed as the
	 * cursor; a disallowed URL is committed and reported as ignored. A null from the queue ends
	 * the round, and a time-window block sets _postpone.
	 */
	private void submitCrawls() throws Exception {
		
		String my_name = "submitCrawls";
		if(_lock.tryLock()){
			_t.debug(my_name,"Thread ID : " + Thread.currentThread().getId() + "go the LOCK !!!");
			_t.debug(my_name,"Thread Name : " + Thread.currentThread().getName());
			try {
			
			while (getCrawlsCount()  < _maxCrawlCount
					&& _activeCrawls.size() < _auditJson.getParallelCrawlsLimit()) {

				final Crawl c = _crawlQueue.next();
				
					if(_directives.isAllowedToCrawlNow()){
						
						if(c == null){
							_t.debug(my_name,"No new Crawls found for audit : " + _auditId);
							_t.debug(my_name,"Last Processed Crawl : " + getLastCommittedCrawlId());
							break;
						} else{
							
							if(_directives.isAllowed(c.getUrl())){
								
								c.subscribe(this);
								c.registerForCrawling();
								addToActiveCrawlsPool(c);
								_activeCrawls.put(c.getId(), c);
								_crawlQueue.remove();
								_t.debug(my_name,"Crawl : " + c.getId() + " moved to ACTIVE CRAWLS POOL !!");
							} else{
								_crawlQueue.remove();
								_t.debug(my_name,"CRAWL : " + c.getUrl() + " is not allowed ..");
								_bc.markAsIgnoredCrawl(_auditId,c.getId(),"This crawl is restricted !!");
							}
						
						}
						
					} else{
						_postpone = true;
						break;
					}
					
			}

		} 	catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		} finally {
			_lock.unlock();
		}
		
		} else {
			_t.debug(my_name,"Thread Id: " + Thread.currentThread().getId() + "dont have the LOCK !!");
		}
	}

	/**
	 * Removes the audit node and closes the lock gate, leaving _zk null, so node-based methods
	 * cannot run afterwards; the database pool cleanup comes last because it needs no node access.
	 * The base-URL hash child is left to prepareAuditReport.
	 */
	@Override
	public void dispose() throws Exception {

		String my_name = "dispose";
		try {
			_t.debug(my_name, "Disposing....");
			_zk.remove(_auditNodePath);
			_t.debug(my_name, "Node : " + _auditNodePath + " removed !!");
			_zk.close();
			_t.debug(my_name, "Zookeeper connection closed !!!");
			_zk = null;
			removeAllActiveCrawls();
			_t.debug(my_name, "Disposed!!!");
		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
	}

	/**
	 * A run entering in CRAWLING drops the .complete file under the audit data folder and moves to
	 * DATA_UPLOADING; a run resumed in a later status skips that. It then rereads the status every
	 * 60 seconds until it becomes DATA_UPLOADED or DATA_UPLOAD_FAILED, the node updateAuditStatus
	 * writes, and removes the aggregator jobs.
	 */
	private void prepareAuditReport() throws Exception {
		String my_name = "prepareAuditReport";
		try
		{
			AuditStatus status = getStatus();
			if(status == AuditStatus.CRAWLING){
				String path = AppConfig.getString(AuditProperty.COMMON_AUDIT_DATA_FOLDER);
				path += "/"+_auditId;
				File file = new File(path);
				FileUtilities.createNewFile(file.getAbsolutePath(), ".complete");
				_t.debug(my_name,"'complete' semaphore file dropped !!!");
				_t.debug(my_name,"Waiting for response from Aggregator job....");
				setStatus(AuditStatus.DATA_UPLOADING);
				_bc.markAsDataUploading(_auditId);
			}
			
			while(status != AuditStatus.DATA_UPLOADED && status != AuditStatus.DATA_UPLOAD_FAILED){
				_t.debug(my_name,"Waiting for response from Aggregator job....");
				_t.debug(my_name,"Sleeping for 60 seconds....");
				Thread.sleep(1000 * 60);
				status = getStatus(); 
				_t.debug(my_name,"AUDIT :" + _auditId + " STATUS : " + status);
			}
		
			_t.debug(my_name, "Removing aggegator job from quartz databse...");
			removeAggregatorJobFromQuartz();
			_t.debug(my_name, "Removed !!!");

			// On upload failure the audit is marked failed and its child under the base-URL hash
			// node is removed, so a later audit of the same URL can take the lock; the report
			// phase is skipped.
			if(status == AuditStatus.DATA_UPLOAD_FAILED){
				_t.debug(my_name,"Data Aggegator job failed to upload the audit data ....");
				_bc.markAsDataUploadFailed(_auditId);
				_t.debug(my_name,"Audit : " + _auditId + "  FAILED!!!");
				_bc.markAsFailed(_auditId);
				UUID key = _zk.lock(_auditHashNodePath);
				_zk.remove(_auditHashNodePath + "/" + _auditId);
				_zk.unlock(key);
				return;
			}
			_t.debug(my_name,"Aggregator job finished !!!!");
			
			if(status == AuditStatus.DATA_UPLOADED){
				submitReportJob();
			}
			
			// The base-URL lock is released before waiting on the report, so a new audit of the
			// same site can start while the report job runs.
			UUID key = _zk.lock(_auditHashNodePath);
			String node = _auditHashNodePath + "/" + _auditId;
			_zk.remove(node);
			_zk.unlock(key);
			_t.debug(my_name, "AUDIT LOCK RELEASED....");
			
			_t.debug(my_name,"Waiting for response from report job.....");
			status = getStatus();
			// Both report outcomes mark the audit completed; only the log level and message
			// differ.
			while(status != AuditStatus.REPORT_SENT && status != AuditStatus.REPORT_SEND_FAILED){
				_t.debug(my_name,"Waiting for response from report job.....");
				_t.debug(my_name,"Sleeping for 60 seconds....");
				Thread.sleep(1000 * 60);
				status = getStatus();
				_t.debug(my_name,"AUDIT STATUS : " + status);
			}
			
			
			if(status == AuditStatus.REPORT_SEND_FAILED){
				_bc.markAsCompleted(_auditId);
				_t.error(my_name,"Report send Failed !!!!");
				_t.error(my_name, "Audit : " + _auditId + " COMPLETED WITH ERROR!!!!!");
			}	
		
			else{
				_bc.markAsCompleted(_auditId);
				_t.debug(my_name,"Report sent !!!!");
				_t.debug(my_name, "Audit : " + _auditId + " COMPLETED!!!!!");
			}
		
		} catch(Exception e){
			_t.error(my_name, e);
			throw e;
		}
		
	}

	/**
	 * Fills the report job template with audit, project, client, group and submitter mail, submits
	 * it to the ring named in the audit json with its backlog writer type, records the job text as
	 * backlog, and sets DATA_PROCESSING, a status the report wait loop in prepareAuditReport keeps
	 * waiting through.
	 */
	private void submitReportJob() throws Exception {
		String my_name = "submitReportJob";
		try {
			_t.debug(my_name, "Submitting report generation s job...");
			String filePath = _auditJson.getReportJobTemplatePath();
			String jobText = FileUtilities.readFileAsString(filePath);
			String user = getSubmitterMailId(_auditId);
			jobText = _strRealizer.newString()
					.putAdditionalInfo("###AUDIT_ID###", _auditId)
					.putAdditionalInfo("###PROJECT###",
							_auditJson.getProject())
					.putAdditionalInfo("###CLIENT###",
							_auditJson.getClient())
					.putAdditionalInfo("###GROUP_ID###",
							_auditJson.getGroupId())
					.putAdditionalInfo("###SUBMITTER_MAIL###", user)
					.setUnrealizedString(jobText).realize()
					.getRealizedString();

			JobJson job = new JobJson(jobText, _appName);
			job.setInstanceId();
			String ringId = _auditJson.getRingId();
			String wtr = _auditJson.getBacklogWriterType();
			RingBC ringBc = new RingBC(BasicAudit.CLASS_NAME,_appName);
			RingClientUtils.submitJob(job, ringId, wtr, _appName);
			ringBc.addBacklog(job.getInstanceId(),job.asText());
			setStatus(AuditStatus.DATA_PROCESSING);
			_bc.markAsDataProcessing(_auditId);
			_bc.markAsReportJobSubmitted(_auditId,job.getInstanceId(), job.getJobId());
			_t.info(my_name, "Report generation job submitted !!!");

		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
	}

	/**
	 * Deletes Quartz jobs by the audit's group id, the same value substituted for ###GROUP_ID###
	 * in the aggregator template, then shuts the scheduler down.
	 */
	private void removeAggregatorJobFromQuartz() throws Exception {
		String my_name = "removeAggregatorJobFromQuartz";
		try {
			QuartzScheduler.deleteJobs(_auditJson.getGroupId());
			QuartzScheduler.shutDownScheduler();
			
		} catch(Exception e){
			_t.error(my_name, e);
			throw e;
		}
	}

	/**
	 * Picks the next run time: with the audit lock, the next time the directives allow crawling in
	 * the default time zone; without the lock, or when the directives give none, now plus the
	 * job's default postpone period. The audit json itself is then scheduled in Quartz with a cron
	 * for that exact time and the ring info, and the scheduler is shut down in finally.
	 */
	@Override
	public IAudit postpone() throws Exception {
		String my_name = "postpone";
		try {
			
			DateTime nextCrawlTime = null;
			if(_hasAuditLock){
				final DateTimeZone local = DateTimeZone.getDefault();
				nextCrawlTime = _directives.nextAllowedTime(local);
				
			}
			
			if(nextCrawlTime == null){
				Period p = _auditJson.getDefaultPostponePeriod();
				_t.debug(my_name, "Don`t have auidt lock.. so postponing"
							+ "the audit for a period : " + DateTimeUtilities.GetStringFromPeriod(p));
			    nextCrawlTime = DateTimeUtilities.GetNowAsDateTime().withPeriodAdded(p,1);
			} else{
				_t.debug(my_name, "Due to Time directive constraints postponing the auidt.....");
			}
			
			final String cronExp = getCronExpression(nextCrawlTime);
			
			ScheduleInfoJson sj = _auditJson.getScheduleInfo();
			sj.setCronExpressions(new String[]{cronExp});
			_auditJson.setScheduleInfo(sj);
			String wtr = _auditJson.getBacklogWriterType();
			String ringId = _auditJson.getRingId();

			Map<String, String> info = new HashMap<String, String>();
			info.put(RingProperty.COMMON_RING_ID, ringId);
			info.put(RingProperty.COMMON_RING_MASTER_BACKLOG_WRITER, wtr);
			QuartzScheduler.ScheduleJob(_auditJson, info);
			_t.debug(my_name,"Audit scheduled as quartz job with cron : " + cronExp);
			_t.debug(my_name,"Audit Postponed..Next run time : " + nextCrawlTime);
			return this;
		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		} finally {
			QuartzScheduler.shutDownScheduler();
		}
	}

	/**
	 * Builds a Quartz cron that pins second, minute, hour, day of month, month and year to the
	 * given time, with ? for day of week since Quartz accepts a value in only one of the two day
	 * fields. A time of 14:05:30 yields the leading fields 30 5 14, so the expression fires once.
	 */
	private String getCronExpression(DateTime date) {
		String my_name = "getCronExpression";
		try {
			_t.debug(my_name, "creating cron expression for the date : "
					+ date.toString());

			Cron c = CronBuilder.cron(
					CronDefinitionBuilder
							.instanceDefinitionFor(CronType.QUARTZ))
					.withYear(FieldExpressionFactory.on(date.getYear()))
					.withDoM(
							FieldExpressionFactory.on(date.getDayOfMonth()))
					.withMonth(
							FieldExpressionFactory.on(date.getMonthOfYear()))
					.withDoW(FieldExpressionFactory.questionMark())
					.withHour(
							FieldExpressionFactory.on(date.getHourOfDay()))
					.withMinute(
							FieldExpressionFactory.on(date.getMinuteOfHour()))
					.withSecond(
							FieldExpressionFactory.on(date.getSecondOfMinute()))
					.instance();

			String exp = c.asString();

			_t.debug(my_name, date.toString() + " =====> " + exp);

			return exp;

		} catch (Exception e) {
			_t.error(my_name, e);
			throw e;
		}
	}


	@Override
	public void onComplete(Crawl c) {
		
		String my_name = "onComplete";
		try{
			// Serialises crawl callbacks with submitCrawls under _lock. Exceptions are logged and not
			// rethrown, so a failing callback does not propagate out of the watcher.
			_lock.lock();
			try{
				_t.debug(my_name,"Crawl : " + c.getId() + " COMPLETED ..");
				_bc.markAsCrawlingFinished(_auditId, c.getId());
				// After the crawl is disposed and dropped from the database pool and the in-memory
				// map, submitCrawls fills the freed slot.
				c.dispose();
				removeCrawlFromActiveCrawlsPool(c.getId());
				_activeCrawls.remove(c.getId());
				submitCrawls();
			} finally {
				_lock.unlock();
			}
		} catch(Exception e){
			_t.error(my_name,e);
		}
	}

	/**
	 * Handles a crawl whose time ran out. Up to the configured maximum attempts the crawl is only
	 * reset; above it the crawl is finished under _lock. Example: maximum 3 resets an attempts
	 * value of 3 and finishes at 4. A finishing crawl whose slot node has both the html and
	 * network-data markers counts as done, otherwise it is marked failed; either way it leaves
	 * pool and map, and submitCrawls refills the slot. Errors are logged, not rethrown.
	 */
	@Override
	public void onTimeElapse(Crawl c) {
		
	String my_name = "onTimeElapse";
	
	try{	
	
		final int maxAttempts = AppConfig.getInt(AuditProperty.COMMON_AUDIT_MAX_CRAWLING_ATTEMPTS);
	
		if(c.crawlAttempts() >  maxAttempts){
		_lock.lock();
		try{
			final String cNode = _crawlSlotsNodePath + "/" + c.getId();
			final List<String> children = _zk.getChildren(cNode);
			if(children.contains(AuditConstants.ZK_HTML_NODE) && children.contains(AuditConstants.ZK_NW_DATA_NODE)){
				_t.debug(my_name,"Crawl : " + c + " is already completed...");
				_t.debug(my_name,"Cleaning up crawl : " + c);
				
			} else{
				_t.debug(my_name,"Crawl : " + c.getId() + " FAILED !!!");
				_bc.markCrawlAsFailed(_auditId, c.getId());
			}
					
			removeCrawlFromActiveCrawlsPool(c.getId());
			c.dispose();
			_activeCrawls.remove(c.getId());
			submitCrawls();
		 } finally {
			_lock.unlock();
		 }
		} else {
			_t.debug(my_name,"Crawl : " + c.getId() + " was RESET !!");
			_t.debug(my_name,"ATTEMPTS: " + c.crawlAttempts());
			resetActiveCrawl(c.getId());
		}
	}
		catch(Exception e){
			_t.error(my_name,e);
		}
				
	}

	/**
	 * Lets code without a BasicAudit instance set an audit's status. The status node must already
	 * exist, otherwise the audit id is rejected; the write runs under the same node lock getStatus
	 * takes, and the gate is closed in finally.
	 */
	public static void updateAuditStatus(String auditId, AuditStatus status,
			String appName) throws Exception {
		GeneralLockGate zk = null;
		try {
			

			Snippets.ThrowIfNullOrEmptyString(auditId, "auditId cannot be null or empty!");
			Snippets.ThrowIfNull(status, "status cannot be null !");
			Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty!");	
		
			zk = new GeneralLockGate(appName);
			String statusNode = "/tenx/4nseek/audits" + "/" + auditId + "/" + AuditConstants.ZK_STATUS_NODE;

			if (!zk.exists(statusNode)) {
				throw new IllegalArgumentException("Inavlid audit id : " + auditId);
			}

			UUID key = zk.lock(statusNode);
			zk.write(statusNode, status.toString(), key);
			zk.unlock(key);

		} catch (Exception e) {

			throw e;
		} finally {

			if (zk != null) {
				zk.close();
			}
		}
	}

	/**
	 * Removes the crawl's slot node; reloadPreviousState treats a pooled crawl without that node
	 * as finished, and onTimeElapse reads the markers beneath it.
	 */
	public static void crawlCompleted(String auditId, String crawlId,
			String appName) throws Exception {
		GeneralLockGate zk = null;
		try {
			
			Snippets.ThrowIfNullOrEmptyString(auditId, "auditId cannot be null or empty!");
			Snippets.ThrowIfNullOrEmptyString(crawlId, "crawlId cannot be null or empty!");
			Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty!");	
			
			zk = new GeneralLockGate(appName);
			String crawlNode = "/tenx/4nseek/audits" + "/" + auditId + "/" + AuditConstants.ZK_CRAWL_SLOTS_NODE + "/" + crawlId;

			zk.remove(crawlNode);

		} catch (Exception e) {

			throw e;
		} finally {

			if (zk != null) {
				zk.close();
			}
		}
	}

	 /**
	  * Read-only counterpart of incrementAndGetCrawlCount for callers outside the audit; a missing
	  * count node throws, an empty one reads 0.
	  */
	 public static int getCrawlCount(String auditId, String appName) throws Exception{
		GeneralLockGate zk = null;
		UUID key = null;
		
		Snippets.ThrowIfNullOrEmptyString(auditId, "auditId cannot"
				+ " be null or empty!");
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot"
				+ " be null or empty!");
		try{
			zk = new GeneralLockGate(appName);
			String crawlCountNode = "/tenx/4nseek/audits" + "/" + auditId + "/" + AuditConstants.ZK_CRAWLS_COUNT_NODE;

			if (!zk.exists(crawlCountNode)) {
				throw new IllegalArgumentException("Node path does not exist : " + crawlCountNode);
			}
					key = zk.lock(crawlCountNode);
					String data = zk.read(crawlCountNode, key);
					return Snippets.IsStringNullOrEmpty(data) ? 0 : Integer
									.parseInt(data);
		} finally {
			if (zk != null) {
				zk.unlock(key);
				zk.close();
			}
		}
	 }
	 
	 /**
	  * Reads the AuditData text that storeAuditData wrote on the audit node and returns its max
	  * crawls count; it throws until that node exists.
	  */
	 public static int getMaxCrawlsCount(String auditId, String appName) throws Exception{
		 GeneralLockGate zk = null;
		 UUID key = null;
			
			Snippets.ThrowIfNullOrEmptyString(auditId, "auditId cannot"
					+ " be null or empty!");
			Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot"
					+ " be null or empty!");
		 try{
			 
			 zk = new GeneralLockGate(appName);
			 String auditNode = "/tenx/4nseek/audits" + "/" + auditId;
			 if (!zk.exists(auditNode)) {
					throw new IllegalArgumentException("Node path does not exist : " + auditNode);
				}
			 key = zk.lock(auditNode);	  
			 String data =  zk.read(auditNode, key);
			 AuditData d = new AuditData(data,appName);
			 return d.getMaxCrawlsCount();
			 
			 
		 } finally{
			 if (zk != null) {
					zk.unlock(key);
					zk.close();
				}
		 }
		 
	 }
	 
	/**
	 * Read, add one and write all use the same lock key on the count node; an empty node starts at
	 * 0, so the first call writes and returns 1. start and submitCrawls compare this count with
	 * _maxCrawlCount.
	 */
	public static int incrementAndGetCrawlCount(String auditId, String appName)
			throws Exception {
		GeneralLockGate zk = null;
		UUID key = null;
		try {
			
			Snippets.ThrowIfNullOrEmptyString(auditId, "auditId cannot be null or empty!");
			Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty!");
			
			zk = new GeneralLockGate(appName);
			String crawlCountNode = "/tenx/4nseek/audits" + "/" + auditId + "/" + AuditConstants.ZK_CRAWLS_COUNT_NODE;

			if (!zk.exists(crawlCountNode)) {
				throw new IllegalArgumentException("Node path does not exist : " + crawlCountNode);
			}
					key = zk.lock(crawlCountNode);
					String data = zk.read(crawlCountNode, key);
					int d = Snippets.IsStringNullOrEmpty(data) ? 0 : Integer.parseInt(data);
					d++;
					zk.write(crawlCountNode, String.valueOf(d), key);
					return d;
				} finally {
					if (zk != null) {
						zk.unlock(key);
						zk.close();
					}
				}
	}

	
	/**
	 * Adds num, which may be negative, to the pending html-parse count under the node lock and
	 * returns the new value; e.g. stored 2 with num -1 writes and returns 1. hasPendingJobs reads
	 * the same node.
	 */
	private static int addToHtmlParsePendingJobCount(String auditId, int num, String appName)
			throws Exception {
		GeneralLockGate zk = null;
		UUID key = null;
		try {
			
			Snippets.ThrowIfNullOrEmptyString(auditId, "auditId cannot be null or empty!");
			Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty!");
			
			zk = new GeneralLockGate(appName);
			String htmlParsePendingJobsNode = "/tenx/4nseek/audits" + "/" + auditId + "/" + AuditConstants.ZK_HTML_PARSE_JOBS;

			if (!zk.exists(htmlParsePendingJobsNode)) {
				throw new IllegalArgumentException("Node path does not exist : " + htmlParsePendingJobsNode);
			}
			key = zk.lock(htmlParsePendingJobsNode);
			String data = zk.read(htmlParsePendingJobsNode, key);
			int d = Snippets.IsStringNullOrEmpty(data) ? 0 : Integer.parseInt(data);
			d += num;
			zk.write(htmlParsePendingJobsNode, String.valueOf(d), key);
			return d;
		} finally {
			if (zk != null) {
				if(key != null){
					zk.unlock(key);
				}
				zk.close();
			}
		}
	}
	
	public static int incrementAndGetHtmlParsePendingJob(String auditId, String appName)
			throws Exception {
	    return addToHtmlParsePendingJobCount(auditId, 1, appName);
	}
	
	public static int decrementAndGetHtmlParsePendingJob(String auditId, String appName)
			throws Exception {
		return addToHtmlParsePendingJobCount(auditId, -1, appName);
	}
	
	/**
	 * Creates the html marker child under the crawl's slot node; together with the network-data
	 * marker it tells isDataCaptured and onTimeElapse that the crawl's data is stored.
	 */
	public static void markAsHtmlSaved(String auditId, String crawlId, String appName) throws Exception{
		GeneralLockGate zk = null;
		try {

			Snippets.ThrowIfNullOrEmptyString(auditId, "auditId cannot be null or empty!");
			Snippets.ThrowIfNullOrEmptyString(crawlId, "crawlId cannot be null or empty!");
			Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty!");

			zk = new GeneralLockGate(appName);
			String htmlNode = "/tenx/4nseek/audits" + "/" + auditId + "/" + AuditConstants.ZK_CRAWL_SLOTS_NODE + "/" + crawlId + "/" + AuditConstants.ZK_HTML_NODE;

			zk.createPersistentNode(htmlNode, false);

		} catch (Exception e) {
			throw e;
		} finally {

			if (zk != null) {
				zk.close();
			}
		}
	}
	
	/**
	 * Network-data counterpart of markAsHtmlSaved, creating the second marker under the same slot
	 * node.
	 */
	public static void markAsNetworkDataSaved(String auditId, String crawlId, String appName) throws Exception{
		GeneralLockGate zk = null;
		try {

			Snippets.ThrowIfNullOrEmptyString(auditId, "auditId cannot be null or empty!");
			Snippets.ThrowIfNullOrEmptyString(crawlId, "crawlId cannot be null or empty!");
			Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty!");

			zk = new GeneralLockGate(appName);
			String nwNode = "/tenx/4nseek/audits" + "/" + auditId + "/" + AuditConstants.ZK_CRAWL_SLOTS_NODE + "/" + crawlId + "/" + AuditConstants.ZK_NW_DATA_NODE;

			zk.createPersistentNode(nwNode, false);

		} catch (Exception e) {
			throw e;
		} finally {

			if (zk != null) {
				zk.close();
			}

		}
	}
	
	/**
	 * True only when both marker children exist; e.g. a slot holding just the html marker returns
	 * false.
	 */
	public static boolean isDataCaptured(String auditId, String crawlId, String appName) throws Exception{
		GeneralLockGate zk = null;
		try {

			Snippets.ThrowIfNullOrEmptyString(auditId, "auditId cannot be null or empty!");
			Snippets.ThrowIfNullOrEmptyString(crawlId, "crawlId cannot be null or empty!");
			Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty!");

			zk = new GeneralLockGate(appName);
			String crawlNode = "/tenx/4nseek/audits" + "/" + auditId + "/" + AuditConstants.ZK_CRAWL_SLOTS_NODE + "/" + crawlId;
			
			List<String> children = zk.getChildren(crawlNode);
			
			if(children.contains(AuditConstants.ZK_HTML_NODE) && children.contains(AuditConstants.ZK_NW_DATA_NODE)){
				return true;
			} else {
				return false;
			}

		} catch (Exception e) {
			throw e;
		} finally {

			if (zk != null) {
				zk.close();
			}

		}
	}
	
	/**
	 * In-memory page of at most 100 crawls read from the per-audit table past the committed
	 * cursor. next hands out a crawl and remembers it in _cur; remove commits that id as the new
	 * cursor. next and remove synchronise on the queue.
	 */
	private class CrawlQueue {

		private final static int MAX_QUEUE_SIZE = 100;
		private Queue<Crawl> _crawlQueue = new LinkedList<Crawl>();
		private Crawl _cur;

		/**
		 * An empty buffer triggers a reload, so null comes back only when the table has no rows
		 * past the cursor.
		 */
		private synchronized Crawl next() throws Exception {
			String my_name = "next";
			try {
				if (_crawlQueue.isEmpty()) {
					_cur = null;
					reload();
				}
				_cur = _crawlQueue.poll();
				return _cur;
			} catch (Exception e) {
				_t.error(my_name, e);
				throw e;
			}
		}

		/**
		 * With a committed crawl id, fetches up to 100 rows of this audit whose id is greater than
		 * that crawl's row id; without one, the first 100 rows. Example: a cursor row id of 250
		 * fetches rows with ids above 250. Each row becomes a Crawl sharing _zk, carrying URL,
		 * hash, expiry in milliseconds and the directives as json text. The cursor moves only on
		 * remove, so rows still buffered are read again after a restart.
		 */
		private void reload() throws Exception {

			String my_name = "reload";
			BaseDBDataPipe pipe = null;
			try {
				String query = "";
				ResultSet res = null;
				final String lastCrawl = getLastCommittedCrawlId();
				
				pipe =  AuditDbUtils.getAuditDatabasePipe(true);

				if (!Snippets.IsStringNullOrEmpty(lastCrawl)) {

					query = "SELECT * FROM `" + _crawlsTableName
							+ "` WHERE `audit_id` = ? " + "AND `id` > "
							+ "(SELECT `id` FROM `" + _crawlsTableName
							+ "` WHERE crawl_id = ?  LIMIT 1) LIMIT ?";

					res = AuditDbUtils.executeQueryAndGetResult(
							pipe,query, _auditId, lastCrawl,
							MAX_QUEUE_SIZE);

				} else {
					query = "SELECT * FROM `" + _crawlsTableName
							+ "` WHERE `audit_id` = ? LIMIT ? ;";

					res = AuditDbUtils.executeQueryAndGetResult(pipe,
							query, _auditId, MAX_QUEUE_SIZE);
				}
				
				while (res.next()) {

					String cId = res.getString("crawl_id");
					String url = res.getString("url");
					String urlHash = res.getString("url_hash");
					Crawl c = new Crawl(_zk, cId,_appName);
					c.setUrl(url);
					c.setCrawlExpiryTime(_auditJson.getCrawlExpiryInterval());
					c.setAuditId(_auditId);
					c.setUrlHash(urlHash);
					c.setCrawlExpiryTime(_crawlExpiryTime * 1000);
					c.setDirectiveInfoJson(_directives.toJson().asText());
					_crawlQueue.add(c);
				}
			} catch (Exception e) {
				_t.error(my_name, e);
				throw e;
			} finally {
				if(pipe != null){
					pipe.closeAll();
				}
			}
		}

		/**
		 * Must follow next: it commits the id of the crawl next last returned and clears _cur.
		 */
		private synchronized void remove() throws Exception {
			String my_name = "remove";
			try {
				commitCrawlId(_cur.getId());
				_t.debug(my_name, "Committed crawl ID: " + _cur.getId());
				_cur = null;
			} catch (Exception e) {
				_t.error(my_name, e);
				throw e;
			}
		}
	}
}
