package app.payment.state;

import java.math.BigDecimal;

import app.config.Money;
import app.config.Terminal;
import app.config.TransactionData;

import app.terminal.TransactionRef;

import app.dto.AliasDto;
import app.dto.AmountDto;
import app.dto.AmountRequestDto;
import app.dto.CardDto;
import app.dto.CustomerDto;
import app.dto.PaymentAmountDto;
import app.dto.SourceRefDto;
import app.dto.TransactionRefDto;

import app.version.XmlVersion;

public abstract class RequestMapper {

	/**
	 * Convert a {@link Money} instance into a {@link AmountDto} instance.
	 * 
	 * @param amount
	 *            the {@link Money} instance to be converted
	 * @return the result {@link AmountDto} instance
	 */
	public static AmountDto toAmountDto(
			final Money amount
			) {
		AmountDto saferAmount = new AmountDto();

		saferAmount.setCurrency(amount.getCurrency().code);
		// When the exponents match, the minor-unit value is copied unchanged.
		if (amount.getExponent() == amount.getCurrency().exponent) {
			saferAmount.setValue(Long.toString(amount.getAmount()));
		} else {
			saferAmount.setValue(Long.toString(BigDecimal.valueOf(amount.getAmount(), amount.getExponent())
					.setScale(amount.getCurrency().exponent,
							BigDecimal.ROUND_HALF_EVEN)
					.unscaledValue().longValue()));
		}

		return saferAmount;
	}

	/**
	 * Converts a {@link String} instance into a {@link AliasDto} instance.
	 * 
	 * @param alias
	 *            the {@link String} instance to be converted
	 * @return the result {@link AliasDto} instance
	 */
	public static AliasDto toAlias(
			final String alias
			) {
		// Only null is rejected; an empty string becomes an alias id as it stands.
		if (alias == null) {
			throw new IllegalArgumentException("alias is null");
		} else {
			AliasDto saferAlias = new AliasDto();

			saferAlias.setId(alias);

			return saferAlias;
		}
	}

	/**
	 * Converts a transaction reference into a {@link SourceRefDto}.
	 * 
	 * @param sourceRef
	 *            the {@link String} representation of the original transaction reference number
	 * @return a SourceRef instance
	 */
	public static SourceRefDto toSourceRef(
			final String sourceRef
			) {
		SourceRefDto saferRef = new SourceRefDto();

		TransactionRef ref = new TransactionRef(sourceRef);
		// Only references built like PaymentMapper.buildTransactionRequest pass this test. Any
		// other reference leaves the transaction id unset and returns an empty DTO.
		if (ref.getSource() == TransactionRef.Source.SOURCE_SPECIAL
				&& ref.getSequence() == 0 && 
				ref.getRefType() == TransactionRef.RefType.REFTYPE_SAFERPAY) {
			saferRef.setTransactionId(ref.getReference());
		}

		return saferRef;
	}

	/**
	 * Converts a {@link Money} instance into a {@link PaymentAmountDto} instance.
	 * 
	 * @param amount
	 *            the {@link Money} instance to be converted
	 * @return the result {@link PaymentAmountDto} instance
	 */
	public static PaymentAmountDto toPaymentAmount(
			final Money amount
			) {
		PaymentAmountDto saferAmount = new PaymentAmountDto();

		saferAmount.setAmount(toAmountDto(amount));

		return saferAmount;
	}

	/**
	 * Convert a {@link TransactionData} instance into a {@link CardDto} instance.
	 * 
	 * @param data
	 *            the {@link TransactionData} instance to be converted
	 * @return the result {@link CardDto} instance
	 */
	public static CardDto toCardRequest(
			final TransactionData data
			) {
		CardDto saferCard = new CardDto();
		// A null alias in the data makes toAlias throw IllegalArgumentException.
		saferCard.setAlias(toAlias(data.getSaferpayAlias()));
		return saferCard;
	}

	/**
	 * Converts a {@link Money} instance into a {@link AmountRequestDto} instance.
	 * 
	 * @param amount
	 *            the {@link Money} instance to be converted.
	 * @return the result {@link AmountRequestDto} instance
	 */
	public static AmountRequestDto toAmountRequest(
			final Money amount
			) {
		AmountRequestDto saferAmountRequest = new AmountRequestDto();

		saferAmountRequest.setAmount(toAmountDto(amount));

		return saferAmountRequest;
	}

	/**
	 * Convert a {@link Terminal} into a {@link CustomerDto} instance.
	 * 
	 * @param terminal
	 *            the {@link Terminal} instance to get the customer id from.
	 * @return the result {@link CustomerDto} instance
	 */
	public static CustomerDto toCustomerRequest(
			final Terminal terminal
			) {
		CustomerDto saferCustomer = new CustomerDto();

		// Every customer request carries the fixed V1_12 spec version.
		saferCustomer.setSpecVersion(XmlVersion.V1_12.value);
		// The configured customer id must be a decimal number that fits in a long, or parseLong
		// throws NumberFormatException.
		saferCustomer.setCustomerId(Long.parseLong(terminal.getConfig().getSaferpayCustomerId()));

		return saferCustomer;
	}

	/**
	 * Converts a {@link String} instance into a {@link TransactionRefDto} instance.
	 * @param transRef 
	 *            the {@link String} instance to get the reference.
	 * @return the result {@link TransactionRefDto} instance
	 */
	public static TransactionRefDto toTransactionRef(
			final String transRef
			) {

		TransactionRefDto saferTransRef = new TransactionRefDto();

		TransactionRef ref = new TransactionRef(transRef);
		// Same acceptance rule as toSourceRef; any other reference returns a DTO without a
		// transaction id.
		if (ref.getSource() == TransactionRef.Source.SOURCE_SPECIAL
				&& ref.getSequence() == 0 && 
				ref.getRefType() == TransactionRef.RefType.REFTYPE_SAFERPAY) {
			saferTransRef.setTransactionId(ref.getReference());
		}

		return saferTransRef;
	}

}
