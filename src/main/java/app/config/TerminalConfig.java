/*
 * Holds terminal settings, starting from field defaults and overriding them from a TimApi.cfg file
 * in the working directory if one exists. The constructor calls loadIniFile, which hands a reader
 * to parseIni; parseIni builds a map from section name to key-value map, and only the global
 * section goes to applyGlobalSettings. That method converts each string and routes it through the
 * public setters, so file values face the same range checks as later calls. A missing or
 * unreadable file leaves the defaults, while an unknown key or value, a non-numeric number or an
 * out-of-range value makes the constructor throw.
 */
package app.config;

import app.model.AddressMode;
import app.model.ProtocolFormat;
import app.model.UseCase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A configuration object for a terminal.
 *
 * This object parses a {@code TimApi.cfg} file, if present in the working directory,
 * for setting a few library defaults.
 *
 * <p>A few superficial sanity checks are applied for the value ranges.</p>
 *
 */
public class TerminalConfig {
    private String logDir = "";
    /**
     * The three log counters default to 7, 30 and 3, and their setters reject negative values, so
     * zero is the smallest accepted count.
     */
    private int logRetainFileCount = 7;
    private int logFileCountPerArchive = 30;
    private int logRetainArchiveCount = 3;
    private String terminalId = "";
    /**
     * Broadcast is the default; the file value OnFixIP switches to ON_FIX_IP, and the IP string
     * and port (default 7784) are stored independently of the mode.
     */
    private AddressMode connectionMode = AddressMode.BROADCAST;
    private String connectionIPString = "";
    private int connectionIPPort = 7784;
    private String broadcastInterface = "";
    /**
     * TALTEZA is both the default and the only value the file can select, through
     * ProtocolType=SIXMLTCP; any other file value throws.
     */
    private ProtocolFormat protocolType = ProtocolFormat.TALTEZA;
    private String integratorId = "0";
    /**
     * Starts as a set holding only RETAIL, and setGuides refuses any set without RETAIL, so RETAIL
     * stays in this set.
     */
    private EnumSet guides = EnumSet.of(UseCase.RETAIL);
    private int manufacturerFlags = 0;
    private boolean alwaysOnline = false;
    private boolean strictValidation = false;
    private boolean fetchBrands = false;
    private boolean skipPrinting = false;
    /**
     * Boxed so it can be null, the state chosen when the AutoCommit file value is none of On, Yes,
     * Off or No; callers of getAutoCommit must handle null.
     */
    private Boolean autoCommit = null;
    private boolean cardReaderEnabled = false;
    private boolean receiptPrinting = false;
    private boolean pinEntryEnabled = false;
    private boolean autoShiftManagement = true;
    private boolean autoShutterManagement = true;
    /**
     * Timeouts default to 60; cardInsertionTimeout accepts 0 while the removal, commit and proceed
     * timeouts must be at least 1.
     */
    private int cardInsertionTimeout = 60;
    private int cardRemovalTimeout = 60;
    private int commitTimeout = 60;
    private boolean dcc = true;
    private boolean partialApproval = false;
    private int proceedTimeout = 60;
    private boolean allowClosedCardInsert = false;
    private boolean tipAllowed = true;
    private boolean fastNtfMode = false;
    /**
     * lateCheckinTimeout defaults to 0 with no range check; requestRepetition defaults to 0 and
     * must not be negative.
     */
    private int lateCheckinTimeout = 0;
    private int requestRepetition = 0;
    private boolean enableKeepAlive = true;
    /**
     * These values stay null unless set; toString prints *** in place of a non-null credentials
     * value.
     */
    private String saferpayTerminalId = null;
    private String saferpayCredentials = null;
    private String saferpayCustomerId = null;
    private String saferpayBaseUrl = "https://www.saferpay.com/api";
    /**
     * Integers parsed from the _EnableHacks_ key; toString lists the set only when it is
     * non-empty.
     */
    private Set hacks = new HashSet();

