/*
 * Wraps HTTP calls to a Vault key/value endpoint. Secrets are addressed by appending the secret
 * name to the configured base endpoint, and each request sends the token in the X-Vault-Token
 * header. storeSecret wraps a string map in a JSON envelope and POSTs it through postToVault.
 * retrieveSecret reads a secret back as a JSON string.
 */
package net.dratenix.nojs.feature.secrets.service;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.dratenix.httpclient.Rest;

import org.json.JSONObject;

public class VaultService {

  private final String endpoint;
  private final String token;

  public VaultService(String endpoint, String token) {
    Objects.requireNonNull(token);
    Objects.requireNonNull(endpoint);

    this.endpoint = endpoint;
    this.token = token;
  }

    /**
     * For endpoint E and name abc the URL is E/abc, and the body is
     * {"options":[],"version":0,"data":{...}} with the map's entries inside data.
     */
    public void storeSecret(final String secretName,
        final Map<String, String> secretMap) {
      // Build the complete endpoint url
      final String url = String.format("%s/%s", this.endpoint, secretName);

      // Create container JSONObject with "options", "version" and "data"
      final JSONObject containerJson = new JSONObject();
      containerJson.put("options", new ArrayList<>());
      containerJson.put("version", 0);

      // Add the secret map as payload to "data"
      containerJson.put("data", secretMap);

      try {
        // POST the object to vault
        postToVault(url, containerJson.toString(), this.token);
      } catch (Exception e) {
        // Any I/O, interruption or URI error from the POST surfaces as an unchecked
        // IllegalStateException. The response body is discarded, and its status is not inspected.
        throw new IllegalStateException(e.getMessage());
      }
    }

  public Optional<String> retrieveSecret(final String secretName) {
    final String url = String.format("%s/%s", this.endpoint, secretName);
    // Empty is returned only when this lookup yields null; otherwise the JSON it returns is passed
    // back whole as text.
    final JSONObject json = Rest.getWithHeader(url, "X-Vault-Token", this.token);
    if (null != json) {
      return Optional.of(json.toString());
    }
    return Optional.empty();
  }

  public static String postToVault(String url, String payload, String token) throws Exception {
    // A new HttpClient with default settings is built for each call.
    final HttpClient client = HttpClient.newBuilder().build();
    final HttpRequest request = HttpRequest.newBuilder()
        .POST(HttpRequest.BodyPublishers.ofString(payload))
        .header("X-Vault-Token", token)
        .uri(URI.create(url)).build();
    final HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers
        .ofString());
    return response.body();
  }
}
