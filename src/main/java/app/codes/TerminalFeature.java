package app.codes;

/**
 * Terminal features with their protocol string codes.
 */
public enum TerminalFeature {

	TALTEZA_GUIDES ("talteza:Guides"),
	TALTEZA_PROTOCOL_LEVEL ("talteza:ProtocolLevel"),
	TALTEZA_STATUS_FUNCTIONS ("talteza:StatusFunctions"),
	TALTEZA_ADMIN_FUNCTIONS ("talteza:AdminFunctions"),
	TALTEZA_FINANCIAL_TRANSACTIONS ("talteza:FinancialTransactions"),
	TALTEZA_NON_FINANCIAL_TRANSACTIONS ("talteza:NonFinancialTransactions"),
	TALTEZA_REMOTE_FUNCTIONS ("talteza:RemoteFunctions"),
	TALTEZA_DIALOG_FUNCTIONS ("talteza:DialogFunctions"),
	TALTEZA_AUTO_COMMIT ("talteza:AutoCommit"),
	TALTEZA_AUTO_SHIFT_MANAGEMENT ("talteza:AutoShiftManagement"),
	TALTEZA_AUTO_SHUTTER_MANAGEMENT ("talteza:AutoShutterManagement"),
	TALTEZA_SLEEP_TIMER ("talteza:SleepTimer"),
	TALTEZA_SW_UPDATE_INFORMATION ("talteza:SwUpdateInformation"),
	TALTEZA_REQUEST_REPETITION ("talteza:RequestRepetition"),
	TALTEZA_ALLOW_CLOSED_CARD_INSERTION ("talteza:AllowClosedCardInsert"),
	TALTEZA_FAST_NOTIFICATION_MODE ("talteza:FastNtfMode"),
	TALTEZA_PERSISTENT_STATE ("talteza:PersistentState"),

	PAYMENT_DCC ("pay:Dcc"),
	PAYMENT_DECLINED_RECEIPTS ("pay:DeclinedReceipts"),
	PAYMENT_PARTIAL_APPROVAL ("pay:PartialApproval"),
	PAYMENT_PARTIAL_COMMIT ("pay:PartialCommit"),

	EP2_AVAILABLE ("pp:ep2:Available"),
	EP2_DCC ("pp:ep2:Dcc"),
	EP2_DECLINED_RECEIPTS ("pp:ep2:DeclinedReceipts"),
	EP2_MULTI_ACCOUNT_SELECTION ("pp:ep2:MultiAccountSelection"),
	EP2_MULTI_CONTRACT_SELECTION ("pp:ep2:MultiContractSelection"),
	EP2_INSTALLMENT ("pp:ep2:Installment"),
	EP2_REFERENCED_TRANSACTIONS ("pp:ep2:ReferencedTransactions"),

	HARDWARE_PRINTER_INSTALLED ("hw:Printer:Installed"),
	HARDWARE_DISPLAY_CARDHOLDER_INSTALLED ("hw:Display:Cardholder:Installed"),
	HARDWARE_DISPLAY_MERCHANT_INSTALLED ("hw:Display:Merchant:Installed"),
	HARDWARE_SETTING_DISPLAY_BRIGHTNESS ("hw:Setting:Display:Brightness"),
	HARDWARE_SETTING_DISPLAY_CONTRAST ("hw:Setting:Display:Contrast"),
	HARDWARE_SETTING_TONES_ALERT ("hw:Setting:Tones:Alert"),
	HARDWARE_SETTING_TONES_KEYPAD ("hw:Setting:Tones:Keypad"),
	HARDWARE_SETTING_TERMINAL_LANGUAGE ("hw:Setting:Language"),
	HARDWARE_SETTING_POWER_MANAGEMENT_MODE ("hw:Setting:PowerMode");

	/**
	 * The protocol string. Codes carry a prefix such as "talteza:", "pay:", "pp:ep2:" or "hw:". They
	 * must stay unique, because fromCode returns the first match.
	 */
	public final String code;

	private TerminalFeature (String code) {
		this.code = code;
	}

	/**
	 * Linear, case-sensitive scan over all constants. Returns null for an unknown code, and for
	 * null, since equals(null) is false. Lookup goes by code, not constant name:
	 * "talteza:FastNtfMode" gives TALTEZA_FAST_NOTIFICATION_MODE.
	 */
	public static TerminalFeature fromCode (String code) {
		for (TerminalFeature flag : TerminalFeature.values()) {
			if (flag.code.equals(code)) {
				return flag;
			}
		}
		return null;
	}

}
