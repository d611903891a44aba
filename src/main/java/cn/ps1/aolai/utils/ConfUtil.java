package cn.ps1.aolai.utils;

import java.io.InputStream;
import java.util.Properties;

/**
 * 读取 config.properties 中的配置
 */
public class ConfUtil {
	private static final Properties CONF = new Properties();

	static {
		try (InputStream inp = ConfUtil.class.getClassLoader()
				.getResourceAsStream("config.properties")) {
			// A missing or unreadable file leaves CONF empty, so every getConf returns null and
			// loading the class never fails.
			if (inp != null) {
				CONF.load(inp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the value of key, or null when the file does not hold it.
	 */
	public static String getConf(String key) {
		return CONF.getProperty(key);
	}
}
