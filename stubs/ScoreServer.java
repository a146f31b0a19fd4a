/*
 * Stand-in for the game's score server, for running and testing the game on this machine. It
 * answers GET ?b=<score>&v=1 with the rank of that score among all the scores it has received
 * since it started (1 is the best, the highest score), and 400 when b is not a number.
 *
 *     java stubs/ScoreServer.java [port]        (port 8088 by default)
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ScoreServer {
    private static final List<Long> scores = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            Long score = null;
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("b=")) {
                    try {
                        score = Long.parseLong(pair.substring(2));
                    } catch (NumberFormatException e) {
                        score = null;
                    }
                }
            }
            byte[] body;
            int status;
            if (score == null) {
                status = 400;
                body = "NO SCORE".getBytes(StandardCharsets.US_ASCII);
            } else {
                int rank = 1;
                synchronized (scores) {
                    scores.add(score);
                    for (long other : scores) {
                        if (other > score) {
                            rank++;
                        }
                    }
                }
                status = 200;
                body = ("RANK " + rank).getBytes(StandardCharsets.US_ASCII);
            }
            System.out.println(exchange.getRequestURI() + " -> " + status + " " + new String(body, StandardCharsets.US_ASCII));
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("score server on 127.0.0.1:" + port);
    }
}
