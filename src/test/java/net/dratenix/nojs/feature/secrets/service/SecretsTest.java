/*
 * Tests that mail server credential updates store a username and password through the vault
 * service and put only the secret's name on the mailserver.credentials.renew queue. Before all
 * tests, a VaultServer stub starts on a free port with TOKEN, and an in-memory ActiveMQ broker
 * starts on a TCP connector. The test holds its own connection and consumer on that queue, shared
 * by all tests and closed in stop.
 */
package net.dratenix.nojs.feature.secrets.service;

import static net.dratenix.nojs.TestServer.freePort;
import static net.dratenix.nojs.TestServer.stub;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SecretsTest {

	private static final String TOKEN = "test-token";
	private static Process vault;
	private static String vaultEndpoint;
	private static BrokerService broker;
	private static ActiveMqConfig activeMq;
	private static Connection connection;
	private static MessageConsumer queue;

	@BeforeAll
	static void startVaultAndBroker() throws Exception {
		int port = freePort();
		vault = stub("VaultServer", port, TOKEN);
		vaultEndpoint = "http://localhost:" + port + "/v1/secret/data";
		broker = new BrokerService();
		// Without persistence or JMX, the broker keeps no data on disk and opens no management
		// port.
		broker.setPersistent(false);
		broker.setUseJmx(false);
		String url = broker.addConnector("tcp://localhost:0").getPublishableConnectString();
		broker.start();
		// The application's configuration for the same broker URL, with a user and password.
		activeMq = new ActiveMqConfig(url, "app", "app-password");
		connection = new ActiveMQConnectionFactory(url).createConnection();
		connection.start();
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		queue = session.createConsumer(session.createQueue("mailserver.credentials.renew"));
	}

	@AfterAll
	static void stop() throws Exception {
		connection.close();
		broker.stop();
		vault.destroy();
	}

	@Test
	void updatesStoreCredentialsInVaultAndAnnounceOnlyTheirNames() throws Exception {
		MailServerService service = MailServerService.of(new VaultConfig(vaultEndpoint, TOKEN), activeMq);
		service.updateCredentials("mailer-1", "password-1");
		service.updateCredentials("mailer-2", "password-2");

		VaultService vaultService = new VaultService(vaultEndpoint, TOKEN);
		Set<String> users = new HashSet<>();
		for (int i = 0; i < 2; i++) {
			// Waits up to 5 seconds per message; each text must parse as a UUID, so the queue
			// carries the generated secret name, not the credentials.
			String name = ((TextMessage) queue.receive(5000)).getText();
			UUID.fromString(name);
			JSONObject secret = new JSONObject(vaultService.retrieveSecret(name).orElseThrow()).getJSONObject("data");
			String user = secret.getString("username");
			// Each stored password must match its username, e.g. mailer-1 with password-1, so the
			// pairs are not mixed.
			assertEquals(user.replace("mailer", "password"), secret.getString("password"));
			users.add(user);
		}
		assertEquals(Set.of("mailer-1", "mailer-2"), users);
		// No third message may arrive within 500 ms.
		assertNull(queue.receive(500));
		// Only the test's own connection remains, so the service leaves no broker connection open.
		assertEquals(1, broker.getBroker().getClients().length); // the test's own
	}

	@Test
	void storedSecretsAreRetrievedWithTheTokenOnly() throws Exception {
		String name = UUID.randomUUID().toString();
		new VaultService(vaultEndpoint, TOKEN).storeSecret(name, Map.of("username", "u", "password", "p"));
		String stored = new VaultService(vaultEndpoint, TOKEN).retrieveSecret(name).orElseThrow();
		assertEquals(Map.of("username", "u", "password", "p"), new JSONObject(stored).getJSONObject("data").toMap());
		// An unknown name and a wrong token both give an empty Optional rather than an exception.
		assertTrue(new VaultService(vaultEndpoint, TOKEN).retrieveSecret("unknown").isEmpty());
		assertTrue(new VaultService(vaultEndpoint, "wrong-token").retrieveSecret(name).isEmpty());
		// postToVault returns the raw response body, which here names the path posted to.
		assertEquals("{\"data\": {\"path\": \"/v1/secret/data/" + name + "\"}}",
				VaultService.postToVault(vaultEndpoint + "/" + name, "{\"data\": {}}", TOKEN));
	}

	@Test
	void nothingIsAnnouncedWhenVaultIsUnreachable() throws Exception {
		// A port that nothing listens on makes the vault unreachable; the service must then send
		// nothing to the queue.
		MailServerService.of(new VaultConfig("http://localhost:" + freePort() + "/v1/secret/data", TOKEN), activeMq)
				.updateCredentials("mailer-3", "password-3");
		assertNull(queue.receive(1000));
	}
}
