// Stand-in for a VPN server's provisioning API (POST /connect), for runs and tests on this machine.
// Start: java stubs/ProvisioningServer.java <port> <token>
// It keeps its own X25519 key pair, answers 401 to a wrong Authorization header and 400 to a bad body
// or key, and gives each new username the next address of 10.8.0.0/24 (the same one on a repeat).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProvisioningServer {
    private static final Map<String, Integer> addresses = new HashMap<>();

    public static void main(String[] args) throws Exception {
        String token = args[1];
        byte[] encoded = KeyPairGenerator.getInstance("X25519").generateKeyPair().getPublic().getEncoded();
        // The X.509 encoding ends with the 32 raw key bytes that WireGuard uses.
        String publicKey = Base64.getEncoder().encodeToString(Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length));
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/connect", exchange -> {
            if (!token.equals(exchange.getRequestHeaders().getFirst("Authorization"))) { reply(exchange, 401, "{\"error\":\"unauthorized\"}"); return; }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String username = field(body, "username"), key = field(body, "public_key");
            if (username == null || username.isEmpty() || !isKey(key)) { reply(exchange, 400, "{\"error\":\"bad request\"}"); return; }
            int host;
            synchronized (addresses) { host = addresses.computeIfAbsent(username, u -> addresses.size() + 2); }
            String called = exchange.getRequestHeaders().getFirst("Host");
            String endpoint = (called == null ? "127.0.0.1" : called.replaceFirst(":\\d+$", "")) + ":51820";
            System.out.println(username + " " + key + " -> 10.8.0." + host);
            reply(exchange, 200, String.format("{\"username\":\"%s\",\"address\":\"10.8.0.%d/32\",\"server_public_key\":\"%s\",\"endpoint\":\"%s\"}",
                    username, host, publicKey, endpoint));
        });
        server.start();
        System.out.println("provisioning stand-in on port " + args[0] + ", public key " + publicKey);
    }

    private static String field(String json, String name) {
        // A JSON string value; escapes such as \/ (written by Android's org.json) stand for the character after them.
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static boolean isKey(String key) {
        try {
            return key != null && Base64.getDecoder().decode(key).length == 32;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
