/*
 * Shared fixture for the audit integration tests. It provides an in-process HTTP server that
 * serves each site's robots.txt from ROBOTS, a builder that makes audit job JSON and registers the
 * audit in fns_audits, and helpers that run a BasicAuditRunner on another thread, poll the
 * database with a timeout and read ZooKeeper through zk. startSite runs once before a subclass's
 * tests and must come before site(), which reads the server's port. All subclasses share the
 * static server, map and gate.
 */
package tenx.fnseek.audit;

import static org.junit.jupiter.api.Assertions.fail;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

import tenx.common.utils.config.AppConfig;
import tenx.common.zookeeper.GeneralLockGate;

/** A local site serving robots.txt, audit jobs for it, and reads of the database and ZooKeeper. */
abstract class AuditTestSupport {

	/**
	 * Taken from AppConfig; the same name is passed to every runner and every static audit call in
	 * the tests.
	 */
	static final String APP = AppConfig.getApplicationName();
	/**
	 * Maps a site's first path segment to its robots.txt body; it is concurrent because the
	 * server's thread reads it while test threads add sites.
	 */
	static final Map<String, String> ROBOTS = new ConcurrentHashMap<String, String>();
	static HttpServer server;
	static GeneralLockGate zk;

	@BeforeAll
	static void startSite() throws Exception {
		// Port 0 lets the operating system choose a free port, which site() later reads back
		// through getAddress.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", x -> {
			// The first path segment picks the site: "/site-abc/robots.txt".split("/") gives "",
			// "site-abc", "robots.txt", and index 1 is the key, so any path under a site gets that
			// site's body.
			String site = x.getRequestURI().getPath().split("/")[1];
			String body = ROBOTS.get(site);
			byte[] b = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
			// An unknown site gets 404. A length of -1 tells HttpServer there is no body at all,
			// while 0 would mean a chunked response, so empty text is sent as -1.
			x.sendResponseHeaders(body == null ? 404 : 200, b.length == 0 ? -1 : b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		server.start();
		// This gate uses the same application name as the audits, so the tests can read the nodes
		// the audits create.
		zk = new GeneralLockGate(APP);
	}

	@AfterAll
	static void stopSite() throws Exception {
		server.stop(0);
		zk.close();
	}

	/** A new site serving this robots.txt, with {site} standing for the site's path; returns its base URL. */
	static String site(String robots) {
		// A random UUID name gives every test its own base URL, and therefore its own base-URL
		// lock node.
		String site = "site-" + UUID.randomUUID();
		// "{site}" becomes the site's absolute path, for example "Disallow: {site}/private/"
		// becomes "Disallow: /site-<uuid>/private/", because all sites share one host.
		ROBOTS.put(site, robots.replace("{site}", "/" + site));
		return "http://localhost:" + server.getAddress().getPort() + "/" + site;
	}

	static void setRobots(String baseUrl, String robots) {
		// The text after the last slash of the base URL is the key that site() stored; robots text
		// set here gets no {site} substitution.
		ROBOTS.put(baseUrl.substring(baseUrl.lastIndexOf('/') + 1), robots);
	}

	/** An audit job for the site, registered in fns_audits; its seed is <base>/index.html. */
	static ObjectNode job(String baseUrl) throws Exception {
		ObjectNode j = new ObjectMapper().createObjectNode();
		// One random id serves as job-id and, with "-g" appended, as group-id, which is the Quartz
		// job group the tests look up.
		String id = "audit-" + UUID.randomUUID();
		j.put("job-id", id).put("group-id", id + "-g").put("instance-id", UUID.randomUUID().toString())
				.put("directive-config", "robots-txt").put("user-agent", "fnseek-test-bot/1.0")
				.put("project", "test-project").put("client", "test-client");
		ObjectNode info = j.putObject("auditInfo");
		// Defaults for every job; tests change them through info() before building a runner, such
		// as a parallel-crawls-limit of 1 or a crawl-expiry of 1 second instead of 300.
		info.put("base-url", baseUrl).put("seed-url", baseUrl + "/index.html").put("parallel-crawls-limit", 2)
				.put("aggregator-job-interval-in-mins", 15).put("aggregator-job-path", "examples/aggregator-job.json")
				.put("default-postpone-period", "PT1H").put("crawl-expiry-interval-in-secs", 300);
		info.putObject("audit-report").put("report-job-template-path", "examples/report-job.json")
				.put("ring-id", "test-ring").put("backlog-writer-type", "file");
		j.putObject("directiveInfo").put("crawl-delay", 30);
		// The submitter email is derived from the id; FullAuditTest looks for this address in the
		// report job it finds in the backlog.
		sql("INSERT INTO fns_audits(audit_id, submitter_email) VALUES (?, ?)", id, id + "@example.com");
		return j;
	}

	static ObjectNode info(ObjectNode job) {
		return (ObjectNode) job.get("auditInfo");
	}

	static String id(ObjectNode job) {
		return job.get("job-id").asText();
	}

	static CompletableFuture<Void> execute(BasicAuditRunner runner) {
		// Runs the runner in the common pool. A checked exception is wrapped in
		// CompletionException, so get() on the future throws ExecutionException with the runner's
		// exception as its cause.
		return CompletableFuture.runAsync(() -> {
			try {
				runner.execute();
			} catch (Exception e) {
				throw new CompletionException(e);
			}
		});
	}

	/** Waits until the URL is in fns_active_crawls and returns its crawl id. */
	static String activeCrawl(String auditId, String url) throws Exception {
		// A one-element array lets the lambda keep the id it found, because a lambda cannot assign
		// a local variable.
		String[] crawlId = new String[1];
		waitUntil(() -> (crawlId[0] = one("SELECT crawl_id FROM fns_active_crawls WHERE audit_id=? AND url=?",
				auditId, url)) != null, 30);
		return crawlId[0];
	}

	static String auditNode(String auditId) {
		return "/tenx/4nseek/audits/" + auditId;
	}

	/** Ends the audit's ZooKeeper session, as a stopped process would. */
	static void endSession(BasicAuditRunner runner) throws Exception {
		// Reads the runner's private _audit field and that BasicAudit's private _zk field by
		// reflection, then closes the gate while the runner object stays; renaming either field
		// makes getDeclaredField throw NoSuchFieldException.
		Field a = BasicAuditRunner.class.getDeclaredField("_audit");
		a.setAccessible(true);
		Field z = BasicAudit.class.getDeclaredField("_zk");
		z.setAccessible(true);
		((GeneralLockGate) z.get(a.get(runner))).close();
	}

	static void waitUntil(Callable<Boolean> condition, int seconds) throws Exception {
		// The multiplication by 1000L widens to long first, so the millisecond deadline cannot
		// overflow int.
		long end = System.currentTimeMillis() + seconds * 1000L;
		// The condition is tested before the deadline check, so one that becomes true on the last
		// poll still passes; fail throws, which ends the loop.
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				fail("condition not met in " + seconds + " s");
			Thread.sleep(200);
		}
	}

	static Connection db() throws Exception {
		// Every helper call opens and closes its own connection, so nothing stays open between
		// polls.
		return DriverManager.getConnection(AppConfig.getString("common.audit.idempotent.db.url"),
				AppConfig.getString("common.fnseek.audit.db.user"),
				AppConfig.getString("common.fnseek.audit.db.password.xkcd"));
	}

	/** First column of the first row, or null. */
	static String one(String query, Object... values) throws Exception {
		try (Connection c = db(); PreparedStatement ps = c.prepareStatement(query)) {
			// JDBC parameter indexes start at 1.
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i]);
			ResultSet r = ps.executeQuery();
			// The ResultSet is not closed here; closing the statement in try-with-resources also
			// closes its result set.
			return r.next() ? r.getString(1) : null;
		}
	}

	static int count(String query, Object... values) throws Exception {
		// Meant for single-value queries such as COUNT(*); a query that returns no row gives null,
		// and parseInt then throws NumberFormatException.
		return Integer.parseInt(one(query, values));
	}

	static void sql(String query, Object... values) throws Exception {
		try (Connection c = db(); PreparedStatement ps = c.prepareStatement(query)) {
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i]);
			ps.executeUpdate();
		}
	}
}
