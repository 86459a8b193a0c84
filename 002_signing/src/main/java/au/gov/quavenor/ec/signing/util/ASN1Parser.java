/*
 * Decodes the DER value of a certificate extension into text. getType reads one tag-length-value
 * header, and parse unwraps an optional OCTET STRING before handling a BIT STRING or IA5String.
 * Key usage bits become a comma-separated list of names, and an IA5String comes back as its
 * characters.
 */
package au.gov.quavenor.ec.signing.util;

import java.util.ArrayList;
import java.util.List;

public class ASN1Parser {

	public static final int TAG_MASK = 0x1F;// 5 bits
	public static final int LENGTH_MASK = 0x7F;// 7 bits

	public static final String DIGITAL_SIGNATURE = "digitalsignature";
	public static final String NON_REPUDIATION = "nonrepudiation";
	public static final String KEY_ENCIPHERMENT = "keyencipherment";
	public static final String DATA_ENCIPHERMENT = "dataencipherment";
	public static final String KEY_AGREEMENT = "keyagreement";
	public static final String KEY_CERT_SIGN = "keycertsign";
	public static final String CRL_SIGN = "crlsign";
	public static final String ENCIPHER_ONLY = "encipheronly";
	public static final String DECIPHER_ONLY = "decipheronly";

	/**
	 * Position i names bit i of the key usage BIT STRING, so the order here matters.
	 */
	private final String usageName[] = { DIGITAL_SIGNATURE, NON_REPUDIATION, KEY_ENCIPHERMENT, DATA_ENCIPHERMENT, KEY_AGREEMENT,
			KEY_CERT_SIGN, CRL_SIGN, ENCIPHER_ONLY, DECIPHER_ONLY };

	public String getABN(byte[] value) throws ASN1ParserException {
		return new String(parse(value));
	}

	public String getKeyUsage(byte[] value) throws ASN1ParserException {
		byte[] bitString = parse(value);

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bitString.length; i++) {
			// decodeBitString gives one 0 or 1 per bit; for example, bits 1,0,1 give
			// "digitalsignature,keyencipherment".
			if (bitString[i] == 1) {
				sb.append(usageName[i]).append(",");
			}
		}
		// Drops the trailing comma; when no bit is set, the result is empty.
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}

		return sb.toString();
	}

	private byte[] parse(byte[] value) throws ASN1ParserException {
		ASN1Type currentType = getType(value);
		// Extension values come wrapped in an OCTET STRING, which is unwrapped once before the
		// inner type is read.
		if (currentType.getTag() == 4) {
			currentType = getType(currentType.getContent()); // OCTET STRING
		}

		if (currentType.getTag() == 3) {
			return decodeBitString(currentType.getContent()); //BIT STRING
		}
		if (currentType.getTag() == 22) {
			return currentType.getContent(); //IA5String
		}
		String message = "Unexpected ASN1 type: " + currentType.getTag();
		throw new ASN1ParserException(message);
	}

	private ASN1Type getType(byte[] buffer) throws ASN1ParserException {
		// Get length octet
		// Length octet is always 1 byte
		if (buffer == null || buffer.length == 0) {
			String message = "Input ASN1 value is null or empty";
			throw new ASN1ParserException(message);
		}

		int tag = buffer[0] & TAG_MASK;
		// Only the short length form is read: a single byte after the tag, with content starting
		// at offset 2.
		int contentLength = buffer[1] & LENGTH_MASK;

		byte[] content = new byte[contentLength];
		System.arraycopy(buffer, 2, content, 0, contentLength);

		return new ASN1Type(tag, contentLength, content);
	}

	private byte[] decodeBitString(byte[] content) {

		List<Integer> buffer = new ArrayList<Integer>();

		// The leading content byte counts the padding bits at the end of the last byte.
		int noUnusedBits = content[0];

		for (int i = 1; i < content.length; i++) {
			byte cbyte = content[i];
			for (int j = 0; j < 8; j++) {
				if (((int) cbyte & 0x80) == 0x80) {
					buffer.add(1);
				} else {
					buffer.add(0);
				}
				cbyte <<= 1;
				// On the last byte, stops after 8 minus the unused count bits; for example,
				// content {0x05, 0xA0} yields 1,0,1.
				if (i == content.length - 1) {
					if (j + noUnusedBits == 7) {
						break;
					}
				}
			}
		}

		int bufSize = buffer.size();
		byte[] bitString = new byte[bufSize];
		for (int i = 0; i < bufSize; i++) {
			bitString[i] = (byte) buffer.get(i).intValue();
		}

		return bitString;
	}
}
