/*
 * Matches a TransactionRef against an optional source, sequence and reference type, and names the
 * dispatcher to use when it matches. A null source, a null type and a sequence of -1 act as
 * wildcards, so a rule with all three unset matches every reference. A null handler is rejected.
 */
package app.terminal;

public class RouteRule {

    private TransactionRef.Source source = null;
    private int sequence = -1;
    private TransactionRef.RefType refType = null;

    private TerminalEventDispatcher handler = null;

    public RouteRule(TransactionRef.Source source, int sequence, TransactionRef.RefType refType, TerminalEventDispatcher handler) {
        if (handler == null) {
            throw new IllegalArgumentException();
        }
        this.source = source;
        this.sequence = sequence;
        this.refType = refType;
        this.handler = handler;
    }

    public TerminalEventDispatcher getHandler() {
        return handler;
    }

    /**
     * Example: the rule SOURCE_SPECIAL, 0, REFTYPE_SAFERPAY matches "0:0:3:x" but not "1:0:3:x",
     * because the source check fails first.
     */
    public boolean matches(TransactionRef ref) {
        if (this.source != null) {
            if (ref.getSource() != this.source) {
                return false;
            }
        }
        if (this.sequence != -1) {
            if (ref.getSequence() != this.sequence) {
                return false;
            }
        }
        if (refType != null) {
            if (ref.getRefType() != this.refType) {
                return false;
            }
        }
        return true;
    }

}
