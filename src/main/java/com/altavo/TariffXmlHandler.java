/*
 * Builds a list of tariff records from XML delivered through SAX callbacks. startDocument prepares
 * an empty record and text buffer. startElement treats any element whose name starts with "Cache"
 * as a record boundary; for any other element it begins capturing text. characters gathers that
 * text, and endElement converts the text of the element just closed into the matching field of the
 * current record. At each boundary after the first, commitTarif appends a copy of the record to
 * tarifs and starts a fresh one, while trace keeps a running log of element names and captured
 * text since the latest boundary.
 */
package com.altavo;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The parser calls these methods in document order, and they share state through currentTarif,
 * textBuffer, inText and trace, so a single instance must not serve two parses at the same time.
 */
public class TariffXmlHandler extends DefaultHandler {
    /**
     * Starts true so that the first "Cache" element only opens a record. It is never set back to
     * true here, so a handler reused for a second document commits at that document's first
     * "Cache" element.
     */
    public boolean firstElement = true;
    /**
     * Raw list of tarifdata copies, appended by commitTarif. startDocument does not clear it, so a
     * reused handler keeps adding to the records from earlier parses.
     */
    public ArrayList tarifs = new ArrayList();
    /**
     * The record being filled by endElement. It is created in startDocument and replaced after
     * every commit, so it is null until the parse starts.
     */
    tarifdata currentTarif;
    /**
     * Reset to the element name at each "Cache" element, then extended with each other element's
     * name and captured text. For example, "<Cache1><logourl>a</logourl>" leaves trace as
     * "Cache1logourla ".
     */
    public String trace = "";

    /**
     * Holds the text of the element currently open. It stays null until startDocument runs, and
     * each non-"Cache" startElement replaces it, so text from an earlier element never leaks into
     * the next one.
     */
    private StringBuffer textBuffer = null;
    /**
     * True only between the start of a non-"Cache" element and the next end tag. characters and
     * endElement use it to ignore text and end tags that arrive outside that window.
     */
    private boolean inText = false;

    public TariffXmlHandler() {
    }
    /**
     * Stores a copy of currentTarif in tarifs and then starts a new empty record. Within this
     * handler it runs when each "Cache" element after the first starts, so values read after the
     * last "Cache" element stay in currentTarif and reach tarifs only through another call.
     */
    public void commitTarif(){
        tarifdata localCopyOfTarif;
        try{
            // The taxis and vectices lists are cloned into new ArrayList objects before the record
            // is copied. These fresh lists are then placed on the copy, so it does not hold the
            // same list objects as the record it was taken from.
            ArrayList localtaxi = (ArrayList)currentTarif.taxis.clone();
            ArrayList localvectices = (ArrayList)currentTarif.vectices.clone();
            // The record is cloned first, and the separately cloned lists are assigned to the copy
            // afterwards. The two steps must keep this order so the list assignments land on the
            // copy.
            localCopyOfTarif = (tarifdata) currentTarif.clone();
            localCopyOfTarif.taxis = localtaxi;
            localCopyOfTarif.vectices = localvectices;
        }
        catch(java.lang.CloneNotSupportedException e){
            localCopyOfTarif = null;
        }
        // Each stored copy has rating set to -1 whatever the XML contained, because no element
        // name maps to rating.
        localCopyOfTarif.rating = -1;
        tarifs.add(localCopyOfTarif);
        // Replacing the record instead of clearing it leaves the stored copy untouched when later
        // elements are written into the new one.
        currentTarif = new tarifdata();

    }
    /**
     * SAX may split one element's text across several calls, so the pieces are appended rather
     * than assigned. Text that arrives while inText is false is dropped, such as whitespace
     * between tags.
     */
    @Override
    public void characters(char[] ch, int start, int length) {
        if (inText) {
            textBuffer = textBuffer.append(ch, start, length);
        }
    }

