/*
 * Tests feed handling. An OPML import stores feed resources, fetching stores their entries once,
 * and the /r/feeds page shows them fifteen at a time. feed writes a local RSS 2.0 file and returns
 * its file: URI, so fetching needs no network; titles carry an apostrophe and an escaped ampersand
 * so the page's escaping can be checked. The first test empties both feed tables, so its counts
 * cover only its own feeds.
 */
package net.dratenix.nojs.feature.feeds;

import static net.dratenix.nojs.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.db.BackendPersistenceManager;
import net.dratenix.nojs.utils.Resources;

import org.junit.jupiter.api.Test;

class FeedsTest {

	private static final BackendPersistenceManager pm = AppContext.persistenceManager();

	private static String feed(Path dir, String name, int entries) throws Exception {
		StringBuilder items = new StringBuilder();
		for (int i = 0; i < entries; i++)
			items.append("<item><title>" + name + "'s Q&amp;A " + i + "</title><link>https://news.example/" + name + "/" + i
					+ "</link>" + (i == 0 ? "" : "<description>About " + i + "</description>") + "</item>");
		Path file = dir.resolve(name + ".xml");
		Files.writeString(file, "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>" + name + "</title>"
				+ "<link>https://news.example/</link><description>d</description>" + items + "</channel></rss>");
		return file.toUri().toString();
	}

	private static int count(String sql) {
		// Reads column n of the first row as an integer, so the SQL must alias its count as n.
		return Integer.parseInt(pm.query(sql).get(0).get("n"));
	}

	@Test
	void opmlImportFetchAndPagesOfFifteen() throws Exception {
		// Both tables are emptied so the counts and title list below see only this test's two
		// feeds.
		pm.execute("DELETE FROM feed_entry");
		pm.execute("DELETE FROM feed_resource");
		Path dir = Files.createDirectories(Path.of("target", "test-feeds", UUID.randomUUID().toString()));
		// Beta sits inside a folder outline and has both text and title; the stored title must be
		// Beta, and the folder itself, which has no xmlUrl, must not be stored.
		String opml = "<?xml version=\"1.0\"?><opml version=\"2.0\"><head/><body>"
				+ "<outline text=\"Alpha's\" xmlUrl=\"" + feed(dir, "alpha", 22) + "\"/>"
				+ "<outline text=\"Folder\"><outline text=\"b\" title=\"Beta\" xmlUrl=\"" + feed(dir, "beta", 8) + "\"/></outline>"
				+ "</body></opml>";
		assertEquals(201, send(request("/feed/opml").POST(HttpRequest.BodyPublishers.ofString(opml))).statusCode());
		assertEquals(List.of("Alpha's", "Beta"), pm.query("select title from feed_resource order by title").stream()
				.map(row -> row.get("title")).toList());

		send(request("/feed/fetch"));
		// 22 plus 8 entries; the second fetch must add none, so entries are not duplicated.
		assertEquals(30, count("select count(*) as n from feed_entry"));
		send(request("/feed/fetch"));
		assertEquals(30, count("select count(*) as n from feed_entry"));

		String host = "feeds-" + UUID.randomUUID() + ".test";
		// A host without a configuration directory gets a notice instead of feeds; creating the
		// directory enables the page.
		assertTrue(send(request("/r/feeds/").header("Host", host)).body().contains("This host has no configuration."));
		Files.createDirectories(Resources.domainConfigDir(host).toPath());
		String first = send(request("/r/feeds/").header("Host", host)).body();
		String second = send(request("/r/feeds/?page=1").header("Host", host)).body();
		// 30 entries make two full pages of 15 links; the number of split parts minus one counts
		// the occurrences.
		assertEquals(15, first.split("href=\"https://news.example/").length - 1);
		assertEquals(15, second.split("href=\"https://news.example/").length - 1);
		// The escaped ampersand must stay escaped in the page and never appear raw.
		assertTrue(first.contains("'s Q&amp;A ") && !first.contains("Q&A"));
		// A negative page number still answers 200.
		assertEquals(200, send(request("/r/feeds/?page=-1").header("Host", host)).statusCode());
		// Page 0 links only to the next page, and page 1 only to the previous one.
		assertTrue(first.contains("href=\"/r/feeds?page=1\" title=\"next\"") && !first.contains("title=\"previous\""));
		assertTrue(second.contains("href=\"/r/feeds?page=0\" title=\"previous\"") && !second.contains("title=\"next\""));
	}

	@Test
	void printEntriesAnswersWhetherTheFeedHasEntries() throws Exception {
		Path dir = Files.createDirectories(Path.of("target", "test-feeds", UUID.randomUUID().toString()));
		// True only when the feed has entries; an empty feed and a missing file both give false
		// rather than an exception.
		assertTrue(RssParser.printEntries(feed(dir, "full", 2)));
		assertFalse(RssParser.printEntries(feed(dir, "empty", 0)));
		assertFalse(RssParser.printEntries(dir.resolve("missing.xml").toUri().toString()));
	}
}
