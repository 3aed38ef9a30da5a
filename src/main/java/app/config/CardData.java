/*
 * Holds the data read from a card, set once in the constructor and read back only through
 * toString, since no getters are shown. toString writes every field but replaces the plain card
 * number and the track data entries with asterisks; the printable numbers and other values appear
 * as stored.
 */
package app.config;

import app.model.PosEntryMode;
import app.model.ProcessingSite;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * card data
 */
public class CardData {
    private final PosEntryMode posEntryMode;
    private final String aid;
    private final String acc;
    private final String cardNumber;
    private final String cardNumberPrintable;
    private final String cardNumberPrintableCardholder;
    /**
     * The array is stored as passed, not copied, so later writes the caller makes to it also
     * change what this object holds and prints.
     */
    private final byte[] cardNumberEnc;
    private final int cardNumberEncKeyIndex;
    private final Timestamp cardExpiryDate;
    private final String brandName;
    private final String tenderName;
    private final List cardTrackDatas;
    private final Map loyaltyInformation;
    private final String cardRef;
    private final ProcessingSite processingDisposition;
    private final String language;
    /**
     * These three fields are not final, unlike the rest, yet nothing in this class changes them
     * after the constructor.
     */
    private Integer cardCountryCode;
    private Integer terminalCountryCode;
    private String uid;

    /**
     * constructor
     */
    public CardData(
            PosEntryMode posEntryMode,
            String aid,
            String acc,
            String cardNumber,
            String cardNumberPrintable,
            String cardNumberPrintableCardholder,
            byte[] cardNumberEnc,
            int cardNumberEncKeyIndex,
            Timestamp cardExpiryDate,
            String brandName,
            String tenderName,
            List cardTrackDatas,
            Map loyaltyInformation,
            String cardRef,
            ProcessingSite processingDisposition,
            String language,
            Integer cardCountryCode,
            Integer terminalCountryCode,
            String uid) {
        this.posEntryMode = posEntryMode;
        this.aid=aid;
        this.acc=acc;
        this.cardNumber=cardNumber;
        this.cardNumberPrintable=cardNumberPrintable;
        this.cardNumberPrintableCardholder=cardNumberPrintableCardholder;
        this.cardNumberEnc=cardNumberEnc;
        this.cardNumberEncKeyIndex=cardNumberEncKeyIndex;
        this.cardExpiryDate=cardExpiryDate;
        this.brandName=brandName;
        this.tenderName=tenderName;
        // Both collections become read-only views; a null list or map throws NullPointerException,
        // so a card without track data or loyalty information needs an empty list or map, and an
        // empty list later prints as [].
        this.cardTrackDatas=Collections.unmodifiableList(cardTrackDatas);
        this.loyaltyInformation=Collections.unmodifiableMap(loyaltyInformation);
        this.cardRef=cardRef;
        this.processingDisposition=processingDisposition;
        this.language=language;
        this.cardCountryCode = cardCountryCode;
        this.terminalCountryCode = terminalCountryCode;
        this.uid = uid;
    }

    @Override
    public String toString()
    {
        // The plain number prints as *** when set and as null when absent. The track data prints
        // only as [] or [***], never its entries. The encrypted bytes go through HexUtil.toHex,
        // and the cardExpiryDate Timestamp prints in its ddMMyyyy HHmmss form.
        return getClass().getCanonicalName()+"("+
        "posEntryMode="+posEntryMode+" "+
        "aid='"+aid+"' "+
        "acc='"+acc+"' "+
        "cardNumber='"+(cardNumber != null ? "***" : null)+"' "+
        "cardNumberPrintable='"+cardNumberPrintable+"' "+
        "cardNumberPrintableCardholder='"+cardNumberPrintableCardholder+"' "+
        "cardNumberEnc='"+HexUtil.toHex(cardNumberEnc)+"' "+
        "cardNumberEncKeyIndex="+cardNumberEncKeyIndex+" "+
        "cardExpiryDate="+cardExpiryDate+" "+
        "brandName='"+brandName+"' "+
        "tenderName='"+tenderName+"' "+
        "cardTrackDatas="+(cardTrackDatas.isEmpty() ? "[]" : "[***]")+" "+
        "loyaltyInformation="+loyaltyInformation+" "+
        "cardRef="+cardRef+" "+
        "processingDisposition="+processingDisposition+" "+
        "language="+language+" "+
        "cardCountryCode="+cardCountryCode+" "+
        "terminalCountryCode="+terminalCountryCode+" "+
        "uid="+uid+")";
    }
}
