/*
 * Holds one basket line and converts it both ways. The XmlElement constructor copies each child
 * that is present into a field, and toElement writes every non-null field back under talteza:Item
 * in a fixed order. The four plain values are unprefixed text children, while the amount and
 * quantity parts are prefixed talteza: children that their own classes build and render. Fields
 * that were missing from the input, or never set, stay null and are left out of the output, so
 * re-writing a parsed item adds no element it did not have.
 */
package app.talteza;

import app.xml.TransactionRequest1;
import app.xml.XmlElement;

/**
 * One basket line, written as talteza:Item. The no-argument constructor builds an item to send
 * through the setters. The XmlElement constructor parses a received one.
 */
public class BasketItem extends TransactionRequest1
{
   /**
    * Null means absent, and every field below follows the same rule: toElement writes a field only
    * when it is non-null.
    */
   private Long     itemAuthResult = null;
   private String  itemId = null;
   private String  prodDescription = null;
   private String  loyaltyId = null;
   private Amount  amount = null;
   private TotalAmount amountTotal = null;
   private DiscountAmount amountDiscount = null;
   private AmountGross amountGross = null;
   private UnitAmount unitAmountGross = null;
   private UnitAmountDiscount unitAmountDiscount = null;
   private TaxAmount amountTax = null;
   private ItemQuantity itemQuantity = null;

   public BasketItem() {
    super();
  }

  /**
   * Each part is tested for presence and read only if found, so an input element with none of
   * these children gives an item whose fields are all null.
   */
  public BasketItem(XmlElement aChild) {
    super();
    if (hasChild(aChild, "ItemAuthResult"))
    {
        String helper;
        helper = getChildText(aChild, "ItemAuthResult");
        // An empty ItemAuthResult becomes 0 rather than null, so toElement writes it back as the
        // text 0 instead of leaving it empty. Text that is not a whole number makes Long.parseLong
        // throw NumberFormatException, and the whole constructor fails.
        this.itemAuthResult = helper.isEmpty() ? 0 : Long.parseLong(getChildText(aChild, "ItemAuthResult"));
    }

    // The three string fields keep the text exactly as returned, an empty string included, and
    // toElement writes it back unchanged.
    if (hasChild(aChild, "ItemId"))
      this.itemId = getChildText(aChild, "ItemId");
    if (hasChild(aChild, "ProdDescription"))
      this.prodDescription = getChildText(aChild, "ProdDescription");
    if (hasChild(aChild, "LoyaltyId"))
      this.loyaltyId = getChildText(aChild, "LoyaltyId");
    // Several element names differ from their classes: talteza:UnitAmountGross holds a UnitAmount
    // and talteza:AmountTotal a TotalAmount. Keep each pairing the same here and in toElement.
    if (hasElement(aChild, "talteza:Amount"))
      this.amount = new Amount(getChild(aChild, "talteza:Amount"));
    if (hasElement(aChild, "talteza:AmountTotal"))
      this.amountTotal = new TotalAmount(getChild(aChild, "talteza:AmountTotal"));
    if (hasElement(aChild, "talteza:AmountDiscount"))
      this.amountDiscount = new DiscountAmount(getChild(aChild, "talteza:AmountDiscount"));
    if (hasElement(aChild, "talteza:AmountGross"))
      this.amountGross = new AmountGross(getChild(aChild, "talteza:AmountGross"));
    if (hasElement(aChild, "talteza:UnitAmountGross"))
      this.unitAmountGross = new UnitAmount(getChild(aChild, "talteza:UnitAmountGross"));
    if (hasElement(aChild, "talteza:UnitAmountDiscount"))
      this.unitAmountDiscount = new UnitAmountDiscount(getChild(aChild, "talteza:UnitAmountDiscount"));
    if (hasElement(aChild, "talteza:AmountTax"))
      this.amountTax = new TaxAmount(getChild(aChild, "talteza:AmountTax"));
    if (hasElement(aChild, "talteza:ItemQuantity"))
      this.itemQuantity = new ItemQuantity(getChild(aChild, "talteza:ItemQuantity"));
  }

