package ads.core;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Hashes {
    private static final int BASE64_URL_SAFE = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    /**
     * Computes hash of data and encodes it into base64 representation.
     *
     * @param dataToHash data to be hashed.
     * @return base64 encoded string, with URL_SAFE setting
     */
    public static String sha256Base64(String dataToHash) {
        byte[] digest = null;
        try {
            MessageDigest digestFunction = MessageDigest.getInstance("SHA-256");
            // Uses the platform default charset. A null input throws rather than returning null.
            byte[] bytes = dataToHash.getBytes();
            digestFunction.update(bytes);
            digest = digestFunction.digest();
        } catch (NoSuchAlgorithmException | IllegalArgumentException e) {
        }

        if (digest == null) {
            return null;
        }

        // The result is URL-safe, unpadded and on one line, so the 32-byte digest gives 43
        // characters.
        return Base64.encodeToString(digest, BASE64_URL_SAFE);
    }
}
