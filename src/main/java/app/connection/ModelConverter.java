/*
 * Converts terminal message objects from app.talteza into app.config models by copying fields,
 * unboxing numeric wrappers and turning code strings into enum values through the app.codes
 * lookups. Each to method is a null guard that delegates to the matching convert method. The
 * composite converters, such as those for the loyalty basket, receipts, checkout information,
 * transaction information and counters, build their nested parts by calling the money and lookup
 * converters. No state is kept and every method is static, so calls can come in any order. The
 * transaction methods also derive reference strings from the acquirer id, the terminal id and the
 * sequence counters when the message lacks them.
 */
package app.connection;

import app.talteza.AdditionalInfoItem;
import app.talteza.AdditionalInfoList;
import app.talteza.AmountGross;
import app.talteza.AmountOther;
import app.talteza.AmountSaldo;
import app.talteza.Amount;
import app.talteza.Basket;
import app.talteza.CardTrackData;
import app.talteza.Counters;
import app.talteza.CommandResponse2;
import app.talteza.CommandResponseList;
import app.talteza.DccAmount;
import app.talteza.DiscountAmount;
import app.talteza.DueAmount;
import app.talteza.FinalAmount;
import app.talteza.ItemQuantity;
import app.talteza.LoyaltyCashbackAmount;
import app.talteza.LoyaltyCoupon;
import app.talteza.LoyaltyDiscount;
import app.talteza.LoyaltyInformation;
import app.talteza.LoyaltyItem;
import app.talteza.NativeError;
import app.talteza.PaymentProtocolInfo;
import app.talteza.PrintData;
import app.talteza.ReceiptItems;
import app.talteza.SignatureInformation;
import app.talteza.TaxAmount;
import app.talteza.TipAmount;
import app.talteza.Total;
import app.talteza.TotalAmount;
import app.talteza.TrxDetail;
import app.talteza.UnitAmount;
import app.talteza.UnitAmountDiscount;
import app.talteza.VasCheckoutInformation;
import app.talteza.VasInformation;

import app.config.AmountAdjustment;
import app.config.AmountSummary;
import app.config.BasketItem;
import app.config.BrandSummary;
import app.config.CounterSet;
import app.config.CardData;
import app.config.Discount;
import app.config.DiscountedMoney;
import app.config.EncryptedBlock;
import app.config.ErrorDetail;
import app.config.IndexModel;
import app.config.LoyaltyResult;
import app.config.Money;
import app.config.PaymentAuthentication;
import app.config.PaymentType2;
import app.config.RatedMoney;
import app.config.Receipt;
import app.config.ReceiptHeader;
import app.config.ReceiptItem;
import app.config.ReceiptRequest;
import app.config.RecipientValue;
import app.config.RefSpecModel;
import app.config.Timestamp;
import app.config.TrackData;
import app.config.TransactionInformation;
import app.config.TransactionSummary;
import app.config.Transaction2;
import app.config.TypedReceipt;

import app.model.Currency2;
import app.model.WakeOnLanMode;

import app.terminal.TransactionRef;

import app.xml.TerminalInfo;

import app.codes.CvmMethodNames;
import app.codes.DataElementLookup;
import app.codes.ImageFormatNames;
import app.codes.PosEntryModeCodes;
import app.codes.ProtocolVersions2;
import app.codes.RedeemErrorMapper;
import app.codes.ReaderOutcomeLookup;
import app.codes.ReceiptTargetLookup;
import app.codes.ReceiptTargets;
import app.codes.ResultCodeMapper;
import app.codes.ShiftKindMapper;
import app.codes.SignatureLookup;
import app.codes.StateLookup;
import app.codes.TransactionTypeLookup;
import app.codes.WolFieldMapper;
import app.codes.WolModeMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static converters from app.talteza message objects to the app.config models. The to methods return
 * null for a null source, and the convert methods require a non-null source. Both unbox the
 * numeric fields they read with intValue or longValue, so a missing required number throws
 * NullPointerException.
 */
