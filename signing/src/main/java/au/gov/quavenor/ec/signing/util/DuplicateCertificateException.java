package au.gov.quavenor.ec.signing.util;

/**
 * Thrown when the two best matching certificates are equal, so no default can be chosen.
 */
public class DuplicateCertificateException extends Exception {

	private static final long serialVersionUID = 1L;
}
