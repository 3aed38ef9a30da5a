/*
 * Read-only copy of a TerminalConfig, taken once at construction. The constructor reads each
 * setting from the source, derives autoCommit when the source leaves it unset, and copies the
 * hacks set; after that the getters only return stored values. Several getters return a field
 * whose name differs from the getter's, so each of those notes which source getter it reflects.
 * toString writes a one-line summary with the credentials masked.
 */
package app.config;

import app.model.AddressMode;
import app.model.ProtocolFormat;
import app.model.UseCase;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public final class TerminalConfig2 {

    /**
     * The only constructor assigns all five of these again from the source config, so these
     * initial values are never what a getter returns.
     */
    private int logRetainFileCount = 7;
    private int logFileCountPerArchive = 30;
    private int logRetainArchiveCount = 3;
    private String broadcastInterface = "";
    private boolean allowClosedCardInsert = true;

    private final String logDir;
    private final String terminalId;
    private final AddressMode connectionMode;
    private final String connectionIpString;
    private final int connectionIpPort;
    private final ProtocolFormat protocolType;
    private final String integratorId;
    private final EnumSet guides;
    private final int manufacturerFlags;

    private final boolean alwaysOnline;
    private final boolean strictValidation;
    private final boolean fetchBrands;
    private final boolean skipPrinting;
    private final boolean autoCommit;
    private final boolean cardReaderEnabled;
    private final boolean receiptPrinting;
    private final boolean pinEntryEnabled;
    private final boolean autoShiftManagement;
    private final boolean autoShutterManagement;

    private final int cardInsertionTimeout;
    private final int cardRemovalTimeout;
    private final int commitTimeout;
    private final boolean dcc;
    private final boolean partialApproval;
    private final int proceedTimeout;
    private final boolean tipAllowed;
    /**
     * fastNtfMode and lateCheckinTimeout are not final, but nothing in this class changes them
     * after the constructor.
     */
    private boolean fastNtfMode;
    private int lateCheckinTimeout;
    private final int requestRepetition;
    private final boolean enableKeepAliveFlag;

    private final String saferpayTerminalId;
    private final String saferpayCredentials;
    private final String saferpayCustomerId;
    private final String saferpayBaseUrl;

    private final Set hacks;

    public TerminalConfig2(final TerminalConfig config) {
        // A null config fails at once with an IllegalArgumentException that carries no message,
        // before any field is read.
        if (config == null) {
            throw new IllegalArgumentException();
        }

        logDir = config.getLogDir();
        logRetainFileCount = config.getLogRetainFileCount();
        logFileCountPerArchive = config.getLogFileCountPerArchive();
        logRetainArchiveCount = config.getLogRetainArchiveCount();
        terminalId = config.getTerminalId();
        connectionMode = config.getConnectionMode();
        connectionIpString = config.getConnectionIPString();
        connectionIpPort = config.getConnectionIPPort();
        broadcastInterface = config.getBroadcastInterface();
        protocolType = config.getProtocolType();
        integratorId = config.getIntegratorId();
        // The EnumSet reference is kept as the source returns it, so it is shared with the config;
        // getOptionSet hands out copies rather than this set.
        guides = config.getGuides();
        manufacturerFlags = config.getManufacturerFlags();

        alwaysOnline = config.isAlwaysOnline();
        strictValidation = config.isStrictValidation();
        fetchBrands = config.isFetchBrands();
        skipPrinting = config.isSkipPrinting();
        // without an explicit setting, auto commit is on unless the unattended use case is set
        if (config.getAutoCommit() != null) {
            autoCommit = config.getAutoCommit();
        } else {
            autoCommit = !config.getGuides().contains(UseCase.UNATTENDED);
        }
        cardReaderEnabled = config.isCardReaderEnabled();
        receiptPrinting = config.isReceiptPrinting();
        pinEntryEnabled = config.isPinEntryEnabled();
        autoShiftManagement = config.isAutoShiftManagement();
        autoShutterManagement = config.isAutoShutterManagement();
        cardInsertionTimeout = config.getCardInsertionTimeout();
        cardRemovalTimeout = config.getCardRemovalTimeout();
        commitTimeout = config.getCommitTimeout();
        dcc = config.isDcc();
        partialApproval = config.isPartialApproval();
        proceedTimeout = config.getProceedTimeout();
        allowClosedCardInsert = config.isAllowClosedCardInsert();
        tipAllowed = config.isTipAllowed();
        fastNtfMode = config.isFastNtfMode();
        lateCheckinTimeout = config.getLateCheckinTimeout();
        requestRepetition = config.getRequestRepetition();
        enableKeepAliveFlag = config.isEnableKeepAlive();
        saferpayTerminalId = config.getSaferpayTerminalId();
        saferpayCredentials = config.getSaferpayCredentials();
        saferpayCustomerId = config.getSaferpayCustomerId();
        saferpayBaseUrl = config.getSaferpayBaseUrl();

        // Copying into a new HashSet detaches this set from later changes to the source's set; a
        // null set from getHacks throws NullPointerException. getHacks still returns this set
        // itself, so its callers can change it.
        hacks = new HashSet(config.getHacks());
    }

    /**
     * Returns receiptPrinting, the value copied from config.isReceiptPrinting().
     */
    public boolean isLogEnabled() {
        return receiptPrinting;
    }

    /**
     * Auto manages shift operations, if true
     */
    public boolean isAutoShiftManagement() {
        return autoShiftManagement;
    }

    /**
     * Auto manages the card reader shutter, if true
     */
    public boolean isAutoShutterManagement() {
        return autoShutterManagement;
    }

    /**
     * DCC enabled, if true
     */
    public boolean isDcc() {
        return dcc;
    }

    public boolean isEnableKeepAlive() {
        return enableKeepAliveFlag;
    }

    public boolean isFastNtfMode() {
        return fastNtfMode;
    }

    public boolean isFetchBrands() {
        return fetchBrands;
    }

    /**
     * Partial approval possible, if true
     */
    public boolean isPartialApproval() {
        return partialApproval;
    }

    public boolean isTipAllowed() {
        return tipAllowed;
    }

    /**
     * Broadcast interface.
     */
    public String getBroadcastInterface() {
        return broadcastInterface;
    }

    public int getCardInsertionTimeout() {
        return cardInsertionTimeout;
    }

    public int getCardRemovalTimeout() {
        return cardRemovalTimeout;
    }

    public int getCommitTimeout() {
        return commitTimeout;
    }

    public int getConnectionIpPort() {
        return connectionIpPort;
    }

    public String getConnectionIpString() {
        return connectionIpString;
    }

    public AddressMode getConnectionMode() {
        return connectionMode;
    }

    public Set getHacks() {
        return hacks;
    }

    /**
     * EnumSet.copyOf on an EnumSet accepts an empty set, so empty guides give an empty copy. Each
     * call returns a fresh set, so changes a caller makes to it never reach this object or the
     * source config.
     */
    public EnumSet getOptionSet() {
        return EnumSet.copyOf(guides);
    }

    public ProtocolFormat getProtocolType() {
        return protocolType;
    }

    public String getIntegratorId() {
        return integratorId;
    }

    public int getLateCheckinTimeout() {
        return lateCheckinTimeout;
    }

    /**
     * Returns manufacturerFlags, the value copied from config.getManufacturerFlags().
     */
    public int getLogArchiveSize() {
        return manufacturerFlags;
    }

    public int getProceedTimeout() {
        return proceedTimeout;
    }

    public int getRequestRepetition() {
        return requestRepetition;
    }

    /**
     * Gets  Saferpay base URL.
     */
    public String getSaferpayBaseUrl() {
        return saferpayBaseUrl;
    }

    /**
     * Gets  Saferpay credentials.
     */
    public String getSaferpayCredentials() {
        return saferpayCredentials;
    }

    /**
     * Gets  Saferpay customer id.
     */
    public String getSaferpayCustomerId() {
        return saferpayCustomerId;
    }

    /**
     * Gets  Saferpay terminal id.
     */
    public String getSaferpayTerminalId() {
        return saferpayTerminalId;
    }

    /**
     * Gets current  terminal id.
     */
    public String getTerminalId() {
        return terminalId;
    }

    public boolean isAllowClosedCardInsert() {
        return allowClosedCardInsert;
    }

    /**
     * Returns skipPrinting, the value copied from config.isSkipPrinting().
     */
    public boolean isCardNgvEnabled() {
        return skipPrinting;
    }

    public boolean isAutoCommit() {
        return autoCommit;
    }

    /**
     * Returns alwaysOnline, the value copied from config.isAlwaysOnline().
     */
    public boolean isReceiptEnabled() {
        return alwaysOnline;
    }

    /**
     * Returns cardReaderEnabled, the value copied from config.isCardReaderEnabled().
     */
    public boolean isBroadcastEnabled() {
        return cardReaderEnabled;
    }

    /**
     * Returns pinEntryEnabled, the value copied from config.isPinEntryEnabled().
     */
    public boolean isLoyaltyEnabled() {
        return pinEntryEnabled;
    }

    /**
     * Returns strictValidation, the value copied from config.isStrictValidation().
     */
    public boolean isEnableLogging() {
        return strictValidation;
    }

    @Override
    public String toString() {
        // The class is final, so naming TerminalConfig2.class gives the same prefix that getClass
        // would. The summary leaves out integratorId, guides, manufacturerFlags and the
        // alwaysOnline, strictValidation, skipPrinting, cardReaderEnabled, receiptPrinting and
        // pinEntryEnabled flags, so those values have to be read through the getters.
        // saferpayCredentials prints only as *** or null.
        StringBuilder builder = new StringBuilder();
        builder.append(TerminalConfig2.class.getCanonicalName());

        builder.append("(")
                .append("logDir").append("='").append(logDir).append('\'')
                .append(" logRetainFileCount").append('=').append(logRetainFileCount)
                .append(" logFileCountPerArchive").append('=').append(logFileCountPerArchive)
                .append(" logRetainArchiveCount").append('=').append(logRetainArchiveCount)

                .append(" terminalId").append("='").append(terminalId).append('\'')
                .append(" connectionMode").append('=').append(connectionMode)
                .append(" connectionIPString").append("='").append(connectionIpString).append('\'')
                .append(" connectionIPPort").append('=').append(connectionIpPort)
                .append(" broadcastInterface").append('=').append(broadcastInterface)
                .append(" protocolType").append('=').append(protocolType)
                .append(" logDir").append("='").append(logDir).append('\'')

                .append(" fetchBrands").append('=').append(fetchBrands)
                .append(" autoCommit").append('=').append(autoCommit)
                .append(" autoShiftManagement").append('=').append(autoShiftManagement)
                .append(" autoShutterManagement").append('=').append(autoShutterManagement)

                .append(" cardInsertionTimeout").append('=').append(cardInsertionTimeout)
                .append(" cardRemovalTimeout").append('=').append(cardRemovalTimeout)
                .append(" commitTimeout").append('=').append(commitTimeout)
                .append(" dcc").append('=').append(dcc)
                .append(" partialApproval").append('=').append(partialApproval)
                .append(" proceedTimeout").append('=').append(proceedTimeout)

                .append(" allowClosedCardInsert").append('=').append(allowClosedCardInsert)
                .append(" tipAllowed").append('=').append(tipAllowed)
                .append(" fastNtfMode").append('=').append(fastNtfMode)
                .append(" lateCheckinTimeout").append('=').append(lateCheckinTimeout)

                .append(" requestRepetition").append('=').append(requestRepetition)
                .append(" enableKeepAlive").append('=').append(enableKeepAliveFlag)

                .append(" saferpayTerminalId").append('=').append(saferpayTerminalId)
                .append(" saferpayCredentials").append('=').append(saferpayCredentials != null ? "***" : null)
                .append(" saferpayCustomerId").append('=').append(saferpayCustomerId)
                .append(" saferpayBaseUrl").append('=').append(saferpayBaseUrl)
        ;
        // The hacks entry is appended only when the set is non-empty, so a config without hacks
        // prints no hacks key at all.
        if (!hacks.isEmpty()) {
            builder.append(" hacks").append('=').append(hacks);
        }
        return builder.append(")").toString();
    }

}// end public final class TerminalConfig2