public abstract class ModelConverter {
    /**
     * Builds the same PaymentType2 as convertLoanTotal: quantity and exponent are unboxed to int
     * and the quantity type is passed through unchanged.
     */
    public static PaymentType2 toPaymentType(final ItemQuantity source) {
        return source == null ? null : new PaymentType2(
          source.getItemQuantity().intValue(),
          source.getExponent().intValue(),
          source.getItemQuantityType());
    }

    /**
     * Copies the same three fields as convertErrorDetail itself instead of delegating, so a change
     * to the field mapping has to be made in both places.
     */
    public static ErrorDetail toErrorDetail(final NativeError source) {
        return source == null ? null : new ErrorDetail(
          source.getErrorMessage(),
          source.getErrorSource(),
          source.getErrorCode().intValue());
    }

    /**
     * Argument order is message, error source, then the unboxed code, which must be present.
     */
    public static ErrorDetail convertErrorDetail(NativeError source) {
        return new ErrorDetail(
          source.getErrorMessage(),
          source.getErrorSource(),
          source.getErrorCode().intValue());
    }

    public static LoyaltyResult toLoyaltyResult(final Basket source) {
        return source == null ? null : convertLoyaltyResult(source);
    }

    /**
     * Converts only when the source is present, so an absent gross amount gives a null Money
     * rather than an exception.
     */
    public static Money toAmountGross(final AmountGross source) {
        return source == null ? null : convertAmountGross(source);
    }

    /**
     * The amount is unboxed to long and the currency code is resolved by Currency2.fromCode, with
     * the exponent unboxed to int. The other single-amount Money converters below follow the same
     * pattern and differ only in which getter holds the value.
     */
    public static Money convertAmountGross(AmountGross source) {
        return new Money(
          source.getAmount().longValue(),
          Currency2.fromCode(source.getCurrency()),
          source.getExponent().intValue());
    }

    /**
     * Builds the transaction reference string, preferring the acquirer reference, then the
     * transaction reference number, then the terminal reference and finally the sequence counter.
     */
    public static String formatTransactionRef(String terminalId, app.talteza.TransactionInformation source) {
        // A missing acquirer id becomes 0, which every branch below except the first one's
        // acqId-null case then uses.
        int acqId = (source.getAcqId() == null) ? 0 : source.getAcqId().intValue();
        Long transRef = source.getTransRef();
        Long transSeq = source.getTransSeq();

        TransactionRef ref;
        // The length check keeps substring(2, 13) and substring(13) within bounds. Chars 2 to 12
        // hold an 11-digit acquirer id and the rest holds the reference, the layout that
        // convertTransactionInformation writes. For example "010000000123498765" gives acquirer id
        // 1234 and reference "98765". Integer.parseInt throws NumberFormatException if those 11
        // chars are not digits or exceed the int range.
        if (source.getAcqTransRef() != null && source.getAcqTransRef().length() >= 13) {
            ref = source.getAcqId() == null ?
              new app.terminal.TransactionRef(app.terminal.TransactionRef.Source.SOURCE_EP2, Integer.parseInt(source.getAcqTransRef().substring(2, 13)),  app.terminal.TransactionRef.RefType.REFTYPE_REF_NUM, source.getAcqTransRef().substring(13)) :
              new app.terminal.TransactionRef(app.terminal.TransactionRef.Source.SOURCE_EP2, acqId,  app.terminal.TransactionRef.RefType.REFTYPE_REF_NUM, source.getAcqTransRef().substring(13));
        } else if (transRef != null) {
            // Uses the numeric transaction reference as decimal text, paired with the acquirer id,
            // which may be the 0 default.
            ref = new app.terminal.TransactionRef(app.terminal.TransactionRef.Source.SOURCE_EP2, acqId, app.terminal.TransactionRef.RefType.REFTYPE_REF_NUM, source.getTransRef().toString());
        } else if (source.getTrmTransRef() != null && source.getTrmTransRef().length() >= 2) {
            ref = new app.terminal.TransactionRef(app.terminal.TransactionRef.Source.SOURCE_EP2, acqId, TransactionRef.RefType.REFTYPE_TID_SEQ_CNT, source.getTrmTransRef().substring(2));
        } else if (transSeq != null) {
            // Concatenates terminal id and sequence counter with no separator, so terminal "T1"
            // and sequence 42 give "T142".
            ref = new app.terminal.TransactionRef(app.terminal.TransactionRef.Source.SOURCE_EP2, acqId, app.terminal.TransactionRef.RefType.REFTYPE_TID_SEQ_CNT, String.format("%s%d", terminalId, transSeq));
        } else {
            // Reached only when none of the four references is usable. Callers asking for a
            // transaction reference therefore get an IllegalArgumentException with no message.
            throw new IllegalArgumentException();
        }

        // The result is the string form that TransactionRef produces.
        return ref.toString();
    }

