/*
 * Parses a host's routes.properties into an ordered map of route to description.
 */
package net.dratenix.nojs.pages;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.dratenix.nojs.utils.Resources;

/**
 * A host's navigation links, in the order of its routes.properties ("route=description" lines).
 */
public class Route {

	private final Map<String, String> routes = new LinkedHashMap<>();

	private Route(String text) {
		for (String line : text.split("\n")) {
			// Splitting at the first '=' keeps any later '=' in the description; lines without one
			// are skipped, and a repeated route takes the later description but keeps its first
			// position.
			String[] pair = line.trim().split("=", 2);
			if (pair.length == 2 && !line.startsWith("#"))
				routes.put(pair[0].trim(), pair[1].trim());
		}
	}

	public static Route from(String host) {
		return new Route(Resources.template(Route.class, host, "routes.properties"));
	}

	public List<String> values() {
		return new ArrayList<>(routes.keySet());
	}

	public String description(String route) {
		return routes.get(route);
	}
}
