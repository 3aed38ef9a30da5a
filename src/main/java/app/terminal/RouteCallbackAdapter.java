/*
 * Adapts terminal listener callbacks into fire calls on a single TerminalEventDispatcher. Every
 * callback body is one call. Callbacks carrying a TransactionResult pass its exception, plus their
 * payload object unchanged when they have one, while the three session callbacks that receive a
 * Terminal drop it. Callbacks and fire methods are paired as written, for example onCancel to
 * fireChangeSettings and onConnect to fireLogout. A null TransactionResult throws
 * NullPointerException at getException.
 */
package app.terminal;

import com.six.timapi.TimException;

import java.util.List;

import app.config.ActivationInfo;
import app.config.AdditionalData;
import app.config.CardData;
import app.config.CounterSet;
import app.config.PrintReceipt;
import app.config.PrintResult;
import app.config.PrintResult2;
import app.config.Receipt;
import app.config.ReceiptContainer;
import app.config.ReceiptRequest;
import app.config.ReceiptWrapper;
import app.config.SignatureImage;
import app.config.SystemInformation;
import app.config.SystemReport;
import app.config.Terminal;
import app.config.TerminalListener;
import app.config.TransactionRequest2;
import app.config.TransactionResult;
import app.config.DialogData;

import app.model.UpdateStatus;

public class RouteCallbackAdapter implements TerminalListener {

    /**
     * Set once in the constructor and never null.
     */
    final TerminalEventDispatcher target;

    /**
     * Rejects a null dispatcher up front so no callback can fail later for lack of a target.
     */
    public RouteCallbackAdapter(TerminalEventDispatcher dispatcher) {
        if (dispatcher == null) {
            throw new IllegalArgumentException();
        }
        this.target = dispatcher;
    }

    @Override
    public void onAuthorization(TransactionResult result, SystemInformation param) {
        target.fireSystemInformation(result.getException(), param);
    }

    @Override
    public void onBrandSelection(TransactionResult result, TransactionRequest2 param) {
        target.fireTransaction(result.getException(), param);
    }

    /**
     * Carries no payload; only the result's exception reaches fireChangeSettings.
     */
    @Override
    public void onCancel(TransactionResult result) {
        target.fireChangeSettings(result.getException());
    }

    /**
     * Only the closing itself is forwarded; fireInitialize receives neither the terminal nor any
     * result.
     */
    @Override
    public void onSessionClosed(Terminal terminal) {
        target.fireInitialize();
    }

    /**
     * Four callbacks carry a Receipt, each sending it to a different fire method: this one to
     * fireCommit, onNoticeSent to fireDccRates, onNoticeReceived to fireRollback and
     * onMessageNotice to fireReconfig.
     */
    @Override
    public void onNotification(TransactionResult result, Receipt param) {
        target.fireCommit(result.getException(), param);
    }

    /**
     * The brand list is handed on as the same raw List object.
     */
    @Override
    public void onBrandList(TransactionResult result, List param) {
        target.fireSendCardCommand(result.getException(), param);
    }

    @Override
    public void onCardRead(TransactionResult result, CardData param) {
        target.fireLoyaltyData(result.getException(), param);
    }

    @Override
    public void onPayment(TransactionResult result, PrintResult2 param) {
        target.fireDeactivate(result.getException(), param);
    }

    @Override
    public void onStart(TransactionResult result) {
        target.fireEjectCard(result.getException());
    }

    @Override
    public void onTransactionResult(TransactionResult result, ReceiptWrapper param) {
        target.fireReceiptRequest(result.getException(), param);
    }

    @Override
    public void onEnd(TransactionResult result) {
        target.fireCloseDialogMode(result.getException());
    }

    @Override
    public void onPrintRequest(TransactionResult result, SignatureImage param) {
        target.fireShowSignatureCapture(result.getException(), param);
    }

    @Override
    public void onReady(TransactionResult result) {
        target.fireCloseReader(result.getException());
    }

    @Override
    public void onError(TransactionResult result, SystemReport param) {
        target.fireHardwareInformation(result.getException(), param);
    }

    @Override
    public void onPause(TransactionResult result) {
        target.fireOpenDialogMode(result.getException());
    }

    @Override
    public void onResume(TransactionResult result) {
        target.fireOpenMaintenanceWindow(result.getException());
    }

    @Override
    public void onStatusUpdate(TransactionResult result, DialogData param) {
        target.fireShowDialog(result.getException(), param);
    }

