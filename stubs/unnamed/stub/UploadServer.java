package unnamed.stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import unnamed.Codec;

/**
 * The attachment upload receiver of the stand-in (the login's fu URL), one per data dir on a free
 * loopback port. A multipart POST with fields id (the name the mail will refer to) and a (the file in
 * Base64), for the session in asid, is kept as dataDir/uploads/user/URL-encoded-id until a mail
 * names it.
 */
final class UploadServer {
    private static final Map<File, UploadServer> servers = new HashMap<>();
    /** session id -> user, filled by the push server at sign-in. */
    static final Map<String, String> sessions = new HashMap<>();

    private final File dataDir;
    private final String url;

    private UploadServer(File dataDir) throws Exception {
        this.dataDir = dataDir;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/upload", this::handle);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
    }

    /** The upload URL for this data dir, starting its receiver on first use. */
    static synchronized String url(File dataDir) throws Exception {
        UploadServer s = servers.get(dataDir.getAbsoluteFile());
        if (s == null) {
            s = new UploadServer(dataDir.getAbsoluteFile());
            servers.put(dataDir.getAbsoluteFile(), s);
        }
        return s.url;
    }

    /** The stored upload of this user under this id, or null. */
    static File upload(File dataDir, String user, String id) throws Exception {
        File f = new File(new File(new File(dataDir, "uploads"), user), URLEncoder.encode(id, "UTF-8"));
        return f.isFile() ? f : null;
    }

    void handle(HttpExchange ex) {
        int status = 200;
        try {
            String q = ex.getRequestURI().getRawQuery();
            Matcher sid = Pattern.compile("asid=([^&]*)").matcher(q == null ? "" : q);
            String user;
            synchronized (UploadServer.class) {
                user = sid.find() ? sessions.get(sid.group(1)) : null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = ex.getRequestBody();
            byte[] b = new byte[4096];
            for (int r; (r = in.read(b)) > 0; ) {
                body.write(b, 0, r);
            }
            Map<String, String> form = new HashMap<>();
            Matcher m = Pattern.compile("name=\"([^\"]*)\"\r\n\r\n(.*?)\r\n--", Pattern.DOTALL)
                    .matcher(new String(body.toByteArray(), StandardCharsets.UTF_8));
            while (m.find()) {
                form.put(m.group(1), m.group(2));
            }
            PushServer.log("<- upload " + form.get("id") + " for " + user);
            if (user == null || form.get("id") == null || form.get("a") == null) {
                status = 400;
            } else {
                File dir = new File(new File(dataDir, "uploads"), user);
                dir.mkdirs();
                Files.write(new File(dir, URLEncoder.encode(form.get("id"), "UTF-8")).toPath(), Codec.decode(form.get("a")));
            }
        } catch (Exception e) {
            PushServer.log("upload failed: " + e);
            status = 500;
        }
        try {
            byte[] ok = (status == 200 ? "OK" : "ERR").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, ok.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(ok);
            }
        } catch (Exception e) {
            PushServer.log("upload reply failed: " + e);
        }
    }
}
