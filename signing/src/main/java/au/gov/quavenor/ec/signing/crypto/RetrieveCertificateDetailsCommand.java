/*
 * Lists the signing-capable certificates of a key store as sorted CertificateDetails inside a
 * response object. retrieveCertificateDetails deserialises the request, has KeyStoreFactory open
 * the store, and passes it to getCertificateDetails. That method gets a certificate-to-alias table
 * from getCertificatesFromCapi, then filters and describes each entry, and the resulting list is
 * sorted and logged. getCertificatesFromCapi reads the provider's internal SPI fields by
 * reflection when aliases repeat, because KeyStore lookups go by alias; otherwise, or when that
 * route yields nothing, it uses KeyStore.aliases. Exceptions raised inside the main steps become
 * FAILURE results carrying a SigningError.
 */
package au.gov.quavenor.ec.signing.crypto;

import au.gov.quavenor.ec.signing.dto.CertificateDetails;
import au.gov.quavenor.ec.signing.dto.CertificateDetailsRequest;
import au.gov.quavenor.ec.signing.dto.RetrieveCertificateDetailsResponse;
import au.gov.quavenor.ec.signing.dto.RetrieveCertificateDetailsResponse.Result;
import au.gov.quavenor.ec.signing.dto.SigningError;
import au.gov.quavenor.ec.signing.dto.TransferConstants;
import au.gov.quavenor.ec.signing.util.ASN1Parser;
import au.gov.quavenor.ec.signing.util.ASN1ParserException;
import au.gov.quavenor.ec.signing.util.DtoMapper;
import au.gov.quavenor.ec.signing.util.X500PrincipalParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class RetrieveCertificateDetailsCommand {

	private static final String SUN_SECURITY_MSCAPI_KEY_STORE = "sun.security.mscapi.KeyStore$MY";

	/**
	 * Type name passed to CertificateFactory.getInstance when each certificate is re-parsed as an
	 * X509Certificate.
	 */
	static final String X509_CERTIFICATE_TYPE = "X.509";

	/**
	 * Extension OID whose raw value getCertificateDetails hands to ASN1Parser.getABN to fill the
	 * abn field.
	 */
	static final String OID_ABN = "1.2.36.1.333.1";

	// this is the object identifier for key usage
	static final String OID_KEY_USAGE = "2.5.29.15";

	private final DtoMapper dtoMapper;

	private final KeyStoreFactory keyStoreFactory;

	public RetrieveCertificateDetailsCommand() {
		System.out.println("RetrieveCertificateDetailsCommand constructor called.");

		dtoMapper = new DtoMapper();
		keyStoreFactory = new KeyStoreFactory();

		System.out.println("RetrieveCertificateDetailsCommand constructor finished.");
	}

	/**
	 * Takes the request as a serialised string and returns a response object instead of throwing
	 * for the handled exceptions: SUCCESS with the sorted list, or FAILURE with one SigningError
	 * whose code depends on the exception type caught.
	 */
	public RetrieveCertificateDetailsResponse retrieveCertificateDetails(String certificateDetailsRequestString) {
		RetrieveCertificateDetailsResponse response = new RetrieveCertificateDetailsResponse();

		try {
			CertificateDetailsRequest certificateDetails = dtoMapper
					.deserialiseCertificateDetailsRequest(certificateDetailsRequestString);

			String keyStoreType = certificateDetails.getKeyStoreType();
			KeyStore keystore = keyStoreFactory.getKeystore(keyStoreType, certificateDetails.getPassword(), false);

			// first, put all certificates in the cert details list
			List<CertificateDetails> certDetails = getCertificateDetails(keystore);

			// next, sort the list using the natural ordering of CertificateDetails
			Collections.sort(certDetails);
			printCertDetailsList(certDetails);

			response.setResult(Result.SUCCESS);
			response.setCertificateDetails(certDetails);
		} catch (UnableToLoadKeyStoreException utlkse) {
			System.out.println(utlkse);
			response.setResult(Result.FAILURE);
			response.getErrors().add(new SigningError(TransferConstants.ERROR_UNABLE_TO_LOAD_KEYSTORE,
					utlkse.getMessage(), DtoMapper.getStackTrace(utlkse)));
		} catch (KeyStoreException kse) {
			// A KeyStoreException raised while listing aliases or reading entries is reported with
			// the same load-keystore code as a failed load.
			System.out.println(kse);
			response.setResult(Result.FAILURE);
			response.getErrors().add(new SigningError(TransferConstants.ERROR_UNABLE_TO_LOAD_KEYSTORE, kse.getMessage(),
					DtoMapper.getStackTrace(kse)));
		}
		catch (CertificateException ce) {
			// Comes from CertificateFactory while re-parsing a certificate in
			// getCertificateDetails, so one unparsable certificate fails the whole request rather
			// than being skipped.
			System.out.println(ce);
			response.setResult(Result.FAILURE);
			response.getErrors().add(new SigningError(TransferConstants.ERROR_UNABLE_TO_EXTRACT_CERTIFICATE,
					ce.getMessage(), DtoMapper.getStackTrace(ce)));
		}
		catch (UnsupportedOperationException usoe) {
			// UnsupportedOperationException is also reported under the load-keystore code rather
			// than the generic one.
			System.out.println(usoe);
			response.setResult(Result.FAILURE);
			response.getErrors().add(new SigningError(TransferConstants.ERROR_UNABLE_TO_LOAD_KEYSTORE,
					usoe.getMessage(), DtoMapper.getStackTrace(usoe)));
		}
		catch (Exception e) {
			// Any other exception gets the generic retrieval error code.
			System.out.println(e);
			response.setResult(Result.FAILURE);
			response.getErrors()
					.add(new SigningError(TransferConstants.ERROR_UNABLE_TO_RETRIEVE_CERTIFICATE_DETAILS,
							e.getMessage(), DtoMapper.getStackTrace(e)));
		}

		// Serialised only for the log line below; the caller receives the response object itself.
		String jsonResponse = dtoMapper.serialiseCertificateDetailsResponse(response);
		System.out.println("jsonResponse: " + jsonResponse);

		return response;
	}


	/**
	 * Chooses the read route: the SPI route when aliases repeat, since getCertificate(alias)
	 * returns one certificate per alias name; the alias route otherwise, or when the SPI route
	 * finds nothing, e.g. for a provider other than the one it checks or after a reflection error.
	 */
	private Hashtable<Certificate, String> getCertificatesFromCapi(KeyStore keystore) throws KeyStoreException
	{
		Hashtable<Certificate, String> certificatesFromCapi = null;
		
		if(duplicatedAliasesPresent(keystore)) {
			System.out.println("Duplicated certificate aliases present. Will attempt to retrieve certificates using service provider interface.");
			certificatesFromCapi = getCertificatesFromUnderlyingServiceProvider(keystore);
		}
		else
			System.out.println("No duplicated certificate aliases present. Will attempt to retrieve certificates using conventional CAPI calls.");
		
		// null only when the SPI route was skipped; empty when that route found nothing.
		if(certificatesFromCapi == null || certificatesFromCapi.isEmpty())
			certificatesFromCapi = getCertificatesConventional(keystore);
		
		return certificatesFromCapi;
	}

	/**
	 * Reads each alias and its certificate through the public KeyStore API and skips aliases with
	 * no certificate. The table is keyed by Certificate, whose equals compares encoded forms, so
	 * one certificate under two aliases keeps only the alias seen last.
	 */
	private Hashtable<Certificate, String> getCertificatesConventional(KeyStore keystore) throws KeyStoreException
	{
		System.out.println("Obtaining certificates using CAPI.");
		Hashtable<Certificate, String> certificatesAndAliases = new Hashtable<Certificate, String>();
		
		Enumeration<String> aliases = keystore.aliases();
		
		if(aliases != null)
		{
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				Certificate publicCertificate = keystore.getCertificate(alias);

				if(alias != null && publicCertificate != null)
					certificatesAndAliases.put(publicCertificate, alias);
				else
					System.out.println("certificate and/or alias null, skipping. publicCertificate=[" + publicCertificate + "], alias=[" + alias + "].");

			}
		}
		else
			System.out.println("aliases is null.");

		System.out.println("Finished obtaining certificates using CAPI.");
		return certificatesAndAliases;
	}
	
	/**
	 * get all certificate aliases
	 * @param keystore the keystore
	 * @return a List collection containing aliases
	 * @throws KeyStoreException if unable to enumerate certificates in keystore
	 */
	private List<String> getCertificateAliases(KeyStore keystore) throws KeyStoreException
	{
		List<String> aliasList = new ArrayList<String>();
		
		Enumeration<String> aliases = keystore.aliases();
		
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			aliasList.add(alias);
		}
		
		return aliasList;
	}
	
	/**
	 * determine if keystore certificates have the same aliases 
	 * since we list all certificates by alias and retrieve subsequent certificate details based on this alias,
	 * we need to ensure there are no duplicate aliases 
	 * @param keystore the keystore
	 * @return true if there are duplicate aliases in the keystore
	 * @throws KeyStoreException if unable to enumerate certificates in keystore
	 */
	private boolean duplicatedAliasesPresent(KeyStore keystore) throws KeyStoreException {
			
		List<String> aliasList = getCertificateAliases(keystore);
		Set<String> aliasSet = new HashSet<String>(aliasList) ;
	
		// Repeats shrink the set: aliases [a, a, b] give a list of 3 and a set of 2, so the result
		// is true.
		if(aliasList.size() > aliasSet.size())
			return true;
		else
			return false;

	}
	
	/**
	 * Reaches provider state by reflection: the keyStoreSpi field of KeyStore, and, only when that
	 * SPI is the named CAPI class, the entries field declared on its enclosing class and each
	 * entry's certChain and alias fields. Only the first certificate of each chain is kept. Any
	 * exception is logged and the entries collected so far are returned, possibly none.
	 */
	private Hashtable<Certificate, String> getCertificatesFromUnderlyingServiceProvider(KeyStore keyStore) throws KeyStoreException 
	{
		Hashtable<Certificate, String> certificatesAndAliases = new Hashtable<Certificate, String>();
		
		System.out.println("Obtaining certificates using SPI.");
	
		try {
			
			/*
			 * Using reflection, inspect the <code>keyStore</code> passed in as parameter to ascertain it's underlying implementation
			 * if the underlying implementation is <code>sun.security.mscapi.KeyStore$MY<code>, inspect all entries contained in the keystore
			 * retrieve and return certificates in the keystore
			 * 
			 */
			Field field = keyStore.getClass().getDeclaredField("keyStoreSpi");
			// Needed because these fields are private; if the runtime refuses the access, the
			// exception lands in the catch below.
			field.setAccessible(true);
			KeyStoreSpi keyStoreVeritable = (KeyStoreSpi) field.get(keyStore);
			if ("sun.security.mscapi.KeyStore$MY".equals(keyStoreVeritable.getClass().getName())) {
				
				String alias = null;
				field = keyStoreVeritable.getClass().getEnclosingClass().getDeclaredField("entries");
				field.setAccessible(true);
				Collection entries = (Collection)field.get(keyStoreVeritable);

				for(Object entry: entries) {
					field = entry.getClass().getDeclaredField("certChain");
					field.setAccessible(true);
					X509Certificate[] certificates = (X509Certificate[])field.get(entry);
					field = entry.getClass().getDeclaredField("alias");
					field.setAccessible(true);
					alias = (String)field.get(entry);
					// An empty chain throws here and ends the loop through the catch, keeping only
					// entries already added.
					X509Certificate certificate = certificates[0];
					
					// this check is performed in the event that a certificate or alias cannot be retrieved
					// from the entry
					if(certificate != null && alias != null)
						certificatesAndAliases.put(certificate, alias);
					else
						System.out.println("certificate and/or alias null, skipping. certificate=[" + certificate + "], alias=[" + alias + "].");
					
				}

				System.out.println("Finished obtaining certificates using SPI.");
			}

		} catch (Exception exception) {
			System.err.println("Error obtaining certificates using SPI: " + exception);
			exception.printStackTrace();
			
		}
		return certificatesAndAliases;
	}

	/**
	 * Builds the details list from the certificate table. Only certificates whose usage text
	 * contains digitalsignature are described. Those whose issuer organisation matches a fixed
	 * marker are dropped, and so is a later certificate repeating a serial, so the first met in
	 * Hashtable iteration order wins.
	 */
	private List<CertificateDetails> getCertificateDetails(KeyStore keystore)
			throws KeyStoreException, CertificateException {
		
		List<CertificateDetails> certificateDetails = new ArrayList<CertificateDetails>();
		
		Set<String> certificateSerials = new HashSet<String>();

		Hashtable<Certificate, String> certificates = getCertificatesFromCapi(keystore);
		
		// Recomputed here, enumerating the aliases a second time; when true every alias gets its
		// serial appended so repeated names become distinct.
		boolean duplicatedAliasesPresent = duplicatedAliasesPresent(keystore);
		
		for (Certificate certificate : certificates.keySet()) {
			// Re-parsing gives an X509Certificate whatever Certificate subclass the provider
			// returned.
			InputStream publicCertificateIs = new ByteArrayInputStream(certificate.getEncoded());
			CertificateFactory cf = CertificateFactory.getInstance(X509_CERTIFICATE_TYPE);
			X509Certificate cert = (X509Certificate) cf.generateCertificate(publicCertificateIs);

			X500PrincipalParser subject = new X500PrincipalParser(cert.getSubjectX500Principal());

			String alias = certificates.get(certificate);
	
				try {
				    ASN1Parser parser = new ASN1Parser();
					// getExtensionValue returns null when the extension is absent; the parser's
					// handling of that and of malformed values decides whether ASN1ParserException
					// skips this certificate below.
					String usage = parser.getKeyUsage(cert.getExtensionValue(OID_KEY_USAGE));
					boolean certificateAdded = false;
					CertificateDetails certDetails =  new CertificateDetails();
					// Hex digits without leading zeros, e.g. serial 255 becomes ff.
					String certSerial = cert.getSerialNumber().toString(16);
					// Example: alias work with serial 1a2b becomes work-1a2b when any alias in the
					// store repeats, and stays work otherwise.
					String newAlias = duplicatedAliasesPresent ? alias + "-" + certSerial : alias;
					
					// Substring test on the parser's usage text; certificates failing it are only
					// logged, with certificateAdded false.
					if (usage.contains("digitalsignature")) {
						certDetails.setSerial(certSerial);
						certDetails.setAlias(newAlias);
						certDetails.setSubjectName(subject.getCN());
						certDetails.setSubjectOrganisation(subject.getO());
						certDetails.setSubjectOrganisationUnit(subject.getOU());
	
						X500PrincipalParser issuer = new X500PrincipalParser(cert.getIssuerX500Principal());
						certDetails.setIssuerName(issuer.getCN());
						certDetails.setIssuerOrganisationUnit(issuer.getOU());
						certDetails.setIssuerOrganisation(issuer.getO());
	
						certDetails.setValidFromGMT(cert.getNotBefore().getTime());
						certDetails.setValidToGMT(cert.getNotAfter().getTime());
						certDetails.setAbn(parser.getABN(cert.getExtensionValue(OID_ABN)));
						certDetails.setUsage(usage);
	
						// if cert is PEXA cert, ignore
						String issuerOrganisation = certDetails.getIssuerOrganisation();
						// Case-insensitive match on the issuer organisation; continue also skips
						// the log line below.
						if (issuerOrganisation != null && issuerOrganisation.toUpperCase().contains("PEXA")) {
							System.out.println("Certificate [Alias:" + certDetails.getAlias() + ", Serial:"
									+ certDetails.getSerial() + "] identified as PEXA, ignoring certificate.");
							continue;
						}
	
							// if an existing cert with the same serial exists in the list, ignore.
							if (!certificateSerials.contains(certSerial)) {
								certificateDetails.add(certDetails);
								certificateSerials.add(certSerial);
								certificateAdded = true;
							}
					}
					// Logged for every certificate whose key usage parsed, added or not; the
					// subject name shows null for those failing the usage test, since certDetails
					// was never filled.
					StringBuilder builder = new StringBuilder();
					builder.append("Unique Certificate Alias: " + newAlias + "; ").
					append("Subject Name: " +certDetails.getSubjectName() + "; ").
					append("Certificate Serial Number: " + cert.getSerialNumber().toString(16)+ "; ").
					append("Usage: " + usage+ "; ").
					append("Added to results: " + certificateAdded);
		
					
					System.out.println(builder.toString());

	
				} catch (ASN1ParserException asnpe) {
					// ignore any certificates with invalid keyUsages
					System.out.println("Ignoring certificate: " + alias + ", due to: " + asnpe.getMessage());
				}
		
		}
		
		return certificateDetails;
	}

	/**
	 * validToGMT holds epoch milliseconds, and SimpleDateFormat renders them in the JVM's default
	 * time zone, so an expiry just after midnight UTC prints as the previous day in zones west of
	 * UTC.
	 */
	private void printCertDetailsList(List<CertificateDetails> certList) {

		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");

		System.out.println("[Start] Certificate details - sorted");
		for (CertificateDetails certificateDetails : certList) {
			Date date = new Date(certificateDetails.getValidToGMT());
			System.out.println(
					"Alias: " + certificateDetails.getAlias()
					+ " Serial: " + certificateDetails.getSerial()
					+ " Valid to: " + df.format(date));

		}
		System.out.println("[End] Certificate details - sorted");
	}
}
