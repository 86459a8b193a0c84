/*
 * Message-less checked exception, thrown when no certificate has digital signature usage.
 */
package au.gov.quavenor.ec.signing.crypto;

public class NoValidCertificateFoundException extends Exception{

	private static final long serialVersionUID = -5360378737062575305L;
}