    public static CardData toCardData(final app.talteza.CardData source) {
        return source == null ? null : convertCardData(source);
    }

    public static Money toAmountSaldo(final AmountSaldo source) {
        return source == null ? null : convertAmountSaldo(source);
    }

    /**
     * Reads the value from getAmountSaldo rather than getAmount, unlike most of the other amount
     * types.
     */
    public static Money convertAmountSaldo(AmountSaldo source) {
        return new Money(
          source.getAmountSaldo().longValue(),
          Currency2.fromCode(source.getCurrency()),
          source.getExponent().intValue());
    }

    public static Timestamp toTimestamp(final TerminalInfo source) {
        return source == null ? null : convertTimestamp(source);
    }

    public static Money toTaxAmount(final TaxAmount source) {
        return (source == null) ? null : convertTaxAmount(source);
    }

    public static Money convertTaxAmount(TaxAmount source) {
        return new Money(
          source.getAmount().longValue(),
          Currency2.fromCode(source.getCurrency()),
          source.getExponent().intValue());
    }

    public static Money toTotalAmount(final TotalAmount source) {
        return (source == null) ? null : convertTotalAmount(source);
    }

    public static Money convertTotalAmount(TotalAmount source) {
        return new Money(
          source.getAmount().longValue(),
          Currency2.fromCode(source.getCurrency()),
          source.getExponent().intValue());
    }

    public static Money toLoyaltyCashbackAmount(final LoyaltyCashbackAmount source) {
        return (source == null) ? null : convertLoyaltyCashbackAmount(source);
    }

    public static Money convertLoyaltyCashbackAmount(LoyaltyCashbackAmount source) {
        return new Money(
          source.getAmount().longValue(),
          Currency2.fromCode(source.getCurrency()),
          source.getExponent().intValue());
    }

    public static Receipt toReceipt(final PrintData source) {
        return (source == null) ? null : convertReceipt(source);
    }

    public static app.config.PaymentAuthentication toPaymentAuthentication(final PaymentProtocolInfo source) {
        return (source == null) ? null : convertPaymentAuthentication(source);
    }

    public static CounterSet toCounterSet(final Counters source) {
        return (source == null) ? null : convertCounterSet(source);
    }

    /**
     * When withTransactionRef is true, the conversion throws if the source carries none of the
     * references listed for formatTransactionRef.
     */
    public static TransactionInformation toTransactionInformation(final String terminalId, final app.talteza.TransactionInformation source, boolean withTransactionRef) {
        return (source == null) ? null : convertTransactionInformation(terminalId, source, withTransactionRef);
    }

    public static Money toUnitAmountDiscount(final UnitAmountDiscount source) {
        return (source == null) ? null : convertUnitAmountDiscount(source);
    }

    /**
     * Reads the value from getValue.
     */
    public static Money convertUnitAmountDiscount(UnitAmountDiscount source) {
        return new Money(
          source.getValue().longValue(),
          Currency2.fromCode(source.getCurrency()),
          source.getExponent().intValue());
    }

    /**
     * Passes the six date and time fields in year-to-second order. A null TerminalInfo throws
     * here, so optional timestamps must go through toTimestamp.
     */
    public static Timestamp convertTimestamp(TerminalInfo data) {
        return new Timestamp(data.getYear(), data.getMonth(), data.getDay(), data.getHour(), data.getMinute(), data.getSecond());
    }

    public static Money toAmountOther(final AmountOther source) {
        return (source == null) ? null : convertAmountOther(source);
    }

    public static Money convertAmountOther(final AmountOther source) {
        return new Money(
          source.getAmount().longValue(),
          Currency2.fromCode(source.getCurrency()),
          source.getExponent().intValue());
    }