    /**
     * Maps the closed element's name to one field of currentTarif and parses the text into that
     * field's type. Only leaf text is captured: a child's end tag clears inText, so its parent's
     * end tag returns early. Any text the parent held before the child started was already
     * discarded when the child replaced the buffer.
     */
    @Override
    public void endElement(String uri, String localName, String qName) {
        // The end tags of "Cache" elements reach this check, because their start cleared inText.
        // The same holds for parents whose child element already closed.
        if (inText == false) {
            return;
        }
        // Cleared before dispatching, so a later end tag with no new start in between cannot store
        // the same text twice.
        inText = false;
        // The captured text is logged even when the element name matches no branch below. Such an
        // element is otherwise ignored, and its buffer is left for the next startElement to
        // replace.
        trace = trace  + textBuffer.toString() + " "; 
        // Names are compared as exact, case-sensitive qualified names. An element with a namespace
        // prefix therefore matches none of the exact branches.
        if(qName.equals("logourl")){
            currentTarif.logourl = textBuffer.toString();
            textBuffer = new StringBuffer();            
        }
        else if(qName.equals("companyname")){
            currentTarif.companyname = textBuffer.toString();
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("urlgo")){
            currentTarif.urlgo = textBuffer.toString();
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("urleot")){
            currentTarif.urleot = textBuffer.toString();
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("screenshot")){
            currentTarif.screenshot = textBuffer.toString();
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("emailaddress")){
            currentTarif.emailaddress = textBuffer.toString();
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("tipping")){
            currentTarif.tipping = textBuffer.toString();
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("loginmandatory")){
            currentTarif.loginmandatory = textBuffer.toString();
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("payment")){
            currentTarif.payment = textBuffer.toString();
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("taxicompanytel")){
            currentTarif.taxicompanytel = textBuffer.toString();
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("confirmFare")){
            // Boolean.parseBoolean yields true only for "true" in any letter case. Empty text, "1"
            // or "yes" all give false, and it never throws.
            currentTarif.confirmFare = Boolean.parseBoolean(textBuffer.toString());
            textBuffer = new StringBuffer();                        
        }
        else if(qName.startsWith("taxi")){
            currentTarif.taxis.add(textBuffer.toString());
            textBuffer = new StringBuffer();                        
        }
        else if(qName.startsWith("extras")){
            currentTarif.extras.add(textBuffer.toString());
            textBuffer = new StringBuffer();                        
        }
        else if(qName.startsWith("vectice")){
            currentTarif.vectices.add(Double.parseDouble(textBuffer.toString()));
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("rome")){
            // Integer.parseInt rejects surrounding whitespace, empty text and decimals with
            // NumberFormatException, and the exception leaves endElement uncaught. For example,
            // "<rome> 3</rome>" or "<rome>3.0</rome>" stops the parse, while "<rome>3</rome>"
            // stores 3.
            currentTarif.rome = Integer.parseInt(textBuffer.toString());
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("timehex")){
            currentTarif.timehex = textBuffer.toString();
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("owntarifsbin")){
            currentTarif.owntarifsbin = textBuffer.toString();
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_bigcar_surch")){
            currentTarif.area_bigcar_surch = textBuffer.toString();
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("digits")){
            currentTarif.digits = Integer.parseInt(textBuffer.toString());
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("rounddown")){
            currentTarif.rounddown = Boolean.parseBoolean(textBuffer.toString());
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("roundup")){
            currentTarif.roundup = Boolean.parseBoolean(textBuffer.toString());
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("roundamount")){
            // Double.parseDouble trims leading and trailing whitespace, so " 0.5 " stores 0.5.
            // Empty text still throws NumberFormatException.
            currentTarif.roundamount = Double.parseDouble(textBuffer.toString());
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_ccy")){
            currentTarif.area_ccy = textBuffer.toString();
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("increment")){
            currentTarif.increment = Double.parseDouble(textBuffer.toString());
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_centerpoint1")){
            currentTarif.area_centerpoint1 = Double.parseDouble(textBuffer.toString());
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_centerpoint2")){
            currentTarif.area_centerpoint2 = Double.parseDouble(textBuffer.toString());
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_complaint")){
            currentTarif.area_complaint = textBuffer.toString();
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_country")){
            currentTarif.area_country = textBuffer.toString();
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_desc")){
            currentTarif.area_desc = textBuffer.toString();
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_feephone_amount")){
            currentTarif.area_feephone_amount = Double.parseDouble(textBuffer.toString());
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_feephone_type")){
            currentTarif.area_feephone_type = textBuffer.toString();
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_feeWWW_amount")){
            currentTarif.area_feeWWW_amount = Double.parseDouble(textBuffer.toString());
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_feeWWW_type")){
            currentTarif.area_feeWWW_type = textBuffer.toString();
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_gaz")){
            currentTarif.area_gaz = Double.parseDouble(textBuffer.toString());
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_lcd")){
            currentTarif.area_lcd = textBuffer.toString();
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_level")){
            // Parsed as an int, so "2" is accepted but "2.0" stops the parse with
            // NumberFormatException.
            currentTarif.area_level = Integer.parseInt(textBuffer.toString());
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_limit1")){
            currentTarif.area_limit1 = Double.parseDouble(textBuffer.toString());
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_limit2")){
            currentTarif.area_limit2 = Double.parseDouble(textBuffer.toString());
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_limit3")){
            currentTarif.area_limit3 = Double.parseDouble(textBuffer.toString());
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_limit4")){
            currentTarif.area_limit4 = Double.parseDouble(textBuffer.toString());
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_loaded")){
            currentTarif.area_loaded = textBuffer.toString();
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_lugg_surch")){
            currentTarif.area_lugg_surch = textBuffer.toString();
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_meas_unit")){
            currentTarif.area_meas_unit = textBuffer.toString();
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_mincharge")){
            currentTarif.area_mincharge = Double.parseDouble(textBuffer.toString());
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_maxcharge")){
            currentTarif.area_maxcharge = Double.parseDouble(textBuffer.toString());
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_owner")){
            currentTarif.area_owner = textBuffer.toString();
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_pers_surch")){
            currentTarif.area_pers_surch = textBuffer.toString();
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_pers_surch_start")){
            currentTarif.area_pers_surch_start = Integer.parseInt(textBuffer.toString());
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_price1")){
            currentTarif.area_price1 = Double.parseDouble(textBuffer.toString());
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_price2")){
            currentTarif.area_price2 = Double.parseDouble(textBuffer.toString());
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_price3")){
            currentTarif.area_price3 = Double.parseDouble(textBuffer.toString());
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_price4")){
            currentTarif.area_price4 = Double.parseDouble(textBuffer.toString());
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_price5")){
            currentTarif.area_price5 = Double.parseDouble(textBuffer.toString());
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_private")){
            // Parsed with Integer.parseInt, so a value such as "0" or "1" is stored, while "true"
            // stops the parse.
            currentTarif.area_private = Integer.parseInt(textBuffer.toString());
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_ref")){
            currentTarif.area_ref = Integer.parseInt(textBuffer.toString());
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_seq")){
            currentTarif.area_seq = Integer.parseInt(textBuffer.toString());
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("accrueatend")){
            currentTarif.accrueatend = Boolean.parseBoolean(textBuffer.toString());
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_slow_delay")){
            currentTarif.area_slow_delay = Double.parseDouble(textBuffer.toString());
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_slow_everytime")){
            currentTarif.area_slow_everytime = textBuffer.toString();
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_slow_seconds")){
            currentTarif.area_slow_seconds = Double.parseDouble(textBuffer.toString());
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_slow_speed")){
            currentTarif.area_slow_speed = Integer.parseInt(textBuffer.toString());
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_slow_surch")){
            currentTarif.area_slow_surch = Double.parseDouble(textBuffer.toString());
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_startingcharge")){
            currentTarif.area_startingcharge = Double.parseDouble(textBuffer.toString());
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_startingcharge_includes")){
            currentTarif.area_startingcharge_includes = Double.parseDouble(textBuffer.toString());
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_tarifownerdesc")){
            currentTarif.area_tarifownerdesc = textBuffer.toString();
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_startingcharge_includes_type")){
            // Despite the name, this field is parsed as a double, so the element's text must be
            // numeric or NumberFormatException stops the parse.
            currentTarif.area_startingcharge_includes_type = Double.parseDouble(textBuffer.toString());
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_tarifinfo")){
            currentTarif.area_tarifinfo = textBuffer.toString();
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_appspecialinstructions")){
            currentTarif.area_appspecialinstructions = textBuffer.toString();
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_tarifuserdesc")){
            currentTarif.area_tarifuserdesc = textBuffer.toString();
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_tax_amount")){
            currentTarif.area_tax_amount = Double.parseDouble(textBuffer.toString());
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_tax_type")){
            currentTarif.area_tax_type = textBuffer.toString();
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_tip")){
            currentTarif.area_tip = textBuffer.toString();
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_unit_dist1")){
            currentTarif.area_unit_dist1 = Double.parseDouble(textBuffer.toString());
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_unit_dist2")){
            currentTarif.area_unit_dist2 = Double.parseDouble(textBuffer.toString());
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_unit_dist3")){
            currentTarif.area_unit_dist3 = Double.parseDouble(textBuffer.toString());
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_unit_dist4")){
            currentTarif.area_unit_dist4 = Double.parseDouble(textBuffer.toString());
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_unit_dist5")){
            currentTarif.area_unit_dist5 = Double.parseDouble(textBuffer.toString());
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_unit_limit_type1")){
            currentTarif.area_unit_limit_type1 = textBuffer.toString();
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_unit_limit_type2")){
            currentTarif.area_unit_limit_type2 = textBuffer.toString();
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_unit_limit_type3")){
            currentTarif.area_unit_limit_type3 = textBuffer.toString();
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_unit_limit_type4")){
            currentTarif.area_unit_limit_type4 = textBuffer.toString();
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_unit_time1")){
            currentTarif.area_unit_time1 = Double.parseDouble(textBuffer.toString());
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_unit_time2")){
            currentTarif.area_unit_time2 = Double.parseDouble(textBuffer.toString());
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_unit_time3")){
            currentTarif.area_unit_time3 = Double.parseDouble(textBuffer.toString());
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_unit_time4")){
            currentTarif.area_unit_time4 = Double.parseDouble(textBuffer.toString());
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_unit_time5")){
            currentTarif.area_unit_time5 = Double.parseDouble(textBuffer.toString());
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_validfrom")){
            currentTarif.area_validfrom = textBuffer.toString();
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_validto")){
            currentTarif.area_validto = textBuffer.toString();
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_wait_after")){
            currentTarif.area_wait_after = Double.parseDouble(textBuffer.toString());
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_wait_min")){
            currentTarif.area_wait_min = Double.parseDouble(textBuffer.toString());
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_wait_price")){
            currentTarif.area_wait_price = Double.parseDouble(textBuffer.toString());
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_wait_when_speed_lower")){
            currentTarif.area_wait_when_speed_lower = Double.parseDouble(textBuffer.toString());
            textBuffer = new StringBuffer();                        
        }
        else if(qName.equals("area_WWW")){
            currentTarif.area_WWW = textBuffer.toString();
            textBuffer = new StringBuffer();                        
        }
    }

