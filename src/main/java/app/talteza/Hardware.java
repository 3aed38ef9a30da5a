package app.talteza;

import app.xml.ElementBase;
import app.xml.TerminalInfo;
import app.xml.XmlElement;

/**
 * ElementBase for internal class "Hardware" of the namespace
 * "talteza".
 *
 */
public class Hardware
        extends ElementBase {
    /**
     * Every field stays null unless its attribute is present, and toElement writes only the
     * non-null ones.
     */
    private String hardwareType = null;
    private String serialNumber = null;
    /**
     * The date fields use the date-only pattern yyyyMMdd (eight digits, year, month and day), not
     * the timestamp pattern with time and zone used on responses.
     */
    private TerminalInfo productionDate = null;
    private String productVersion = null;
    private String firmwareVersion = null;
    private String securityStatus = null;
    private TerminalInfo lastCleaningDate = null;
    /**
     * Imei, Imsi and Iccid are kept as strings, not numbers, so leading zeros and the exact digit
     * count are preserved.
     */
    private String imei = null;
    private String imsi = null;
    private String iccid = null;
    private String hardwareAddress = null;
    private String hardwareDescription = null;

    /**
     * Returns the "FirmwareVersion" value of this element.
     *
     * @return the firmwareVersion
     */
    public String getFirmwareVersion() {
        return this.firmwareVersion;
    }

    /**
     * Returns the "HardwareAddress" value of this element.
     *
     * @return the hardwareAddress
     */
    public String getHardwareAddress() {
        return this.hardwareAddress;
    }

    /**
     * Returns the "HardwareDescription" value of this element.
     *
     * @return the hardwareDescription
     */
    public String getHardwareDescription() {
        return this.hardwareDescription;
    }

    /**
     * Returns the "HardwareType" value of this element.
     *
     * @return the hardwareType
     */
    public String getHardwareType() {
        return this.hardwareType;
    }

    /**
     * Returns the "Iccid" value of this element.
     *
     * @return the iccid
     */
    public String getIccid() {
        return this.iccid;
    }

    /**
     * Returns the "Imei" value of this element.
     *
     * @return the imei
     */
    public String getImei() {
        return this.imei;
    }

    /**
     * Returns the "Imsi" value of this element.
     *
     * @return the imsi
     */
    public String getImsi() {
        return this.imsi;
    }

    /**
     * Returns the "LastCleaningDate" value of this element.
     *
     * @return the lastCleaningDate
     */
    public TerminalInfo getLastCleaningDate() {
        return this.lastCleaningDate;
    }

    /**
     * Returns the "ProductVersion" value of this element.
     *
     * @return the productVersion
     */
    public String getProductVersion() {
        return this.productVersion;
    }

    /**
     * Returns the "ProductionDate" value of this element.
     *
     * @return the productionDate
     */
    public TerminalInfo getProductionDate() {
        return this.productionDate;
    }

    /**
     * Returns the "SecurityStatus" value of this element.
     *
     * @return the securityStatus
     */
    public String getSecurityStatus() {
        return this.securityStatus;
    }

    /**
     * Returns the "SerialNumber" value of this element.
     *
     * @return the serialNumber
     */
    public String getSerialNumber() {
        return this.serialNumber;
    }

    /**
     * @param element The element to unmarshal from
     */
    public Hardware(XmlElement element) {

        if (hasAttribute(element, "HardwareType")) {
            this.hardwareType = getAttribute(element, "HardwareType");
        }
        if (hasAttribute(element, "SerialNumber")) {
            this.serialNumber = getAttribute(element, "SerialNumber");
        }
        if (hasAttribute(element, "ProductionDate")) {
            // This pattern must stay identical to the one in toElement so the production date is
            // written back in the same eight-digit form.
            this.productionDate = new TerminalInfo("yyyyMMdd",
                    getAttribute(element, "ProductionDate"));
        }
        if (hasAttribute(element, "ProductVersion")) {
            this.productVersion = getAttribute(element, "ProductVersion");
        }
        if (hasAttribute(element, "FirmwareVersion")) {
            this.firmwareVersion = getAttribute(element, "FirmwareVersion");
        }
        if (hasAttribute(element, "SecurityStatus")) {
            this.securityStatus = getAttribute(element, "SecurityStatus");
        }
        if (hasAttribute(element, "LastCleaningDate")) {
            // Same pattern as ProductionDate, matched by the format call in toElement.
            this.lastCleaningDate = new TerminalInfo("yyyyMMdd",
                    getAttribute(element, "LastCleaningDate"));
        }
        if (hasAttribute(element, "Imei")) {
            this.imei = getAttribute(element, "Imei");
        }
        if (hasAttribute(element, "Imsi")) {
            this.imsi = getAttribute(element, "Imsi");
        }
        if (hasAttribute(element, "Iccid")) {
            this.iccid = getAttribute(element, "Iccid");
        }
        if (hasAttribute(element, "HardwareAddress")) {
            this.hardwareAddress = getAttribute(element,
                    "HardwareAddress");
        }
        if (hasAttribute(element, "HardwareDescription")) {
            this.hardwareDescription = getAttribute(element,
                    "HardwareDescription");
        }
    }

    /**
     * marshall hardware details
     *
     * @return Xmlelement hardwaredetails
     */
    @Override
    public XmlElement toElement() {
        // Unlike the Request and Response roots, this element sets no xmlns:talteza attribute.
        // Attributes follow the same order as the fields are read in the constructor.
        XmlElement result = new XmlElement("talteza:Hardware");
        if (this.hardwareType != null) {
            setAttribute(result, "HardwareType", this.hardwareType);
        }
        if (this.serialNumber != null) {
            setAttribute(result, "SerialNumber", this.serialNumber);
        }
        if (this.productionDate != null) {
            setAttribute(result, "ProductionDate", this.productionDate.format("yyyyMMdd"));
        }
        if (this.productVersion != null) {
            setAttribute(result, "ProductVersion", this.productVersion);
        }
        if (this.firmwareVersion != null) {
            setAttribute(result, "FirmwareVersion", this.firmwareVersion);
        }
        if (this.securityStatus != null) {
            setAttribute(result, "SecurityStatus", this.securityStatus);
        }
        if (this.lastCleaningDate != null) {
            setAttribute(result, "LastCleaningDate",
                    this.lastCleaningDate.format("yyyyMMdd"));
        }
        if (this.imei != null) {
            setAttribute(result, "Imei", this.imei);
        }
        if (this.imsi != null) {
            setAttribute(result, "Imsi", this.imsi);
        }
        if (this.iccid != null) {
            setAttribute(result, "Iccid", this.iccid);
        }
        if (this.hardwareAddress != null) {
            setAttribute(result, "HardwareAddress",
                    this.hardwareAddress);
        }
        if (this.hardwareDescription != null) {
            setAttribute(result, "HardwareDescription",
                    this.hardwareDescription);
        }

        return result;
    }
}
