/*
 * Mutable holder of card details. Setters store each value as given, with no validation or
 * copying, and every field starts as null until it is set; getters return the stored reference
 * directly.
 */
package app.config;

import app.model.SoftwareComponent;

public class CardInfo2 {
	private String pan;
	private String serviceCode;
	private String expiryDate;
	private String discretionary;
	private String cardholderName;
	private String sequenceNumber;
	private String authCode;
	private SoftwareComponent track;
	
	
	public String getServiceCode() {
		return this.serviceCode;
	}
	
	public String getDiscretionary() {
		return this.discretionary;
	}
	
	public String getExpiryDate() {
		return this.expiryDate;
	}
	
	public String getPan() {
		return this.pan;
	}	
	
	public String getSequenceNumber() {
		return this.sequenceNumber;
	}
	    
	public String getAuthCode() {
		return this.authCode;
	}
	
	/**
	 * Returns the stored component itself, so changes to it are visible to every holder of this
	 * object.
	 */
	public SoftwareComponent getTrack() {
		return this.track;
	}
	
	public String getCardholderName() {
		return this.cardholderName;
	}
	
	public void setServiceCode(String serviceCode) {
		this.serviceCode = serviceCode;
	}
	
	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}
	
	public void setPan(String pan) {
		this.pan = pan;
	}	

    public void setTrack(SoftwareComponent track) {
		this.track = track;
	}
	
	public void setCardholderName(String cardholderName) {
		this.cardholderName = cardholderName;
	}
}
