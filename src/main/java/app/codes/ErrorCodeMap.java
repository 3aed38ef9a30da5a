/*
 * Translates between ErrorCode constants and the integer codes that identify them, using two hash
 * maps filled once during class initialization. codeByError runs from constant to number, and
 * errorByCode runs from number to constant. fromCode reads only errorByCode and yields null for
 * any integer it does not hold. Numbers fall into blocks that start at multiples of 50 or 100,
 * with gaps between blocks, so codes such as 60 or 150 have no match. Both maps are private and
 * written only inside the static block, so after initialization they are only read.
 */
package app.codes;

import app.model.ErrorCode;
import java.util.HashMap;
import java.util.Map;

/**
 * Declared abstract and holding only static members, so callers use the class name directly and
 * never need an instance. The static initializer runs when the class is first initialized, for
 * example on the first call to fromCode.
 */
public abstract class ErrorCodeMap {

	/**
	 * Forward table from constant to number, created at its declaration so the static block can
	 * fill it straight away. The JVM completes class initialization before any thread can use
	 * these maps, so later reads need no locking.
	 */
	private static final Map<ErrorCode, Integer> codeByError = new HashMap<ErrorCode, Integer>();
	/**
	 * Reverse table from number to constant, and the only one fromCode consults. It is final with
	 * no initializer, so the compiler requires exactly one assignment to it in the static block.
	 */
	private static final Map<Integer, ErrorCode> errorByCode;

