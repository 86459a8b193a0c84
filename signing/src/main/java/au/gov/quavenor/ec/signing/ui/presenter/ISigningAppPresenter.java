/*
 * Declares the signing window's user actions, such as selecting, signing and cancelling, plus
 * run(), which starts the session.
 */
package au.gov.quavenor.ec.signing.ui.presenter;

public interface ISigningAppPresenter {

	public void run();
	public void displayCertificates();
	public void signDocuments();
	public void cancelSigning();
	public void selectCertificate(int index);
	public void showCertificateDetails(int index);
	public void hideCertificates();
	public void certificateSelected();
}
