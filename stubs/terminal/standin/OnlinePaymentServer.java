/*
 * Serves a small JSON payment API on the loopback address. The constructor binds and starts the
 * HTTP server; handle checks the Basic authorization header and parses the body; answer checks the
 * customer id and any terminal id, then dispatches on the path below /api/. Transactions, stored
 * cards and the alias behind each transaction live in maps that handle and the public getters
 * touch only while holding this object's lock. Authorizations and direct refunds enter as
 * AUTHORIZED. Capture and cancel require that state, while a referenced refund requires CAPTURED
 * and at most the booked amount. Every answer echoes the request's RequestHeader as
 * ResponseHeader, and each Failure becomes its HTTP status plus a JSON error whose Behavior is
 * DO_NOT_RETRY for 402 and ABORT otherwise.
 */
package terminal.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the online payment server that the terminal library's online route talks to (a
 * server that can't be had): HTTP on loopback, JSON bodies, Basic authentication, so that a run and
 * the tests reach it through TerminalConfig's base URL ({@link #getBaseUrl()}).
 * <p>
 * It keeps one merchant account (customer id, terminal id, user and password) and a vault of
 * stored cards by alias. It authorizes with an alias or with the card of an earlier transaction,
 * captures (books) and cancels authorizations, refunds to an alias or against a booked
 * transaction, reports a transaction by its id and closes the batch of booked transactions. A
 * failed request gets an HTTP error status and a JSON error: its name, message and behavior.
 * <p>
 * Run on its own: {@code java terminal.standin.OnlinePaymentServer [port]} (default 8443), with
 * customer id 401860, terminal id 17720001, user "terminal", password "secret" and the card alias
 * "alias-visa".
 */
public class OnlinePaymentServer implements Closeable {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    /** A failed request: HTTP status, error name and message. */
    private static class Failure extends Exception {
        final int status;
        final String name;

        Failure(int status, String name, String message) {
            super(message);
            this.status = status;
            this.name = name;
        }
    }

    private final HttpServer server;
    private final String customerId;
    private final long terminalId;
    private final String authorization;
    private final Map<String, JsonObject> cards = new HashMap<>();
    private final Map<String, JsonObject> transactions = new HashMap<>();
    private final Map<String, String> cardOfTransaction = new HashMap<>();
    private int closedBatches;