    /**
     * Create a {@code TerminalConfig} instance.
     *
     * The local {@code TimApi.cfg} configuration file is parsed and the values are applied to the
     * config instance.
     */
    public TerminalConfig(){
        // parse file and set fields
        Map global = (Map)loadIniFile("TimApi.cfg").get("global");
        // Only the global section is applied; no file, or a file without that section, leaves
        // every field at its default. Exceptions from applyGlobalSettings propagate out of the
        // constructor.
        if(global != null)
            applyGlobalSettings(global);
    }

    /**
     * Parse a ini file into a dict representation
     */
    private Map parseIni(InputStreamReader isr){
        // key_RE must match the whole line as a bracketed section name; value_RE splits at the
        // first '=', so "Key = a=b" yields key "Key" and value "a=b" after trimming.
        Pattern key_RE = Pattern.compile("\\s*\\[([^]]*)\\]\\s*");
        Pattern value_RE = Pattern.compile("\\s*([^=]*)=(.*)");
        BufferedReader reader = null;
        Map res = new HashMap();
        try {
            reader = new BufferedReader(isr);
            String line = reader.readLine();
            // Current section name; it is null until the first header, so value lines above any
            // header are dropped.
            String key = null;

            while(line != null){
                // Only an empty line or one with '#' in its first column is skipped; an indented
                // '#' line containing '=' is parsed as a value line with the text before '=' as
                // key.
                if(line.isEmpty() || line.charAt(0) == '#') {
                    line = reader.readLine();
                    continue;
                }

                Matcher k = key_RE.matcher(line);
                // A header switches the target section; a repeated header name adds to the same
                // map because sections are looked up by name.
                if(k.matches()){
                    key = k.group(1).trim();
                }
                else{
                    if(key != null){
                        Matcher v = value_RE.matcher(line);
                        // The section map is created on its first value, so a header with no value
                        // lines never appears in the result; a repeated key keeps its last value.
                        if(v.matches()){
                            Map current = (Map)res.get(key);
                            if (current == null){
                                current = new HashMap();
                                res.put(key, current);
                            }
                            current.put(v.group(1).trim(), v.group(2).trim());
                        }
                    }
                }
                line = reader.readLine();
            }
        }
        catch(Exception e) {
            // Any read error discards everything parsed so far and yields an empty map, which the
            // constructor treats like a missing file.
            e.printStackTrace();
            return new HashMap();
        }
        finally{
            // Closing the BufferedReader also closes the wrapped reader opened by loadIniFile; a
            // failure while closing is ignored.
            if(reader != null){
                try{
                    reader.close();
                }
                catch (Exception e){
                    /* IGNORED */
                }
            }
        }
        return res;
    }

    /**
     * Returns an empty map when the path is absent or a directory; a relative name such as
     * TimApi.cfg resolves against the process working directory.
     */
    private Map loadIniFile(java.lang.String fname){
        File f = new File(fname);
        if(!f.exists() || f.isDirectory()){
            return new HashMap();
        }

        try {
            // FileReader decodes with the platform default charset; if opening fails, the trace is
            // printed and an empty map returned.
            return parseIni(new FileReader(fname));
        }
        catch(Exception e){
            e.printStackTrace();
            return new HashMap();
        }
    }

