package au.gov.quavenor.ec.signing.util;

import java.util.Base64;

/**
 * Base64 text to and from bytes. MIME decoding accepts the line breaks that PEM-style text carries.
 */
public class Base64Utils {

    public byte[] base64Decode(String text) {
        return Base64.getMimeDecoder().decode(text);
    }

    public String base64Encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