    /**
     * The items are iterated without a null check, so the basket must carry an item list, even an
     * empty one. Each amount on an item is optional because it goes through a to helper.
     */
    public static LoyaltyResult convertLoyaltyResult(Basket source) {
        LoyaltyResult result = new LoyaltyResult();
        result.setLoyaltyAuthResult(source.getLoyaltyAuthResult());
        for (app.talteza.BasketItem i : source.getItems()) {

            BasketItem item = new BasketItem();
            item.setAmount(toAmount(i.getAmount()));
            item.setAmountDiscount(toDiscountAmount(i.getAmountDiscount()));
            item.setAmountTax(toTaxAmount(i.getAmountTax()));
            item.setAmountTotal(toTotalAmount(i.getAmountTotal()));
            // The item's tip slot receives the converted gross amount.
            item.setAmountTip(toAmountGross(i.getAmountGross()));

            // The per-item sum-tip slot receives the unit discount and the sum-other slot the unit
            // gross amount, each null when absent.
            item.setAmountSumTip(toUnitAmountDiscount(i.getUnitAmountDiscount()));
            item.setAmountSumOther(toUnitAmount(i.getUnitAmountGross()));

            item.setAuthResult(i.getItemAuthResult());
            item.setItemId(i.getItemId());
            item.setItemQuantity(toPaymentType(i.getItemQuantity()));
            item.setLoyaltyId(i.getLoyaltyId());
            item.setProdDescription(i.getProdDescription());

            // Items are appended through the list returned by getItems, since LoyaltyResult is
            // filled here without a setter for the whole list.
            result.getItems().add(item);
        }
        return result;
    }

    /**
     * The amount is passed without unboxing, while the exponent must be present.
     */
    public static DiscountedMoney convertDiscountAmount(DiscountAmount source) {
        return new DiscountedMoney(
          source.getAmount(),
          Currency2.fromCode(source.getCurrency()),
          source.getExponent().intValue(),
          source.getDiscountId());
    }

    /**
     * The protocol string is parsed by ProtocolVersions2.parseVersionSafe, and the original
     * sequence counter and the authorisation result and response code are passed unchanged.
     */
    public static PaymentAuthentication convertPaymentAuthentication(PaymentProtocolInfo source) {
        return new PaymentAuthentication(
          ProtocolVersions2.parseVersionSafe(source.getPaymentProtocol()),
          source.getTransSeqCntOrig(),
          source.getAuthResult(),
          source.getAuthRespCode());
    }

    public static DiscountedMoney toDiscountAmount(final DiscountAmount source) {
        return (source == null) ? null : convertDiscountAmount(source);
    }

    public static Money toUnitAmount(final UnitAmount source) {
        return (source == null) ? null : convertUnitAmount(source);
    }

    /**
     * Same pattern as convertAmountGross, applied to a unit price.
     */
    public static Money convertUnitAmount(UnitAmount source) {
        return new Money(
          source.getAmount().longValue(),
          Currency2.fromCode(source.getCurrency()),
          source.getExponent().intValue());
    }

    /**
     * The discount's number is unboxed to int and fills the first slot, followed by currency,
     * exponent and description.
     */
    public static Discount convertDiscount(LoyaltyDiscount source) {
        return new Discount(
          source.getNumber().intValue(),
          Currency2.fromCode(source.getCurrency()),
          source.getExponent().intValue(),
          source.getDiscountDescription());
    }

    /**
     * Only the function type is translated, through StateLookup.parseState. The data, info type
     * and number are copied as they are.
     */
    public static EncryptedBlock convertEncryptedBlock(LoyaltyInformation source) {
        return new EncryptedBlock(
          source.getData(),
          source.getInfoType(),
          StateLookup.parseState(source.getFunctionType()),
          source.getNumber());
    }

    /**
     * Only the coupon number is required. A missing currency becomes null and a missing exponent
     * 0, and the rejection reason label is mapped by RedeemErrorMapper.fromLabel.
     */
    public static ReceiptHeader convertReceiptHeader(LoyaltyCoupon source) {
        return new ReceiptHeader(
          source.getNumber().intValue(),
          source.getCouponId(),
          (source.getCurrency() != null) ? Currency2.fromCode(source.getCurrency()) : null,
          source.getExponent() != null ? source.getExponent().intValue() : 0,
          RedeemErrorMapper.fromLabel(source.getCouponRejectionReason()));
    }