    /**
     * Entries come in HashMap order, so with several bad entries which error surfaces first is not
     * fixed. Each value arrives as a trimmed string and is converted per key before reaching a
     * setter.
     */
    private void applyGlobalSettings(Map g){
        Iterator keys = g.entrySet().iterator();
        while(keys.hasNext()){
            Map.Entry e = (Map.Entry)keys.next();
            // Keys are case-sensitive and any key not listed reaches the default branch, so a typo
            // such as Logdir makes the constructor throw instead of being ignored.
            switch((String)e.getKey()){
                case "LogDir":
                    setLogDir((String)e.getValue());
                    break;

                case "LogRetainFileCount":
                    // Integer.parseInt throws NumberFormatException for text such as "7 files",
                    // which propagates out of the constructor; the setter then applies its own
                    // range check.
                    setLogRetainFileCount(Integer.parseInt((String)e.getValue()));
                    break;

                case "LogFileCountPerArchive":
                    setLogFileCountPerArchive(Integer.parseInt((String)e.getValue()));
                    break;

                case "LogRetainArchiveCount":
                    setLogRetainArchiveCount(Integer.parseInt((String)e.getValue()));
                    break;

                case "TerminalId":
                    setTerminalId((String)e.getValue());
                    break;

                case "ProtocolType":
                    // SIXMLTCP is the only accepted ProtocolType value and maps to TALTEZA.
                    switch ((String)e.getValue()){
                        case "SIXMLTCP":
                            setProtocolType(ProtocolFormat.TALTEZA);
                            break;

                        default:{
                            throw new IllegalArgumentException("Unknown value '" + e.getValue() + "'");
                        }
                    }
                    break;

                case "ConnectionMode":
                    // Values are matched exactly, so "broadcast" in lower case throws.
                    switch ((String)e.getValue()){
                        case "OnFixIP":
                            setConnectionMode(AddressMode.ON_FIX_IP);
                            break;

                        case "Broadcast":
                            setConnectionMode(AddressMode.BROADCAST);
                            break;

                        default:
                            throw new IllegalArgumentException("Unknown value '" + e.getValue() + "'");
                    }
                    break;

                case "ConnectionIPString":
                    setConnectionIPString((String)e.getValue());
                    break;

                case "ConnectionIPPort":
                    setConnectionIPPort(Integer.parseInt((String)e.getValue()));
                    break;

                case "BroadcastInterface":
                    setBroadcastInterface((String)e.getValue());
                    break;

                case "AutoCommit":
                    // Tri-state: On or Yes gives true, Off or No gives false, anything else,
                    // including an empty value, gives null.
                    if(((String)e.getValue()).equals("On") || ((String)e.getValue()).equals("Yes"))
                        setAutoCommit(true);
                    else if(((String)e.getValue()).equals("Off") || ((String)e.getValue()).equals("No"))
                        setAutoCommit(false);
                    else
                        setAutoCommit(null);
                    break;

                case "AutoShiftManagement":
                    // For plain flags only the exact strings On and Yes mean true; any other
                    // value, such as "on" or "true", sets false without an error.
                    setAutoShiftManagement(((String)e.getValue()).equals("On") || ((String)e.getValue()).equals("Yes"));
                    break;

                case "AutoShutterManagement":
                    setAutoShutterManagement(((String)e.getValue()).equals("On") || ((String)e.getValue()).equals("Yes"));
                    break;

                case "CardInsertionTimeout":
                    setCardInsertionTimeout(Integer.parseInt((String)e.getValue()));
                    break;

                case "CardRemovalTimeout":
                    setCardRemovalTimeout(Integer.parseInt((String)e.getValue()));
                    break;

                case "CommitTimeout":
                    setCommitTimeout(Integer.parseInt((String)e.getValue()));
                    break;

                case "Dcc":
                    setDcc(((String)e.getValue()).equals("On") || ((String)e.getValue()).equals("Yes"));
                    break;

                case "PartialApproval":
                    setPartialApproval(((String)e.getValue()).equals("On") || ((String)e.getValue()).equals("Yes"));
                    break;

                case "ProceedTimeout":
                    setProceedTimeout(Integer.parseInt((String)e.getValue()));
                    break;

                case "AllowClosedCardInsert":
                    setAllowClosedCardInsert(((String)e.getValue()).equals("On") || ((String)e.getValue()).equals("Yes"));
                    break;

                case "TipAllowed":
                    setTipAllowed(((String)e.getValue()).equals("On") || ((String)e.getValue()).equals("Yes"));
                    break;

                case "FetchBrands":
                    setFetchBrands(((String)e.getValue()).equals("On") || ((String)e.getValue()).equals("Yes"));
                    break;

                case "EnableKeepAlive":
                    setEnableKeepAlive(((String)e.getValue()).equals("On") || ((String)e.getValue()).equals("Yes"));
                    break;

                case "FastNtfMode":
                    setFastNtfMode(((String)e.getValue()).equals("On") || ((String)e.getValue()).equals("Yes"));
                    break;

                case "LateCheckinTimeout":
                    setLateCheckinTimeout(Integer.parseInt((String)e.getValue()));
                    break;

                case "RequestRepetition":
                    setRequestRepetition(Integer.parseInt((String)e.getValue()));
                    break;

                case "SaferpayTerminalId":
                    setSaferpayTerminalId((String)e.getValue());
                    break;

                case "SaferpayCredentials":
                    setSaferpayCredentials((String)e.getValue());
                    break;

                case "SaferpayCustomerId":
                    setSaferpayCustomerId((String)e.getValue());
                    break;

                case "SaferpayBaseUrl":
                    setSaferpayBaseUrl((String)e.getValue());
                    break;

                case "_EnableHacks_":
                    // The previous set is replaced, not merged. For "1, 4" the set becomes {1, 4};
                    // a blank or non-numeric item makes parseInt throw.
                    hacks = new HashSet();
                    for(String h: ((String)e.getValue()).split(",")){
                        hacks.add(Integer.parseInt(h.trim()));
                    }
                    break;

                default:
                    throw new IllegalArgumentException("Unknown key '" + e.getKey() + "'");
            }
        }
    }

