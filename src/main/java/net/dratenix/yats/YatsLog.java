/*
 * Client that sends log messages to an HTTP endpoint. message wraps the text as Base64 inside a
 * one-line JSON record with a timestamp and the log name. It then posts the record asynchronously
 * to endpoint + /metric on the common fork-join pool, sending the client id in the X-SSL-Client-CN
 * header. A failed post becomes a null result instead of an exception, so callers that ignore the
 * returned future never see errors.
 */
package net.dratenix.yats;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

/**
 * Client Library to send log messages to the server
 */
public class YatsLog {
    private final String logName;
    private final String clientId;
    private final String endpoint;

    /**
     * One HttpClient with default settings, shared by every instance.
     */
    private static final HttpClient httpClient = HttpClient.newBuilder()
            .build();

    public static YatsLog with(
            String endpoint,
            String clientId,
            String logName
    ) {
        return new YatsLog(endpoint, clientId, logName);
    }

    private YatsLog(
            String endpoint,
            String clientId,
            String logName) {
        Objects.requireNonNull(endpoint);
        Objects.requireNonNull(clientId);
        Objects.requireNonNull(logName);

        this.endpoint = endpoint;
        this.logName = logName;
        this.clientId = clientId;
    }

    public CompletableFuture message(String message) {
        return message(System.currentTimeMillis(), message);
    }

    public CompletableFuture message(Long timestamp, String message) {
        // Base64 keeps quotes, newlines and non-ASCII text out of the hand-built JSON. For
        // example, hi encodes to aGk=.
        String base64 = Base64.getEncoder().encodeToString(message.toString().getBytes(StandardCharsets.UTF_8));
        String json = String.format(
                " {\"mtime\": %d, \"name\": \"%s\", \"value\": \"%s\"}\n",
                timestamp, logName, base64);

        return CompletableFuture.supplyAsync(() -> post(clientId, endpoint + "/metric", json));
    }

    // Helper method to POST a basic JSON string
    private static String post(String clientId, String url, String jsonString) {
        try {
            HttpRequest request = HttpRequest
                    .newBuilder()
                    .POST(HttpRequest.BodyPublishers.ofString(jsonString))
                    .uri(URI.create(url))
                    .header("accept", "application/json")
                    .header("X-SSL-Client-CN", clientId)
                    .build();

            HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            // The response body is decoded with the platform default charset and becomes the
            // future's value.
            return new String(response.body().readAllBytes());
        }
        catch (Exception e) {
            // Any failure yields null, including an invalid URL rejected by URI.create and an
            // interrupted send.
            return null;
        }
    }

}
