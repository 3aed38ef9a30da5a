/*
 * Turns the application's payment and terminal configuration objects into TALTEZA request objects.
 * buildTransactionRequest picks one request class per transaction kind and fills it with the
 * amount, optional lists and a fresh TransactionData, with the use-case set deciding which
 * optional fields are included. buildConfigData builds the login request: print options from the
 * merchant configurations, and protocol options from the terminal configuration, including the
 * level that resolveProtocolLevel computes. The remaining helpers each convert one value type
 * (money, timestamps, baskets, coupons, tag maps) into its TALTEZA counterpart, and the two
 * builders combine them. The class holds no fields, so calls share no state and may run in any
 * order.
 */
package app.connection;

import app.talteza.AdditionalInfoItem;
import app.talteza.AdditionalInfoList;
import app.talteza.AmountGross;
import app.talteza.AmountOther;
import app.talteza.Amount;
import app.talteza.AuthorizeCreditRequest;
import app.talteza.AuthorizeDepositRequest;
import app.talteza.NonFinTransactionRequest;
import app.talteza.CustomerData;
import app.talteza.CustomerDataItem;
import app.talteza.FinTransactionRequest;
import app.talteza.FinTransactionRequest2;
import app.talteza.CollectPointsRequest;
import app.talteza.CombinedRequest;
import app.talteza.BasketItem;
import app.talteza.Basket;
import app.talteza.FinalizePurchaseRequest;
import app.talteza.ItemQuantity;
import app.talteza.GiroTransactionRequest;
import app.talteza.LoadVoucherRequest;
import app.talteza.LoginRequest;
import app.talteza.LoyaltyCoupon;
import app.talteza.LoyaltyCouponList;
import app.talteza.PreAuthorizationRequest;
import app.talteza.PurchaseRequest;
import app.talteza.ForcedAcceptanceRequest;
import app.talteza.MerchantOption;
import app.talteza.MailOrderRequest;
import app.talteza.MerchantOptionList;
import app.talteza.PhoneOrderRequest;
import app.talteza.PurchasePhoneOrderedRequest;
import app.talteza.DiscountAmount;
import app.talteza.PurchaseReservationRequest;
import app.talteza.PurchaseReservationPhoneAuthorizedRequest;
import app.talteza.PurchaseWithCashbackRequest;
import app.talteza.TaxAmount;
import app.talteza.TipAmount;
import app.talteza.ReservationRequest;
import app.talteza.TotalAmount;
import app.talteza.ReversalRequest;
import app.talteza.PrintOptionList;
import app.talteza.PrintOptions;
import app.talteza.ProtocolOption;
import app.talteza.ProtocolOptionList;
import app.talteza.TransactionData;
import app.talteza.TransactionRequest2;
import app.talteza.UnitAmount;
import app.talteza.UnitAmountDiscount;

import app.xml.TerminalInfo;
import app.xml.TransactionRequest;


import com.six.timapi.TimException;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.config.DiscountedMoney;
import app.config.LoyaltyResult;
import app.config.Money;
import app.config.PaymentRequest;
import app.config.PaymentType2;
import app.config.PrintJob;
import app.config.ReceiptHeader;
import app.config.Terminal;
import app.config.TerminalConfiguration;
import app.config.Timestamp;

import app.model.ErrorCode;
import app.model.LoyaltyDataField;
import app.model.TaltezaRevision;
import app.model.TransactionKind;
import app.model.UseCase;

import app.codes.ConfigKey;
import app.codes.FunctionGroupFlags;
import app.codes.LoyaltyFieldMapper;
import app.codes.PolicyNames;
import app.codes.PrintFlags;
import app.codes.PrintModeNames;
import app.codes.ProtocolVersions;
import app.codes.ReceiptTargetLookup;
import app.codes.RedeemErrorMapper;

/**
 * Every method is public and static. The builders call the helpers, and the helpers call only each
 * other, never a builder, so any helper can be used on its own, for example to map one basket or
 * one amount.
 */
public abstract class TransactionMapper {

