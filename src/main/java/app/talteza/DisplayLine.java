/*
 * Holds one display line, its text plus an optional LineNum child, read from and written back to a
 * talteza:DisplayLine element.
 */
package app.talteza;

import app.xml.XmlElement;
import app.xml.XmlObject;

public class DisplayLine extends XmlObject {

	private String value;
	private Long lineNum;

	@Override
	public XmlElement toElement() {
		XmlElement retVal = new XmlElement("talteza:DisplayLine");
		retVal.setText(value);
		if (lineNum != null) {
			this.addField(retVal, "LineNum", lineNum.toString());
		}

		return retVal;
	}

	public Long getLineNum() {
		return lineNum;
	}

	public String getValue() {
		return value;
	}

	public DisplayLine(XmlElement payload) {
		value = "";
		lineNum = null;
		value = payload.getText();
		// An empty LineNum reads as 0 and a missing one stays null, so only a missing LineNum is
		// dropped on serialization.
		if (this.hasChild(payload, "LineNum"))
			lineNum = !getChildText(payload, "LineNum").isEmpty() ? Long.parseLong(getChildText(payload, "LineNum"))
					: 0L;
	}
}
