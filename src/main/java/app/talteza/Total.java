/*
 * Models a talteza:Total: a currency, an exponent, a count, several amount sums and repeated
 * TrxDetail children. Each attribute is parsed only if present; empty text is stored as 0 and
 * other text goes through Long.parseLong. toXml writes back only the non-null attributes.
 * TrxDetail children collect in document order into a final list, which is empty rather than null
 * when there are none.
 */
package app.talteza;

import app.xml.XmlElement;
import app.xml.XmlModel;
import java.util.ArrayList;
import java.util.List;

public class Total extends XmlModel {

    private String currency = null;
    private Long exponent = null;
    private Long count = null;
    private Long amountSum = null;
    /**
     * Raw List of TrxDetail objects. The unchecked cast in toXml and the typed getter both rely on
     * only TrxDetail entries being added.
     */
    private final List trxDetails = new ArrayList();
    private Long amountSumOther = null;
    private Long amountSumTip = null;

    public Total( XmlElement e ) {
        if ( hasAttribute( e, "Currency" ) ) {
            currency = getAttribute( e, "Currency" );
        }
        if ( hasAttribute( e, "Exponent" ) ) {
            exponent = getAttribute( e, "Exponent" ).isEmpty() ? 0 : Long.parseLong( getAttribute( e, "Exponent" ) );
        }
        if ( hasAttribute( e, "Count" ) ) {
            count = getAttribute( e, "Count" ).isEmpty() ? 0 : Long.parseLong( getAttribute( e, "Count" ) );
        }
        if ( hasAttribute( e, "AmountSum" ) ) {
            // Sums and counts are stored as given, with no check against the TrxDetail children.
            // For example, AmountSum="" yields 0 whatever details follow.
            amountSum = getAttribute( e, "AmountSum" ).isEmpty() ? 0 : Long.parseLong( getAttribute( e, "AmountSum" ) );
        }
        for ( XmlElement i : getChildElements( e, "talteza:TrxDetail" ) ) {
            trxDetails.add( new TrxDetail( i ) );
        }
        // AmountSumOther and AmountSumTip are attributes, so reading them after the child loop has
        // no effect on the result.
        if ( hasAttribute( e, "AmountSumOther" ) ) {
            amountSumOther = getAttribute( e, "AmountSumOther" ).isEmpty() ? 0 : Long.parseLong( getAttribute( e, "AmountSumOther" ) );
        }
        if ( hasAttribute( e, "AmountSumTip" ) ) {
            amountSumTip = getAttribute( e, "AmountSumTip" ).isEmpty() ? 0 : Long.parseLong( getAttribute( e, "AmountSumTip" ) );
        }
    }

    @ Override
    public XmlElement toXml() {
        XmlElement e = new XmlElement( "talteza:Total" );
        if ( currency != null ) {
            setAttribute( e, "Currency", currency );
        }
        if ( exponent != null ) {
            setAttribute( e, "Exponent", exponent.toString() );
        }
        if ( count != null ) {
            setAttribute( e, "Count", count.toString() );
        }
        if ( amountSum != null ) {
            setAttribute( e, "AmountSum", amountSum.toString() );
        }
        for ( TrxDetail i : (List<TrxDetail>) trxDetails ) {
            addChildModel( e, "talteza:TrxDetail", i );
        }
        if ( amountSumOther != null ) {
            setAttribute( e, "AmountSumOther", amountSumOther.toString() );
        }
        if ( amountSumTip != null ) {
            setAttribute( e, "AmountSumTip", amountSumTip.toString() );
        }
        return e;
    }

    /**
     * These getters return null, not 0, when the attribute was missing, so callers must check for
     * null before unboxing.
     */
    public Long getAmountSum() {
        return amountSum;
    }

    public Long getAmountSumOther() {
        return amountSumOther;
    }

    public Long getAmountSumTip() {
        return amountSumTip;
    }

    public Long getCount() {
        return count;
    }

    public String getCurrency() {
        return currency;
    }

    public Long getExponent() {
        return exponent;
    }

    public List<TrxDetail> getTrxDetails() {
        return trxDetails;
    }
}
