// Stand-in for the maker's common library (tenx.common.webcrawl.robot.directives.DirectiveInfoJson):
// the JSON form of crawl directives, e.g.
// {"crawl-delay":5,"allow":["/a"],"disallow":["/private"],"visit-time":["0100-0500"]} (UTC windows).
package tenx.common.webcrawl.robot.directives;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import tenx.common.utils.Snippets;

public class DirectiveInfoJson {

	public static final String CRAWL_DELAY = "crawl-delay";
	public static final String ALLOW = "allow";
	public static final String DISALLOW = "disallow";
	public static final String VISIT_TIME = "visit-time";
	private final JsonNode _root;

	public DirectiveInfoJson(String json, String appName) {
		Snippets.ThrowIfNullOrEmptyString(json, "directive info json cannot be null or empty !");
		try {
			_root = new ObjectMapper().readTree(json);
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid directive info json : " + json, e);
		}
		for (String w : getTimeDirectives())
			if (!isTimeWindow(w))
				throw new IllegalArgumentException("Invalid visit-time window : " + w);
	}

	/** Seconds between requests; -1 when none is given. */
	public int getCrawlDelay() {
		return _root.path(CRAWL_DELAY).asInt(-1);
	}

	/** Windows as "HHmm-HHmm" in UTC. */
	public List<String> getTimeDirectives() {
		return getList(VISIT_TIME);
	}

	List<String> getList(String key) {
		List<String> r = new ArrayList<String>();
		for (JsonNode n : _root.path(key))
			r.add(n.asText());
		return r;
	}

	public static boolean isTimeWindow(String w) {
		return w.matches("([01]\\d|2[0-3])[0-5]\\d-([01]\\d|2[0-3])[0-5]\\d");
	}

	public String asText() {
		return _root.toString();
	}
}
