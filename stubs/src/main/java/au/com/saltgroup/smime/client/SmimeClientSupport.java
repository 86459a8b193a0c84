/*
 * STAND-IN for the outside S/MIME client library's SmimeClientSupport, which no package registry
 * serves. Only the members that ManifestChecker calls: validateManifest checks, with BouncyCastle,
 * that the manifest is a CMS (PKCS#7) signature over exactly the given text and that it verifies.
 */
package au.com.saltgroup.smime.client;

import java.io.InputStream;
import java.io.StringWriter;
import java.security.cert.X509Certificate;
import java.util.Collection;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.util.Selector;

public class SmimeClientSupport {

    public enum ValidityResultType {
        VALID, INVALID
    }

    /**
     * Returns VALID when every signer of the manifest signs exactly the given text and verifies
     * with its certificate; otherwise INVALID, with the reason written to problem.
     */
    public ValidityResultType validateManifest(InputStream text, byte[] manifest, StringWriter problem) {
        try {
            CMSSignedData signedData = new CMSSignedData(new CMSProcessableByteArray(text.readAllBytes()), manifest);
            Collection<SignerInformation> signers = signedData.getSignerInfos().getSigners();
            if (signers.isEmpty()) {
                problem.write("manifest has no signer");
                return ValidityResultType.INVALID;
            }
            for (SignerInformation signer : signers) {
                @SuppressWarnings("unchecked")
                Collection<X509CertificateHolder> matches = signedData.getCertificates().getMatches((Selector) signer.getSID());
                if (matches.isEmpty()) {
                    problem.write("manifest carries no certificate of its signer");
                    return ValidityResultType.INVALID;
                }
                X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(matches.iterator().next());
                if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate))) {
                    problem.write("manifest signature does not match the text");
                    return ValidityResultType.INVALID;
                }
            }
            return ValidityResultType.VALID;
        } catch (Exception e) {
            problem.write("manifest signature does not verify: " + e.getMessage());
        }
        return ValidityResultType.INVALID;
    }
}
