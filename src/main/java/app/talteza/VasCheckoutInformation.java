/*
 * Reads a talteza:VasCheckoutInformation element into a basket flag and three optional list
 * objects, each built by its own type from the matching child. toElement writes them back as
 * children in a fixed order. Absent children leave their fields null and are omitted on output.
 */
package app.talteza;

import app.xml.XmlElement;
import app.xml.XmlObject;

public class VasCheckoutInformation extends XmlObject {

    private Boolean provideBasketFlag = null;
    private LoyaltyInformationList loyaltyInformationList = null;
    private LoyaltyCouponList loyaltyCouponList = null;
    private VasInformationList vasInformationList = null;

    public VasCheckoutInformation(XmlElement ele) {

        // The flag is true only when the child's text is exactly "1". "0", "true" or text with
        // surrounding spaces all read as false, and a missing child leaves the flag null.
        if (this.hasChild(ele, "talteza:ProvideBasketFlag")) this.provideBasketFlag = this.getChild(ele, "talteza:ProvideBasketFlag").getText().equals("1");
        if (this.hasChild(ele, "talteza:LoyaltyInformationList")) this.loyaltyInformationList = new LoyaltyInformationList(this.getChild(ele, "talteza:LoyaltyInformationList"));
        if (this.hasChild(ele, "talteza:LoyaltyCouponList")) this.loyaltyCouponList = new LoyaltyCouponList(this.getChild(ele, "talteza:LoyaltyCouponList"));
        if (this.hasChild(ele, "talteza:VasInformationList")) this.vasInformationList = new VasInformationList(this.getChild(ele, "talteza:VasInformationList"));

    }

    public LoyaltyCouponList getLoyaltyCouponList() {
        return this.loyaltyCouponList;
    }

    public LoyaltyInformationList getLoyaltyInformationList() {
        return this.loyaltyInformationList;
    }

    public Boolean getProvideBasketFlag() {
        return this.provideBasketFlag;
    }

    public VasInformationList getVasInformationList() {
        return this.vasInformationList;
    }

    @Override
    public XmlElement toElement() {
        XmlElement ele = new XmlElement("talteza:VasCheckoutInformation");

        // The flag is written back as "1" or "0", so a parsed "true" round-trips to "0". A null
        // flag omits the child.
        if (this.provideBasketFlag != null) addTextChild(ele, "talteza:ProvideBasketFlag", this.provideBasketFlag ? "1" : "0");
        if (this.loyaltyInformationList != null) addChild(ele, "talteza:LoyaltyInformationList", this.loyaltyInformationList);
        if (this.loyaltyCouponList != null) addChild(ele, "talteza:LoyaltyCouponList", this.loyaltyCouponList);
        if (this.vasInformationList != null) addChild(ele, "talteza:VasInformationList", this.vasInformationList);

        return ele;
    }

}
