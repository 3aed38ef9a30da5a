/*
 * Reads a talteza:Response element with header attributes and an optional
 * talteza:VasInformationList child, and writes the same structure back in toXml. Each field is set
 * once in the constructor and stays null when missing from the input. toXml writes the header
 * attributes and then, if present, the list as the single child.
 */
package app.talteza;

import app.xml.TerminalInfo;
import app.xml.TransactionRequest2;
import app.xml.XmlElement;

/**
 * Represents a Response.
 */
public class VasResponse extends TransactionRequest2 {
	/**
	 * A null field means its attribute or child was absent; there are no setters to change it
	 * afterwards.
	 */
	private String functionGroup       = null;
	private String function            = null;
	private Long sequenceNumber        = null;
	private Long resultCode            = null;
	private TerminalInfo timeStamp     = null;
	private VasInformationList vasInformationList	= null;
	
	public VasResponse(XmlElement response) {
	    
		if (hasAttribute(response,"FunctionGroup"))
			functionGroup = getAttribute(response,"FunctionGroup");
		if (hasAttribute(response,"Function"))
			function = getAttribute(response, "Function");
		// Present but empty gives 0 rather than null, and toXml writes that 0 back.
		if (hasAttribute(response,"SequenceNumber"))
			sequenceNumber = !getAttribute(response, "SequenceNumber").isEmpty() ? Long.parseLong(getAttribute(response, "SequenceNumber")) : 0;
		// ResultCode follows the same rule: absent stays null, empty becomes 0, and non-numeric
		// text makes Long.parseLong throw NumberFormatException.
		if (hasAttribute(response,"ResultCode"))
			resultCode = !getAttribute(response, "ResultCode").isEmpty() ? Long.parseLong(getAttribute(response, "ResultCode")) : 0;
		// Parsed with the same pattern that toXml uses for formatting.
		if (hasAttribute(response,"TimeStamp"))
			timeStamp = new TerminalInfo("yyyyMMdd'T'HHmmssZ", getAttribute(response, "TimeStamp"));			
		// The child element is passed whole to VasInformationList, which parses its contents.
		if (hasElement(response, "talteza:VasInformationList"))
			vasInformationList = new VasInformationList(getElement(response,"talteza:VasInformationList"));
	}
	
	
	/**
	 * Returns null when the response had no talteza:VasInformationList child.
	 */
	public VasInformationList getVasInformationList() {
		return vasInformationList;
	}

	/**
	 * Creates a new XmlElement containing the payload.
	 * @return The new XmlElement.
	 */
	@Override
	public XmlElement toXml() {
	    
		final XmlElement payload = new XmlElement("talteza:Response");
		// Declared on every call so the talteza: prefix resolves.
		setAttribute(payload, "xmlns:talteza","http://www.six-payment-services.com/");
		if (functionGroup != null)
			setAttribute(payload, "FunctionGroup", functionGroup);
		if (function != null)
			setAttribute(payload, "Function", function);
		if (sequenceNumber!=null)
			setAttribute(payload, "SequenceNumber", sequenceNumber.toString());
		if (resultCode!=null)
			setAttribute(payload, "ResultCode", resultCode.toString());
		if (timeStamp != null)
			setAttribute(payload, "TimeStamp", timeStamp.format("yyyyMMdd'T'HHmmssZ"));

		// The only child, written after all the attributes.
		if (vasInformationList != null)
            addElement(payload, "talteza:VasInformationList", vasInformationList);
			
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
