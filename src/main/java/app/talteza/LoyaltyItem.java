/*
 * Reads one loyalty line item from an element and can write it back as a talteza:LoyaltyItem in
 * the same shape. The only constructor parses an element: two optional attributes become strings
 * and six optional children are each handed to their own parsing class, so a missing part simply
 * leaves its field null. toElement walks the same fields in the same order and emits only the
 * non-null ones, so an item read and written again keeps exactly the parts it had.
 */
package app.talteza;

import app.xml.XmlElement;
import app.xml.XmlEntity;

public class LoyaltyItem extends XmlEntity {
   /**
    * Every field stays null unless its attribute or child element was present in the parsed input.
    */
   private String itemId = null;
   private String prodDescription = null;
   private Amount amount = null;
   private ItemQuantity itemQuantity = null;
   private TotalAmount amountTotal = null;
   private LoyaltyDiscountList loyaltyDiscountList = null;
   private LoyaltyCouponList loyaltyCouponList = null;
   private DisplayProductInfoRequest displayProductInfo = null;

   /**
    * Each part is checked with hasAttribute or hasChildElement before it is read, so absent parts
    * stay null and are later omitted by toElement.
    */
   public LoyaltyItem(XmlElement rootElement) {
      if (this.hasAttribute(rootElement, "ItemId")) {
         this.itemId = this.getAttribute(rootElement, "ItemId");
      }

      if (this.hasAttribute(rootElement, "ProdDescription")) {
         this.prodDescription = this.getAttribute(rootElement, "ProdDescription");
      }

      // Each child is fetched by its own name, so the order of children in the input does not
      // affect parsing.
      if (this.hasChildElement(rootElement, "talteza:Amount")) {
         this.amount = new Amount(this.getChildElement(rootElement, "talteza:Amount"));
      }

      if (this.hasChildElement(rootElement, "talteza:ItemQuantity")) {
         this.itemQuantity = new ItemQuantity(this.getChildElement(rootElement, "talteza:ItemQuantity"));
      }

      if (this.hasChildElement(rootElement, "talteza:AmountTotal")) {
         this.amountTotal = new TotalAmount(this.getChildElement(rootElement, "talteza:AmountTotal"));
      }

      if (this.hasChildElement(rootElement, "talteza:LoyaltyDiscountList")) {
         this.loyaltyDiscountList = new LoyaltyDiscountList(this.getChildElement(rootElement, "talteza:LoyaltyDiscountList"));
      }

      if (this.hasChildElement(rootElement, "talteza:LoyaltyCouponList")) {
         this.loyaltyCouponList = new LoyaltyCouponList(this.getChildElement(rootElement, "talteza:LoyaltyCouponList"));
      }

      if (this.hasChildElement(rootElement, "talteza:DisplayProductInfo")) {
         this.displayProductInfo = new DisplayProductInfoRequest(this.getChildElement(rootElement, "talteza:DisplayProductInfo"));
      }

   }

   /**
    * Output order is fixed here: ItemId and ProdDescription attributes, then Amount, ItemQuantity,
    * AmountTotal, LoyaltyDiscountList, LoyaltyCouponList and DisplayProductInfo children.
    */
   @Override
   public XmlElement toElement() {
      XmlElement rootElement = new XmlElement("talteza:LoyaltyItem");
      if (this.itemId != null) {
         this.setAttribute(rootElement, "ItemId", this.itemId);
      }

      if (this.prodDescription != null) {
         this.setAttribute(rootElement, "ProdDescription", this.prodDescription);
      }

      if (this.amount != null) {
         this.addChildElement(rootElement, "talteza:Amount", this.amount);
      }

      if (this.itemQuantity != null) {
         this.addChildElement(rootElement, "talteza:ItemQuantity", this.itemQuantity);
      }

      if (this.amountTotal != null) {
         this.addChildElement(rootElement, "talteza:AmountTotal", this.amountTotal);
      }

      if (this.loyaltyDiscountList != null) {
         this.addChildElement(rootElement, "talteza:LoyaltyDiscountList", this.loyaltyDiscountList);
      }

      if (this.loyaltyCouponList != null) {
         this.addChildElement(rootElement, "talteza:LoyaltyCouponList", this.loyaltyCouponList);
      }

      if (this.displayProductInfo != null) {
         this.addChildElement(rootElement, "talteza:DisplayProductInfo", this.displayProductInfo);
      }

      return rootElement;
   }

   /**
    * Getters return the parsed objects themselves, so changes made to them alter what toElement
    * writes.
    */
   public Amount getAmount() {
      return this.amount;
   }

   public TotalAmount getAmountTotal() {
      return this.amountTotal;
   }

   public String getItemId() {
      return this.itemId;
   }

   public ItemQuantity getItemQuantity() {
      return this.itemQuantity;
   }

   public LoyaltyCouponList getLoyaltyCouponList() {
      return this.loyaltyCouponList;
   }

   public LoyaltyDiscountList getLoyaltyDiscountList() {
      return this.loyaltyDiscountList;
   }

   public String getProdDescription() {
      return this.prodDescription;
   }
}
