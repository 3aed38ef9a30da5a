/*
 * Parses a transaction response element into typed fields and can serialize it again as a
 * talteza:Response. The constructor reads header attributes (function group, function, sequence
 * number, result code, timestamp) and then optional children: transaction information, several
 * kinds of amount, two disclaimer texts, card, print and customer data, each into a string or its
 * own parsing class, leaving absent parts null. toElement writes the non-null fields back,
 * attributes first and children in the same order the constructor reads them. It extends
 * TransactionRequest2 and overrides its function group, function and sequence number getters.
 */
package app.talteza;

import app.xml.TerminalInfo;
import app.xml.TransactionRequest2;
import app.xml.XmlElement;

public class TransactionResponse3 extends TransactionRequest2 {
   private String functionGroup = null;
   private String function = null;
   private Long sequenceNumber = null;
   private Long resultCode = null;
   /**
    * Null unless a TimeStamp attribute was present; the text is parsed into a TerminalInfo rather
    * than kept as a string.
    */
   private TerminalInfo timeStamp = null;
   private TransactionInformation transactionInformation = null;
   private Amount amount = null;
   private AmountOther amountOther = null;
   private DueAmount amountDue = null;
   private DccAmount amountDcc = null;
   private AmountSaldo amountSaldo = null;
   private String dccDisclaimer = null;
   private String disclaimer = null;
   private CardData cardData = null;
   private PrintData printData = null;
   private CustomerData customerData = null;

   /**
    * The only constructor needs an element; every part is optional and checked for presence before
    * it is read, so an element with no attributes or children yields an object whose fields are
    * all null.
    */
   public TransactionResponse3(XmlElement rootElement) {
      if (this.hasAttribute(rootElement, "FunctionGroup")) {
         this.functionGroup = this.getAttribute(rootElement, "FunctionGroup");
      }

      if (this.hasAttribute(rootElement, "Function")) {
         this.function = this.getAttribute(rootElement, "Function");
      }

      if (this.hasAttribute(rootElement, "SequenceNumber")) {
         // SequenceNumber and ResultCode follow one rule: absent leaves null, empty text gives 0,
         // digits such as "12" give 12, and anything non-numeric throws NumberFormatException out
         // of the constructor.
         this.sequenceNumber = !this.getAttribute(rootElement, "SequenceNumber").isEmpty() ? Long.parseLong(this.getAttribute(rootElement, "SequenceNumber")) : 0L;
      }

      if (this.hasAttribute(rootElement, "ResultCode")) {
         this.resultCode = !this.getAttribute(rootElement, "ResultCode").isEmpty() ? Long.parseLong(this.getAttribute(rootElement, "ResultCode")) : 0L;
      }

      if (this.hasAttribute(rootElement, "TimeStamp")) {
         // The same pattern string is passed here and in toElement, so parsing and formatting must
         // be changed together or a timestamp read in one shape is written back in another.
         this.timeStamp = new TerminalInfo("yyyyMMdd'T'HHmmssZ", this.getAttribute(rootElement, "TimeStamp"));
      }

      // Each child is fetched by its own name, so the order of children in the input does not
      // affect reading; TransactionInformation is read first here and is also written first by
      // toElement.
      if (this.hasChildElement(rootElement, "talteza:TransactionInformation")) {
         this.transactionInformation = new TransactionInformation(this.getChildElement(rootElement, "talteza:TransactionInformation"));
      }

      if (this.hasChildElement(rootElement, "talteza:Amount")) {
         this.amount = new Amount(this.getChildElement(rootElement, "talteza:Amount"));
      }

      if (this.hasChildElement(rootElement, "talteza:AmountOther")) {
         this.amountOther = new AmountOther(this.getChildElement(rootElement, "talteza:AmountOther"));
      }

      if (this.hasChildElement(rootElement, "talteza:AmountDue")) {
         this.amountDue = new DueAmount(this.getChildElement(rootElement, "talteza:AmountDue"));
      }

      if (this.hasChildElement(rootElement, "talteza:AmountDcc")) {
         this.amountDcc = new DccAmount(this.getChildElement(rootElement, "talteza:AmountDcc"));
      }

      if (this.hasChildElement(rootElement, "talteza:AmountSaldo")) {
         this.amountSaldo = new AmountSaldo(this.getChildElement(rootElement, "talteza:AmountSaldo"));
      }

      if (this.hasChildElement(rootElement, "talteza:DccDisclaimer")) {
         // Disclaimers are kept as plain element text rather than parsed objects, and toElement
         // writes them back with addTextElement.
         this.dccDisclaimer = this.getChildElement(rootElement, "talteza:DccDisclaimer").getText();
      }

      if (this.hasChildElement(rootElement, "talteza:Disclaimer")) {
         this.disclaimer = this.getChildElement(rootElement, "talteza:Disclaimer").getText();
      }

      if (this.hasChildElement(rootElement, "talteza:CardData")) {
         this.cardData = new CardData(this.getChildElement(rootElement, "talteza:CardData"));
      }

      if (this.hasChildElement(rootElement, "talteza:PrintData")) {
         this.printData = new PrintData(this.getChildElement(rootElement, "talteza:PrintData"));
      }

      if (this.hasChildElement(rootElement, "talteza:CustomerData")) {
         this.customerData = new CustomerData(this.getChildElement(rootElement, "talteza:CustomerData"));
      }

   }

