/*
 * Round-trips requests: DtoMapperReverse writes signing and certificate-detail requests as JSON,
 * DtoMapper reads them back, and each field is compared. The second test feeds malformed JSON to
 * both readers and to ObjectUtils.parse and expects IllegalArgumentException.
 */
package au.gov.quavenor.ec.signing.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import au.gov.quavenor.ec.signing.TestCertificates;
import au.gov.quavenor.ec.signing.dto.CertificateDetailsRequest;
import au.gov.quavenor.ec.signing.dto.SignableItem;
import au.gov.quavenor.ec.signing.dto.SigningRequest;

import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

class DtoMapperTest {

	@Test
	void readsBackTheRequestsThatDtoMapperReverseWrites() {
		DtoMapperReverse reverse = new DtoMapperReverse();
		DtoMapper mapper = new DtoMapper();

		// Both items share the text a%2Bb+c, and only the first carries a manifest.
		String json = reverse.serialiseSigningRequest(List.of(TestCertificates.item("1", "a%2Bb+c", "TUFOSUZFU1Q="), TestCertificates.item("2", "a%2Bb+c", null)),
				"PKCS11", "BY_ALIAS", null, "1234");
		SigningRequest request = mapper.deserialiseSigningRequest(json);

		assertEquals("PKCS11", request.getKeystoreType());
		assertEquals("BY_ALIAS", request.getCertificateSelection());
		// A null alias comes back as null, not as a string.
		assertNull(request.getCertificateAlias());
		assertEquals("1234", request.getPassword());
		// Items come back in the order they were written.
		Iterator<SignableItem> items = request.getSignableItems().iterator();
		SignableItem withManifest = items.next();
		assertEquals("1", withManifest.getId());
		// With a manifest the text is URL-decoded: %2B becomes + and + becomes a space, giving
		// "a+b c". Without a manifest, the check below shows the text unchanged.
		assertEquals("a+b c", withManifest.getTextToSign());
		assertEquals("TUFOSUZFU1Q=", withManifest.getManifest());
		assertEquals("a%2Bb+c", items.next().getTextToSign());

		CertificateDetailsRequest certificateRequest = mapper.deserialiseCertificateDetailsRequest(
				reverse.serialiseRetrieveCertificateDetailsRequest("CAPI", null));
		assertEquals("CAPI", certificateRequest.getKeyStoreType());
		assertNull(certificateRequest.getPassword());
	}

	@Test
	void rejectsARequestThatIsNotJson() {
		DtoMapper mapper = new DtoMapper();
		assertThrows(IllegalArgumentException.class, () -> mapper.deserialiseSigningRequest("not json"));
		// A lone brace is a truncated object, and the line below is a truncated array.
		assertThrows(IllegalArgumentException.class, () -> mapper.deserialiseCertificateDetailsRequest("{"));
		assertThrows(IllegalArgumentException.class, () -> ObjectUtils.parse("[1,"));
	}
}
