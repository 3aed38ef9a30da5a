/*
 * Rewrites TalteZa XML element trees in place, turning on each workaround only when its id was in
 * the configured hack set at construction. The constructor reads that set once into five flags.
 * fixResponse then runs the card-expiry fill over the whole tree, the feature-response replacement
 * and the protocol-level raise, in that order. fixRequest runs merchant-data escaping and then
 * auto-commit insertion. Both entry points return the same element they were given, and the small
 * helpers build and search direct children only.
 */
package app.terminal;

import app.talteza.ProtocolOption;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import app.config.TerminalConfig2;

import app.codes.ConfigKey;
import app.codes.MessageType;
import app.codes.TerminalFeature;
import app.xml.XmlElement;

/**
 * Applies configurable workarounds to TalteZa elements, in place: responses in fixResponse and
 * requests in fixRequest. Each workaround runs only if its id is in the configured hack set.
 */
class MessageRewriter {

    /**
     * Kept only to read the terminal id when a feature response is rebuilt.
     */
    private final TerminalConfig2 config;
    /**
     * The five flags are computed once in the constructor, so changing the configured hack set
     * later does not affect an existing rewriter.
     */
    private final boolean fixCardExpiry;
    private final boolean fixFeatureResponse;
    private final boolean fixFeatureRequest;
    private final boolean escapeMerchantData;
    private final boolean autoCommitLogin;

    public MessageRewriter(TerminalConfig2 config) {
        this.config = config;

        // Each workaround is enabled by its numeric id in the configured set
        Set hacks = config.getHacks();
        this.fixCardExpiry = hacks.contains(240);
        this.fixFeatureResponse = hacks.contains(257);
        this.fixFeatureRequest = hacks.contains(1306);
        this.escapeMerchantData = hacks.contains(654);
        this.autoCommitLogin = hacks.contains(763);
    }

    /**
     * Uses the value argument as the new child's element name and attrValue as its text, then
     * appends it; no attribute is set.
     */
    private void addChild(XmlElement parent, String value, String attrValue) {
        XmlElement elm = new XmlElement(value);
        elm.setText(attrValue);
        parent.getChildren().add(elm);
    }

    /**
     * Like addChild, but also puts the single attribute attrName=attrContent on the new element
     * before appending it.
     */
    private void addChildWithAttribute(XmlElement parent, String value, String attrValue,
                                       String attrName, String attrContent) {
        XmlElement elm = new XmlElement(value);
        elm.setText(attrValue);
        elm.getAttributes().put(attrName, attrContent);
        parent.getChildren().add(elm);
    }

    /**
     * Returns the first direct child whose name equals attrValue, or null when none does;
     * grandchildren are not searched, and a later child with the same name is never returned.
     */
    private XmlElement findChild(XmlElement parent, String attrValue) {
        Iterator it = parent.getChildren().iterator();
        while (it.hasNext()) {
            XmlElement elm = (XmlElement) it.next();
            if (elm.getName().equals(attrValue)) {
                return elm;
            }
        }
        return null;
    }

    /**
     * Acts only on a talteza:Response whose Function equals the feature-request wire name, and
     * only inside its first talteza:Features child. There, the first Feature whose FeatureType is
     * the protocol-level code and whose text is empty or below 3 is set to "3", and the scan
     * stops. A protocol-level entry of 3 or more falls through the if chain and the scan moves on.
     * For example, "2" or "" becomes "3" and "5" stays.
     */
    void fixFeatureRequestElement(XmlElement elm) {
        if (!elm.getName().equals("talteza:Response")) {
            return;
        } else if (!elm.getAttributes().get("Function").equals(MessageType.FEATURE_REQUEST.wireName)) {
            return;
        }
        XmlElement featureElement = null;
        for (XmlElement it : elm.getChildren()) {
            if (!it.getName().equals("talteza:Features")) {
                continue;
            } else {
                featureElement = it;
                break;
            }
        }
        if (featureElement == null) {
            return;
        }
        Iterator iter = featureElement.getChildren().iterator();
        while (iter.hasNext()) {
            XmlElement feature = (XmlElement) iter.next();
            if (!feature.getName().equals("talteza:Feature")) {
                continue;
            } else if (!feature.getAttributes().containsKey("FeatureType")) {
                continue;
            } else if (!feature.getAttributes().get("FeatureType").equals(TerminalFeature.TALTEZA_PROTOCOL_LEVEL.code)) {
                continue;
            } else if (feature.getText().isEmpty() || Integer.parseInt(feature.getText()) < 3) {
                feature.setText("3");
                break;
            }
        }
    }

