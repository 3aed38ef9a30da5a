/*
 * Holds the capabilities a terminal reports: sets of supported admin, financial, non-financial,
 * status and dialog functions, guides and protocol levels, three SupportLevel settings and several
 * boolean options. Every field is final and set by the constructor; eight of the fifteen fields
 * have getters, and the rest appear only in toString.
 */
package app.config;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public class TerminalConfiguration {

    /**
     * Whether an automatic feature is disabled, supported or mandatory.
     */
    public enum SupportLevel {
        DISABLED, SUPPORTED, MANDATORY
    }

    @Override
    public String toString() {
        // Prints all fifteen fields as name=value separated by spaces.
        return getClass().getCanonicalName() + "("
            + "adminFunctions" + "=" + adminFunctions + " "
            + "autoCommit" + "=" + autoCommit + " "
            + "autoShiftManagement" + "=" + autoShiftManagement + " "
            + "autoShutterManagement" + "=" + autoShutterManagement + " "
            + "requestRepetition" + "=" + requestRepetition + " "
            + "financialFunctions" + "=" + financialFunctions + " "
            + "guides" + "=" + guides + " "
            + "nonFinancialFunctions" + "=" + nonFinancialFunctions + " "
            + "protocolLevels" + "=" + protocolLevels + " "
            + "sleepTimer" + "=" + sleepTimer + " "
            + "statusFunctions" + "=" + statusFunctions + " "
            + "dialogFunctions" + "=" + dialogFunctions + " "
            + "allowClosedCardInsertion" + "=" + allowClosedCardInsertion + " "
            + "fastNtfMode" + "=" + fastNtfMode + " "
            + "persistentState" + "=" + persistentState + ")";
    }

    /**
     * The arguments are not checked against each other, and any SupportLevel may be null.
     */
    public TerminalConfiguration(EnumSet adminFunctions, SupportLevel autoCommit, SupportLevel autoShiftManagement,
                                 SupportLevel autoShutterManagement, boolean requestRepetition, EnumSet
                                     financialFunctions, EnumSet guides, EnumSet nonFinancialFunctions, Set
                                     protocolLevels, boolean sleepTimer, EnumSet statusFunctions, EnumSet dialogFunctions,
                                 boolean allowClosedCardInsertion, boolean fastNtfMode, boolean persistentState) {
        // EnumSet.copyOf gives the configuration its own copies, so later changes to the caller's
        // sets do not reach it; a null set throws NullPointerException.
        this.adminFunctions = EnumSet.copyOf(adminFunctions);
        this.autoCommit = autoCommit;
        this.autoShiftManagement = autoShiftManagement;
        this.autoShutterManagement = autoShutterManagement;
        this.requestRepetition = requestRepetition;
        this.financialFunctions = EnumSet.copyOf(financialFunctions);
        this.guides = EnumSet.copyOf(guides);
        this.nonFinancialFunctions = EnumSet.copyOf(nonFinancialFunctions);
        // Unlike the EnumSets, protocolLevels is wrapped, not copied: it is read-only to users of
        // this object but still follows changes to the caller's set.
        this.protocolLevels = Collections.unmodifiableSet(protocolLevels);
        this.sleepTimer = sleepTimer;
        this.statusFunctions = EnumSet.copyOf(statusFunctions);
        this.dialogFunctions = EnumSet.copyOf(dialogFunctions);
        this.allowClosedCardInsertion = allowClosedCardInsertion;
        this.fastNtfMode = fastNtfMode;
        this.persistentState = persistentState;
    }

    /**
     * Returns the held copy directly, so a caller changing it alters this configuration; the same
     * holds for the other EnumSet getters.
     */
    public EnumSet getAdminFunctions() {
        return adminFunctions;
    }

    public SupportLevel getAutoCommit() {
        return autoCommit;
    }

    public EnumSet getDialogFunctions() {
        return dialogFunctions;
    }

    public EnumSet getFinancialFunctions() {
        return financialFunctions;
    }

    public EnumSet getNonFinancialFunctions() {
        return nonFinancialFunctions;
    }

    /**
     * Returns a read-only view; adding to it throws UnsupportedOperationException.
     */
    public Set getProtocolLevels() {
        return protocolLevels;
    }

    public boolean isRequestRepetition() {
        return requestRepetition;
    }

    public EnumSet getStatusFunctions() {
        return statusFunctions;
    }

    private final EnumSet adminFunctions;
    private final SupportLevel autoCommit;
    private final SupportLevel autoShiftManagement;
    private final SupportLevel autoShutterManagement;
    private final boolean requestRepetition;
    private final EnumSet financialFunctions;
    private final EnumSet guides;
    private final EnumSet nonFinancialFunctions;
    private final Set protocolLevels;
    private final boolean sleepTimer;
    private final EnumSet statusFunctions;
    private final EnumSet dialogFunctions;
    private final boolean allowClosedCardInsertion;
    private final boolean fastNtfMode;
    private final boolean persistentState;
}
