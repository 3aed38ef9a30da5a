/*
 * Converts one talteza:LoyaltyInformation element between XML and fields: the element text is
 * hex-decoded into data bytes, and three optional attributes become the info type, the function
 * type and a hex-decoded number; toXml hex-encodes the bytes back.
 */
package app.talteza;

import app.config.HexUtil;
import app.xml.ElementBase;
import app.xml.XmlElement;

public class LoyaltyInformation extends ElementBase {
    private byte[] data = new byte[0];
    private String infoType = null;
    private String functionType = null;
    private byte[] number = null;

    public LoyaltyInformation(XmlElement element) {
        // The text is always decoded, so the empty-array default only holds until this line runs.
        this.data = HexUtil.hexToBytes(element.getText());
        if (hasAttribute(element, "LoyaltyInfoType"))
            this.infoType = getChildText(element, "LoyaltyInfoType");
        if (hasAttribute(element, "LoyaltyFunctionType"))
            this.functionType = getChildText(element, "LoyaltyFunctionType");
        if (hasAttribute(element, "LoyaltyNumber"))
            this.number = HexUtil.hexToBytes(getChildText(element, "LoyaltyNumber"));
    }

    @Override
    public XmlElement toXml() {
        XmlElement element = new XmlElement("talteza:LoyaltyInformation");
        element.setText(HexUtil.bytesToHex(this.data));
        if (this.infoType != null)
            setAttribute(element, "LoyaltyInfoType", this.infoType);
        if (this.functionType != null)
            setAttribute(element, "LoyaltyFunctionType", this.functionType);
        // Number is optional like the two type strings: null here means the attribute was absent
        // when parsing, so it is omitted.
        if (this.number != null)
            setAttribute(element, "LoyaltyNumber", HexUtil.bytesToHex(this.number));
        return element;
    }

    public String getFunctionType() {
        return this.functionType;
    }

    public String getInfoType() {
        return this.infoType;
    }

    public byte[] getNumber() {
        return this.number;
    }

    /**
     * Returns the stored array itself, so changing its bytes changes what toXml writes.
     */
    public byte[] getData() {
        return this.data;
    }
}
