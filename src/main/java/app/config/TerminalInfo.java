/*
 * Immutable description of a terminal: its name, the dccAvailable flag, a ProtocolVariant, acqId,
 * lastInitDate and lists of applications and currencies. All are set in the constructor and, with
 * no getters shown, are visible only through toString.
 */
package app.config;

import app.model.ProtocolVariant;
import java.util.Collections;
import java.util.List;

public class TerminalInfo {

    private final String name;
    private final boolean dccAvailable;
    private final ProtocolVariant paymentProtocol;
    private final int acqId;
    private final Timestamp lastInitDate;
    private final List applications;
    private final List currencies;

    public TerminalInfo(
            String name,
            boolean dccAvailable,
            ProtocolVariant paymentProtocol,
            int acqId, Timestamp lastInitDate,
            List applications, List currencies)
    {
        this.name = name;
        this.dccAvailable = dccAvailable;
        this.paymentProtocol = paymentProtocol;
        this.acqId = acqId;
        this.lastInitDate = lastInitDate;
        // Both lists become read-only views of the caller's lists. A null for either throws
        // NullPointerException, so a terminal with no applications or no currencies needs empty
        // lists.
        this.applications = Collections.unmodifiableList(applications);
        this.currencies = Collections.unmodifiableList(currencies);
    }

    @Override
    public String toString()
    {
        return getClass().getCanonicalName()+"("+
                "name='"+name+"' "+
                "dccAvailable="+dccAvailable+" "+
                "paymentProtocol="+paymentProtocol+" "+
                "acqId="+acqId+" "+
                "lastInitDate="+lastInitDate+" "+
                "applications="+applications+" "+
                "currencies="+currencies+")";
    }
}
