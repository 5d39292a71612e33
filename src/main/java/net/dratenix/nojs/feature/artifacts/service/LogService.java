/*
 * Lazily created singleton that forwards debug strings to a remote YatsLog, under client id
 * app-multisite and log name app:debug.
 */
package net.dratenix.nojs.feature.artifacts.service;

import net.dratenix.nojs.AppContext;
import net.dratenix.yats.YatsLog;

public class LogService {

    /**
     * The endpoint is read from the yats.endpoint setting when the single instance is built.
     */
    private final YatsLog yatsLog = YatsLog.with(
            AppContext.getAppConfiguration().getAsString("yats.endpoint"),
            "app-multisite",
            "app:debug");
    private static LogService INSTANCE = null;

    public static LogService instance() {
        if( INSTANCE == null )
            INSTANCE = new LogService();
        return INSTANCE;
    }

    public void debug(String message) {
        yatsLog.message(message);
    }
}
