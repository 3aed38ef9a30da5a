/*
 * Decodes an int bitmask of payment transaction types into an EnumSet. Twenty-three
 * PaymentTransactionType values each own one power-of-two bit, from 1 (2^0) to 4194304 (2^22). The
 * two static maps mirror each other; toMessageTypes reads only messageTypeByFlag, while
 * flagByMessageType holds the same pairs in the type-to-bit direction.
 */
package app.codes;

import app.model.PaymentTransactionType;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Converts between transaction type bit flags and PaymentTransactionType
 * values.
 */
public abstract class MessageTypeFlags {

	/**
	 * Maps each transaction type to its single bit. Each value must stay a distinct power of two,
	 * or a decoded set would pick up extra members from one shared bit.
	 */
	private static final Map flagByMessageType = new HashMap();
	/**
	 * The inverse of flagByMessageType, keyed by the boxed bit value. The two maps must be changed
	 * together so that a type and its bit always map to each other.
	 */
	private static final Map messageTypeByFlag = new HashMap();

	static {
		// Each bit doubles the one before it, from 2^0 here to 2^22 for PURCHASE_MAIL_ORDERED. Bit
		// 23 and above carry no type here.
		flagByMessageType.put(PaymentTransactionType.PURCHASE, 1);
		flagByMessageType.put(PaymentTransactionType.CREDIT, 2);
		flagByMessageType.put(PaymentTransactionType.REVERSAL, 4);
		flagByMessageType.put(PaymentTransactionType.PRE_AUTHORIZATION, 8);
		flagByMessageType.put(PaymentTransactionType.CASH_ADVANCE, 16);
		flagByMessageType.put(PaymentTransactionType.COMMIT, 32);
		flagByMessageType.put(PaymentTransactionType.ROLLBACK, 64);
		flagByMessageType.put(PaymentTransactionType.GIRO, 128);
		flagByMessageType.put(PaymentTransactionType.COMBINED, 256);
		flagByMessageType.put(PaymentTransactionType.AUTHORIZE_CREDIT, 512);
		flagByMessageType.put(PaymentTransactionType.AUTHORIZE_DEPOSIT, 1024);
		flagByMessageType.put(PaymentTransactionType.FINALIZE_PURCHASE, 2048);
		flagByMessageType.put(PaymentTransactionType.PROCEED, 4096);
		flagByMessageType.put(PaymentTransactionType.PURCHASE_FORCED_ACCEPTANCE, 8192);
		flagByMessageType.put(PaymentTransactionType.PURCHASE_WITH_CASHBACK, 16384);
		flagByMessageType.put(PaymentTransactionType.PURCHASE_PHONE_AUTHORIZED, 32768);
		flagByMessageType.put(PaymentTransactionType.LOAD_VOUCHER, 65536);
		flagByMessageType.put(PaymentTransactionType.COLLECT_POINTS, 131072);
		flagByMessageType.put(PaymentTransactionType.PURCHASE_RESERVATION, 262144);
		flagByMessageType.put(PaymentTransactionType.PURCHASE_RESERVATION_PHONE_AUTHORIZED, 524288);
		flagByMessageType.put(PaymentTransactionType.AMT_ADJUSTMENT, 1048576);
		flagByMessageType.put(PaymentTransactionType.PURCHASE_PHONE_ORDERED, 2097152);
		flagByMessageType.put(PaymentTransactionType.PURCHASE_MAIL_ORDERED, 4194304);

		messageTypeByFlag.put(1, PaymentTransactionType.PURCHASE);
		messageTypeByFlag.put(2, PaymentTransactionType.CREDIT);
		messageTypeByFlag.put(4, PaymentTransactionType.REVERSAL);
		messageTypeByFlag.put(8, PaymentTransactionType.PRE_AUTHORIZATION);
		messageTypeByFlag.put(16, PaymentTransactionType.CASH_ADVANCE);
		messageTypeByFlag.put(32, PaymentTransactionType.COMMIT);
		messageTypeByFlag.put(64, PaymentTransactionType.ROLLBACK);
		messageTypeByFlag.put(128, PaymentTransactionType.GIRO);
		messageTypeByFlag.put(256, PaymentTransactionType.COMBINED);
		messageTypeByFlag.put(512, PaymentTransactionType.AUTHORIZE_CREDIT);
		messageTypeByFlag.put(1024, PaymentTransactionType.AUTHORIZE_DEPOSIT);
		messageTypeByFlag.put(2048, PaymentTransactionType.FINALIZE_PURCHASE);
		messageTypeByFlag.put(4096, PaymentTransactionType.PROCEED);
		messageTypeByFlag.put(8192, PaymentTransactionType.PURCHASE_FORCED_ACCEPTANCE);
		messageTypeByFlag.put(16384, PaymentTransactionType.PURCHASE_WITH_CASHBACK);
		messageTypeByFlag.put(32768, PaymentTransactionType.PURCHASE_PHONE_AUTHORIZED);
		messageTypeByFlag.put(65536, PaymentTransactionType.LOAD_VOUCHER);
		messageTypeByFlag.put(131072, PaymentTransactionType.COLLECT_POINTS);
		messageTypeByFlag.put(262144, PaymentTransactionType.PURCHASE_RESERVATION);
		messageTypeByFlag.put(524288, PaymentTransactionType.PURCHASE_RESERVATION_PHONE_AUTHORIZED);
		messageTypeByFlag.put(1048576, PaymentTransactionType.AMT_ADJUSTMENT);
		messageTypeByFlag.put(2097152, PaymentTransactionType.PURCHASE_PHONE_ORDERED);
		messageTypeByFlag.put(4194304, PaymentTransactionType.PURCHASE_MAIL_ORDERED);
	}

	/**
	 * Each known bit is tested with AND against the mask: 37 (1 | 4 | 32) yields {PURCHASE,
	 * REVERSAL, COMMIT}. Bits with no entry, such as 8388608, are skipped. So 0 gives an empty set
	 * and -1 gives all twenty-three types. Entries arrive in HashMap order, but the EnumSet keeps
	 * its members in enum declaration order.
	 */
	public static EnumSet toMessageTypes(int bitmask) {
		EnumSet<PaymentTransactionType> result = EnumSet.noneOf(PaymentTransactionType.class);
		Iterator flags = messageTypeByFlag.entrySet().iterator();
		while (flags.hasNext()) {
			Map.Entry flag = (Map.Entry) flags.next();
			if ((((Integer) flag.getKey()).intValue() & bitmask) != 0) {
				result.add((PaymentTransactionType) flag.getValue());
			}
		}
		// A new set is built on each call, so a caller can change the result without affecting
		// later calls.
		return result;
	}

}
