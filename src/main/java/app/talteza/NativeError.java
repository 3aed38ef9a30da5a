/*
 * Carries an error reported in a talteza:NativeError element as three optional attributes: a
 * numeric code, a message and a source. Each one is copied only when present and written back only
 * when non-null. Parsing an element and then serializing it therefore keeps the same set of
 * attributes.
 */
package app.talteza;

import app.xml.ReadyState;
import app.xml.XmlElement;

public class NativeError extends ReadyState {
    private Long errorCode;
    private String errorMessage;
    private String errorSource;

    public NativeError(XmlElement xmlElement) {
        this.errorCode = null;
        this.errorMessage = null;
        this.errorSource = null;
        if (hasAttribute(xmlElement, "ErrorCode")) {
            // ErrorCode="" becomes 0, which looks the same on output as an actual code of 0.
            // Non-numeric text makes Long.parseLong throw NumberFormatException.
            this.errorCode = Long.valueOf(!getAttribute(xmlElement, "ErrorCode").isEmpty() ? Long.parseLong(getAttribute(xmlElement, "ErrorCode")) : 0);
        }
        if (hasAttribute(xmlElement, "ErrorMessage")) {
            this.errorMessage = getAttribute(xmlElement, "ErrorMessage");
        }
        if (hasAttribute(xmlElement, "ErrorSource")) {
            this.errorSource = getAttribute(xmlElement, "ErrorSource");
        }
    }

    @Override
    public XmlElement toElement() {
        XmlElement xmlElement = new XmlElement("talteza:NativeError");
        if (this.errorCode != null) {
            setAttribute(xmlElement, "ErrorCode", this.errorCode.toString());
        }
        if (this.errorMessage != null) {
            setAttribute(xmlElement, "ErrorMessage", this.errorMessage);
        }
        if (this.errorSource != null) {
            setAttribute(xmlElement, "ErrorSource", this.errorSource);
        }
        return xmlElement;
    }

    public Long getErrorCode() {
        return this.errorCode;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public String getErrorSource() {
        return this.errorSource;
    }
}
