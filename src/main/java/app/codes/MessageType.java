/*
 * Enumerates the protocol's message types, each bound to the wire name passed to its constructor,
 * and turns a received wire name back into its constant. fromWireName scans values() in
 * declaration order and throws for any name it does not know. Callers therefore get either a
 * constant or an exception, never null.
 */
package app.codes;

public enum MessageType {
	
	/**
	 * Each wire name is the constant name in upper camel case, for example
	 * PURCHASE_PHONE_AUTHORIZED and "PurchasePhoneAuthorized". fromWireName matches against the
	 * wire name, not the constant name.
	 */
	TERMINAL_STATUS 				("TerminalStatus"),
	FEATURE_REQUEST	 				("FeatureRequest"),
	SYSTEM_INFORMATION 				("SystemInformation"),
	APPLICATION_INFORMATION 		("ApplicationInformation"),
	HARDWARE_INFORMATION 			("HardwareInformation"),

	KEEP_ALIVE 						("KeepAlive"),
	LICENSE_CHANGED 				("LicenseChanged"),
	LOGIN 							("Login"),
	LOGOUT 							("Logout"),
	RECONFIG 						("Reconfig"),
	REBOOT							("Reboot"),
	SOFTWARE_UPDATE					("SoftwareUpdate"),
	CHANGE_SETTINGS					("ChangeSettings"),

	ACTIVATE 						("Activate"),
	DEACTIVATE 						("Deactivate"),
	COUNTER_REQUEST 				("CounterRequest"),
	RECONCILIATION 					("Reconciliation"),
	BALANCE 						("Balance"),
	DCC_RATES 						("DccRates"),
	
	CANCEL 							("Cancel"),
	PURCHASE 						("Purchase"),
	CREDIT							("Credit"),
	REVERSAL 						("Reversal"),
	COMMIT 							("Commit"),
	ROLLBACK 						("Rollback"),
	RECEIPT_REQUEST 				("ReceiptRequest"),
	
	ERROR							("Error"),
	PRE_AUTHORIZATION				("PreAuthorization"),
	FINALIZE_PURCHASE				("FinalizePurchase"),
	INIT_TRANSACTION				("InitTransaction"),
	CLOSE_READER					("CloseReader"),
	OPEN_READER						("OpenReader"),
	EJECT_CARD						("EjectCard"),
	OPEN_MAINTENANCE_WINDOW			("OpenMaintenanceWindow"),
	HOLD_COMMIT						("HoldCommit"),
	CLOSE_MAINTENANCE_WINDOW		("CloseMaintenanceWindow"),
	ACTIVATE_SERVICE_MENU			("ActivateServiceMenu"),
	AMT_ADJUSTMENT					("AmtAdjustment"),
	BALANCE_INQUIRY					("BalanceInquiry"),
	CASH_ADVANCE					("CashAdvance"),
	PURCHASE_FORCED_ACCEPTANCE		("PurchaseForcedAcceptance"),
	PURCHASE_WITH_CASHBACK			("PurchaseWithCashback"),
	PURCHASE_PHONE_AUTHORIZED		("PurchasePhoneAuthorized"),
	PURCHASE_PHONE_ORDERED			("PurchasePhoneOrdered"),
	PURCHASE_MAIL_ORDERED			("PurchaseMailOrdered"),
	GIRO							("Giro"),
	COMBINED						("Combined"),
	AUTHORIZE_CREDIT				("AuthorizeCredit"),
	AUTHORIZE_DEPOSIT				("AuthorizeDeposit"),

	OPEN_DIALOG_MODE				("OpenDialogMode"),
	CLOSE_DIALOG_MODE				("CloseDialogMode"),
	SHOW_SIGNATURE_CAPTURE			("ShowSignatureCapture"),
	SHOW_DIALOG						("ShowDialog"),
	SEND_CARD_COMMAND				("SendCardCommand"),
	PRINT_ON_TERMINAL				("PrintOnTerminal"),
	TRANSMIT_LOG					("TransmitLog"),
	SCREENSHOT						("Screenshot"),

	RESERVATION						("Reservation"),
	ADJUST_RESERVATION				("AdjustReservation"),
	CANCEL_RESERVATION				("CancelReservation"),
	PURCHASE_RESERVATION			("PurchaseReservation"),
	PURCHASE_RESERVATION_PHONE_AUTHORIZED ("PurchaseReservationPhoneAuthorized"),
	LOAD_VOUCHER					("LoadVoucher"),
	COLLECT_POINTS					("CollectPoints"),

	LOYALTY_DATA					("LoyaltyData"),
	START_CHECKOUT					("StartCheckout"),
	FINISH_CHECKOUT					("FinishCheckout"),
	PROVIDE_LOYALTY_BASKET			("ProvideLoyaltyBasket"),

	VAS_INFO						("VasInfo"),
	PROVIDE_VAS_RESULT				("ProvideVasResult");


    /**
     * fromWireName compares this with equals, so matching is case-sensitive. If two constants
     * shared a wire name, the later one could not be reached by lookup.
     */
    public final String wireName;

	/**
	 * A linear scan over all constants: "PurchaseWithCashback" gives PURCHASE_WITH_CASHBACK.
	 * Unknown text, a different case such as "purchase", and null all fall through to the
	 * exception, since equals(null) is false.
	 */
	public static MessageType fromWireName(String wireName) {
		for (MessageType type: MessageType.values()) {
			if (type.wireName.equals(wireName)) {
				return type;
			}
		}
		// The exception carries no message, so the rejected name does not reach the caller.
		throw new IllegalArgumentException();
	}

    private MessageType(String wireName) {
        this.wireName = wireName;
    }

}
