// Stand-in for the app's servers, which cannot be had here: one small HTTP server on 127.0.0.1 that
// answers the exchange-rate request, the IP-location request and the privacy-policy page.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class StubServer {
    public static final String RATES_PATH = "/xcurrency/v1/convert";
    public static final String LOCATION_PATH = "/v1/location";
    public static final String PRIVACY_PATH = "/calculator/privacy";

    private static final Map<String, String[]> PRIVACY_PAGES = new LinkedHashMap<>();

    static {
        PRIVACY_PAGES.put("en", new String[] {"Privacy policy",
                "The calculator keeps your calculations on this device. It asks a server for exchange rates and for the country of your network address, and sends nothing else."});
        PRIVACY_PAGES.put("fr", new String[] {"Politique de confidentialité",
                "La calculatrice garde vos calculs sur cet appareil. Elle demande à un serveur les taux de change et le pays de votre adresse réseau, et n'envoie rien d'autre."});
    }

    private final Map<String, BigDecimal> ratesPerUsd = new LinkedHashMap<>();
    private HttpServer server;
    /** The country the IP-location request reports. */
    private volatile String country = "NG";

    public StubServer() throws IOException {
        Properties table = new Properties();
        try (InputStream in = StubServer.class.getResourceAsStream("rates.properties")) {
            table.load(in);
        }
        for (String code : table.stringPropertyNames()) {
            ratesPerUsd.put(code, new BigDecimal(table.getProperty(code)));
        }
    }

    /** Starts on a free port of 127.0.0.1 and returns its base address, "http://127.0.0.1:port". */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(RATES_PATH, this::rates);
        server.createContext(LOCATION_PATH, exchange -> send(exchange, 200, "application/json",
                "{\"resultCode\":\"200\",\"data\":\"" + country + "\"}"));
        server.createContext(PRIVACY_PATH, this::privacy);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * from=USD&to=EUR,JPY (form body or query): the "mid" of each known target per unit of from. The list stands
     * under "data" for today's app and at the top as well, where the app's older screens read it.
     */
    private void rates(HttpExchange exchange) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (exchange.getRequestURI().getRawQuery() != null) {
            form = exchange.getRequestURI().getRawQuery() + "&" + form;
        }
        Map<String, String> fields = parse(form);
        BigDecimal base = ratesPerUsd.get(fields.getOrDefault("from", ""));
        if (base == null) {
            send(exchange, 200, "application/json", "{\"resultCode\":\"400\",\"message\":\"unknown base\",\"data\":{\"to\":[]}}");
            return;
        }
        StringBuilder to = new StringBuilder();
        for (String code : fields.getOrDefault("to", "").split(",")) {
            BigDecimal rate = ratesPerUsd.get(code.trim());
            if (rate != null) {
                to.append(to.length() == 0 ? "" : ",").append("{\"symbol\":\"").append(code.trim()).append("\",\"mid\":")
                        .append(rate.divide(base, MathContext.DECIMAL64).toPlainString()).append('}');
            }
        }
        send(exchange, 200, "application/json",
                "{\"resultCode\":\"200\",\"message\":\"success\",\"data\":{\"to\":[" + to + "]},\"to\":[" + to + "]}");
    }

    /** The page in the asked language, lang=fr; English for any other. */
    private void privacy(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String[] page = PRIVACY_PAGES.getOrDefault(parse(query == null ? "" : query).get("lang"), PRIVACY_PAGES.get("en"));
        send(exchange, 200, "text/html; charset=utf-8",
                "<!DOCTYPE html><html><head><title>" + page[0] + "</title></head><body><h1>" + page[0] + "</h1><p>"
                        + page[1] + "</p></body></html>");
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
