package app.receipt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import app.config.MessageBlock;
import app.config.PrintJob;
import app.config.RecipientValue;
import app.config.ReceiptItem;
import app.config.Terminal;
import app.config.TypedReceipt;

import app.model.CardServiceType;
import app.model.ReceiptRecipient;
import app.model.ReceiptSuppression;
import app.model.TransactionDataField;

public class ReceiptPrinter implements ReceiptFormatter {
	
	private class MutableFlag {
		public boolean hasContent;
		
		public MutableFlag(boolean hasContent) {
			this.hasContent = hasContent;
		}
	}
	
	public static enum SectionCondition {
		NONE,
		ECR_INFO,
		EFT_INFO,
		SIGNATURE,
		HAS_VALUES,
		INSTALLMENT
	}
	
	public static enum Alignment {
		LEFT,
		RIGHT,
		CENTER
	}
	
	public static enum LineSource {
		TEXT,
		USER_ID,
		POS_ID,
		TRANSACTION_TYPE,
		FIELD_ACT_ID,
		FIELD_ACC_PER,
		FIELD_ACQ_ID,
		FIELD_AID,
		FIELD_AMOUNT,
		FIELD_AMOUNT_DCC,
		FIELD_AMOUNT_OTHER,
		FIELD_AUTH_CODE,
		FIELD_BRAND_NAME,
		FIELD_CURRENCY,
		FIELD_CURRENCY_DCC,
		FIELD_DCC_DISCLAIMER,
		FIELD_DISCLAIMER,
		FIELD_EXPONENT,
		FIELD_EXPONENT_DCC,
		FIELD_MARKUP_DCC,
		FIELD_MARKUP_EXPONENT_DCC,
		FIELD_CARD_NUMBER_PRINTABLE_MERCHANT,
		FIELD_CARD_NUMBER_PRINTABLE_CARDHOLDER,
		FIELD_RATE_DCC,
		FIELD_RATE_EXPONENT_DCC,
		FIELD_TIME_STAMP_DATE,
		FIELD_TIME_STAMP_TIME,
		FIELD_TRM_ID,
		FIELD_TRX_REF_NUM,
		FIELD_TRX_SEQ_CNT,
		FIELD_POS_ENTRY_MODE,
		FIELD_CARD_EXPIRY_DATE,
		FIELD_CARD_NUMBER_ENC,
		FIELD_AMOUNT_SALDO,
		FIELD_ECR_SEQ_CNT,
		FIELD_NUMBER_OF_INSTALLMENTS,
		FIELD_INSTALLMENT_DISCLAIMER,
		FIELD_TENDER_NAME,
		FIELD_TENDER_OR_BRAND_NAME
	}

	public static class ReceiptLine {
		private final LineSource kind;
		private final Alignment alignment;
		private final String text;
		
		public ReceiptLine(String text, Alignment alignment) {
			this.kind = LineSource.TEXT;
			this.alignment = alignment;
			this.text = text;
		}
		
		public ReceiptLine(LineSource kind, Alignment alignment) {
			this.kind = kind;
			this.alignment = alignment;
			this.text = "";
		}
		
		public Alignment getAlignment() {
			return this.alignment;
		}
		
		public String getText() {
			return this.text;
		}
		
		public LineSource getKind() {
			return this.kind;
		}
	}
	
	public static class ReceiptSection {
		private final List lines;
		private final Character fill;
		private final SectionCondition condition;
		
		public ReceiptSection() {
			this.lines = new ArrayList();
			this.fill = Character.valueOf(' ');
			this.condition = SectionCondition.NONE;
		}
		
		public ReceiptSection(List lines) {
			this.lines = Collections.unmodifiableList(lines);
			this.fill = Character.valueOf(' ');
			this.condition = SectionCondition.NONE;
		}
		
		public ReceiptSection(SectionCondition condition, List lines) {
			this.lines = Collections.unmodifiableList(lines);
			this.fill = Character.valueOf(' ');
			this.condition = condition;
		}
	}

	private List ecrSections = null;
	private List eftSections = null;
	private List saldoSections = null;
	private String missingValue = "NA";

	public ReceiptPrinter() {
		this.ecrSections = new ArrayList();
		this.eftSections = new ArrayList();
		this.saldoSections = new ArrayList();
	}

