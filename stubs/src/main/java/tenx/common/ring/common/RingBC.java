// Stand-in for the maker's job ring events (tenx.common.ring.common.RingBC): the ring is not
// rebuilt; a backlog entry is written as a trace event.
package tenx.common.ring.common;

import tenx.common.utils.logs.BcData;
import tenx.common.utils.logs.Tracer;

public class RingBC {

	private final String _component;
	private final String _appName;
	private final Tracer _t;

	public RingBC(String component, String appName) {
		_component = component;
		_appName = appName;
		_t = new Tracer(appName, "RingBC");
	}

	public void addBacklog(String instanceId, String jobText) {
		BcData d = new BcData(_appName);
		d.putString("job", jobText);
		_t.bcInfo(instanceId, _component, "ring_backlog_added", d);
	}
}
