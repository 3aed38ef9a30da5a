/*
 * Builds a forced-acceptance purchase request as a talteza:Request element. The constructor
 * presets the function group and function, callers supply the sequence number, user id, amount,
 * transaction data, merchant options and customer data through setters, and toElement writes each
 * field only when it is non-null, header attributes first and then child elements in a fixed
 * order. The overridden getters expose the function group, function and sequence number through
 * the TransactionRequest2 type.
 */
package app.talteza;

import app.xml.TransactionRequest2;
import app.xml.XmlElement;

public class ForcedAcceptanceRequest extends TransactionRequest2 {
   private String functionGroup = null;
   private String function = null;
   /**
    * Null means no SequenceNumber attribute is written.
    */
   private Long sequenceNumber = null;
   private Long userId = null;
   private Amount amount = null;
   private TipAmount amountTip = null;
   private TransactionData transactionData = null;
   private MerchantOptionList merchantOptionList = null;
   private CustomerData customerData = null;

   /**
    * These are defaults only: a later setter call replaces them, and setting either to null drops
    * that attribute from the output.
    */
   public ForcedAcceptanceRequest() {
      this.setFunctionGroup("FinTransaction");
      this.setFunction("PurchaseForcedAcceptance");
   }

   @Override
   public XmlElement toElement() {
      XmlElement rootElement = new XmlElement("talteza:Request");
      // The talteza namespace is declared on the root, since every child name below uses the talteza:
      // prefix.
      this.setAttribute(rootElement, "xmlns:talteza", "http://www.six-payment-services.com/");
      if (this.functionGroup != null) {
         this.setAttribute(rootElement, "FunctionGroup", this.functionGroup);
      }

      if (this.function != null) {
         this.setAttribute(rootElement, "Function", this.function);
      }

      if (this.sequenceNumber != null) {
         this.setAttribute(rootElement, "SequenceNumber", this.sequenceNumber.toString());
      }

      // The user id is written as the text of a talteza:UsrId child element, not as an attribute.
      if (this.userId != null) {
         this.addTextElement(rootElement, "talteza:UsrId", this.userId.toString());
      }

      // Children are appended as Amount, AmountTip, TransactionData, MerchantOptionList,
      // CustomerData; reordering these blocks changes the element order in the output.
      if (this.amount != null) {
         this.addChildElement(rootElement, "talteza:Amount", this.amount);
      }

      if (this.amountTip != null) {
         this.addChildElement(rootElement, "talteza:AmountTip", this.amountTip);
      }

      if (this.transactionData != null) {
         this.addChildElement(rootElement, "talteza:TransactionData", this.transactionData);
      }

      if (this.merchantOptionList != null) {
         this.addChildElement(rootElement, "talteza:MerchantOptionList", this.merchantOptionList);
      }

      if (this.customerData != null) {
         this.addChildElement(rootElement, "talteza:CustomerData", this.customerData);
      }

      return rootElement;
   }

   /**
    * These three getters override TransactionRequest2 and return the fields as stored, null
    * included.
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
    * Stores the reference as given, so later changes to the passed Amount are seen when toElement
    * runs.
    */
   public void setAmount(Amount amount) {
      this.amount = amount;
   }

   public void setCustomerData(CustomerData customerData) {
      this.customerData = customerData;
   }

   public void setFunction(String function) {
      this.function = function;
   }

   public void setFunctionGroup(String functionGroup) {
      this.functionGroup = functionGroup;
   }

   public void setMerchantOptionList(MerchantOptionList merchantOptionList) {
      this.merchantOptionList = merchantOptionList;
   }

   public void setSequenceNumber(Long sequenceNumber) {
      this.sequenceNumber = sequenceNumber;
   }

   public void setTransactionData(TransactionData transactionData) {
      this.transactionData = transactionData;
   }

   public void setUserId(Long userId) {
      this.userId = userId;
   }
}
