package au.gov.quavenor.ec.signing.ui.view;

import au.gov.quavenor.ec.signing.dto.CertificateDetails;
import au.gov.quavenor.ec.signing.ui.presenter.ISigningAppPresenter;

import java.util.List;

/**
 * Signing applet UI interface.
 *
 */
public interface ISigningAppView {

    /*
     * ********************************* View Mutators *********************************
     */
    /**
     * Sets the view's presenter.
     *
     * @param presenter
     */
    public void setPresenter(ISigningAppPresenter presenter);

    /**
     * Opens the signing UI.
     */
    public void open();

    /**
     * Initialises the certificates component to drive certificates functionality.
     *
     * @param certificates
     */
    public void initCertificatesComponent(List<CertificateDetails> certificates);

    /**
     * Set details of selected certificate on view.
     *
     * @param details
     */
    public void setCertificateDetails(CertificateDetails details);

    /**
     * Select default/first certificate.
     */
    public void selectDefaultCertificate();

    /**
     * Opens certificates dialog and displays details of given certificate.
     *
     * @param certificateDetails
     */
    public void displayCertificatesDialog(CertificateDetails certificateDetails);
    
    /**
     * Closes the signing UI.
     */
    public void close();

    /**
     * Diplsay certificate details for given certificate.
     *
     * @param certificate
     */
    public void showCertificateDetails(CertificateDetails certificate);

    /**
     * Display invalid session message and close UI.
     */
    public void invalidSession();

    /**
     * Display invalid version message and close UI.
     */
    public void invalidVersion();

    /**
     * Close certificate details dialog.
     */
    public void closeCertificateDialog();

    /**
     * Enable signing/'check' button.
     */
    public void enableSigning();

    /**
     * Disable buttons during signing process.
     */
    public void disableButtons();

    /**
     * Display a wait cursor.
     */
    public void displayWaitCursor();

    /**
     * Return to normal cursor.
     */
    public void displayNormalCursor();

    /**
     * Enable cancel button.
     */
    public void enableCancelButton();

    /**
     * Enable certificates button.
     */
    public void enableCertificatesButton();

    /**
     * Enable select button.
     */
    public void enableSelectButton();

    /**
     * Enable details button.
     */
    public void enableDetailsButton();

    /**
     * Signing failed.
     */
    public void signingFailed(String errorMsg);

    /**
     * Display duplicate certificate warning.
     */
	void enableDuplicateCertificateWarning();
}
