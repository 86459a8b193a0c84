package au.gov.quavenor.ec.signing.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility with utility functions for extracting information from an ASN1 encoded certificate.
 *
 */
public class ASN1Parser {

    /*
     * ************************************ Constants ************************************
     */
    public static final int TAG_MASK = 0x1F;
    /**
     * Only the short length form is read: the low seven bits of the second byte are the content
     * length, so content starts at offset 2 and is at most 127 bytes.
     */
    public static final int LENGTH_MASK = 0x7F;

    /**
     * The order of these names matters through usageName, where position i names key usage bit i.
     */
    public static final String DIGITAL_SIGNATURE = "digitalsignature";
    public static final String NON_REPUDIATION = "nonrepudiation";
    public static final String KEY_ENCIPHERMENT = "keyencipherment";
    public static final String DATA_ENCIPHERMENT = "dataencipherment";
    public static final String KEY_AGREEMENT = "keyagreement";
    public static final String KEY_CERT_SIGN = "keycertsign";
    public static final String CRL_SIGN = "crlsign";
    public static final String ENCIPHER_ONLY = "encipheronly";
    public static final String DECIPHER_ONLY = "decipheronly";

    /*
     * *********************************** Variables ************************************
     */
    private final String[] usageName = new String[] { DIGITAL_SIGNATURE, NON_REPUDIATION, KEY_ENCIPHERMENT, DATA_ENCIPHERMENT,
        KEY_AGREEMENT, KEY_CERT_SIGN, CRL_SIGN, ENCIPHER_ONLY, DECIPHER_ONLY };

    /*
     * ********************************** Accessors *************************************
     */
    /**
     * Gets the value of the Australian Business Number (ABN) field from this ASN1 encoded value.
     *
     * @return
     * @throws ASN1ParserException if the given ASN1 value could not be parsed.
     */
    public String getABN(byte[] value) throws ASN1ParserException {
        // The raw content bytes are turned into text with the platform default charset.
        return new String(parse(value));
    }

    /**
     * Gets the key usage from this ASN1 encoded value.
     *
     * @return
     * @throws ASN1ParserException if the given ASN1 value could not be parsed.
     */
    public String getKeyUsage(byte[] value) throws ASN1ParserException {

        byte[] bitString = parse(value);
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < bitString.length; i++) {
            // Bit i of the key usage is named by usageName[i]; bits 1,0,1 give
            // "digitalsignature,keyencipherment".
            if (bitString[i] == 1) {
                sb.append(usageName[i]);
                sb.append(",");
            }
        }

        // Trim the trailing comma
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();
    }

    /**
     * Parses the given byte array as an 'ASN1 octets of an ASN1 bit string', a single ASN1 bit string or an
     * IA5 string (tag 22).
     *
     * @param value the byte array containing the ASN1 string.
     * @return a byte array containing the bit values (ie 1/0) extracted, or the raw string content.
     * @throws ASN1ParserException if the given ASN1 value could not be parsed.
     */
    private byte[] parse(byte[] value) throws ASN1ParserException {
        ASN1Type currentType = getType(value);

        // Octet string: unwrap the nested value
        if (currentType.getTag() == 4) {
            // Only one level of octet string wrapping is removed before the bit string or IA5
            // string check.
            currentType = getType(currentType.getContent());
        }

        // Bit string
        if (currentType.getTag() == 3) {
            return decodeBitString(currentType.getContent());
        }
        // IA5 string
        else if (currentType.getTag() == 22) {
            return currentType.getContent();
        }
        else {
            throw new ASN1ParserException("Unexpected ASN1 type: " + currentType.getTag());
        }
    }

    /**
     * Parses the given ASN1 value into an {@link ASN1Type} object.
     *
     * @param buffer
     * @return
     * @throws ASN1ParserException if the byte was null or empty.
     */
    private ASN1Type getType(byte[] buffer) throws ASN1ParserException {
        if (buffer == null || buffer.length == 0) {
            throw new ASN1ParserException("Input ASN1 value is null or empty");
        }

        // The low five bits give the tag number and drop the class and constructed bits, so 0x04
        // gives 4 (octet string), 0x03 gives 3 (bit string) and 0x16 gives 22 (IA5 string).
        int tag = buffer[0] & TAG_MASK;
        int contentLength = buffer[1] & LENGTH_MASK;

        byte[] content = new byte[contentLength];
        System.arraycopy(buffer, 2, content, 0, contentLength);

        return new ASN1Type(tag, contentLength, content);
    }

    /**
     * Parses a bit string into an array of 0-N bit values (1/0).
     *
     * @param content the bit string content, starting with the number of unused bits.
     */
    private byte[] decodeBitString(byte[] content) {

        List<Integer> buffer = new ArrayList<Integer>();
        byte cbyte;

        // Get # of unused bits at end of bit string
        int noUnusedBits = content[0];
        for (int i = 1; i < content.length; i++) {
            cbyte = content[i];
            // Bits are read most significant first. On the last byte the loop stops once the
            // unused bits are reached: with 3 unused bits it stops after j = 4, so 5 bits are
            // kept.
            for (int j = 0; j < 8; j++) {
                if ((cbyte & 0x80) == 128) {
                    buffer.add(1);
                }
                else {
                    buffer.add(0);
                }
                cbyte <<= 1;
                // Stop if all remaining bits are 'unused'
                if ((i == content.length - 1) && (j + noUnusedBits == 7)) {
                    break;
                }
            }
        }

        // Convert list to an array
        int bufSize = buffer.size();
        byte[] bitString = new byte[bufSize];
        for (int i = 0; i < bufSize; i++) {
            bitString[i] = buffer.get(i).byteValue();
        }

        return bitString;
    }

}
