/*
 * Creates RSA keypairs and writes both keys as PEM text.
 */
package net.dratenix.nojs.feature.activitypub;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class RsaHelper {

    private RsaHelper() {
    }

    /**
     * A new 2048-bit RSA keypair in PEM: "PUBLIC KEY" (X.509) and "PRIVATE KEY" (PKCS#8).
     */
    public static RsaKeypair generateKeypair() throws NoSuchAlgorithmException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        // The public key goes first into the RsaKeypair, the private one second.
        return new RsaKeypair(pem("PUBLIC KEY", keyPair.getPublic().getEncoded()),
                pem("PRIVATE KEY", keyPair.getPrivate().getEncoded()));
    }

    private static String pem(String type, byte[] der) {
        // The MIME encoder breaks the Base64 into 64-character lines joined by "\n" with none
        // after the last, hence the newline added before the END line.
        String body = Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der);
        return "-----BEGIN " + type + "-----\n" + body + "\n-----END " + type + "-----\n";
    }
}
