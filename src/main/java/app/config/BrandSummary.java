/*
 * Immutable per-brand record of a name, protocol, acquirer id, three counts and a totals list,
 * read back only through toString.
 */
package app.config;

import app.model.ProtocolVariant;

import java.util.Collections;
import java.util.List;

/**
 *  Summary for a single brand
 *
 */
public class BrandSummary {

	private final String brandName;
	private final ProtocolVariant paymentProtocol;
	private final int acqId;
	private final int count;
	private final int countDcc;
	private final int countForeign;
	private final List totals;

	public BrandSummary(String brandName, ProtocolVariant paymentProtocol, int acqId, int count, int countDcc,
			int countForeign, List totals) {
		super();
		this.brandName = brandName;
		this.paymentProtocol = paymentProtocol;
		this.acqId = acqId;
		this.count = count;
		this.countDcc = countDcc;
		this.countForeign = countForeign;
		// Wraps rather than copies the list, so later changes by the caller still show through the
		// read-only view; a null list throws NullPointerException here.
		this.totals = Collections.unmodifiableList(totals);
	}

	public String toString() {
		return getClass().getCanonicalName() + "(brandName='" + brandName + "' paymentProtocol=" + paymentProtocol
				+ " acqId=" + acqId + " count=" + count + " countDcc=" + countDcc + " countForeign=" + countForeign
				+ " totals=" + totals + ")";
	}
}