    /**
     * Package-private getters like this are reachable only from app.config; skipPrinting,
     * alwaysOnline, cardReaderEnabled, pinEntryEnabled, strictValidation and receiptPrinting are
     * assigned nowhere in this class, so they return their false initializers.
     */
    boolean isSkipPrinting() {
        return skipPrinting;
    }

    /**
     * Returns null when no AutoCommit preference was set or the file value was unrecognised.
     */
    public Boolean getAutoCommit() {
        return autoCommit;
    }

    boolean isAlwaysOnline() {
        return alwaysOnline;
    }

    boolean isCardReaderEnabled() {
        return cardReaderEnabled;
    }

    boolean isPinEntryEnabled() {
        return pinEntryEnabled;
    }

    boolean isStrictValidation() {
        return strictValidation;
    }

    boolean isReceiptPrinting() {
        return receiptPrinting;
    }

    public boolean isAutoShiftManagement() {
        return autoShiftManagement;
    }

    public boolean isAutoShutterManagement() {
        return autoShutterManagement;
    }

    public boolean isDcc() {
        return dcc;
    }

    public boolean isEnableKeepAlive() {
        return enableKeepAlive;
    }

    public boolean isFastNtfMode() {
        return fastNtfMode;
    }

    public boolean isFetchBrands() {
        return fetchBrands;
    }

    public boolean isPartialApproval() {
        return partialApproval;
    }

    public boolean isTipAllowed() {
        return tipAllowed;
    }

    public void setAllowClosedCardInsert(boolean allowClosedCardInsert) {
        this.allowClosedCardInsert = allowClosedCardInsert;
    }

    public void setAutoCommit(Boolean autoCommit) {
        this.autoCommit = autoCommit;
    }

    public void setAutoShiftManagement(boolean autoShiftManagement) {
        this.autoShiftManagement = autoShiftManagement;
    }

    public void setAutoShutterManagement(boolean autoShutterManagement) {
        this.autoShutterManagement = autoShutterManagement;
    }

    public void setBroadcastInterface(String broadcastInterface) {
        this.broadcastInterface = broadcastInterface;
    }

    /**
     * Zero is allowed here, unlike the removal, commit and proceed timeouts, which start at 1.
     */
    public void setCardInsertionTimeout(int cardInsertionTimeout) {
        if(cardInsertionTimeout < 0)
            throw new IllegalArgumentException();
        this.cardInsertionTimeout = cardInsertionTimeout;
    }

    /**
     * Values below 1 throw IllegalArgumentException; reached from the file, that makes the
     * constructor fail.
     */
    public void setCardRemovalTimeout(int cardRemovalTimeout) {
        if(cardRemovalTimeout < 1)
            throw new IllegalArgumentException();
        this.cardRemovalTimeout = cardRemovalTimeout;
    }

    public void setCommitTimeout(int commitTimeout) {
        if(commitTimeout < 1)
            throw new IllegalArgumentException();
        this.commitTimeout = commitTimeout;
    }

    /**
     * The port is stored without a range check; 7784 stays unless the file or a caller sets
     * another.
     */
    public void setConnectionIPPort(int connectionIPPort) {
        this.connectionIPPort = connectionIPPort;
    }

    public void setConnectionIPString(String connectionIPString) {
        this.connectionIPString = connectionIPString;
    }

    public String getBroadcastInterface() {
        return broadcastInterface;
    }

