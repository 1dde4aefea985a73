// Stand-in for SpigotMC's update API: a loopback HTTP server that answers ?resource=ID with the
// version given for ID. Arguments: PORT ID=VERSION...
package standin;

import java.io.*;
import java.net.*;
import java.util.*;

import com.sun.net.httpserver.HttpServer;

public class UpdateApi {
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
    }

    public static HttpServer start(int port, String... versions) throws IOException {
        Properties latest = new Properties();
        latest.load(new StringReader(String.join("\n", versions)));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String version = latest.getProperty(String.valueOf(exchange.getRequestURI().getQuery()).replace("resource=", ""));
            byte[] body = String.valueOf(version).getBytes();
            exchange.sendResponseHeaders(version == null ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
