/*
 * Holds a transaction reference and converts it to and from the text form
 * source:sequence:type:reference. Source codes 0, 1 and 2 map to SOURCE_SPECIAL, SOURCE_SIX and
 * SOURCE_EP2. Type codes 1, 2 and 3 map to REFTYPE_REF_NUM, REFTYPE_TID_SEQ_CNT and
 * REFTYPE_SAFERPAY, and toString writes the same codes back. For example, "0:0:3:abc" parses to
 * SOURCE_SPECIAL, sequence 0, REFTYPE_SAFERPAY and "abc".
 */
package app.terminal;

public class TransactionRef {

    private final Source source;
    private final int sequence;
    private final RefType refType;
    private final String reference;

    /**
     * Takes the fields as given; toString then throws NullPointerException when source or type is
     * null, because a switch on a null enum does.
     */
    public TransactionRef(Source source, int sequence, RefType type,
                          String reference) {
        this.source = source;
        this.sequence = sequence;
        this.refType = type;
        this.reference = reference;
    }

    public TransactionRef(String encoded) {
        // split drops trailing empty strings, so "0:0:3:" has three parts and is rejected. A
        // reference containing a colon gives more than four parts and is rejected too.
        String parts[] = encoded.split(":");
        if (parts.length != 4) {
            throw new IllegalArgumentException("Invalid format");
        }
        // Non-numeric codes throw NumberFormatException, itself an IllegalArgumentException;
        // leading zeros are accepted, so "00" reads as 0.
        switch (Integer.parseInt(parts[0])) {
            case 0:
                this.source = Source.SOURCE_SPECIAL;
                break;
            case 1:
                this.source = Source.SOURCE_SIX;
                break;
            case 2:
                this.source = Source.SOURCE_EP2;
                break;
            default:
                throw new IllegalArgumentException(String.format(
                        "Invalid SourceID '%s'", parts[0]));

        }
        this.sequence = Integer.parseInt(parts[1]);
        switch (Integer.parseInt(parts[2])) {
            case 1:
                this.refType = RefType.REFTYPE_REF_NUM;
                break;
            case 2:
                this.refType = RefType.REFTYPE_TID_SEQ_CNT;
                break;
            case 3:
                this.refType = RefType.REFTYPE_SAFERPAY;
                break;
            default:
                throw new IllegalArgumentException(String.format(
                        "Invalid TrxRefType '%s'", parts[2]));
        }
        this.reference = parts[3];
    }

    public int getSequence() {
        return this.sequence;
    }

    public RefType getRefType() {
        return this.refType;
    }

    public String getReference() {
        return this.reference;
    }

    public Source getSource() {
        return this.source;
    }

    @Override
    public String toString() {
        String parts[] = new String[4];
        switch (this.source) {
            case SOURCE_SPECIAL:
                parts[0] = "0";
                break;
            case SOURCE_SIX:
                parts[0] = "1";
                break;
            case SOURCE_EP2:
                parts[0] = "2";
                break;
        }
        // The sequence is written in plain decimal, so a parsed "007" comes back as "7".
        parts[1] = String.format("%d", this.sequence);
        switch (this.refType) {
            case REFTYPE_REF_NUM:
                parts[2] = "1";
                break;
            case REFTYPE_TID_SEQ_CNT:
                parts[2] = "2";
                break;
            case REFTYPE_SAFERPAY:
                parts[2] = "3";
                break;
        }
        parts[3] = this.reference;

        return String.format("%s:%s:%s:%s", parts[0], parts[1], parts[2],
                parts[3]);
    }

    public enum RefType {
        REFTYPE_REF_NUM,
        REFTYPE_TID_SEQ_CNT,
        REFTYPE_SAFERPAY
    }

    public enum Source {
        SOURCE_SIX,
        SOURCE_EP2,
        SOURCE_SPECIAL
    }
}
