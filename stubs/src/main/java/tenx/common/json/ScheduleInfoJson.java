// Stand-in for the maker's common library (tenx.common.json.ScheduleInfoJson): a job's schedule.
package tenx.common.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class ScheduleInfoJson {

	private final ObjectNode _node;

	ScheduleInfoJson(ObjectNode node) {
		_node = node;
	}

	ObjectNode getNode() {
		return _node;
	}

	public void setCronExpressions(String[] expressions) {
		ArrayNode a = _node.putArray("cron-expressions");
		for (String e : expressions)
			a.add(e);
	}

	public String[] getCronExpressions() {
		JsonNode a = _node.path("cron-expressions");
		String[] r = new String[a.size()];
		for (int i = 0; i < r.length; i++)
			r[i] = a.get(i).asText();
		return r;
	}
}
