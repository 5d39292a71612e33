/*
 * Tests the payment endpoints and the checkout service against a StripeServer stub process. Before
 * all tests, the stub starts on a free port, and a config file at StripeSetup's path is written
 * with test keys and an apiBase pointing at that port. After all tests, the stub process is
 * destroyed. Browser clients check that session creation needs a login, and yatsMessage checks
 * that the checkout page sends a telemetry message.
 */
package net.dratenix.nojs.feature.payments.stripe;

import static net.dratenix.nojs.TestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import com.stripe.model.checkout.Session;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import net.dratenix.nojs.feature.payments.stripe.service.CheckoutService;
import net.dratenix.nojs.feature.payments.stripe.service.StripeSetup;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MerchantTest {

	private static Process stripe;

	/** The Stripe stand-in on a free port, and the Stripe config file of the tests' HOME pointing at it. */
	@BeforeAll
	static void startStripeStandIn() throws Exception {
		int port = freePort();
		stripe = stub("StripeServer", port);
		// The config's parent directory is created first because writeString does not create
		// directories.
		Files.createDirectories(Path.of(StripeSetup.getConfigPath()).getParent());
		Files.writeString(Path.of(StripeSetup.getConfigPath()), new JSONObject().put("secretApiKey", "sk_test_secret")
				.put("publishableKey", "pk_test_public").put("staticDir", "static").put("webhookSecret", "whsec_test")
				.put("apiBase", "http://localhost:" + port).toString());
	}

	@AfterAll
	static void stopStripeStandIn() {
		stripe.destroy();
	}

	/**
	 * Reads session-key from the JSON answer of create-session.
	 */
	private static String sessionKey(HttpClient client) {
		return new JSONObject(send(client, request("/merchant/create-session")).body()).getString("session-key");
	}

	@Test
	void createSessionAnswersANewSessionOnlyWhenLoggedIn() {
		// Without a login, the key is empty rather than an error.
		assertEquals("", sessionKey(browser(null)));
		HttpClient web = browser(newAccount());
		// Two calls in one login give two different keys, both starting with cs_.
		String first = sessionKey(web), second = sessionKey(web);
		assertTrue(first.startsWith("cs_"));
		assertNotEquals(first, second);
	}

	@Test
	void stripeKeyIsThePublishableOne() {
		assertEquals("pk_test_public", new JSONObject(send(request("/merchant/stripe-key")).body()).getString("stripe-key"));
	}

	@Test
	void checkoutPageLoadsStripeUnderItsPolicyAndIsCounted() throws Exception {
		AtomicReference<HttpResponse<String>> page = new AtomicReference<>();
		// The page request runs inside yatsMessage, which must receive a message containing
		// app:telemetry: checkout.
		assertNotNull(yatsMessage(() -> page.set(send(request("/merchant/checkout"))), "app:telemetry: checkout"));
		assertEquals(200, page.get().statusCode());
		// The policy must begin by allowing scripts only from self and js.stripe.com.
		assertTrue(page.get().headers().firstValue("Content-Security-Policy").orElse("")
				.startsWith("default-src 'self'; script-src 'self' js.stripe.com ;"));
		assertTrue(page.get().body().contains("<script src=\"https://js.stripe.com/v3/\"></script>"));
	}

	@Test
	void sessionsChargeTheLineItemTheCodeBuilt() throws Exception {
		// Called directly rather than over HTTP; the one-product session must total the 1999
		// passed in.
		Session fixed = CheckoutService.INSTANCE.createStripeSession("id-account");
		assertEquals(200L, fixed.getAmountTotal());
		assertEquals(1999L, CheckoutService.INSTANCE.createStripeSessionWithOneProduct("Book", 1999).getAmountTotal());
	}
}