	@Override
	public List format(Terminal terminal, TypedReceipt receipt) {
		ReceiptRecipient recipient = ReceiptRecipient.CARDHOLDER;
		List customerList = filterByRecipient(receipt, recipient);
		ReceiptRecipient recipient2 = ReceiptRecipient.MERCHANT;
		List clerkList = filterByRecipient(receipt, recipient2);
		List both = filterByRecipient(receipt, ReceiptRecipient.BOTH);
		CardServiceType transactionType = receipt.getReceiptType();
		List pairs = new ArrayList();
		
		if (both.isEmpty()) {	
			if (!customerList.isEmpty()) {
				StringBuilder customerSb = new StringBuilder();
				appendSections(customerSb, terminal, findLayout(terminal, recipient).getPrintWidth(),
						findLayout(terminal, recipient).getPrintFlags(), customerList, transactionType, this.ecrSections);
				String customerText = customerSb.toString();
				if (!customerText.isEmpty()) {
					pairs.add(new RecipientValue(recipient, customerText));
				}
			}
			
			if (!clerkList.isEmpty()) {
				StringBuilder clerkSb = new StringBuilder();
				appendSections(clerkSb, terminal, findLayout(terminal, recipient2).getPrintWidth(),
						findLayout(terminal, recipient2).getPrintFlags(), clerkList, transactionType, this.eftSections);
				String clerkText = clerkSb.toString();
				if (!clerkText.isEmpty()) {
					pairs.add(new RecipientValue(recipient2, clerkText));
				}
			}
		} else {
			StringBuilder bothSb = new StringBuilder();
			appendSections(bothSb, terminal, findLayout(terminal, recipient).getPrintWidth(),
					findLayout(terminal, recipient).getPrintFlags(), both, transactionType, this.ecrSections);
			String bothText = bothSb.toString();
			if (!bothText.isEmpty()) {
				pairs.add(new RecipientValue(recipient, bothText));
			}

			StringBuilder sb = new StringBuilder();
			appendSections(sb, terminal, findLayout(terminal, recipient2).getPrintWidth(),
					findLayout(terminal, recipient2).getPrintFlags(), both, transactionType, this.eftSections);
			String bothText2 = sb.toString();
			if (!bothText2.isEmpty()) {
				pairs.add(new RecipientValue(recipient2, bothText2));
			}
		}

		return pairs;
	}

	protected List filterByRecipient(TypedReceipt receipt, ReceiptRecipient recipient) {
		List receiptItems = new ArrayList();
		Iterator iter = receipt.getReceiptItems().iterator();
		while (iter.hasNext()) {
			ReceiptItem item = (ReceiptItem) iter.next();
			if (item.getRecipient() == recipient) {
				receiptItems.add(item);
			}
		}
		
		return receiptItems;
	}

	protected void appendPaddedLine(StringBuilder sb, int padWidth, String leftString, String centerString,
			String nailString, Character padChar) {
		int lLength = leftString.length();
		int rLength = nailString.length();
		int mLength = centerString.length();
		int prepend = 0;
		int append = 0;
		prepend += lLength > 0 && mLength > 0 ?  1 : 0;
		append += mLength > 0 && rLength > 0 ?  1 : 0;
		prepend += lLength > 0 && mLength == 0 && rLength > 0 ?  1 : 0;
		int space = padWidth - lLength - rLength - mLength - prepend - append;
		if (space > 0) {
			prepend += space / 2;
			append += space - (space / 2);
		}

		if (lLength > padWidth && mLength == 0 && rLength == 0) {
			while (leftString.length() > padWidth) {
				sb.append(leftString.substring(0, padWidth));
				sb.append('\n');
				leftString = leftString.substring(padWidth);
			}

			sb.append(leftString);
			sb.append('\n');
		} else {
			sb.append(leftString);
			if (prepend > 0) {
				sb.append(new String(new char[prepend]).replace('\u0000', padChar.charValue()));
			}

			sb.append(centerString);
			if (append > 0) {
				sb.append(new String(new char[append]).replace('\u0000', padChar.charValue()));
			}

			sb.append(nailString);
			sb.append('\n');
		}
	}
	
