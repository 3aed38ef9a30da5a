/*
 * Builds an outgoing talteza:Request with only header values, preset by the constructor to the
 * Status group and FeatureRequest function. toElement writes the namespace entry and then
 * FunctionGroup, Function and SequenceNumber, skipping any that are null.
 */
package app.talteza;

import app.xml.TransactionRequest2;
import app.xml.XmlElement;

public class StatusFeatureRequest extends TransactionRequest2
{

    private String functionGroup = null;
    private String function = null;
    private Long sequenceNumber = null;

    /**
     * SequenceNumber is not preset. Without setSequenceNumber, the rendered request has no
     * SequenceNumber element.
     */
    public StatusFeatureRequest() {
            super();
            setFunctionGroup("Status");
            setFunction("FeatureRequest");
          }




    @Override
    public XmlElement toElement() {
          XmlElement aElement = new XmlElement("talteza:Request");
          addText(aElement, "xmlns:talteza", "http://www.six-payment-services.com/");
          if (this.functionGroup != null)
            addText(aElement, "FunctionGroup", this.functionGroup);
          if (this.function != null)
            addText(aElement, "Function", this.function);
          if (this.sequenceNumber != null)
            addText(aElement, "SequenceNumber", this.sequenceNumber.toString());

          return aElement;
        }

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

   public void setFunction(String value) {
    this.function = value;
  }

  public void setFunctionGroup(String value) {
    this.functionGroup = value;
  }

  public void setSequenceNumber(Long value) {
    this.sequenceNumber = value;
  }



}