    /**
     * Resets only the buffer and the current record. firstElement, tarifs and trace keep whatever
     * an earlier parse left in them.
     */
    @Override
    public void startDocument() {
        // Allocate storage for the text in the XML.
        textBuffer = new StringBuffer("");
        // Gives endElement a record to write into before any "Cache" element has started.
        currentTarif = new tarifdata();
    }

    /**
     * Splits elements into record boundaries, whose names start with "Cache", and value elements.
     * A value element opens a fresh buffer and enables text capture until its end tag.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Every "Cache..." element after the first one closes the tariff read so far.
        if(qName.startsWith("Cache")){
            // Restarts the log at each boundary, so trace only describes the record that is
            // currently being read.
            trace = qName;
            // Any text directly inside a "Cache" element is ignored, and its end tag returns early
            // in endElement.
            inText = false;
            // The first boundary has no record before it, so nothing is committed. With three
            // "Cache" elements A, B and C, starting B commits the values read after A, starting C
            // commits those read after B, and the values read after C stay in currentTarif.
            if(firstElement == true){
                firstElement = false;
                return;
            }
            commitTarif();
        }
        else{
            // Element names are joined to trace with no separator; only the captured text that
            // endElement adds is followed by a space.
            trace = trace + qName;
            // A new buffer per element keeps its text separate from the previous element's. It
            // also drops any text a parent collected before this child started.
            textBuffer = new StringBuffer();
            // Capture stays on through any nested elements until the next end tag, which turns it
            // off.
            inText = true;
        }
    }
}