	protected void appendSection(StringBuilder sb, Terminal terminal, int padWidth, EnumSet flags,
			ReceiptSection section, List responses, CardServiceType transactionType) {
		MutableFlag hasValue = new MutableFlag(false);
		String leftString = "";
		String centerString = "";
		String rightString = "";
		for(ReceiptLine line : (List<ReceiptLine>) section.lines) {
			String addendum = null;
			switch (line.getKind()) {
			case FIELD_ACQ_ID:
				addendum = lookupFieldValue(responses, TransactionDataField.ACQ_ID, hasValue);
				break;
			case FIELD_CARD_NUMBER_PRINTABLE_CARDHOLDER:
				addendum = lookupFieldValue(responses, TransactionDataField.CARD_NUMBER_PRINTABLE_CARDHOLDER, hasValue);
				break;
			case FIELD_CARD_NUMBER_PRINTABLE_MERCHANT:
				addendum = lookupFieldValue(responses, TransactionDataField.CARD_NUMBER_PRINTABLE_MERCHANT, hasValue);
				break;
			case FIELD_AMOUNT:
				addendum = lookupFieldValue(responses, TransactionDataField.AMOUNT, hasValue);
				break;
			case FIELD_AMOUNT_DCC:
				addendum = lookupFieldValue(responses, TransactionDataField.AMOUNT_DCC, hasValue);
				break;
			case FIELD_AMOUNT_OTHER:
				addendum = lookupFieldValue(responses, TransactionDataField.AMOUNT_OTHER, hasValue);
				break;
			case FIELD_AID:
				addendum = lookupFieldValue(responses, TransactionDataField.AID, hasValue);
				break;
			case FIELD_AUTH_CODE:
				addendum = lookupFieldValue(responses, TransactionDataField.AUTH_CODE, hasValue);
				break;
			case FIELD_ACC_PER:
				addendum = lookupFieldValue(responses, TransactionDataField.ACC_PER, hasValue);
				break;
			case FIELD_BRAND_NAME:
				addendum = lookupFieldValue(responses, TransactionDataField.BRAND_NAME, hasValue);
				break;
			case FIELD_CURRENCY:
				addendum = lookupFieldValue(responses, TransactionDataField.CURRENCY, hasValue);
				break;
			case FIELD_CURRENCY_DCC:
				addendum = lookupFieldValue(responses, TransactionDataField.CURRENCY_DCC, hasValue);
				break;
			case FIELD_DCC_DISCLAIMER:
				addendum = lookupFieldValue(responses, TransactionDataField.DCC_DISCLAIMER, hasValue);
				break;
			case FIELD_DISCLAIMER:
				addendum = lookupFieldValue(responses, TransactionDataField.DISCLAIMER, hasValue);
				break;
			case FIELD_ACT_ID:
				addendum = lookupFieldValue(responses, TransactionDataField.ACT_ID, hasValue);
				break;
			case FIELD_EXPONENT:
				addendum = lookupFieldValue(responses, TransactionDataField.EXPONENT, hasValue);
				break;
			case FIELD_EXPONENT_DCC:
				addendum = lookupFieldValue(responses, TransactionDataField.EXPONENT_DCC, hasValue);
				break;
			case FIELD_MARKUP_DCC:
				addendum = lookupFieldValue(responses, TransactionDataField.MARKUP_DCC, hasValue);
				break;
			case FIELD_MARKUP_EXPONENT_DCC:
				addendum = lookupFieldValue(responses, TransactionDataField.MARKUP_EXPONENT_DCC, hasValue);
				break;
			case FIELD_POS_ENTRY_MODE:
				addendum = lookupFieldValue(responses, TransactionDataField.POS_ENTRY_MODE, hasValue);
				break;
			case FIELD_RATE_DCC:
				addendum = lookupFieldValue(responses, TransactionDataField.RATE_DCC, hasValue);
				break;
			case FIELD_RATE_EXPONENT_DCC:
				addendum = lookupFieldValue(responses, TransactionDataField.RATE_EXPONENT_DCC, hasValue);
				break;
			case FIELD_TIME_STAMP_DATE:
				addendum = lookupFieldValue(responses, TransactionDataField.TIME_STAMP_DATE, hasValue);
				break;
			case FIELD_TIME_STAMP_TIME:
				addendum = lookupFieldValue(responses, TransactionDataField.TIME_STAMP_TIME, hasValue);
				break;
			case FIELD_TRM_ID:
				addendum = lookupFieldValue(responses, TransactionDataField.TRM_ID, hasValue);
				break;
			case FIELD_TRX_REF_NUM:
				addendum = lookupFieldValue(responses, TransactionDataField.TRX_REF_NUM, hasValue);
				break;
			case FIELD_TRX_SEQ_CNT:
				addendum = lookupFieldValue(responses, TransactionDataField.TRX_SEQ_CNT, hasValue);
				break;
			case FIELD_CARD_EXPIRY_DATE:
				addendum = lookupFieldValue(responses, TransactionDataField.CARD_EXPIRY_DATE, hasValue);
				break;
			case FIELD_CARD_NUMBER_ENC:
				addendum = lookupFieldValue(responses, TransactionDataField.CARD_NUMBER_ENC, hasValue);
				break;
			case FIELD_AMOUNT_SALDO:
				addendum = lookupFieldValue(responses, TransactionDataField.AMOUNT_SALDO, hasValue);
				break;
			case FIELD_ECR_SEQ_CNT:
				addendum = lookupFieldValue(responses, TransactionDataField.ECR_SEQ_COUNTER, hasValue);
				break;
			case FIELD_NUMBER_OF_INSTALLMENTS:
				addendum = lookupFieldValue(responses, TransactionDataField.NUMBER_OF_INSTALLMENTS, hasValue);
				break;
			case FIELD_TENDER_NAME:
				addendum = lookupFieldValue(responses, TransactionDataField.TENDER_NAME, hasValue);
				break;
			case FIELD_INSTALLMENT_DISCLAIMER:
				addendum = lookupFieldValue(responses, TransactionDataField.INSTALLMENT_DISCLAIMER, hasValue);
				break;
			case FIELD_TENDER_OR_BRAND_NAME:
				MutableFlag localFlag = new MutableFlag(false);
				addendum = lookupFieldValue(responses, TransactionDataField.TENDER_NAME, localFlag);
				if(localFlag.hasContent) {
					hasValue.hasContent = true;
				} else {
					addendum = lookupFieldValue(responses, TransactionDataField.BRAND_NAME, hasValue);
				}
				break;
			case POS_ID:
				addendum = terminal.getSerialNumber();
				hasValue.hasContent = true;
				break;
			case TEXT:
				addendum = line.getText();
				break;
			case TRANSACTION_TYPE:
				switch (transactionType) {
				case CREDIT:
					addendum = "Gutschrift";
					break;
				case PURCHASE:
					addendum = "Buchung";
					break;
				case REVERSAL:
					addendum = "Storno";
					break;
				}
				hasValue.hasContent = true;
				break;
			case USER_ID:
				addendum = terminal.getSequenceNumber() + "";
				hasValue.hasContent = true;
				break;
			}
			
			if(addendum == null) {
				continue;
			}
			
			// append to the column matching the line's alignment
			switch (line.getAlignment()) {
				case LEFT: leftString += addendum; break;
				case RIGHT: rightString += addendum; break;
				case CENTER: centerString += addendum; break;
			}
		}
		
		// skip the section when its condition is not met
		switch(section.condition) {
			case ECR_INFO: {
				if(flags.contains(ReceiptSuppression.SUPPRESS_ECR_INFO)) {
					return;
				}
			} break;
			case EFT_INFO: {
				if(flags.contains(ReceiptSuppression.SUPPRESS_EFT_INFO)) {
					return;
				}
			} break;
			case SIGNATURE: {
				if(flags.contains(ReceiptSuppression.SUPPRESS_SIGNATURE)) {
					return;
				}
			} break;
			case HAS_VALUES: {
				if(!hasValue.hasContent) {
					return;
				}
			} break;
			case INSTALLMENT: {
				if(!containsField(responses, TransactionDataField.NUMBER_OF_INSTALLMENTS)) {
					return;
				}
			} break;
		}
		
		// print
		List leftLines = new ArrayList(Arrays.asList(leftString.split("\n")));
		List centerLines = new ArrayList(Arrays.asList(centerString.split("\n")));
		List rightLines = new ArrayList(Arrays.asList(rightString.split("\n")));
		int maxLines = 0;
		maxLines += 1;
		if(leftLines.size() > maxLines) {
			maxLines = leftLines.size();
		}
		
		if(centerLines.size() > maxLines) {
			maxLines = centerLines.size();
		}
		
		if(rightLines.size() > maxLines) {
			maxLines = rightLines.size();
		}
		
		while(leftLines.size() < maxLines) {
			leftLines.add("");
		}
		
		while(centerLines.size() < maxLines) {
			centerLines.add("");
		}
		
		while(rightLines.size() < maxLines) {
			rightLines.add("");
		}
		
		for(int i = 0; i < maxLines; i++) {
			this.appendPaddedLine(sb, padWidth, (String) leftLines.get(i), (String) centerLines.get(i), (String) rightLines.get(i), section.fill);
		}
	}

