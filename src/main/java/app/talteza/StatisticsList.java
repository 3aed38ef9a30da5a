package app.talteza;

import app.xml.XmlElement;
import app.xml.XmlModel;
import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper for talteza:Statistic children, kept in document order. With no children the list is
 * empty, never null.
 */
public class StatisticsList extends XmlModel {

    private final List statistics = new ArrayList();

    public StatisticsList( XmlElement e ) {
        for ( XmlElement i : getChildElements( e, "talteza:Statistic" ) ) {
            statistics.add( new Statistic( i ) );
        }
    }

    @ Override
    public XmlElement toXml() {
        XmlElement e = new XmlElement( "talteza:StatisticsList" );
        for ( Statistic i : (List<Statistic>) statistics ) {
            addChildModel( e, "talteza:Statistic", i );
        }
        return e;
    }

    /**
     * Returns the live raw-typed list of Statistic, so changes to it show up in toXml.
     */
    public List getStatistics() {
        return statistics;
    }
}
