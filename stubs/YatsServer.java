// Stand-in for the yats log server, which cannot be had here. Run: java stubs/YatsServer.java PORT
// It accepts POST /metric with a message {"mtime": ..., "name": "...", "value": "<Base64>"}, decodes
// the value and appends "<client> <mtime> <name> <text>" to its output.
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YatsServer {

    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"?([^\",}]*)\"?");

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/metric", exchange -> {
            int status = 405;
            if ("POST".equals(exchange.getRequestMethod())) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Map<String, String> fields = new HashMap<>();
                Matcher m = FIELD.matcher(body);
                while (m.find())
                    fields.put(m.group(1), m.group(2));
                try {
                    String text = new String(Base64.getDecoder().decode(fields.getOrDefault("value", "")), StandardCharsets.UTF_8);
                    System.out.printf("%s %s %s %s%n", exchange.getRequestHeaders().getFirst("X-SSL-Client-CN"),
                            fields.get("mtime"), fields.get("name"), text);
                    status = 200;
                } catch (IllegalArgumentException e) {
                    status = 400;
                }
            }
            byte[] answer = (status == 200 ? "{}" : "{\"error\": " + status + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(answer);
            }
        });
        server.start();
        System.out.println("yats log stand-in on port " + args[0]);
    }
}
