// Stand-in for the maker's common library (tenx.common.utils.logs.BcData): event data as a JSON object.
package tenx.common.utils.logs;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class BcData {

	private static final ObjectMapper MAPPER = new ObjectMapper();
	private final ObjectNode _node;

	public BcData(String appName) {
		_node = MAPPER.createObjectNode();
	}

	public BcData(String json, String appName) throws JsonProcessingException, IOException {
		_node = (ObjectNode) MAPPER.readTree(json);
	}

	public void putString(String key, String value) {
		putString(key, value, false);
	}

	public void putString(String key, String value, boolean overwrite) {
		throwIfPresent(key, overwrite);
		_node.put(key, value);
	}

	public void putInteger(String key, int value) {
		putInteger(key, value, false);
	}

	public void putInteger(String key, int value, boolean overwrite) {
		throwIfPresent(key, overwrite);
		_node.put(key, value);
	}

	public String getString(String key) {
		JsonNode n = get(key);
		return n.isNull() ? null : n.asText();
	}

	public int getInt(String key) {
		return get(key).asInt();
	}

	private JsonNode get(String key) {
		JsonNode n = _node.get(key);
		if (n == null)
			throw new IllegalArgumentException("No value for key : " + key);
		return n;
	}

	private void throwIfPresent(String key, boolean overwrite) {
		if (!overwrite && _node.has(key))
			throw new IllegalArgumentException("A value exists for key : " + key);
	}

	@Override
	public String toString() {
		return _node.toString();
	}
}
