/*
 * Forwards named events as text messages through one YatsLog.
 */
package net.dratenix.nojs.telemetry;

import net.dratenix.nojs.AppContext;
import net.dratenix.yats.YatsLog;

/**
 * Events, sent as messages to the yats log server.
 */
public class Telemetry {

	public static final Telemetry INSTANCE = new Telemetry();

	/**
	 * Built at class initialization, so the first use of Telemetry reads the yats.endpoint setting
	 * and loads the configuration if that has not happened yet.
	 */
	private final YatsLog yatsLog = YatsLog.with(AppContext.getAppConfiguration().getAsString("yats.endpoint"),
			"app-multisite", "app:telemetry");

	private Telemetry() {
	}

	public void event(String name) {
		yatsLog.message(name);
	}

	public void event(String name, String detail) {
		yatsLog.message(name + " " + detail);
	}
}
