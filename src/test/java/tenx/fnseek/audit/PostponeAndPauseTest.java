/*
 * Two runs that end without finishing the audit. In the first, robots.txt allows visits only in a
 * one-hour UTC window starting two hours ahead. The runner is expected to schedule a one-shot
 * Quartz cron for the window's start in the JVM's default zone, start no crawl, and log the
 * unknown directive line as directive-parse-error on stderr. In the second, pause ends a crawling
 * run within 5 s, leaving status crawling, no .complete marker and no Quartz job named after the
 * audit.
 */
package tenx.fnseek.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.node.ObjectNode;

import tenx.common.utils.config.AppConfig;

class PostponeAndPauseTest extends AuditTestSupport {

	@Test
	void outsideItsVisitTimeTheAuditIsScheduledForTheWindowAndBadLinesAreReported() throws Exception {
		// Whole minutes, two hours ahead, so the window is always in the future; at 10:37:12 UTC
		// the start is 12:37.
		DateTime start = DateTime.now(DateTimeZone.UTC).withSecondOfMinute(0).withMillisOfSecond(0).plusHours(2);
		// Visit-time takes HHmm-HHmm, so a 12:37 start gives "1237-1337".
		String window = start.toString("HHmm") + "-" + start.plusHours(1).toString("HHmm");
		String base = site("User-agent: *\nVisit-time: " + window + "\nNo-such-directive: x\n");
		ObjectNode j = job(base);
		// stderr is swapped for a buffer only around the synchronous run and restored in finally,
		// so later tests log normally even if execute throws.
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		try {
			new BasicAuditRunner(j.toString(), APP).execute();
		} finally {
			System.setErr(err);
		}
		assertTrue(log.toString().contains("directive-parse-error"));
		assertTrue(log.toString().contains("No-such-directive: x"));
		// The expected cron uses the default time zone. Its fields are second 0, minute, hour,
		// day, month, any weekday and year, for example "0 37 12 <day> <month> ? <year>" for the
		// 12:37 start when the default zone is UTC, so it fires only once.
		DateTime at = start.withZone(DateTimeZone.getDefault());
		String cron = String.format("0 %d %d %d %d ? %d", at.getMinuteOfHour(), at.getHourOfDay(), at.getDayOfMonth(),
				at.getMonthOfYear(), at.getYear());
		assertEquals(cron, one("SELECT c.CRON_EXPRESSION FROM QRTZ_CRON_TRIGGERS c JOIN QRTZ_TRIGGERS t USING (SCHED_NAME,"
				+ " TRIGGER_NAME, TRIGGER_GROUP) WHERE t.JOB_NAME=? AND t.JOB_GROUP=?", id(j), id(j) + "-g"));
		assertEquals(0, count("SELECT COUNT(*) FROM fns_active_crawls WHERE audit_id=?", id(j)));
	}

	@Test
	void pauseEndsTheCrawlLoopAtTheRobotsCrawlDelay() throws Exception {
		String base = site("User-agent: *\nCrawl-delay: 1\n");
		ObjectNode j = job(base);
		BasicAuditRunner runner = new BasicAuditRunner(j.toString(), APP);
		CompletableFuture<Void> run = execute(runner);
		activeCrawl(id(j), base + "/index.html");
		runner.pause();
		// A 5 s limit fits the robots.txt Crawl-delay of 1, not the crawl-delay of 30 in the job's
		// directiveInfo.
		run.get(5, TimeUnit.SECONDS);
		assertEquals("crawling", zk.read(auditNode(id(j)) + "/status", null));
		assertFalse(Files.exists(Path.of(AppConfig.getString("common.audit.data.folder"), id(j), ".complete")));
		assertEquals(0, count("SELECT COUNT(*) FROM QRTZ_JOB_DETAILS WHERE JOB_NAME=?", id(j)));
	}
}
