package app.xml;

/** Base of the request, response and notification classes of the talteza protocol. */
public abstract class TransactionRequest2 extends TransactionRequest {
}
