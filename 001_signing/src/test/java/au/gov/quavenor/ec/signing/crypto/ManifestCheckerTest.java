package au.gov.quavenor.ec.signing.crypto;

import static org.junit.jupiter.api.Assertions.assertThrows;

import au.gov.quavenor.ec.signing.TestCertificates;
import au.gov.quavenor.ec.signing.dto.SignableItem;

import java.util.List;

import org.junit.jupiter.api.Test;

class ManifestCheckerTest {

	private static SignableItem item(String text, String manifest) {
		SignableItem item = new SignableItem();
		item.setTextToSign(text);
		item.setManifest(manifest);
		return item;
	}

	@Test
	void passesItemsWhoseManifestsSignTheirTexts() throws Exception {
		new ManifestChecker().checkSignableItems(List.of(item("<doc>one</doc>", TestCertificates.manifest("<doc>one</doc>")),
				item("<doc>two</doc>", TestCertificates.manifest("<doc>two</doc>"))));
	}

	@Test
	void rejectsAnItemWhoseTextWasChanged() throws Exception {
		List<SignableItem> items = List.of(item("<doc>one</doc>", TestCertificates.manifest("<doc>one</doc>")),
				item("<doc>changed</doc>", TestCertificates.manifest("<doc>two</doc>")));
		assertThrows(ManifestValidationException.class, () -> new ManifestChecker().checkSignableItems(items));
	}
}
