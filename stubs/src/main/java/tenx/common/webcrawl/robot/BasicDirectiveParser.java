// Stand-in for the maker's common library (tenx.common.webcrawl.robot.BasicDirectiveParser):
// reads the robots.txt group for a user agent into directives.
package tenx.common.webcrawl.robot;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import tenx.common.webcrawl.robot.directives.DirectiveInfoJson;
import tenx.common.webcrawl.robot.directives.Directives;

public class BasicDirectiveParser extends BaseDirectiveParser {

	private final String _appName;

	public BasicDirectiveParser(String appName) {
		_appName = appName;
	}

	@Override
	public BaseDirectiveParser parse() throws Exception {
		Map<String, String> errors = new LinkedHashMap<String, String>();
		// rules of the matching group and of the "*" group, each as [field, value] pairs
		List<String[]> own = new ArrayList<String[]>(), any = new ArrayList<String[]>();
		boolean found = false;
		if (_robotsText.getResponseCode() == 200 && _robotsText.getContent() != null) {
			String ua = _userAgent == null ? "" : _userAgent.toLowerCase();
			boolean inAgents = false, ownGroup = false, anyGroup = false;
			for (String raw : _robotsText.getContent().split("\r?\n|\r")) {
				String line = raw.replaceAll("#.*", "").trim();
				if (line.isEmpty())
					continue;
				int colon = line.indexOf(':');
				if (colon < 0) {
					errors.put(raw, "Not a directive line");
					continue;
				}
				String field = line.substring(0, colon).trim().toLowerCase();
				String value = line.substring(colon + 1).trim();
				if (field.equals("user-agent")) {
					if (!inAgents)
						ownGroup = anyGroup = false;
					inAgents = true;
					String token = value.toLowerCase();
					if (token.equals("*"))
						anyGroup = true;
					else if (!token.isEmpty() && ua.contains(token) && !found)
						ownGroup = true;
					continue;
				}
				inAgents = false;
				found |= ownGroup;
				String error = check(field, value);
				if (error != null)
					errors.put(raw, error);
				else if (!field.equals("sitemap")) {
					if (ownGroup)
						own.add(new String[] { field, value });
					if (anyGroup)
						any.add(new String[] { field, value });
				}
			}
		}
		_state = new BaseParseState(new Directives(toInfo(found ? own : any), _appName), errors);
		return this;
	}

	private static String check(String field, String value) {
		switch (field) {
		case "allow":
		case "disallow":
		case "sitemap":
			return null;
		case "crawl-delay":
			return value.matches("\\d+") ? null : "Crawl-delay is not a whole number of seconds";
		case "visit-time":
			return DirectiveInfoJson.isTimeWindow(value) ? null : "Visit-time is not HHmm-HHmm";
		default:
			return "Unknown directive : " + field;
		}
	}

	private DirectiveInfoJson toInfo(List<String[]> rules) {
		ObjectNode n = new ObjectMapper().createObjectNode();
		n.putArray(DirectiveInfoJson.ALLOW);
		n.putArray(DirectiveInfoJson.DISALLOW);
		n.putArray(DirectiveInfoJson.VISIT_TIME);
		for (String[] r : rules) {
			if (r[0].equals("crawl-delay"))
				n.put(DirectiveInfoJson.CRAWL_DELAY, Integer.parseInt(r[1]));
			else if (!r[1].isEmpty())
				n.withArray(r[0]).add(r[1]);
		}
		return new DirectiveInfoJson(n.toString(), _appName);
	}
}
