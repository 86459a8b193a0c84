/*
 * Checked exception with only the default constructor, carrying no message or cause.
 */
package au.gov.quavenor.ec.signing.crypto;

public class EmptyKeyStoreException extends Exception{

	private static final long serialVersionUID = -5360378737062575305L;

}
