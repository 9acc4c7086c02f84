// Stand-in for the maker's common library (tenx.common.utils.advanced.string.StringRealizer):
// replaces placeholders in a string with their values.
package tenx.common.utils.advanced.string;

import java.util.LinkedHashMap;
import java.util.Map;

public class StringRealizer {

	private String _unrealized = "";
	private String _realized = "";
	private Map<String, String> _info = new LinkedHashMap<String, String>();

	public StringRealizer(String appName) {}

	public StringRealizer newString() {
		_unrealized = "";
		_realized = "";
		_info = new LinkedHashMap<String, String>();
		return this;
	}

	public StringRealizer setUnrealizedString(String text) {
		_unrealized = text;
		return this;
	}

	public StringRealizer putAdditionalInfo(String placeholder, String value) {
		_info.put(placeholder, value);
		return this;
	}

	/** The audit's strings hold placeholders only: no functions or operators to apply. */
	public StringRealizer setFunctionMap(Map<String, String> map) {
		return this;
	}

	public StringRealizer setOperatorMap(Map<String, String> map) {
		return this;
	}

	public StringRealizer realize() {
		String s = _unrealized;
		for (Map.Entry<String, String> e : _info.entrySet())
			s = s.replace(e.getKey(), String.valueOf(e.getValue()));
		_realized = s;
		return this;
	}

	public String getRealizedString() {
		return _realized;
	}
}
