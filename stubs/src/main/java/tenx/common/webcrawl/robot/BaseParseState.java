// Stand-in for the maker's common library (tenx.common.webcrawl.robot.BaseParseState): what a
// robots.txt parse gave.
package tenx.common.webcrawl.robot;

import java.util.Map;

import tenx.common.webcrawl.robot.directives.Directives;

public class BaseParseState {

	private final Directives _directives;
	private final Map<String, String> _errors;

	public BaseParseState(Directives directives, Map<String, String> errors) {
		_directives = directives;
		_errors = errors;
	}

	public Directives getDirecrtives() {
		return _directives;
	}

	/** line -> error message */
	public Map<String, String> getParseErrors() {
		return _errors;
	}
}
