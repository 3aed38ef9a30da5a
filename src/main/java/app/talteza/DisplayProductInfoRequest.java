/*
 * Maps a talteza:DisplayProductInfo element in both directions. The constructor decodes the
 * element's hex text into image bytes and reads the optional attributes. toXml encodes the bytes
 * back to hex text and writes each non-null attribute. toXml sets the element text on every call,
 * even when no attributes are set.
 */
package app.talteza;

import app.config.HexUtil;
import app.xml.XmlElement;
import app.xml.XmlObject;

/**
 * Element carrying image bytes as hex text plus optional display attributes. It declares no
 * namespace, so the "talteza:" prefix must be declared on an enclosing element to resolve.
 */
public class DisplayProductInfoRequest extends XmlObject {

	/**
	 * Starts as an empty array rather than null, and the constructor replaces it with the decoded
	 * element text.
	 */
	private byte[] imageData = new byte[0];
	private String imageFileFormat = null;
	private Long imageWidth = null;
	private Long imageHeight = null;
	private String productDisplayName = null;
	private String backgroundColor = null;

	public DisplayProductInfoRequest(XmlElement xmlDocument) {
		imageData = HexUtil.hexToBytes(xmlDocument.getText());
		if (hasAttribute(xmlDocument, "ImageFileFormat")) {
			imageFileFormat = getAttribute(xmlDocument, "ImageFileFormat");
		}
		if (hasAttribute(xmlDocument, "ImageWidth")) {
			// An empty ImageWidth yields 0, not null, so it is written back as "0"; non-numeric
			// text makes Long.parseLong throw. ImageHeight follows the same rule.
			imageWidth = (!getAttribute(xmlDocument, "ImageWidth").isEmpty()) ? Long.parseLong(getAttribute(xmlDocument, "ImageWidth")) : 0;
		}
		if (hasAttribute(xmlDocument, "ImageHeight")) {
			imageHeight = (!getAttribute(xmlDocument, "ImageHeight").isEmpty()) ? Long.parseLong(getAttribute(xmlDocument, "ImageHeight")) : 0;
		}
		if (hasAttribute(xmlDocument, "ProductDisplayName")) {
			productDisplayName = getAttribute(xmlDocument, "ProductDisplayName");
		}
		if (hasAttribute(xmlDocument, "BackgroundColor")) {
			backgroundColor = getAttribute(xmlDocument, "BackgroundColor");
		}
	}

	@Override
	public XmlElement toXml() {
		XmlElement xmlDocument = new XmlElement("talteza:DisplayProductInfo");
		// The image goes out as element text rather than as an attribute, mirroring how the
		// constructor reads it.
		xmlDocument.setText(HexUtil.bytesToHex(imageData));
		if (imageFileFormat != null) {
			setAttribute(xmlDocument, "ImageFileFormat", imageFileFormat);
		}
		if (imageWidth != null) {
			setAttribute(xmlDocument, "ImageWidth", imageWidth.toString());
		}
		if (imageHeight != null) {
			setAttribute(xmlDocument, "ImageHeight", imageHeight.toString());
		}
		if (productDisplayName != null) {
			setAttribute(xmlDocument, "ProductDisplayName", productDisplayName);
		}
		if (backgroundColor != null) {
			setAttribute(xmlDocument, "BackgroundColor", backgroundColor);
		}
		return xmlDocument;
	}
}
