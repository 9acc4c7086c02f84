// Stand-in for the maker's job ring settings keys (tenx.common.ring.common.RingProperty).
package tenx.common.ring.common;

public class RingProperty {

	private RingProperty() {}

	public static final String COMMON_RING_ID = "common.ring.id";
	public static final String COMMON_RING_MASTER_BACKLOG_WRITER = "common.ring.master.backlog.writer";
}
