/*
 * Reads a talteza:Response element that has header attributes and an optional loyalty basket, and
 * writes the same structure back in toXml. The constructor sets every field once from the input,
 * and there are no setters. A field stays null when its attribute or child element is missing, and
 * toXml then leaves it out. Numbers are parsed as Long, the time stamp goes through TerminalInfo
 * with a fixed pattern, and the basket is handed to LoyaltyBasket to parse its items.
 */
package app.talteza;

import app.xml.TerminalInfo;
import app.xml.TransactionRequest2;
import app.xml.XmlElement;

/**
 * Represents a Response.
 */
public class LoyaltyResponse extends TransactionRequest2 {
	private String functionGroup    = null;
	private String function         = null;
	private Long sequenceNumber 	= null;
	private Long resultCode			= null;
	private TerminalInfo timeStamp	= null;
	private LoyaltyBasket loyaltyBasket = null;
	
	public LoyaltyResponse(XmlElement response) {		

		if (hasAttribute(response,"FunctionGroup"))
			functionGroup = getAttribute(response,"FunctionGroup");
		if (hasAttribute(response,"Function"))
			function = getAttribute(response, "Function");
		// Present but empty gives 0 instead of null; text such as "12a" makes Long.parseLong throw
		// NumberFormatException.
		if (hasAttribute(response,"SequenceNumber"))
			sequenceNumber = !getAttribute(response, "SequenceNumber").isEmpty() ? Long.parseLong(getAttribute(response, "SequenceNumber")) : 0;
		if (hasAttribute(response,"ResultCode"))
			resultCode = !getAttribute(response, "ResultCode").isEmpty() ? Long.parseLong(getAttribute(response, "ResultCode")) : 0;
		if (hasAttribute(response,"TimeStamp"))
			timeStamp = new TerminalInfo("yyyyMMdd'T'HHmmssZ", getAttribute(response, "TimeStamp"));
		// Only a child with exactly this prefixed name is found. The whole child is passed on, so
		// LoyaltyBasket reads its own items.
		if (hasElement(response, "talteza:LoyaltyBasket"))
			loyaltyBasket = new LoyaltyBasket(getElement(response,"talteza:LoyaltyBasket"));
	}
	
	
	
	public LoyaltyBasket getLoyaltyBasket() {
		return loyaltyBasket;
	}

	/**
	 * Creates a new XmlElement containing the payload.
	 * @return The new XmlElement.
	 */
	@Override
	public XmlElement toXml() {
	    
		final XmlElement payload = new XmlElement("talteza:Response");
		
		setAttribute(payload, "xmlns:talteza","http://www.six-payment-services.com/");
		if (functionGroup != null)
			setAttribute(payload, "FunctionGroup", functionGroup);
		if (function != null)
			setAttribute(payload, "Function", function);
		if (sequenceNumber!=null)
			setAttribute(payload, "SequenceNumber", sequenceNumber.toString());
		if (resultCode!=null)
			setAttribute(payload, "ResultCode", resultCode.toString());
		// Formatted with the same pattern used when reading, so the time stamp keeps its layout.
		if (timeStamp != null)
			setAttribute(payload, "TimeStamp", timeStamp.format("yyyyMMdd'T'HHmmssZ"));
		// Written after all the attributes, as the only child element.
		if (loyaltyBasket != null)
			addElement(payload, "talteza:LoyaltyBasket", loyaltyBasket);
		
		return payload;
	}
	@Override
	public String getFunction() {
		return function;
	}

	@Override
	public String getFunctionGroup() {
		return functionGroup;
	}

	@Override
	public Long getSequenceNumber() {
		return sequenceNumber;
	}
}