    /**
     * Builds the TALTEZA request for one transaction kind. The use-case set decides which optional
     * fields are sent:
     */
    public static TransactionRequest buildTransactionRequest(
            Terminal terminal,
            PaymentRequest paymentRequest,
            TransactionKind transactionKind,
            EnumSet<UseCase> useCases) {
        
        // transactionData is the caller's own transaction data; it is copied field by field into a
        // new TALTEZA TransactionData and never passed on as is. For every kind except REVERSAL, a
        // null value leaves the request without transaction data. paymentRequest and useCases must
        // be non-null, because both are read before the switch.
        var transactionData = paymentRequest.getTransactionData();
        // The six use-case flags are read once here. They only decide optional fields; the request
        // class depends on transactionKind alone.
        var gastro = useCases.contains(UseCase.GASTRO);
        var petrol = useCases.contains(UseCase.PETROL);
        var unattended = useCases.contains(UseCase.UNATTENDED);
        var banking = useCases.contains(UseCase.BANKING);
        var austrian = useCases.contains(UseCase.AUSTRIAN_USE_CASES);
        var vas = useCases.contains(UseCase.VALUE_ADDED_SERVICES);

        // Each case creates its own request class, fills it and returns it directly, so no case
        // falls through into the next.
        switch (transactionKind) {
            case PURCHASE: {
                var request = new PurchaseRequest();

                // The amount is mapped without a null check, so every kind that does this needs a
                // non-null amount with a currency. PRE_AUTHORIZATION is the only kind that maps
                // its amount conditionally; REVERSAL and CANCEL_RESERVATION send none.
                request.setAmount(mapAmountInfo(paymentRequest.getAmount()));

                // The tip amount goes out only under GASTRO. Without GASTRO, a tip on the payment
                // request is dropped without any error.
                if (gastro && paymentRequest.getAmountTip() != null) {
                    request.setAmountTip(mapCardUsageInfo(paymentRequest.getAmountTip()));
                }
                // Empty merchant options and customer data are left unset rather than sent as
                // empty elements. mapDiscountList throws for any entry, so a non-empty merchant
                // option list makes this call, and every other kind that calls it, end with
                // IllegalStateException.
                if (!paymentRequest.getMerchantOptions().isEmpty()) {
                    request.setMerchantOptionList(mapDiscountList(paymentRequest.getMerchantOptions()));
                }
                if (!paymentRequest.getCustomerData().isEmpty()) {
                    request.setCustomerData(mapTagValueList(paymentRequest.getCustomerData()));
                }
                // The basket is optional and is read only for PURCHASE, CREDIT and
                // FINALIZE_PURCHASE; the other kinds ignore a basket on the payment request.
                if (paymentRequest.getBasket() != null) {
                    request.setBasket(mapItemList(paymentRequest.getBasket()));
                }
                // The discount amount and loyalty coupons need VALUE_ADDED_SERVICES and appear
                // only in this PURCHASE case. Without that use case, both are dropped even when
                // present.
                if (paymentRequest.getAmountDiscount() != null && vas) {
                    request.setAmountDiscount(mapReceiptInfo(paymentRequest.getAmountDiscount()));
                }
                if (!paymentRequest.getLoyaltyCouponList().isEmpty() && vas) {
                    request.setLoyaltyCouponList(mapLoyaltyList(paymentRequest.getLoyaltyCouponList()));
                }
                // Only the fields that this kind uses are copied onto the new TransactionData.
                // Fields such as transRef or transSeq on the caller's data are therefore not
                // forwarded for PURCHASE, even when they are set.
                if (transactionData != null) {
                    var txData = new TransactionData();

                    txData.setDccAllowed(transactionData.getDccAllowed());
                    txData.setEcrSeqCounter(transactionData.getEcrSeqCounter());
                    txData.setPartialApprovalAllowed(transactionData.getPartialApprovalAllowed());

                    // tipAllowed is forwarded only under GASTRO, the same gate as the tip amount
                    // above, so tip settings never reach the terminal outside GASTRO.
                    if (gastro) {
                        txData.setTipAllowed(transactionData.getTipAllowed());
                    }

                    txData.setAcqId(transactionData.getAcqId());
                    txData.setAcqTransRef(transactionData.getAcqTransRef());
                    txData.setCardRef(transactionData.getCardRef());
                    txData.setTrmTransRef(transactionData.getTrmTransRef());

                    // For PURCHASE, CREDIT, REVERSAL and CASH_ADVANCE, the multi-currency flag
                    // goes out only under BANKING. GIRO, COMBINED and the two AUTHORIZE kinds copy
                    // it unconditionally instead.
                    if (banking) {
                        txData.setMultiCurrencyFlag(transactionData.getMultiCurrencyFlag());
                    }
                    // The NGV fields need the Austrian use cases and a non-null mode. The mode is
                    // sent as its policy name, and the clearing delay is widened to long and sent
                    // only together with the mode, never alone.
                    if (austrian && transactionData.getNgvMode() != null) {
                        txData.setNgvMode(PolicyNames.nameOf(transactionData.getNgvMode()));
                        txData.setNgvClearingDelay((long) transactionData.getNgvClearingDelay());
                    }

                    // Every kind that builds TransactionData copies cvc2 and the application
                    // expiry date. mapTerminalInfoOrNull keeps a missing expiry date as null
                    // instead of failing in mapTerminalInfo.
                    txData.setCvc2(transactionData.getCvc2());
                    txData.setAppExpirationDate(mapTerminalInfoOrNull(transactionData.getAppExpirationDate()));

                    request.setTransactionData(txData);
                    
                    // The language is set on the request itself, not on TransactionData, and only
                    // for UNATTENDED or PETROL. Because it sits inside the transactionData check,
                    // no language is sent when transaction data is absent.
                    if (unattended | petrol) {
                        request.setLanguage(transactionData.getLanguage());
                    }
                }

                // Here the user id comes from the payment request. CASH_ADVANCE,
                // PURCHASE_PHONE_AUTHORIZED, PURCHASE_PHONE_ORDERED and PURCHASE_MAIL_ORDERED
                // instead send the terminal's sequence number, widened to long.
                request.setUsrId(paymentRequest.getUserId()); 
                return request;
            }
            
            // CREDIT uses FinTransactionRequest2. Unlike PURCHASE, it has no tip, discount,
            // coupon, DCC or partial-approval fields, but it forwards transRef and the original
            // transaction date.
            case CREDIT: {
                var request = new FinTransactionRequest2();

                request.setAmount(mapAmountInfo(paymentRequest.getAmount()));

                if (!paymentRequest.getMerchantOptions().isEmpty()) {
                    request.setMerchantOptionList(mapDiscountList(paymentRequest.getMerchantOptions()));
                }
                if (!paymentRequest.getCustomerData().isEmpty()) {
                    request.setCustomerData(mapTagValueList(paymentRequest.getCustomerData()));
                }
                if (paymentRequest.getBasket() != null) {
                    request.setBasket(mapItemList(paymentRequest.getBasket()));
                }
                if (transactionData != null) {
                    var txData = new TransactionData();

                    txData.setEcrSeqCounter(transactionData.getEcrSeqCounter());
                    txData.setTransRef(transactionData.getTransRef());
                    
                    // The original date is optional. It is converted with mapTerminalInfo only
                    // when present, so the null case is handled here rather than through
                    // mapTerminalInfoOrNull.
                    if (transactionData.getTrxOriginalDate() != null) {
                        txData.setTrxOriginalDate(mapTerminalInfo(transactionData.getTrxOriginalDate()));
                    }
                    
                    txData.setAcqId(transactionData.getAcqId());
                    txData.setAcqTransRef(transactionData.getAcqTransRef());
                    txData.setCardRef(transactionData.getCardRef());
                    txData.setTrmTransRef(transactionData.getTrmTransRef());
                    
                    if (banking) {
                        txData.setMultiCurrencyFlag(transactionData.getMultiCurrencyFlag());
                    }
                    
                    txData.setCvc2(transactionData.getCvc2());
                    txData.setAppExpirationDate(mapTerminalInfoOrNull(transactionData.getAppExpirationDate()));

                    request.setTransactionData(txData);
                }

                request.setUsrId(paymentRequest.getUserId());
                return request;
            }
            
            // REVERSAL carries no amount; transSeq and the reference fields are what it sends
            // about the transaction.
            case REVERSAL: {
                var request = new ReversalRequest();

                if (!paymentRequest.getMerchantOptions().isEmpty()) {
                    request.setMerchantOptionList(mapDiscountList(paymentRequest.getMerchantOptions()));
                }
                if (!paymentRequest.getCustomerData().isEmpty()) {
                    request.setCustomerData(mapTagValueList(paymentRequest.getCustomerData()));
                }
                
                // transactionData is read here without a null check, so a REVERSAL payment request
                // must carry transaction data.
                var txData = new TransactionData();
                
                txData.setEcrSeqCounter(transactionData.getEcrSeqCounter());
                txData.setTransSeq(transactionData.getTransSeq());
                txData.setAcqId(transactionData.getAcqId());
                txData.setAcqTransRef(transactionData.getAcqTransRef());
                txData.setCardRef(transactionData.getCardRef());
                txData.setTrmTransRef(transactionData.getTrmTransRef());
                
                if (banking) {
                    txData.setMultiCurrencyFlag(transactionData.getMultiCurrencyFlag());
                }
                
                txData.setCvc2(transactionData.getCvc2());
                txData.setAppExpirationDate(mapTerminalInfoOrNull(transactionData.getAppExpirationDate()));
                request.setTransactionData(txData);
                request.setUserId(paymentRequest.getUserId());
                return request;
            }
            
            // PRE_AUTHORIZATION is the only kind whose amount is optional. It is mapped only when
            // present, so a pre-authorization can be built with no amount at all.
            case PRE_AUTHORIZATION: {
                var request = new PreAuthorizationRequest();

                if (paymentRequest.getAmount() != null) {
                    request.setAmount(mapAmountInfo(paymentRequest.getAmount()));
                }
                if (!paymentRequest.getMerchantOptions().isEmpty()) {
                    request.setMerchantOptionList(mapDiscountList(paymentRequest.getMerchantOptions()));
                }
                if (!paymentRequest.getCustomerData().isEmpty()) {
                    request.setCustomerData(mapTagValueList(paymentRequest.getCustomerData()));
                }
                // retainCard is nullable; when it is null, the request's retain-card flag is not
                // set at all.
                if (paymentRequest.getRetainCard() != null) {
                    request.setRetainCardFlag(paymentRequest.getRetainCard());
                }
                if (transactionData != null) {
                    var txData = new TransactionData();

                    txData.setDccAllowed(transactionData.getDccAllowed());
                    txData.setEcrSeqCounter(transactionData.getEcrSeqCounter());
                    txData.setPartialApprovalAllowed(transactionData.getPartialApprovalAllowed());
                    txData.setAcqId(transactionData.getAcqId());
                    txData.setAcqTransRef(transactionData.getAcqTransRef());
                    txData.setCardRef(transactionData.getCardRef());
                    txData.setTrmTransRef(transactionData.getTrmTransRef());
                    txData.setCvc2(transactionData.getCvc2());
                    txData.setAppExpirationDate(mapTerminalInfoOrNull(transactionData.getAppExpirationDate()));

                    request.setTransactionData(txData);
                    
                    if (petrol | unattended) {
                        request.setLanguage(transactionData.getLanguage());
                    }
                }

                // The payment request's user id fills this request class's sequence-number field;
                // PURCHASE_WITH_CASHBACK does the same.
                request.setSequenceNumber(paymentRequest.getUserId());
                return request;
            }
            
            // FINALIZE_PURCHASE sends additional info, converted by mapTagList, instead of
            // merchant options and customer data. It sets no user id or sequence number.
            case FINALIZE_PURCHASE: {
                var request = new FinalizePurchaseRequest();

                request.setAmount(mapAmountInfo(paymentRequest.getAmount()));

                if (!paymentRequest.getAdditionalInfo().isEmpty()) {
                    request.setAdditionalInfoList(mapTagList(paymentRequest.getAdditionalInfo()));
                }
                if (paymentRequest.getBasket() != null) {
                    request.setBasket(mapItemList(paymentRequest.getBasket()));
                }
                if (transactionData != null) {
                    var txData = new TransactionData();

                    txData.setEcrSeqCounter(transactionData.getEcrSeqCounter());
                    txData.setAcqId(transactionData.getAcqId());
                    txData.setAcqTransRef(transactionData.getAcqTransRef());
                    txData.setCardRef(transactionData.getCardRef());
                    // Both transRef and transSeq are forwarded. CASH_ADVANCE is the only other
                    // kind that sends both; CREDIT sends only transRef and REVERSAL only transSeq.
                    txData.setTransRef(transactionData.getTransRef());
                    txData.setTransSeq(transactionData.getTransSeq());
                    txData.setTrmTransRef(transactionData.getTrmTransRef());
                    txData.setCvc2(transactionData.getCvc2());
                    txData.setAppExpirationDate(mapTerminalInfoOrNull(transactionData.getAppExpirationDate()));

                    request.setTransactionData(txData);
                }
                return request;
            }
            
            // The TransactionData matches PURCHASE's, minus the BANKING multi-currency flag and
            // the Austrian NGV fields. There is no basket, tip amount or language here.
            case PURCHASE_FORCED_ACCEPTANCE: {
                var request = new ForcedAcceptanceRequest();

                request.setAmount(mapAmountInfo(paymentRequest.getAmount()));

                if (!paymentRequest.getMerchantOptions().isEmpty()) {
                    request.setMerchantOptionList(mapDiscountList(paymentRequest.getMerchantOptions()));
                }
                if (!paymentRequest.getCustomerData().isEmpty()) {
                    request.setCustomerData(mapTagValueList(paymentRequest.getCustomerData()));
                }
                if (transactionData != null) {
                    var txData = new TransactionData();

                    txData.setDccAllowed(transactionData.getDccAllowed());
                    txData.setEcrSeqCounter(transactionData.getEcrSeqCounter());
                    txData.setPartialApprovalAllowed(transactionData.getPartialApprovalAllowed());
                    
                    if (gastro) {
                        txData.setTipAllowed(transactionData.getTipAllowed());
                    }
                    
                    txData.setAcqId(transactionData.getAcqId());
                    txData.setAcqTransRef(transactionData.getAcqTransRef());
                    txData.setCardRef(transactionData.getCardRef());
                    txData.setTrmTransRef(transactionData.getTrmTransRef());
                    txData.setCvc2(transactionData.getCvc2());
                    txData.setAppExpirationDate(mapTerminalInfoOrNull(transactionData.getAppExpirationDate()));

                    request.setTransactionData(txData);
                }

                request.setUserId(paymentRequest.getUserId());
                return request;
            }
            
            // CASH_ADVANCE uses the generic FinTransactionRequest and has no DCC, partial-approval
            // or tip fields.
            case CASH_ADVANCE: {
                var request = new FinTransactionRequest();

                request.setAmount(mapAmountInfo(paymentRequest.getAmount()));

                if (!paymentRequest.getMerchantOptions().isEmpty()) {
                    request.setMerchantOptionList(mapDiscountList(paymentRequest.getMerchantOptions()));
                }
                if (!paymentRequest.getCustomerData().isEmpty()) {
                    request.setCustomerData(mapTagValueList(paymentRequest.getCustomerData()));
                }

                // The terminal's sequence number is set before, and independent of, transaction
                // data, so it is sent even when transactionData is null.
                request.setUsrId((long) terminal.getSequenceNumber());

                if (transactionData != null) {
                    var txData = new TransactionData();

                    txData.setEcrSeqCounter(transactionData.getEcrSeqCounter());
                    txData.setAcqId(transactionData.getAcqId());
                    txData.setAcqTransRef(transactionData.getAcqTransRef());
                    txData.setCardRef(transactionData.getCardRef());
                    txData.setTransRef(transactionData.getTransRef());
                    txData.setTransSeq(transactionData.getTransSeq());
                    txData.setTrmTransRef(transactionData.getTrmTransRef());
                    
                    if (banking) {
                        txData.setMultiCurrencyFlag(transactionData.getMultiCurrencyFlag());
                    }
                    
                    txData.setCvc2(transactionData.getCvc2());
                    txData.setAppExpirationDate(mapTerminalInfoOrNull(transactionData.getAppExpirationDate()));

                    request.setTransactionData(txData);
                }
                return request;
            }
            
            // amountOther is mapped without a null check, so a cashback payment request must carry
            // both amounts. COMBINED, by contrast, treats amountOther as optional.
            case PURCHASE_WITH_CASHBACK: {
                var request = new PurchaseWithCashbackRequest();

                request.setAmount(mapAmountInfo(paymentRequest.getAmount()));
                request.setAmountOther(mapCardHolderInfo(paymentRequest.getAmountOther()));

                if (!paymentRequest.getMerchantOptions().isEmpty()) {
                    request.setMerchantOptionList(mapDiscountList(paymentRequest.getMerchantOptions()));
                }
                if (!paymentRequest.getCustomerData().isEmpty()) {
                    request.setCustomerData(mapTagValueList(paymentRequest.getCustomerData()));
                }
                if (transactionData != null) {
                    var txData = new TransactionData();

                    txData.setDccAllowed(transactionData.getDccAllowed());
                    txData.setEcrSeqCounter(transactionData.getEcrSeqCounter());
                    txData.setPartialApprovalAllowed(transactionData.getPartialApprovalAllowed());
                    
                    if (gastro) {
                        txData.setTipAllowed(transactionData.getTipAllowed());
                    }
                    
                    txData.setAcqId(transactionData.getAcqId());
                    txData.setAcqTransRef(transactionData.getAcqTransRef());
                    txData.setCardRef(transactionData.getCardRef());
                    txData.setTrmTransRef(transactionData.getTrmTransRef());
                    txData.setCvc2(transactionData.getCvc2());
                    txData.setAppExpirationDate(mapTerminalInfoOrNull(transactionData.getAppExpirationDate()));

                    request.setTransactionData(txData);
                }

                request.setSequenceNumber(paymentRequest.getUserId());
                return request;
            }
            
            // PhoneOrderRequest takes its sequence number from the terminal, not from the payment
            // request.
            case PURCHASE_PHONE_AUTHORIZED: {
                var request = new PhoneOrderRequest();

                request.setAmount(mapAmountInfo(paymentRequest.getAmount()));

                if (!paymentRequest.getMerchantOptions().isEmpty()) {
                    request.setMerchantOptionList(mapDiscountList(paymentRequest.getMerchantOptions()));
                }
                if (!paymentRequest.getCustomerData().isEmpty()) {
                    request.setCustomerData(mapTagValueList(paymentRequest.getCustomerData()));
                }

                request.setSequenceNumber((long) terminal.getSequenceNumber());

                if (transactionData != null) {
                    var txData = new TransactionData();

                    txData.setDccAllowed(transactionData.getDccAllowed());
                    txData.setEcrSeqCounter(transactionData.getEcrSeqCounter());
                    txData.setPartialApprovalAllowed(transactionData.getPartialApprovalAllowed());
                    
                    if (gastro) {
                        txData.setTipAllowed(transactionData.getTipAllowed());
                    }
                    
                    txData.setAcqId(transactionData.getAcqId());
                    txData.setAcqTransRef(transactionData.getAcqTransRef());
                    txData.setCardRef(transactionData.getCardRef());
                    // The phone authorization code is forwarded only by PURCHASE_PHONE_AUTHORIZED,
                    // PURCHASE_PHONE_ORDERED, PURCHASE_MAIL_ORDERED and
                    // PURCHASE_RESERVATION_PHONE_AUTHORIZED.
                    txData.setPhoneAuthCode(transactionData.getPhoneAuthCode());
                    txData.setTrmTransRef(transactionData.getTrmTransRef());
                    txData.setCvc2(transactionData.getCvc2());
                    txData.setAppExpirationDate(mapTerminalInfoOrNull(transactionData.getAppExpirationDate()));

                    request.setTransactionData(txData);
                }
                return request;
            }
            
            // Apart from the request class and the name of its user field, this case fills the
            // same fields as PURCHASE_PHONE_AUTHORIZED.
            case PURCHASE_PHONE_ORDERED: {
                var request = new PurchasePhoneOrderedRequest();

                request.setAmount(mapAmountInfo(paymentRequest.getAmount()));

                if (!paymentRequest.getMerchantOptions().isEmpty()) {
                    request.setMerchantOptionList(mapDiscountList(paymentRequest.getMerchantOptions()));
                }
                if (!paymentRequest.getCustomerData().isEmpty()) {
                    request.setCustomerData(mapTagValueList(paymentRequest.getCustomerData()));
                }

                request.setUsrId((long) terminal.getSequenceNumber());

                if (transactionData != null) {
                    var txData = new TransactionData();

                    txData.setDccAllowed(transactionData.getDccAllowed());
                    txData.setEcrSeqCounter(transactionData.getEcrSeqCounter());
                    txData.setPartialApprovalAllowed(transactionData.getPartialApprovalAllowed());
                    
                    if (gastro) {
                        txData.setTipAllowed(transactionData.getTipAllowed());
                    }
                    
                    txData.setAcqId(transactionData.getAcqId());
                    txData.setAcqTransRef(transactionData.getAcqTransRef());
                    txData.setCardRef(transactionData.getCardRef());
                    txData.setPhoneAuthCode(transactionData.getPhoneAuthCode());
                    txData.setTrmTransRef(transactionData.getTrmTransRef());
                    txData.setCvc2(transactionData.getCvc2());
                    txData.setAppExpirationDate(mapTerminalInfoOrNull(transactionData.getAppExpirationDate()));

                    request.setTransactionData(txData);
                }
                return request;
            }
            
            // The mail-order request also takes the terminal sequence number, through its
            // setUserId field, and forwards the phone authorization code like the phone-order
            // kinds.
            case PURCHASE_MAIL_ORDERED: {
                var request = new MailOrderRequest();

                request.setAmount(mapAmountInfo(paymentRequest.getAmount()));

                if (!paymentRequest.getMerchantOptions().isEmpty()) {
                    request.setMerchantOptionList(mapDiscountList(paymentRequest.getMerchantOptions()));
                }
                if (!paymentRequest.getCustomerData().isEmpty()) {
                    request.setCustomerData(mapTagValueList(paymentRequest.getCustomerData()));
                }

                request.setUserId((long) terminal.getSequenceNumber());

                if (transactionData != null) {
                    var txData = new TransactionData();

                    txData.setDccAllowed(transactionData.getDccAllowed());
                    txData.setEcrSeqCounter(transactionData.getEcrSeqCounter());
                    txData.setPartialApprovalAllowed(transactionData.getPartialApprovalAllowed());
                    
                    if (gastro) {
                        txData.setTipAllowed(transactionData.getTipAllowed());
                    }
                    
                    txData.setAcqId(transactionData.getAcqId());
                    txData.setAcqTransRef(transactionData.getAcqTransRef());
                    txData.setCardRef(transactionData.getCardRef());
                    txData.setPhoneAuthCode(transactionData.getPhoneAuthCode());
                    txData.setTrmTransRef(transactionData.getTrmTransRef());
                    txData.setCvc2(transactionData.getCvc2());
                    txData.setAppExpirationDate(mapTerminalInfoOrNull(transactionData.getAppExpirationDate()));

                    request.setTransactionData(txData);
                }
                return request;
            }
            
            // None of the reservation kinds sends an acquirer id or merchant options. RESERVATION
            // alone among them accepts customer data.
            case RESERVATION: {
                var request = new ReservationRequest();

                request.setAmount(mapAmountInfo(paymentRequest.getAmount()));

                if (!paymentRequest.getCustomerData().isEmpty()) {
                    request.setCustomerData(mapTagValueList(paymentRequest.getCustomerData()));
                }
                if (transactionData != null) {
                    var txData = new TransactionData();

                    txData.setDccAllowed(transactionData.getDccAllowed());
                    txData.setEcrSeqCounter(transactionData.getEcrSeqCounter());
                    txData.setPartialApprovalAllowed(transactionData.getPartialApprovalAllowed());
                    txData.setAcqTransRef(transactionData.getAcqTransRef());
                    txData.setCardRef(transactionData.getCardRef());
                    txData.setTrmTransRef(transactionData.getTrmTransRef());
                    txData.setCvc2(transactionData.getCvc2());
                    txData.setAppExpirationDate(mapTerminalInfoOrNull(transactionData.getAppExpirationDate()));

                    request.setTransactionData(txData);
                }
                return request;
            }
            
            // ADJUST_RESERVATION uses the generic TransactionRequest2. Unlike RESERVATION, it
            // sends no terminal transaction reference and no customer data.
            case ADJUST_RESERVATION: {
                var request = new TransactionRequest2();

                request.setAmount(mapAmountInfo(paymentRequest.getAmount()));

                if (transactionData != null) {
                    var txData = new TransactionData();

                    txData.setDccAllowed(transactionData.getDccAllowed());
                    txData.setEcrSeqCounter(transactionData.getEcrSeqCounter());
                    txData.setPartialApprovalAllowed(transactionData.getPartialApprovalAllowed());
                    txData.setAcqTransRef(transactionData.getAcqTransRef());
                    txData.setCardRef(transactionData.getCardRef());
                    txData.setCvc2(transactionData.getCvc2());
                    txData.setAppExpirationDate(mapTerminalInfoOrNull(transactionData.getAppExpirationDate()));

                    request.setTransactionData(txData);
                }
                return request;
            }
            
            // CANCEL_RESERVATION sends no amount. Its request holds nothing but the ECR sequence
            // counter, acquirer transaction reference, card reference, cvc2 and expiry date, and
            // it is empty when transactionData is null.
            case CANCEL_RESERVATION: {
                var request = new NonFinTransactionRequest();

                if (transactionData != null) {
                    var txData = new TransactionData();

                    txData.setEcrSeqCounter(transactionData.getEcrSeqCounter());
                    txData.setAcqTransRef(transactionData.getAcqTransRef());
                    txData.setCardRef(transactionData.getCardRef());
                    txData.setCvc2(transactionData.getCvc2());
                    txData.setAppExpirationDate(mapTerminalInfoOrNull(transactionData.getAppExpirationDate()));

                    request.setTransactionData(txData);
                }
                return request;
            }
            
            // PURCHASE_RESERVATION sends no partial-approval flag, unlike RESERVATION and
            // ADJUST_RESERVATION, and it gates tipAllowed on GASTRO as PURCHASE does.
            case PURCHASE_RESERVATION: {
                var request = new PurchaseReservationRequest();

                request.setAmount(mapAmountInfo(paymentRequest.getAmount()));

                if (transactionData != null) {
                    var txData = new TransactionData();

                    txData.setDccAllowed(transactionData.getDccAllowed());
                    txData.setEcrSeqCounter(transactionData.getEcrSeqCounter());
                    
                    if (gastro) {
                        txData.setTipAllowed(transactionData.getTipAllowed());
                    }
                    
                    txData.setAcqTransRef(transactionData.getAcqTransRef());
                    txData.setCardRef(transactionData.getCardRef());
                    txData.setCvc2(transactionData.getCvc2());
                    txData.setAppExpirationDate(mapTerminalInfoOrNull(transactionData.getAppExpirationDate()));

                    request.setTransactionData(txData);
                }
                return request;
            }
            
            // The fields are the same as PURCHASE_RESERVATION, plus the phone authorization code.
            case PURCHASE_RESERVATION_PHONE_AUTHORIZED: {
                var request = new PurchaseReservationPhoneAuthorizedRequest();

                request.setAmount(mapAmountInfo(paymentRequest.getAmount()));

                if (transactionData != null) {
                    var txData = new TransactionData();

                    txData.setDccAllowed(transactionData.getDccAllowed());
                    txData.setEcrSeqCounter(transactionData.getEcrSeqCounter());
                    
                    if (gastro) {
                        txData.setTipAllowed(transactionData.getTipAllowed());
                    }
                    
                    txData.setAcqTransRef(transactionData.getAcqTransRef());
                    txData.setCardRef(transactionData.getCardRef());
                    txData.setCvc2(transactionData.getCvc2());
                    txData.setAppExpirationDate(mapTerminalInfoOrNull(transactionData.getAppExpirationDate()));
                    txData.setPhoneAuthCode(transactionData.getPhoneAuthCode());

                    request.setTransactionData(txData);
                }
                return request;
            }
            
            case GIRO: {
                var request = new GiroTransactionRequest();

                request.setAmount(mapAmountInfo(paymentRequest.getAmount()));

                if (!paymentRequest.getMerchantOptions().isEmpty()) {
                    request.setMerchantOptionList(mapDiscountList(paymentRequest.getMerchantOptions()));
                }
                if (transactionData != null) {
                    var txData = new TransactionData();

                    txData.setAcqId(transactionData.getAcqId());
                    txData.setAcqTransRef(transactionData.getAcqTransRef());
                    txData.setCardRef(transactionData.getCardRef());
                    txData.setEcrSeqCounter(transactionData.getEcrSeqCounter());
                    txData.setPartialApprovalAllowed(transactionData.getPartialApprovalAllowed());
                    txData.setTrmTransRef(transactionData.getTrmTransRef());
                    // For GIRO, COMBINED and the two AUTHORIZE kinds, the multi-currency flag is
                    // always copied. Here BANKING gates the language instead, which is again set
                    // on the request, not on TransactionData.
                    txData.setMultiCurrencyFlag(transactionData.getMultiCurrencyFlag());
                    
                    if (banking) {
                        request.setLanguage(transactionData.getLanguage());
                    }
                    
                    txData.setCvc2(transactionData.getCvc2());
                    txData.setAppExpirationDate(mapTerminalInfoOrNull(transactionData.getAppExpirationDate()));

                    request.setTransactionData(txData);
                }
                return request;
            }
            
            case COMBINED: {
                var request = new CombinedRequest();

                request.setAmount(mapAmountInfo(paymentRequest.getAmount()));

                // Here the other amount is optional and mapped only when present, unlike
                // PURCHASE_WITH_CASHBACK.
                if (paymentRequest.getAmountOther() != null) {
                    request.setAmountOther(mapCardHolderInfo(paymentRequest.getAmountOther()));
                }
                if (!paymentRequest.getMerchantOptions().isEmpty()) {
                    request.setMerchantOptionList(mapDiscountList(paymentRequest.getMerchantOptions()));
                }
                if (transactionData != null) {
                    var txData = new TransactionData();

                    txData.setAcqId(transactionData.getAcqId());
                    txData.setAcqTransRef(transactionData.getAcqTransRef());
                    txData.setCardRef(transactionData.getCardRef());
                    txData.setEcrSeqCounter(transactionData.getEcrSeqCounter());
                    txData.setPartialApprovalAllowed(transactionData.getPartialApprovalAllowed());
                    txData.setTrmTransRef(transactionData.getTrmTransRef());
                    txData.setMultiCurrencyFlag(transactionData.getMultiCurrencyFlag());

                    if (banking) {
                        request.setLanguage(transactionData.getLanguage());
                    }
                    
                    txData.setCvc2(transactionData.getCvc2());
                    txData.setAppExpirationDate(mapTerminalInfoOrNull(transactionData.getAppExpirationDate()));

                    request.setTransactionData(txData);
                }
                return request;
            }
            
            // AUTHORIZE_CREDIT forwards the original transaction date when present, as CREDIT
            // does, but sends no transRef.
            case AUTHORIZE_CREDIT: {
                var request = new AuthorizeCreditRequest();

                request.setAmount(mapAmountInfo(paymentRequest.getAmount()));

                if (!paymentRequest.getMerchantOptions().isEmpty()) {
                    request.setMerchantOptionList(mapDiscountList(paymentRequest.getMerchantOptions()));
                }
                if (transactionData != null) {
                    var txData = new TransactionData();

                    txData.setAcqId(transactionData.getAcqId());
                    txData.setAcqTransRef(transactionData.getAcqTransRef());
                    txData.setCardRef(transactionData.getCardRef());
                    txData.setEcrSeqCounter(transactionData.getEcrSeqCounter());
                    txData.setTrmTransRef(transactionData.getTrmTransRef());
                    
                    if (transactionData.getTrxOriginalDate() != null) {
                        txData.setTrxOriginalDate(mapTerminalInfo(transactionData.getTrxOriginalDate()));
                    }
                    
                    txData.setMultiCurrencyFlag(transactionData.getMultiCurrencyFlag());
                    
                    if (banking) {
                        request.setLanguage(transactionData.getLanguage());
                    }
                    
                    txData.setCvc2(transactionData.getCvc2());
                    txData.setAppExpirationDate(mapTerminalInfoOrNull(transactionData.getAppExpirationDate()));

                    request.setTransactionData(txData);
                }
                return request;
            }
            
            // AUTHORIZE_DEPOSIT matches AUTHORIZE_CREDIT without the original transaction date.
            case AUTHORIZE_DEPOSIT: {
                var request = new AuthorizeDepositRequest();

                request.setAmount(mapAmountInfo(paymentRequest.getAmount()));

                if (!paymentRequest.getMerchantOptions().isEmpty()) {
                    request.setMerchantOptionList(mapDiscountList(paymentRequest.getMerchantOptions()));
                }
                if (transactionData != null) {
                    var txData = new TransactionData();

                    txData.setAcqId(transactionData.getAcqId());
                    txData.setAcqTransRef(transactionData.getAcqTransRef());
                    txData.setCardRef(transactionData.getCardRef());
                    txData.setEcrSeqCounter(transactionData.getEcrSeqCounter());
                    txData.setTrmTransRef(transactionData.getTrmTransRef());
                    txData.setMultiCurrencyFlag(transactionData.getMultiCurrencyFlag());
                    
                    if (banking) {
                        request.setLanguage(transactionData.getLanguage());
                    }
                    
                    txData.setCvc2(transactionData.getCvc2());
                    txData.setAppExpirationDate(mapTerminalInfoOrNull(transactionData.getAppExpirationDate()));

                    request.setTransactionData(txData);
                }
                return request;
            }
            
            // COLLECT_POINTS and LOAD_VOUCHER build the same minimal request: amount, merchant
            // options and six transaction fields (ECR counter, acquirer transaction reference,
            // card reference, terminal transaction reference, cvc2, expiry date), with no acquirer
            // id.
            case COLLECT_POINTS: {
                var request = new CollectPointsRequest();

                request.setAmount(mapAmountInfo(paymentRequest.getAmount()));

                if (!paymentRequest.getMerchantOptions().isEmpty()) {
                    request.setMerchantOptionList(mapDiscountList(paymentRequest.getMerchantOptions()));
                }
                if (transactionData != null) {
                    var txData = new TransactionData();

                    txData.setEcrSeqCounter(transactionData.getEcrSeqCounter());
                    txData.setAcqTransRef(transactionData.getAcqTransRef());
                    txData.setCardRef(transactionData.getCardRef());
                    txData.setTrmTransRef(transactionData.getTrmTransRef());
                    txData.setCvc2(transactionData.getCvc2());
                    txData.setAppExpirationDate(mapTerminalInfoOrNull(transactionData.getAppExpirationDate()));

                    request.setTransactionData(txData);
                }
                return request;
            }

            case LOAD_VOUCHER: {
                var request = new LoadVoucherRequest();

                request.setAmount(mapAmountInfo(paymentRequest.getAmount()));

                if (!paymentRequest.getMerchantOptions().isEmpty()) {
                    request.setMerchantOptionList(mapDiscountList(paymentRequest.getMerchantOptions()));
                }
                if (transactionData != null) {
                    var txData = new TransactionData();

                    txData.setEcrSeqCounter(transactionData.getEcrSeqCounter());
                    txData.setAcqTransRef(transactionData.getAcqTransRef());
                    txData.setCardRef(transactionData.getCardRef());
                    txData.setTrmTransRef(transactionData.getTrmTransRef());
                    txData.setCvc2(transactionData.getCvc2());
                    txData.setAppExpirationDate(mapTerminalInfoOrNull(transactionData.getAppExpirationDate()));

                    request.setTransactionData(txData);
                }
                return request;
            }
        }
        
        // Reached only when transactionKind matches none of the cases above, so no half-built
        // request is ever returned.
        throw new IllegalArgumentException();
    }

