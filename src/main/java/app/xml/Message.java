package app.xml;

/**
 * A whole protocol message (talteza:Request, Response or Notification) with its header attributes.
 */
public abstract class Message extends XmlObject {

    public abstract String getFunctionGroup();

    public abstract String getFunction();

    /** The sequence number of a request or response; a notification has none (null). */
    public Long getSequenceNumber() {
        return null;
    }

    /**
     * Numbers a request before it goes out. The requests store the number; a message that carries
     * none keeps ignoring it.
     */
    public void setSequenceNumber(Long sequenceNumber) {
    }

    /** Pairs a response with its request: the sequence number, as text ("null" when unset). */
    public String getRequestId() {
        return String.valueOf(getSequenceNumber());
    }
}
