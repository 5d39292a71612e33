// Stand-in for HashiCorp Vault's KV API, which cannot be had here. Run: java stubs/VaultServer.java PORT TOKEN
// A POST whose X-Vault-Token is TOKEN stores the "data" object of its JSON body under the request's
// path; a GET of that path with the token answers {"data": <stored data>}. Other tokens get 403,
// unknown paths 404. Secrets live in memory only.
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VaultServer {

    private static final Map<String, String> secrets = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        String token = args[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int status;
            String answer;
            if (!token.equals(exchange.getRequestHeaders().getFirst("X-Vault-Token"))) {
                status = 403;
                answer = "{\"errors\": [\"permission denied\"]}";
            } else if ("POST".equals(exchange.getRequestMethod())) {
                String data = objectOf(body, "data");
                status = data == null ? 400 : 200;
                answer = data == null ? "{\"errors\": [\"no data\"]}" : "{\"data\": {\"path\": \"" + path + "\"}}";
                if (data != null)
                    secrets.put(path, data);
            } else if (secrets.containsKey(path)) {
                status = 200;
                answer = "{\"data\": " + secrets.get(path) + "}";
            } else {
                status = 404;
                answer = "{\"errors\": []}";
            }
            System.out.printf("%s %s %d%n", exchange.getRequestMethod(), path, status);
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        });
        server.start();
        System.out.println("Vault stand-in on port " + args[0]);
    }

    /** The text of the JSON object under the key, found by matching its braces outside strings. */
    private static String objectOf(String json, String key) {
        int start = json.indexOf("\"" + key + "\"");
        start = start < 0 ? -1 : json.indexOf('{', start);
        if (start < 0)
            return null;
        int depth = 0;
        boolean inString = false;
        for (int i = start; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                if (c == '\\')
                    i++;
                else if (c == '"')
                    inString = false;
            } else if (c == '"') {
                inString = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return json.substring(start, i + 1);
            }
        }
        return null;
    }
}
