/*
 * Checks input handling around the audit. updateAuditStatus must refuse an audit id it does not
 * know and a type other than basic-audit. With directive-config set to default, the job's
 * directiveInfo supplies the crawl delay and disallow list, even though the site's robots.txt
 * disallows everything. An unrecognised directive-config value must make execute throw
 * IllegalArgumentException.
 */
package tenx.fnseek.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.node.ObjectNode;

class StatusAndDirectivesTest extends AuditTestSupport {

	@Test
	void statusFromOutsideNeedsAKnownAuditAndType() {
		assertThrows(IllegalArgumentException.class,
				() -> AuditUtils.updateAuditStatus("basic-audit", "no-such-audit", AuditStatus.DATA_UPLOADED, APP));
		assertThrows(IllegalArgumentException.class,
				() -> AuditUtils.updateAuditStatus("deep-audit", "no-such-audit", AuditStatus.DATA_UPLOADED, APP));
	}

	@Test
	void defaultModeTakesTheJobsDirectivesAndIgnoresRobotsTxt() throws Exception {
		String base = site("User-agent: *\nDisallow: /\n");
		ObjectNode j = job(base);
		j.put("directive-config", "default");
		// putObject replaces the crawl-delay 30 that job() set. The disallow entry is the site's
		// path plus /blocked, for example "/site-<uuid>/blocked", because all sites share one
		// host.
		j.putObject("directiveInfo").put("crawl-delay", 1).putArray("disallow").add(base.substring(base.lastIndexOf('/')) + "/blocked");
		// Three slots let /open start while the seed still holds one, without completing any
		// crawl.
		info(j).put("parallel-crawls-limit", 3);
		String id = id(j);
		BasicAuditRunner runner = new BasicAuditRunner(j.toString(), APP);
		CompletableFuture<Void> run = execute(runner);
		activeCrawl(id, base + "/index.html");
		AuditUtils.addCrawl(id, base + "/blocked/page", APP);
		AuditUtils.addCrawl(id, base + "/open", APP);
		activeCrawl(id, base + "/open");
		// By the time /open is active, the blocked URL that was queued before it has not been
		// started.
		assertEquals(0, count("SELECT COUNT(*) FROM fns_active_crawls WHERE url=?", base + "/blocked/page"));
		runner.pause();
		run.get(10, TimeUnit.SECONDS);
	}

	@Test
	void anUnknownDirectiveModeIsRefused() throws Exception {
		ObjectNode j = job(site("User-agent: *\n"));
		j.put("directive-config", "sitemap");
		assertThrows(IllegalArgumentException.class, () -> new BasicAuditRunner(j.toString(), APP).execute());
	}
}