	protected void appendSections(StringBuilder sb, Terminal terminal, int padWidth, EnumSet flags, List responses,
			CardServiceType transactionType, List sections) {
		MessageBlock status = terminal.getStatus();
		Iterator iter;
		if (status != null && !flags.contains(ReceiptSuppression.SUPPRESS_HEADER)) {
			for (iter = status.getItems().iterator(); iter.hasNext();) {
				String line = (String) iter.next();
				this.appendPaddedLine(sb, padWidth, line, "", "", Character.valueOf(' '));
			}
		}

		iter = sections.iterator();

		while (iter.hasNext()) {
			ReceiptSection section = (ReceiptSection) iter.next();
			this.appendSection(sb, terminal, padWidth, flags, section, responses, transactionType);
		}

		if (hasField(responses, TransactionDataField.AMOUNT_SALDO)) {
			iter = this.saldoSections.iterator();

			while (iter.hasNext()) {
				ReceiptSection section = (ReceiptSection) iter.next();
				this.appendSection(sb, terminal, padWidth, flags, section, responses, transactionType);
			}
		}

	}

	protected PrintJob findLayout(Terminal terminal, ReceiptRecipient recipient) {
		Iterator iter = terminal.getMerchantConfigs().iterator();

		while (iter.hasNext()) {
			PrintJob layout = (PrintJob) iter.next();
			if (layout.getRecipient() == recipient) {
				return layout;
			}
		}

		return null;
	}