	static {

		// Each put pairs one constant with one number. HashMap.put replaces an existing value
		// without error, so a constant entered twice keeps only its last number.
		codeByError.put(ErrorCode.OK, 0);
		// The 50 block runs from 50 to 54, and nothing is entered for 1 to 49 or 55 to 99. So
		// fromCode(53) gives API_FUNCTION_DISALLOWED, while fromCode(55) gives null.
		codeByError.put(ErrorCode.API_CANCEL_ECR, 50);
		codeByError.put(ErrorCode.API_INVALID_ANSWER, 51);
		codeByError.put(ErrorCode.API_DISABLED_FEATURE, 52);
		codeByError.put(ErrorCode.API_FUNCTION_DISALLOWED, 53);
		codeByError.put(ErrorCode.API_PERSISTENCY_PROBLEM, 54);
		// The 100 block runs consecutively from 100 to 107 and mixes API_ constants with
		// ETHERNET_DISCONNECTED and RS232_DISCONNECTED.
		codeByError.put(ErrorCode.API_CONNECT_FAIL_SERVER, 100);
		codeByError.put(ErrorCode.API_CONNECT_FAIL_TERMINAL, 101);
		codeByError.put(ErrorCode.API_CONNECTION_LOST_SERVER, 102);
		codeByError.put(ErrorCode.API_CONNECTION_LOST_TERMINAL, 103);
		codeByError.put(ErrorCode.ETHERNET_DISCONNECTED, 104);
		codeByError.put(ErrorCode.RS232_DISCONNECTED, 105);
		codeByError.put(ErrorCode.API_TIMEOUT_SERVER, 106);
		codeByError.put(ErrorCode.API_TIMEOUT_TERMINAL, 107);
		// The 200 block stops at 203 and the 250 block stops at 252, so 204 through 249 and 253
		// through 299 resolve to null.
		codeByError.put(ErrorCode.SERVER_INVALID_ANSWER, 200);
		codeByError.put(ErrorCode.SERVER_INVALID_REQUEST, 201);
		codeByError.put(ErrorCode.SERVER_DISABLED_FEATURE, 202);
		codeByError.put(ErrorCode.SERVER_PERSISTENCY_PROBLEM, 203);
		codeByError.put(ErrorCode.SERVER_CONNECT_FAIL_TERMINAL, 250);
		codeByError.put(ErrorCode.SERVER_CONNECTION_LOST_TERMINAL, 251);
		codeByError.put(ErrorCode.SERVER_TIMEOUT_TERMINAL, 252);
		// The 300 block runs from 300 to 309 and mixes several prefixes, including the SW_ entries
		// at 307 to 309.
		codeByError.put(ErrorCode.CCR_UNAVAILABLE, 300);
		codeByError.put(ErrorCode.MCR_UNAVAILABLE, 301);
		codeByError.put(ErrorCode.NFC_UNAVAILABLE, 302);
		codeByError.put(ErrorCode.DISPLAY_UNAVAILABLE, 303);
		codeByError.put(ErrorCode.PIN_PAD_UNAVAILABLE, 304);
		codeByError.put(ErrorCode.RS232_UNAVAILABLE, 305);
		codeByError.put(ErrorCode.RS232_NOT_CONFIGURED, 306);
		codeByError.put(ErrorCode.SW_INSTALLATION_FAILED, 307);
		codeByError.put(ErrorCode.SW_VERSION_NOT_SUITABLE, 308);
		codeByError.put(ErrorCode.SW_AUTHENTICATION_FAILED, 309);
		// The 400 block is consecutive from 400 to 416, and CARD_UNEXPECTEDLY_PRESENT_IN_READER
		// takes the last slot.
		codeByError.put(ErrorCode.CARD_READER_ERROR_CCR, 400);
		codeByError.put(ErrorCode.CARD_READER_ERROR_MCR, 401);
		codeByError.put(ErrorCode.CARD_READER_ERROR_NFC, 402);
		codeByError.put(ErrorCode.CARD_ERROR_CCR, 403);
		codeByError.put(ErrorCode.CARD_ERROR_MCR, 404);
		codeByError.put(ErrorCode.CARD_ERROR_NFC, 405);
		codeByError.put(ErrorCode.CARD_READ_ERROR, 406);
		codeByError.put(ErrorCode.CARD_READ_TIMEOUT, 407);
		codeByError.put(ErrorCode.CARD_INSERTION_TIMEOUT, 408);
		codeByError.put(ErrorCode.CARD_READER_KEYS_LOST, 409);
		codeByError.put(ErrorCode.CARD_READER_SECURITY_ERROR, 410);
		codeByError.put(ErrorCode.CARD_TIMEOUT, 411);
		codeByError.put(ErrorCode.CARD_NOT_READABLE, 412);
		codeByError.put(ErrorCode.CARD_INVALID_DATA, 413);
		codeByError.put(ErrorCode.CARD_FUNCTION_NOT_FOUND, 414);
		codeByError.put(ErrorCode.CARD_FUNCTION_NOT_ALLOWED, 415);
		codeByError.put(ErrorCode.CARD_UNEXPECTEDLY_PRESENT_IN_READER, 416);
		// The 500 block holds only 500 to 502, so 503 through 549 have no entry before the 550
		// block begins with CARDHOLDER_STOP.
		codeByError.put(ErrorCode.PIN_PAD_SECURITY_ERROR, 500);
		codeByError.put(ErrorCode.PIN_PAD_TAMPERED, 501);
		codeByError.put(ErrorCode.PIN_PAD_KEYS_LOST, 502);
		codeByError.put(ErrorCode.CARDHOLDER_STOP, 550);
		codeByError.put(ErrorCode.CARDHOLDER_TIMEOUT, 551);
		codeByError.put(ErrorCode.CARD_REMOVED, 552);
		// The 600 block runs from 600 to 606, and every entry in it has the TIM_ prefix.
		codeByError.put(ErrorCode.TIM_TIMEOUT_ECR, 600);
		codeByError.put(ErrorCode.TIM_CONNECT_FAIL_PAYMENT_HOST, 601);
		codeByError.put(ErrorCode.TIM_CONNECTION_LOST_PAYMENT_HOST, 602);
		codeByError.put(ErrorCode.TIM_TIMEOUT_ANSWER_RS232, 603);
		codeByError.put(ErrorCode.TIM_COMMUNICATION_FAILURE, 604);
		codeByError.put(ErrorCode.TIM_CONFIG_FAILURE, 605);
		codeByError.put(ErrorCode.TIM_INIT_FAILURE, 606);
		// The 700 block runs from 700 to 709, and 709 returns to the TALTEZA_ prefix after the
		// three unprefixed entries.
		codeByError.put(ErrorCode.TALTEZA_GENERAL_ERROR, 700);
		codeByError.put(ErrorCode.TALTEZA_INVALID_REQUEST, 701);
		codeByError.put(ErrorCode.TALTEZA_WRONG_CASHIER, 702);
		codeByError.put(ErrorCode.TALTEZA_WRONG_ECR_ID, 703);
		codeByError.put(ErrorCode.TALTEZA_UNKNOWN_REFERENCE_NUMBER, 704);
		codeByError.put(ErrorCode.TALTEZA_WRONG_STATE, 705);
		// The 700 block also holds entries without the TALTEZA_ prefix. The block decides the
		// number, not the name prefix.
		codeByError.put(ErrorCode.BUSY_OTHER_CONTROLLER, 706);
		codeByError.put(ErrorCode.BUSY_MAINTENANCE, 707);
		codeByError.put(ErrorCode.REQUEST_PENDING, 708);
		codeByError.put(ErrorCode.TALTEZA_UNSUPPORTED_REQUEST, 709);
		// The 800 block is the largest and runs from 800 to 845 with no gaps, mixing TRX_,
		// DECLINED_ and other prefixes. For example, 806 is DECLINED_GENERIC, while 813 and 814
		// are DECLINED_GENERIC_FIRST_AC and DECLINED_GENERIC_SECOND_AC.
		codeByError.put(ErrorCode.TRX_NO_COMMON_APPLICATIONS, 800);
		codeByError.put(ErrorCode.TRX_LIMIT_EXCEEDED, 801);
		codeByError.put(ErrorCode.TRX_NO_COMMON_CVM, 802);
		codeByError.put(ErrorCode.DECLINED_CVM_FAILED, 803);
		codeByError.put(ErrorCode.TRX_REFERRAL, 804);
		codeByError.put(ErrorCode.TRX_INVALID_AUTH_RESPONSE, 805);
		codeByError.put(ErrorCode.DECLINED_GENERIC, 806);
		codeByError.put(ErrorCode.DECLINED_SALDO_TOO_LOW, 807);
		codeByError.put(ErrorCode.DECLINED_WRONG_PIN, 808);
		codeByError.put(ErrorCode.DECLINED_CARD_BLOCKED, 809);
		codeByError.put(ErrorCode.DECLINED_SECURITY_ISSUE, 810);
		codeByError.put(ErrorCode.DECLINED_USAGE_CONTROL, 811);
		codeByError.put(ErrorCode.DECLINED_DOUBLE_TRANSACTION, 812);
		codeByError.put(ErrorCode.DECLINED_GENERIC_FIRST_AC, 813);
		codeByError.put(ErrorCode.DECLINED_GENERIC_SECOND_AC, 814);
		codeByError.put(ErrorCode.TRX_COMMIT_TIMEOUT, 815);
		codeByError.put(ErrorCode.TRX_ROLLBACK_IMPOSSIBLE, 816);
		codeByError.put(ErrorCode.CASHBACK_AMOUNT_TOO_LOW, 817);
		codeByError.put(ErrorCode.CASHBACK_AMOUNT_TOO_HIGH, 818);
		codeByError.put(ErrorCode.BASKET_DECLINED, 819);
		codeByError.put(ErrorCode.NO_TRX_IN_GROUP_EXCEEDED, 820);
		codeByError.put(ErrorCode.UNSUPPORTED_CHARACTERS_IN_MESSAGE, 821);
		codeByError.put(ErrorCode.LOYALTY_CHECK_IN_PENDING, 822);
		codeByError.put(ErrorCode.DECLINED_CARD_ERROR, 823);
		codeByError.put(ErrorCode.DECLINED_CARD_EXPIRED, 824);
		codeByError.put(ErrorCode.DECLINED_TRX_INVALID, 825);
		codeByError.put(ErrorCode.DECLINED_TRY_LATER, 826);
		codeByError.put(ErrorCode.DECLINED_TRY_ANOTHER_INTERFACE, 827);
		codeByError.put(ErrorCode.DECLINED_INVALID_MERCHANT, 828);
		codeByError.put(ErrorCode.DECLINED_RESTRICTION_DECLINED, 829);
		codeByError.put(ErrorCode.DECLINED_WRONG_CURRENCY, 830);
		codeByError.put(ErrorCode.DECLINED_AUTOREVERSAL_PENDING, 831);
		codeByError.put(ErrorCode.DECLINED_WRONG_CARD_NUMBER, 832);
		codeByError.put(ErrorCode.DECLINED_WRONG_CARD_EXPIRY_DATE, 833);
		codeByError.put(ErrorCode.DECLINED_RETRY_TEMPORARY_UNAVAILABLE, 834);
		codeByError.put(ErrorCode.DECLINED_SERVICE_NOT_ALLOWED, 835);
		codeByError.put(ErrorCode.DECLINED_CARDHOLDER_INFORMATION_ISSUE, 836);
		codeByError.put(ErrorCode.DECLINED_REFERRAL_WRONG_AUTH_CODE, 837);
		codeByError.put(ErrorCode.DECLINED_REFERRAL_WRONG_AMOUNT, 838);
		codeByError.put(ErrorCode.DECLINED_REFERRAL_OTHER_REASON, 839);
		codeByError.put(ErrorCode.DECLINED_CAPTURE_CARD_GENERIC, 840);
		codeByError.put(ErrorCode.DECLINED_CAPTURE_CARD_INFO_TO_CLIENT, 841);
		codeByError.put(ErrorCode.DECLINED_CAPTURE_CARD_ORDER_TO_CLIENT, 842);
		codeByError.put(ErrorCode.DECLINED_CAPTURE_CARD_TIMEOUT_REMOVING_CARD, 843);
		codeByError.put(ErrorCode.DECLINED_NOT_SUPPORTED, 844);
		// 845 is the highest number entered, so any larger code, such as 846, falls outside every
		// block and yields null.
		codeByError.put(ErrorCode.VALUE_OUT_OF_RANGE_IN_THIS_CONTEXT, 845);

		// The reverse table repeats the forward pairs in the same order with key and value
		// swapped. Nothing here derives one map from the other, so a new or changed code needs a
		// matching edit in both halves.
		errorByCode = new HashMap<Integer, ErrorCode>();
		// Each int literal key is autoboxed to Integer. Putting a number that is already present
		// replaces its constant, so a repeated number here would make fromCode return only the
		// later constant.
		errorByCode.put(0, ErrorCode.OK);
		errorByCode.put(50, ErrorCode.API_CANCEL_ECR);
		errorByCode.put(51, ErrorCode.API_INVALID_ANSWER);
		errorByCode.put(52, ErrorCode.API_DISABLED_FEATURE);
		errorByCode.put(53, ErrorCode.API_FUNCTION_DISALLOWED);
		errorByCode.put(54, ErrorCode.API_PERSISTENCY_PROBLEM);
		errorByCode.put(100, ErrorCode.API_CONNECT_FAIL_SERVER);
		errorByCode.put(101, ErrorCode.API_CONNECT_FAIL_TERMINAL);
		errorByCode.put(102, ErrorCode.API_CONNECTION_LOST_SERVER);
		errorByCode.put(103, ErrorCode.API_CONNECTION_LOST_TERMINAL);
		errorByCode.put(104, ErrorCode.ETHERNET_DISCONNECTED);
		errorByCode.put(105, ErrorCode.RS232_DISCONNECTED);
		errorByCode.put(106, ErrorCode.API_TIMEOUT_SERVER);
		errorByCode.put(107, ErrorCode.API_TIMEOUT_TERMINAL);
		errorByCode.put(200, ErrorCode.SERVER_INVALID_ANSWER);
		errorByCode.put(201, ErrorCode.SERVER_INVALID_REQUEST);
		errorByCode.put(202, ErrorCode.SERVER_DISABLED_FEATURE);
		errorByCode.put(203, ErrorCode.SERVER_PERSISTENCY_PROBLEM);
		errorByCode.put(250, ErrorCode.SERVER_CONNECT_FAIL_TERMINAL);
		errorByCode.put(251, ErrorCode.SERVER_CONNECTION_LOST_TERMINAL);
		errorByCode.put(252, ErrorCode.SERVER_TIMEOUT_TERMINAL);
		errorByCode.put(300, ErrorCode.CCR_UNAVAILABLE);
		errorByCode.put(301, ErrorCode.MCR_UNAVAILABLE);
		errorByCode.put(302, ErrorCode.NFC_UNAVAILABLE);
		errorByCode.put(303, ErrorCode.DISPLAY_UNAVAILABLE);
		errorByCode.put(304, ErrorCode.PIN_PAD_UNAVAILABLE);
		errorByCode.put(305, ErrorCode.RS232_UNAVAILABLE);
		errorByCode.put(306, ErrorCode.RS232_NOT_CONFIGURED);
		errorByCode.put(307, ErrorCode.SW_INSTALLATION_FAILED);
		errorByCode.put(308, ErrorCode.SW_VERSION_NOT_SUITABLE);
		errorByCode.put(309, ErrorCode.SW_AUTHENTICATION_FAILED);
		errorByCode.put(400, ErrorCode.CARD_READER_ERROR_CCR);
		errorByCode.put(401, ErrorCode.CARD_READER_ERROR_MCR);
		errorByCode.put(402, ErrorCode.CARD_READER_ERROR_NFC);
		errorByCode.put(403, ErrorCode.CARD_ERROR_CCR);
		errorByCode.put(404, ErrorCode.CARD_ERROR_MCR);
		errorByCode.put(405, ErrorCode.CARD_ERROR_NFC);
		errorByCode.put(406, ErrorCode.CARD_READ_ERROR);
		errorByCode.put(407, ErrorCode.CARD_READ_TIMEOUT);
		errorByCode.put(408, ErrorCode.CARD_INSERTION_TIMEOUT);
		errorByCode.put(409, ErrorCode.CARD_READER_KEYS_LOST);
		errorByCode.put(410, ErrorCode.CARD_READER_SECURITY_ERROR);
		errorByCode.put(411, ErrorCode.CARD_TIMEOUT);
		errorByCode.put(412, ErrorCode.CARD_NOT_READABLE);
		errorByCode.put(413, ErrorCode.CARD_INVALID_DATA);
		errorByCode.put(414, ErrorCode.CARD_FUNCTION_NOT_FOUND);
		errorByCode.put(415, ErrorCode.CARD_FUNCTION_NOT_ALLOWED);
		errorByCode.put(416, ErrorCode.CARD_UNEXPECTEDLY_PRESENT_IN_READER);
		errorByCode.put(500, ErrorCode.PIN_PAD_SECURITY_ERROR);
		errorByCode.put(501, ErrorCode.PIN_PAD_TAMPERED);
		errorByCode.put(502, ErrorCode.PIN_PAD_KEYS_LOST);
		errorByCode.put(550, ErrorCode.CARDHOLDER_STOP);
		errorByCode.put(551, ErrorCode.CARDHOLDER_TIMEOUT);
		errorByCode.put(552, ErrorCode.CARD_REMOVED);
		errorByCode.put(600, ErrorCode.TIM_TIMEOUT_ECR);
		errorByCode.put(601, ErrorCode.TIM_CONNECT_FAIL_PAYMENT_HOST);
		errorByCode.put(602, ErrorCode.TIM_CONNECTION_LOST_PAYMENT_HOST);
		errorByCode.put(603, ErrorCode.TIM_TIMEOUT_ANSWER_RS232);
		errorByCode.put(604, ErrorCode.TIM_COMMUNICATION_FAILURE);
		errorByCode.put(605, ErrorCode.TIM_CONFIG_FAILURE);
		errorByCode.put(606, ErrorCode.TIM_INIT_FAILURE);
		errorByCode.put(700, ErrorCode.TALTEZA_GENERAL_ERROR);
		errorByCode.put(701, ErrorCode.TALTEZA_INVALID_REQUEST);
		errorByCode.put(702, ErrorCode.TALTEZA_WRONG_CASHIER);
		errorByCode.put(703, ErrorCode.TALTEZA_WRONG_ECR_ID);
		errorByCode.put(704, ErrorCode.TALTEZA_UNKNOWN_REFERENCE_NUMBER);
		errorByCode.put(705, ErrorCode.TALTEZA_WRONG_STATE);
		errorByCode.put(706, ErrorCode.BUSY_OTHER_CONTROLLER);
		errorByCode.put(707, ErrorCode.BUSY_MAINTENANCE);
		errorByCode.put(708, ErrorCode.REQUEST_PENDING);
		errorByCode.put(709, ErrorCode.TALTEZA_UNSUPPORTED_REQUEST);
		errorByCode.put(800, ErrorCode.TRX_NO_COMMON_APPLICATIONS);
		errorByCode.put(801, ErrorCode.TRX_LIMIT_EXCEEDED);
		errorByCode.put(802, ErrorCode.TRX_NO_COMMON_CVM);
		errorByCode.put(803, ErrorCode.DECLINED_CVM_FAILED);
		errorByCode.put(804, ErrorCode.TRX_REFERRAL);
		errorByCode.put(805, ErrorCode.TRX_INVALID_AUTH_RESPONSE);
		errorByCode.put(806, ErrorCode.DECLINED_GENERIC);
		errorByCode.put(807, ErrorCode.DECLINED_SALDO_TOO_LOW);
		errorByCode.put(808, ErrorCode.DECLINED_WRONG_PIN);
		errorByCode.put(809, ErrorCode.DECLINED_CARD_BLOCKED);
		errorByCode.put(810, ErrorCode.DECLINED_SECURITY_ISSUE);
		errorByCode.put(811, ErrorCode.DECLINED_USAGE_CONTROL);
		errorByCode.put(812, ErrorCode.DECLINED_DOUBLE_TRANSACTION);
		errorByCode.put(813, ErrorCode.DECLINED_GENERIC_FIRST_AC);
		errorByCode.put(814, ErrorCode.DECLINED_GENERIC_SECOND_AC);
		errorByCode.put(815, ErrorCode.TRX_COMMIT_TIMEOUT);
		errorByCode.put(816, ErrorCode.TRX_ROLLBACK_IMPOSSIBLE);
		errorByCode.put(817, ErrorCode.CASHBACK_AMOUNT_TOO_LOW);
		errorByCode.put(818, ErrorCode.CASHBACK_AMOUNT_TOO_HIGH);
		errorByCode.put(819, ErrorCode.BASKET_DECLINED);
		errorByCode.put(820, ErrorCode.NO_TRX_IN_GROUP_EXCEEDED);
		errorByCode.put(821, ErrorCode.UNSUPPORTED_CHARACTERS_IN_MESSAGE);
		errorByCode.put(822, ErrorCode.LOYALTY_CHECK_IN_PENDING);
		errorByCode.put(823, ErrorCode.DECLINED_CARD_ERROR);
		errorByCode.put(824, ErrorCode.DECLINED_CARD_EXPIRED);
		errorByCode.put(825, ErrorCode.DECLINED_TRX_INVALID);
		errorByCode.put(826, ErrorCode.DECLINED_TRY_LATER);
		errorByCode.put(827, ErrorCode.DECLINED_TRY_ANOTHER_INTERFACE);
		errorByCode.put(828, ErrorCode.DECLINED_INVALID_MERCHANT);
		errorByCode.put(829, ErrorCode.DECLINED_RESTRICTION_DECLINED);
		errorByCode.put(830, ErrorCode.DECLINED_WRONG_CURRENCY);
		errorByCode.put(831, ErrorCode.DECLINED_AUTOREVERSAL_PENDING);
		errorByCode.put(832, ErrorCode.DECLINED_WRONG_CARD_NUMBER);
		errorByCode.put(833, ErrorCode.DECLINED_WRONG_CARD_EXPIRY_DATE);
		errorByCode.put(834, ErrorCode.DECLINED_RETRY_TEMPORARY_UNAVAILABLE);
		errorByCode.put(835, ErrorCode.DECLINED_SERVICE_NOT_ALLOWED);
		errorByCode.put(836, ErrorCode.DECLINED_CARDHOLDER_INFORMATION_ISSUE);
		errorByCode.put(837, ErrorCode.DECLINED_REFERRAL_WRONG_AUTH_CODE);
		errorByCode.put(838, ErrorCode.DECLINED_REFERRAL_WRONG_AMOUNT);
		errorByCode.put(839, ErrorCode.DECLINED_REFERRAL_OTHER_REASON);
		errorByCode.put(840, ErrorCode.DECLINED_CAPTURE_CARD_GENERIC);
		errorByCode.put(841, ErrorCode.DECLINED_CAPTURE_CARD_INFO_TO_CLIENT);
		errorByCode.put(842, ErrorCode.DECLINED_CAPTURE_CARD_ORDER_TO_CLIENT);
		errorByCode.put(843, ErrorCode.DECLINED_CAPTURE_CARD_TIMEOUT_REMOVING_CARD);
		errorByCode.put(844, ErrorCode.DECLINED_NOT_SUPPORTED);
		errorByCode.put(845, ErrorCode.VALUE_OUT_OF_RANGE_IN_THIS_CONTEXT);
	}

	/**
	 * Looks up the constant for a raw integer code and accepts any int, including negatives. The
	 * result is null whenever errorByCode has no such key: fromCode(0) gives OK, but fromCode(-1)
	 * and fromCode(999) give null, so callers must check for null before using the result.
	 */
	public static ErrorCode fromCode(int otherCode)
	{
		// The containsKey test makes the null result for unknown codes explicit. Every stored
		// value is a non-null constant, so a plain get would return the same thing. The int
		// argument is boxed to Integer for both calls.
		return errorByCode.containsKey(otherCode)
			? errorByCode.get(otherCode)
			: null;
	}

}
