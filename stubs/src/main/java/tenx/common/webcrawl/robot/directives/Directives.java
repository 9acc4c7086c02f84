// Stand-in for the maker's common library (tenx.common.webcrawl.robot.directives.Directives):
// answers whether a URL may be crawled, and when.
package tenx.common.webcrawl.robot.directives;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class Directives {

	private final String _appName;
	private final int _crawlDelay;
	private final List<String> _allow, _disallow;
	private List<String> _windows;

	public Directives(DirectiveInfoJson info, String appName) {
		_appName = appName;
		_crawlDelay = info.getCrawlDelay();
		_allow = info.getList(DirectiveInfoJson.ALLOW);
		_disallow = info.getList(DirectiveInfoJson.DISALLOW);
		_windows = info.getTimeDirectives();
	}

	/** Takes these windows only when the directives have none of their own. */
	public void addDefaultTimeDirectives(List<String> windows) {
		if (_windows.isEmpty() && windows != null)
			_windows = new ArrayList<String>(windows);
	}

	/** The longest Allow or Disallow prefix of the URL's path and query decides; Allow wins a tie. */
	public boolean isAllowed(String url) {
		URI u = URI.create(url);
		String path = u.getRawPath() == null || u.getRawPath().isEmpty() ? "/" : u.getRawPath();
		if (u.getRawQuery() != null)
			path += "?" + u.getRawQuery();
		int allow = longestPrefix(_allow, path), disallow = longestPrefix(_disallow, path);
		return allow >= disallow;
	}

	private static int longestPrefix(List<String> prefixes, String path) {
		int best = -1;
		for (String p : prefixes)
			if (path.startsWith(p))
				best = Math.max(best, p.length());
		return best;
	}

	public boolean isAllowedToCrawlNow() {
		if (_windows.isEmpty())
			return true;
		int now = DateTime.now(DateTimeZone.UTC).getMinuteOfDay();
		for (String w : _windows) {
			int start = minuteOfDay(w, 0), end = minuteOfDay(w, 5);
			boolean in = start <= end ? now >= start && now < end : now >= start || now < end;
			if (in)
				return true;
		}
		return false;
	}

	/** Start of the next window in zone; null when crawling is allowed now or there are no windows. */
	public DateTime nextAllowedTime(DateTimeZone zone) {
		if (isAllowedToCrawlNow())
			return null;
		DateTime now = DateTime.now(DateTimeZone.UTC), next = null;
		for (String w : _windows) {
			DateTime start = now.withTimeAtStartOfDay().plusMinutes(minuteOfDay(w, 0));
			if (!start.isAfter(now))
				start = start.plusDays(1);
			if (next == null || start.isBefore(next))
				next = start;
		}
		return next.withZone(zone);
	}

	private static int minuteOfDay(String window, int at) {
		return Integer.parseInt(window.substring(at, at + 2)) * 60 + Integer.parseInt(window.substring(at + 2, at + 4));
	}

	public int getCrawlDelay() {
		return _crawlDelay;
	}

	public DirectiveInfoJson toJson() {
		ObjectNode n = new ObjectMapper().createObjectNode();
		if (_crawlDelay >= 0)
			n.put(DirectiveInfoJson.CRAWL_DELAY, _crawlDelay);
		_allow.forEach(n.putArray(DirectiveInfoJson.ALLOW)::add);
		_disallow.forEach(n.putArray(DirectiveInfoJson.DISALLOW)::add);
		_windows.forEach(n.putArray(DirectiveInfoJson.VISIT_TIME)::add);
		return new DirectiveInfoJson(n.toString(), _appName);
	}
}
