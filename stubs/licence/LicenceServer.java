// Stand-in for the licence/registration server, for tries on this machine. It ALWAYS REFUSES: every
// registration or trial request gets status 2 (invalid licence code) in the reply format the app
// parses, so the app stays on its registration screen. It never grants a licence or a trial.
// Start: java stubs/licence/LicenceServer.java <port>
// The app reaches it through the descriptor attribute Registration-URL, e.g.
//   Registration-URL: http://localhost:<port>/regServer/registration
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;

public class LicenceServer {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : "8080");
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            System.out.println("refused " + exchange.getRequestURI());
            byte[] body = "<html><body><pre>\r\nStatus2\r\n</pre></body></html>".getBytes("US-ASCII");
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("licence stand-in (always refuses) listening on port " + port);
    }
}