    public static LoginRequest buildConfigData(Terminal terminal) throws TimException {
        // The option set read here is a set of use cases. It gates the use-case-specific protocol
        // options below and is packed into the guides bitmask.
        var config = terminal.getConfig();
        var guardVas = config.getOptionSet();
        var request = new LoginRequest();

        request.setIntegratorId(config.getIntegratorId());
        // posId is the terminal serial number. The manufacturer-flags field is filled from the
        // configured log archive size, widened to long.
        request.setManufacturerFlags((long) config.getLogArchiveSize());
        request.setPosId(terminal.getSerialNumber());

        // Print options are attached only when merchant configurations exist. Each PrintJob
        // becomes one PrintOptions entry in list order: flags packed into a bitmask, width widened
        // to long, and format and recipient converted to their TALTEZA names.
        if (!terminal.getMerchantConfigs().isEmpty()) {
            var optionList = new PrintOptionList();
            
            for (PrintJob merchantConfig : (List<PrintJob>) terminal.getMerchantConfigs()) {
                var option = new PrintOptions();

                option.setPrintFlags((long) PrintFlags.toBitmask(merchantConfig.getPrintFlags()));
                option.setPrintFormat(PrintModeNames.getModeName(merchantConfig.getPrintFormat()));
                option.setPrintWidth((long) merchantConfig.getPrintWidth());
                option.setRecipient(ReceiptTargetLookup.toName(merchantConfig.getRecipient()));
                optionList.getPrintOptions().add(option);
            }

            request.setPrintOptionList(optionList);
        }

        // autoCommit starts from the configuration; the check below can only force it off, never
        // on.
        boolean autoCommit = config.isAutoCommit();
        var terminalInfo = terminal.getTerminalInfo();

        // A terminal that reports TALTEZA support as DISABLED always gets auto-commit switched off,
        // whatever the configuration says. With no terminal info the configured value stands.
        if (terminalInfo != null && (terminalInfo.getTalteza().getAutoCommit() == TerminalConfiguration.SupportLevel.DISABLED)) {
            autoCommit = false;
        }

        // The protocol options are appended in a fixed order. Level and guides always come first,
        // then each conditional option in the order of the checks below.
        var protocolOptionList = new ProtocolOptionList();
        var protocolLevel = new ProtocolOption();
        
        protocolLevel.setOptionType(ConfigKey.TALTEZA_PROTOCOL_LEVEL.value);
        
        // A level of 0 comes from a terminal that reported no TALTEZA revision. The login is refused
        // with API_FUNCTION_DISALLOWED before any request is returned.
        int level = resolveProtocolLevel(terminal);
        
        if (level == 0) {
            throw new TimException(ErrorCode.API_FUNCTION_DISALLOWED);
        }
        
        // The level is sent as decimal text; for example, a level of 5 becomes "5".
        protocolLevel.setValue(String.format("%d", level));
        protocolOptionList.getProtocolOptions().add(protocolLevel);

        var vasOption = new ProtocolOption();

        vasOption.setOptionType(ConfigKey.TALTEZA_GUIDES.value);
        // Guides are always sent, as the use-case bitmask in upper-case hexadecimal without prefix
        // or padding; a mask of 26 becomes "1A".
        vasOption.setValue(String.format("%X", FunctionGroupFlags.toBitmask(guardVas)));
        protocolOptionList.getProtocolOptions().add(vasOption);

        // Auto-commit is sent only when it is off, so inside this branch the ternary always yields
        // "0". A terminal reporting TALTEZA auto-commit as DISABLED therefore always gets this
        // option.
        if (!autoCommit) {
            var opt = new ProtocolOption();

            opt.setOptionType(ConfigKey.TALTEZA_AUTO_COMMIT.value);
            opt.setValue(autoCommit ? "1" : "0");
            protocolOptionList.getProtocolOptions().add(opt);
        }
        // DCC is sent only when it is disabled, so its value here is always "0".
        if (!config.isDcc()) {
            var opt = new ProtocolOption();

            opt.setOptionType(ConfigKey.TALTEZA_DCC.value);
            opt.setValue(config.isDcc() ? "1" : "0");
            protocolOptionList.getProtocolOptions().add(opt);
        }
        // Shift and shutter management are considered only for UNATTENDED. Each is sent only when
        // switched off, carrying "0".
        if (guardVas.contains(UseCase.UNATTENDED)) {
            if (!config.isAutoShiftManagement()) {
                var opt = new ProtocolOption();

                opt.setOptionType(ConfigKey.TALTEZA_AUTO_SHIFT_MANAGEMENT.value);
                opt.setValue(config.isAutoShiftManagement() ? "1" : "0");
                protocolOptionList.getProtocolOptions().add(opt);
            }
            if (!config.isAutoShutterManagement()) {
                var opt = new ProtocolOption();

                opt.setOptionType(ConfigKey.TALTEZA_AUTO_SHUTTER_MANAGEMENT.value);
                opt.setValue(config.isAutoShutterManagement() ? "1" : "0");
                protocolOptionList.getProtocolOptions().add(opt);
            }
        }
        // Each timeout is sent as decimal text only when it differs from 60. For example, a card
        // insertion timeout of 30 adds "30", while 60 adds nothing. The card removal and commit
        // timeouts follow the same rule.
        if (config.getCardInsertionTimeout() != 60) {
            var opt = new ProtocolOption();

            opt.setOptionType(ConfigKey.TALTEZA_CARD_INSERTION_TIMEOUT.value);
            opt.setValue(String.format("%d", config.getCardInsertionTimeout()));
            protocolOptionList.getProtocolOptions().add(opt);
        }
        if (config.getCardRemovalTimeout() != 60) {
            var opt = new ProtocolOption();

            opt.setOptionType(ConfigKey.TALTEZA_CARD_REMOVAL_TIMEOUT.value);
            opt.setValue(String.format("%d", config.getCardRemovalTimeout()));
            protocolOptionList.getProtocolOptions().add(opt);
        }
        if (config.getCommitTimeout() != 60) {
            var opt = new ProtocolOption();

            opt.setOptionType(ConfigKey.TALTEZA_COMMIT_TIMEOUT.value);
            opt.setValue(String.format("%d", config.getCommitTimeout()));
            protocolOptionList.getProtocolOptions().add(opt);
        }
        // Partial approval works in the opposite direction to auto-commit and DCC: it is sent only
        // when enabled, so its value here is always "1".
        if (config.isPartialApproval()) {
            var opt = new ProtocolOption();

            opt.setOptionType(ConfigKey.TALTEZA_PARTIAL_APPROVAL.value);
            opt.setValue(config.isPartialApproval() ? "1" : "0");
            protocolOptionList.getProtocolOptions().add(opt);
        }
        // The proceed timeout is considered only for PETROL and follows the same rule as the other
        // timeouts: it is sent only when it differs from 60.
        if (guardVas.contains(UseCase.PETROL)) {
            if (config.getProceedTimeout() != 60) {
                var opt = new ProtocolOption();

                opt.setOptionType(ConfigKey.TALTEZA_PROCEED_TIMEOUT.value);
                opt.setValue(String.format("%d", config.getProceedTimeout()));
                protocolOptionList.getProtocolOptions().add(opt);
            }
        }
        // The tip option exists only for GASTRO and is sent only when tipping is disabled, so its
        // value is always "0".
        if (guardVas.contains(UseCase.GASTRO)) {
            if (!config.isTipAllowed()) {
                var opt = new ProtocolOption();

                opt.setOptionType(ConfigKey.TALTEZA_TIP.value);
                opt.setValue(config.isTipAllowed() ? "1" : "0");
                protocolOptionList.getProtocolOptions().add(opt);
            }
        }
        if (guardVas.contains(UseCase.AUSTRIAN_USE_CASES)) {
            // Fast NTF mode is considered only under the Austrian use cases and is sent only when
            // enabled, with the value "1".
            if (config.isFastNtfMode()) {
                var opt = new ProtocolOption();

                opt.setOptionType(ConfigKey.TALTEZA_FAST_NTF_MODE.value);
                opt.setValue(config.isFastNtfMode() ? "1" : "0");
                protocolOptionList.getProtocolOptions().add(opt);
            }
        }
        if (guardVas.contains(UseCase.VALUE_ADDED_SERVICES)) {
            // The late check-in timeout exists only for VALUE_ADDED_SERVICES. Unlike the other
            // timeouts, it is skipped at 0 rather than at 60.
            if (config.getLateCheckinTimeout() != 0) {
                var opt = new ProtocolOption();

                opt.setOptionType(ConfigKey.TALTEZA_LATE_CHECKIN_TIMEOUT.value);
                opt.setValue(String.format("%d", config.getLateCheckinTimeout()));
                protocolOptionList.getProtocolOptions().add(opt);
            }
        }
        // Closed-card insert is sent only when allowed, so its value is always "1".
        if (config.isAllowClosedCardInsert()) {
            var opt = new ProtocolOption();

            opt.setOptionType(ConfigKey.TALTEZA_ALLOW_CLOSED_CARD_INSERT.value);
            opt.setValue(config.isAllowClosedCardInsert() ? "1" : "0");
            protocolOptionList.getProtocolOptions().add(opt);
        }

        // The option list is always attached, because it holds at least the level and guides
        // entries.
        request.setProtocolOptionList(protocolOptionList);
        return request;
    }

