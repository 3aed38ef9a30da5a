/*
 * Immutable description of a transaction request: its kind, several amounts, card and transaction
 * information, print data, additional info and a loyalty basket. Since every field is final, a
 * changed copy has to be built through the constructor, as AbstractPrintHandler does when it
 * replaces the print data.
 */
package app.config;

import app.model.TransactionKind;

import java.util.HashMap;
import java.util.Map;

public class TransactionRequest2 {
	
	private final TransactionKind transactionType;

	private final Money amount;
	
	private final Money amountOther;
	
	private final Money amountDue;

	private final RatedMoney amountDcc; // DCC amount 
	
	private final Money amountSaldo;
	
	private final TransactionInformation transactionInformation;

	private final String dccDisclaimer;

	private final CardData cardData;

	private final Receipt printData;
	
	private final Money amountTip; 
	
	private final Money amountLoyaltyCashback; 
	
	private final Map additionalInfo;
	
	private final LoyaltyResult basket;
	
	public TransactionRequest2(TransactionKind transactionType, Money amount, Money amountOther, Money amountDue, RatedMoney amountDcc, Money amountSaldo, TransactionInformation transactionInformation, String dccDisclaimer,
			CardData cardData, Receipt printData, Money amountTip, Map additionalInfo, LoyaltyResult basket, Money amountLoyaltyCashback) {
		super();
		this.transactionType = transactionType;
		this.amount = amount;
		this.amountOther = amountOther;
		this.amountDue = amountDue;
		this.amountDcc = amountDcc;
		this.amountSaldo = amountSaldo;
		this.transactionInformation = transactionInformation; 
		this.dccDisclaimer = dccDisclaimer;
		this.cardData = cardData;
		// Stored as given; the receipt is neither copied nor filtered here.
		this.printData = printData;
		this.amountTip = amountTip; 
		this.amountLoyaltyCashback = amountLoyaltyCashback;
		
		// The map is copied, and null becomes an empty map, so later changes by the caller have no
		// effect and getAdditionalInfo never returns null.
		if (additionalInfo != null) {
			this.additionalInfo = new HashMap(additionalInfo);
		} else {
			this.additionalInfo = new HashMap();
		}
		
		if (basket != null) {
			// The basket is stored as a new LoyaltyResult built from the argument, while a null
			// basket stays null.
			this.basket = new LoyaltyResult( basket );
		} else {
			this.basket = null;
		}
	}

	public Map getAdditionalInfo() {
		// Returns a fresh copy on each call, so changes made by the caller never reach the stored
		// map.
		return new HashMap( additionalInfo );
	}

	public Money getAmount() {
		return amount;
	}

	public RatedMoney getAmountDcc() {
		return amountDcc;
	}

	public Money getAmountDue() {
		return amountDue;
	}

	public Money getAmountOther() {
		return amountOther;
	}

	public Money getAmountSaldo() {
		return amountSaldo;
	}

	public Money getAmountTip() {
		return amountTip;
	}

	public LoyaltyResult getBasket() {
		// Returns the stored instance itself, not another new one.
		return basket;
	}

	public CardData getCardData() {
		return cardData;
	}

	public String getDccDisclaimer() {
		return dccDisclaimer;
	}
	
	public Money getAmountLoyaltyCashback() {
		return amountLoyaltyCashback;
	}
	
	public Receipt getPrintData() {
		return printData;
	}

	public TransactionInformation getTransactionInformation() {
		return transactionInformation;
	}

	public TransactionKind getTransactionType() {
		return transactionType;
	}
	
	public String toString() {
		return getClass().getCanonicalName() + "(transactionType=" + transactionType + " amount=" + amount + " amountOther=" + amountOther + " amountDue=" + amountDue + " amountDcc=" + amountDcc +
				" amountSaldo=" + amountSaldo + " transactionInformation=" + transactionInformation
				+ " dccDisclaimer=" + this.dccDisclaimer + " cardData=" + cardData + " printData=" + printData
				+ " amountTip=" + amountTip + " additionalInfo=" + additionalInfo + " basket=" + basket + " amountLoyaltyCashback=" + amountLoyaltyCashback + ")";
	}
	
}
