/*
 * Builds a reversal request. The constructor presets FunctionGroup to FinTransaction and Function
 * to Reversal. Setters supply a sequence number, a user id, transaction data, a merchant option
 * list and customer data. toElement writes the header values as attributes of talteza:Request and
 * the rest as child elements, skipping anything left null.
 */
package app.talteza;

public class ReversalRequest extends app.xml.TransactionRequest2
{
  private String functionGroup;
  private String function;
  private Long sequenceNumber;
  private Long userId;
  private TransactionData transactionData;
  private MerchantOptionList merchantOptionList;
  private CustomerData customerData;

  public ReversalRequest()
  {
    this.functionGroup = null;
    this.function = null;
    this.sequenceNumber = null;
    this.userId = null;
    this.transactionData = null;
    this.merchantOptionList = null;
    this.customerData = null;

    setFunctionGroup("FinTransaction");
    setFunction("Reversal");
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

  public void setUserId(Long userId)
  {
    this.userId = userId;
  }

  public void setTransactionData(TransactionData transactionData)
  {
    this.transactionData = transactionData;
  }

  public void setMerchantOptionList(MerchantOptionList merchantOptionList)
  {
    this.merchantOptionList = merchantOptionList;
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
    if (this.sequenceNumber != null)
    {
      setAttribute(xmlElement, "SequenceNumber", this.sequenceNumber.toString());
    }
    // The user id goes out as the text of a talteza:UsrId child, not as an attribute; for example,
    // setUserId(42L) yields a UsrId element containing "42".
    if (this.userId != null)
    {
      addTextChild(xmlElement, "talteza:UsrId", this.userId.toString());
    }
    // Children always follow the order UsrId, TransactionData, MerchantOptionList, CustomerData,
    // regardless of the order the setters ran in. Each object element is built by that object's
    // own toElement.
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
