/*
 * Stand-in for the app's back-end server (JDK only). It answers from the folder it is given and
 * speaks the two protocols the app uses:
 *  - SyncActivity: ?cmd=Upload&filename=F&CustomerID=C stores the body as <folder>/<C>/<F's name>
 *    and answers OK; ?cmd=GetDatabase&CustomerID=C answers the bytes of <folder>/<C>.sqlite.
 *  - WebConnect (DeviceEngine's commands): a POST to a path answers header "result: 200", header
 *    "Hash" (MD5 of the body) and the file at that path under the folder; a missing file answers
 *    "result: 404" with an "exception" header. A POST that carries a "Hash" header is an upload:
 *    its body is stored at that path and answered "result: 200".
 * Run alone: java stubs/server/standin/BackEndServer.java PORT FOLDER
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class BackEndServer {

    public static HttpServer start(int port, final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange, folder);
            } catch (Exception e) {
                send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, File folder) throws Exception {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String cmd = query.getOrDefault("cmd", "");
        if (cmd.equalsIgnoreCase("Upload")) {
            File target = new File(new File(folder, query.get("CustomerID")), new File(query.get("filename")).getName());
            target.getParentFile().mkdirs();
            Files.write(target.toPath(), body);
            send(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
        } else if (cmd.equalsIgnoreCase("GetDatabase")) {
            File database = new File(folder, query.get("CustomerID") + ".sqlite");
            if (database.isFile()) {
                send(exchange, 200, Files.readAllBytes(database.toPath()));
            } else {
                send(exchange, 404, ("No database for " + query.get("CustomerID")).getBytes(StandardCharsets.UTF_8));
            }
        } else {
            File file = new File(folder, URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8));
            if (exchange.getRequestHeaders().containsKey("Hash")) {
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), body);
                exchange.getResponseHeaders().add("result", "200");
                send(exchange, 200, new byte[0]);
            } else if (file.isFile()) {
                byte[] content = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().add("result", "200");
                exchange.getResponseHeaders().add("Hash", md5(content));
                send(exchange, 200, content);
            } else {
                exchange.getResponseHeaders().add("result", "404");
                exchange.getResponseHeaders().add("exception", "File not found: " + exchange.getRequestURI().getPath());
                send(exchange, 200, new byte[0]);
            }
        }
    }

    private static Map<String, String> parse(String rawQuery) {
        Map<String, String> values = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static String md5(byte[] content) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void send(HttpExchange exchange, int status, byte[] content) throws IOException {
        exchange.sendResponseHeaders(status, content.length == 0 ? -1 : content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args[1]);
        HttpServer server = start(Integer.parseInt(args[0]), folder);
        System.out.println("Stand-in back end on http://127.0.0.1:" + server.getAddress().getPort() + "/ serving " + folder.getAbsolutePath());
    }
}
