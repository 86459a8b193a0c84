package au.gov.quavenor.ec.signing.util;

/**
 * Parser validation exception with no encoded exception message response.
 */
public class ASN1ParserException extends Exception {

    /*
     * ************************************ Constants ************************************
     */
    private static final long serialVersionUID = 1L;

    /*
     * ******************************** Constructor(s) ***********************************
     */
    /**
     * Overloaded constructor.
     */
    public ASN1ParserException() {}

    /**
     * Overloaded constructor.
     *
     * @param message
     */
    public ASN1ParserException(String message) {
        // Checked, so callers of the parser must handle values that cannot be parsed.
        super(message);
    }

    /**
     * Overloaded constructor.
     *
     * @param message
     * @param cause
     */
    public ASN1ParserException(String message, Throwable cause) {
        // Keeps the underlying cause so the original failure stays in the stack trace.
        super(message, cause);
    }

}
