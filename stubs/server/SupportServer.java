/*
 * Stand-in for the app maker's support server, which receives the messages that
 * MessageSenderService sends anonymously (the app's string resource kr_message_server_url,
 * http://127.0.0.1:8089/messages). It takes form-encoded POSTs to /messages with the fields
 * subject, message and device_info, prints each, appends it to a file and answers 200.
 *
 * Run: java stubs/server/SupportServer.java [port] [file]   (defaults 8089, target/support-messages.txt)
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

public class SupportServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path file = Paths.get(args.length > 1 ? args[1] : "target/support-messages.txt");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/messages", exchange -> {
            Map<String, String> fields = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            String entry = "=== " + LocalDateTime.now() + "\n"
                    + "Subject: " + fields.getOrDefault("subject", "") + "\n"
                    + "Message: " + fields.getOrDefault("message", "") + "\n"
                    + "Device info: " + fields.getOrDefault("device_info", "") + "\n\n";
            System.out.print(entry);
            if (file.getParent() != null)
                Files.createDirectories(file.getParent());
            Files.writeString(file, entry, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            byte[] ok = "OK".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, ok.length);
            exchange.getResponseBody().write(ok);
            exchange.close();
        });
        server.start();
        System.out.println("Support server on http://127.0.0.1:" + port + "/messages, keeping messages in " + file);
    }
}
