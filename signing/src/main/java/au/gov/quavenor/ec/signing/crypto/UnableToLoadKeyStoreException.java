/*
 * Checked exception for a keystore that could not be loaded, built from either a message or a
 * cause.
 */
package au.gov.quavenor.ec.signing.crypto;

public class UnableToLoadKeyStoreException extends Exception{

	private static final long serialVersionUID = 1L;

	public UnableToLoadKeyStoreException(String message) {
		super(message);
	}

	public UnableToLoadKeyStoreException(Throwable cause) {
		super(cause);
	}
}
