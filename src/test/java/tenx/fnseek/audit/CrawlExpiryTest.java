/*
 * Runs an audit with one slot and a 1-second crawl expiry, then leaves the seed crawl unfinished.
 * The test expects the audit to clear the seed's start_time to NULL, then remove the seed from
 * fns_active_crawls, and then make the queued page2 active.
 */
package tenx.fnseek.audit;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.node.ObjectNode;

class CrawlExpiryTest extends AuditTestSupport {

	@Test
	void aCrawlNoWorkerCompletesIsResetThenFailedAndItsSlotRefilled() throws Exception {
		String base = site("User-agent: *\nCrawl-delay: 1\n");
		ObjectNode j = job(base);
		// With a single slot, the seed is the only active crawl, and the 1-second expiry lets it
		// expire within the 10 s and 15 s waits.
		info(j).put("crawl-expiry-interval-in-secs", 1).put("parallel-crawls-limit", 1);
		String id = id(j);
		BasicAuditRunner runner = new BasicAuditRunner(j.toString(), APP);
		CompletableFuture<Void> run = execute(runner);
		String seed = activeCrawl(id, base + "/index.html");
		// Marks the seed as started now; the next wait expects the audit to set this start_time
		// back to NULL.
		sql("UPDATE fns_active_crawls SET start_time=NOW(3) WHERE crawl_id=?", seed);
		// page2 is queued while the seed holds the only slot; the final activeCrawl expects it to
		// become active once the seed is gone.
		AuditUtils.addCrawl(id, base + "/page2", APP);
		waitUntil(() -> count("SELECT COUNT(*) FROM fns_active_crawls WHERE crawl_id=? AND start_time IS NULL", seed) == 1, 10);
		waitUntil(() -> count("SELECT COUNT(*) FROM fns_active_crawls WHERE crawl_id=?", seed) == 0, 15);
		activeCrawl(id, base + "/page2");
		runner.pause();
		run.get(10, TimeUnit.SECONDS);
	}
}
