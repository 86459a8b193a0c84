package au.gov.quavenor.ec.signing.util;

/**
 * One ASN1 value: its tag number and content bytes; the content length is the content's size.
 */
public class ASN1Type {

    private final int tag;
    private final byte[] content;

    public ASN1Type(int tag, int contentLength, byte[] content) {
        this.tag = tag;
        this.content = content;
    }

    public int getTag() {
        return tag;
    }

    public byte[] getContent() {
        return content;
    }
}
