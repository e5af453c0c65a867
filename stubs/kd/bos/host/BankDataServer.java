// Stand-in for the bank-data download server: a small HTTP server on 127.0.0.1 that serves one given file.
package kd.bos.host;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.sun.net.httpserver.HttpServer;

public class BankDataServer {

    private final HttpServer server;

    /** Serves the file's bytes at every path; port 0 takes a free port. */
    public BankDataServer(Path file, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] body = Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The URL to put in the public parameter bebankloadurl. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/download";
    }

    public void stop() {
        server.stop(0);
    }

    /** Args: the file to serve and the port; prints the URL and serves until stopped. */
    public static void main(String[] args) throws IOException {
        BankDataServer s = new BankDataServer(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(s.getUrl());
    }
}