	protected boolean containsField(List receiptItems, TransactionDataField field) {
		Iterator iter = receiptItems.iterator();

		while (iter.hasNext()) {
			ReceiptItem item = (ReceiptItem) iter.next();
			if (item.getReceiptItemType() == field) {
				return true;
			}
		}

		return false;
	}

	protected boolean hasField(List receiptItems, TransactionDataField field) {
		Iterator iter = receiptItems.iterator();

		while (iter.hasNext()) {
			ReceiptItem item = (ReceiptItem) iter.next();
			if (item.getReceiptItemType() == field) {
				return true;
			}
		}

		return false;
	}

	protected String lookupFieldValue(List responses, TransactionDataField itemType, MutableFlag hasValue) {
		Iterator iter = responses.iterator();

		while (iter.hasNext()) {
			ReceiptItem item = (ReceiptItem) iter.next();
			if (item.getReceiptItemType() == itemType) {
				if (item.getValue() == null || item.getValue().isEmpty()) {
					return this.missingValue;
				}

				hasValue.hasContent = true;
				return item.getValue();
			}
		}

		return this.missingValue;
	}

	public void setMissingValue(String missingValue) {
		this.missingValue = missingValue;
	}

	public void setEcrSections(List ecrSections) {
		this.ecrSections.clear();
		Iterator iter = ecrSections.iterator();

		while (iter.hasNext()) {
			ReceiptPrinter.ReceiptSection section = (ReceiptPrinter.ReceiptSection) iter.next();
			this.ecrSections.add(section);
		}

	}

	public void setEftSections(List eftSections) {
		this.eftSections.clear();
		Iterator iter = eftSections.iterator();

		while (iter.hasNext()) {
			ReceiptPrinter.ReceiptSection section = (ReceiptPrinter.ReceiptSection) iter.next();
			this.eftSections.add(section);
		}

	}

}
