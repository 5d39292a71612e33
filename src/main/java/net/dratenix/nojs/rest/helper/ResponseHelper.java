/*
 * Wraps HTML in the calling host's page layout or returns bodies as they are, choosing status and
 * headers for each case.
 */
package net.dratenix.nojs.rest.helper;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import net.dratenix.nojs.pages.PageBuilder;

import org.apache.commons.text.StringEscapeUtils;

public class ResponseHelper {

	private ResponseHelper() {
	}

	/**
	 * The fragment inside the host's header and footer.
	 */
	public static Response simple(String host, String html) {
		// PageBuilder.of caches the host's layout, so only the first page for a host reads its
		// templates.
		return Response.ok(PageBuilder.of(host).page(html), MediaType.TEXT_HTML_TYPE).build();
	}

	/**
	 * The body as it is, in the type that the resource produces.
	 */
	public static Response raw(String host, String body) {
		return Response.ok(body).build();
	}

	public static Response rawWithHeaderCSPAndCORS(String host, String body, String csp) {
		// Lets any origin read the body and sets the caller's Content-Security-Policy as given.
		return Response.ok(body).header("Content-Security-Policy", csp).header("Access-Control-Allow-Origin", "*").build();
	}

	public static Response errorPageNotFound(String host, String message) {
		return Response.status(Response.Status.NOT_FOUND).type(MediaType.TEXT_HTML_TYPE)
				.entity(PageBuilder.of(host).page("<h1>Not Found</h1>\n<p>" + StringEscapeUtils.escapeHtml4(message) + "</p>")).build();
	}

	public static Response errorPageNotFound(String host, Exception e) {
		// String.valueOf turns a null exception message into the text "null".
		return errorPageNotFound(host, String.valueOf(e.getMessage()));
	}
}
