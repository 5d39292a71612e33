/*
 * Immutable holder of the broker's connection settings, set once through the constructor and read
 * through the getters; nothing here opens a connection or checks the values.
 */
package net.dratenix.nojs.feature.secrets.service;

/**
 * The ActiveMQ broker's URL and credentials.
 */
public class ActiveMqConfig {

    private final String url;
    private final String username;
    private final String password;

    public ActiveMqConfig(String url, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;
    }

    public String getUrl() {
        return url;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
