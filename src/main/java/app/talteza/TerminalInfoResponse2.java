/*
 * Parses a received talteza:Response holding terminal information. It reads the header values, an
 * optional error code and up to five prefixed sections (hardware, kernel versions, settings,
 * battery and statistics), each built by its own class. toElement writes them back with the
 * namespace entry first, then the header, ErrorCode and the sections in the order the constructor
 * reads them, skipping nulls. Getters cover the five sections and the function group, function and
 * sequence number.
 */
package app.talteza;

import app.xml.TerminalInfo;
import app.xml.TransactionRequest2;
import app.xml.XmlElement;

public class TerminalInfoResponse2 extends TransactionRequest2
{
   /**
    * The section fields have no initializer, so they are null until the constructor finds the
    * matching element, and a null section is left out of toElement.
    */
   private BatteryInformation batteryInformation;
   private HardwareList hardwareList;
   private KernelVersionList kernelVersionList;
   private SettingsList settingsList;
   private StatisticsList statisticsList;
   /**
    * Read from the prefixed element's own text, not through getChildText like the header numbers.
    */
   private Long errorCode;

   public BatteryInformation getBatteryInformation() {
       return batteryInformation;
   }

   public HardwareList getHardwareList() {
       return hardwareList;
   }

   public KernelVersionList getKernelVersionList() {
       return kernelVersionList;
   }

   public SettingsList getSettingsList() {
       return settingsList;
   }

   public StatisticsList getStatisticsList() {
       return statisticsList;
   }

   /**
    * Declared after the getters, but these fields follow the same rule as the sections: null means
    * absent.
    */
   private String functionGroup = null;
   private String function = null;
   private Long sequenceNumber = null;
   private Long resultCode = null;
   private TerminalInfo timeStamp = null;


   /**
    * Unprefixed header fields are read with hasChild/getChildText and the prefixed talteza: sections
    * with hasElement/getChild. Keep these names identical to the ones written in toElement.
    */
   public TerminalInfoResponse2(XmlElement aChild) {
       super();
       if (hasChild(aChild, "FunctionGroup"))
       {
           this.functionGroup = getChildText(aChild, "FunctionGroup");
       }
       if (hasChild(aChild, "Function"))
       {
           this.function = getChildText(aChild, "Function");
       }
       if (hasChild(aChild, "SequenceNumber"))
       {
           String helper = getChildText(aChild, "SequenceNumber");
           // An empty SequenceNumber or ResultCode becomes 0 and is written back as 0. Text that
           // is not a whole number throws NumberFormatException and aborts parsing of the whole
           // response.
           this.sequenceNumber = helper.isEmpty() ? 0 : Long.parseLong(getChildText(aChild, "SequenceNumber"));
       }
       if (hasChild(aChild, "ResultCode"))
       {
           String helper = getChildText(aChild, "ResultCode");
           this.resultCode = helper.isEmpty() ? 0 : Long.parseLong(getChildText(aChild, "ResultCode"));
       }
       if (hasChild(aChild, "TimeStamp"))
       {
           // toElement formats with the same pattern string. Changing one without the other would
           // write TimeStamp in a different form than it was read.
           this.timeStamp = new TerminalInfo("yyyyMMdd'T'HHmmssZ", getChildText(aChild, "TimeStamp"));
       }

       if (hasElement(aChild, "talteza:ErrorCode"))
       {
           // Empty ErrorCode text gives 0, just as for the header numbers, and non-numeric text
           // throws NumberFormatException.
           String helper = getChild(aChild, "talteza:ErrorCode").getText();
           this.errorCode = helper.isEmpty() ? 0 : Long.parseLong(getChild(aChild, "talteza:ErrorCode").getText());
       }

       // Each section class receives only its own child element and does its own parsing. An
       // exception from one section propagates out of this constructor, so no partly built
       // response is returned.
       if (hasElement(aChild, "talteza:HardwareList"))
       {
           this.hardwareList = new HardwareList(getChild(aChild, "talteza:HardwareList"));
       }
       if (hasElement(aChild, "talteza:KernelVersionList"))
       {
           this.kernelVersionList = new KernelVersionList(getChild(aChild, "talteza:KernelVersionList"));
       }
       if (hasElement(aChild, "talteza:SettingsList"))
       {
           this.settingsList = new SettingsList(getChild(aChild, "talteza:SettingsList"));
       }
       if (hasElement(aChild, "talteza:BatteryInformation"))
       {
           this.batteryInformation = new BatteryInformation(getChild(aChild, "talteza:BatteryInformation"));
       }
       if (hasElement(aChild, "talteza:StatisticsList"))
       {
           this.statisticsList = new StatisticsList(getChild(aChild, "talteza:StatisticsList"));
       }

   }

   @Override
   public XmlElement toElement() {
       XmlElement aElement = new XmlElement("talteza:Response");
       addText(aElement, "xmlns:talteza", "http://www.six-payment-services.com/");
       if (this.functionGroup != null)
           addText(aElement, "FunctionGroup", this.functionGroup);
       if (this.function != null)
           addText(aElement, "Function", this.function);
       if (this.sequenceNumber != null)
           addText(aElement, "SequenceNumber", this.sequenceNumber.toString());
       if (this.resultCode != null)
           addText(aElement, "ResultCode", this.resultCode.toString());
       if (this.timeStamp != null)
           addText(aElement, "TimeStamp", this.timeStamp.format("yyyyMMdd'T'HHmmssZ"));
       // ErrorCode goes out through addTextChild as a prefixed element holding the number's text,
       // mirroring how the constructor read it.
       if (this.errorCode != null)
           addTextChild(aElement, "talteza:ErrorCode", this.errorCode.toString());
       if (this.hardwareList != null)
           addChild(aElement, "talteza:HardwareList", this.hardwareList);
       if (this.kernelVersionList != null)
           addChild(aElement, "talteza:KernelVersionList", this.kernelVersionList);
       if (this.settingsList != null)
           addChild(aElement, "talteza:SettingsList", this.settingsList);
       if (this.batteryInformation != null)
           addChild(aElement, "talteza:BatteryInformation", this.batteryInformation);
       if (this.statisticsList != null)
           addChild(aElement, "talteza:StatisticsList", this.statisticsList);

       return aElement;
   }

   @Override
   public String getFunction() {
       return function;
   }

   @Override
   public String getFunctionGroup() {
       return functionGroup;
   }

   @Override
   public Long getSequenceNumber() {
       return sequenceNumber;
   }


}
