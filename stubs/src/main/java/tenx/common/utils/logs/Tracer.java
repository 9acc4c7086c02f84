// Stand-in for the maker's common library (tenx.common.utils.logs.Tracer): logging over SLF4J.
package tenx.common.utils.logs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Tracer {

	private final Logger _log;
	private final String _prefix;

	public Tracer(String appName, String className) {
		this(appName, className, null);
	}

	public Tracer(String appName, String className, String threadId) {
		_log = LoggerFactory.getLogger(appName + "." + className);
		_prefix = threadId == null ? "" : "[" + threadId + "] ";
	}

	public void debug(String name, String msg) {
		_log.debug("{}{}: {}", _prefix, name, msg);
	}

	public void info(String name, String msg) {
		_log.info("{}{}: {}", _prefix, name, msg);
	}

	public void warn(String name, String msg) {
		_log.warn("{}{}: {}", _prefix, name, msg);
	}

	public void warn(String name, String msg, String ref) {
		_log.warn("{}{}: {} ({})", _prefix, name, msg, ref);
	}

	public void error(String name, Exception e) {
		_log.error(_prefix + name + ": " + e, e);
	}

	public void error(String name, String msg) {
		_log.error("{}{}: {}", _prefix, name, msg);
	}

	public void bcInfo(String key, String component, String type, BcData data) {
		_log.info("{}{} {} {} {}", _prefix, key, component, type, data);
	}

	public void bcError(String key, String component, String type, BcData data) {
		_log.error("{}{} {} {} {}", _prefix, key, component, type, data);
	}
}
