package net.dratenix.httpclient;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.json.JSONObject;

/**
 * Outbound HTTP calls.
 */
public class Rest {

	private static final HttpClient httpClient = HttpClient.newHttpClient();

	private Rest() {
	}

	/**
	 * POSTs the JSON with the given headers; the response body, null when there is no answer.
	 */
	@SafeVarargs
	public static String postWithSignatureHeaders(String url, JSONObject json, ImmutablePair<String, String>... headers) {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
				.header("Content-Type", "application/activity+json")
				.POST(HttpRequest.BodyPublishers.ofString(json.toString()));
		for (ImmutablePair<String, String> header : headers)
			request.header(header.getLeft(), header.getRight());
		try {
			return httpClient.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * GET with one header; the body as JSON, null on no answer, an error status or a body that is not JSON.
	 */
	public static JSONObject getWithHeader(String url, String name, String value) {
		try {
			HttpResponse<String> response = httpClient.send(HttpRequest.newBuilder(URI.create(url)).header(name, value).build(),
					HttpResponse.BodyHandlers.ofString());
			return response.statusCode() < 400 ? new JSONObject(response.body()) : null;
		} catch (Exception e) {
			return null;
		}
	}
}
