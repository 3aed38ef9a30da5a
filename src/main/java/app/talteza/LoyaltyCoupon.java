/*
 * Maps one talteza:LoyaltyCoupon element to a Java object and back: the element's text becomes
 * number, and four optional attributes become string or Long fields. Both constructors start every
 * optional field at null, and toXml writes an attribute only for a non-null field, so a coupon
 * read from XML and written again carries the same set of attributes.
 */
package app.talteza;

import app.xml.XmlElement;
import app.xml.XmlObject;

public class LoyaltyCoupon extends XmlObject {
	/**
	 * Element text. It starts at 0, so a coupon from the no-argument constructor still writes the
	 * text "0".
	 */
	private Long number;

	private String couponId;
	private String currency;
	private Long exponent;
	private String couponRejectionReason;

	public LoyaltyCoupon() {
		this.number = 0L;

		this.couponId = null;
		this.currency = null;
		this.exponent = null;
		this.couponRejectionReason = null;
	}

	public LoyaltyCoupon(XmlElement xmlCoupon) {
		this.number = 0L;

		this.couponId = null;
		this.currency = null;
		this.exponent = null;
		this.couponRejectionReason = null;

		// Empty text gives 0 instead of an exception. Other non-numeric text makes Long.parseLong
		// throw NumberFormatException: "150" gives 150, but "1.50" throws.
		this.number = !xmlCoupon.getText().isEmpty() ? Long.parseLong(xmlCoupon.getText()) : 0;
		if (hasAttribute(xmlCoupon, "CouponId")) {
			this.couponId = getAttribute(xmlCoupon, "CouponId");
		}
		if (hasAttribute(xmlCoupon, "Currency")) {
			this.currency = getAttribute(xmlCoupon, "Currency");
		}
		if (hasAttribute(xmlCoupon, "Exponent")) {
			// A present but empty Exponent reads as 0, so toXml writes it back as "0" rather than
			// as an empty attribute.
			this.exponent = !getAttribute(xmlCoupon, "Exponent").isEmpty() ? Long.parseLong(getAttribute(xmlCoupon, "Exponent")) : 0;
		}
		if (hasAttribute(xmlCoupon, "CouponRejectionReason")) {
			this.couponRejectionReason = getAttribute(xmlCoupon, "CouponRejectionReason");
		}
	}

	@Override
	public XmlElement toXml() {
		XmlElement xmlCoupon = new XmlElement("talteza:LoyaltyCoupon");
		xmlCoupon.setText(this.number.toString());
		if (this.couponId != null) {
			setAttribute(xmlCoupon, "CouponId", this.couponId);
		}
		if (this.currency != null) {
			setAttribute(xmlCoupon, "Currency", this.currency);
		}
		if (this.exponent != null) {
			setAttribute(xmlCoupon, "Exponent", this.exponent.toString());
		}
		if (this.couponRejectionReason != null) {
			setAttribute(xmlCoupon, "CouponRejectionReason", this.couponRejectionReason);
		}
		return xmlCoupon;
	}

	public String getCouponId() {
		return couponId;
	}

	public String getCouponRejectionReason() {
		return couponRejectionReason;
	}

	public String getCurrency() {
		return currency;
	}

	public Long getExponent() {
		return exponent;
	}

	public Long getNumber() {
		return number;
	}

	public void setCouponId(String couponId) {
		this.couponId = couponId;
	}

	public void setCouponRejectionReason(String couponRejectionReason) {
		this.couponRejectionReason = couponRejectionReason;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setExponent(Long exponent) {
		this.exponent = exponent;
	}

	public void setNumber(Long number) {
		this.number = number;
	}
}
