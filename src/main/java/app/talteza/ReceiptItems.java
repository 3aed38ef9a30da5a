/*
 * Groups ReceiptItem children under an optional ReceiptType. The items are kept in document order
 * in a final list that starts empty.
 */
package app.talteza;

import app.xml.XmlElement;
import app.xml.XmlModel;
import java.util.ArrayList;
import java.util.List;

public class ReceiptItems extends XmlModel {

    private String receiptType = null;
    private final List items = new ArrayList();

    public ReceiptItems( XmlElement e ) {
        if ( hasAttribute( e, "ReceiptType" ) ) {
            receiptType = getAttribute( e, "ReceiptType" );
        }
        // Every talteza:ReceiptItem child is wrapped in a ReceiptItem. Children with other names
        // are not collected.
        for ( XmlElement i : getChildElements( e, "talteza:ReceiptItem" ) ) {
            items.add( new ReceiptItem( i ) );
        }
    }

    @ Override
    public XmlElement toXml() {
        XmlElement e = new XmlElement( "talteza:ReceiptItems" );
        if ( receiptType != null ) {
            setAttribute( e, "ReceiptType", receiptType );
        }
        for ( ReceiptItem i : (List<ReceiptItem>) items ) {
            addChildModel( e, "talteza:ReceiptItem", i );
        }
        return e;
    }

    /**
     * Returns the internal list, so changes made by callers affect the next toXml.
     */
    public List<ReceiptItem> getItems() {
        return items;
    }

    public String getReceiptType() {
        return receiptType;
    }
}
