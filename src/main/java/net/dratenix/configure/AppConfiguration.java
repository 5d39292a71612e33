package net.dratenix.configure;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The program's settings, read from the properties file that the system property
 * "dratenix.config" names (app.properties in the working directory by default).
 */
public class AppConfiguration {

	public static final String CONFIG_PROPERTY = "dratenix.config";

	private final Properties properties = new Properties();

	public static AppConfiguration load() {
		return new AppConfiguration(System.getProperty(CONFIG_PROPERTY, "app.properties"));
	}

	private AppConfiguration(String path) {
		try (InputStream is = new FileInputStream(path)) {
			properties.load(is);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot load configuration " + path + ": " + e.getMessage());
		}
	}

	public String getAsString(String key) {
		return properties.getProperty(key);
	}
}