    public static TerminalInfo mapTerminalInfoOrNull(Timestamp timestamp) {
        // Lets callers copy an optional timestamp in one line: null comes back as null, so the
        // target field is set to null, and any other value goes through mapTerminalInfo.
        if (timestamp != null) {
            return mapTerminalInfo(timestamp);
        } else {
            return null;
        }
    }

    public static MerchantOptionList mapDiscountList(List<?> merchantOptions) {
        // The empty list is returned only when merchantOptions has no entries; merchantOptions
        // itself must be non-null. For a non-empty list, the first entry's string form goes into
        // the exception message.
        var list = new MerchantOptionList();
        Iterator<?> iterator = merchantOptions.iterator();

        // Merchant options cannot be mapped: any entry is refused.
        if (iterator.hasNext()) {
            throw new IllegalStateException("merchant option " + iterator.next());
        }

        return list;
    }
    
    public static TerminalInfo mapTerminalInfo(Timestamp timestamp) {
        // Passes the six components to the constructor unchanged, in the order year, month, day,
        // hour, minute, second; no range check is made here. timestamp must be non-null.
        return new TerminalInfo(
            timestamp.getYear(),
            timestamp.getMonth(),
            timestamp.getDay(),
            timestamp.getHour(),
            timestamp.getMinute(),
            timestamp.getSecond()
        );
    }

