// Stand-in for the licence server, which this project can't have. It listens on 127.0.0.1
// (port 8787, LicenseConfig's default, or the port given as the first argument) and refuses every
// request, whatever its path, method or body: HTTP 403 with {"error":"refused"}. It never issues a
// token, so the program stays in free mode against it.
// Start: java stubs/LicenseServerStandIn.java [port]

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServerStandIn {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = "{\"error\":\"refused\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("licence server stand-in refusing every request on 127.0.0.1:" + server.getAddress().getPort());
    }
}