   @Override
   public XmlElement toElement() {
      // The root is always written as talteza:Response with the talteza namespace declared on it,
      // whatever element this object was parsed from.
      XmlElement rootElement = new XmlElement("talteza:Response");
      this.setAttribute(rootElement, "xmlns:talteza", "http://www.six-payment-services.com/");
      if (this.functionGroup != null) {
         this.setAttribute(rootElement, "FunctionGroup", this.functionGroup);
      }

      if (this.function != null) {
         this.setAttribute(rootElement, "Function", this.function);
      }

      // Long.toString is used, so "007" parsed as 7 is written as "7", and an empty attribute read
      // as 0 is written as "0".
      if (this.sequenceNumber != null) {
         this.setAttribute(rootElement, "SequenceNumber", this.sequenceNumber.toString());
      }

      if (this.resultCode != null) {
         this.setAttribute(rootElement, "ResultCode", this.resultCode.toString());
      }

      if (this.timeStamp != null) {
         this.setAttribute(rootElement, "TimeStamp", this.timeStamp.format("yyyyMMdd'T'HHmmssZ"));
      }

      // Output child order is TransactionInformation, Amount, AmountOther, AmountDue, AmountDcc,
      // AmountSaldo, DccDisclaimer, Disclaimer, CardData, PrintData, CustomerData; reordering
      // these blocks reorders the output.
      if (this.transactionInformation != null) {
         this.addChildElement(rootElement, "talteza:TransactionInformation", this.transactionInformation);
      }

      if (this.amount != null) {
         this.addChildElement(rootElement, "talteza:Amount", this.amount);
      }

      if (this.amountOther != null) {
         this.addChildElement(rootElement, "talteza:AmountOther", this.amountOther);
      }

      if (this.amountDue != null) {
         this.addChildElement(rootElement, "talteza:AmountDue", this.amountDue);
      }

      if (this.amountDcc != null) {
         this.addChildElement(rootElement, "talteza:AmountDcc", this.amountDcc);
      }

      if (this.amountSaldo != null) {
         this.addChildElement(rootElement, "talteza:AmountSaldo", this.amountSaldo);
      }

      if (this.dccDisclaimer != null) {
         this.addTextElement(rootElement, "talteza:DccDisclaimer", this.dccDisclaimer);
      }

      if (this.disclaimer != null) {
         this.addTextElement(rootElement, "talteza:Disclaimer", this.disclaimer);
      }

      if (this.cardData != null) {
         this.addChildElement(rootElement, "talteza:CardData", this.cardData);
      }

      if (this.printData != null) {
         this.addChildElement(rootElement, "talteza:PrintData", this.printData);
      }

      if (this.customerData != null) {
         this.addChildElement(rootElement, "talteza:CustomerData", this.customerData);
      }

      return rootElement;
   }

   /**
    * The overridden getters return the parsed header values, which are null when the attribute was
    * missing.
    */
   @Override
   public String getFunction() {
      return this.function;
   }

   @Override
   public String getFunctionGroup() {
      return this.functionGroup;
   }

   @Override
   public Long getSequenceNumber() {
      return this.sequenceNumber;
   }

   /**
    * These getters return the parsed child objects themselves, not copies, and give null for parts
    * the element lacked.
    */
   public Amount getAmount() {
      return this.amount;
   }

   public DccAmount getAmountDcc() {
      return this.amountDcc;
   }

   public DueAmount getAmountDue() {
      return this.amountDue;
   }

   public AmountOther getAmountOther() {
      return this.amountOther;
   }

   public AmountSaldo getAmountSaldo() {
      return this.amountSaldo;
   }

   public CardData getCardData() {
      return this.cardData;
   }

   public String getDccDisclaimer() {
      return this.dccDisclaimer;
   }

   public PrintData getPrintData() {
      return this.printData;
   }

   public TransactionInformation getTransactionInformation() {
      return this.transactionInformation;
   }
}
