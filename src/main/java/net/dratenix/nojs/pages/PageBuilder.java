/*
 * Builds HTML pages per host, caching one PageBuilder per hostname whose header and footer are
 * rendered once with the host's title and the shared stylesheet.
 */
package net.dratenix.nojs.pages;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.Template;
import net.dratenix.nojs.utils.Domain;
import net.dratenix.nojs.utils.Resources;

/**
 * Whole pages of a host: its header, a fragment and its footer.
 */
public class PageBuilder {

	private static final Map<String, PageBuilder> instance = new ConcurrentHashMap<>();

	private final String hostname;
	private final String header;
	private final String footer;

	/**
	 * Both templates are rendered here, so later edits to a host's header or footer files show
	 * only once the process restarts.
	 */
	private PageBuilder(String hostname) {
		this.hostname = hostname;
		Map<String, String> params = Map.of("title", Domain.of(hostname).description, "style", AppContext.getStyle());
		header = Template.from(Resources.template(getClass(), hostname, "header.html")).render(params);
		footer = Template.from(Resources.template(getClass(), hostname, "footer.html")).render(params);
	}

	public static PageBuilder of(String hostname) {
		// computeIfAbsent builds each host's builder once; if construction throws, nothing is
		// cached and the next call tries again.
		return instance.computeIfAbsent(hostname, PageBuilder::new);
	}

	public String page(String fragment) {
		// The header template must end with header, div and nav still open, since this string
		// closes them before opening main.
		return header + "</nav></div></header><main>\n" + fragment + "\n" + footer;
	}

	public String notConfiguredHost(String domain) {
		return page("<h1>" + domain + "</h1>\n<p>This host has no configuration.</p>");
	}

	public String checkout() {
		return page(Resources.template(getClass(), hostname, "checkout.html"));
	}
}