    /**
     * The item id becomes the label, the product description the reference and the total amount
     * the tip. The amount, quantity and total may each be absent.
     */
    public static Transaction2 convertTransaction(LoyaltyItem source) {
        Transaction2 transaction = new Transaction2();

        transaction.setLabel(source.getItemId());
        transaction.setReference(source.getProdDescription());

        transaction.setAmount(toAmount(source.getAmount()));
        transaction.setPaymentType(toPaymentType(source.getItemQuantity()));
        transaction.setTip(toTotalAmount(source.getAmountTotal()));

        // The discount list is optional, but when present its inner discounts collection must be
        // non-null for the loop.
        if (source.getLoyaltyDiscountList() != null) {
            for (LoyaltyDiscount d : source.getLoyaltyDiscountList().getDiscounts()) {
                transaction.getLineItems().add(convertDiscount(d));
            }
        }
        // Coupons are added to the transaction's notes as ReceiptHeader objects. The inner coupon
        // collection must be non-null when the list exists.
        if (source.getLoyaltyCouponList() != null) {
            for (LoyaltyCoupon r : source.getLoyaltyCouponList().getCoupons()) {
                transaction.getNotes().add(convertReceiptHeader(r));
            }
        }

        return transaction;
    }

    /**
     * Both getReceipts and getReceiptItems are iterated without null checks, so a PrintData
     * missing either throws NullPointerException.
     */
    public static Receipt convertReceipt(final PrintData source) {
        List<RecipientValue> receipts = new ArrayList<>();
        List<TypedReceipt> items = new ArrayList<>();

        for (app.talteza.Receipt r : source.getReceipts()) {
            receipts.add(new RecipientValue(
              ReceiptTargetLookup.fromName(r.getRecipient()),
              r.getValue()));
        }
        for (ReceiptItems i : source.getReceiptItems()) {
            List<ReceiptItem> receiptItems = new ArrayList<>();
            for (app.talteza.ReceiptItem r : i.getItems()) {
                // Each line keeps its element type and recipient, both resolved by name, next to
                // its raw value.
                receiptItems.add(new ReceiptItem(
                  DataElementLookup.fromName(r.getReceiptItemType()),
                  ReceiptTargetLookup.fromName(r.getRecipient()),
                  r.getValue()));
            }

            // One TypedReceipt is built per receipt-items group, in source order, tagged with the
            // receipt type that TransactionTypeLookup resolves.
            items.add(new TypedReceipt(
              TransactionTypeLookup.fromName(i.getReceiptType()),
              receiptItems));
        }

        return new app.config.Receipt(receipts, items);
    }

    /**
     * Each optional section stays null, not an empty collection, when its list is absent, so the
     * ReceiptRequest can tell an absent section from an empty one.
     */
    public static ReceiptRequest convertReceiptRequest(VasCheckoutInformation source) {
        List<ReceiptHeader> receiptHeaders = null;
        if (source.getLoyaltyCouponList() != null) {
            receiptHeaders = new ArrayList<>();
            for (LoyaltyCoupon c : source.getLoyaltyCouponList().getCoupons()) {
                receiptHeaders.add(convertReceiptHeader(c));
            }
        }

        List<EncryptedBlock> encryptedBlocks = null;
        if (source.getLoyaltyInformationList() != null) {
            encryptedBlocks = new ArrayList<>();
            for (LoyaltyInformation l : source.getLoyaltyInformationList().getLoyaltyInformations()) {
                encryptedBlocks.add(convertEncryptedBlock(l));
            }
        }

        // Both remain null unless a VAS information list is present. The list type feeds the mode
        // and the entries fill the map.
        WakeOnLanMode wakeOnLanMode = null;
        Map vasInfo = null;

        if (source.getVasInformationList() != null) {
            wakeOnLanMode = WolModeMapper.fromLabel(source.getVasInformationList().getVasInfoListType());

            vasInfo = new HashMap<>();
            for (VasInformation i : source.getVasInformationList().getVasInformations()) {
                // Keys are the mapped info types, so two entries mapping to the same key leave
                // only the later value.
                vasInfo.put(WolFieldMapper.fromLabel(i.getVasInfoType()), i.getValue());
            }
        }

        return new ReceiptRequest(
          receiptHeaders, encryptedBlocks,
          source.getProvideBasketFlag(),
          wakeOnLanMode,
          vasInfo);
    }

