package au.gov.quavenor.ec.signing.crypto;

import au.gov.quavenor.ec.signing.dto.CertificateDetails;
import au.gov.quavenor.ec.signing.dto.CertificateDetailsRequest;
import au.gov.quavenor.ec.signing.dto.RetrieveCertificateDetailsResponse;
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

	static final String X509_CERTIFICATE_TYPE = "X.509";
	static final String OID_ABN = "1.2.36.1.333.1";
	static final String OID_KEY_USAGE = "2.5.29.15";

	private final DtoMapper dtoMapper;

	private final KeyStoreFactory keyStoreFactory;

	public RetrieveCertificateDetailsCommand() {
		System.out.println("RetrieveCertificateDetailsCommand constructor called.");

		this.dtoMapper = new DtoMapper();

		this.keyStoreFactory = new KeyStoreFactory();

		System.out.println("RetrieveCertificateDetailsCommand constructor finished.");
	}

	/**
	 * Obtain details of all certificates in the keystore. The details include:
	 * Subject organisation, Certificate common name (subject name), Alias,
	 * Certificate Serial, valid to date etc. These details can then be used to
	 * present them to the user to select for subsequent signing operations.
	 *
	 * @param certificateDetailsRequestString
	 *            A JSON String representing a
	 *            {@link CertificateDetailsRequest} object, containing
	 *            information such as the keystore type etc.
	 *
	 * @return An {@link RetrieveCertificateDetailsResponse} object indicating
	 *         the result of this call as well as the details for the matching
	 *         certificates.
	 *
	 */
	public RetrieveCertificateDetailsResponse retrieveCertificateDetails(String certificateDetailsRequestString) {
		RetrieveCertificateDetailsResponse response = new RetrieveCertificateDetailsResponse();
		try {
			CertificateDetailsRequest certificateDetailsRequest =
					dtoMapper.deserialiseCertificateDetailsRequest(certificateDetailsRequestString);

			KeyStore keystore = keyStoreFactory.getKeystore(certificateDetailsRequest.getKeyStoreType(), certificateDetailsRequest.getPassword(), false);

			List<CertificateDetails> certificateDetails = getCertificateDetails(keystore);
			// Sorting relies on the natural ordering of CertificateDetails and must run before the
			// list is logged and returned.
			Collections.sort(certificateDetails);
			printCertDetailsList(certificateDetails);

			response.setResult(RetrieveCertificateDetailsResponse.Result.SUCCESS);
			response.setCertificateDetails(certificateDetails);

		} catch (UnableToLoadKeyStoreException utlkse) {
			System.out.println(utlkse);
			response.setResult(RetrieveCertificateDetailsResponse.Result.FAILURE);

			response.getErrors().add(new SigningError(TransferConstants.ERROR_UNABLE_TO_LOAD_KEYSTORE, utlkse.getMessage(), DtoMapper.getStackTrace(utlkse)));

		} catch (KeyStoreException kse) {
			System.out.println(kse);
			response.setResult(RetrieveCertificateDetailsResponse.Result.FAILURE);

			response.getErrors().add(new SigningError(TransferConstants.ERROR_UNABLE_TO_LOAD_KEYSTORE, kse.getMessage(), DtoMapper.getStackTrace(kse)));

		} catch (CertificateException ce) {
			System.out.println(ce);
			response.setResult(RetrieveCertificateDetailsResponse.Result.FAILURE);

			response.getErrors().add(new SigningError(TransferConstants.ERROR_UNABLE_TO_EXTRACT_CERTIFICATE, ce.getMessage(), DtoMapper.getStackTrace(ce)));

		} catch (UnsupportedOperationException usoe) {
			System.out.println(usoe);
			response.setResult(RetrieveCertificateDetailsResponse.Result.FAILURE);

			response.getErrors().add(new SigningError(TransferConstants.ERROR_UNABLE_TO_LOAD_KEYSTORE, usoe.getMessage(), DtoMapper.getStackTrace(usoe)));

		} catch (Exception e) {
			System.out.println(e);
			response.setResult(RetrieveCertificateDetailsResponse.Result.FAILURE);

			response.getErrors().add(new SigningError(TransferConstants.ERROR_UNABLE_TO_RETRIEVE_CERTIFICATE_DETAILS, e.getMessage(), DtoMapper.getStackTrace(e)));
		}

		// The JSON is built only for logging. The response object itself is what is returned.
		String jsonResponse = dtoMapper.serialiseCertificateDetailsResponse(response);
		System.out.println("jsonResponse: " + jsonResponse);

		return response;
	}


	/**
	 * <p>Retrieve all the certificates from the keystore, mapped to their aliases.
	 *
	 * <p>If the keystore reports duplicated aliases, the certificates are read
	 * directly from the underlying service provider through a non public API.
	 * Otherwise, or if that retrieval yields nothing, the standard keystore
	 * calls are used.
	 */
	private Hashtable<Certificate, String> getCertificatesFromCapi(KeyStore keystore) throws KeyStoreException {
		Hashtable<Certificate, String> certificatesFromCapi = null;

		if(duplicatedAliasesPresent(keystore)) {
			System.out.println("Duplicated certificate aliases present. Will attempt to retrieve certificates using service provider interface.");

			certificatesFromCapi = getCertificatesFromUnderlyingServiceProvider(keystore);

		} else {
			System.out.println("No duplicated certificate aliases present. Will attempt to retrieve certificates using conventional CAPI calls.");
		}

		// Do the check in case the previous retrieval using SPI failed for some reason.
		if(certificatesFromCapi == null || certificatesFromCapi.isEmpty()) {
			certificatesFromCapi = getCertificatesConventional(keystore);
		}

		return certificatesFromCapi;
	}


	/**
	 * <p>Return the {@link Certificate}s present in the specified {@link KeyStore},
	 * mapped to their aliases, using the standard {@link KeyStore} API.
	 */
	private Hashtable<Certificate, String> getCertificatesConventional(KeyStore keystore) throws KeyStoreException {
		System.out.println("Obtaining certificates using CAPI.");

		Hashtable<Certificate, String> certificatesAndAliases = new Hashtable<>();

		Enumeration<String> aliases = keystore.aliases();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();

			Certificate publicCertificate = keystore.getCertificate(alias);

			// Certificates are the keys, so the same certificate under two aliases keeps only the
			// last alias seen. Hashtable rejects null keys, so an alias with no certificate throws
			// NullPointerException and the whole request ends as FAILURE.
			certificatesAndAliases.put(publicCertificate, alias);
		}

		System.out.println("Finished obtaining certificates using CAPI.");
		return certificatesAndAliases;
	}


	private List<String> getCertificateAliases(KeyStore keystore) throws KeyStoreException {
		List<String> aliasList = new ArrayList<>();

		Enumeration<String> aliases = keystore.aliases();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();

			aliasList.add(alias);
		}

		return aliasList;
	}


	/**
	 * Check for duplicated aliases present in the keystore using the standard API.
	 */
	private boolean duplicatedAliasesPresent(KeyStore keystore) throws KeyStoreException {
		List<String> aliasList = getCertificateAliases(keystore);

		Set<String> aliasSet = new HashSet<>(aliasList);

		// A list longer than its set means some alias repeats. For example, [a, b, a] gives 3
		// against 2.
		if(aliasList.size() > aliasSet.size()) {
			return true;
		}

		return false;
	}

	/**
	 * <p>Obtain the certificates directly from the underlying implementation so
	 * that duplicated alias names will be overcome.
	 *
	 * <p>Uses reflection to read the private key store SPI of the
	 * {@link KeyStore}; if it is the MSCAPI "MY" store, the leaf certificate and
	 * alias of each entry are read from its private fields.
	 *
	 * @param keyStore The {@link KeyStore} used to retrieve the {@link Certificate}s
	 * from the underlying service provider interface.
	 * @return The set of {@link Certificate} instances mapped to their aliases, or an
	 * empty {@link Hashtable} if none could be obtained.
	 * @throws KeyStoreException
	 */
	private Hashtable<Certificate, String> getCertificatesFromUnderlyingServiceProvider(KeyStore keyStore) throws KeyStoreException {

		Hashtable<Certificate, String> certificatesAndAliases = new Hashtable<>();

		System.out.println("Obtaining certificates using SPI.");

		try {
			// Reads the private keyStoreSpi field of KeyStore by reflection. A missing field or
			// blocked access throws, which the catch below turns into an empty result.
			Field field = keyStore.getClass().getDeclaredField("keyStoreSpi");
			field.setAccessible(true);
			KeyStoreSpi keyStoreSpiInstance = (KeyStoreSpi) field.get(keyStore);

			if (SUN_SECURITY_MSCAPI_KEY_STORE.equals(keyStoreSpiInstance.getClass().getName())) {

				X509Certificate[] certs = null;
				String alias = null;

				// The entries field is looked up on the class that encloses the MY store class,
				// not on the MY class itself.
				field = keyStoreSpiInstance.getClass().getEnclosingClass().getDeclaredField("entries");
				field.setAccessible(true);
				Collection entries = (Collection) field.get(keyStoreSpiInstance);

				// Loop through each key's entry in the keyStore
				for (Object entry : entries) {
					field = entry.getClass().getDeclaredField("certChain");
					field.setAccessible(true);
					certs = (X509Certificate[]) field.get(entry);

					field = entry.getClass().getDeclaredField("alias");
					field.setAccessible(true);
					alias = (String) field.get(entry);

					// Element 0 of the chain is used as the certificate. An empty chain throws and
					// is caught below.
					certificatesAndAliases.put(certs[0], alias);
				}

				System.out.println("Finished obtaining certificates using SPI.");

				return certificatesAndAliases;
			}

		} catch (Exception exception) {
			System.err.println("Error obtaining certificates using SPI: " + exception);
			exception.printStackTrace();
		}

		// Reached when the SPI is not the MSCAPI MY store. The empty map makes the caller fall
		// back to the standard KeyStore calls.
		return certificatesAndAliases;
	}


	/**
	 * Iterate over the {@link KeyStore} and retrieve the underlying certificate
	 * details. Only certificates whose key usage includes digital signature are
	 * included; certificates issued by PEXA, duplicates by serial number and
	 * certificates whose extensions cannot be parsed are skipped.
	 */
	private List<CertificateDetails> getCertificateDetails(KeyStore keystore)	throws KeyStoreException, CertificateException {
		List<CertificateDetails> certificateDetails =
				new ArrayList<CertificateDetails>();

		// Keep track of the certificate serial numbers added, so that the same
		// certificate is not included more than once.
	    Set<String> certificateSerials = new HashSet<>();

	    Hashtable<Certificate, String> certificates = getCertificatesFromCapi(keystore);

	    // This check enumerates the aliases again. When any alias is duplicated, every certificate
	    // gets the serial suffix, not only the duplicated ones.
	    boolean duplicatedAliasesPresent = duplicatedAliasesPresent(keystore);

	    // Hashtable iteration order is unspecified, so when two entries share a serial, the one
	    // that is kept is not fixed.
	    for(Certificate certificate : certificates.keySet()) {
	    	InputStream publicCertificateIs = new ByteArrayInputStream(certificate.getEncoded());
	    	CertificateFactory cf = CertificateFactory.getInstance("X.509");
	    	X509Certificate cert = (X509Certificate) cf.generateCertificate(publicCertificateIs);

	    	X500PrincipalParser subject = new X500PrincipalParser(cert.getSubjectX500Principal());
	    	String alias = certificates.get(certificate);

			try {
				ASN1Parser parser = new ASN1Parser();

				String usage = parser.getKeyUsage(cert.getExtensionValue(RetrieveCertificateDetailsCommand.OID_KEY_USAGE) );

				boolean certificateAdded = false;
				CertificateDetails certificateDetail = new CertificateDetails();

				// The serial is written as lower-case hex with no leading zeros. For example,
				// serial 255 becomes "ff".
				String currentCertificateSerial = cert.getSerialNumber().toString(16);

				// When aliases are duplicated, append the certificate serial to the alias
				// so that the client can distinguish the certificates.
				String uniqueAlias = duplicatedAliasesPresent  ? (alias + '-' + currentCertificateSerial) : alias;

				// The match is case-sensitive against the parser's output. Certificates without
				// this usage are still logged below, with "Added to results: false".
				if(usage.contains("digitalsignature")) {
					certificateDetail.setSerial(currentCertificateSerial);
					certificateDetail.setAlias(uniqueAlias);
					certificateDetail.setSubjectName(subject.getCN());
					certificateDetail.setSubjectOrganisation(subject.getO());
					certificateDetail.setSubjectOrganisationUnit(subject.getOU());

					X500PrincipalParser issuer = new X500PrincipalParser(cert.getIssuerX500Principal());
					certificateDetail.setIssuerName(issuer.getCN());
					certificateDetail.setIssuerOrganisationUnit(issuer.getOU());
					certificateDetail.setIssuerOrganisation(issuer.getO());

					certificateDetail.setValidFromGMT(cert.getNotBefore().getTime());
					certificateDetail.setValidToGMT(cert.getNotAfter().getTime());

					certificateDetail.setAbn(parser.getABN(cert.getExtensionValue(RetrieveCertificateDetailsCommand.OID_ABN)));
					certificateDetail.setUsage(usage);

					// Certificates issued by PEXA are ignored.
					String issuerOrganisation = certificateDetail.getIssuerOrganisation();
					// Upper-casing makes the issuer match case-insensitive. The continue also
					// skips the log line below and leaves the serial unrecorded.
					if(issuerOrganisation != null && issuerOrganisation.toUpperCase().contains("PEXA")) {
						System.out.println("Certificate [Alias:" + certificateDetail.getAlias() + ", Serial:" +
								         certificateDetail.getSerial() + "] identified as PEXA, ignoring certificate.");
						continue;
					}

					// Check the current certificate is not a duplicate, before adding.
					if(!certificateSerials.contains(currentCertificateSerial)) {
						certificateDetails.add(certificateDetail);

						certificateSerials.add(currentCertificateSerial);
						certificateAdded = true;
					}
				}

				StringBuilder certInfo = new StringBuilder();
				certInfo
						.append("Unique Certificate Alias: " + uniqueAlias + "; ")
						.append("Subject Name: " + certificateDetail.getSubjectName() + "; ")
						.append("Certificate Serial Number: " + cert.getSerialNumber().toString(16) + "; ")
						.append("Usage: " + usage + "; ")
						.append("Added to results: " + certificateAdded);

				System.out.println(certInfo.toString());

			} catch (ASN1ParserException asnpe) {
				// Certificates whose extensions cannot be parsed are not added.
				System.out.println("Ignoring certificate: " + alias + ", due to: " + asnpe.getMessage());
			}
	    }
		return certificateDetails;
	}

	private void printCertDetailsList(List<CertificateDetails> certList) {
		// SimpleDateFormat uses the JVM default time zone, so the printed valid-to date is local
		// even though the stored value is epoch milliseconds.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		System.out.println("[Start] Certificate details - sorted");
		for (CertificateDetails certificateDetails : certList) {
			Date date = new Date(certificateDetails.getValidToGMT());
			System.out.println("Alias: " + certificateDetails.getAlias() + " Serial: " + certificateDetails.getSerial() + " Valid to: " + df.format(date));
		}
		System.out.println("[End] Certificate details - sorted");
	}
}
