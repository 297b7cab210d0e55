package unnamed.stub;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import unnamed.Codec;

/**
 * The HTTP side of the server stand-in on loopback, over the push server's accounts file (data
 * dir/accounts.txt). /register adds an active account, or refuses a login id the file already
 * holds; /renew answers the licence renewal, and refuses every renewal code. Each reply is three
 * lines: a word, a status (0, 1 and 2 are success) and the message in Base64.
 * Usage: AccountServer port dataDir
 */
public final class AccountServer {
    private final File dataDir;

    public AccountServer(File dataDir) {
        this.dataDir = dataDir;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2949;
        new AccountServer(new File(args.length > 1 ? args[1] : "stubs/data")).start(port);
    }

    /** Starts serving in the background; port 0 takes a free one. Returns the port. */
    public int start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/register", this::handle);
        server.createContext("/renew", this::handle);
        // Attachments of the stored mail (PushServer.attachment); the push server reads the base address from http.txt.
        server.createContext("/att", ex -> PushServer.attachment(dataDir, ex));
        Files.write(new File(dataDir, "http.txt").toPath(), ("http://127.0.0.1:" + server.getAddress().getPort()).getBytes(StandardCharsets.UTF_8));
        server.start();
        PushServer.log("http on 127.0.0.1:" + server.getAddress().getPort() + ", data " + dataDir.getAbsolutePath());
        return server.getAddress().getPort();
    }

    /** The query's fields as sent: the app doesn't escape them, and Base64 keeps its '+'. */
    static Map<String, String> query(HttpExchange ex) {
        PushServer.log("<- " + ex.getRequestURI());
        Map<String, String> m = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        for (String f : (q == null ? "" : q).split("&")) {
            int eq = f.indexOf('=');
            if (eq > 0) {
                m.put(f.substring(0, eq), f.substring(eq + 1));
            }
        }
        return m;
    }

    static String text(String b64) throws Exception {
        return b64 == null ? "" : new String(Codec.decode(b64), StandardCharsets.UTF_8);
    }

    static String answer(int status, String message) {
        byte[] b = message.getBytes(StandardCharsets.UTF_8);
        return (status <= 2 ? "OK" : "ERR") + "\n" + status + "\n" + Codec.encode(b, 0, b.length) + "\n";
    }

    synchronized String register(Map<String, String> q) throws Exception {
        // The login id is the email address, or with idtype M the mobile number.
        String id = text(q.get("M".equals(q.get("idtype")) ? "no" : "ea")).trim();
        String pass = text(q.get("pwd"));
        if (id.isEmpty() || pass.isEmpty() || id.matches(".*\\s.*") || pass.matches(".*\\s.*")) {
            return answer(4, "The login id and password must be given, without spaces");
        }
        if (new PushServer(0, dataDir).accounts().containsKey(id)) {
            return answer(3, id + " is already registered");
        }
        File file = new File(dataDir, "accounts.txt");
        String before = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        String line = (before.isEmpty() || before.endsWith("\n") ? "" : "\n") + id + " " + pass + " 1\n";
        Files.write(file.toPath(), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        return answer(0, id + " is registered. You can sign in now.");
    }

    String renew(Map<String, String> q) throws Exception {
        String id = q.get("id") == null ? "" : q.get("id");
        if (!new PushServer(0, dataDir).accounts().containsKey(id)) {
            return answer(3, "No account " + id);
        }
        return answer(3, "The renewal code is not valid");
    }

    void handle(HttpExchange ex) throws IOException {
        String body;
        try {
            Map<String, String> q = query(ex);
            body = ex.getRequestURI().getPath().equals("/renew") ? renew(q) : register(q);
        } catch (Exception e) {
            body = answer(9, "Server error: " + e);
        }
        PushServer.log("-> " + body.replace("\n", " | "));
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
