/*
 * Drives a real OperationProcessor on its own thread through its two queues. It works against a
 * SoftHSM PKCS#11 token and a Windows store backed by a PKCS#12 file. Each test puts one Operation
 * and waits for its single answer. Certificate listings come back as response objects and signing
 * answers as JSON text, which the helpers parse and check. Failure cases check the error code, and
 * one test shows that the thread keeps serving after a failed request.
 */
package au.gov.quavenor.ec.signing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.gov.quavenor.ec.signing.dto.CertificateDetails;
import au.gov.quavenor.ec.signing.dto.RetrieveCertificateDetailsResponse;
import au.gov.quavenor.ec.signing.dto.SignableItem;
import au.gov.quavenor.ec.signing.dto.SigningError;
import au.gov.quavenor.ec.signing.dto.TransferConstants;
import au.gov.quavenor.ec.signing.util.DtoMapperReverse;
import au.gov.quavenor.ec.signing.util.ObjectUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OperationProcessorTest {

	/**
	 * A certificate request for the token; its password is the token's user PIN.
	 */
	private static final String TOKEN_REQUEST = "{\"KEYSTORE_TYPE\":\"PKCS11\",\"PASSWORD\":\"" + TestCertificates.PIN + "\"}";

	@TempDir
	Path dir;

	private OperationProcessor processor;
	private Thread thread;

	/**
	 * The token is made once per JVM, before any test starts its processor.
	 */
	@BeforeAll
	static void token() throws Exception {
		TestCertificates.softHsmToken();
	}

	@BeforeEach
	void start() {
		// Each test gets a fresh processor and thread, so its queues never hold an answer left
		// over from an earlier test.
		processor = new OperationProcessor();
		thread = new Thread(processor);
		thread.start();
	}

	@AfterEach
	void stop() {
		// Interrupting wakes the blocked take, and that ends run.
		thread.interrupt();
	}

	private Object perform(String type, String payload) throws Exception {
		processor.requestQueue.put(new Operation(type, payload));
		// Answers come back in request order, so the next answer belongs to this request. poll
		// returns null after 60 seconds, so a lost answer fails the test instead of hanging it.
		return processor.responseQueue.poll(60, TimeUnit.SECONDS);
	}

	private RetrieveCertificateDetailsResponse list(String request) throws Exception {
		return (RetrieveCertificateDetailsResponse) perform(TransferConstants.OPERATION_TYPE_RETRIEVE_CERTIFICATE_DETAILS, request);
	}

	/**
	 * The request is serialised, parsed back into a JSONObject so one field can be added, and then
	 * sent as text. The answer is parsed the same way.
	 */
	private JSONObject sign(String keystoreType, String selection, String alias, SignableItem... items) throws Exception {
		JSONObject request = (JSONObject) ObjectUtils.parse(new DtoMapperReverse().serialiseSigningRequest(List.of(items),
				keystoreType, selection, null, TestCertificates.PIN));
		// The presenter adds the chosen certificate's alias.
		request.put(TransferConstants.CERTIFICATE_ALIAS_FIELD, alias);
		return (JSONObject) ObjectUtils.parse((String) perform(TransferConstants.OPERATION_TYPE_SIGN, request.toString()));
	}

	private static String errorCode(JSONObject response) {
		assertEquals("FAILURE", response.get("RESULT"));
		return (String) ((JSONObject) ((JSONArray) response.get("ERRORS")).get(0)).get(SigningError.CODE_FIELD);
	}

	/**
	 * Signed item i must have id i+1, in order. Its signature must verify over texts[i] with the
	 * certificate's public key, and the chain must be non-empty.
	 */
	private static void assertSigned(JSONObject response, X509Certificate certificate, String... texts) throws Exception {
		assertEquals("SUCCESS", response.get("RESULT"), response.toString());
		JSONArray signedItems = (JSONArray) response.get("SIGNED_ITEMS");
		assertEquals(texts.length, signedItems.size());
		for (int i = 0; i < texts.length; i++) {
			JSONObject signedItem = (JSONObject) signedItems.get(i);
			assertEquals(String.valueOf(i + 1), signedItem.get("ID"));
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initVerify(certificate.getPublicKey());
			signature.update(texts[i].getBytes(StandardCharsets.UTF_8));
			assertTrue(signature.verify(Base64.getDecoder().decode((String) signedItem.get("SIGNED_TEXT"))));
		}
		assertTrue(((String) response.get("CERTIFICATE_CHAIN")).length() > 0);
	}

	@Test
	void answersAnUnsupportedKeystoreTypeWithFailureAndKeepsServing() throws Exception {
		// A JKS request fails with the load code for both operations. The final token listing
		// shows the thread still answers.
		assertEquals(TransferConstants.ERROR_UNABLE_TO_LOAD_KEYSTORE,
				errorCode(sign("JKS", TransferConstants.CERTIFICATE_SELECTION_VALUE_BY_ALIAS, "signer", TestCertificates.item("1", "text", null))));
		RetrieveCertificateDetailsResponse failed = list("{\"KEYSTORE_TYPE\":\"JKS\"}");
		assertEquals(RetrieveCertificateDetailsResponse.Result.FAILURE, failed.getResult());
		assertEquals(TransferConstants.ERROR_UNABLE_TO_LOAD_KEYSTORE, failed.getErrors().iterator().next().getCode());

		assertEquals(RetrieveCertificateDetailsResponse.Result.SUCCESS, list(TOKEN_REQUEST).getResult());
	}

	@Test
	void listsTheDigitalSignatureCertificatesOfTheTokenAndTheWindowsStore() throws Exception {
		TestCertificates.windowsStore(dir, true);
		for (String request : new String[] { TOKEN_REQUEST, "{\"KEYSTORE_TYPE\":\"CAPI\"}" }) {
			List<CertificateDetails> certificates = new ArrayList<CertificateDetails>(list(request).getCertificateDetails());

			// "encrypt" has no digital signature usage; the rest are sorted by expiry.
			assertEquals(2, certificates.size(), request);
			// signer expires after 365 days and later after 730 days, so signer comes first.
			assertEquals("signer", certificates.get(0).getAlias());
			assertEquals("later", certificates.get(1).getAlias());
			CertificateDetails signer = certificates.get(0);
			assertEquals(TestCertificates.ABN, signer.getAbn());
			assertEquals(TestCertificates.NAME, signer.getSubjectName());
			assertEquals("Example Pty Ltd", signer.getSubjectOrganisation());
			// Expiry is compared as epoch milliseconds, and the serial as lowercase hex with no
			// leading zeros.
			assertEquals(TestCertificates.SIGNER.getNotAfter().getTime(), signer.getValidToGMT().longValue());
			assertEquals(TestCertificates.SIGNER.getSerialNumber().toString(16), signer.getSerial());
			assertEquals("digitalsignature", signer.getUsage());
		}
	}

	@Test
	void aWrongPinFailsToLoadTheToken() throws Exception {
		// After the logout the load must log in again, so the wrong PIN is actually tried.
		TestCertificates.logoutToken();
		RetrieveCertificateDetailsResponse response = list("{\"KEYSTORE_TYPE\":\"PKCS11\",\"PASSWORD\":\"0000\"}");
		assertEquals(RetrieveCertificateDetailsResponse.Result.FAILURE, response.getResult());
		assertEquals(TransferConstants.ERROR_UNABLE_TO_LOAD_KEYSTORE, response.getErrors().iterator().next().getCode());
	}

	@Test
	void signsEveryItemByAliasOnTheTokenAndByLatestExpiryInTheWindowsStore() throws Exception {
		String document = "<doc>one</doc>";
		// The first item carries the document URL-encoded, with a manifest over the plain
		// document. Its signature is verified against the plain document, not against the encoded
		// text that was sent.
		assertSigned(sign("PKCS11", TransferConstants.CERTIFICATE_SELECTION_VALUE_BY_ALIAS, "signer",
				TestCertificates.item("1", java.net.URLEncoder.encode(document, "UTF-8"), TestCertificates.manifest(document)),
				TestCertificates.item("2", "plain text", null)), TestCertificates.SIGNER, document, "plain text");

		TestCertificates.windowsStore(dir, true);
		// No alias is given, so latest expiry picks later (730 days) over signer (365 days).
		assertSigned(sign("CAPI", TransferConstants.CERTIFICATE_SELECTION_VALUE_LATEST_EXPIRY, null, TestCertificates.item("1", "text", null)),
				TestCertificates.LATER, "text");
	}

	@Test
	void aManifestMismatchAndAnUnknownAliasFailWithTheirCodes() throws Exception {
		// The manifest signs different text from the text the item carries.
		assertEquals(TransferConstants.ERROR_SIGNABLE_TEXT_TO_MANIFEST_MISMATCH, errorCode(sign("PKCS11",
				TransferConstants.CERTIFICATE_SELECTION_VALUE_BY_ALIAS, "signer", TestCertificates.item("1", "changed", TestCertificates.manifest("original")))));
		// An alias that is not on the token gives no key, and so the extract-private-key code.
		assertEquals(TransferConstants.ERROR_UNABLE_TO_EXTRACT_PRIVATE_KEY, errorCode(sign("PKCS11",
				TransferConstants.CERTIFICATE_SELECTION_VALUE_BY_ALIAS, "nobody", TestCertificates.item("1", "text", null))));
	}
}
