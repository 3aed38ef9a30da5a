package app.config;

import app.model.TransactionKind;

/**
 * Values are stored as given. Nothing checks that count agrees with the sums or that the sums are
 * non-null.
 */
public class TransactionSummary {

	private final boolean dccFlag /// DCC flag
			;
	private final TransactionKind transactionType;
	private final int count /// Number of transactions

			;
	private final Money amountSum;
	private final Money amountSumTip;
	private final Money amountSumOther;
	private final String aid;
	/**
	 * markup and markupExponent are boxed Longs, so either may be null. toString then prints
	 * "null" for it.
	 */
	private final Long markup;
	private final Long markupExponent;

	/**
	 * @param dccFlag           DCC flag
	 * @param transactionType   Transaction type
	 * @param count             Number of transactions
	 * @param amountSum         Aggregated transaction amount
	 * @param amountSumTip      Aggregated tip amount
	 * @param amountSumOther    Aggregated secondary amount
	 * @param aid               AID
	 * @param markup            Markup
	 * @param markupExponent    Markup exponent
	 */
	public TransactionSummary(boolean dccFlag, TransactionKind transactionType, int count, Money amountSum, Money amountSumTip, Money amountSumOther,
			String aid, Long markup, Long markupExponent) {
		super();
		this.dccFlag = dccFlag;
		this.transactionType = transactionType;
		this.count = count;
		this.amountSum = amountSum;
		this.amountSumTip = amountSumTip;
		this.amountSumOther = amountSumOther;
		this.aid = aid;
		this.markup = markup;
		this.markupExponent = markupExponent;
	}

	public String toString() {
		return getClass().getCanonicalName() + "(dccFlag=" + dccFlag + " transactionType=" + transactionType + " count=" + count + " amountSum=" + amountSum + " amountSumTip=" + amountSumTip
				+ " amountSumOther=" + amountSumOther + " aid=" + aid + " markup=" + markup + " markupExponent=" + markupExponent + ")";
	}

}
