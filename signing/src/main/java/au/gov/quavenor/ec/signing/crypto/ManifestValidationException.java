/*
 * Checked exception whose message gives the validity result and the problem text.
 */
package au.gov.quavenor.ec.signing.crypto;

public class ManifestValidationException extends Exception{
 
	private static final long serialVersionUID = -7514012158417934793L;

	public ManifestValidationException(String cause) {
        super(cause);
    }
}