    /**
     * Walks the element and all its descendants depth first. Every attribute named exactly
     * CardExpiryDate whose value is the empty string is overwritten; any other value, including
     * one made only of spaces, is kept.
     */
    void fixCardExpiryElement(XmlElement elm) {
        Iterator iter = elm.getAttributes().entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            if (!((String) entry.getKey()).equals("CardExpiryDate")) {
                continue;
            }
            if (!((String) entry.getValue()).isEmpty()) {
                continue;
            }
            // Empty expiry dates get a fixed placeholder value
            entry.setValue("0418");
        }
        // Recursion reaches nested elements, so an expiry attribute at any depth is filled;
        // entry.setValue changes values only, which does not disturb the attribute iteration
        // above.
        iter = elm.getChildren().iterator();
        while (iter.hasNext()) {
            XmlElement ch = (XmlElement) iter.next();
            this.fixCardExpiryElement(ch);
        }
    }

    /**
     * Turns a failed feature-request response into a success. A talteza:Response with any
     * ResultCode other than "0" and the feature-request Function gets ResultCode "0" and loses all
     * its children. It then receives a talteza:Features list of eight fixed features, followed by
     * a talteza:TerminalId child. Responses already at ResultCode "0" are left for
     * fixFeatureRequestElement.
     */
    void fixFeatureResponseElement(XmlElement n) {
        if (!n.getName().equals("talteza:Response")) {
            return;
        } else if (n.getAttributes().get("ResultCode").equals("0")) {
            return;
        } else if (!n.getAttributes().get("Function").equals(MessageType.FEATURE_REQUEST.wireName)) {
            return;
        }
        n.getAttributes().put("ResultCode", "0");
        // Clearing first means the rebuilt response holds exactly two children, Features then
        // TerminalId, whatever the terminal sent.
        n.getChildren().clear();
        XmlElement features = new XmlElement("talteza:Features");
        // The protocol-level entry is written as 3, so when fixFeatureRequestElement runs next in
        // fixResponse it finds nothing below 3 to raise.
        this.addChildWithAttribute(features, "talteza:Feature", "3", "FeatureType", TerminalFeature.TALTEZA_PROTOCOL_LEVEL.code);
        this.addChildWithAttribute(features, "talteza:Feature", "1", "FeatureType", TerminalFeature.TALTEZA_GUIDES.code);
        this.addChildWithAttribute(features, "talteza:Feature", "1", "FeatureType", TerminalFeature.TALTEZA_STATUS_FUNCTIONS.code);
        this.addChildWithAttribute(features, "talteza:Feature", "263", "FeatureType", TerminalFeature.TALTEZA_ADMIN_FUNCTIONS.code);
        this.addChildWithAttribute(features, "talteza:Feature", "7", "FeatureType", TerminalFeature.TALTEZA_FINANCIAL_TRANSACTIONS.code);
        this.addChildWithAttribute(features, "talteza:Feature", "1", "FeatureType", TerminalFeature.TALTEZA_NON_FINANCIAL_TRANSACTIONS.code);
        this.addChildWithAttribute(features, "talteza:Feature", "1", "FeatureType", TerminalFeature.EP2_AVAILABLE.code);
        this.addChildWithAttribute(features, "talteza:Feature", "1", "FeatureType", TerminalFeature.HARDWARE_DISPLAY_CARDHOLDER_INSTALLED.code);
        n.getChildren().add(features);
        this.addChild(n, "talteza:TerminalId", this.config.getTerminalId());
    }

    /**
     * In a request's merchant option list, each AdditionalMerchantData text has every code point
     * above 127 written as "&#" plus at least four uppercase hex digits plus ";". For example,
     * U+00E9 becomes "&#00E9;". Stepping by charCount keeps a surrogate pair together, so U+1F600
     * becomes the single "&#1F600;".
     */
    void escapeMerchantDataElement(XmlElement elm) {
        if (!elm.getName().equals("talteza:Request")) {
            return;
        } else {
            // Only the first MerchantOptionList child is processed; a request without one is left
            // unchanged.
            XmlElement child = this.findChild(elm, "talteza:MerchantOptionList");
            if (child == null) {
                return;
            } else {
                Iterator iter = child.getChildren().iterator();
                while (iter.hasNext()) {
                    XmlElement n = (XmlElement) iter.next();
                    // Options lacking a MerchantOptionType attribute, or of any other type, keep
                    // their text untouched.
                    if (!n.getAttributes().containsKey("MerchantOptionType")) {
                        continue;
                    } else if (!n.getAttributes().get("MerchantOptionType").equals("AdditionalMerchantData")) {
                        continue;
                    } else {
                        // Replace non-ASCII code points with numeric character references
                        StringBuilder buf = new StringBuilder();
                        String value = n.getText();
                        int length = value.length();
                        int code;
                        // charCount(code) is 2 for a supplementary code point and 1 otherwise, so
                        // each pass resumes at the start of the next code point.
                        for (int offset = 0; offset < length; offset += Character.charCount(code)) {
                            code = value.codePointAt(offset);
                            if (code > 127) {
                                buf.append(String.format("&#%04X;", code));
                            } else {
                                // Code points 0 to 127 fit in one char and are copied as they are.
                                buf.append((char) code);
                            }
                        }
                        n.setText(buf.toString());
                    }
                }
            }
        }
    }

    /**
     * Admin Login requests get TALTEZA_AUTO_COMMIT set to 1, unless an option of that type is
     * already listed, in which case its value is kept. A missing ProtocolOptionList,
     * FunctionGroup, Function or OptionType throws NullPointerException.
     */
    void ensureAutoCommit(XmlElement elm) {
        if (!elm.getName().equals("talteza:Request")) {
            return;
        } else if (!elm.getAttributes().get("FunctionGroup").equals("Admin")) {
            return;
        } else if (!elm.getAttributes().get("Function").equals("Login")) {
            return;
        } else {
            XmlElement children = this.findChild(elm, "talteza:ProtocolOptionList");
            Iterator iter = children.getChildren().iterator();
            while (iter.hasNext()) {
                XmlElement child = (XmlElement) iter.next();
                if (child.getAttributes().get("OptionType").equals(ConfigKey.TALTEZA_AUTO_COMMIT.value)) {
                    return;
                }
            }
            // The new option is built through ProtocolOption and converted with toElement, then
            // appended after any existing options.
            ProtocolOption value = new ProtocolOption();
            value.setOptionType(ConfigKey.TALTEZA_AUTO_COMMIT.value);
            value.setValue("1");
            children.getChildren().add(value.toElement());
        }
    }

    /**
     * The expiry fill covers the whole tree before the response may be rebuilt. The
     * feature-response replacement runs before the protocol-level raise, which then sees its own
     * level of 3 and leaves it.
     */
    XmlElement fixResponse(XmlElement elm) {
        if (this.fixCardExpiry) {
            this.fixCardExpiryElement(elm);
        }
        if (this.fixFeatureResponse) {
            this.fixFeatureResponseElement(elm);
        }
        if (this.fixFeatureRequest) {
            this.fixFeatureRequestElement(elm);
        }
        return elm;
    }

    /**
     * Escaping runs before auto-commit insertion; the two edit different lists, MerchantOptionList
     * and ProtocolOptionList, of the same Request.
     */
    XmlElement fixRequest(XmlElement elm) {
        if (this.escapeMerchantData) {
            this.escapeMerchantDataElement(elm);
        }
        if (this.autoCommitLogin) {
            this.ensureAutoCommit(elm);
        }
        return elm;
    }
}
