// Stand-in for Stripe's Checkout Sessions API (a billing service that cannot be reached here).
// Run: java stubs/StripeServer.java PORT, and point the Stripe client at it with
// "apiBase": "http://localhost:PORT" in ~/.stripe-server.json.
// POST /v1/checkout/sessions with a secret key as Bearer token answers a new session: a new id,
// the amount summed from the posted line items (unit_amount times quantity), payment_status
// "unpaid". No payment is ever taken, so no session is ever paid.
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class StripeServer {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/v1/checkout/sessions", exchange -> {
            String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            int status;
            String answer;
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
                answer = "{\"error\": {\"message\": \"Unsupported method\"}}";
            } else if (!authorization.startsWith("Bearer sk_")) {
                status = 401;
                answer = "{\"error\": {\"type\": \"invalid_request_error\", \"message\": \"Invalid API Key provided\"}}";
            } else {
                Map<String, String> form = new HashMap<>();
                for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    String[] kv = pair.split("=", 2);
                    if (kv.length == 2)
                        form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
                long amount = 0;
                for (int i = 0; form.containsKey("line_items[" + i + "][quantity]"); i++)
                    amount += Long.parseLong(form.getOrDefault("line_items[" + i + "][price_data][unit_amount]", "0"))
                            * Long.parseLong(form.get("line_items[" + i + "][quantity]"));
                String id = "cs_test_" + UUID.randomUUID().toString().replace("-", "");
                status = 200;
                answer = String.format("{\"id\": \"%s\", \"object\": \"checkout.session\", \"mode\": \"payment\", "
                        + "\"amount_subtotal\": %d, \"amount_total\": %d, \"currency\": \"%s\", \"payment_status\": \"unpaid\", "
                        + "\"status\": \"open\", \"success_url\": \"%s\", \"cancel_url\": \"%s\"}",
                        id, amount, amount, form.getOrDefault("line_items[0][price_data][currency]", "eur"),
                        form.getOrDefault("success_url", ""), form.getOrDefault("cancel_url", ""));
                System.out.printf("session %s amount %d%n", id, amount);
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        });
        server.start();
        System.out.println("Stripe stand-in on port " + args[0]);
    }
}
