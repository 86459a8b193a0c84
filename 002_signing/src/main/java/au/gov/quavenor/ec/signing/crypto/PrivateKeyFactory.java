package au.gov.quavenor.ec.signing.crypto;

import au.gov.quavenor.ec.signing.dto.TransferConstants;
import au.gov.quavenor.ec.signing.util.ASN1Parser;
import au.gov.quavenor.ec.signing.util.ASN1ParserException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

/**
 * Picks a private key and its certificate chain out of a loaded keystore, either by a given alias
 * or by the signing certificate that expires last.
 */
public class PrivateKeyFactory {

    /**
     * Method called to obtain the PrivateKeyAndCertChain instance for the indicated certificate
     * selection and alias (as appropriate).
     *
     * @param certificateSelection the method of certificate selection.
     * @param keystore the keystore to search.
     * @param alias the alias of the certificate to sign against.
     * @param password the password of the private key.
     * @return a PrivateKeyAndCertChain object with the certificate chain and key.
     * @throws EmptyKeyStoreException
     *             if the derived keystore is empty.
     * @throws UnableToLoadKeyStoreException
     *             if the keystore cannot be loaded.
     * @throws NoValidCertificateFoundException
     *             if no valid certs could be found.
     */
    public PrivateKeyAndCertChain getPrivateKey(
            final String certificateSelection,
            final KeyStore keystore,
            final String alias,
            final String password) throws EmptyKeyStoreException, UnableToExtractPrivateKeyException,
            UnableToLoadKeyStoreException, NoValidCertificateFoundException {

        // Null or unknown selection values reach the unchecked UnsupportedOperationException.
        if (TransferConstants.CERTIFICATE_SELECTION_VALUE_BY_ALIAS.equals(certificateSelection)) {
            return findByAlias(keystore, password, alias);
        }

        if (TransferConstants.CERTIFICATE_SELECTION_VALUE_LATEST_EXPIRY
                .equals(certificateSelection)) {
            return findCertWithLatestExpiry(keystore, password);
        }

        throw new UnsupportedOperationException("Certificate selection of type: "
                + certificateSelection + " not supported");
    }

    private PrivateKeyAndCertChain findByAlias(
            final KeyStore keystore,
            final String password,
            final String alias) throws UnableToLoadKeyStoreException, UnableToExtractPrivateKeyException {

        final PrivateKeyAndCertChain result = new PrivateKeyAndCertChain();

        try {
            // A null password is passed to the keystore as an empty one.
            final char[] passwd = password != null ? password.toCharArray() : "".toCharArray();
            // KeyStore.getKey returns null for an unknown alias, so instead of throwing, the
            // result can carry a null key and, from getCertificateChain, a null chain.
            final PrivateKey pk = (PrivateKey) keystore.getKey(alias, passwd);
            result.setPrivateKey(pk);
            final Certificate[] certChain = keystore.getCertificateChain(alias);
            result.setCertificationChain(certChain);
            return result;
        } catch (UnrecoverableKeyException e) {
            throw new UnableToExtractPrivateKeyException(e);
        } catch (KeyStoreException e) {
            throw new UnableToLoadKeyStoreException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new UnableToExtractPrivateKeyException(e);
        }
    }

    /**
     * Only certificates whose key usage includes digital signature are candidates, and among those
     * the latest notAfter wins. Unlike findByAlias, this needs a non-null password and also
     * records the keystore's provider.
     */
    protected PrivateKeyAndCertChain findCertWithLatestExpiry(
            final KeyStore keyStore,
            final String password) throws EmptyKeyStoreException,
            UnableToExtractPrivateKeyException, UnableToLoadKeyStoreException, NoValidCertificateFoundException {

        try {
            final Enumeration<String> aliases = keyStore.aliases();

            String validAlias = null;

            Date lastCertValidDate = null;

            final ASN1Parser parser = new ASN1Parser();

            while (aliases.hasMoreElements()) {

                String alias = aliases.nextElement();

                Certificate publicCertificate = keyStore.getCertificate(alias);

                // Re-encoding and parsing through the X.509 factory yields an X509Certificate
                // whatever certificate class the keystore's provider returns.
                InputStream publicCertificateIs = new ByteArrayInputStream(publicCertificate.getEncoded());

                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                final X509Certificate cert = (X509Certificate) cf.generateCertificate(publicCertificateIs);

                final String usage = parser.getKeyUsage(cert.getExtensionValue("2.5.29.15"));

                // The match is case-sensitive, so the parser's text must contain this exact
                // lowercase word.
                if (usage.contains("digitalsignature")) {
                    Date validTo = cert.getNotAfter();

                    // The null check covers the first candidate. Only a strictly later expiry
                    // replaces the choice, so on equal notAfter values the alias enumerated first
                    // stays. For example, x then y with the same expiry keeps x.
                    if (validAlias == null || validTo.after(lastCertValidDate)) {
                        validAlias = alias;
                        lastCertValidDate = validTo;
                    }
                }
            }

            // Reached for an empty keystore as well as for one with no signing-capable
            // certificate.
            if (validAlias == null) {
                throw new NoValidCertificateFoundException();
            }

            final PrivateKeyAndCertChain result = new PrivateKeyAndCertChain();

            PrivateKey privateKey = (PrivateKey) keyStore.getKey(validAlias, password.toCharArray());

            result.setPrivateKey(privateKey);
            result.setCertificationChain(keyStore.getCertificateChain(validAlias));
            result.setProvider(keyStore.getProvider());

            return result;

        } catch (KeyStoreException kse) {
            throw new UnableToLoadKeyStoreException(kse);
        } catch (CertificateEncodingException cee) {
            throw new UnableToLoadKeyStoreException(cee);
        } catch (CertificateException ce) {
            throw new UnableToLoadKeyStoreException(ce);
        } catch (ASN1ParserException asnpe) {
            throw new UnableToLoadKeyStoreException(asnpe);
        } catch (NoSuchAlgorithmException nsae) {
            throw new UnableToExtractPrivateKeyException(nsae);
        } catch (UnrecoverableKeyException uke) {
            throw new UnableToExtractPrivateKeyException(uke);
        }
    }

    /**
     * Retrieves, from the keystore, a keystore entry consisting of a private key and certificate chain.
     *
     * @param keyStore - the keystore
     * @param certificateAlias - the alias associated with the private key
     * @param password - the password required to access the private key
     * @return a keystore entry.  If nothing is found in the keystore associated with the supplied alias, the method
     * will return null.
     */
    public KeyStore.PrivateKeyEntry getPrivateKeyEntry(KeyStore keyStore, String certificateAlias, String password) throws
    UnableToExtractPrivateKeyException, UnableToLoadKeyStoreException {
        // As in findByAlias, a null password becomes an empty one.
        char[] passwd = (password != null) ? password.toCharArray() : "".toCharArray();
        KeyStore.ProtectionParameter protParam = new KeyStore.PasswordProtection(passwd);
        KeyStore.PrivateKeyEntry pkEntry;
        try {
            // getEntry returns null for an unknown alias, and the cast passes null through, which
            // gives the null return described above.
            pkEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(certificateAlias, protParam);
        } catch (NoSuchAlgorithmException e) {
            throw new UnableToExtractPrivateKeyException(e);
        } catch (UnrecoverableEntryException e) {
            throw new UnableToExtractPrivateKeyException(e);
        } catch (KeyStoreException e) {
            throw new UnableToLoadKeyStoreException(e);
        }
        return pkEntry;
    }
}
