// Stand-in for the maker's common library (tenx.common.json.JobJson): a job's JSON description.
package tenx.common.json;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import tenx.common.utils.Snippets;

public class JobJson {

	protected static final ObjectMapper MAPPER = new ObjectMapper();
	protected JsonNode _root;
	protected Map<String, Object> _keyVals = new HashMap<String, Object>();
	protected String _appName;

	public JobJson(String json, String appName) throws Exception {
		Snippets.ThrowIfNullOrEmptyString(json, "json cannot be null or empty !");
		_appName = appName;
		_root = MAPPER.readTree(json);
		if (!_root.isObject())
			throw new IllegalArgumentException("job json must be an object !");
		parseJson();
	}

	public void parseJson() throws Exception {
		JsonNode jobId = _root.path("job-id");
		Snippets.ThrowIfNotTextualValueNode(jobId, "REQUIRED element job-id was not found or was set to a non-textual value!");
		_keyVals.put("job-id", jobId.asText());
		JsonNode groupId = _root.path("group-id");
		Snippets.ThrowIfNotTextualValueNode(groupId, "REQUIRED element group-id was not found or was set to a non-textual value!");
		_keyVals.put("group-id", groupId.asText());
	}

	public String getJobId() {
		return _keyVals.get("job-id").toString();
	}

	public String getGroupId() {
		return _keyVals.get("group-id").toString();
	}

	public String getInstanceId() {
		JsonNode n = _root.get("instance-id");
		return n == null ? null : n.asText();
	}

	public void setInstanceId() {
		((ObjectNode) _root).put("instance-id", UUID.randomUUID().toString());
	}

	public ScheduleInfoJson getScheduleInfo() {
		JsonNode n = _root.get("schedule-info");
		return new ScheduleInfoJson(n == null ? MAPPER.createObjectNode() : ((ObjectNode) n).deepCopy());
	}

	public void setScheduleInfo(ScheduleInfoJson info) {
		((ObjectNode) _root).set("schedule-info", info.getNode());
	}

	public String asText() {
		return _root.toString();
	}
}
