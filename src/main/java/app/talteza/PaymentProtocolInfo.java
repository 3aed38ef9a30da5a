/*
 * Carries payment-protocol details as attributes: a protocol name, an original and a current
 * transaction sequence counter, an authorisation result number and an authorisation response code.
 * The constructor fills each field from the matching attribute of the given element. toElement
 * writes a talteza:PpInfo element containing only the non-null fields.
 */
package app.talteza;

public class PaymentProtocolInfo extends app.xml.TaltezaObject
{
  private String paymentProtocol;
  private Long ppEp2TransSeqCntOrig;
  private Long ppEp2TransSeqCnt;
  private Long ppEp2AuthResult;
  private String ppEp2AuthRespCode;

  public PaymentProtocolInfo(app.xml.XmlElement xmlElement)
  {
    this.paymentProtocol = null;
    this.ppEp2TransSeqCntOrig = null;
    this.ppEp2TransSeqCnt = null;
    this.ppEp2AuthResult = null;
    this.ppEp2AuthRespCode = null;

    if (hasAttribute(xmlElement, "PaymentProtocol"))
    {
      this.paymentProtocol = getAttribute(xmlElement, "PaymentProtocol");
    }
    // Each numeric attribute follows one rule. Absent leaves the field null and it is omitted on
    // output. Empty text gives 0. Anything else goes through Long.parseLong, which throws
    // NumberFormatException on input such as "12a".
    if (hasAttribute(xmlElement, "PpEp2TransSeqCntOrig"))
    {
      this.ppEp2TransSeqCntOrig = getAttribute(xmlElement, "PpEp2TransSeqCntOrig").isEmpty() ? 0L : Long.parseLong(getAttribute(xmlElement, "PpEp2TransSeqCntOrig"));
    }
    if (hasAttribute(xmlElement, "PpEp2TransSeqCnt"))
    {
      this.ppEp2TransSeqCnt = getAttribute(xmlElement, "PpEp2TransSeqCnt").isEmpty() ? 0L : Long.parseLong(getAttribute(xmlElement, "PpEp2TransSeqCnt"));
    }
    // The XML names PpEp2AuthReslt and PpEp2AuthRespC do not match the field names. toElement uses
    // the same spellings, so renaming an attribute means changing both the read and the write.
    if (hasAttribute(xmlElement, "PpEp2AuthReslt"))
    {
      this.ppEp2AuthResult = getAttribute(xmlElement, "PpEp2AuthReslt").isEmpty() ? 0L : Long.parseLong(getAttribute(xmlElement, "PpEp2AuthReslt"));
    }
    if (hasAttribute(xmlElement, "PpEp2AuthRespC"))
    {
      this.ppEp2AuthRespCode = getAttribute(xmlElement, "PpEp2AuthRespC");
    }
  }

  public String getPaymentProtocol()
  {
    return this.paymentProtocol;
  }

  public Long getAuthResult()
  {
    return this.ppEp2AuthResult;
  }

  public String getAuthRespCode()
  {
    return this.ppEp2AuthRespCode;
  }

  public Long getTransSeqCntOrig()
  {
    return this.ppEp2TransSeqCntOrig;
  }

  @Override
  public app.xml.XmlElement toElement()
  {
    app.xml.XmlElement xmlElement = new app.xml.XmlElement("talteza:PpInfo");
    if (this.paymentProtocol != null)
    {
      setAttribute(xmlElement, "PaymentProtocol", this.paymentProtocol);
    }
    if (this.ppEp2TransSeqCntOrig != null)
    {
      setAttribute(xmlElement, "PpEp2TransSeqCntOrig", this.ppEp2TransSeqCntOrig.toString());
    }
    if (this.ppEp2TransSeqCnt != null)
    {
      setAttribute(xmlElement, "PpEp2TransSeqCnt", this.ppEp2TransSeqCnt.toString());
    }
    if (this.ppEp2AuthResult != null)
    {
      setAttribute(xmlElement, "PpEp2AuthReslt", this.ppEp2AuthResult.toString());
    }
    if (this.ppEp2AuthRespCode != null)
    {
      setAttribute(xmlElement, "PpEp2AuthRespC", this.ppEp2AuthRespCode);
    }
    return xmlElement;
  }
}
