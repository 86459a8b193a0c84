/*
 * Checked exception that carries the cause of failing to get a private key.
 */
package au.gov.quavenor.ec.signing.crypto;

public class UnableToExtractPrivateKeyException extends Exception{

	private static final long serialVersionUID = 1L;

	public UnableToExtractPrivateKeyException(Throwable cause) {
		super(cause);
	}
}