    /**
     * The acquirer id defaults to 0 and the counters stay null when absent. Missing terminal and
     * acquirer reference strings are then derived from them.
     */
    public static TransactionInformation convertTransactionInformation(final String terminalId, final app.talteza.TransactionInformation source, boolean withTransactionRef) {
        int acqId = 0;
        Long transRef = null;
        Long transSeq = null;
        String trmTransRef = source.getTrmTransRef();
        String acqTransRef = source.getAcqTransRef();
        // Computed from the unmodified source before any derivation, so the references built below
        // never feed the transaction reference. With the flag set this call may throw
        // IllegalArgumentException.
        String transactionRef = withTransactionRef ?  formatTransactionRef(terminalId, source) : null;

        if (source.getAcqId() != null) {
            acqId = source.getAcqId().intValue();
        }
        if (source.getTransRef() != null) {
            transRef = source.getTransRef();
        }
        if (source.getTransSeq() != null) {
            transSeq = source.getTransSeq();
        }

        // Derive missing references from the terminal id / acquirer id and the counters
        if (source.getTrmTransRef() == null && transSeq != null) {
            // Prefixes "00" to terminal id and counter: terminal "T1" with sequence 42 gives
            // "00T142".
            trmTransRef = String.format("00%s%d", terminalId, transSeq);
        }
        if (source.getAcqTransRef() == null && transRef != null) {
            // Prefixes "01", pads the acquirer id to 11 digits and appends the reference. Acquirer
            // 7 with reference 12345 gives "010000000000712345", the layout formatTransactionRef
            // splits at chars 2 and 13.
            acqTransRef = String.format("01%011d%d", acqId, transRef);
        }

        // Entry mode, CVM and merchant action become enums through their lookups. The timestamp
        // and signature are optional, and the derived reference strings replace any missing ones.
        return new TransactionInformation(
          PosEntryModeCodes.typeFromCode(source.getPosEntryMode()),
          CvmMethodNames.cvmFromName(source.getCvm()),
          SignatureLookup.parseSignature(source.getMerchantAction()),
          source.getAuthCode(),
          toTimestamp(source.getTimeStamp()),
          transRef,
          transSeq,
          acqId,
          toRefSpecModel(source.getSignatureInformation()),
          trmTransRef,
          acqTransRef,
          transactionRef,
          source.getCardholderName(),
          source.getClientIdentifier(),
          source.getAccountNumber(),
          source.getPersonOid(),
          source.getCardId(),
          source.getNgvUsedFlag());
    }

    public static RefSpecModel toRefSpecModel(final SignatureInformation source) {
        return source == null ? null : convertRefSpecModel(source);
    }

    /**
     * Image width and height are required and unboxed. The image data and the format resolved by
     * name are passed through.
     */
    public static RefSpecModel convertRefSpecModel(SignatureInformation source) {
        return new RefSpecModel(
          ImageFormatNames.imageFormatFromName(source.getImageFileFormat()),
          source.getImageWidth().intValue(),
          source.getImageHeight().intValue(),
          source.getSignatureImage());
    }

    /**
     * Same mapping as toPaymentType, but with no null guard.
     */
    public static PaymentType2 convertLoanTotal(ItemQuantity data) {
        return new PaymentType2(
                data.getItemQuantity().intValue(),
                data.getExponent().intValue(),
                data.getItemQuantityType());
    }

