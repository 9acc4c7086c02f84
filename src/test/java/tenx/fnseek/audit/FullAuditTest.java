/*
 * Runs one audit end to end, with the test acting as crawler and aggregator by calling BasicAudit
 * and AuditUtils directly. The first test follows the audit through crawling, a wait for a pending
 * html-parse job, data-uploading, data-uploaded and report-sent. Along the way it checks that a
 * second audit of the same base URL only schedules itself while the lock is held and crawls once
 * the lock is released. It also checks that rerunning a finished instance id does nothing. The
 * second test checks that data-upload-failed also ends the run and releases the base-URL lock.
 */
package tenx.fnseek.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.node.ObjectNode;

import tenx.common.utils.TenxUtilities;
import tenx.common.utils.config.AppConfig;

class FullAuditTest extends AuditTestSupport {

	@Test
	void auditRunsToTheReportThenFreesTheBaseUrlAndRunsOnce() throws Exception {
		String base = site("User-agent: *\nCrawl-delay: 1\n");
		ObjectNode a = job(base);
		String id = id(a);
		CompletableFuture<Void> run = execute(new BasicAuditRunner(a.toString(), APP));
		String seed = activeCrawl(id, base + "/index.html");
		// Each active crawl has a child under crawl-slots named by its crawl id.
		assertTrue(zk.exists(auditNode(id) + "/crawl-slots/" + seed));
		// One cron trigger in the audit's group fires every 15 minutes, matching
		// aggregator-job-interval-in-mins 15 from job().
		assertEquals(1, count("SELECT COUNT(*) FROM QRTZ_CRON_TRIGGERS c JOIN QRTZ_TRIGGERS t USING (SCHED_NAME,"
				+ " TRIGGER_NAME, TRIGGER_GROUP) WHERE t.JOB_GROUP=? AND c.CRON_EXPRESSION='0 0/15 * * * ?'", id + "-g"));
		// Audits of one base URL share a lock node named by the MD5 of that URL; apart from the
		// "locks" child, its children name the audits holding it.
		String lockNode = "/tenx/4nseek/audit-hash/" + TenxUtilities.generateMD5(base);
		assertEquals(List.of(id), zk.getChildren(lockNode).stream().filter(c -> !c.equals("locks")).toList());

		// a second audit of the same base URL waits for the first
		ObjectNode b = job(base);
		// Runs synchronously and returns; while A holds the base URL, B only gets a Quartz job in
		// its own group and starts no crawl.
		new BasicAuditRunner(b.toString(), APP).execute();
		assertEquals(1, count("SELECT COUNT(*) FROM QRTZ_JOB_DETAILS WHERE JOB_NAME=? AND JOB_GROUP=?", id(b), id(b) + "-g"));
		assertEquals(0, count("SELECT COUNT(*) FROM fns_active_crawls WHERE audit_id=?", id(b)));

		// the crawler side reports back
		AuditUtils.addCrawl(id, base + "/page2", APP);
		BasicAudit.incrementAndGetHtmlParsePendingJob(id, APP);
		BasicAudit.crawlCompleted(id, seed, APP);
		BasicAudit.crawlCompleted(id, activeCrawl(id, base + "/page2"), APP);
		Path complete = Path.of(AppConfig.getString("common.audit.data.folder"), id, ".complete");
		// Waits 2.5 s so that an audit finishing in spite of the pending parse job would already
		// have written the .complete marker.
		Thread.sleep(2500);
		assertFalse(Files.exists(complete), "an html-parse job is still pending");
		BasicAudit.decrementAndGetHtmlParsePendingJob(id, APP);
		waitUntil(() -> "data-uploading".equals(zk.read(auditNode(id) + "/status", null)), 30);
		assertTrue(Files.exists(complete));

		// the aggregator uploaded the data: report job submitted, Quartz jobs gone, lock released
		AuditUtils.updateAuditStatus("basic-audit", id, AuditStatus.DATA_UPLOADED, APP);
		// The lock is released when only the "locks" child remains; the wait is up to 90 s.
		waitUntil(() -> zk.getChildren(lockNode).size() == 1, 90);
		assertEquals(0, count("SELECT COUNT(*) FROM QRTZ_JOB_DETAILS WHERE JOB_GROUP=?", id + "-g"));
		// The report job is written to the file backlog of ring test-ring, which comes from
		// backlog-writer-type file in job(). It carries job-id "report-<id>" and the submitter
		// email stored by job().
		try (Stream<Path> jobs = Files.list(Path.of(AppConfig.getString("common.ring.backlog.folder"), "test-ring"))) {
			assertEquals(1, jobs.filter(p -> read(p).contains("\"job-id\":\"report-" + id + "\"")
					&& read(p).contains(id + "@example.com")).count());
		}
		// After data-uploaded, the audit's ZooKeeper status reads data-processing rather than
		// data-uploaded.
		assertEquals("data-processing", zk.read(auditNode(id) + "/status", null));

		// now the second audit boots and crawls on its next run
		b.put("instance-id", UUID.randomUUID().toString());
		BasicAuditRunner runnerB = new BasicAuditRunner(b.toString(), APP);
		CompletableFuture<Void> runB = execute(runnerB);
		// B's seed becoming active shows that B now holds the lock released after A's
		// data-uploaded.
		activeCrawl(id(b), base + "/index.html");
		runnerB.pause();
		runB.get(60, TimeUnit.SECONDS);

		AuditUtils.updateAuditStatus("basic-audit", id, AuditStatus.REPORT_SENT, APP);
		// After report-sent, A's run ends; its audit node and active crawls are then gone and its
		// instance id is recorded exactly once.
		run.get(90, TimeUnit.SECONDS);
		assertFalse(zk.exists(auditNode(id)));
		assertEquals(0, count("SELECT COUNT(*) FROM fns_active_crawls WHERE audit_id=?", id));
		assertEquals(1, count("SELECT COUNT(*) FROM audit_idempotent WHERE instance_id=?", a.get("instance-id").asText()));

		// the same instance again is an idempotent exit
		new BasicAuditRunner(a.toString(), APP).execute();
		assertFalse(zk.exists(auditNode(id)));
	}

	@Test
	void aFailedUploadFailsTheAuditAndFreesTheBaseUrl() throws Exception {
		String base = site("User-agent: *\nCrawl-delay: 1\n");
		ObjectNode a = job(base);
		String id = id(a);
		CompletableFuture<Void> run = execute(new BasicAuditRunner(a.toString(), APP));
		// Completing the only crawl is expected to move the audit to data-uploading.
		BasicAudit.crawlCompleted(id, activeCrawl(id, base + "/index.html"), APP);
		waitUntil(() -> "data-uploading".equals(zk.read(auditNode(id) + "/status", null)), 30);
		AuditUtils.updateAuditStatus("basic-audit", id, AuditStatus.DATA_UPLOAD_FAILED, APP);
		run.get(90, TimeUnit.SECONDS);
		// After the failure, only the "locks" child remains under the base-URL lock node, so the
		// URL is free again.
		assertEquals(List.of("locks"), zk.getChildren("/tenx/4nseek/audit-hash/" + TenxUtilities.generateMD5(base)));
	}

	/**
	 * Turns the checked IOException into an unchecked one so the method can be called inside the
	 * stream filter lambda.
	 */
	private static String read(Path p) {
		try {
			return Files.readString(p);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
