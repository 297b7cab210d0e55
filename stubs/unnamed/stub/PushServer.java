package unnamed.stub;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.InflaterInputStream;

import unnamed.BlockCipher;
import unnamed.CbcMode;
import unnamed.Codec;
import unnamed.KeyHolder;
import unnamed.NonceSigner;
import unnamed.PaddedCipher;
import unnamed.XmlParserImpl;

/**
 * Push server stand-in on loopback: key agreement, framed XML, and the sign-in against its own
 * accounts file (data dir/accounts.txt, lines "user password active [redirect host:port]").
 * Usage: PushServer port dataDir
 */
public final class PushServer {
    private final int port;
    private final File dataDir;

    public PushServer(int port, File dataDir) {
        this.port = port;
        this.dataDir = dataDir;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2948;
        File dir = new File(args.length > 1 ? args[1] : "stubs/data");
        new PushServer(port, dir).serve();
    }

    public void serve() throws Exception {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        log("listening on 127.0.0.1:" + server.getLocalPort() + ", data " + dataDir.getAbsolutePath());
        while (true) {
            final Socket s = server.accept();
            new Thread(() -> {
                try {
                    new Client(s).run();
                } catch (Exception e) {
                    log("client closed: " + e);
                } finally {
                    try {
                        s.close();
                    } catch (Exception e) {
                    }
                }
            }).start();
        }
    }

    static void log(String s) {
        System.out.println("[server] " + s);
        System.out.flush();
    }

