/*
 * Exercises the ActivityPub endpoints over HTTP. initAndReadActorKey runs the admin init for a
 * user name under an account's credentials and parses the actor's published PEM key; each test
 * builds on it. Actor and WebFinger requests set the Host header to social.example, and the
 * expected URLs are built from that host rather than from the local address. The message test
 * starts a local inbox server, has the application post a note to it, and verifies the HTTP
 * signature with the key read from the actor.
 */
package net.dratenix.nojs.feature.activitypub;

import static net.dratenix.nojs.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dratenix.nojs.AppContext;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ActivityPubTest {

	private static final String SOCIAL = "social.example";

	/**
	 * Returns the RSA key decoded from the actor's publicKeyPem after asserting that init is
	 * refused without credentials and accepted with them, so a misbehaving init fails the test
	 * here.
	 */
	private static PublicKey initAndReadActorKey(String user, String nickname) throws Exception {
		assertEquals(401, send(request("/apub/admin/init/" + user)).statusCode());
		assertEquals(200, send(api("/apub/admin/init/" + user, nickname, PASSWORD)).statusCode());
		JSONObject actor = new JSONObject(send(request("/apub/" + user).header("Host", SOCIAL)).body());
		String pem = actor.getJSONObject("publicKey").getString("publicKeyPem");
		assertTrue(pem.startsWith("-----BEGIN PUBLIC KEY-----\n"));
		// Drops the BEGIN and END lines and decodes the rest with the MIME decoder, which ignores
		// the line breaks inside the PEM body.
		byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
	}

	@Test
	void initPublishesAnRsaKeyOnTheActor() throws Exception {
		RSAPublicKey key = (RSAPublicKey) initAndReadActorKey("user-" + UUID.randomUUID(), newAccount());
		// A 2048-bit modulus has its top bit set, so bitLength gives exactly 2048.
		assertEquals(2048, key.getModulus().bitLength());
	}

	@Test
	void webFingerLinksToTheActor() throws Exception {
		String user = "finger-" + UUID.randomUUID();
		initAndReadActorKey(user, newAccount());
		JSONObject jrd = new JSONObject(send(request("/.well-known/webfinger?resource=acct:" + user + "@" + SOCIAL)
				.header("Host", SOCIAL)).body());
		// Only the first link of the JRD is checked; its href must be the https actor URL under
		// the Host sent, not the local test address.
		String href = jrd.getJSONArray("links").getJSONObject(0).getString("href");
		assertEquals("https://" + SOCIAL + "/apub/" + user, href);
		// Only the path of the https href is requested, from the local server with the same Host,
		// and the actor's id must echo the href.
		JSONObject actor = new JSONObject(send(request(URI.create(href).getPath()).header("Host", SOCIAL)).body());
		assertEquals(href, actor.getString("id"));
	}

	@Test
	void messageIsPostedToTheRecipientSignedWithTheStoredKey() throws Exception {
		// demo_user is a fixed name, so content rows whose code matches %_demo_user, left by
		// earlier runs, are deleted so init runs fresh for this run's account.
		AppContext.persistenceManager().update("DELETE FROM joc_content WHERE code LIKE ?", "%_demo_user");
		String nickname = newAccount();
		PublicKey key = initAndReadActorKey("demo_user", nickname);
		// Once demo_user is initialized under nickname, another account is refused on the same
		// user.
		assertEquals(401, send(api("/apub/admin/init/demo_user", newAccount(), PASSWORD)).statusCode());
		CompletableFuture<Map<String, String>> received = new CompletableFuture<>();
		// Port 0 lets the OS choose; the recipient URL is built from the bound port.
		HttpServer inbox = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		inbox.createContext("/inbox", exchange -> {
			// String.valueOf turns a missing header into the text null, because Map.of rejects
			// null values; complete keeps only the first delivery.
			received.complete(Map.of("date", String.valueOf(exchange.getRequestHeaders().getFirst("Date")),
					"signature", String.valueOf(exchange.getRequestHeaders().getFirst("Signature")),
					"body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			exchange.sendResponseHeaders(202, -1);
			exchange.close();
		});
		inbox.start();
		try {
			String recipient = "http://localhost:" + inbox.getAddress().getPort() + "/inbox";
			String message = "Hello " + UUID.randomUUID();
			JSONObject item = new JSONObject().put("recipient", recipient).put("message", message);
			// An unauthenticated post and a post from another account are refused before the
			// owner's post is accepted, so the inbox should see one delivery.
			assertEquals(401, send(request("/apub/admin/message").header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString(item.toString()))).statusCode());
			assertEquals(401, send(api("/apub/admin/message", newAccount(), PASSWORD).header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString(item.toString()))).statusCode());
			assertEquals(200, send(api("/apub/admin/message", nickname, PASSWORD).header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString(item.toString()))).statusCode());

			// Delivery may come after the 200 answer, so the test waits up to 10 seconds for the
			// inbox.
			Map<String, String> post = received.get(10, TimeUnit.SECONDS);
			JSONObject note = new JSONObject(post.get("body"));
			assertEquals("Create", note.getString("type"));
			assertEquals(message, note.getJSONObject("object").getString("content"));
			assertTrue(note.getJSONObject("object").getString("id").startsWith("https://social.example/apub/"));
			// Parsing throws if the Date header is not RFC 1123, which fails the test.
			DateTimeFormatter.RFC_1123_DATE_TIME.parse(post.get("date"));
			// Requires keyId, headers and signature in this order and exactly the header list
			// (request-target) host date.
			Matcher signature = Pattern.compile("keyId=\"(.+)\",headers=\"\\(request-target\\) host date\",signature=\"(.+)\"")
					.matcher(post.get("signature"));
			assertTrue(signature.matches());
			assertEquals("https://social.example/apub/demo_user#main-key", signature.group(1));
			Signature verifier = Signature.getInstance("SHA256withRSA");
			verifier.initVerify(key);
			// Rebuilds the signing string from the lowercase method and path, the inbox's
			// host:port and the received date, joined by newlines; e.g. an inbox on port 41234
			// gives host: localhost:41234.
			verifier.update(("(request-target): post /inbox\nhost: " + URI.create(recipient).getAuthority() + "\ndate: " + post.get("date"))
					.getBytes(StandardCharsets.UTF_8));
			assertTrue(verifier.verify(Base64.getDecoder().decode(signature.group(2))));
		} finally {
			inbox.stop(0);
		}
	}
}
