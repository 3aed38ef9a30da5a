/*
 * Immutable status snapshot combining display content, connection, management, card reader,
 * transaction and sleep states, the receipt and update flags, card data and a final amount. The
 * constructor fixes all ten fields. Only the display content and transaction status have getters;
 * toString prints the rest.
 */
package app.config;

import app.model.CardEvent;
import app.model.LoginState;
import app.model.ReaderMode;
import app.model.SleepEvent;
import app.model.TerminalState;
import java.util.Collections;
import java.util.List;

/**
 * PaymentStatus transfer model
 */
public class PaymentStatus {

    private final List displayContent;
    private final LoginState connectionStatus;
    private final ReaderMode managementStatus;
    private final CardEvent cardReaderStatus;
    private final TerminalState transactionStatus;
    private final SleepEvent sleepModeStatus;
    private final boolean receiptInformation;
    private final CardData cardData;
    private final boolean swUpdateAvailable;
    private final Money finalAmount;

    public PaymentStatus(List displayContent, LoginState connectionStatus,
            ReaderMode managementStatus, CardEvent cardReaderStatus, TerminalState transactionStatus,
            SleepEvent sleepModeStatus, boolean receiptInformation,
            CardData cardData, boolean swUpdateAvailable, Money finalAmount)
    {
        // The display list becomes a read-only view, which is also what getDisplayContent returns,
        // so callers cannot add or remove lines. Passing null throws NullPointerException, so a
        // status with no display text needs an empty list.
        this.displayContent = Collections.unmodifiableList(displayContent);
        this.connectionStatus = connectionStatus;
        this.managementStatus = managementStatus;
        this.cardReaderStatus = cardReaderStatus;
        this.transactionStatus = transactionStatus;
        this.sleepModeStatus = sleepModeStatus;
        this.receiptInformation = receiptInformation;
        this.cardData = cardData;
        this.swUpdateAvailable = swUpdateAvailable;
        this.finalAmount = finalAmount;
    }

    public List getDisplayContent() {
        return displayContent;
    }

    public TerminalState getTransactionStatus() {
        return transactionStatus;
    }

    @Override
    public String toString()
    {
        // The connection status appears under the label connectionStatue in this output. cardData
        // prints through CardData.toString, which masks the card number and the track data.
        return getClass().getCanonicalName()+"("+

            "displayContent="+displayContent+" "+
            "connectionStatue="+connectionStatus+" "+
            "managementStatus="+managementStatus+" "+
            "cardReaderStatus="+cardReaderStatus+" "+
            "transactionStatus="+transactionStatus+" "+
            "sleepModeStatus="+sleepModeStatus+" "+
            "receiptInformation="+receiptInformation+" "+
            "cardData="+cardData+" "+
            "swUpdateAvailable="+swUpdateAvailable+" "+
            "finalAmount="+finalAmount+")";

    }
}
