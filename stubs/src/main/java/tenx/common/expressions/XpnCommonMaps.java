// Stand-in for the maker's common library (tenx.common.expressions.XpnCommonMaps): the function and
// operator maps handed to StringRealizer; the audit's placeholders use neither, so both are empty.
package tenx.common.expressions;

import java.util.Collections;
import java.util.Map;

public class XpnCommonMaps {

	private XpnCommonMaps() {}

	public static final Map<String, String> COMMON_DEFAULT_XFN_MAP = Collections.emptyMap();
	public static final Map<String, String> COMMON_DEFAULT_XOP_MAP = Collections.emptyMap();
}
