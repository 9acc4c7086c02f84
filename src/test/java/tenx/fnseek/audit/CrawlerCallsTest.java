/*
 * Calls the static BasicAudit methods a crawler would call against a live audit:
 * AuditUtils.addCrawl, the crawl and pending html-parse counters, the html and network capture
 * flags, and crawlCompleted. The robots.txt blocks every agent except fnseek-test-bot, which is
 * only kept out of private/. For the seed to become active, the audit has to apply the
 * fnseek-test-bot group rather than the catch-all group.
 */
package tenx.fnseek.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.node.ObjectNode;

class CrawlerCallsTest extends AuditTestSupport {

	@Test
	void crawlerCallsCountMarkAndCompleteCrawlsOfARunningAudit() throws Exception {
		String base = site("User-agent: fnseek-test-bot\nDisallow: {site}/private/\nCrawl-delay: 1\n\nUser-agent: *\nDisallow: /\n");
		ObjectNode j = job(base);
		// One slot keeps page2 waiting until the seed completes; max-crawls 7 is read back below
		// through getMaxCrawlsCount.
		info(j).put("parallel-crawls-limit", 1).put("max-crawls", 7);
		String id = id(j);
		BasicAuditRunner runner = new BasicAuditRunner(j.toString(), APP);
		CompletableFuture<Void> run = execute(runner);
		String seed = activeCrawl(id, base + "/index.html");

		AuditUtils.addCrawl(id, base + "/private/secret", APP);
		AuditUtils.addCrawl(id, base + "/page2", APP);
		// Adding page2 a second time is expected to keep a single row in the audit's "<id>_crawls"
		// table with count 2, so GROUP_CONCAT gives "2"; two rows would give "1,1".
		AuditUtils.addCrawl(id, base + "/page2", APP);
		assertEquals("2", one("SELECT GROUP_CONCAT(`count`) FROM `" + id + "_crawls` WHERE url=?", base + "/page2"));

		assertEquals(7, BasicAudit.getMaxCrawlsCount(id, APP));
		// The crawl counter starts at 0 for a new audit, so the first increment returns 1 and the
		// second returns 2, which getCrawlCount then reads without changing.
		assertEquals(1, BasicAudit.incrementAndGetCrawlCount(id, APP));
		assertEquals(2, BasicAudit.incrementAndGetCrawlCount(id, APP));
		assertEquals(2, BasicAudit.getCrawlCount(id, APP));
		assertEquals(1, BasicAudit.incrementAndGetHtmlParsePendingJob(id, APP));
		assertEquals(0, BasicAudit.decrementAndGetHtmlParsePendingJob(id, APP));

		// Data counts as captured only after both the html and the network data are marked; html
		// alone still gives false.
		BasicAudit.markAsHtmlSaved(id, seed, APP);
		assertFalse(BasicAudit.isDataCaptured(id, seed, APP));
		BasicAudit.markAsNetworkDataSaved(id, seed, APP);
		assertTrue(BasicAudit.isDataCaptured(id, seed, APP));

		// the freed slot goes to page2; the disallowed URL is passed over
		BasicAudit.crawlCompleted(id, seed, APP);
		activeCrawl(id, base + "/page2");
		assertEquals(0, count("SELECT COUNT(*) FROM fns_active_crawls WHERE url=?", base + "/private/secret"));
		// Exactly one active crawl remains for the audit, which is page2: the seed is gone and the
		// private URL was never started.
		assertEquals(1, count("SELECT COUNT(*) FROM fns_active_crawls WHERE audit_id=?", id));
		runner.pause();
		run.get(10, TimeUnit.SECONDS);
	}
}
