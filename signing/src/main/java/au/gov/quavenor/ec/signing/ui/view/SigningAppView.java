package au.gov.quavenor.ec.signing.ui.view;

import au.gov.quavenor.ec.signing.dto.CertificateDetails;
import au.gov.quavenor.ec.signing.ui.presenter.ISigningAppPresenter;
import au.gov.quavenor.ec.signing.util.ObjectUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * This class creates and displays the signing app UI.
 */
public class SigningAppView extends JFrame implements ISigningAppView {
	// Icon displayed for valid certificates.
	private final static ImageIcon ICON_VALID = new ImageIcon(SigningAppView.class.getResource("/tick_3-0.gif"));
	// Icon displayed for invalid certificates.
	private final static ImageIcon ICON_INVALID = new ImageIcon(SigningAppView.class.getResource("/invalid_3-0.gif"));
	
	/**
	 * The three status texts are exclusive; showCertificateDetails picks exactly one of them,
	 * testing for expiry first.
	 */
	private final static String CERTIFICATE_STATUS_NOT_YET_VALID = "Certificate is not yet valid";
	private final static String CERTIFICATE_STATUS_EXPIRED = "Certificate has expired";
	private final static String CERTIFICATE_STATUS_VALID = "Certificate is currently valid";
	/**
	 * The html wrapper lets the JLabel honour the br tags, so the warning shows on three lines
	 * instead of one wide line.
	 */
	private final static String CERTIFICATE_MULTIPLE_EXIST = "<html> Warning - Multiple Certificates exist in the certificate store with the same Certificate Name <br/>" +
			" and same expiry dates. Please select a certificate to continue signing, and contact the <br/>" +
			" SPEAR Service Desk to ensure you have the correct certificate installed. </html>";
	
	// Layout widgets on the view. Layout widgets are not accessed from anywhere else.
	private JLabel lblCertificate;
	private JLabel lblOrganisation;
	private JLabel lblExpires;
	private JLabel lblSelectCert;
	private JLabel lblSign;
	private JLabel textDuplicateCert;
	private JButton btnSign;
	private JButton btnCancel;
	private JButton btnCertificate;
	private JDialog dialogCertificates;
	private JTable tblCertificates;
	private JButton btnSelect;
	private JButton btnCertificateDetails;
	private JDialog dialogCertificateDetails;
	private JPanel statusPane;
	private JLabel lblCertIssuer;
	private JLabel lblCertSerialNo;
	private JLabel lblCertValidFrom;
	private JLabel lblCertValidTo;
	private JLabel lblCertUsage;
	private JLabel lblCertStatus;
	private JLabel lblCertABN;
	private JLabel lblCertSubj;
	
	// Interface to the presenter.
	private ISigningAppPresenter presenter;

	
	/** 
	 * Constructor.
	 */	
	public SigningAppView() {
		// Order matters: initComponents builds the main window first, then
		// initCertificateDetailsComponents runs while dialogCertificates is still null, because
		// that dialog is only built later by initCertificatesComponent.
		super("Signing Confirmation");
		
		// Initialize GUI components.
		initComponents();
		
		// Initialize certificate details component.
		initCertificateDetailsComponents();
	}
	
	
	/** 
	 * Setter for presenter.
	 * @param presenter - presenter to set.
	 */	
	public void setPresenter(ISigningAppPresenter presenter) {
		// Every button, window-close and table listener calls presenter directly, so this must be
		// set before open() lets the user act.
		this.presenter = presenter;
	}
	
	/** 
	 * Opens signing UI.
	 */	
	public void open() {
		setVisible(true);
	}
	
	/** 
	 * Closes signing UI.
	 */	
	public void close() {
		System.out.println("Closing app.");
		// This ends the whole JVM, not just this window, so nothing after a call to close() runs.
		System.exit(0);
	}
	
	/** 
	 * Displays message indicating that the session isn't valid.
	 */	
	public void invalidSession() {
		JOptionPane.showMessageDialog(this, "Invalid session.");
		// The message dialog is modal, so cancelSigning runs only after the user dismisses it.
		presenter.cancelSigning();
	}