    /**
     * The track data list must be present, while loyalty information may be absent. A missing key
     * index becomes 0 and missing country codes become null Integers.
     */
    public static CardData convertCardData(app.talteza.CardData source) {
        List<TrackData> trackData = new ArrayList<>();
        for (CardTrackData d : source.getCardTrackDataList()) {
            // Each track value is turned into bytes with the no-argument String.getBytes, which
            // uses the platform's default charset.
            trackData.add(new TrackData(d.getTrackNum().intValue(), d.getValue().getBytes()));
        }

        // Left empty rather than null when there is no loyalty information. A repeated info type
        // keeps only the last data block.
        Map<String, byte[]> loyaltyInfo = new HashMap<>();
        if (source.getLoyaltyInformationList() != null)
            for (LoyaltyInformation l : source.getLoyaltyInformationList().getLoyaltyInformations()) {
                loyaltyInfo.put(l.getInfoType(), l.getData());
            }

        return new CardData(
          PosEntryModeCodes.typeFromCode(source.getPosEntryMode()),
          source.getAid(),
          source.getAcc(),
          source.getCardNumber(),
          source.getCardNumberPrintable(),
          source.getCardNumberPrintableCardholder(),
          source.getCardNumberEnc(),
          source.getCardNumberEncKeyIndex() != null ? source.getCardNumberEncKeyIndex().intValue() : 0,
          toTimestamp(source.getCardExpiryDate()),
          source.getBrandName(),
          source.getTenderName(),
          trackData,
          loyaltyInfo,
          source.getCardRef(),
          ReceiptTargets.targetFromName(source.getProcessingDisposition()),
          source.getLanguage(),
          source.getCardCountryCode() != null ? source.getCardCountryCode().intValue() : null,
          source.getTerminalCountryCode() != null ? source.getTerminalCountryCode().intValue() : null,
          source.getUid());
    }

    public static Money toAmount(final Amount source) {
        return source == null ? null : convertAmount(source);
    }

    /**
     * Reads the value from getValue rather than getAmount.
     */
    public static Money convertAmount(Amount source) {
        return new Money(
          source.getValue().longValue(),
          Currency2.fromCode(source.getCurrency()),
          source.getExponent().intValue());
    }

    /**
     * Has no null-guarding to counterpart here, so callers must check the source themselves.
     */
    public static Money convertDueAmount(DueAmount source) {
        return new Money(
          source.getAmount().longValue(),
          Currency2.fromCode(source.getCurrency()),
          source.getExponent().intValue());
    }

    public static Money toTipAmount(final TipAmount source) {
        return (source == null) ? null : convertTipAmount(source);
    }

    public static Money convertTipAmount(TipAmount source) {
        return new Money(
          source.getAmount().longValue(),
          Currency2.fromCode(source.getCurrency()),
          source.getExponent().intValue());
    }

    public static AmountAdjustment toFinalAmount(final FinalAmount source) {
        return (source == null) ? null : convertFinalAmount(source);
    }

    /**
     * The amount is passed without unboxing, and the adjustment result code is mapped by
     * ResultCodeMapper.fromCode.
     */
    public static AmountAdjustment convertFinalAmount(FinalAmount source) {
        return new AmountAdjustment(
          source.getAmount(),
          Currency2.fromCode(source.getCurrency()),
          source.getExponent().intValue(),
          ResultCodeMapper.fromCode(source.getAdjustmentResult()));
    }

    public static RatedMoney toDccAmount(final app.talteza.DccAmount source) {
        return (source == null) ? null : convertDccAmount(source);
    }

    /**
     * The rate exponent must be present because it is unboxed. The markup and its exponent are
     * passed through and may be null.
     */
    public static RatedMoney convertDccAmount(DccAmount source) {
        return new RatedMoney(
          source.getAmount(),
          Currency2.fromCode(source.getCurrency()),
          source.getExponent().intValue(),
          source.getRate(),
          source.getRateExponent().intValue(),
          source.getMarkup(),
          source.getMarkupExponent());
    }

