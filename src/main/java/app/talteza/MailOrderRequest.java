/*
 * Builds a mail-order purchase request as a talteza:Request element. The constructor presets the
 * function group and function, callers supply the sequence number, user id, amount, transaction
 * data, merchant options and customer data through setters, and toElement writes each field only
 * when it is non-null, header attributes before child elements.
 */
package app.talteza;

import app.xml.TransactionRequest2;
import app.xml.XmlElement;

public class MailOrderRequest extends TransactionRequest2 {
   private String functionGroup = null;
   private String function = null;
   private Long sequenceNumber = null;
   private Long userId = null;
   private Amount amount = null;
   private TransactionData transactionData = null;
   private MerchantOptionList merchantOptionList = null;
   private CustomerData customerData = null;

   /**
    * FinTransaction and PurchaseMailOrdered are defaults; a setter called afterwards replaces
    * them, and null removes that attribute.
    */
   public MailOrderRequest() {
      this.setFunctionGroup("FinTransaction");
      this.setFunction("PurchaseMailOrdered");
   }

   @Override
   public XmlElement toElement() {
      XmlElement rootElement = new XmlElement("talteza:Request");
      // The namespace is declared on the root because every child element name uses the talteza:
      // prefix.
      this.setAttribute(rootElement, "xmlns:talteza", "http://www.six-payment-services.com/");
      if (this.functionGroup != null) {
         this.setAttribute(rootElement, "FunctionGroup", this.functionGroup);
      }

      if (this.function != null) {
         this.setAttribute(rootElement, "Function", this.function);
      }

      // A null sequence number omits the attribute; a value of 7 is written as SequenceNumber="7".
      if (this.sequenceNumber != null) {
         this.setAttribute(rootElement, "SequenceNumber", this.sequenceNumber.toString());
      }

      // The user id goes out as the text of a talteza:UsrId child element, not as an attribute.
      if (this.userId != null) {
         this.addTextElement(rootElement, "talteza:UsrId", this.userId.toString());
      }

      // Children follow a fixed order, Amount, TransactionData, MerchantOptionList, CustomerData,
      // and changing this order changes the output document.
      if (this.amount != null) {
         this.addChildElement(rootElement, "talteza:Amount", this.amount);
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
    * These overrides of TransactionRequest2 return the stored values unchanged, null included.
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
    * Setters keep the given reference without copying, so later changes to the passed object
    * appear in the next toElement.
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
