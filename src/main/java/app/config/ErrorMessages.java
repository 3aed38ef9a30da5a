package app.config;

import app.model.ErrorCode;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides text messages for the errors given by 'ErrorCode'. The texts are
 * loaded from the file 'errorMessages.csv'.
 *
 */
public abstract class ErrorMessages {

	// msgID -> (langKey -> errorMessage)
    private static Map/* [ErrorCode, Map[String, String]] */ messageCache;

	// If 's' is enclosed in "" strip these characters.
	private static String unquote(String s) {
		
		// Strings shorter than two characters come back as is, so a lone quote stays a quote.
		if (s.length() < 2)
			return s;
		
		// Only the first character is checked, and the last one is dropped regardless. For
		// example, "say \"hi\"" in quotes becomes say "hi".
		if (s.charAt(0) != '"')
			return s;
		else
			return s.substring(1, s.length() - 1).replace("\\\"", "\"");
	}
	
	/**
	 * Loads on first call. An unknown code returns "ErrorCode " plus its name. An unknown language
	 * returns the "default" entry, which is null when the CSV had no row for that code.
	 */
	public static String getErrorMessage(ErrorCode errorCode, String key)  {

		if ( messageCache == null )
			loadErrorMessages();
		
        if (!messageCache.containsKey(errorCode))
            return "ErrorCode " + errorCode;

        Map errorMessages = (Map) messageCache.get(errorCode);

        if (!errorMessages.containsKey(key))
        	return (String) errorMessages.get("default");
            
        return (String) errorMessages.get(key);
    }

	public static String getErrorMessageFor(ErrorCode errorCode, Terminal terminal) {
		
		// Without a status, the lookup normally falls back to the default text.
		if ( terminal.getStatus() == null )
			return getErrorMessage( errorCode, "" );
		else
			return getErrorMessage(errorCode, terminal.getStatus().getMessage() );
	}

	/**
	 *   Parse CSV file: the first line holds the language keys, every further
	 *   line a message ID, a comment and one text per language.
	 */
	private static void loadErrorMessages() {
	    // The cache is assigned before reading. If reading fails, lookups see whatever was loaded,
	    // and the file is not read again.
	    messageCache = new HashMap/* [ErrorCode, Map[String, String]] */ ( ); 
		InputStream cs = ErrorMessages.class.getResourceAsStream("/resources/errorMessages.csv");
		
        // pattern for parsing CSV line
        Pattern p = Pattern.compile( "\"(\\\\\"|[^\"])*\"|[^,]+" );
	    
		BufferedReader br = new BufferedReader(new InputStreamReader(cs));

		// this defines which column is read
        List/* [String] */ langIds = null;

        // Mapping error ID in CSV (camelCase) to 'ErrorCode'
        Map msgIdMapping = new HashMap();
        // Every code gets an empty map first, so codes missing from the CSV still find a map.
        // Names become camelCase, so CARD_READ_ERROR maps to cardReadError.
        for (ErrorCode e : ErrorCode.values()) {
            messageCache.put(e, new HashMap());

			StringBuilder msgId = new StringBuilder();
			String[] frags = e.name().split("_");
			for (int i = 0, leng = frags.length; i < leng; i++) {
			    if (i == 0) {
					msgId.append(frags[0].toLowerCase());
				} else {
				    msgId.append(frags[i].substring(0, 1).toUpperCase());
					msgId.append(frags[i].substring(1).toLowerCase());
				}
			}
			msgIdMapping.put(msgId.toString(), e);
	    }

        try {
            String line = br.readLine();
            while (line != null) {
                if (line.isEmpty())
				{
					line = br.readLine();
					continue;
                }
                // Each find() yields a quoted field, which may contain commas and \", or a run of
                // non-comma characters. An empty field yields no match, so later columns shift
                // left.
                Matcher m = p.matcher(line);
                
                // The first non-empty line is the header. Its first two columns are skipped, and
                // the rest become language keys in column order.
                if (langIds == null) {
                    langIds = new ArrayList();
                    
                    //msgId
                    m.find();
                    //comment
                    m.find();
                    
                    while (m.find())
                        langIds.add( unquote(m.group() ) );
                        
                } else {
                    // first 'find()' gives msgId
                    m.find();
                    String msgId = unquote( m.group() );
                    // then comment
                    m.find();
                    // An ID with no matching ErrorCode gives a null map and the exception below.
                    // The catch then ends loading, so the rows after it are never read.
                    Map errorMessages = (Map) messageCache.get(
                        msgIdMapping.get( msgId ) );
                    if (errorMessages == null) {
                        throw new IllegalArgumentException(
                            "errorMessages.csv contains invalid ID '" +
                            msgId + "'" );
                    }
                    // the first language column also serves as default
                    boolean first = true;
                    for (Iterator iter = langIds.iterator(); iter.hasNext();) {
                        String langId = (String) iter.next();
                        // Each row needs one field per header language. A short row makes group()
                        // throw, which ends loading at that row.
                        m.find();
                        if (first) {
                            errorMessages.put( "default", unquote( m.group() ) );
                            first = false;
                        }
                        errorMessages.put(langId, unquote( m.group() ) );
                    }
                }
                line = br.readLine();
            }
        } catch ( Exception e ) {
        	// Errors are printed and swallowed, and callers keep using the partial cache.
        	e.printStackTrace();
        } finally {
            try {
                br.close();    
            } catch (Exception e) {
                // nop
					}
				}
	}
}
