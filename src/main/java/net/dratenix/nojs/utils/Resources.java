/*
 * Loads text for templates and configuration: a per-host file when one exists under the configured
 * hostsDir, otherwise a classpath resource; failures surface as IllegalStateException.
 */
package net.dratenix.nojs.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.dratenix.nojs.AppContext;

/**
 * Per-host files live in {@code <hostsDir>/<host>/}; where a host has none, the defaults shipped
 * under /templates are used.
 */
public class Resources {

	private Resources() {
	}

	public static File domainConfigDir(String host) {
		return new File(AppContext.getAppConfiguration().getAsString("hostsDir"), host);
	}

	public static boolean isDomainConfigDirPresent(Class<?> cls, String host) {
		return domainConfigDir(host).isDirectory();
	}

	public static String template(Class<?> cls, String host, String name) {
		File file = new File(domainConfigDir(host), name);
		try {
			// Only a regular file counts, so a directory bearing the template's name falls back to
			// the shipped default.
			if (file.isFile())
				return Files.readString(file.toPath());
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read " + file + ": " + e.getMessage());
		}
		return classpath("/templates/" + name);
	}

	public static String classpath(String name) {
		try (InputStream is = Resources.class.getResourceAsStream(name)) {
			// getResourceAsStream returns null instead of throwing for an absent resource, hence
			// this check; content is decoded as UTF-8, the charset Files.readString uses too.
			if (is == null)
				throw new IllegalStateException("Missing resource " + name);
			return new String(is.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read resource " + name + ": " + e.getMessage());
		}
	}
}
