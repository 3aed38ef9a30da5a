/*
 * Holds the bytes carried as hex text in a talteza:VasInformation element, plus its VasInfoType
 * attribute. HexUtil decodes the text when reading and re-encodes the bytes when writing.
 */
package app.talteza;

import app.config.HexUtil;
import app.xml.XmlElement;
import app.xml.XmlObject;

public class VasInformation extends XmlObject {

    private byte[] data = new byte[0];
    private String vasInfoType = null;

    public VasInformation(XmlElement ele) {

        this.data = HexUtil.hexToBytes(ele.getText());
        if (this.hasAttribute(ele, "VasInfoType")) this.vasInfoType = this.getAttribute(ele, "VasInfoType");

    }

    /**
     * Returns the stored array itself, so changes made by callers also alter what toElement
     * encodes.
     */
    public byte[] getValue() {
        return this.data;
    }

    public String getVasInfoType() {
        return this.vasInfoType;
    }

    @Override
    public XmlElement toElement() {
        XmlElement ele = new XmlElement("talteza:VasInformation");

        ele.setText(HexUtil.bytesToHex(this.data));
        if (this.vasInfoType != null) setAttribute(ele, "VasInfoType", this.vasInfoType);

        return ele;
    }

}