    /**
     * The text payload is forwarded unchanged to fireRequestAlias.
     */
    @Override
    public void onText(TransactionResult result, String param) {
        target.fireRequestAlias(result.getException(), param);
    }

    @Override
    public void onUpdate(TransactionResult result, ReceiptContainer param) {
        target.fireReconciliation(result.getException(), param);
    }

    @Override
    public void onNoticeSent(TransactionResult result, Receipt param) {
        target.fireDccRates(result.getException(), param);
    }

    /**
     * Exception-only, like onInit to fireConnect, onOpen to fireLogin and onDisconnect to
     * fireApplicationInformation.
     */
    @Override
    public void onConnect(TransactionResult result) {
        target.fireLogout(result.getException());
    }

    @Override
    public void onEvent(TransactionResult result, AdditionalData param) {
        target.fireProvideVasResult(result.getException(), param);
    }

    /**
     * Both card callbacks carry CardData, but this one goes to fireInitTransaction while
     * onCardRead goes to fireLoyaltyData.
     */
    @Override
    public void onCardEvent(TransactionResult result, CardData param) {
        target.fireInitTransaction(result.getException(), param);
    }

    @Override
    public void onDisconnect(TransactionResult result) {
        target.fireApplicationInformation(result.getException());
    }

    @Override
    public void onOutcome(TransactionResult result, ReceiptRequest param) {
        target.fireFinishCheckout(result.getException(), param);
    }

    /**
     * onOutcome sends the same ReceiptRequest type with the result's exception to
     * fireFinishCheckout. This session-level variant passes only the ReceiptRequest, to
     * fireMessage.
     */
    @Override
    public void onSessionOutcome(Terminal terminal, ReceiptRequest param) {
        target.fireMessage(param);
    }

    @Override
    public void onSettings(TransactionResult result, UpdateStatus param) {
        target.fireSoftwareUpdate(result.getException(), param);
    }

    @Override
    public void onAmountChange(TransactionResult result, ActivationInfo param) {
        target.fireActivate(result.getException(), param);
    }

    @Override
    public void onReset(TransactionResult result) {
        target.firePrintOnTerminal(result.getException());
    }

    @Override
    public void onInit(TransactionResult result) {
        target.fireConnect(result.getException());
    }

    /**
     * The items list is passed through as the same object.
     */
    @Override
    public void onItemsList(TransactionResult result, List param) {
        target.fireProvideLoyaltyBasket(result.getException(), param);
    }

    @Override
    public void onNoticeReceived(TransactionResult result, Receipt param) {
        target.fireRollback(result.getException(), param);
    }

    /**
     * The exception arrives directly rather than inside a TransactionResult and is passed to
     * fireError as it is; the terminal is dropped.
     */
    @Override
    public void onSessionException(Terminal terminal, TimException exception) {
        target.fireError(exception);
    }

    @Override
    public void onClose(TransactionResult result) {
        target.fireActivateServiceMenu(result.getException());
    }

    @Override
    public void onOpen(TransactionResult result) {
        target.fireLogin(result.getException());
    }

    @Override
    public void onMessageNotice(TransactionResult result, Receipt param) {
        target.fireReconfig(result.getException(), param);
    }

    @Override
    public void onDataRequest(TransactionResult result, CounterSet param) {
        target.fireCounterRequest(result.getException(), param);
    }

    @Override
    public void onDataResponse(TransactionResult result, PrintReceipt param) {
        target.fireBalanceInquiry(result.getException(), param);
    }

    @Override
    public void onRefresh(TransactionResult result) {
        target.fireCloseMaintenanceWindow(result.getException());
    }

    @Override
    public void onRetry(TransactionResult result) {
        target.fireReboot(result.getException());
    }

    @Override
    public void onFinish(TransactionResult result) {
        target.fireStartCheckout(result.getException());
    }

    /**
     * A PrintResult payload goes to fireBalance, while onPayment's PrintResult2 goes to
     * fireDeactivate.
     */
    @Override
    public void onHeaderUpdate(TransactionResult result, PrintResult param) {
        target.fireBalance(result.getException(), param);
    }

    @Override
    public void onTimeout(TransactionResult result) {
        // Exception-only like the other payload-free callbacks; a timeout is reported through
        // fireOpenReader.
        target.fireOpenReader(result.getException());
    }
}
