/*
 * Immutable pairing of a currency and its currency type, exposed only through toString.
 */
package app.config;

import app.model.Currency2;
import app.model.CurrencyType;

public class CurrencyInfo {
	
	private final Currency2 currency;
	private final CurrencyType type;
	
	public CurrencyInfo(Currency2 currency, CurrencyType type) {
		super();
		this.currency = currency;
		this.type = type;		
	}

	public String toString() {
		return getClass().getCanonicalName() + "(currency=" + currency + " type=" + type + ")";
	}
}
