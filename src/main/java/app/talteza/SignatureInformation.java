/*
 * Reads a signature image from the element's text as hex, converted to bytes with HexUtil, plus
 * optional ImageFileFormat, ImageWidth, ImageHeight and Reason attributes. toElement reverses
 * this, turning the bytes back into hex text and then writing each attribute that is not null. The
 * image bytes form the element's content, and the metadata sits in attributes. The two numeric
 * attributes read empty text as 0.
 */
package app.talteza;

import app.config.HexUtil;
import app.xml.XmlElement;
import app.xml.XmlObject;

public class SignatureInformation extends XmlObject {
    private byte[] signatureImage;
    private String imageFileFormat;
    private Long imageWidth;
    private Long imageHeight;
    private String reason;

    public SignatureInformation(XmlElement xmlElement) {
        super();
        // A placeholder that the hex conversion of the element text replaces a few steps later.
        this.signatureImage = new byte[0];
        this.imageFileFormat = null;
        this.imageWidth = null;
        this.imageHeight = null;
        this.reason = null;
        this.signatureImage = HexUtil.hexToBytes(xmlElement.getText());
        if (hasAttribute(xmlElement, "ImageFileFormat")) {
            this.imageFileFormat = getAttribute(xmlElement, "ImageFileFormat");
        }
        if (hasAttribute(xmlElement, "ImageWidth")) {
            // ImageWidth="" yields 0 and ImageWidth="320" yields 320. Non-numeric text throws
            // NumberFormatException out of the constructor; ImageHeight follows the same rule.
            this.imageWidth = getAttribute(xmlElement, "ImageWidth").isEmpty() ? 0L : Long.parseLong(getAttribute(xmlElement, "ImageWidth"));
        }
        if (hasAttribute(xmlElement, "ImageHeight")) {
            this.imageHeight = getAttribute(xmlElement, "ImageHeight").isEmpty() ? 0L : Long.parseLong(getAttribute(xmlElement, "ImageHeight"));
        }
        if (hasAttribute(xmlElement, "Reason")) {
            this.reason = getAttribute(xmlElement, "Reason");
        }
    }

    @Override
    public XmlElement toElement() {
        XmlElement xmlElement = new XmlElement("talteza:SignatureInformation");
        // Unlike the attributes, the hex text is set on every call, with no null check.
        xmlElement.setText(HexUtil.bytesToHex(this.signatureImage));
        if (this.imageFileFormat != null) {
            setAttribute(xmlElement, "ImageFileFormat", this.imageFileFormat);
        }
        if (this.imageWidth != null) {
            setAttribute(xmlElement, "ImageWidth", this.imageWidth.toString());
        }
        if (this.imageHeight != null) {
            setAttribute(xmlElement, "ImageHeight", this.imageHeight.toString());
        }
        if (this.reason != null) {
            setAttribute(xmlElement, "Reason", this.reason);
        }
        return xmlElement;
    }

    public String getImageFileFormat() {
        return this.imageFileFormat;
    }

    public Long getImageHeight() {
        return this.imageHeight;
    }

    public Long getImageWidth() {
        return this.imageWidth;
    }

    public String getReason() {
        return this.reason;
    }

    /**
     * Returns the stored array itself, so changes to its bytes alter what toElement writes.
     */
    public byte[] getSignatureImage() {
        return this.signatureImage;
    }
}
