/*
 * Holds one receipt item's text with optional ReceiptItemType and Recipient attributes, both kept
 * as raw strings without validation.
 */
package app.talteza;

import app.xml.XmlElement;
import app.xml.XmlModel;

public class ReceiptItem extends XmlModel {

    private String value = "";
    private String receiptItemType = null;
    private String recipient = null;

    public ReceiptItem( XmlElement e ) {
        // The text is copied on every construction, replacing the empty-string default. Only the
        // two attributes can remain null.
        value = e.getText();
        if ( hasAttribute( e, "ReceiptItemType" ) ) {
            receiptItemType = getAttribute( e, "ReceiptItemType" );
        }
        if ( hasAttribute( e, "Recipient" ) ) {
            recipient = getAttribute( e, "Recipient" );
        }
    }

    @ Override
    public XmlElement toXml() {
        XmlElement e = new XmlElement( "talteza:ReceiptItem" );
        // The text is set before the attributes. Each attribute is added only when it is non-null,
        // so absent ones stay absent in the output.
        e.setText( value );
        if ( receiptItemType != null ) {
            setAttribute( e, "ReceiptItemType", receiptItemType );
        }
        if ( recipient != null ) {
            setAttribute( e, "Recipient", recipient );
        }
        return e;
    }

    public String getReceiptItemType() {
        return receiptItemType;
    }

    public String getRecipient() {
        return recipient;
    }

    public String getValue() {
        return value;
    }
}
