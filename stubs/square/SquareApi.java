package square;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Square's API, a server that can't be had, on loopback: the lookup of a transaction
 * (GET v2/locations/LOCATION/transactions/ID) that the app makes after a charge in Square's
 * point-of-sale app. The app reaches it at the login detail SQUAREURL. It answers from its own
 * payments: a completed one with its tender's amount, any other (a declined card leaves none) as
 * not found, and a request without the merchant's access token or for another location as refused.
 */
public class SquareApi implements AutoCloseable {
    /** The completed payments of the location: transaction id to the amount in the currency's cents. */
    public final Map<String, Integer> payments = new ConcurrentHashMap<>();
    /** Each request's path. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final String accessToken;
    private final String locationId;
    private final String currency;
    private final HttpServer server;

    public SquareApi(String accessToken, String locationId, String currency) throws IOException {
        this.accessToken = accessToken;
        this.locationId = locationId;
        this.currency = currency;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL for SQUAREURL, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        String prefix = "/v2/locations/" + locationId + "/transactions/";
        Integer amount = path.startsWith(prefix) ? payments.get(path.substring(prefix.length())) : null;
        int status;
        String answer;
        if (!("Bearer " + accessToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            answer = "{\"errors\":[{\"category\":\"AUTHENTICATION_ERROR\",\"code\":\"UNAUTHORIZED\"}]}";
        } else if (amount == null) {
            status = 404;
            answer = "{\"errors\":[{\"category\":\"INVALID_REQUEST_ERROR\",\"code\":\"NOT_FOUND\"}]}";
        } else {
            status = 200;
            answer = "{\"transaction\":{\"id\":\"" + path.substring(prefix.length()) + "\",\"location_id\":\"" + locationId
                    + "\",\"tenders\":[{\"type\":\"CARD\",\"amount_money\":{\"amount\":" + amount + ",\"currency\":\"" + currency + "\"}}]}}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
