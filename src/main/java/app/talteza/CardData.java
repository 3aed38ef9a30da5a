/*
 * Reads card attributes from a talteza:CardData element and writes them back. These include
 * several card number forms, one of them held as bytes decoded from hex, plus an expiry, country
 * codes, and nested track, loyalty and certification children. The constructor and toXml walk the
 * same names in the same sequence, with one guarded step per item. Repeated CardTrackData children
 * collect into a list in document order. Every other child is read once through getChildElement
 * and either parsed by its own model class or kept as text. Numeric attributes use
 * Integer.parseInt or Long.parseLong, and an empty value is stored as 0.
 */
package app.talteza;

import app.config.HexUtil;
import app.xml.TerminalInfo;
import app.xml.XmlElement;
import app.xml.XmlModel;
import java.util.ArrayList;
import java.util.List;

/**
 * Model of a talteza:CardData element. Every attribute and child is optional. Absent ones stay null
 * and toXml leaves them out again, so a parse followed by toXml emits only what arrived.
 */
public class CardData extends XmlModel {

    /**
     * This field is an Integer rather than a Long, so a value outside the int range makes
     * Integer.parseInt throw NumberFormatException.
     */
    private Integer posEntryMode = null;
    private String aid = null;
    private String acc = null;
    private String cardNumber = null;
    private String cardNumberPrintable = null;
    private String cardNumberPrintableCardholder = null;
    /**
     * Holds raw bytes decoded from the hex attribute. toXml re-encodes them with
     * HexUtil.bytesToHex, so the emitted text comes from that encoder and not from the input
     * string.
     */
    private byte[] cardNumberEnc = null;
    private Long cardNumberEncKeyIndex = null;
    private TerminalInfo cardExpiryDate = null;
    private String brandName = null;
    private String tenderName = null;
    private String cardRef = null;
    private Long cardCountryCode = null;
    private Long terminalCountryCode = null;
    private String uid = null;
    /**
     * Raw List holding CardTrackData objects in document order. It is final and created empty, so
     * it is never null, and when there are no track children toXml writes none.
     */
    private final List cardTrackData = new ArrayList();
    private LoyaltyInformationList loyaltyInformationList = null;
    private String processingDisposition = null;
    private Long cardType = null;
    private String cardholder = null;
    private String language = null;
    private CertificationDataList certificationDataList = null;

    public CardData( XmlElement e ) {
        if ( hasAttribute( e, "PosEntryMode" ) ) {
            // An empty PosEntryMode becomes 0, so an input of PosEntryMode="" is written back as
            // "0".
            posEntryMode = getAttribute( e, "PosEntryMode" ).isEmpty() ? 0 : Integer.parseInt( getAttribute( e, "PosEntryMode" ) );
        }
        if ( hasAttribute( e, "Aid" ) ) {
            aid = getAttribute( e, "Aid" );
        }
        if ( hasAttribute( e, "Acc" ) ) {
            acc = getAttribute( e, "Acc" );
        }
        if ( hasAttribute( e, "CardNumber" ) ) {
            cardNumber = getAttribute( e, "CardNumber" );
        }
        if ( hasAttribute( e, "CardNumberPrintable" ) ) {
            cardNumberPrintable = getAttribute( e, "CardNumberPrintable" );
        }
        if ( hasAttribute( e, "CardNumberPrintableCardholder" ) ) {
            cardNumberPrintableCardholder = getAttribute( e, "CardNumberPrintableCardholder" );
        }
        if ( hasAttribute( e, "CardNumberEnc" ) ) {
            // The hex text is decoded into bytes here. getCardNumberEnc hands out this same array,
            // not a copy.
            cardNumberEnc = HexUtil.hexToBytes( getAttribute( e, "CardNumberEnc" ) );
        }
        if ( hasAttribute( e, "CardNumberEncKeyIndex" ) ) {
            cardNumberEncKeyIndex = getAttribute( e, "CardNumberEncKeyIndex" ).isEmpty() ? 0 : Long.parseLong( getAttribute( e, "CardNumberEncKeyIndex" ) );
        }
        if ( hasAttribute( e, "CardExpiryDate" ) ) {
            // The expiry uses the MMyy pattern, and toXml formats with the same pattern, so the
            // two strings must change together.
            cardExpiryDate = new TerminalInfo( "MMyy", getAttribute( e, "CardExpiryDate" ) );
        }
        if ( hasAttribute( e, "BrandName" ) ) {
            brandName = getAttribute( e, "BrandName" );
        }
        if ( hasAttribute( e, "TenderName" ) ) {
            tenderName = getAttribute( e, "TenderName" );
        }
        if ( hasAttribute( e, "CardRef" ) ) {
            cardRef = getAttribute( e, "CardRef" );
        }
        if ( hasAttribute( e, "CardCountryCode" ) ) {
            cardCountryCode = getAttribute( e, "CardCountryCode" ).isEmpty() ? 0 : Long.parseLong( getAttribute( e, "CardCountryCode" ) );
        }
        if ( hasAttribute( e, "TerminalCountryCode" ) ) {
            terminalCountryCode = getAttribute( e, "TerminalCountryCode" ).isEmpty() ? 0 : Long.parseLong( getAttribute( e, "TerminalCountryCode" ) );
        }
        if ( hasAttribute( e, "Uid" ) ) {
            uid = getAttribute( e, "Uid" );
        }
        // Every matching child becomes one CardTrackData, in input order. When there are no such
        // children the loop runs zero times and the list stays empty.
        for ( XmlElement i : getChildElements( e, "talteza:CardTrackData" ) ) {
            cardTrackData.add( new CardTrackData( i ) );
        }
        if ( hasChildElement( e, "talteza:LoyaltyInformationList" ) ) {
            loyaltyInformationList = new LoyaltyInformationList( getChildElement( e, "talteza:LoyaltyInformationList" ) );
        }
        // ProcessingDisposition, CardType and Cardholder are attributes even though they are read
        // after the child elements. Their place in this sequence has no effect on the result.
        if ( hasAttribute( e, "ProcessingDisposition" ) ) {
            processingDisposition = getAttribute( e, "ProcessingDisposition" );
        }
        if ( hasAttribute( e, "CardType" ) ) {
            cardType = getAttribute( e, "CardType" ).isEmpty() ? 0 : Long.parseLong( getAttribute( e, "CardType" ) );
        }
        if ( hasAttribute( e, "Cardholder" ) ) {
            cardholder = getAttribute( e, "Cardholder" );
        }
        if ( hasChildElement( e, "talteza:Language" ) ) {
            // Language comes from a child element's text rather than an attribute, and toXml
            // writes it back with setChildText.
            language = getChildElement( e, "talteza:Language" ).getText();
        }
        // The element name here and the one in toXml are the same literal. Changing only one of
        // them would make parsed lists come back under a different element name.
        if ( hasChildElement( e, "talteza:CertificatonDataList" ) ) {
            certificationDataList = new CertificationDataList( getChildElement( e, "talteza:CertificatonDataList" ) );
        }
    }