    public static Amount mapAmountInfo(Money money) {
        // The currency is sent as its code field. The value and exponent are copied unchanged,
        // with the exponent widened to long, so no scaling happens here. Used for every request
        // amount and for basket item amounts.
        var amount = new Amount();
        
        amount.setCurrency(money.getCurrency().code);
        amount.setValue(money.getAmount());
        amount.setExponent((long) money.getExponent());
        
        return amount;
    }

    public static DiscountAmount mapReceiptInfo(DiscountedMoney money) {
        // The mapping matches mapAmountInfo, plus the discount id. It is used for the PURCHASE
        // discount amount and for each basket item's discount.
        var amount = new DiscountAmount();

        amount.setCurrency(money.getCurrency().code);
        amount.setAmount(money.getAmount());
        amount.setExponent((long) money.getExponent());
        amount.setDiscountId(money.getDiscountId());
        
        return amount;
    }

    /**
     * The money helpers from here on differ only in the TALTEZA element they fill. Each needs
     * non-null money with a currency.
     */
    public static AmountGross mapCardAccessInfo(Money money) {
        // Fills a basket item's gross amount from that item's tip amount.
        var amount = new AmountGross();

        amount.setCurrency(money.getCurrency().code);
        amount.setAmount(money.getAmount());
        amount.setExponent((long) money.getExponent());

        return amount;
    }

