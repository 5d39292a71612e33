package net.dratenix.nojs.feature.activitypub;

// Simple immutable class to represent an RSA keypair
public class RsaKeypair {
    // Public key in PEM format as a string
    private final String publicKey;

    // Private key in PEM format as a string
    private final String privateKey;

    // Constructor initializes the public and private keys
    public RsaKeypair(String publicKey, String privateKey) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    // Getter for the public key
    public String getPublicKey() {
        return publicKey;
    }

    // Getter for the public key after the newline replacement used for storage
    public String getPublicKeyNoNewlines() {
        // The regex matches each newline; the replacement "\\\n" yields a newline again
        return publicKey.replaceAll("\\n", "\\\n");
    }

    // Getter for the private key
    public String getPrivateKey() {
        return privateKey;
    }

    // Getter for the private key after the newline replacement used for storage
    public String getPrivateKeyNoNewlines() {
        // Same replacement as for the public key
        return privateKey.replaceAll("\\n", "\\\n");
    }

    // Override toString() for readable output, includes both keys (caution: do NOT print private key in logs)
    @Override
    public String toString() {
        return "RsaKeypair [publicKey=" + publicKey + ", privateKey=" + privateKey + "]";
    }
}