    public OnlinePaymentServer(int port, String customerId, long terminalId, String user, String password)
            throws IOException {
        this.customerId = customerId;
        this.terminalId = terminalId;
        this.authorization = "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    /** Stores a card under an alias: its brand, masked number and expiry. */
    public synchronized void addCard(String alias, String brand, String maskedNumber, int expiryMonth, int expiryYear) {
        JsonObject card = new JsonObject();
        JsonObject brandObject = new JsonObject();
        brandObject.addProperty("Name", brand);
        card.add("Brand", brandObject);
        JsonObject info = new JsonObject();
        info.addProperty("MaskedNumber", maskedNumber);
        info.addProperty("ExpiryYear", expiryYear);
        info.addProperty("ExpiryMonth", expiryMonth);
        card.add("CardInfo", info);
        cards.put(alias, card);
    }

    /** The status of a transaction (PENDING, AUTHORIZED, CAPTURED, CANCELED), or null if unknown. */
    public synchronized String getStatus(String transactionId) {
        JsonObject transaction = transactions.get(transactionId);
        return transaction == null ? null : transaction.get("Status").getAsString();
    }

    /** The amount of a transaction in minor units, as it stands (a capture may have lowered it). */
    public synchronized long getAmount(String transactionId) {
        return transactions.get(transactionId).getAsJsonObject("Amount").get("Value").getAsLong();
    }

    public synchronized int getClosedBatches() {
        return closedBatches;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject answer;
        try {
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                throw new Failure(401, "AUTHENTICATION_FAILED", "Unable to authenticate the request");
            }
            JsonObject request;
            try (InputStream in = exchange.getRequestBody()) {
                request = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new Failure(400, "VALIDATION_FAILED", "The body is no JSON object");
            }
            String path = exchange.getRequestURI().getPath().substring("/api/".length());
            synchronized (this) {
                answer = answer(path, request);
            }
            answer.add("ResponseHeader", request.get("RequestHeader"));
        } catch (Failure failure) {
            status = failure.status;
            answer = new JsonObject();
            answer.addProperty("Behavior", failure.status == 402 ? "DO_NOT_RETRY" : "ABORT");
            answer.addProperty("ErrorName", failure.name);
            answer.addProperty("ErrorMessage", failure.getMessage());
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject answer(String path, JsonObject request) throws Failure {
        JsonObject header = object(request, "RequestHeader");
        if (!customerId.equals(text(header, "CustomerId"))) {
            throw new Failure(403, "PERMISSION_DENIED", "Unknown customer");
        }
        if (request.has("TerminalId") && request.get("TerminalId").getAsLong() != terminalId) {
            throw new Failure(403, "PERMISSION_DENIED", "Unknown terminal");
        }
        switch (path) {
            case "Transaction/AuthorizeDirect":
                return transaction(book("PAYMENT", amount(object(request, "Payment")), alias(request)));
            case "Transaction/AuthorizeReferenced":
                return transaction(book("PAYMENT", amount(object(request, "Payment")),
                        cardOfTransaction.get(id(find(object(request, "TransactionReference"))))));
            case "Transaction/RefundDirect":
                return transaction(book("REFUND", amount(object(request, "Refund")), alias(request)));
            case "Transaction/Refund": {
                JsonObject source = find(object(request, "SourceReference"));
                JsonObject refund = amount(object(request, "Refund"));
                if (!"CAPTURED".equals(text(source, "Status"))) {
                    throw new Failure(402, "TRANSACTION_IN_WRONG_STATE", "Only a booked transaction is refunded");
                }
                if (value(refund) > value(source.getAsJsonObject("Amount"))) {
                    throw new Failure(400, "AMOUNT_INVALID", "The refund exceeds the transaction");
                }
                return transaction(book("REFUND", refund, cardOfTransaction.get(id(source))));
            }
            case "Transaction/Capture": {
                JsonObject transaction = authorized(find(object(request, "TransactionReference")));
                if (request.has("Amount")) {
                    JsonObject amount = amount(request);
                    if (value(amount) > value(transaction.getAsJsonObject("Amount"))) {
                        throw new Failure(400, "AMOUNT_INVALID", "The capture exceeds the authorization");
                    }
                    transaction.add("Amount", amount);
                }
                transaction.addProperty("Status", "CAPTURED");
                JsonObject answer = new JsonObject();
                answer.addProperty("Status", "CAPTURED");
                answer.addProperty("Date", now());
                return answer;
            }
            case "Transaction/Cancel": {
                JsonObject transaction = authorized(find(object(request, "TransactionReference")));
                transaction.addProperty("Status", "CANCELED");
                JsonObject answer = new JsonObject();
                answer.addProperty("TransactionId", id(transaction));
                answer.addProperty("Date", now());
                return answer;
            }
            case "Transaction/Inquire":
                return transaction(find(object(request, "TransactionReference")));
            case "Transaction/AcquireTransaction":
                throw new Failure(402, "TOKEN_INVALID", "No transaction was issued for this token");
            case "Batch/Close":
                closedBatches++;
                return new JsonObject();
            default:
                throw new Failure(400, "ACTION_NOT_SUPPORTED", "Unknown service " + path);
        }
    }

    private JsonObject book(String type, JsonObject amount, String alias) {
        JsonObject transaction = new JsonObject();
        String id = UUID.randomUUID().toString().replace("-", "");
        transaction.addProperty("Type", type);
        transaction.addProperty("Status", "AUTHORIZED");
        transaction.addProperty("Id", id);
        transaction.addProperty("Date", now());
        transaction.add("Amount", amount);
        transactions.put(id, transaction);
        cardOfTransaction.put(id, alias);
        return transaction;
    }

    private JsonObject transaction(JsonObject transaction) {
        JsonObject answer = new JsonObject();
        answer.add("Transaction", transaction.deepCopy());
        answer.add("PaymentMeans", cards.get(cardOfTransaction.get(id(transaction))).deepCopy());
        return answer;
    }

    private String alias(JsonObject request) throws Failure {
        String alias = text(object(object(request, "PaymentMeans"), "Alias"), "Id");
        if (!cards.containsKey(alias)) {
            throw new Failure(402, "ALIAS_INVALID", "Unknown card alias");
        }
        return alias;
    }

    private JsonObject find(JsonObject reference) throws Failure {
        JsonObject transaction = transactions.get(text(reference, "TransactionId"));
        if (transaction == null) {
            throw new Failure(402, "TRANSACTION_NOT_FOUND", "Unknown transaction");
        }
        return transaction;
    }

    private static JsonObject authorized(JsonObject transaction) throws Failure {
        String status = text(transaction, "Status");
        if (status.equals("CAPTURED")) {
            throw new Failure(402, "TRANSACTION_ALREADY_CAPTURED", "The transaction is booked already");
        }
        if (!status.equals("AUTHORIZED")) {
            throw new Failure(402, "TRANSACTION_IN_WRONG_STATE", "The transaction is " + status);
        }
        return transaction;
    }

    /** The amount (value in minor units and currency) that the object holds; it must be positive. */
    private static JsonObject amount(JsonObject holder) throws Failure {
        JsonObject amount = object(holder, "Amount");
        try {
            if (value(amount) <= 0 || text(amount, "Currency").length() != 3) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            throw new Failure(400, "AMOUNT_INVALID", "Invalid amount");
        }
        return amount.deepCopy();
    }

    private static long value(JsonObject amount) {
        return Long.parseLong(amount.get("Value").getAsString());
    }

    private static String id(JsonObject transaction) {
        return transaction.get("Id").getAsString();
    }

    private static String now() {
        return OffsetDateTime.now().format(DATE);
    }

    private static JsonObject object(JsonObject holder, String name) throws Failure {
        JsonElement member = holder.get(name);
        if (member == null || !member.isJsonObject()) {
            throw new Failure(400, "VALIDATION_FAILED", "Missing " + name);
        }
        return member.getAsJsonObject();
    }

    private static String text(JsonObject holder, String name) throws Failure {
        JsonElement member = holder.get(name);
        if (member == null || !member.isJsonPrimitive()) {
            throw new Failure(400, "VALIDATION_FAILED", "Missing " + name);
        }
        return member.getAsString();
    }

    public static void main(String[] args) throws IOException {
        OnlinePaymentServer server = new OnlinePaymentServer(args.length > 0 ? Integer.parseInt(args[0]) : 8443,
                "401860", 17720001L, "terminal", "secret");
        server.addCard("alias-visa", "VISA", "xxxxxxxxxxxx0004", 12, 2030);
        System.out.println("Online payment server at " + server.getBaseUrl());
    }
}
