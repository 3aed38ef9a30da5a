/*
 * Immutable holder of receipt headers, encrypted blocks, a print flag, a header mode and a
 * property map; the class offers no getters.
 */
package app.config;

import app.model.WakeOnLanMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ReceiptRequest {

    private final List/* [ReceiptHeader] */ items;
    
    private final List/* [EncryptedBlock] */ lines;

    private final Boolean printFlag;
    
    private final WakeOnLanMode receiptHeader;

    private final Map properties;

	public ReceiptRequest(List/* [ReceiptHeader] */ items, List/* [EncryptedBlock] */ lines, Boolean printFlag, WakeOnLanMode receiptHeader, Map properties) {
		super();
		
        // Builds a fresh list with a new ReceiptHeader made from each element, so the caller's
        // list is not retained; a null list stays null, and an element of another type throws
        // ClassCastException.
        if (items != null) {
            List l = new ArrayList();
            for (Iterator iter = items.iterator(); iter.hasNext();) {
            	ReceiptHeader elem = (ReceiptHeader) iter.next();
                l.add(new ReceiptHeader(elem));
            }
            this.items = Collections.unmodifiableList(l);
        } else {
            this.items = null;
        }

        // Encrypted blocks get the same treatment, each one passed through new
        // EncryptedBlock(elem).
        if (lines != null) {
            List l = new ArrayList();
            for (Iterator iter = lines.iterator(); iter.hasNext();) {
            	EncryptedBlock elem = (EncryptedBlock) iter.next();
                l.add(new EncryptedBlock(elem));
            }
            this.lines = Collections.unmodifiableList(l);
        } else {
            this.lines = null;
        }

        this.printFlag = printFlag;

        this.receiptHeader = receiptHeader;

        // Unlike the lists, the map is only wrapped, so later changes by the caller still show
        // through.
        if (properties != null) {
            this.properties = Collections.unmodifiableMap(properties);
        } else {
            this.properties = null;
        }	
	}

	
}