  /**
   * Passing null removes ItemAuthResult from the next toElement output. None of the setters check
   * range or format.
   */
  public void setItemAuthResult(Long value) {
      this.itemAuthResult = value;
  }

  public void setItemId(String value) {
      this.itemId = value;
  }
  public void setItemQuantity(ItemQuantity value) {
      this.itemQuantity = value;
  }

  public void setLoyaltyId(String value) {
      this.loyaltyId = value;
  }

  public void setProdDescription(String value) {
      this.prodDescription = value;
  }

  public void setUnitAmountDiscount(UnitAmountDiscount value) {
      this.unitAmountDiscount = value;
  }

  public void setUnitAmountGross(UnitAmount value) {
      this.unitAmountGross = value;
  }

  /**
   * Output order is the four text values, then the prefixed parts in the same order the
   * constructor reads them. Each part object is handed to addChild under its element name.
   */
  @Override
  public XmlElement toElement() {
    // The root is always talteza:Item. When every field is null, this method adds no children to
    // it.
    XmlElement aElement = new XmlElement("talteza:Item");
    if (this.itemAuthResult != null)
        addText(aElement, "ItemAuthResult", this.itemAuthResult.toString());
    if (this.itemId != null)
      addText(aElement, "ItemId", this.itemId);
    if (this.prodDescription != null)
      addText(aElement, "ProdDescription", this.prodDescription);
    if (this.loyaltyId != null)
      addText(aElement, "LoyaltyId", this.loyaltyId);
    if (this.amount != null)
      addChild(aElement, "talteza:Amount", this.amount);
    if (this.amountTotal != null)
      addChild(aElement, "talteza:AmountTotal", this.amountTotal);
    if (this.amountDiscount != null)
      addChild(aElement, "talteza:AmountDiscount", this.amountDiscount);
    if (this.amountGross != null)
      addChild(aElement, "talteza:AmountGross", this.amountGross);
    if (this.unitAmountGross != null)
      addChild(aElement, "talteza:UnitAmountGross", this.unitAmountGross);
    if (this.unitAmountDiscount != null)
      addChild(aElement, "talteza:UnitAmountDiscount", this.unitAmountDiscount);
    if (this.amountTax != null)
      addChild(aElement, "talteza:AmountTax", this.amountTax);
    if (this.itemQuantity != null)
      addChild(aElement, "talteza:ItemQuantity", this.itemQuantity);

    return aElement;
  }

  /**
   * The getters return the stored objects themselves, so changes made to a returned part show up
   * in later toElement output.
   */
  public Amount getAmount() {
    return this.amount;
  }

  public DiscountAmount getAmountDiscount() {
    return this.amountDiscount;
  }

  public AmountGross getAmountGross() {
    return this.amountGross;
  }

  public TaxAmount getAmountTax() {
    return this.amountTax;
  }

  public TotalAmount getAmountTotal() {
    return this.amountTotal;
  }

  public Long getItemAuthResult() {
    return this.itemAuthResult;
  }

  public String getItemId() {
    return this.itemId;
  }

  public ItemQuantity getItemQuantity() {
    return this.itemQuantity;
  }

  public String getLoyaltyId() {
    return this.loyaltyId;
  }

  public String getProdDescription() {
    return this.prodDescription;
  }

  public UnitAmountDiscount getUnitAmountDiscount() {
    return this.unitAmountDiscount;
  }

  public UnitAmount getUnitAmountGross() {
    return this.unitAmountGross;
  }

  public void setAmount(Amount value) {
    this.amount = value;
  }

  public void setAmountDiscount(DiscountAmount value) {
    this.amountDiscount = value;
  }

  public void setAmountGross(AmountGross value) {
    this.amountGross = value;
  }

  public void setAmountTax(TaxAmount value) {
    this.amountTax = value;
  }

  public void setAmountTotal(TotalAmount value) {
    this.amountTotal = value;
  }
}
