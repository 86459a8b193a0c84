/*
 * Runs ManifestChecker on lists of items whose manifests are detached signatures made by
 * TestCertificates.
 */
package au.gov.quavenor.ec.signing.crypto;

import static org.junit.jupiter.api.Assertions.assertThrows;

import au.gov.quavenor.ec.signing.TestCertificates;
import au.gov.quavenor.ec.signing.dto.SignableItem;

import java.util.List;

import org.junit.jupiter.api.Test;

class ManifestCheckerTest {

	@Test
	void passesItemsWhoseManifestsSignTheirTexts() throws Exception {
		// The non-ASCII text shows that the text and the manifest agree on the same UTF-8 bytes.
		new ManifestChecker().checkSignableItems(List.of(TestCertificates.item("1", "<doc>one</doc>", TestCertificates.manifest("<doc>one</doc>")),
				TestCertificates.item("1", "<doc>two</doc>", TestCertificates.manifest("<doc>two</doc>")),
				TestCertificates.item("1", "<doc>café</doc>", TestCertificates.manifest("<doc>café</doc>"))));
	}

	@Test
	void rejectsAnItemWhoseTextWasChanged() throws Exception {
		// One changed text in an otherwise valid list is enough to fail the whole check.
		List<SignableItem> items = List.of(TestCertificates.item("1", "<doc>one</doc>", TestCertificates.manifest("<doc>one</doc>")),
				TestCertificates.item("1", "<doc>changed</doc>", TestCertificates.manifest("<doc>two</doc>")));
		assertThrows(ManifestValidationException.class, () -> new ManifestChecker().checkSignableItems(items));
	}
}
