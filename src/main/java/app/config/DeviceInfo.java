/*
 * Holds a fixed set of descriptive values for one terminal component: its type, serial number,
 * production and cleaning dates, product and firmware versions, security module state, mobile
 * identifiers, and hardware address and description. All twelve fields are final and set once by
 * the constructor, and toString is the only member that reads them.
 */
package app.config;

import app.model.SecurityModuleState;
import app.model.TerminalComponent;

public class DeviceInfo {

    @Override
    public String toString() {
        // Prints the canonical class name, then every field as name=value, separated by single
        // spaces inside parentheses; a null field appears as null.
        return getClass().getCanonicalName() + "("
            + "hardwareType" + "=" + hardwareType + " "
            + "serialNumber" + "=" + serialNumber + " "
            + "productionDate" + "=" + productionDate + " "
            + "productVersion" + "=" + productVersion + " "
            + "firmwareVersion" + "=" + firmwareVersion + " "
            + "securityStatus" + "=" + securityStatus + " "
            + "lastCleaningDate" + "=" + lastCleaningDate + " "
            + "imsi" + "=" + imsi + " "
            + "imei" + "=" + imei + " "
            + "iccid" + "=" + iccid + " "
            + "hardwareAddress" + "=" + hardwareAddress + " "
            + "hardwareDescription" + "=" + hardwareDescription + ")";
    }

    /**
     * Stores each argument as given without checks, so any of them may be null.
     */
    public DeviceInfo(TerminalComponent hardwareType, String serialNumber, Timestamp productionDate, String
                          productVersion, String firmwareVersion, SecurityModuleState securityStatus, Timestamp
                          lastCleaningDate, String imsi, String imei, String iccid, String hardwareAddress, String
                          hardwareDescription) {
        this.hardwareType = hardwareType;
        this.serialNumber = serialNumber;
        this.productionDate = productionDate;
        this.productVersion = productVersion;
        this.firmwareVersion = firmwareVersion;
        this.securityStatus = securityStatus;
        this.lastCleaningDate = lastCleaningDate;
        this.imsi = imsi;
        this.imei = imei;
        this.iccid = iccid;
        this.hardwareAddress = hardwareAddress;
        this.hardwareDescription = hardwareDescription;
    }

    /**
     * No getters read these fields, so they are visible only through toString.
     */
    private final TerminalComponent hardwareType;
    private final String serialNumber;
    private final Timestamp productionDate;
    private final String productVersion;
    private final String firmwareVersion;
    private final SecurityModuleState securityStatus;
    private final Timestamp lastCleaningDate;
    private final String imsi;
    private final String imei;
    private final String iccid;
    private final String hardwareAddress;
    private final String hardwareDescription;
}
