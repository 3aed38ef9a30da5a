/*
 * Parses each talteza:DisplayLine child into a DisplayLine and serializes the lines back under
 * talteza:DisplayContent in list order.
 */
package app.talteza;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.xml.XmlElement;
import app.xml.XmlObject;

/**
 * Ordered talteza:DisplayLine entries. The list is empty when the payload has none.
 */
public class DisplayContent extends XmlObject {

	private final List displayLines;

	@Override
	public XmlElement toElement() {
		XmlElement retVal = new XmlElement("talteza:DisplayContent");
		// The loop casts the raw list to List<DisplayLine>, so any other object added through
		// getDisplayLines would raise ClassCastException here.
		for (DisplayLine line : (List<DisplayLine>) displayLines) {
			this.addTaltezaChild(retVal, "talteza:DisplayLine", line);
		}
		return retVal;
	}

	public List getDisplayLines() {
		return displayLines;
	}

	public DisplayContent(XmlElement payload) {
		displayLines = new ArrayList();
		for (Iterator localIterator = this.getChildren(payload, "talteza:DisplayLine")
				.iterator(); localIterator.hasNext();) {
			XmlElement dispCont = (XmlElement) localIterator.next();
			displayLines.add(new DisplayLine(dispCont));
		}

	}
}
