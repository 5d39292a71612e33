/*
 * Tests artifact upload, listing, download, viewing and deletion, both through the browser pages
 * under /r/artifact and through the Basic-authenticated API under /artifact. It also covers the
 * permission and policy managers and debug logging to yats. upload wraps a file in a hand-built
 * multipart body on any request builder, so one helper serves both paths, and apiList reads the
 * API list for a domain. Artifacts are addressed by the SHA-256 of their content, which hash
 * computes the same way. HOST is the test server's authority, the domain that uploads without a
 * domain parameter or Host override fall under.
 */
package net.dratenix.nojs.feature.artifacts;

import static net.dratenix.nojs.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.auth.ArtifactPermissionsManager;
import net.dratenix.nojs.auth.ArtifactsPolicyManager;
import net.dratenix.nojs.feature.artifacts.service.LogService;
import net.dratenix.nojs.rest.helper.Hashes;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ArtifactsTest {

	/**
	 * Initializing this constant calls url, which starts the server if no earlier test has.
	 */
	private static final String HOST = URI.create(url("/")).getAuthority();

	private static HttpRequest.Builder upload(HttpRequest.Builder request, String fileName, String content) throws Exception {
		// Lists sort by publication time, newest first; a 5 ms pause gives each upload a distinct
		// time so the order assertions hold.
		Thread.sleep(5); // distinct pubdates
		String boundary = UUID.randomUUID().toString();
		// One form part named uploadedFile, with CRLF line ends and a closing boundary ending in
		// --; the file name goes in unescaped, so names with markup or quotes reach the server as
		// written.
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"uploadedFile\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n" + content + "\r\n--" + boundary + "--\r\n";
		return request.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofString(body));
	}

	private static String hash(String content) {
		return Hashes.sha256(content.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Returns the results array of the API list for the account and domain.
	 */
	private static JSONArray apiList(String nickname, String domain) {
		return new JSONObject(send(api("/artifact/list?domain=" + domain, nickname, PASSWORD)).body()).getJSONArray("results");
	}

	@Test
	void webUploadListsDownloadsAndViewsOnlyTheHostsFiles() throws Exception {
		String nickname = newAccount();
		HttpClient web = browser(nickname);
		String first = "first " + UUID.randomUUID(), second = "second " + UUID.randomUUID();
		// Only the first answer is checked; the other uploads set up what the list must show or
		// hide.
		assertEquals("File Uploaded.", send(web, upload(request("/r/artifact/admin/upload"), "a.txt", first)).body());
		send(web, upload(request("/r/artifact/admin/upload?mountpoint=docs/"), "b.txt", second));
		// Sent under another Host, so it belongs to other.test and must not appear in this host's
		// list.
		send(web, upload(request("/r/artifact/admin/upload").header("Host", "other.test"), "c.txt", "other host"));
		// Uploaded by a second account, so it must stay hidden from the first.
		send(browser(newAccount()), upload(request("/r/artifact/admin/upload"), "d.txt", "other account"));
		send(web, upload(request("/r/artifact/admin/upload"), "<b>e</b>.txt", "markup"));

		String list = send(web, request("/r/artifact/list")).body();
		// The newer docs/b.txt must come before a.txt; the mountpoint prefixes the shown name, and
		// the link uses the content hash.
		assertTrue(list.indexOf("<a href=\"/r/artifact/id/" + hash(second) + "\">docs/b.txt</a>")
				< list.indexOf("<a href=\"/r/artifact/id/" + hash(first) + "\">a.txt</a>"));
		assertFalse(list.contains("c.txt") || list.contains("d.txt"));
		// The index links by name path rather than by hash.
		String index = send(web, request("/r/artifact/")).body();
		assertTrue(index.contains("<a href=\"/r/artifact/docs/b.txt\">docs/b.txt</a>"));
		// The markup file name must appear escaped in both pages and never raw.
		assertTrue(list.contains(">&lt;b&gt;e&lt;/b&gt;.txt</a>") && index.contains("\">&lt;b&gt;e&lt;/b&gt;.txt</a>"));
		assertFalse(list.contains("<b>e</b>") || index.contains("<b>e</b>"));

		HttpResponse<String> download = send(web, request("/r/artifact/download/" + hash(first)));
		assertEquals(first, download.body());
		// Download sends an attachment disposition with the original name, while the id view below
		// serves the content as text/plain.
		assertEquals("attachment; filename=\"a.txt\"", download.headers().firstValue("Content-Disposition").orElse(""));
		HttpResponse<String> view = send(web, request("/r/artifact/id/" + hash(second)));
		assertEquals(second, view.body());
		assertTrue(view.headers().firstValue("Content-Type").orElse("").startsWith("text/plain"));
		// An unknown hash gets a File Not Available page rather than content.
		assertTrue(send(web, request("/r/artifact/id/" + hash("unknown"))).body().contains("File Not Available"));
		HttpClient other = browser(newAccount());
		// A different logged-in account is refused both download and view of the first account's
		// file.
		for (String path : new String[] { "/r/artifact/download/", "/r/artifact/id/" })
			assertTrue(send(other, request(path + hash(first))).body().contains("Resource Not Authorized for Current Role"));
	}

	@Test
	void apiUploadListsByDomainNewestFirstAndDeletes() throws Exception {
		String nickname = newAccount();
		String content = "new " + UUID.randomUUID();
		// The apostrophe in the name must survive storage, as the list assertion below checks.
		send(upload(api("/artifact/upload?domain=api.test", nickname, PASSWORD), "today's.txt", "old"));
		send(upload(api("/artifact/upload?domain=api.test&mountpoint=m/", nickname, PASSWORD), "new.txt", content));
		// Same content as new.txt but no domain, so it falls under HOST and shares the stored
		// file.
		send(upload(api("/artifact/upload", nickname, PASSWORD), "here.txt", content));

		JSONArray results = apiList(nickname, "api.test");
		// Only the two api.test uploads are listed, newest first, so m/new.txt precedes
		// today's.txt.
		assertEquals(2, results.length());
		assertEquals("m/new.txt", results.getJSONObject(0).getString("filename"));
		assertEquals("today's.txt", results.getJSONObject(1).getString("filename"));
		assertEquals(1, apiList(nickname, HOST).length());

		String id = results.getJSONObject(0).getString("id");
		// Another account's delete is refused with 400 and leaves the list unchanged.
		assertEquals(400, send(api("/artifact/delete/" + id, newAccount(), PASSWORD)).statusCode());
		assertEquals(2, apiList(nickname, "api.test").length());
		// Stored files sit under uploadDir/artifact, named by content hash, so artifacts with
		// equal content share one file.
		Path file = Path.of(AppContext.getAppConfiguration().getAsString("uploadDir"), "artifact", hash(content));
		assertEquals(200, send(api("/artifact/delete/" + id, nickname, PASSWORD)).statusCode());
		assertEquals("today's.txt", apiList(nickname, "api.test").getJSONObject(0).getString("filename"));
		assertEquals(1, apiList(nickname, "api.test").length());
		// The file stays while here.txt still refers to it; deleting that last reference below
		// removes it.
		assertTrue(Files.exists(file)); // here.txt has the same content
		send(api("/artifact/delete/" + apiList(nickname, HOST).getJSONObject(0).getString("id"), nickname, PASSWORD));
		assertFalse(Files.exists(file));
		// Deleting the same id again gives 400 with File Not Found.
		HttpResponse<String> unknown = send(api("/artifact/delete/" + id, nickname, PASSWORD));
		assertEquals(400, unknown.statusCode());
		assertTrue(unknown.body().contains("File Not Found"));

		// A directory at the file's path makes writing fail; the upload must then not answer 200
		// and must leave no list entry, and the directory is deleted afterwards.
		Files.createDirectories(file); // the file cannot be written
		assertNotEquals(200, send(upload(api("/artifact/upload", nickname, PASSWORD), "lost.txt", content)).statusCode());
		assertEquals(0, apiList(nickname, HOST).length());
		Files.delete(file);
	}

	@Test
	void viewByNameNeedsAPermission() throws Exception {
		String nickname = newAccount();
		HttpClient web = browser(nickname);
		// The random part keeps the name unique across runs; the apostrophe must pass through name
		// lookup.
		String name = "perm's-" + UUID.randomUUID() + ".txt";
		send(web, upload(request("/r/artifact/admin/upload"), name, "granted content"));

		// Viewing by name is refused until a permission exists, even for the uploader.
		assertTrue(send(web, request("/r/artifact/" + name)).body().contains("Resource Not Authorized for Current Role"));
		String id = apiList(nickname, HOST).getJSONObject(0).getString("id");
		// Grants "r" on the artifact to the account id, which is "id-" plus the nickname as
		// newAccount builds it.
		ArtifactPermissionsManager.instance().addPermission(id, "id-" + nickname, "r");
		assertTrue(ArtifactPermissionsManager.instance().canReadArtifact(id, "id-" + nickname));
		assertEquals("granted content", send(web, request("/r/artifact/" + name)).body());
		// A second account without the permission is still refused.
		assertTrue(send(browser(newAccount()), request("/r/artifact/" + name)).body().contains("Not Authorized"));
	}

	@Test
	void apiDownloadServesAFileOfTheUploadFolder() throws Exception {
		String name = UUID.randomUUID() + ".gz";
		// Written straight into uploadDir rather than uploaded, then fetched without credentials;
		// the .gz name must yield application/gzip.
		Files.writeString(Path.of(AppContext.getAppConfiguration().getAsString("uploadDir"), name), "gz bytes");
		HttpResponse<String> response = send(request("/artifact/download/" + name));
		assertEquals("gz bytes", response.body());
		assertEquals("application/gzip", response.headers().firstValue("Content-Type").orElse(""));
	}

	@Test
	void policyGrantsOnlyItsRole() {
		String resource = UUID.randomUUID().toString();
		// Grants the resource to role-a only; the check must fail for another role and for an
		// unknown resource.
		ArtifactsPolicyManager.instance().addPolicy(resource, "role-a", "test policy", "r");
		assertTrue(ArtifactsPolicyManager.instance().canGetResourceWithPolicy(resource, "role-a"));
		assertFalse(ArtifactsPolicyManager.instance().canGetResourceWithPolicy(resource, "role-b"));
		assertFalse(ArtifactsPolicyManager.instance().canGetResourceWithPolicy("unknown", "role-a"));
	}

	@Test
	void debugMessagesReachTheYatsServer() throws Exception {
		String message = "debug " + UUID.randomUUID();
		// The received message, in yatsMessage's "name: text" form, must equal app:debug: followed
		// by the logged text.
		assertEquals("app:debug: " + message, yatsMessage(() -> LogService.instance().debug(message), message));
	}
}
