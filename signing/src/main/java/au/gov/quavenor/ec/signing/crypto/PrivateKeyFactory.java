/*
 * Pulls a private key and its certificate chain out of a key store that is already loaded, either
 * by a named alias or by scanning every alias for the digital-signature certificate with the
 * latest expiry. Each lookup treats a null password as empty. Key store failures surface as
 * UnableToLoadKeyStoreException, and algorithm or key recovery failures as
 * UnableToExtractPrivateKeyException.
 */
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

public class PrivateKeyFactory {
	
	
	/**
	 * Dispatches on the selection constant, and only by-alias selection uses the alias argument.
	 * An unknown selection throws the unchecked UnsupportedOperationException rather than any
	 * declared exception.
	 */
	public PrivateKeyAndCertChain getPrivateKey(String certificateSelection, KeyStore keystore, String alias, String password) throws EmptyKeyStoreException, UnableToExtractPrivateKeyException, UnableToLoadKeyStoreException, NoValidCertificateFoundException {
		
		if(TransferConstants.CERTIFICATE_SELECTION_VALUE_BY_ALIAS.equals(certificateSelection)){
			
			return findByAlias(keystore, password, alias);
			
		}else if (TransferConstants.CERTIFICATE_SELECTION_VALUE_LATEST_EXPIRY.equals(certificateSelection)){
			
			return findCertWithLatestExpiry(keystore, password);
			
		}else{
			
			throw new UnsupportedOperationException("Certificate selection of type: "+ certificateSelection + " not supported");
		}
	}
    
	private PrivateKeyAndCertChain findByAlias(KeyStore keystore, String password, String alias) throws UnableToLoadKeyStoreException, UnableToExtractPrivateKeyException {

        // The provider is left unset here. For an unknown alias, getKey and getCertificateChain
        // return null, so the result holds a null key and a null chain instead of failing.
        PrivateKeyAndCertChain result = new PrivateKeyAndCertChain();

        try {
        	
            // A null password becomes an empty char array, so toCharArray is never called on null.
            char[] passwd = (password == null ? "" : password).toCharArray();
            result.setPrivateKey((PrivateKey) keystore.getKey(alias, passwd));
            result.setCertificationChain(keystore.getCertificateChain(alias));

        } catch (UnrecoverableKeyException e) {
            throw new UnableToExtractPrivateKeyException(e);
        } catch (KeyStoreException e) {
            throw new UnableToLoadKeyStoreException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new UnableToExtractPrivateKeyException(e);
        }
        return result;
    }

    /*
     * Iterate over the keystore aliases and select the certificate with
     * digital signature key usage that expires farthest in the future
     */
    protected PrivateKeyAndCertChain findCertWithLatestExpiry(KeyStore keyStore, String password) throws EmptyKeyStoreException, UnableToExtractPrivateKeyException, UnableToLoadKeyStoreException, NoValidCertificateFoundException {

        try {
            Enumeration<String> aliases = keyStore.aliases();
            // validAlias and lastCertValidDate change together and stay null until the first
            // qualifying certificate is found.
            String validAlias = null;
            Date lastCertValidDate = null;
            ASN1Parser parser = new ASN1Parser();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                Certificate publicCertificate = keyStore.getCertificate(alias);
                // Re-encoding the certificate and parsing it with an X.509 CertificateFactory
                // yields an X509Certificate, whatever Certificate class the key store returns.
                InputStream publicCertificateIs = new ByteArrayInputStream(publicCertificate.getEncoded());
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                X509Certificate cert = (X509Certificate) cf.generateCertificate(publicCertificateIs);
                final String usage = parser.getKeyUsage(cert.getExtensionValue("2.5.29.15"));
                if (usage.contains("digitalsignature")) {
                    Date validTo = cert.getNotAfter();
                    // Only a strictly later expiry replaces the current choice, so with equal
                    // expiry dates the alias enumerated first is kept. For example, if alias a
                    // expires after alias b, a wins whichever comes first.
                    if (validAlias == null || validTo.after(lastCertValidDate)) {
                        validAlias = alias;
                        lastCertValidDate = validTo;
                    }
                }
            }

            // Reached when the store has no aliases or none qualifies, so an empty store also ends
            // here and EmptyKeyStoreException is never thrown.
            if (validAlias == null) {
                throw new NoValidCertificateFoundException();
            }

            PrivateKeyAndCertChain result = new PrivateKeyAndCertChain();

            // Only the chosen alias's key is read, so the password needs to unlock that entry
            // alone.
            result.setPrivateKey((PrivateKey) keyStore.getKey(validAlias, (password == null ? "" : password).toCharArray()));
            result.setCertificationChain(keyStore.getCertificateChain(validAlias));
                        
            // Recording the key store's provider makes isProviderSet true for results from this
            // path.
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

    // TODO replicates functionality of findByAlias
	public KeyStore.PrivateKeyEntry getPrivateKeyEntry(KeyStore keyStore, String certificateAlias, String password) throws UnableToExtractPrivateKeyException, UnableToLoadKeyStoreException{

		char[] passwd = (password == null ? "" : password).toCharArray();
		KeyStore.ProtectionParameter protParam = new KeyStore.PasswordProtection(passwd);

		try{

			// getEntry returns null for an unknown alias, and the cast throws ClassCastException
			// if the alias holds a different kind of entry.
			KeyStore.PrivateKeyEntry pkEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(certificateAlias, protParam); 

			return pkEntry;

		} catch (NoSuchAlgorithmException e) {
			throw new UnableToExtractPrivateKeyException(e);
		} catch (UnrecoverableEntryException e) {
            throw new UnableToExtractPrivateKeyException(e);
        } catch (KeyStoreException e) {
            throw new UnableToLoadKeyStoreException(e);
        }
	}
}
