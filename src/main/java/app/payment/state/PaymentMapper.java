package app.payment.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.config.CardData;
import app.config.ReceiptItem;
import app.config.Money;
import app.config.Timestamp;
import app.config.TransactionInformation;
import app.config.TypedReceipt;

import app.terminal.TransactionRef;

import app.model.CardServiceType;
import app.model.Currency2;
import app.model.CvmMethod;
import app.model.PosEntryMode;
import app.model.ReceiptRecipient;
import app.model.SignatureRequirement;
import app.model.TransactionDataField;

import app.xml.TerminalInfo;

import app.dto.AmountDto;
import app.dto.CardDto;
import app.dto.CardInfoDto;

/**
 * Converts models to other models
 *
 */
public abstract class PaymentMapper {


	/**
	 * Converts an {@link AmountDto} to {@link Money}
	 * 
	 * @param amount
	 *            to be transformed
	 * @return the converted amount
	 */
	static Money toAmount(
			AmountDto amount
			) {
		// The value must be a decimal integer string in minor units; anything else makes parseLong
		// throw NumberFormatException.
		return new Money(
				Long.parseLong(amount.getValue()),
				Currency2.fromCode(amount.getCurrency()));
	}

	/**
	 * Converts a {@link CardDto} to {@link CardData}
	 * 
	 * @param card
	 *            the card to convert
	 * @return the card data
	 */
	public static CardData toAuthorization(
			CardDto card
			) {
		// bin is never filled, so CardData always receives null for it.
		String bin = null;

		String pan = null;
		Timestamp panExpiry = null;
		if (card.getCardInfo() != null) {
			CardInfoDto cardInfo = card.getCardInfo();
			pan = cardInfo.getMaskedNumber();
			// Only year and month come from the card; the remaining fields are zero. When cardInfo
			// is present, both expiry values must be non-null, or intValue throws.
			panExpiry = new Timestamp(cardInfo.getExpiryYear().intValue(),
					cardInfo.getExpiryMonth().intValue(), 0, 0, 0, 0);
		}

		String cardName = null;
		String cardDescription = null;
		if (card.getBrand() != null) {
			cardName = card.getBrand().getName();
			cardDescription = card.getBrand().getName();
		}

		// The masked number fills both PAN arguments.
		return new CardData(PosEntryMode.ECOMMERCE,
				bin,
				null,
				null,
				pan,
				pan,
				null,
				0,
				panExpiry,
				cardName,
				cardDescription,
				new ArrayList<>(),
				new HashMap<>(),
				null,
				null,
				null,
				null,
				null,
				null);
	}

	/**
	 * 
	 * @param saferDate
	 *            terminal info (date)
	 * @return timestamp
	 */
	static Timestamp toDate(
			TerminalInfo saferDate
			) {
		return new Timestamp(saferDate.getYear(),
				saferDate.getMonth(),
				saferDate.getDay(),
				saferDate.getHour(),
				saferDate.getMinute(),
				saferDate.getSecond());
	}

	/**
	 * build typed receipt data.
	 *
	 * @param serviceType
	 *            the {@link CardServiceType} for this transaction
	 * @param recipient
	 *            the {@link ReceiptRecipient} for this receipt
	 * @param trmId
	 *            the terminal id
	 * @param amount
	 *            the {@link AmountDto} of the transaction if available or null
	 * @param amountDcc 
	 * 			  the {@link AmountDto} of the DCC transaction if available or null
	 * @param trxRefNum
	 *            the transaction reference number for this transaction
	 * @param date
	 *            the {@link TerminalInfo} of the current transaction
	 * @param card
	 *            the {@link CardDto} if available or null
	 * @return {@link TypedReceipt} for this transaction
	 */
	public static TypedReceipt buildReceiptData(
			final CardServiceType serviceType,
			final ReceiptRecipient recipient,
			final String trmId,
			final AmountDto amount,
			final AmountDto amountDcc,
			final String trxRefNum,
			final TerminalInfo date,
			final CardDto card
			) {
		List<ReceiptItem> items = new ArrayList<>();

		// amount
		if (amount != null) {
			Currency2 currency = Currency2.fromCode(
					amount.getCurrency());

			items.add(new ReceiptItem(TransactionDataField.AMOUNT, recipient,
					formatAmount(amount)));
			items.add(new ReceiptItem(TransactionDataField.CURRENCY, recipient,
					currency.code));
			items.add(new ReceiptItem(TransactionDataField.EXPONENT, recipient,
					String.format("%d", currency.exponent)));
		}

		// amountDcc
		if (amountDcc != null) {
			Currency2 currency = Currency2.fromCode(
					amountDcc.getCurrency());

			items.add(new ReceiptItem(TransactionDataField.AMOUNT_DCC, recipient,
					formatAmount(amountDcc)));
			items.add(new ReceiptItem(TransactionDataField.CURRENCY_DCC, recipient,
					currency.code));
			items.add(new ReceiptItem(TransactionDataField.EXPONENT_DCC, recipient,
					String.format("%d", currency.exponent)));
		}

		// brand
		if (card != null) {
			// brand name
			if (card.getBrand() != null) {
				items.add(new ReceiptItem(TransactionDataField.BRAND_NAME, recipient,
						card.getBrand().getName()));
			}

			// card details
			CardInfoDto cardInfo = card.getCardInfo();
			if (cardInfo != null) {
				// Expiry is printed as two-digit month and year, e.g. month 3, year 2031 gives
				// "03/31".
				items.add(new ReceiptItem(TransactionDataField.CARD_EXPIRY_DATE, recipient,
						String.format("%02d/%02d", cardInfo.getExpiryMonth(),
								cardInfo.getExpiryYear() % 100)));

				items.add(new ReceiptItem(TransactionDataField.CARD_NUMBER_PRINTABLE_CARDHOLDER,
						recipient,
						cardInfo.getMaskedNumber()));
			}
		}

		// date
		if (date != null) {
			items.add(new ReceiptItem(TransactionDataField.TIME_STAMP_DATE, recipient,
					String.format("%02d.%02d.%04d", date.getDay(), date.getMonth() + 1,
							date.getYear())));
			items.add(new ReceiptItem(TransactionDataField.TIME_STAMP_TIME, recipient,
					String.format("%02d:%02d:%02d", date.getHour(), date.getMinute(),
							date.getSecond())));
		}

		// The reference and terminal id are always added, even when they are null.
		items.add(new ReceiptItem(TransactionDataField.TRX_REF_NUM, recipient,
				trxRefNum));

		items.add(new ReceiptItem(TransactionDataField.TRM_ID, recipient,
				trmId));

		return new TypedReceipt(serviceType, items);
	}

