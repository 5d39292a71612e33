/*
 * Boots the server: it reads the configuration, creates the upload directory if needed, applies
 * the database schema, then starts Undertow on the configured port and deploys App.
 */
package net.dratenix.nojs;

import java.nio.file.Files;
import java.nio.file.Path;

import net.dratenix.configure.AppConfiguration;

import org.jboss.resteasy.plugins.server.undertow.UndertowJaxrsServer;

/**
 * Starts the web program on the configured port.
 */
public class Main {

	public static void main(String[] args) throws Exception {
		AppConfiguration config = AppContext.getAppConfiguration();
		Files.createDirectories(Path.of(config.getAsString("uploadDir")));
		// Called before the server starts, so a schema error stops startup before any request is
		// served.
		AppContext.persistenceManager();
		int port = Integer.parseInt(config.getAsString("port"));
		UndertowJaxrsServer server = new UndertowJaxrsServer();
		server.setPort(port);
		server.start();
		server.deploy(App.class);
		System.out.println("Listening on port " + port);
	}
}
