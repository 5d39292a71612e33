package net.dratenix.nojs.feature.secrets.service;

/**
 * Where Vault's KV API answers, and the token it takes.
 */
public class VaultConfig {

    private final String endpoint;
    private final String token;

    public VaultConfig(String endpoint, String token) {
        this.endpoint = endpoint;
        this.token = token;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getToken() {
        return token;
    }
}