    /** One element as a map: its attributes, plus each child element's text under "/name". */
    static Map<String, String> parse(String xml, String[] root) {
        Map<String, String> m = new HashMap<>();
        XmlParserImpl p = new XmlParserImpl();
        p.setInput(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "UTF-8");
        String child = null;
        for (int t; (t = p.next()) != 1; ) {
            if (t == 2 && p.getDepth() == 1) {
                root[0] = p.getName();
                for (int i = 0; i < p.getAttributeCount(); i++) {
                    m.put(p.getAttributeName(i), p.getAttributeValue(i));
                }
            } else if (t == 2 && p.getDepth() == 2) {
                child = p.getName();
                m.put("/" + child, "");
                for (int i = 0; i < p.getAttributeCount(); i++) {
                    m.put("/" + child + "@" + p.getAttributeName(i), p.getAttributeValue(i));
                }
            } else if (t == 4 && child != null && p.getDepth() == 2) {
                m.put("/" + child, m.get("/" + child) + p.getText());
            } else if (t == 3 && p.getDepth() == 2) {
                child = null;
            }
        }
        return m;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** user -> {password, active, redirect} */
    Map<String, String[]> accounts() throws Exception {
        Map<String, String[]> m = new HashMap<>();
        for (String line : Files.readAllLines(new File(dataDir, "accounts.txt").toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\s+");
            m.put(f[0], new String[] { f.length > 1 ? f[1] : "", f.length > 2 ? f[2] : "1", f.length > 3 ? f[3] : null });
        }
        return m;
    }

    final class Client {
        private final Socket socket;
        private final OutputStream out;
        private final BufferedReader in;
        private KeyHolder key;
        private String sid;

        Client(Socket socket) throws Exception {
            this.socket = socket;
            out = socket.getOutputStream();
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        }

        void run() throws Exception {
            String line = in.readLine();
            String[] root = new String[1];
            Map<String, String> start = parse(line, root);
            if (!"start".equals(root[0])) {
                throw new IllegalStateException("expected <start>, got " + line);
            }
            log("start name=" + start.get("name") + " type=" + start.get("type"));
            NonceSigner signer = new NonceSigner(start.get("name") == null ? "" : start.get("name"));
            String[] dh = signer.generateNonces();
            key = signer.sign(start.get("dh1"), start.get("dh2"), start.get("dh3"));
            out.write(("<start dh1=\"" + dh[0] + "\" dh2=\"" + dh[1] + "\" dh3=\"" + dh[2] + "\"/>\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                if (!line.startsWith("<x>") || !line.endsWith("</x>")) {
                    log("unframed line ignored: " + line);
                    continue;
                }
                String xml = decode(line.substring(3, line.length() - 4));
                log("<- " + xml);
                Map<String, String> req = parse(xml, root);
                String reply = answer(root[0], req);
                if (reply != null) {
                    send(reply);
                }
            }
        }

        String answer(String name, Map<String, String> req) throws Exception {
            if ("login".equals(name)) {
                return login(req.get("/name"), req.get("/pass"));
            }
            if ("profile".equals(name) && req.get("id") != null) {
                // No items are kept yet: the sync id comes back unchanged, with nothing more.
                return "<siu id=\"" + esc(req.get("id")) + "\" type=\"" + esc(req.get("/item@type")) + "\" syncid=\""
                        + esc(req.get("/item@syncid")) + "\" mr=\"0\"/>";
            }
            if ("cmr".equals(name)) {
                // Nothing is held for this content yet: an empty answer.
                return "<cmr id=\"" + esc(req.get("id")) + "\" rc=\"0\"/>";
            }
            log("no answer for <" + name + ">");
            return null;
        }

        String login(String user, String pass) throws Exception {
            String[] acc = user == null ? null : accounts().get(user.trim());
            if (acc == null || !acc[0].equals(pass == null ? "" : pass.trim())) {
                return "<login sid=\"0\" code=\"1\" msg=\"Invalid user name or password\"/>";
            }
            if (!"1".equals(acc[1])) {
                return "<login sid=\"0\" code=\"5\" msg=\"Your account is not active\"/>";
            }
            if (acc[2] != null && !acc[2].endsWith(":" + socket.getLocalPort())) {
                String[] hp = acc[2].split(":");
                return "<login sid=\"1\" rip=\"" + esc(hp[0]) + "\" rport=\"" + hp[1] + "\"/>";
            }
            sid = UUID.randomUUID().toString().replace("-", "");
            String base = "http://127.0.0.1:" + socket.getLocalPort();
            String u = esc(user.trim());
            return "<login sid=\"" + sid + "\" code=\"0\" msg=\"Welcome " + u + "\" uname=\"" + u + "\" ip=\"127.0.0.1\""
                    + " acc=\"" + u + "@localhost\" eqty=\"1\" accs=\"" + u + "@localhost\" esv=\"60\""
                    + " agm=\"Terms of use of the test server.\" mea=\"5\" mua=\"5\" maa=\"5\" pc=\"1,1,1,1,1,1,1,1,1\" tz=\"+0000\">"
                    + "<murl dyn=\"0\">" + base + "/m</murl><help dyn=\"0\">" + base + "/help</help>"
                    + "<fu sl=\"2048\">" + base + "/up</fu></login>";
        }

        String decode(String b64) throws Exception {
            byte[] packed = Codec.decode(b64);
            PaddedCipher c = new PaddedCipher(new CbcMode(new BlockCipher()));
            c.init(false, key);
            byte[] plain = new byte[packed.length + 16];
            int n = c.processBytes(packed, 0, packed.length, plain, 0);
            n += c.doFinal(plain, n);
            ByteArrayOutputStream xml = new ByteArrayOutputStream();
            InflaterInputStream z = new InflaterInputStream(new ByteArrayInputStream(plain, 0, n));
            byte[] b = new byte[512];
            for (int r; (r = z.read(b)) > 0; ) {
                xml.write(b, 0, r);
            }
            return new String(xml.toByteArray(), StandardCharsets.UTF_8);
        }

        void send(String xml) throws Exception {
            log("-> " + xml);
            byte[] data = xml.getBytes(StandardCharsets.UTF_8);
            Deflater d = new Deflater(9);
            d.setInput(data);
            d.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] b = new byte[512];
            while (!d.finished()) {
                z.write(b, 0, d.deflate(b));
            }
            byte[] packed = z.toByteArray();
            PaddedCipher c = new PaddedCipher(new CbcMode(new BlockCipher()));
            c.init(true, key);
            byte[] enc = new byte[c.getOutputSize(packed.length)];
            int n = c.processBytes(packed, 0, packed.length, enc, 0);
            n += c.doFinal(enc, n);
            synchronized (out) {
                out.write((Codec.encode(enc, 0, n) + "\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
        }
    }
}
