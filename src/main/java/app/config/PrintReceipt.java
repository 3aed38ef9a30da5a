/*
 * Immutable print job that pairs the receipt data with the amount, card data, a disclaimer and
 * transaction information, all fixed at construction. Only the receipt has a getter; toString
 * prints the other values, with the card data masked by CardData's own toString.
 */
package app.config;

/**
 * print receipt container transfer model
 */
public class PrintReceipt {
    private final Money amount;
    private final Receipt printData;
    private final CardData cardData;
    private final String disclaimer;
    private final TransactionInformation transactionInformation;

    public PrintReceipt(
            Money amount, Receipt printData, CardData cardData,
            String disclaimer, TransactionInformation transactionInformation)
    {
        this.amount = amount;
        this.printData = printData;
        this.cardData = cardData;
        this.disclaimer = disclaimer;
        this.transactionInformation = transactionInformation;
    }

    /**
     * PrintData to print.
     */
    public Receipt getPrintData() {
        return printData;
    }

    @Override
    public String toString()
    {
        return getClass().getCanonicalName()+"("+
                "amount="+amount+" "+
                "printData="+printData+" "+
                "cardData="+cardData+" "+
                "disclaimer="+disclaimer+" "+
                "transactionInformation="+transactionInformation+")";
    }
}