    public void setConnectionMode(AddressMode connectionMode) {
        this.connectionMode = connectionMode;
    }

    public int getCardInsertionTimeout() {
        return cardInsertionTimeout;
    }

    public void setDcc(boolean dcc) {
        this.dcc = dcc;
    }

    public int getCardRemovalTimeout() {
        return cardRemovalTimeout;
    }

    public void setEnableKeepAlive(boolean enableKeepAlive) {
        this.enableKeepAlive = enableKeepAlive;
    }

    public int getCommitTimeout() {
        return commitTimeout;
    }

    public void setFastNtfMode(boolean fastNtfMode) {
        this.fastNtfMode = fastNtfMode;
    }

    public int getConnectionIPPort() {
        return connectionIPPort;
    }

    public void setFetchBrands(boolean fetchBrands) {
        this.fetchBrands = fetchBrands;
    }

    public String getConnectionIPString() {
        return connectionIPString;
    }

    /**
     * A null argument throws NullPointerException at contains; the copy keeps later changes to the
     * caller's set from reaching this config.
     */
    public void setGuides(EnumSet guides) {
        if(!guides.contains(UseCase.RETAIL))
            throw new IllegalArgumentException();
        this.guides = EnumSet.copyOf(guides);
    }

    public AddressMode getConnectionMode() {
        return connectionMode;
    }

    public void setIntegratorId(String integratorId) {
        this.integratorId = integratorId;
    }

    /**
     * Returns the live set, not a copy, so package code that changes it changes this config.
     */
    Set getHacks() {
        return hacks;
    }

    /**
     * No range check here, so negative values are accepted.
     */
    public void setLateCheckinTimeout(int lateCheckinTimeout) {
        this.lateCheckinTimeout = lateCheckinTimeout;
    }

    /**
     * Returns a copy, so callers cannot remove RETAIL from the stored set.
     */
    public EnumSet getGuides() {
        return EnumSet.copyOf(guides);
    }

    public void setLogDir(String logDir) {
        this.logDir = logDir;
    }

    public String getIntegratorId() {
        return integratorId;
    }

    public void setLogFileCountPerArchive(int logFileCountPerArchive) {
        if(logFileCountPerArchive < 0)
            throw new IllegalArgumentException();
        this.logFileCountPerArchive = logFileCountPerArchive;
    }

    public int getLateCheckinTimeout() {
        return lateCheckinTimeout;
    }

    public void setLogRetainArchiveCount(int logRetainArchiveCount) {
        if(logRetainArchiveCount < 0)
            throw new IllegalArgumentException();
        this.logRetainArchiveCount = logRetainArchiveCount;
    }

    public String getLogDir() {
        return logDir;
    }

    public void setLogRetainFileCount(int logRetainFileCount) {
        if(logRetainFileCount < 0)
            throw new IllegalArgumentException();
        this.logRetainFileCount = logRetainFileCount;
    }

    public int getLogFileCountPerArchive() {
        return logFileCountPerArchive;
    }

    public void setPartialApproval(boolean partialApproval) {
        this.partialApproval = partialApproval;
    }

    public int getLogRetainArchiveCount() {
        return logRetainArchiveCount;
    }

    public void setProceedTimeout(int proceedTimeout) {
        if(proceedTimeout < 1)
            throw new IllegalArgumentException();
        this.proceedTimeout = proceedTimeout;
    }

    public int getLogRetainFileCount() {
        return logRetainFileCount;
    }

    public void setProtocolType(ProtocolFormat protocolType) {
        this.protocolType = protocolType;
    }

    public int getManufacturerFlags() {
        return manufacturerFlags;
    }

    /**
     * Zero is the smallest accepted repetition count.
     */
    public void setRequestRepetition(int requestRepetition) {
        if(requestRepetition < 0)
            throw new IllegalArgumentException();
        this.requestRepetition = requestRepetition;
    }

    public int getProceedTimeout() {
        return proceedTimeout;
    }

    public void setSaferpayBaseUrl(String saferpayBaseUrl) {
        this.saferpayBaseUrl = saferpayBaseUrl;
    }

    public ProtocolFormat getProtocolType() {
        return protocolType;
    }

