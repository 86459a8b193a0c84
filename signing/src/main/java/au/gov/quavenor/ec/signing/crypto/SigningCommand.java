/*
 * Signs each item of a JSON signing request and answers with a JSON signing response. sign reads
 * the request and first checks every item that carries a manifest. It then loads the requested
 * keystore, finds the private key and chain for the selection and alias, and signs each item's
 * text with SHA256withRSA. Last it adds the encoded chain. Any Exception in those steps becomes a
 * FAILURE result with one error, whose code is chosen by the exception's type. The response is
 * serialised on both the success and the failure path.
 */
package au.gov.quavenor.ec.signing.crypto;

import au.gov.quavenor.ec.signing.dto.SignableItem;
import au.gov.quavenor.ec.signing.dto.SignedItem;
import au.gov.quavenor.ec.signing.dto.SigningError;
import au.gov.quavenor.ec.signing.dto.SigningRequest;
import au.gov.quavenor.ec.signing.dto.SigningResponse;
import au.gov.quavenor.ec.signing.dto.SigningResponse.SigningResult;
import au.gov.quavenor.ec.signing.dto.TransferConstants;
import au.gov.quavenor.ec.signing.util.Base64Utils;
import au.gov.quavenor.ec.signing.util.DtoMapper;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Signs every item of one signing request with the selected certificate's private key, after
 * checking the items that carry a manifest, and answers the signing response as JSON.
 */
public class SigningCommand {

	static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

	private final DtoMapper dtoMapper;

	private final KeyStoreFactory keyStoreFactory;

	private final PrivateKeyFactory privateKeyFactory;

	private final ManifestChecker manifestChecker;

	private final Base64Utils base64Utils;

	public SigningCommand() {
		dtoMapper = new DtoMapper();
		keyStoreFactory = new KeyStoreFactory();
		privateKeyFactory = new PrivateKeyFactory();
		manifestChecker = new ManifestChecker();
		base64Utils = new Base64Utils();
	}

	public String sign(String signingRequestString) {
		// Every failure path sets FAILURE and adds one error with its code, message and stack
		// trace; no signed item is returned then.
		SigningResponse response = new SigningResponse();

		try {
			SigningRequest signingRequest = dtoMapper.deserialiseSigningRequest(signingRequestString);

			// Only items with a manifest are checked. All of them are checked before the keystore
			// is opened, so a mismatch fails without the key ever being asked for.
			List<SignableItem> manifestItems = new ArrayList<SignableItem>();
			for (SignableItem signableItem : signingRequest.getSignableItems()) {
				if (signableItem.getManifest() != null) {
					manifestItems.add(signableItem);
				}
			}
			manifestChecker.checkSignableItems(manifestItems);

			KeyStore keystore = keyStoreFactory.getKeystore(signingRequest.getKeystoreType(), signingRequest.getPassword(), true);

			PrivateKeyAndCertChain keyAndChain = privateKeyFactory.getPrivateKey(signingRequest.getCertificateSelection(),
					keystore, signingRequest.getCertificateAlias(), signingRequest.getPassword());

			// An unknown alias gives no key rather than an exception.
			if (keyAndChain.getPrivateKey() == null) {
				throw new UnableToExtractPrivateKeyException(new IllegalArgumentException(
						"No private key for alias: " + signingRequest.getCertificateAlias()));
			}

			// A token key never leaves the token, so the signature is made by the keystore's own
			// provider.
			for (SignableItem signableItem : signingRequest.getSignableItems()) {
				// Each item gets a fresh Signature initialised with the same key, so one signed
				// text never depends on the items before it.
				Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM, keystore.getProvider());
				signature.initSign(keyAndChain.getPrivateKey());
				// The text is signed as UTF-8 bytes. The result is returned Base64 encoded under
				// the item's id, in request order.
				signature.update(signableItem.getTextToSign().getBytes(StandardCharsets.UTF_8));

				SignedItem signedItem = new SignedItem();
				signedItem.setId(signableItem.getId());
				signedItem.setSignedText(base64Utils.base64Encode(signature.sign()));
				response.getSignedItems().add(signedItem);
			}

			// The key entry's chain becomes one X.509 CertPath in that CertPath's default
			// encoding, which is then Base64 encoded.
			byte[] chain = CertificateFactory.getInstance("X.509")
					.generateCertPath(Arrays.asList(keyAndChain.getCertificationChain())).getEncoded();
			response.setCertificateChain(base64Utils.base64Encode(chain));
			response.setSigningResult(SigningResult.SUCCESS);
		} catch (ManifestValidationException mve) {
			fail(response, TransferConstants.ERROR_SIGNABLE_TEXT_TO_MANIFEST_MISMATCH, mve);
		} catch (UnableToLoadKeyStoreException utlkse) {
			fail(response, TransferConstants.ERROR_UNABLE_TO_LOAD_KEYSTORE, utlkse);
		} catch (UnsupportedOperationException usoe) {
			fail(response, TransferConstants.ERROR_UNABLE_TO_LOAD_KEYSTORE, usoe);
		} catch (EmptyKeyStoreException ekse) {
			fail(response, TransferConstants.ERROR_EMPTY_KEYSTORE, ekse);
		} catch (NoValidCertificateFoundException nvcfe) {
			// A store with no valid certificate is reported with the same code as an empty
			// keystore.
			fail(response, TransferConstants.ERROR_EMPTY_KEYSTORE, nvcfe);
		} catch (UnableToExtractPrivateKeyException utepke) {
			fail(response, TransferConstants.ERROR_UNABLE_TO_EXTRACT_PRIVATE_KEY, utepke);
		} catch (CertificateException ce) {
			fail(response, TransferConstants.ERROR_UNABLE_TO_EXTRACT_CERTIFICATE, ce);
		} catch (Exception e) {
			// Any other exception is reported as unable to sign, for example a request that cannot
			// be read.
			fail(response, TransferConstants.ERROR_UNABLE_TO_SIGN, e);
		}

		return dtoMapper.serialiseSigningResponse(response);
	}

	/**
	 * Prints the exception to stdout and records it as the single error. For the wrapped
	 * missing-alias error, getMessage is the cause's toString, for example
	 * "java.lang.IllegalArgumentException: No private key for alias: nobody".
	 */
	private void fail(SigningResponse response, String code, Exception e) {
		System.out.println(e);
		response.setSigningResult(SigningResult.FAILURE);
		response.getErrors().add(new SigningError(code, e.getMessage(), DtoMapper.getStackTrace(e)));
	}
}
