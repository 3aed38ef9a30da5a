/*
 * Splits an identifier into a type chosen by its first two characters, "00" through "04", and the
 * remaining text. For example, "01ABC" gives ACQID_TRANSREF with value "ABC", and "02" alone gives
 * PAN_HASH with an empty value. A null id or any other prefix throws IllegalArgumentException, and
 * a string shorter than two characters throws from substring.
 */
package app.terminal;

public class PrefixedId {

    private final IdType type;
    private final String value;

    public PrefixedId(String id) {
        if (id == null) {
            throw new IllegalArgumentException();
        }
        switch (id.substring(0, 2)) {
            case "00": {
                this.type = IdType.TID_TRANSSEQ;
                this.value = id.substring(2);
                break;
            }
            case "01": {
                this.type = IdType.ACQID_TRANSREF;
                this.value = id.substring(2);
                break;
            }
            case "02":
                this.type = IdType.PAN_HASH;
                this.value = id.substring(2);
                break;
            case "03": {
                this.type = IdType.PAR;
                this.value = id.substring(2);
                break;
            }
            case "04": {
                this.type = IdType.TOKEN_PAN;
                this.value = id.substring(2);
                break;
            }
            default:
                throw new IllegalArgumentException();
        }
    }

    public enum IdType {
        TID_TRANSSEQ,
        ACQID_TRANSREF,
        PAN_HASH,
        PAR,
        TOKEN_PAN
    }
}