    public void setSaferpayCredentials(String saferpayCredentials) {
        this.saferpayCredentials = saferpayCredentials;
    }

    public int getRequestRepetition() {
        return requestRepetition;
    }

    public void setSaferpayCustomerId(String saferpayCustomerId) {
        this.saferpayCustomerId = saferpayCustomerId;
    }

    public String getSaferpayBaseUrl() {
        return saferpayBaseUrl;
    }

    public void setSaferpayTerminalId(String saferpayTerminalId) {
        this.saferpayTerminalId = saferpayTerminalId;
    }

    public String getSaferpayCredentials() {
        return saferpayCredentials;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public String getSaferpayCustomerId() {
        return saferpayCustomerId;
    }

    public void setTipAllowed(boolean tipAllowed) {
        this.tipAllowed = tipAllowed;
    }

    public String getSaferpayTerminalId() {
        return saferpayTerminalId;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public boolean isAllowClosedCardInsert() {
        return allowClosedCardInsert;
    }

    /**
     * Writes every field except the six package-private flags that nothing here assigns, in a
     * fixed order with string values quoted where shown.
     */
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getCanonicalName());
        sb.append("(logdir='");
        sb.append(logDir);
        sb.append('\'');
        sb.append(" logRetainFileCount=");
        sb.append(logRetainFileCount);
        sb.append(" logFileCountPerArchive=");
        sb.append(logFileCountPerArchive);
        sb.append(" logRetainArchiveCount=");
        sb.append(logRetainArchiveCount);
        sb.append(" terminalId='");
        sb.append(terminalId);
        sb.append('\'');
        sb.append(" connectionMode=");
        sb.append(connectionMode);
        sb.append(" connectionIPString='");
        sb.append(connectionIPString);
        sb.append('\'');
        sb.append(" connectionIPPort=");
        sb.append(connectionIPPort);
        sb.append(" broadcastInterface=");
        sb.append(broadcastInterface);
        sb.append(" protocolType=");
        sb.append(protocolType);
        sb.append(" integratorId=");
        sb.append(integratorId);
        sb.append(" guides=");
        sb.append(guides);
        sb.append(" manufacturerFlags=");
        sb.append(manufacturerFlags);
        sb.append(" fetchBrands=");
        sb.append(fetchBrands);
        sb.append(" autoCommit=");
        sb.append(autoCommit);
        sb.append(" autoShiftManagement=");
        sb.append(autoShiftManagement);
        sb.append(" autoShutterManagement=");
        sb.append(autoShutterManagement);
        sb.append(" cardInsertionTimeout=");
        sb.append(cardInsertionTimeout);
        sb.append(" cardRemovalTimeout=");
        sb.append(cardRemovalTimeout);
        sb.append(" commitTimeout=");
        sb.append(commitTimeout);
        sb.append(" dcc=");
        sb.append(dcc);
        sb.append(" partialApproval=");
        sb.append(partialApproval);
        sb.append(" proceedTimeout=");
        sb.append(proceedTimeout);
        sb.append(" allowClosedCardInsert=");
        sb.append(allowClosedCardInsert);
        sb.append(" tipAllowed=");
        sb.append(tipAllowed);
        sb.append(" fastNtfMode=");
        sb.append(fastNtfMode);
        sb.append(" lateCheckinTimeout=");
        sb.append(lateCheckinTimeout);
        sb.append(" requestRepetition=");
        sb.append(requestRepetition);
        sb.append(" enableKeepAlive=");
        sb.append(enableKeepAlive);
        sb.append(" saferpayTerminalId=");
        sb.append(saferpayTerminalId);
        sb.append(" saferpayCredentials=");
        // Prints *** for set credentials and the text null when unset, so the value itself never
        // appears in the output.
        sb.append(saferpayCredentials == null ? "null" : "***");
        sb.append(" saferpayCustomerId=");
        sb.append(saferpayCustomerId);
        sb.append(" saferpayBaseUrl=");
        sb.append(saferpayBaseUrl);
        // The hacks part is omitted entirely when the set is empty.
        if(!hacks.isEmpty()){
            sb.append(" hacks=");
            sb.append(hacks);
        }
        sb.append(")");
        return sb.toString();
    }
}
