// Stand-in for the maker's common library (tenx.common.utils.datetime.DateTimeUtilities): Joda-Time helpers.
package tenx.common.utils.datetime;

import org.joda.time.DateTime;
import org.joda.time.Period;

public class DateTimeUtilities {

	private DateTimeUtilities() {}

	public static Period GetPeriodFromString(String period) {
		return Period.parse(period);
	}

	public static String GetStringFromPeriod(Period period) {
		return period.toString();
	}

	public static String GetNowAsString(String pattern) {
		return DateTime.now().toString(pattern);
	}

	public static DateTime GetNowAsDateTime() {
		return DateTime.now();
	}
}