	/** 
	 * Displays message indicating that the signing application version is unsupported.
	 */	
	public void invalidVersion() {
		JOptionPane.showMessageDialog(this, 
				"You are using an unsupported version of the Signing Application. Please download and install " +
				"the latest Signing Application from SPEAR and try again.");
		presenter.cancelSigning();
	}
	
	/** 
	 * Initializes certificate components.
	 * @param certificates - certificate details to pass to the certificate table component.
	 */	
	public void initCertificatesComponent(List<CertificateDetails> certificates) {
		// Create a modal dialog for the certificates.
		dialogCertificates = new JDialog(this, "Select Digital Certificate", true);
		// Hiding instead of disposing on close keeps the dialog and its table, so
		// displayCertificatesDialog can show it again.
		dialogCertificates.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		dialogCertificates.getContentPane().setBackground(Color.WHITE);
		dialogCertificates.getContentPane().setLayout(new BorderLayout());
		dialogCertificates.setPreferredSize(new Dimension(550, 400));
		
		// Initialize certificate table.
		initCertificatesTable(certificates);
		
		// Assign the table to a scrollable table.
		JScrollPane scrollPane = new JScrollPane(tblCertificates);
		scrollPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		tblCertificates.setFillsViewportHeight(true);
		
		// Create button panel.
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.LINE_AXIS));
		buttonPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		buttonPane.setBackground(Color.WHITE);
		
		// Create label to display the version of the signing app.
		JLabel lblVersion = new JLabel("Version 1.5");
		lblVersion.setAlignmentY(Component.TOP_ALIGNMENT);
		buttonPane.add(lblVersion);
		
		// Add a horizontal glue to ensure the buttons are aligned to the right of the panel.
		buttonPane.add(Box.createHorizontalGlue());
		
		// Create select button for the certificate dialog.
		btnSelect = new CustomButton("select", false);
		btnSelect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Get the selected row, if a row is selected.
				if (tblCertificates.getSelectedRow() != -1)
					presenter.selectCertificate(tblCertificates.getSelectedRow());
			}
		});
		buttonPane.add(btnSelect);
		
		// Create a rigid area to add padding between the buttons.
		buttonPane.add(Box.createRigidArea(new Dimension(10, 0)));
		
		// Create the cancel button for the certificate dialog.
		JButton btnCancel = new CustomButton("cancel", true);
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialogCertificates.dispose();
			}
		});
		buttonPane.add(btnCancel);
		
		// Create a rigid area to add padding between the buttons.
		buttonPane.add(Box.createRigidArea(new Dimension(10, 0)));
		
		// Create the certificate details dialog button.
		btnCertificateDetails = new CustomButton("details...", false);
		btnCertificateDetails.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (tblCertificates.getSelectedRow() != -1)
					presenter.showCertificateDetails(tblCertificates.getSelectedRow());
			}
		});
		buttonPane.add(btnCertificateDetails);
		
		// Add components to the certificates dialog.
		dialogCertificates.add(scrollPane, BorderLayout.CENTER);
		dialogCertificates.add(buttonPane, BorderLayout.PAGE_END);		
		dialogCertificates.pack();
		
		// A null argument centres the dialog on the screen.
		dialogCertificates.setLocationRelativeTo(null);
	}
	
	/** 
	 * Displays the selected certificate details.
	 * @param certificate - certificate details.
	 */	
	public void setCertificateDetails(CertificateDetails certificate) {
		// Display the certificate details.
		lblCertificate.setText(certificate.getSubjectName());
		lblOrganisation.setText(certificate.getSubjectOrganisation());
		// getValidToGMT is used as epoch milliseconds, the same way as in the table and in
		// isSelectedCertificate, so the expiry text matches the table's Expires column.
		lblExpires.setText(ObjectUtils.formatDate(new Date(certificate.getValidToGMT())));
		lblSelectCert.setVisible(false);
		textDuplicateCert.setVisible(false);
		// pack is repeated after hiding the two labels so the window shrinks to the remaining
		// rows; it is then centred again.
		pack();
		setLocationRelativeTo(null);
		
		// Close the dialog.
		dialogCertificates.dispose();
	}
	
	/** 
	 * Selects default certificate, and displays dialog with a list of certificates.
	 */	
	public void selectDefaultCertificate() {
		// Let the presenter display the certificates.
		presenter.displayCertificates();
	}
	
	/** 
	 * Displays the certificates dialog. 
	 * Highlights the selected certificate (default), if one is passed in.
	 * @param selectedCertificate - selected certificate.
	 */	
	public void displayCertificatesDialog(CertificateDetails selectedCertificate) {
		// With no default certificate, the dialog opens with no row selected, and select and
		// details do nothing until the user picks one.
		if (selectedCertificate != null) {
			// Iterate through the rows to see if one of them matches our certificate.
			TableModel tableModel = tblCertificates.getModel();
			
			for (int rowIndex = 0; rowIndex < tableModel.getRowCount(); rowIndex++) {
				// Do we have a match for the current row?
				if (isSelectedCertificate(selectedCertificate, tableModel, rowIndex)) {
					// A match, select the row.
					ListSelectionModel selectionModel = tblCertificates.getSelectionModel();
					// Setting the selection fires the table's selection listener, so
					// presenter.certificateSelected() also runs for this programmatic selection.
					selectionModel.setSelectionInterval(rowIndex, rowIndex);
					
					// Only the first matching row is selected; later rows with the same name,
					// organisation and expiry text are left unselected.
					break;
				}
			}
		}
		
		// Display the dialog.
		dialogCertificates.setVisible(true);
	}
	
	/**
	 * Matches a row by name (column 1), organisation (column 2) and formatted expiry (column 3),
	 * the same columns initCertificatesTable fills. The selected certificate's subject name and
	 * organisation must be non-null, since equals is called on them.
	 */
	private boolean isSelectedCertificate(CertificateDetails selectedCertificate, TableModel tableModel, int rowIndex) {
		boolean certDetailsMatch = false;
		
		// Does subject name match?
		if (selectedCertificate.getSubjectName().equals(tableModel.getValueAt(rowIndex, 1))) {

			// Does subject organisation match?
			if (selectedCertificate.getSubjectOrganisation().equals(tableModel.getValueAt(rowIndex, 2))) {
				// If all of the above criteria match we are checking certificate's expiry date.
				String selectedCertExpiryDate = ObjectUtils.formatDate(new Date(selectedCertificate.getValidToGMT()));
				// The expiry is compared as formatted text, so two certificates whose expiries
				// format to the same string count as the same row.
				String currentRowCertExpiryDate = (String)tableModel.getValueAt(rowIndex, 3);
				
				// Does the certificate expiry date match?
				if (selectedCertExpiryDate.equals(currentRowCertExpiryDate))
					certDetailsMatch = true;
			}
		}
		
		return certDetailsMatch;
	}
	
	/** 
	 * Displays certificate details.
	 * @param certificate - certificate for which the details are being displayed for.
	 */	
	public void showCertificateDetails(CertificateDetails certificate) {
		Date validFrom = new Date(certificate.getValidFromGMT());
		Date validTo = new Date(certificate.getValidToGMT());
		Date currentDate = new Date();
		
		// NOTE: To get newline character to work for all components.
		String subjectName = "<html>%s<br>%s</html>";
		
		// Set subject name and organisation.
		lblCertSubj.setText(String.format(subjectName, certificate.getSubjectName(), certificate.getSubjectOrganisation()));
		
		// Set A.B.N.
		lblCertABN.setText(certificate.getAbn());
		
		// Set certificate issuer details.
		String certIssuer = "<html>%s<br>%s<br>%s</html>";
		// String.format writes "null" for a missing issuer part rather than failing.
		lblCertIssuer.setText(String.format(certIssuer, certificate.getIssuerName(), certificate.getIssuerOrganisationUnit(), certificate.getIssuerOrganisation()));
		lblCertSerialNo.setText(certificate.getSerial());
		
		// Set validFrom and validTo dates.
		lblCertValidFrom.setText(ObjectUtils.formatDate(new Date(certificate.getValidFromGMT())));
		lblCertValidTo.setText(ObjectUtils.formatDate(validTo));
		
		// Replace digitalsignature and nonrepudiation with Authentication and Non-repudiation respectively.
		String usage = certificate.getUsage()
				.replace("digitalsignature", "Authentication")
				.replace("nonrepudiation", "Non-repudiation");
		lblCertUsage.setText(usage);
		
		// Determine the certificate status.
		String status = null;
		
		// Expiry wins over not-yet-valid: a certificate that is both gets the expired text. Equal
		// times fall through to currently valid.
		if (validTo.compareTo(currentDate) < 0)
			status = CERTIFICATE_STATUS_EXPIRED;
		else if (validFrom.compareTo(currentDate) > 0)
			status = CERTIFICATE_STATUS_NOT_YET_VALID;
		else
			status = CERTIFICATE_STATUS_VALID;
		
		// The border is always set, red or white; the white border on the white pane keeps the
		// dialog the same size in both cases.
		lblCertStatus.setText(status);
		
		// Check if the certificate expires in 30 (or less days).
		long diffDays = ObjectUtils.dateDiff(currentDate, validTo);
		
		// If 30 days or less we are displaying status in red.
		if (diffDays <= 30)
			statusPane.setBorder(BorderFactory.createLineBorder(Color.RED));
		else
			statusPane.setBorder(BorderFactory.createLineBorder(Color.WHITE));
		
		// Display certificate details dialog.
		dialogCertificateDetails.pack();
		// The details dialog is modal, so this call blocks until the user presses ok or closes it.
		dialogCertificateDetails.setLocationRelativeTo(null);
		dialogCertificateDetails.setVisible(true);
	}
	
	/** 
	 * Closes certificate details dialog.
	 */	
	public void closeCertificateDialog() {
		// Disposing allows the same dialog to be packed and shown again by showCertificateDetails.
		dialogCertificateDetails.dispose();
	}
	
	/** 
	 * Enables signing button and displays a message informing users that they can 
	 * now sign documents using this signing tool.
	 */	
	public void enableSigning() {
		lblSign.setVisible(true);
		// pack is needed because lblSign may have been hidden by setCertificateDetails or
		// enableDuplicateCertificateWarning; it is then centred again.
		pack();
		setLocationRelativeTo(null);
		
		btnSign.setEnabled(true);
	}
	
	/** 
	 * Enables the cancel button.
	 */	
	public void enableCancelButton() {
		btnCancel.setEnabled(true);
	}
	
	/** 
	 * Enables the certificates button.
	 */	
	public void enableCertificatesButton() {
		btnCertificate.setEnabled(true);
	}
	
	/** 
	 * Disables the sign, cancel and certificates button.
	 */	
	public void disableButtons() {
		btnSign.setEnabled(false);
		btnCancel.setEnabled(false);
		btnCertificate.setEnabled(false);
	}
	
	/** 
	 * Initializes GUI components.
	 */	
	private void initComponents() {
		// Override window processing in order to specify our own behavior.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		
		// Set background color for the frame.
		getContentPane().setBackground(Color.WHITE);
		
		// Set the layout to be border layout for the new content pane.
		getContentPane().setLayout(new BorderLayout());
		
		// Prevent user from re-sizing the window.
		setResizable(false);
		
		// With DO_NOTHING_ON_CLOSE, the window stays open when its close box is pressed; this
		// listener hands the close to the presenter instead.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent windowEvent) {
				presenter.cancelSigning();
	        }
	     });
		
		// Create the details panel.
		JPanel detailsPane = new JPanel();
		
		// Use grid bag to layout the labels.
		detailsPane.setLayout(new GridBagLayout());
		detailsPane.setBackground(Color.WHITE);
		
		// Define the constraints for controlling the layout.
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(10, 10, 0, 10);
		
		// Select certificate...title
		c.gridwidth = 6;
		c.gridx = 0;
		c.gridy = 0;
		JLabel lblSelect = new JLabel("Please select or confirm/change a Certificate");
		detailsPane.add(lblSelect, c);
		
		// 'Certificate:' label.
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = 1;
		detailsPane.add(new JLabel("<html><b>Certificate: </b></html>"), c);

		// Certificate label.
		c.gridwidth = 5;
		c.gridx = 1;
		c.gridy = 1;
		lblCertificate = new JLabel();
		detailsPane.add(lblCertificate, c);

		// 'Organisation:' label.
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = 2;
		detailsPane.add(new JLabel("<html><b>Organisation: </b></html>"), c);
		
		// Organisation label.
		c.gridwidth = 5;
		c.gridx = 1;
		c.gridy = 2;
		lblOrganisation = new JLabel();
		detailsPane.add(lblOrganisation, c);
		
		// 'Expires:' label.
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = 3;
		detailsPane.add(new JLabel("<html><b>Expires: </b></html>"), c);
		
		// Expires label.
		c.gridwidth = 5;
		c.gridx = 1;
		c.gridy = 3;
		lblExpires = new JLabel();
		detailsPane.add(lblExpires, c);
		
		// 'Default Certificate not selected' label.
		c.gridwidth = 6;
		c.gridx = 0;
		c.gridy = 4;
		lblSelectCert = new JLabel("A default Certificate has not been selected. Please select a Certificate.");
		lblSelectCert.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.RED), 
                BorderFactory.createEmptyBorder(10, 10, 10, 10)));
		// Hidden labels take no space when the window is packed; any code that shows this label
		// must pack again.
		lblSelectCert.setVisible(false);
		detailsPane.add(lblSelectCert, c);
		
		// 'By choosing sign...' label.
		c.gridwidth = 6;
		c.gridx = 0;
		c.gridy = 5;
		lblSign = new JLabel("By choosing 'sign' each document selected will be electronically signed.");
		detailsPane.add(lblSign, c);
		
		// 'Multiple Certificates exist...' warning label.
		c.gridwidth = 6;
		c.gridx = 0;
		c.gridy = 6;
		textDuplicateCert = new JLabel(CERTIFICATE_MULTIPLE_EXIST);
		textDuplicateCert.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.RED), 
                BorderFactory.createEmptyBorder(10, 10, 10, 10)));
		// Shown only by enableDuplicateCertificateWarning, which also hides lblSign in the same
		// step.
		textDuplicateCert.setVisible(false);
		detailsPane.add(textDuplicateCert, c);
		
		// Create button panel.
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.LINE_AXIS));
		buttonPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		buttonPane.setBackground(Color.WHITE);
		
		// Create label to display the version of the signing app.
		JLabel lblVersion = new JLabel("Version 1.5");
		lblVersion.setAlignmentY(Component.TOP_ALIGNMENT);
		buttonPane.add(lblVersion);
		
		// Add a horizontal glue to ensure the buttons are aligned to the right of the panel.
		buttonPane.add(Box.createHorizontalGlue());
		
		// Sign button.
		btnSign = new CustomButton("sign", false);
		
		btnSign.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				presenter.signDocuments();
			}
		});
		buttonPane.add(btnSign, c);
		
		// Create a rigid area to add padding between the buttons.
		buttonPane.add(Box.createRigidArea(new Dimension(10, 0)));
		
		// Cancel button.
		btnCancel = new CustomButton("cancel", false);
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				presenter.cancelSigning();
			}
		});
		buttonPane.add(btnCancel, c);
		
		// Create a rigid area to add padding between the buttons.
		buttonPane.add(Box.createRigidArea(new Dimension(10, 0)));
		
		// Certificate button.
		btnCertificate = new CustomButton("certificate...", false);
		btnCertificate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				presenter.displayCertificates();
			}
		});
		
		// Add the buttons to the panel.
		buttonPane.add(btnCertificate, c);
		
		// Add panels to the frame.
		add(detailsPane, BorderLayout.CENTER);
		add(buttonPane, BorderLayout.PAGE_END);
		
		// Make the detail panel fit the window.
		pack();
		setLocationRelativeTo(null);
	}
	
	/** 
	 * Initializes certificate details components.
	 */	
	private void initCertificateDetailsComponents() {
		dialogCertificateDetails = new JDialog(dialogCertificates, "Certificate Details", true);
		dialogCertificateDetails.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		dialogCertificateDetails.getContentPane().setBackground(Color.WHITE);
		dialogCertificateDetails.getContentPane().setLayout(new GridBagLayout());
		
		// Define the constraints for controlling the layout.
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 10, 5, 5);
		
		// 'Subject:' label
		c.gridwidth = 1;
		c.gridy = 0;
		c.gridx = 0;
		c.anchor = GridBagConstraints.FIRST_LINE_START;
		dialogCertificateDetails.add(new JLabel("Subject:"), c);
		
		// Insets switch between caption and value columns: caption cells get more room on the
		// left, value cells more room on the right.
		c.insets = new Insets(5, 5, 5, 10);
		c.gridy = 0;
		c.gridx = 1;
		lblCertSubj = new JLabel("");
		dialogCertificateDetails.add(lblCertSubj, c);
		
		// 'A.B.N.:' label.
		c.insets = new Insets(5, 10, 5, 5);
		c.gridy = 1;
		c.gridx = 0;
		dialogCertificateDetails.add(new JLabel("A.B.N.:"), c);
		
		c.insets = new Insets(5, 5, 5, 10);
		c.gridy = 1;
		c.gridx = 1;
		lblCertABN = new JLabel();
		dialogCertificateDetails.add(lblCertABN, c);
		
		// 'Issuer:' label.
		c.insets = new Insets(5, 10, 5, 5);
		c.gridy = 2;
		c.gridx = 0;
		dialogCertificateDetails.add(new JLabel("Issuer: "), c);
		
		c.insets = new Insets(5, 5, 5, 10);
		c.gridy = 2;
		c.gridx = 1;
		lblCertIssuer = new JLabel();
		dialogCertificateDetails.add(lblCertIssuer, c);
		
		// 'Serial Number:' label.
		c.insets = new Insets(5, 10, 5, 5);
		c.gridy = 3;
		c.gridx = 0;
		dialogCertificateDetails.add(new JLabel("<html>Serial<br>Number:</html>"), c);
		
		c.insets = new Insets(5, 5, 5, 10);
		c.gridy = 3;
		c.gridx = 1;
		lblCertSerialNo = new JLabel();
		dialogCertificateDetails.add(lblCertSerialNo, c);
		
		// 'Valid From:' label.
		c.insets = new Insets(5, 10, 5, 5);
		c.gridy = 4;
		c.gridx = 0;
		dialogCertificateDetails.add(new JLabel("Valid From:"), c);
		
		c.insets = new Insets(5, 5, 5, 10);
		c.gridy = 4;
		c.gridx = 1;
		lblCertValidFrom = new JLabel();
		dialogCertificateDetails.add(lblCertValidFrom, c);
		
		// 'Valid To:' label.
		c.gridwidth = 2;
		// Valid To is a panel across both columns so its border can be turned red by
		// showCertificateDetails. The 22-pixel gap lines the date up with the value column.
		c.insets = new Insets(2, 5, 2, 5);
		c.gridy = 5;
		c.gridx = 0;
		statusPane = new JPanel();
		statusPane.setLayout(new BoxLayout(statusPane, BoxLayout.LINE_AXIS));
		statusPane.setBackground(Color.WHITE);
		statusPane.add(Box.createRigidArea(new Dimension(5, 0)));
		statusPane.add(new JLabel("Valid To: "),c);
		
		statusPane.add(Box.createRigidArea(new Dimension(22, 0)));

		lblCertValidTo = new JLabel();
		statusPane.add(lblCertValidTo,c);
		
		dialogCertificateDetails.add(statusPane,c);
		
		// 'Usage:' label.
		c.gridwidth = 1;
		c.insets = new Insets(5, 10, 5, 5);
		c.gridy = 6;
		c.gridx = 0;
		dialogCertificateDetails.add(new JLabel("Usage: "), c);
		
		c.insets = new Insets(5, 5, 5, 10);
		c.gridy = 6;
		c.gridx = 1;
		lblCertUsage = new JLabel();
		dialogCertificateDetails.add(lblCertUsage, c);
		
		// 'Status:' label.
		c.insets = new Insets(5, 10, 5, 5);
		c.gridy = 7;
		c.gridx = 0;
		dialogCertificateDetails.add(new JLabel("Status: "), c);
		
		c.insets = new Insets(5, 5, 5, 10);
		c.gridy = 7;
		c.gridx = 1;
		lblCertStatus = new JLabel();
		dialogCertificateDetails.add(lblCertStatus, c);
		
		// Add certificate details pane label.
		c.insets = new Insets(5, 10, 5, 5);
		c.gridy = 8;
		c.gridx = 0;
		c.anchor = GridBagConstraints.SOUTHWEST;
		dialogCertificateDetails.add(new JLabel("Version 1.5"), c);
		
		// The ok button shares row 8 with the version label. Spanning both columns with fill NONE
		// and a PAGE_END anchor centres it at its preferred size at the bottom of the row.
		c.gridwidth = 2;
		c.insets = new Insets(10, 5, 5, 5);
		c.gridy = 8;
		c.gridx = 0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.PAGE_END;

		// Add button to close the dialog.
		JButton btnOk = new CustomButton("ok", true);
		btnOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				presenter.hideCertificates();
			}
		});
		dialogCertificateDetails.add(btnOk, c);
	}
	
	/** 
	 * Initializes certificate table.
	 * @param certificates - certificate details to pass to the certificate table component.
	 */	
	private void initCertificatesTable(List<CertificateDetails> certificates) {
		// Create column names.
		String[] columnNames = new String[] { "Valid", "Certificate", "Organisation", "Expires" };
		
		// Create data to be stored in the rows and columns.
		Object[][] data = new Object[certificates.size()][4];
		// i tracks the row in step with the iterator; it is advanced on the last column, after the
		// row is filled.
		int i = 0;
		
		for (Iterator<CertificateDetails> iterator = certificates.iterator(); iterator.hasNext(); ) {
		    CertificateDetails certificate = iterator.next();
		    
		    // Determine if the certificate is valid.
			Date validTo = new Date(certificate.getValidToGMT());
			Date currentDate = new Date();
			
			// Only validTo is checked here. An expiry equal to now, or before it, gets the invalid
			// icon; validFrom is not consulted.
			data[i][0] = validTo.compareTo(currentDate) > 0 ? ICON_VALID : ICON_INVALID;
			
			// Certificate name.
			data[i][1] = certificate.getSubjectName();
			
			// Certificate organisation.
			data[i][2] = certificate.getSubjectOrganisation();
			
			// Certificate expiry date.
			data[i++][3] = ObjectUtils.formatDate(validTo);
		}
		
		// Initialize table with columns and data.
		tblCertificates = new JTable(new DefaultTableModel(data, columnNames) {
			// Disable cell edit ability.
			public boolean isCellEditable( int row, int column ) {
		        // Returning false for every cell lets a double-click select a row instead of
		        // starting an edit.
		        return false;
		    }
			
			// Set valid column to contain an icon.
			public Class<?> getColumnClass( int columnIndex ) {
		        // Declaring column 0 as ImageIcon makes JTable draw the icon rather than the
		        // object's text.
		        return columnIndex == 0 ? ImageIcon.class : Object.class;
		    }
        });
		
		// Notify the presenter when a certificate is selected.
		tblCertificates.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			// Deselection also fires this listener; the row check stops the presenter from being
			// told about an empty selection.
			@Override
			public void valueChanged(ListSelectionEvent event) {
				// Is a row selected?
				if (tblCertificates.getSelectedRow() > -1)
					presenter.certificateSelected();
			}
		});
		
		// Set height of the rows.
		tblCertificates.setRowHeight(35);
		
		// Get the column model.
		TableColumnModel columnModel = tblCertificates.getColumnModel();
		
		// Define width of the Valid and Expires columns.
		columnModel.getColumn(0).setPreferredWidth(30);
		// Preferred widths are hints; the table still stretches the columns to fill the viewport.
		columnModel.getColumn(3).setPreferredWidth(30);
		
		// Get table header.
		JTableHeader th = tblCertificates.getTableHeader();
		th.setBackground(Color.WHITE);
		
		// Get table columns.
		Enumeration<TableColumn> columns = columnModel.getColumns();
		
		// Define custom table cell renderer that will make the column header text bold.
		TableCellRenderer renderer = new TableCellRenderer() {
			// Add padding to the cells.
			Border padding = BorderFactory.createEmptyBorder(10, 10, 10, 10);
			
			@Override
			public Component getTableCellRendererComponent(JTable table,
					Object value, boolean isSelected, boolean hasFocus, int row,
					int column) {
			    // The header values are the column-name strings, so this cast holds; a new label
			    // is made for each header cell.
			    JLabel label = new JLabel((String)value);
			    
			    label.setHorizontalAlignment(JLabel.CENTER);
			    label.setFont(label.getFont().deriveFont(15.0f));
			    // Deriving bold from the 15-point font keeps the size; both derived fonts are
			    // needed for large bold header text.
			    label.setFont(label.getFont().deriveFont(Font.BOLD));
			    label.setBackground(Color.WHITE);
			    label.setBorder(padding);
			    
			    return label;
			}
		};
		
		// Set column header renderers.
		while (columns.hasMoreElements()) {
			TableColumn column = columns.nextElement();
			column.setHeaderRenderer(renderer);
		}
	}

	/**
	 * Sets cursor to wait cursor.
	 */
	@Override
	public void displayWaitCursor() {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	/**
	 * Sets cursor to default value.
	 */
	@Override
	public void displayNormalCursor() {
		// A null cursor makes the frame fall back to its default arrow cursor.
		setCursor(null);
	}

	/**
	 * Enables select button on the certificates panel.
	 */
	@Override
	public void enableSelectButton() {
		btnSelect.setEnabled(true);
	}

	/**
	 * Enables details button on the certificates panel.
	 */
	@Override
	public void enableDetailsButton() {
		btnCertificateDetails.setEnabled(true);
	}

	/**
	 * All buttons use this class so their colours follow their enabled state. Sign, main-window
	 * cancel, certificate, select and details start disabled and are enabled by the presenter.
	 */
	private class CustomButton extends JButton {
        final Color FOREGROUND_COLOR_DISABLED = Color.decode("#ACA899");
        final Color BACKGROUND_COLOR_DISABLED = Color.decode("#E0E0E0");
        final Color FOREGROUND_COLOR_ENABLED = Color.WHITE;
        final Color BACKGROUND_COLOR_ENABLED = Color.decode("#209CD6");

        CustomButton(String text, boolean isEnabled) {
            super(text);
            // The colour fields are only assigned after super(text) returns, so the colours are
            // applied here, not by the superclass constructor.
            setEnabled(isEnabled);
        }
        
        public void setEnabled(boolean isEnabled) {
            super.setEnabled(isEnabled);
            if (isEnabled) {
                setBackground(BACKGROUND_COLOR_ENABLED);
                setForeground(FOREGROUND_COLOR_ENABLED);
            }
            else {
                setBackground(BACKGROUND_COLOR_DISABLED);
                setForeground(FOREGROUND_COLOR_DISABLED);
            }
        }
    }

	@Override
	public void signingFailed(String error) {
		 JOptionPane.showMessageDialog(this, error);
	}
	
	@Override
	public void enableDuplicateCertificateWarning() {
		lblSign.setVisible(false);
		textDuplicateCert.setVisible(true);
		// This packs without re-centring, so the window grows from its current position to fit the
		// warning.
		pack();
	}
}
