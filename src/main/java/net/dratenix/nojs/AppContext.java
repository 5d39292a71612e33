/*
 * Holds the process-wide configuration, database manager and stylesheet, each built on its first
 * request and reused after that; the getters are synchronized, so concurrent first calls build
 * only one of each.
 */
package net.dratenix.nojs;

import net.dratenix.configure.AppConfiguration;
import net.dratenix.nojs.db.BackendPersistenceManager;
import net.dratenix.nojs.utils.Resources;
import net.dratenix.nojs.utils.TimeUtils;

public class AppContext {

	private static AppConfiguration appConfiguration;
	private static BackendPersistenceManager persistenceManager;
	private static String style;

	private AppContext() {
	}

	public static synchronized AppConfiguration getAppConfiguration() {
		if (appConfiguration == null)
			appConfiguration = AppConfiguration.load();
		return appConfiguration;
	}

	/**
	 * The shared persistence manager; the first call applies schema.sql.
	 */
	public static synchronized BackendPersistenceManager persistenceManager() {
		// The field is assigned only after schema.sql ran without error, so a failed setup leaves
		// it null and the next call retries the whole setup.
		if (persistenceManager == null) {
			AppConfiguration config = getAppConfiguration();
			BackendPersistenceManager pm = new BackendPersistenceManager(config.getAsString("jdbc.url"),
					config.getAsString("jdbc.user"), config.getAsString("jdbc.password"));
			pm.execute(Resources.classpath("/schema.sql"));
			persistenceManager = pm;
		}
		return persistenceManager;
	}

	public static synchronized String getStyle() {
		if (style == null)
			style = Resources.classpath("/style.css");
		return style;
	}

	public static String epochString() {
		return TimeUtils.epochString();
	}
}
