/*
 * Reads the battery level and charging flag from an element's attributes and writes them back as
 * attributes of talteza:BatteryInformation. An attribute missing on input stays null and is
 * omitted on output.
 */
package app.talteza;

import app.xml.XmlElement;
import app.xml.XmlObject;

public class BatteryInformation extends XmlObject {
    private Long batteryLevel;
    private Boolean batteryChargingFlag;

    public BatteryInformation(XmlElement xmlElement) {
        super();
        this.batteryLevel = null;
        this.batteryChargingFlag = null;
        if (hasAttribute(xmlElement, "BatteryLevel")) {
            // An empty BatteryLevel reads as 0; non-numeric text throws NumberFormatException out
            // of the constructor.
            this.batteryLevel = getAttribute(xmlElement, "BatteryLevel").isEmpty() ? 0L : Long.parseLong(getAttribute(xmlElement, "BatteryLevel"));
        }
        if (hasAttribute(xmlElement, "BatteryChargingFlag")) {
            // Only the exact text "1" yields true, while "0", "true" or "" give false, so an input
            // of "true" is written back as "0".
            this.batteryChargingFlag = getAttribute(xmlElement, "BatteryChargingFlag").equals("1");
        }
    }

    @Override
    public XmlElement toElement() {
        XmlElement parent = new XmlElement("talteza:BatteryInformation");
        if (this.batteryLevel != null) {
            setAttribute(parent, "BatteryLevel", this.batteryLevel.toString());
        }
        if (this.batteryChargingFlag != null) {
            setAttribute(parent, "BatteryChargingFlag", this.batteryChargingFlag ? "1" : "0");
        }
        return parent;
    }

    public Boolean getBatteryChargingFlag() {
        return this.batteryChargingFlag;
    }

    public Long getBatteryLevel() {
        return this.batteryLevel;
    }
}
