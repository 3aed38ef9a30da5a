/*
 * Parses an incoming talteza:Response that reports a failure and can write it back out. The
 * constructor reads the header attributes, including ResultCode and TimeStamp, then the optional
 * children. It keeps the error message as plain text and hands each structured child to its own
 * class's constructor. toXml writes everything back in the same order under the same names,
 * skipping null fields. Only getters expose the parsed state; there are no setters.
 */
package app.talteza;

import app.xml.TerminalInfo;
import app.xml.TransactionRequest2;
import app.xml.XmlElement;

public class ErrorResponse extends TransactionRequest2 {

	private String functionGroup = null;
	private String function = null;
	private Long sequenceNumber = null;
	private Long resultCode = null;
	private TerminalInfo timeStamp = null;
	/**
	 * Taken from the text of talteza:ErrorMessage and written back as a text child, not as an
	 * attribute.
	 */
	private String errorMessage = null;
	private NativeError nativeError = null;
	private PaymentProtocolInfo ppInfo = null;
	private AdditionalErrorInfoList additionalErrorInfoList = null;
	private PrintData printData = null;
	private Basket basket = null;

	public ErrorResponse(XmlElement xmlDocument) {
		if (hasAttribute(xmlDocument, "FunctionGroup")) {
			functionGroup = getAttribute(xmlDocument, "FunctionGroup");
		}
		if (hasAttribute(xmlDocument, "Function")) {
			function = getAttribute(xmlDocument, "Function");
		}
		if (hasAttribute(xmlDocument, "SequenceNumber")) {
			// An empty SequenceNumber becomes 0. A non-numeric value throws NumberFormatException
			// from the constructor, so one malformed header stops parsing of the whole response.
			sequenceNumber = (!getAttribute(xmlDocument, "SequenceNumber").isEmpty()) ? Long.parseLong(getAttribute(xmlDocument, "SequenceNumber")) : 0;
		}
		if (hasAttribute(xmlDocument, "ResultCode")) {
			// ResultCode uses the same conversion: ResultCode="" gives 0, so an empty code reads
			// the same as an explicit 0.
			resultCode = (!getAttribute(xmlDocument, "ResultCode").isEmpty()) ? Long.parseLong(getAttribute(xmlDocument, "ResultCode")) : 0;
		}
		if (hasAttribute(xmlDocument, "TimeStamp")) {
			// This pattern must match the one in toXml for the timestamp to be written back in the
			// form it was read.
			timeStamp = new TerminalInfo("yyyyMMdd'T'HHmmssZ", getAttribute(xmlDocument, "TimeStamp"));
		}
		if (hasChild(xmlDocument, "talteza:ErrorMessage")) {
			// getChild is called only after hasChild confirms the element exists, and every child
			// read in this constructor uses the same guard.
			errorMessage = getChild(xmlDocument, "talteza:ErrorMessage").getText();
		}
		if (hasChild(xmlDocument, "talteza:NativeError")) {
			nativeError = new NativeError(getChild(xmlDocument, "talteza:NativeError"));
		}
		// The talteza:PpInfo element maps to PaymentProtocolInfo. Keep this element name in step
		// with toXml.
		if (hasChild(xmlDocument, "talteza:PpInfo")) {
			ppInfo = new PaymentProtocolInfo(getChild(xmlDocument, "talteza:PpInfo"));
		}
		if (hasChild(xmlDocument, "talteza:AdditionalErrorInfoList")) {
			additionalErrorInfoList = new AdditionalErrorInfoList(getChild(xmlDocument, "talteza:AdditionalErrorInfoList"));
		}
		if (hasChild(xmlDocument, "talteza:PrintData")) {
			printData = new PrintData(getChild(xmlDocument, "talteza:PrintData"));
		}
		if (hasChild(xmlDocument, "talteza:Basket")) {
			basket = new Basket(getChild(xmlDocument, "talteza:Basket"));
		}
	}

	@Override
	public XmlElement toXml() {
		XmlElement xmlDocument = new XmlElement("talteza:Response");
		setAttribute(xmlDocument, "xmlns:talteza", "http://www.six-payment-services.com/");
		if (functionGroup != null) {
			setAttribute(xmlDocument, "FunctionGroup", functionGroup);
		}
		if (function != null) {
			setAttribute(xmlDocument, "Function", function);
		}
		if (sequenceNumber != null) {
			setAttribute(xmlDocument, "SequenceNumber", sequenceNumber.toString());
		}
		if (resultCode != null) {
			setAttribute(xmlDocument, "ResultCode", resultCode.toString());
		}
		if (timeStamp != null) {
			setAttribute(xmlDocument, "TimeStamp", timeStamp.format("yyyyMMdd'T'HHmmssZ"));
		}
		if (errorMessage != null) {
			// Added as a text child rather than a nested object, mirroring how the constructor
			// read it.
			addTextChild(xmlDocument, "talteza:ErrorMessage", errorMessage);
		}
		if (nativeError != null) {
			addChild(xmlDocument, "talteza:NativeError", nativeError);
		}
		if (ppInfo != null) {
			addChild(xmlDocument, "talteza:PpInfo", ppInfo);
		}
		if (additionalErrorInfoList != null) {
			addChild(xmlDocument, "talteza:AdditionalErrorInfoList", additionalErrorInfoList);
		}
		if (printData != null) {
			addChild(xmlDocument, "talteza:PrintData", printData);
		}
		if (basket != null) {
			addChild(xmlDocument, "talteza:Basket", basket);
		}
		return xmlDocument;
	}
	
	@Override
	public String getFunction()
	{
		return function;
	}

	@Override
	public String getFunctionGroup()
	{
		return functionGroup;
	}

	@Override
	public Long getSequenceNumber()
	{
		return sequenceNumber;
	}

	public AdditionalErrorInfoList getAdditionalErrorInfoList() {
		return additionalErrorInfoList;
	}

	public Basket getBasket() {
		return basket;
	}

	public NativeError getNativeError() {
		return nativeError;
	}

	public PaymentProtocolInfo getPpInfo() {
		return ppInfo;
	}

	public PrintData getPrintData() {
		return printData;
	}

	/**
	 * Returns null when the response carried no ResultCode attribute, and 0 when that attribute
	 * was empty.
	 */
	public Long getResultCode() {
		return resultCode;
	}
}
