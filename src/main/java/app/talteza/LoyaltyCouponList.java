/*
 * Holds the talteza:LoyaltyCoupon children of a coupon-list element as LoyaltyCoupon objects in
 * document order, and rebuilds a talteza:LoyaltyCouponList element from them.
 */
package app.talteza;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import app.xml.XmlElement;
import app.xml.XmlObject;

public class LoyaltyCouponList extends XmlObject {
	private final List coupons;

	public LoyaltyCouponList() {
		this.coupons = new ArrayList();
	}

	public LoyaltyCouponList(XmlElement xmlCouponList) {
		this.coupons = new ArrayList();

		List xmlCoupons = getElements(xmlCouponList, "talteza:LoyaltyCoupon");
		for (Iterator iterator = xmlCoupons.iterator(); iterator.hasNext();) {
			XmlElement xmlCoupon = (XmlElement) iterator.next();
			this.coupons.add(new LoyaltyCoupon(xmlCoupon));
		}
	}

	@Override
	public XmlElement toXml() {
		XmlElement xmlCouponList = new XmlElement("talteza:LoyaltyCouponList");
		// An empty list yields an empty talteza:LoyaltyCouponList element.
		for (Iterator iterator = this.coupons.iterator(); iterator.hasNext();) {
			LoyaltyCoupon coupon = (LoyaltyCoupon) iterator.next();
			addElement(xmlCouponList, "talteza:LoyaltyCoupon", coupon);
		}
		return xmlCouponList;
	}

	/**
	 * Returns the internal list itself, so coupons a caller adds or removes here change what toXml
	 * writes.
	 */
	public List<LoyaltyCoupon> getCoupons() {
		return coupons;
	}
}
