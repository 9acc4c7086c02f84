/*
 * Stops an audit mid-crawl and restarts it under a new instance id to check recovery. While the
 * audit is down, page2 is completed and robots.txt is changed to disallow everything. The
 * restarted run must drop the completed page2 and still start the newly added page3, which shows
 * it keeps its stored directives rather than the new robots.txt. It must also leave the started
 * seed alone until the seed is completed.
 */
package tenx.fnseek.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.node.ObjectNode;

class ResumeTest extends AuditTestSupport {

	@Test
	void aRestartedAuditKeepsItsDirectivesAndRecoversItsCrawls() throws Exception {
		String base = site("User-agent: *\nCrawl-delay: 1\n");
		ObjectNode j = job(base);
		String id = id(j);
		BasicAuditRunner first = new BasicAuditRunner(j.toString(), APP);
		CompletableFuture<Void> run = execute(first);
		String seed = activeCrawl(id, base + "/index.html");
		AuditUtils.addCrawl(id, base + "/page2", APP);
		String page2 = activeCrawl(id, base + "/page2");
		// Gives the seed a start time so the restart finds it in flight; the default 300 s expiry
		// from job() keeps it from being reset during the test.
		sql("UPDATE fns_active_crawls SET start_time=NOW(3) WHERE crawl_id=?", seed);
		first.pause();
		run.get(10, TimeUnit.SECONDS);
		// After the crawl loop has ended, the first runner's ZooKeeper session is closed as well,
		// so only the second runner's session is live.
		endSession(first);

		// while it is down: page2 is completed, and the site's robots.txt changes
		BasicAudit.crawlCompleted(id, page2, APP);
		setRobots(base, "User-agent: *\nDisallow: /\n");

		// A fresh instance id for the restart, as a new run of the same job.
		j.put("instance-id", UUID.randomUUID().toString());
		BasicAuditRunner second = new BasicAuditRunner(j.toString(), APP);
		run = execute(second);
		waitUntil(() -> count("SELECT COUNT(*) FROM fns_active_crawls WHERE crawl_id=?", page2) == 0, 30);
		AuditUtils.addCrawl(id, base + "/page3", APP);
		activeCrawl(id, base + "/page3");
		// Waits 2.5 s, enough for several passes at the 1 s crawl delay, before checking that the
		// seed still has its start time.
		Thread.sleep(2500);
		assertNotNull(one("SELECT start_time FROM fns_active_crawls WHERE crawl_id=?", seed), "seed was reset or failed");
		BasicAudit.crawlCompleted(id, seed, APP);
		waitUntil(() -> count("SELECT COUNT(*) FROM fns_active_crawls WHERE crawl_id=?", seed) == 0, 30);
		second.pause();
		run.get(10, TimeUnit.SECONDS);
		assertEquals("crawling", zk.read(auditNode(id) + "/status", null));
	}
}
