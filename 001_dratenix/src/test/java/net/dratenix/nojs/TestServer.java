package net.dratenix.nojs;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import net.dratenix.nojs.rest.helper.Hashes;
import net.dratenix.shape.data.dto.Dto;

/**
 * The server of the tests, started once per run from Main with the test configuration.
 */
public final class TestServer {

	public static final String PASSWORD = "test-password";

	private static boolean started;

	private TestServer() {
	}

	public static synchronized String url(String path) {
		try {
			if (!started)
				Main.main(new String[0]);
			started = true;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return "http://localhost:" + AppContext.getAppConfiguration().getAsString("port") + path;
	}

	/** A new account; its id is "id-" and its nickname. */
	public static String newAccount() {
		String nickname = "user-" + UUID.randomUUID();
		Dto account = Dto.of("iam_account");
		account.put("id", "id-" + nickname);
		account.put("nickname", nickname);
		account.put("password", Hashes.sha256(PASSWORD.getBytes(StandardCharsets.UTF_8)));
		AppContext.persistenceManager().insert(account);
		return nickname;
	}

	public static HttpRequest.Builder request(String path) {
		return HttpRequest.newBuilder(URI.create(url(path)));
	}

	public static HttpRequest.Builder api(String path, String nickname, String password) {
		String credentials = Base64.getEncoder().encodeToString((nickname + ":" + password).getBytes(StandardCharsets.UTF_8));
		return request(path).header("Authorization", "Basic " + credentials);
	}

	/** A client with its own cookies, logged in at /r/login when a nickname is given. */
	public static HttpClient browser(String nickname) {
		HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		if (nickname != null)
			send(client, request("/r/login").header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString("nickname=" + nickname + "&password=" + PASSWORD)));
		return client;
	}

	public static HttpResponse<String> send(HttpClient client, HttpRequest.Builder request) {
		try {
			return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static HttpResponse<String> send(HttpRequest.Builder request) {
		return send(HttpClient.newHttpClient(), request);
	}
}
