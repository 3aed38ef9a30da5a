package app.xml;

/** Writes a message for the log: indented, one element a line, without the XML declaration. */
public class XmlLogWriter extends XmlWriter {

    public XmlLogWriter() {
        super(false, false);
    }
}
