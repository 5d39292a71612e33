/*
 * Rotates mail server credentials in two steps: updateCredentials stores the username and password
 * in Vault under a freshly generated random secret name, then puts only that name on the
 * mailserver.credentials.renew ActiveMQ queue for a consumer to look up. The Vault client is built
 * once in the constructor from the Vault settings. Every send opens and closes its own JMS
 * connection from the ActiveMQ settings. Instances come only from the of factory, which rejects
 * null configs.
 */
package net.dratenix.nojs.feature.secrets.service;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.log4j.Logger;

public class MailServerService {

    private static final String QUEUE_NAME = "mailserver.credentials.renew";
    private static Logger log = Logger.getLogger("MailserverService");
    private VaultService vaultService;
    private final VaultConfig vaultConfig;
    private final ActiveMqConfig activeMqConfig;

    public static MailServerService of(VaultConfig vaultConfig,
        ActiveMqConfig activeMqConfig) {
        return new MailServerService(vaultConfig, activeMqConfig);
    }

    private MailServerService(VaultConfig vaultConfig,
        ActiveMqConfig activeMqConfig) {

        // Fails fast with NullPointerException before any client is built.
        Objects.requireNonNull(vaultConfig);
        Objects.requireNonNull(activeMqConfig);

        this.vaultConfig = vaultConfig;
        this.activeMqConfig = activeMqConfig;

        // The endpoint and token are read once here, so later changes to the VaultConfig do not
        // reach the stored VaultService.
        this.initVault();
    }

    private void initVault() {
        this.vaultService = new VaultService(this.vaultConfig.getEndpoint(), this.vaultConfig.getToken());
    }

    private void storeCredentialsInVault(final String secretName,
                                         final String username,
                                         final String password) {
        // The map becomes the data object of the stored secret, under the keys username and
        // password.
        final HashMap<String, String> map = new HashMap<>();
        map.put("username", username);
        map.put("password", password);
        this.vaultService.storeSecret(secretName, map);
    }

    public void updateCredentials(final String username,
                                  final String password) {

        // A new UUID per call means each update writes a distinct secret, and this name is the
        // only value that travels over the queue.
        final String generatedSecretName = UUID.randomUUID().toString();
        // The store runs first, so a failed Vault write throws before any message is sent. A
        // failure in either step is only logged at debug level, and the method returns normally.
        try {
            this.storeCredentialsInVault(generatedSecretName, username, password);
            this.sendJmsMessage(generatedSecretName);
        } catch (Exception e) {
            log.debug(e.getMessage());
        }
    }

    private void sendJmsMessage(final String generatedSecretName) {
        Connection connection = null;
        try {

            // Create connection factory
            final ActiveMQConnectionFactory connectionFactory =
                new ActiveMQConnectionFactory(this.activeMqConfig.getUsername(),
                    this.activeMqConfig.getPassword(),
                    this.activeMqConfig.getUrl());
            // Limits which packages ActiveMQ will deserialize from object messages; the text
            // message sent here does not depend on it.
            connectionFactory.setTrustedPackages(Arrays.asList("net.dratenix.nojs"));

            // Create the connection
            connection = connectionFactory.createConnection();
            connection.start();

            // Create the session
            final Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);

            // Create the message destination
            final Queue destination = session.createQueue(QUEUE_NAME);

            // Create a producer
            final MessageProducer producer = session.createProducer(destination);

            // Create a message
            final TextMessage message = session.createTextMessage();
            // The body is only the secret name, never the credentials.
            message.setText(generatedSecretName);

            // Publish the message
            producer.send(message);
        } catch (Exception e) {
            log.debug(e.getMessage());
            // Rethrows as an unchecked exception so the caller sees the failure; only the message
            // text is carried over.
            throw new IllegalStateException(e.getMessage());
        } finally {
            // Closing the connection closes its session and producer too.
            if (null != connection) {
                try {
                    connection.close();
                } catch (JMSException e) {
                    // A close failure is logged rather than thrown, so it does not replace an
                    // exception already raised in the try block.
                    log.debug(e.getMessage());
                }
            }
        }
    }
}
