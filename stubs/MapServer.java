/*
 * Stand-in for the map server at http://downloads.example/maps/, which can't be had here.
 * It answers request.php from a folder of maps laid out Country/City/map_Name.jpg (with
 * icon_Name.png where a map has an icon) and serves those files. The app's URLs keep their
 * host: point the JVM's http.proxyHost and http.proxyPort at this server.
 * Run: java stubs/MapServer.java PORT FOLDER
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MapServer {

    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/maps/", exchange -> {
            try {
                answer(exchange, folder);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    static void answer(HttpExchange exchange, File folder) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/maps/".length());
        if (!path.equals("request.php")) {
            File file = new File(folder, path);
            send(exchange, file.isFile() ? Files.readAllBytes(file.toPath()) : null);
            return;
        }
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], URLDecoder.decode(parts.length > 1 ? parts[1] : "", StandardCharsets.UTF_8));
        }
        String request = query.getOrDefault("request", "Country");
        File dir = request.equals("City") ? new File(folder, query.getOrDefault("country", ""))
                : request.equals("Map") ? new File(new File(folder, query.getOrDefault("country", "")), query.getOrDefault("city", ""))
                : folder;
        String[] names = dir.list();
        if (names == null) {
            send(exchange, null);
            return;
        }
        Arrays.sort(names);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><List>");
        for (String name : names) {
            if (!request.equals("Map") && new File(dir, name).isDirectory()) {
                xml.append('<').append(request).append('>').append(escape(name)).append("</").append(request).append('>');
            } else if (request.equals("Map") && name.startsWith("map_") && name.endsWith(".jpg")) {
                String map = name.substring(4, name.length() - 4);
                xml.append("<Map file=\"").append(escape(name)).append('"');
                if (new File(dir, "icon_" + map + ".png").isFile()) {
                    xml.append(" icon=\"").append(escape("icon_" + map + ".png")).append('"');
                }
                xml.append('>').append(escape(map)).append("</Map>");
            }
        }
        send(exchange, xml.append("</List>").toString().getBytes(StandardCharsets.UTF_8));
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    /** Sends the bytes with their Content-Length, or 404 when there are none. */
    static void send(HttpExchange exchange, byte[] body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Map server on port " + args[0] + " serving " + args[1]);
    }
}
