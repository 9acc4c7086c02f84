// Stand-in for the maker's common library (tenx.common.utils.config.AppConfig): settings from the
// properties file named by the system property tenx.config, read as written.
package tenx.common.utils.config;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class AppConfig {

	private static Properties _props;

	private AppConfig() {}

	public static synchronized Properties getProperties() {
		if (_props == null) {
			String path = System.getProperty("tenx.config");
			if (path == null)
				throw new IllegalStateException("System property tenx.config is not set !");
			Properties p = new Properties();
			try (InputStream in = new FileInputStream(path)) {
				p.load(in);
			} catch (Exception e) {
				throw new IllegalStateException("Cannot read settings : " + path, e);
			}
			_props = p;
		}
		return _props;
	}

	public static String getString(String key) {
		return getProperties().getProperty(key);
	}

	public static int getInt(String key) {
		return Integer.parseInt(getString(key).trim());
	}

	public static boolean getBoolean(String key) {
		return Boolean.parseBoolean(getString(key).trim());
	}

	public static boolean contains(String key) {
		return getProperties().containsKey(key);
	}

	public static String getApplicationName() {
		return getString("common.application.name");
	}
}