    /**
     * Walks three levels: one BrandSummary per counter, one AmountSummary per total and one
     * TransactionSummary per transaction detail. Every counters, totals and details collection
     * must be non-null.
     */
    public static CounterSet convertCounterSet(Counters source) {
        List<BrandSummary> counters = new ArrayList<>();
        for (app.talteza.Counter c : source.getCounters()) {

            List<AmountSummary> amounts = new ArrayList<>();
            for (Total t : c.getTotals()) {


                // Currency and exponent are resolved once per total and reused for the total's own
                // Money values and for all its detail rows.
                Currency2 currencyCode = Currency2.fromCode(t.getCurrency());
                int displayExponent = t.getExponent().intValue();

                List<TransactionSummary> transactions = new ArrayList<>();
                for (TrxDetail d : t.getTrxDetails()) {

                    boolean dccFlag = d.getDccFlag();
                    app.model.TransactionKind transactionType = app.codes.TransactionTypeMapper.fromLabel(d.getTransactionType());
                    int count = d.getCount().intValue();
                    // The sum is required, while the tip and other sums below become null Money
                    // when absent.
                    Money amountSum = new Money(
                      d.getAmountSum(),
                      currencyCode,
                      displayExponent);
                    Money amountSumTip = d.getAmountSumTip() != null ? new Money(
                      d.getAmountSumTip(),
                      currencyCode,
                      displayExponent) : null;
                    Money amountSumOther = d.getAmountSumOther() != null ? new Money(
                      d.getAmountSumOther(),
                      currencyCode,
                      displayExponent) : null;
                    String aid = d.getAid();
                    Long markup = d.getMarkup();
                    Long markupExponent = d.getMarkupExponent();

                    transactions.add(new TransactionSummary(
                      dccFlag,
                      transactionType,
                      count,
                      amountSum,
                      amountSumTip,
                      amountSumOther,
                      aid,
                      markup,
                      markupExponent));
                }

                int count = t.getCount().intValue();
                Money amountSum = new Money(
                  t.getAmountSum(),
                  currencyCode,
                  displayExponent);
                Money amountSumTip = t.getAmountSumTip() != null ? new Money(
                  t.getAmountSumTip(),
                  currencyCode,
                  displayExponent) : null;
                Money amountSumOther = t.getAmountSumOther() != null ? new Money(
                  t.getAmountSumOther(),
                  currencyCode,
                  displayExponent) : null;

                amounts.add(new AmountSummary(
                  count,
                  amountSum,
                  amountSumTip,
                  amountSumOther,
                  transactions, currencyCode, displayExponent));
            }

            // Acquirer id, count, DCC count and foreign count must all be present, and the
            // protocol variant is always EP2.
            counters.add(new BrandSummary(
              c.getBrandName(),
              app.model.ProtocolVariant.EP2,
              c.getAcqId().intValue(),
              c.getCount().intValue(),
              c.getCountDcc().intValue(),
              c.getCountForeign().intValue(),
              amounts));
        }

        // Prefers the active sequence counter and falls back to the period counter. If both are
        // missing, unboxing the period counter throws NullPointerException.
        return new CounterSet(
          ShiftKindMapper.fromLabel(source.getCounterType()),
          source.getActSeqCounter() != null ? source.getActSeqCounter().intValue() :
          source.getPeriodSeqCounter().intValue(),
          counters);
    }

    /**
     * Produces one IndexModel per command response in list order. The order number is required,
     * and the response type is resolved by ReaderOutcomeLookup.
     */
    public static List<IndexModel> convertIndexModels(CommandResponseList source) {
        List<IndexModel> models = new ArrayList<>();
        for (CommandResponse2 r : source.getCommandResponses()) {
            models.add(new IndexModel(
              r.getOrderNumber().intValue(),
              ReaderOutcomeLookup.fromName(r.getResponseType()),
              r.getCardResponse(),
              r.getUid(),
              r.getAtr()));
        }
        return models;
    }

    public static Map<Long, String> toAdditionalInfoMap(final AdditionalInfoList source) {
        // Unlike the other to methods, a null source gives a new empty map rather than null, so
        // callers can read it directly.
        return (source == null) ? new HashMap<>() : convertAdditionalInfoList(source);
    }

    /**
     * A repeated text code keeps the last value. A null code becomes a null key, which HashMap
     * accepts.
     */
    public static Map<Long, String> convertAdditionalInfoList(AdditionalInfoList source) {
        Map<Long, String> dic = new HashMap<>();
        for (AdditionalInfoItem result : source.getItems()) {
            dic.put(result.getTextCode(), result.getValue());
        }
        return dic;
    }

}
