package app.xml;

/** A message that the library sends to the terminal, or that answers one. */
public abstract class TransactionRequest extends Message {
}