    public static AmountOther mapCardHolderInfo(Money money) {
        // Fills the other amount of PURCHASE_WITH_CASHBACK and COMBINED requests.
        var amount = new AmountOther();

        amount.setCurrency(money.getCurrency().code);
        amount.setAmount(money.getAmount());
        amount.setExponent((long) money.getExponent());

        return amount;
    }

    public static TaxAmount mapCardSecurityInfo(Money money) {
        // Fills a basket item's tax amount.
        var amount = new TaxAmount();

        amount.setCurrency(money.getCurrency().code);
        amount.setAmount(money.getAmount());
        amount.setExponent((long) money.getExponent());

        return amount;
    }

    public static TipAmount mapCardUsageInfo(Money money) {
        // Fills the PURCHASE tip amount, which is mapped only under GASTRO.
        var amount = new TipAmount();

        amount.setCurrency(money.getCurrency().code);
        amount.setAmount(money.getAmount());
        amount.setExponent((long) money.getExponent());

        return amount;
    }

    public static TotalAmount mapCardAuthInfo(Money money) {
        // Fills a basket item's total amount.
        var amount = new TotalAmount();

        amount.setCurrency(money.getCurrency().code);
        amount.setAmount(money.getAmount());
        amount.setExponent((long) money.getExponent());

        return amount;
    }

