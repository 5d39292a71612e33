// Stand-in for a remote ActivityPub inbox, which cannot be reached here. Run: java stubs/InboxServer.java PORT
// It accepts POSTs on any path and prints each activity, one block per request:
// "POST <path>", "Date: ...", "Signature: ...", then the body on one line.
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class InboxServer {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            if ("POST".equals(exchange.getRequestMethod())) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                synchronized (System.out) {
                    System.out.println("POST " + exchange.getRequestURI().getPath());
                    System.out.println("Date: " + exchange.getRequestHeaders().getFirst("Date"));
                    System.out.println("Signature: " + exchange.getRequestHeaders().getFirst("Signature"));
                    System.out.println(body.replace("\n", " "));
                    System.out.flush();
                }
                exchange.sendResponseHeaders(202, -1);
            } else {
                exchange.sendResponseHeaders(405, -1);
            }
            exchange.close();
        });
        server.start();
        System.out.println("inbox stand-in on port " + args[0]);
    }
}
