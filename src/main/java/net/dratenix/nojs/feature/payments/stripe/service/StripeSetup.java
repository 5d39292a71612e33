/*
 * Loads Stripe keys, a static directory and a webhook secret from a JSON file in the user's home
 * directory into public fields, once per instance, from the constructor. When the file is absent,
 * the fields stay null; when it exists, all four keys must be present.
 */
package net.dratenix.nojs.feature.payments.stripe.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.stripe.Stripe;

import org.json.JSONObject;

public final class StripeSetup {

	/**
	 * Resolved once at class load; if HOME is unset, the path begins with the text null.
	 */
	private final static String CONFIG_PATH = System.getenv("HOME") + "/.stripe-server.json";

	public String secretApiKey;
	public String staticDir;
	public String publishableKey;
	public String webhookSecret;

	private void init() {
		try {

			loadConfigFile();
		} catch (Exception e) {
			// JSON parse errors, missing keys and I/O errors all surface as this unchecked
			// exception, which keeps only the message.
			throw new IllegalStateException("Cannot load setup:" + e.getMessage());
		}

	}

	public StripeSetup() {
		init();
	}

	private void loadConfigFile() throws Exception{
		File machineSetupFile = new File(CONFIG_PATH);
		// A missing file is not an error, and loading is skipped.
		if (machineSetupFile.exists()) {
			try (InputStream is = new FileInputStream(machineSetupFile)) {
				mapConfig(retrieveJsonConfig(is));
			}
		}
	}

	private void mapConfig(String configJson) throws Exception {
		JSONObject config = new JSONObject(configJson);
		this.secretApiKey = config.getString("secretApiKey");
		this.staticDir = config.getString("staticDir");
		this.publishableKey = config.getString("publishableKey");
		this.webhookSecret = config.getString("webhookSecret");
		// Optional: another address of Stripe's API, such as the stand-in stubs/StripeServer.java.
		if (config.has("apiBase"))
			Stripe.overrideApiBase(config.getString("apiBase"));
	}

	private String retrieveJsonConfig(InputStream is) throws IOException {
		return new String(is.readAllBytes(), StandardCharsets.UTF_8);
	}

	public static String getConfigPath() {
		return CONFIG_PATH;
	}

}