    public static UnitAmountDiscount mapCashierInfo(Money money) {
        // Fills a basket item's unit discount from its amountSumTip, using setValue as
        // mapAmountInfo does.
        var amount = new UnitAmountDiscount();

        amount.setCurrency(money.getCurrency().code);
        amount.setValue(money.getAmount());
        amount.setExponent((long) money.getExponent());

        return amount;
    }

    public static UnitAmount mapMerchantInfo(Money money) {
        // Fills a basket item's unit gross amount from its amountSumOther.
        var amount = new UnitAmount();

        amount.setCurrency(money.getCurrency().code);
        amount.setAmount(money.getAmount());
        amount.setExponent((long) money.getExponent());

        return amount;
    }

    public static LoyaltyCouponList mapLoyaltyList(List<ReceiptHeader> coupons) {
        // Each coupon becomes one LoyaltyCoupon, in list order. The type code is the number, the
        // label is the coupon id, and the currency code and the priority (widened to long) fill
        // currency and exponent. Each coupon's currency must be non-null.
        var list = new LoyaltyCouponList();

        for (ReceiptHeader coupon : coupons) {
            var item = new LoyaltyCoupon();

            item.setNumber((long) coupon.getTypeCode());
            item.setCouponId(coupon.getLabel());

            // A rejection reason is set only when the coupon has a kind, converted to a label by
            // RedeemErrorMapper; otherwise the field stays unset.
            if (coupon.getKind() != null) {
                item.setCouponRejectionReason(RedeemErrorMapper.labelOf(coupon.getKind()));
            }

            item.setCurrency(coupon.getCurrency().code);
            item.setExponent((long) coupon.getPriority());
            list.getCoupons().add(item);
        }

        return list;
    }

