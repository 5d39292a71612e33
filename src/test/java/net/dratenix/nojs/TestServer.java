/*
 * Shared helpers for the test classes. url starts the application through Main on first use and
 * builds addresses on its configured port; every request helper goes through url, so the first
 * request of a run starts the server. newAccount inserts an account row directly with the hashed
 * PASSWORD. api sends that account as Basic credentials, and browser posts it as a form login into
 * a client with its own cookies. yatsMessage listens on the configured yats endpoint while an
 * action runs, and stub launches a Java source file under stubs/ as a child process, which tests
 * pair with a port from freePort.
 */
package net.dratenix.nojs;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import net.dratenix.nojs.rest.helper.Hashes;
import net.dratenix.shape.data.dto.Dto;

/**
 * The server of the tests, started once per run from Main with the test configuration.
 */
public final class TestServer {

	/**
	 * The one password of every account newAccount creates; api and browser send it as plain text,
	 * while the stored row holds its SHA-256 hash.
	 */
	public static final String PASSWORD = "test-password";

	/**
	 * Read and written only inside the synchronized url, so concurrent first calls start Main
	 * once; it is set only after Main.main returns without throwing.
	 */
	private static boolean started;

	private TestServer() {
	}

	public static synchronized String url(String path) {
		try {
			if (!started)
				Main.main(new String[0]);
			started = true;
		} catch (Exception e) {
			// A failed start becomes unchecked so callers, including static initializers such as
			// ArtifactsTest.HOST, need no throws clause; started stays false, so the next call
			// tries again.
			throw new IllegalStateException(e);
		}
		return "http://localhost:" + AppContext.getAppConfiguration().getAsString("port") + path;
	}

	/** A new account; its id is "id-" and its nickname. */
	public static String newAccount() {
		// A random UUID keeps nicknames, and so ids, unique across tests sharing one database.
		String nickname = "user-" + UUID.randomUUID();
		Dto account = Dto.of("iam_account");
		account.put("id", "id-" + nickname);
		account.put("nickname", nickname);
		// Stored as the SHA-256 of PASSWORD's UTF-8 bytes; the tests log in with the plain
		// PASSWORD.
		account.put("password", Hashes.sha256(PASSWORD.getBytes(StandardCharsets.UTF_8)));
		AppContext.persistenceManager().insert(account);
		return nickname;
	}

	public static HttpRequest.Builder request(String path) {
		return HttpRequest.newBuilder(URI.create(url(path)));
	}

	public static HttpRequest.Builder api(String path, String nickname, String password) {
		// Basic scheme: base64 of "nickname:password" in UTF-8, e.g. user-x with test-password
		// encodes "user-x:test-password".
		String credentials = Base64.getEncoder().encodeToString((nickname + ":" + password).getBytes(StandardCharsets.UTF_8));
		return request(path).header("Authorization", "Basic " + credentials);
	}

	/** A client with its own cookies, logged in at /r/login when a nickname is given. */
	public static HttpClient browser(String nickname) {
		// A fresh CookieManager per client keeps each simulated browser's session cookie apart, so
		// two browsers never share a login.
		HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		// The login answer is ignored, so a failed login only shows up later as refused pages;
		// nicknames from newAccount hold only letters, digits and hyphens, so the form body needs
		// no encoding.
		if (nickname != null)
			send(client, request("/r/login").header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString("nickname=" + nickname + "&password=" + PASSWORD)));
		return client;
	}

	public static HttpResponse<String> send(HttpClient client, HttpRequest.Builder request) {
		try {
			// Interruption and I/O errors become IllegalStateException so tests can call this
			// inline.
			return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static HttpResponse<String> send(HttpRequest.Builder request) {
		// A new client per call has no cookie handler, so these requests carry no session.
		return send(HttpClient.newHttpClient(), request);
	}

	/**
	 * Runs the action with a yats log server on the configured endpoint until it receives a
	 * message that contains the awaited text; that message as "name: text", null after 5 s.
	 */
	public static String yatsMessage(Runnable action, String awaited) throws Exception {
		// Filled by the listening server's handler thread and drained by the test thread.
		LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
		URI endpoint = URI.create(AppContext.getAppConfiguration().getAsString("yats.endpoint"));
		// Binds to the host and port of yats.endpoint, so the application's messages to that
		// endpoint arrive here; binding fails if that port is already held.
		HttpServer yats = HttpServer.create(new InetSocketAddress(endpoint.getHost(), endpoint.getPort()), 0);
		yats.createContext("/metric", exchange -> {
			// Each POST to /metric is a JSON object whose value field is base64; it is queued as
			// the name, a colon and the decoded text.
			JSONObject message = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			received.add(message.getString("name") + ": "
					+ new String(Base64.getDecoder().decode(message.getString("value")), StandardCharsets.UTF_8));
			// A length of -1 sends no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		yats.start();
		try {
			action.run();
			// Each poll restarts the 5-second wait, so unrelated messages prolong the overall
			// wait; 5 seconds of silence ends the loop with null.
			for (String message = received.poll(5, TimeUnit.SECONDS); message != null; message = received.poll(5, TimeUnit.SECONDS))
				if (message.contains(awaited))
					return message;
			return null;
		} finally {
			// Stopping with delay 0 releases the port at once so the next call can bind it again.
			yats.stop(0);
		}
	}

	public static int freePort() throws IOException {
		// Port 0 makes the OS pick a free port; the socket is closed before returning so the
		// caller's process can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Starts stubs/<stub>.java with the arguments and waits for its first line. */
	public static Process stub(String stub, Object... args) throws IOException {
		// Reuses the running JVM's java executable, falling back to java on the PATH, and runs the
		// stub as a single source file.
		ProcessBuilder builder = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"), "stubs/" + stub + ".java");
		for (Object arg : args)
			builder.command().add(String.valueOf(arg));
		// Stderr is merged into stdout so the readLine below sees output from either stream.
		Process process = builder.redirectErrorStream(true).start();
		// Blocks until the stub prints its first line, which serves as its ready signal; the
		// reader is left open and later output is not read.
		new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		return process;
	}
}
