/*
 * Checks the audit data model without running an audit. It checks that AuditJson and AuditFactory
 * refuse bad job text, that AuditData survives a round trip through its text form, the order given
 * by the crawl-node comparator, and AuditStatus parsing. Jobs come from AuditTestSupport.job,
 * which also inserts a row into fns_audits, so these checks still need the audit database. The
 * class does not extend AuditTestSupport, so the local HTTP site and ZooKeeper gate are not
 * started for it.
 */
package tenx.fnseek.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.node.ObjectNode;

import tenx.common.webcrawl.robot.directives.DirectiveInfoJson;

class AuditModelTest {

	private static final String APP = "fnseek-audit";

	/**
	 * Each call builds a new job with fresh random ids, so every case below edits its own copy and
	 * registers its own audit row.
	 */
	private static ObjectNode job() throws Exception {
		return AuditTestSupport.job("http://localhost:1/unused");
	}

	@Test
	void auditJsonRefusesAMissingKeyOrANonNumericLimit() throws Exception {
		// There are three separate jobs with one fault each, so each assertThrows sees a single
		// defect: no base-url, a textual max-crawls ("ten"), and no audit-report object.
		ObjectNode missing = job();
		AuditTestSupport.info(missing).remove("base-url");
		assertThrows(IllegalArgumentException.class, () -> new AuditJson(missing.toString(), APP));
		ObjectNode text = job();
		AuditTestSupport.info(text).put("max-crawls", "ten");
		assertThrows(IllegalArgumentException.class, () -> new AuditJson(text.toString(), APP));
		ObjectNode noReport = job();
		AuditTestSupport.info(noReport).remove("audit-report");
		assertThrows(IllegalArgumentException.class, () -> new AuditJson(noReport.toString(), APP));
	}

	@Test
	void factoryRefusesAnUnknownType() throws Exception {
		// The job text is valid; only the type name deep-audit is rejected, the same name
		// StatusAndDirectivesTest uses as an unknown type next to basic-audit.
		String json = job().toString();
		assertThrows(IllegalArgumentException.class, () -> AuditFactory.getAudit("deep-audit", json, APP));
	}

	@Test
	void auditDataReadsBackWhatItStored() throws Exception {
		// Sets one value of each kind, writes it out with asText, then parses that text into a
		// second AuditData whose getters must return the same values.
		AuditData d = new AuditData(APP);
		d.setMaxCrawlsCount(12);
		d.setRobotsText("User-agent: *\nDisallow: /x\n");
		d.setRobotsTextResponseCode(200);
		d.setDirectiveInfoJson(new DirectiveInfoJson("{\"crawl-delay\":4,\"disallow\":[\"/x\"]}", APP));
		AuditData back = new AuditData(d.asText(), APP);
		assertEquals(12, back.getMaxCrawlsCount());
		assertEquals("User-agent: *\nDisallow: /x\n", back.getRobotsText());
		assertEquals(200, back.getRobotsTextResponseCode());
		assertEquals(4, back.getDirectiveInfoJson().getCrawlDelay());
		// A current crawl that was never set reads back as the empty string, while an unset
		// max-crawls count throws instead of giving a default.
		assertEquals("", back.getCurrentCrawl());
		assertThrows(IllegalArgumentException.class, () -> new AuditData(APP).getMaxCrawlsCount());
	}

	@Test
	void crawlNodesSortByTheirNumberAndStatusParsesItsText() {
		// The list must be mutable because List.of rejects sort. The expected order puts the empty
		// name first and compares the numeric suffixes, so slot_9 precedes slot_10, whereas plain
		// string order would give slot_10 before slot_9.
		List<String> nodes = new ArrayList<String>(List.of("slot_10", "slot_9", "", "slot_1"));
		nodes.sort(BaseAudit.CRAWL_NODE_COMPARATOR);
		assertEquals(List.of("", "slot_1", "slot_9", "slot_10"), nodes);
		// Parsing trims the surrounding spaces and matches the hyphenated lower-case text,
		// toString output parses back to the same constant, and an unknown word throws.
		assertEquals(AuditStatus.DATA_UPLOADED, AuditStatus.getEnumFromString(" data-uploaded "));
		assertEquals(AuditStatus.REPORT_SEND_FAILED, AuditStatus.getEnumFromString(AuditStatus.REPORT_SEND_FAILED.toString()));
		assertThrows(IllegalArgumentException.class, () -> AuditStatus.getEnumFromString("finished"));
	}
}
