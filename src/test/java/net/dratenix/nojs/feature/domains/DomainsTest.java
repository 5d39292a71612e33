/*
 * Tests the domain features. API calls add a domain and store subdomains, certificate validity,
 * SPF and DMARC records, and HTML pages list an account's domains and a domain's subdomains. post
 * sends a JSON body with Basic credentials, or with none when the nickname is null, and returns
 * only the status. rows reads the tables directly through the persistence manager, so the tests
 * check what was stored, not just the answers. Each test uses fresh accounts and a random domain,
 * so rows from other runs do not interfere.
 */
package net.dratenix.nojs.feature.domains;

import static net.dratenix.nojs.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dratenix.nojs.AppContext;
import net.dratenix.shape.data.api.IDto;

import org.junit.jupiter.api.Test;

class DomainsTest {

	/**
	 * A null nickname sends no Authorization header, which the refusal checks rely on.
	 */
	private static int post(String path, String nickname, String json) {
		HttpRequest.Builder request = nickname == null ? request(path) : api(path, nickname, PASSWORD);
		return send(request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)))
				.statusCode();
	}

	private static List<IDto> rows(String sql, String... params) {
		return AppContext.persistenceManager().select(sql, params);
	}

	@Test
	void apiCallsStoreTheirRecordsAndRefuseWithoutCredentials() {
		String nickname = newAccount();
		String domain = UUID.randomUUID() + ".example";
		String sub = "[{\"subdomain\": \"www." + domain + "\", \"ip\": \"192.0.2.7\"}]";
		String cert = "{\"host\": \"" + domain + "\", \"port\": \"443\", \"fingerprint\": \"AB:CD\", \"from\": \"2026-01-01\", "
				+ "\"to\": \"2027-01-01\", \"delta\": \"15\"}";
		// Every write endpoint must answer 401 without credentials.
		assertEquals(401, send(request("/domain/add/" + domain)).statusCode());
		for (String[] call : new String[][] { { "/domain/sub/" + domain, sub }, { "/domain/cert/validity", cert },
				{ "/domain/spf/" + domain, "{\"spf\": \"v=spf1 -all\"}" }, { "/domain/dmarc/" + domain, "{\"p\": \"none\"}" } })
			assertEquals(401, post(call[0], null, call[1]));
		// Confirms the refused calls stored no subdomain rows.
		assertTrue(rows("select id from dom_subdomain where domain=?", domain).isEmpty());

		assertEquals(200, send(api("/domain/add/" + domain, nickname, PASSWORD)).statusCode());
		assertEquals(200, post("/domain/sub/" + domain, nickname, sub));
		assertEquals(200, post("/domain/cert/validity", nickname, cert));
		// SPF is posted twice; only the second record may remain, as the spfrec check below
		// requires.
		post("/domain/spf/" + domain, nickname, "{\"spf\": \"v=spf1 -all\"}");
		post("/domain/spf/" + domain, nickname, "{\"spf\": \"v=spf1 mx -all\"}");
		// The first DMARC record has rua and the second does not; the stored row must be the
		// second one whole, with rua null, not a merge of both.
		post("/domain/dmarc/" + domain, nickname, "{\"v\": \"DMARC1\", \"p\": \"none\", \"rua\": \"mailto:a@" + domain + "\"}");
		assertEquals(200, post("/domain/dmarc/" + domain, nickname, "{\"v\": \"DMARC1\", \"p\": \"reject\", \"pct\": \"50\"}"));
		String stranger = newAccount(), own = UUID.randomUUID() + ".example";
		// A stranger is refused on someone else's domain but accepted below on a domain of their
		// own, so credentials alone are not enough; the caller must own the domain.
		assertEquals(401, post("/domain/sub/" + domain, stranger, "[{\"subdomain\": \"mx\", \"ip\": \"192.0.2.9\"}]"));
		assertEquals(401, post("/domain/spf/" + domain, stranger, "{\"spf\": \"v=spf1 +all\"}"));
		assertEquals(401, post("/domain/dmarc/" + domain, stranger, "{\"p\": \"none\"}"));
		send(api("/domain/add/" + own, stranger, PASSWORD));
		assertEquals(200, post("/domain/sub/" + own, stranger, sub));

		// The owner column holds the account id, "id-" plus the nickname.
		assertEquals(Map.of("domain", domain, "id_owner", "id-" + nickname),
				rows("select domain, id_owner from dom_domain where domain=?", domain).get(0));
		assertEquals(List.of(Map.of("subdomain", "www." + domain, "ip", "192.0.2.7")), rows("select subdomain, ip from dom_subdomain where domain=?", domain));
		// Validity fields are stored in columns prefixed d_; the posted port is not among the
		// checked columns.
		assertEquals(Map.of("fingerprint", "AB:CD", "d_from", "2026-01-01", "d_to", "2027-01-01", "d_delta", "15"),
				rows("select fingerprint, d_from, d_to, d_delta from dom_cert_validity where host=?", domain).get(0));
		// Looked up by id equal to the domain name; exactly one row, holding the last SPF text.
		assertEquals(List.of(Map.of("spfrec", "v=spf1 mx -all")), rows("select spfrec from dom_spf where id=?", domain));
		List<IDto> dmarc = rows("select v, p, pct, rua from dom_dmarc where id=?", domain);
		assertEquals(1, dmarc.size());
		assertEquals("reject", dmarc.get(0).get("p"));
		assertEquals("50", dmarc.get(0).get("pct"));
		assertNull(dmarc.get(0).get("rua"));
	}

	@Test
	void pagesShowTheAccountsDomainsAndTheirSubdomains() {
		String nickname = newAccount();
		String domain = UUID.randomUUID() + ".example";
		HttpClient web = browser(nickname);
		// Without a login, both the list and a domain page answer 404.
		assertEquals(404, send(browser(null), request("/r/domain/")).statusCode());
		assertEquals(404, send(browser(null), request("/r/domain/" + domain)).statusCode());

		String empty = send(web, request("/r/domain/")).body();
		// With no domains, the page shows the add form and the Feeds link in the navbar.
		assertTrue(empty.contains("<form id=\"domainadd\"") && empty.contains("<a href=\"/r/feeds\" class=\"navbar-link\">Feeds</a>"));
		assertEquals(200, send(web, request("/r/domain/add").header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("domain=" + domain))).statusCode());
		String list = send(web, request("/r/domain/")).body();
		assertTrue(list.contains("<a href=\"/r/domain/" + domain + "\" >" + domain + "</a>"));
		// Once a domain exists, the add form is no longer shown.
		assertFalse(list.contains("<form id=\"domainadd\""));
		assertFalse(send(browser(newAccount()), request("/r/domain/")).body().contains(domain));

		// The second subdomain holds markup and an IP that is not an address; its name must appear
		// escaped on the page.
		post("/domain/sub/" + domain, nickname, "[{\"subdomain\": \"mail." + domain + "\", \"ip\": \"192.0.2.25\"}, {\"subdomain\": \"<b>b</b>\", \"ip\": \"x\"}]");
		String page = send(web, request("/r/domain/" + domain)).body();
		// Each subdomain is a summary, with its IP in a paragraph on the next line.
		assertTrue(page.contains("<summary>mail." + domain + "</summary>\n<p>192.0.2.25</p>"));
		assertTrue(page.contains("<summary>&lt;b&gt;b&lt;/b&gt;</summary>") && !page.contains("<b>b</b>"));
		assertTrue(page.contains("<a href=\"/r/artifact\" class=\"navbar-link\">Artifacts</a>"));
		// Another account gets 404 for this domain, the same as an anonymous visitor.
		assertEquals(404, send(browser(newAccount()), request("/r/domain/" + domain)).statusCode());
		// Posting the same domain again returns a page that already lists the stored subdomain.
		assertTrue(send(web, request("/r/domain/add").header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("domain=" + domain))).body().contains("<summary>mail." + domain));
	}
}
