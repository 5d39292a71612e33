package net.dratenix.nojs.feature.activitypub.service;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

public class SignatureUtils {

    private SignatureUtils() {
    }

    /**
     * Signs the text with SHA256withRSA.
     *
     * @param storedKey the stored private key: Base64 of its PEM ("PRIVATE KEY", PKCS#8)
     * @return the signature as Base64 text
     */
    public static byte[] sign(byte[] storedKey, String text) {
        try {
            String pem = new String(Base64.getDecoder().decode(storedKey), StandardCharsets.US_ASCII);
            String body = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(Base64.getDecoder().decode(body));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(spec));
            signature.update(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encode(signature.sign());
        } catch (Exception e) {
            throw new IllegalStateException("Cannot sign: " + e.getMessage(), e);
        }
    }
}
