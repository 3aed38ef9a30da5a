/*
 * Builds a reservation request. The constructor presets FunctionGroup to NonFinTransaction and
 * Function to Reservation. Setters attach a sequence number plus amount, transaction data and
 * customer data objects. toElement writes the header values as attributes of talteza:Request and
 * each attached object as a child element built by that object.
 */
package app.talteza;

public class ReservationRequest extends app.xml.TransactionRequest2
{
  private String functionGroup;
  private String function;
  private Long sequenceNumber;
  private Amount amount;
  private TransactionData transactionData;
  private MerchantOptionList merchantOptionList;
  private CustomerData customerData;

  public ReservationRequest()
  {
    this.functionGroup = null;
    this.function = null;
    this.sequenceNumber = null;
    this.amount = null;
    this.transactionData = null;
    this.merchantOptionList = null;
    this.customerData = null;

    setFunctionGroup("NonFinTransaction");
    setFunction("Reservation");
  }

  public void setFunctionGroup(String functionGroup)
  {
    this.functionGroup = functionGroup;
  }

  @Override
  public String getFunctionGroup()
  {
    return this.functionGroup;
  }

  public void setFunction(String function)
  {
    this.function = function;
  }

  @Override
  public String getFunction()
  {
    return this.function;
  }

  public void setSequenceNumber(Long sequenceNumber)
  {
    this.sequenceNumber = sequenceNumber;
  }

  @Override
  public Long getSequenceNumber()
  {
    return this.sequenceNumber;
  }

  public void setAmount(Amount amount)
  {
    this.amount = amount;
  }

  public void setTransactionData(TransactionData transactionData)
  {
    this.transactionData = transactionData;
  }

  public void setCustomerData(CustomerData customerData)
  {
    this.customerData = customerData;
  }

  @Override
  public app.xml.XmlElement toElement()
  {
    app.xml.XmlElement xmlElement = new app.xml.XmlElement("talteza:Request");
    setAttribute(xmlElement, "xmlns:talteza", "http://www.six-payment-services.com/");
    if (this.functionGroup != null)
    {
      setAttribute(xmlElement, "FunctionGroup", this.functionGroup);
    }
    if (this.function != null)
    {
      setAttribute(xmlElement, "Function", this.function);
    }
    // Null header values are left out, so an instance whose sequence number was never set yields a
    // request with only FunctionGroup and Function.
    if (this.sequenceNumber != null)
    {
      setAttribute(xmlElement, "SequenceNumber", this.sequenceNumber.toString());
    }
    // Children are always added in the order Amount, TransactionData, MerchantOptionList,
    // CustomerData, whatever order the setters were called in. A null object is skipped, so its
    // element is absent rather than empty.
    if (this.amount != null)
    {
      addChild(xmlElement, "talteza:Amount", this.amount);
    }
    if (this.transactionData != null)
    {
      addChild(xmlElement, "talteza:TransactionData", this.transactionData);
    }
    if (this.merchantOptionList != null)
    {
      addChild(xmlElement, "talteza:MerchantOptionList", this.merchantOptionList);
    }
    if (this.customerData != null)
    {
      addChild(xmlElement, "talteza:CustomerData", this.customerData);
    }
    return xmlElement;
  }
}
