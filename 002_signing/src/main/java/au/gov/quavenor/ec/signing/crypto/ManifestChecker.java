/*
 * Checks each signable item by base64-decoding its manifest and asking the S/MIME client support
 * to validate the UTF-8 bytes of the item's text against it. Items are checked in the collection's
 * iteration order, and the first mismatch ends the loop with a ManifestValidationException, so
 * later items go unchecked. Both helper fields are created once per checker and reused for every
 * item.
 */
package au.gov.quavenor.ec.signing.crypto;

import au.com.saltgroup.smime.client.SmimeClientSupport;
import au.gov.quavenor.ec.signing.dto.SignableItem;
import au.gov.quavenor.ec.signing.util.Base64Utils;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Iterator;

public class ManifestChecker {

    private final Base64Utils base64Utils = new Base64Utils();

    private final SmimeClientSupport smimeClientSupport = new SmimeClientSupport();

    public void checkSignableItems(Collection<SignableItem> signableItems) throws ManifestValidationException {

        for (final SignableItem signableItem : signableItems) {

            final String textToSign = signableItem.getTextToSign();

            System.out.println("textToSign: " + textToSign);

            final String manifest = signableItem.getManifest();

            final byte[] manifestBytes = base64Utils.base64Decode(manifest);

            final StringWriter validityProblemMessage = new StringWriter();

            // The StringWriter collects any explanation the validator writes, so it can go into
            // the exception message below.
            final SmimeClientSupport.ValidityResultType result =
                    smimeClientSupport.validateManifest(new ByteArrayInputStream(textToSign.getBytes(StandardCharsets.UTF_8)), manifestBytes,
                            validityProblemMessage);

            // Any result other than VALID counts as a mismatch.
            if (SmimeClientSupport.ValidityResultType.VALID == result) {
                // all good
            } else {

                final String errorType = result.toString();
                final String problemMessage = validityProblemMessage.toString();

                System.out.println("Signable text and manifest do not correlate");
                System.out.println("Error type: " + errorType);
                System.out.println("Problem message: " + problemMessage);

                // The message reads "<result type>: <problem message>", so an empty problem
                // message still leaves the type and colon.
                throw new ManifestValidationException(errorType + ": " + problemMessage);
            }
        }
    }
}