    public Long getTerminalCountryCode() {
        return terminalCountryCode;
    }

    public String getUid() {
        return uid;
    }

    /**
     * Mirrors the constructor step for step. Each non-null field becomes the attribute or child it
     * came from again: numbers through toString, bytes through bytesToHex, and the expiry through
     * format.
     */
    @ Override
    public XmlElement toXml() {
        XmlElement e = new XmlElement( "talteza:CardData" );
        if ( posEntryMode != null ) {
            setAttribute( e, "PosEntryMode", posEntryMode.toString() );
        }
        if ( aid != null ) {
            setAttribute( e, "Aid", aid );
        }
        if ( acc != null ) {
            setAttribute( e, "Acc", acc );
        }
        if ( cardNumber != null ) {
            setAttribute( e, "CardNumber", cardNumber );
        }
        if ( cardNumberPrintable != null ) {
            setAttribute( e, "CardNumberPrintable", cardNumberPrintable );
        }
        if ( cardNumberPrintableCardholder != null ) {
            setAttribute( e, "CardNumberPrintableCardholder", cardNumberPrintableCardholder );
        }
        if ( cardNumberEnc != null ) {
            setAttribute( e, "CardNumberEnc", HexUtil.bytesToHex( cardNumberEnc ) );
        }
        if ( cardNumberEncKeyIndex != null ) {
            setAttribute( e, "CardNumberEncKeyIndex", cardNumberEncKeyIndex.toString() );
        }
        if ( cardExpiryDate != null ) {
            setAttribute( e, "CardExpiryDate", cardExpiryDate.format( "MMyy" ) );
        }
        if ( brandName != null ) {
            setAttribute( e, "BrandName", brandName );
        }
        if ( tenderName != null ) {
            setAttribute( e, "TenderName", tenderName );
        }
        if ( cardRef != null ) {
            setAttribute( e, "CardRef", cardRef );
        }
        if ( cardCountryCode != null ) {
            setAttribute( e, "CardCountryCode", cardCountryCode.toString() );
        }
        if ( terminalCountryCode != null ) {
            setAttribute( e, "TerminalCountryCode", terminalCountryCode.toString() );
        }
        if ( uid != null ) {
            setAttribute( e, "Uid", uid );
        }
        // Each track becomes its own talteza:CardTrackData child, in list order. The cast is
        // unchecked because the field is a raw List.
        for ( CardTrackData i : (List<CardTrackData>) cardTrackData ) {
            addChildModel( e, "talteza:CardTrackData", i );
        }
        if ( loyaltyInformationList != null ) {
            addChildModel( e, "talteza:LoyaltyInformationList", loyaltyInformationList );
        }
        if ( processingDisposition != null ) {
            setAttribute( e, "ProcessingDisposition", processingDisposition );
        }
        if ( cardType != null ) {
            setAttribute( e, "CardType", cardType.toString() );
        }
        if ( cardholder != null ) {
            setAttribute( e, "Cardholder", cardholder );
        }
        if ( language != null ) {
            setChildText( e, "talteza:Language", language );
        }
        if ( certificationDataList != null ) {
            addChildModel( e, "talteza:CertificatonDataList", certificationDataList );
        }
        return e;
    }

    public String getAcc() {
        return acc;
    }

    public String getAid() {
        return aid;
    }

    public String getBrandName() {
        return brandName;
    }

    public Long getCardCountryCode() {
        return cardCountryCode;
    }

    public TerminalInfo getCardExpiryDate() {
        return cardExpiryDate;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    /**
     * Returns the internal array, so writing into it changes what toXml later encodes.
     */
    public byte[] getCardNumberEnc() {
        return cardNumberEnc;
    }

    public Long getCardNumberEncKeyIndex() {
        return cardNumberEncKeyIndex;
    }

    public String getCardNumberPrintable() {
        return cardNumberPrintable;
    }

    public String getCardNumberPrintableCardholder() {
        return cardNumberPrintableCardholder;
    }

    public String getCardRef() {
        return cardRef;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Returns the live internal list, so adding or removing entries changes which CardTrackData
     * children toXml writes.
     */
    public List<CardTrackData> getCardTrackDataList() {
        return cardTrackData;
    }

    public LoyaltyInformationList getLoyaltyInformationList() {
        return loyaltyInformationList;
    }

    public Integer getPosEntryMode() {
        return posEntryMode;
    }

    public String getProcessingDisposition() {
        return processingDisposition;
    }

    public String getTenderName() {
        return tenderName;
    }
}
