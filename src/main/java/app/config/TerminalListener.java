/*
 * Declares the callbacks a terminal implementation invokes to report progress, results, receipts
 * and failures to the application. Most callbacks carry the TransactionResult of the operation
 * they belong to, often with a payload such as card data, receipts or a system report, while the
 * session callbacks take the Terminal instead. Implementations must provide every method, since
 * the interface has no default methods.
 */
package app.config;

import com.six.timapi.TimException;

import app.model.UpdateStatus;

import java.util.List;

/**
 * Listener receiving notifications from a terminal.
 */
public interface TerminalListener {

    void onStatusUpdate(TransactionResult result, DialogData message);

    void onEvent(TransactionResult result, AdditionalData data);

    void onConnect(TransactionResult result);

    /**
     * onSessionClosed, onSessionOutcome and onSessionException receive the Terminal instead of a
     * TransactionResult.
     */
    void onSessionClosed(Terminal terminalInfo);

    void onMessageNotice(TransactionResult result, Receipt notice);

    /**
     * This list and the one in onBrandList are raw List types, so implementers must cast the
     * elements themselves.
     */
    void onItemsList(TransactionResult result, List data);

    void onError(TransactionResult result, SystemReport report);

    void onCardEvent(TransactionResult result, CardData data);

    void onDisconnect(TransactionResult result);

    void onBrandSelection(TransactionResult result, TransactionRequest2 forwardRequest);

    void onClose(TransactionResult result);

    void onAuthorization(TransactionResult result, SystemInformation authStatus);

    void onOpen(TransactionResult result);

    void onDataRequest(TransactionResult result, CounterSet data);

    void onRefresh(TransactionResult result);

    void onReset(TransactionResult result);

    void onPrintRequest(TransactionResult object, SignatureImage img);

    void onText(TransactionResult result, String txt);

    void onDataResponse(TransactionResult result, PrintReceipt print);

    void onNoticeReceived(TransactionResult result, Receipt notice);

    void onStart(TransactionResult result);

    void onPayment(TransactionResult result, PrintResult2 data);

    void onUpdate(TransactionResult result, ReceiptContainer receipts);

    void onCancel(TransactionResult result);

    void onOutcome(TransactionResult result, ReceiptRequest data);

    void onSessionOutcome(Terminal terminalInfo, ReceiptRequest data);

    void onSettings(TransactionResult result, UpdateStatus status);

    void onHeaderUpdate(TransactionResult result, PrintResult data);

    void onRetry(TransactionResult result);

    void onEnd(TransactionResult result);

    void onBrandList(TransactionResult result, List brands);

    void onNoticeSent(TransactionResult result, Receipt notice);

    /**
     * The exception type comes from the terminal library, so implementers inspect it through that
     * library's API.
     */
    void onSessionException(Terminal terminalInfo, TimException exception);

    void onFinish(TransactionResult result);

    void onInit(TransactionResult result);

    void onNotification(TransactionResult result, Receipt data);

    void onTransactionResult(TransactionResult result, ReceiptWrapper data);

    void onAmountChange(TransactionResult result, ActivationInfo info);

    void onPause(TransactionResult result);

    void onResume(TransactionResult result);

    void onTimeout(TransactionResult result);

    void onCardRead(TransactionResult result, CardData data);

    void onReady(TransactionResult result);
}