	/**
	 * build merchant relevant receipts
	 *
	 * @param trmId
	 *            the terminal id
	 * @param timestamp
	 *            the {@link Timestamp} of the transaction
	 * @return {@link TypedReceipt} Result data.
	 */
	public static TypedReceipt buildMerchantReceipt(
			String trmId,
			Timestamp timestamp
			) {
		List<ReceiptItem> items = new ArrayList<>();

		items.add(new ReceiptItem(TransactionDataField.TIME_STAMP_DATE, ReceiptRecipient.MERCHANT,
				String.format("%02d.%02d.%04d", timestamp.getDay(), timestamp.getMonth() + 1,
						timestamp.getYear())));

		items.add(new ReceiptItem(TransactionDataField.TIME_STAMP_TIME, ReceiptRecipient.MERCHANT,
				String.format("%02d:%02d:%02d", timestamp.getHour(), timestamp.getMinute(),
						timestamp.getSecond())));

		items.add(new ReceiptItem(TransactionDataField.TRM_ID, ReceiptRecipient.MERCHANT,
				trmId));

		return new TypedReceipt(CardServiceType.PURCHASE, items);
	}

	/**
	 * Build TransactionInformation instance with some items.
	 * 
	 * @param date
	 *            the transaction date
	 * @param acqTransRef
	 *            the reference number of acquiring
	 * @return the transaction information
	 */
	public static TransactionInformation buildTransactionRequest(
			TerminalInfo date,
			String acqTransRef
			) {
		return new TransactionInformation(
				PosEntryMode.ECOMMERCE,
				CvmMethod.NO_CVM,
				SignatureRequirement.NONE,
				null,
				toDate(date),
				null,
				null,
				0,
				null,
				null,
				String.format("01%011d%s", 0, acqTransRef),
				new TransactionRef(TransactionRef.Source.SOURCE_SPECIAL, 0, TransactionRef.RefType.REFTYPE_SAFERPAY,
						acqTransRef).toString(),
				null,
				null,
				null,
				null,
				null,
				null);
	}

	/**
	 * Formats the amount to a floating point value
	 * 
	 * @param dto
	 *            dto amount
	 * @return formatted string
	 */
	static String formatAmount(
			final AmountDto dto
			) {
		Currency2 currency = Currency2.fromCode(
				dto.getCurrency());

		// For exponent 2, factor is 100, so "1234" gives "12.34" and "5" gives "0.05"
		// (non-negative values).
		if (currency.exponent > 0) {

			long factor = 1;
			for (int i = 0; i < currency.exponent; i++) {
				factor = factor * 10;
			}

			// The inner format builds the pattern, e.g. "%d.%02d" for exponent 2, so the fraction
			// keeps its leading zeros.
			return String.format(String.format("%%d.%%0%dd", currency.exponent),
					Long.parseLong(dto.getValue()) / factor,
					Long.parseLong(dto.getValue()) % factor);
		} else {
			// With exponent 0 the value is printed unchanged, with no decimal point.
			return String.format("%d", Long.parseLong(dto.getValue()));
		}
	}
}
