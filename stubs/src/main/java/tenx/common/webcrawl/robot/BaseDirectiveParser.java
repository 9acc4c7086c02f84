// Stand-in for the maker's common library (tenx.common.webcrawl.robot.BaseDirectiveParser).
package tenx.common.webcrawl.robot;

public abstract class BaseDirectiveParser {

	protected RobotsText _robotsText;
	protected String _userAgent;
	protected BaseParseState _state;

	public BaseDirectiveParser newPrase() {
		_robotsText = null;
		_userAgent = null;
		_state = null;
		return this;
	}

	public BaseDirectiveParser setRobotsTxtFile(RobotsText robotsText) {
		_robotsText = robotsText;
		return this;
	}

	public BaseDirectiveParser setUserAgent(String userAgent) {
		_userAgent = userAgent;
		return this;
	}

	public abstract BaseDirectiveParser parse() throws Exception;

	public BaseParseState getParseState() {
		return _state;
	}
}
