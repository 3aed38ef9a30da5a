/*
 * Holds one command response read from an XML element: two attributes (order number and response
 * type) and three optional text children (card response, UID and ATR), each left null when absent.
 * toXml writes back only the non-null values, attributes first and then children in a fixed order.
 */
package app.talteza;

import app.xml.XmlElement;

/**
 * Parses a single command response. toXml writes it under talteza:CommandResponse.
 */
public class CommandResponse2 extends app.xml.XmlObject {

    private Long orderNumber=null;
    private String responseType=null;
    private String cardResponse=null;
    private String uid=null;
    private String atr=null;




    public CommandResponse2(XmlElement xmlCommandResponse){

        // An OrderNumber attribute that is present but empty becomes 0 rather than null, so it
        // reappears as "0" in toXml. A non-numeric value makes Long.parseLong throw
        // NumberFormatException, and the constructor fails.
        if (hasAttribute(xmlCommandResponse, "OrderNumber")) {
            orderNumber=getAttribute(xmlCommandResponse,"OrderNumber").isEmpty()?0:Long.parseLong(getAttribute(xmlCommandResponse,"OrderNumber"));
        }

        if (hasAttribute(xmlCommandResponse, "ResponseType")) {
            responseType=getAttribute(xmlCommandResponse,"ResponseType");
        }

        // Only the text of each child element is kept; any attributes or nested elements inside it
        // are not copied.
        if(hasElement(xmlCommandResponse, "talteza:CardResponse")){
           cardResponse=getElement(xmlCommandResponse,"talteza:CardResponse").getText();
        }

        if(hasElement(xmlCommandResponse, "talteza:Uid")){
            uid=getElement(xmlCommandResponse,"talteza:Uid").getText();
        }

        if(hasElement(xmlCommandResponse, "talteza:ATR")){
            atr=getElement(xmlCommandResponse,"talteza:ATR").getText();
        }


    }

    @Override
    public XmlElement toXml(){

        XmlElement xml = new XmlElement("talteza:CommandResponse");

        if(orderNumber!=null){
            setAttribute(xml,"OrderNumber",orderNumber.toString());
        }

        if(responseType!=null){
            setAttribute(xml,"ResponseType",responseType);
        }


        if(cardResponse!=null){
           addTextElement(xml,"talteza:CardResponse",cardResponse);
        }

        if(uid!=null){
          addTextElement(xml,"talteza:Uid",uid);
        }

        if(atr!=null){
            addTextElement(xml,"talteza:ATR",atr);
        }


        return xml;
    }

    public String getAtr() {
        return atr;
    }

    public String getCardResponse() {
        return cardResponse;
    }

    public Long getOrderNumber() {
        return orderNumber;
    }

    public String getResponseType() {
        return responseType;
    }

    public String getUid() {
        return uid;

}
}