    public static ItemQuantity mapTimeRange(PaymentType2 qty) {
        // The quantity and exponent are widened to long and the quantity type is copied unchanged.
        // qty must be non-null, which mapItemList checks before calling.
        var quantity = new ItemQuantity();

        quantity.setItemQuantity((long) qty.getQuantity());
        quantity.setExponent((long) qty.getExponent());
        quantity.setItemQuantityType(qty.getQuantityType());

        return quantity;
    }

    public static Basket mapItemList(LoyaltyResult basket) {
        // Builds one BasketItem per product, in list order. Each money field is mapped only when
        // present, so a missing amount leaves that element unset instead of failing inside the
        // money helpers.
        var list = new Basket();

        for (app.config.BasketItem product : (List<app.config.BasketItem>) basket.getItems()) {
            var item = new BasketItem();

            if (product.getAmount() != null) {
                item.setAmount(mapAmountInfo(product.getAmount()));
            }
            if (product.getAmountDiscount() != null) {
                item.setAmountDiscount(mapReceiptInfo(product.getAmountDiscount()));
            }
            if (product.getAmountTax() != null) {
                item.setAmountTax(mapCardSecurityInfo(product.getAmountTax()));
            }
            if (product.getAmountTotal() != null) {
                item.setAmountTotal(mapCardAuthInfo(product.getAmountTotal()));
            }
            // The source and target names differ for three fields: amountTip fills amountGross,
            // amountSumTip fills unitAmountDiscount, and amountSumOther fills unitAmountGross.
            if (product.getAmountTip() != null) {
                item.setAmountGross(mapCardAccessInfo(product.getAmountTip()));
            }
            if (product.getAmountSumTip() != null) {
                item.setUnitAmountDiscount(mapCashierInfo(product.getAmountSumTip()));
            }
            if (product.getAmountSumOther() != null) {
                item.setUnitAmountGross(mapMerchantInfo(product.getAmountSumOther()));
            }

            // The auth result, item id, loyalty id and description are copied without null checks,
            // so null values are passed straight on.
            item.setItemAuthResult(product.getAuthResult());
            item.setItemId(product.getItemId());

            if (product.getItemQuantity() != null) {
                item.setItemQuantity(mapTimeRange(product.getItemQuantity()));
            }

            item.setLoyaltyId(product.getLoyaltyId());
            item.setProdDescription(product.getProdDescription());
            list.getItems().add(item);
        }

        // The basket-level loyalty result is set after the loop, so it is also sent for a basket
        // with no items.
        list.setLoyaltyAuthResult(basket.getLoyaltyAuthResult());
        
        return list;
    }

    public static AdditionalInfoList mapTagList(Map<Long, String> throughputRates) {
        // Each entry becomes one AdditionalInfoItem, with the key as text code and the value as
        // text, in the map's iteration order. An empty map yields an empty list, but
        // FINALIZE_PURCHASE calls this only for a non-empty map.
        var list = new AdditionalInfoList();
        
        for (Map.Entry<Long, String> entry : throughputRates.entrySet()) {
            var tagValue = new AdditionalInfoItem();

            tagValue.setTextCode(entry.getKey());
            tagValue.setValue(entry.getValue());
            list.getItems().add(tagValue);
        }
        
        return list;
    }

    /**
     * Each loyalty field becomes its TALTEZA customer-data type name. Order follows the map's
     * iteration order.
     */
    public static CustomerData mapTagValueList(Map<LoyaltyDataField, String> labels) {
        // An empty map yields an empty CustomerData, but the builder calls this only for a
        // non-empty map.
        var data = new CustomerData();

        for (Map.Entry<LoyaltyDataField, String> entry : labels.entrySet()) {
            var label = new CustomerDataItem();
            var customerData = entry.getKey();
            
            label.setCustomerDataType(LoyaltyFieldMapper.labelOf(customerData));
            label.setValue(entry.getValue());
            data.getCustomerDataItems().add(label);
        }
        
        return data;
    }

    /**
     * Returns the highest protocol code among the TALTEZA revisions; codes 3 and 5 give 5. With no
     * terminal info, every known revision counts. With terminal info but an empty revision list it
     * returns 0, which buildConfigData turns into a refused login. The running maximum starts at
     * 0, so codes at or below 0 never raise the result.
     */
    public static int resolveProtocolLevel(Terminal terminal) {
        int max;

        if (terminal.getTerminalInfo() == null) {
            max = 0;
            for (TaltezaRevision rev : TaltezaRevision.values()) {
                int code = ProtocolVersions.getCode(rev);
                max = Math.max(max, code);
            }
            return max;
        }

        if (terminal.getTerminalInfo().getTalteza().getProtocolLevels().isEmpty()) {
            return 0;
        }

        max = 0;

        // The order of the reported revisions does not matter, because only the running maximum is
        // kept; for codes 3 and 5 in either order, the result is 5.
        for (TaltezaRevision revision : (Set<TaltezaRevision>) terminal.getTerminalInfo().getTalteza().getProtocolLevels()) {
            max = Math.max(max, ProtocolVersions.getCode(revision));
        }

        return max;
    }
}
