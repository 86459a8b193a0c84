/*
 * Drives the real SigningAppView through its own methods on the Swing event thread, and reads its
 * private components by reflection to check what it shows. The certificate helper builds
 * certificates that became valid a day ago and expire a chosen number of days ahead. The test
 * fills the table with two of them and chooses one. It then opens the details dialog once for each
 * certificate and compares the border colour of the status pane. Each dialog is queued with
 * invokeLater and polled from the test thread, then closed with invokeAndWait before the next one
 * opens.
 */
package au.gov.quavenor.ec.signing.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.gov.quavenor.ec.signing.TestCertificates;
import au.gov.quavenor.ec.signing.dto.CertificateDetails;
import au.gov.quavenor.ec.signing.ui.view.SigningAppView;
import au.gov.quavenor.ec.signing.util.ObjectUtils;

import java.awt.Color;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import org.junit.jupiter.api.Test;

/** The real window, under Xvfb. */
class SigningAppViewTest {

	private static CertificateDetails certificate(String name, String organisation, long days) {
		CertificateDetails certificate = new CertificateDetails();
		certificate.setAlias(name);
		certificate.setSubjectName(name);
		certificate.setSubjectOrganisation(organisation);
		certificate.setAbn(TestCertificates.ABN);
		certificate.setSerial("1a2b");
		certificate.setUsage("digitalsignature,nonrepudiation");
		certificate.setValidFromGMT(System.currentTimeMillis() - TestCertificates.DAY);
		// The expiry is days units of TestCertificates.DAY after now: 10 for the certificate that
		// expires soon, 100 for the one that expires later.
		certificate.setValidToGMT(System.currentTimeMillis() + days * TestCertificates.DAY);
		return certificate;
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(SigningAppView view, String name) throws Exception {
		// getDeclaredField sees only fields declared on SigningAppView itself, and renaming a
		// field makes it throw NoSuchFieldException.
		Field field = SigningAppView.class.getDeclaredField(name);
		field.setAccessible(true);
		// The cast is unchecked, so a wrong T shows up as a ClassCastException where the caller
		// assigns the result.
		return (T) field.get(view);
	}

	/** Shows the modal details dialog, returns its status pane's border colour, then closes it. */
	private static Color detailsBorder(SigningAppView view, CertificateDetails certificate) throws Exception {
		// The call is queued rather than awaited, so the test thread never blocks on the event
		// thread while the dialog is up.
		SwingUtilities.invokeLater(() -> view.showCertificateDetails(certificate));
		// The field is read before the queued call has run, so the loop only works if the field
		// already holds the dialog that will be shown.
		JDialog dialog = field(view, "dialogCertificateDetails");
		// Polls every 50 ms up to 600 times, about 30 seconds, and the assert below fails if the
		// dialog never appears.
		for (int i = 0; i < 600 && !dialog.isShowing(); i++) {
			Thread.sleep(50);
		}
		assertTrue(dialog.isShowing());
		Color color = ((LineBorder) ((JPanel) field(view, "statusPane")).getBorder()).getLineColor();
		// Waits for the close, so the next call to this helper starts with the dialog hidden.
		SwingUtilities.invokeAndWait(view::closeCertificateDialog);
		return color;
	}

	@Test
	void showsCertificatesTheChosenOneAndItsDetails() throws Exception {
		CertificateDetails soon = certificate("Jane Citizen", "Example Pty Ltd", 10);
		CertificateDetails later = certificate("John Citizen", "Other Pty Ltd", 100);
		SigningAppView view = new SigningAppView();
		SwingUtilities.invokeAndWait(() -> view.initCertificatesComponent(List.of(soon, later)));

		JTable table = field(view, "tblCertificates");
		assertEquals(2, table.getRowCount());
		// Row 1 holds the second certificate in the list, so the table keeps the list's order.
		// Column 1 holds the name, column 2 the organisation and column 3 the formatted expiry.
		assertEquals("John Citizen", table.getValueAt(1, 1));
		assertEquals("Other Pty Ltd", table.getValueAt(1, 2));
		assertEquals(ObjectUtils.formatDate(new Date(later.getValidToGMT())), table.getValueAt(1, 3));

		SwingUtilities.invokeAndWait(() -> view.setCertificateDetails(later));
		assertEquals("John Citizen", ((JLabel) field(view, "lblCertificate")).getText());
		assertEquals("Other Pty Ltd", ((JLabel) field(view, "lblOrganisation")).getText());

		// Expiring in 10 days gives a red border, while 100 days below gives white. The labels
		// read next still hold what this dialog showed.
		assertEquals(Color.RED, detailsBorder(view, soon));
		assertEquals("Authentication,Non-repudiation", ((JLabel) field(view, "lblCertUsage")).getText());
		assertEquals("Certificate is currently valid", ((JLabel) field(view, "lblCertStatus")).getText());
		assertEquals(Color.WHITE, detailsBorder(view, later));
		SwingUtilities.invokeAndWait(view::dispose);
	}
}
