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

    static String mimeType(String name) {
        String mime = java.net.URLConnection.guessContentTypeFromName(name);
        return mime == null ? "application/octet-stream" : mime;
    }

    /**
     * The HTTP side's /att?u=user&id=ID&i=index&asid=session: the bytes of that attachment of the
     * stored mail, for the session the push server last gave that user; 404 otherwise.
     */
    public static void attachment(File dataDir, com.sun.net.httpserver.HttpExchange ex) throws java.io.IOException {
        Map<String, String> q = AccountServer.query(ex);
        byte[] body = null;
        try {
            String user = java.net.URLDecoder.decode(q.getOrDefault("u", ""), "UTF-8");
            File session = new File(new File(dataDir, "sessions"), user + ".txt");
            String id = q.getOrDefault("id", "");
            File[] files = new File(new File(new File(dataDir, "mail"), user), id).listFiles();
            int i = Integer.parseInt(q.getOrDefault("i", "-1"));
            if (!user.matches("[^/\\\\]+") || !id.matches("[^/\\\\]+") || !session.isFile() || files == null || i < 0 || i >= files.length
                    || !new String(Files.readAllBytes(session.toPath()), StandardCharsets.UTF_8).equals(q.get("asid"))) {
                throw new java.io.FileNotFoundException(ex.getRequestURI().toString());
            }
            java.util.Arrays.sort(files);
            body = Files.readAllBytes(files[i].toPath());
            ex.getResponseHeaders().set("Content-Type", mimeType(files[i].getName()));
            ex.sendResponseHeaders(200, body.length);
        } catch (Exception e) {
            log("-> 404 " + e);
            ex.sendResponseHeaders(404, -1);
        }
        try (OutputStream out = ex.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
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

    private static final java.util.regex.Pattern LINK = java.util.regex.Pattern.compile(
            "(https?://[^\\s<>\"]*[^\\s<>\".,;:!?)])|([\\w.+-]+@[\\w-]+(?:\\.[\\w-]+)+)|(\\+?\\d[\\d ]{5,}\\d)");

    /**
     * The event attribute: "start,end,type,target" for each URL, address and phone number in the
     * pushed part, tab-separated, as the client links them in the body.
     */
    static String links(String part) {
        StringBuilder sb = new StringBuilder();
        java.util.regex.Matcher m = LINK.matcher(part);
        while (m.find()) {
            String type = m.group(1) != null ? "url" : m.group(2) != null ? "email" : "mobile";
            String target = m.group(3) != null ? m.group().replace(" ", "") : m.group();
            sb.append(sb.length() > 0 ? "\t" : "").append(m.start()).append(',').append(m.end()).append(',').append(type).append(',').append(target);
        }
        return sb.toString();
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
                lastXml = xml;
                Map<String, String> req = parse(xml, root);
                String reply = answer(root[0], req);
                if (reply != null) {
                    send(reply);
                }
            }
        }

        String answer(String name, Map<String, String> req) throws Exception {
            // Mail: the sign-in names the mailbox; <up> (the alert settings sent after sign-in) starts
            // pushing its new messages; <ack>, <csu> and <cmr type="body"> work on the stored files.
            if ("login".equals(name) && req.get("/name") != null) {
                mailUser = req.get("/name").trim();
            }
            if ("up".equals(name) && sid != null) {
                pimSummary();
            }
            // Outgoing mail: <qc>, <qr> and <qf> keep the sender's sent copy and deliver the mail.
            if (("qc".equals(name) || "qr".equals(name) || "qf".equals(name)) && sid != null) {
                return sendMail(name, req);
            }
            if ("ciu".equals(name) && sid != null) {
                return pimUpload(req.get("id"), req.get("type"), lastXml);
            }
            if ("siu".equals(name) && sid != null) {
                pimAck(req.get("id"));
                return null;
            }
            // Per user: <up> keeps the alert settings; <ccr type="mail"> lists and <ccu> adds, updates
            // or deletes the external mail accounts (dataDir/alerts/user.txt, dataDir/accounts/user.txt).
            if ("up".equals(name) && sid != null) {
                saveAlerts(lastXml);
            }
            if ("ccr".equals(name) && "mail".equals(req.get("type")) && sid != null) {
                return listAccounts(req.get("id"));
            }
            if ("ccu".equals(name) && sid != null) {
                return updateAccount(req);
            }
            if ("up".equals(name) && sid != null) {
                startMailPush();
                return null;
            }
            if ("ack".equals(name) && sid != null) {
                File f = mailFile(req.get("/alert@id"));
                if (f != null) {
                    Map<String, String> m = readMail(f);
                    m.put("Pushed", "yes");
                    writeMail(f, m);
                }
                return null;
            }
            if ("csu".equals(name) && sid != null) {
                return csu(req);
            }
            if ("cmr".equals(name) && "body".equals(req.get("type")) && sid != null) {
                return bodyPart(req);
            }
            if ("cbr".equals(name) && sid != null) {
                return callRequest(req);
            }
            if ("cbq".equals(name) && sid != null) {
                return callHistory(req);
            }
            if ("login".equals(name)) {
                return login(req.get("/name"), req.get("/pass"));
            }
            // <logout>: the session ends; its uploads are refused and what needs a session goes unanswered.
            if ("logout".equals(name) && sid != null && sid.equals(req.get("sid"))) {
                synchronized (UploadServer.class) {
                    UploadServer.sessions.remove(sid);
                }
                log("session " + sid + " of " + mailUser + " ended");
                sid = null;
                return "<logout code=\"0\"/>";
            }
            if ("profile".equals(name) && req.get("id") != null) {
                return pimDownload(req.get("id"), req.get("/item@type"), req.get("/item@syncid"));
            }
            // Points: balance and expiry, transactions and history from the ledger files.
            if ("cmr".equals(name) && "point".equals(req.get("type")) && sid != null) {
                String[] acc = pointAccount(mailUser);
                String body = java.util.Base64.getEncoder().encodeToString((acc[0] + "|" + acc[1]).getBytes(StandardCharsets.UTF_8));
                return "<cmr id=\"" + esc(req.get("id")) + "\" rc=\"0\">" + body + "</cmr>";
            }
            if ("ctr".equals(name) && sid != null) {
                return pointTransaction(req);
            }
            if ("ctq".equals(name) && sid != null) {
                return pointHistory(req.get("id"), req.get("syncid"));
            }
            // Preview pages of an attachment of the stored mail.
            if ("cmr".equals(name) && sid != null && java.util.Arrays.asList("img", "txt", "slide").contains(req.get("type"))) {
                return previewPage(req);
            }
            if ("cmr".equals(name)) {
                // Nothing is held for this content yet: an empty answer.
                return "<cmr id=\"" + esc(req.get("id")) + "\" rc=\"0\"/>";
            }
            log("no answer for <" + name + ">");
            return null;
        }

        /**
         * PIM items of the signed-in account: dataDir/pim/user/TYPE.txt, a line per item "syncid TAB id TAB
         * name=value ..." (values plain text, \t \n \\ escaped); a deleted item keeps its line with del=1.
         */
        private String lastXml;
        private static final int PIM_BATCH = 5;
        private final java.util.Set<String> pimAcked = new java.util.HashSet<>();

        File pimFile(String type) {
            return type == null || !type.matches("[a-z]+") ? null : new File(new File(new File(dataDir, "pim"), mailUser), type + ".txt");
        }

        /** The wire order of each type's fields, as the client reads them. */
        String[] pimFields(String type) {
            switch (type) {
                case "contact": return "nm lm cm ea jt mn hn on os fn oa ci sp zp cr wa ia nt db an oi md".split(" ");
                case "calendar": return "sj lo sd ed nt er rm at oi".split(" ");
                case "task": return "sj sd ed pr st cp nt oi".split(" ");
                case "note": return "sj bd cd md oi".split(" ");
                case "group": return "nm ni ea mn md".split(" ");
                default: return new String[0];
            }
        }

        /** Fields sent as plain text; the others go as Base64 with a cs attribute. */
        boolean pimPlain(String type, String field) {
            return "group".equals(type) ? field.equals("nm") || field.equals("md")
                    : java.util.Arrays.asList("db", "an", "md", "sd", "ed", "er", "rm", "pr", "st", "cp", "cd").contains(field);
        }

        java.util.List<Map<String, String>> readPim(String type) throws Exception {
            java.util.List<Map<String, String>> items = new java.util.ArrayList<>();
            File f = pimFile(type);
            if (f == null || !f.isFile()) {
                return items;
            }
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                String[] cols = line.split("\t");
                if (line.trim().isEmpty() || line.startsWith("#") || cols.length < 2) {
                    continue;
                }
                Map<String, String> m = new java.util.LinkedHashMap<>();
                m.put("syncid", cols[0].trim());
                m.put("id", cols[1].trim());
                for (int i = 2; i < cols.length; i++) {
                    int eq = cols[i].indexOf('=');
                    if (eq > 0) {
                        m.put(cols[i].substring(0, eq), cols[i].substring(eq + 1).replace("\\n", "\n").replace("\\t", "\t").replace("\\\\", "\\"));
                    }
                }
                items.add(m);
            }
            items.sort((a, b) -> Long.compare(Long.parseLong(a.get("syncid")), Long.parseLong(b.get("syncid"))));
            return items;
        }

        void writePim(String type, java.util.List<Map<String, String>> items) throws Exception {
            StringBuilder sb = new StringBuilder();
            for (Map<String, String> m : items) {
                sb.append(m.get("syncid")).append('\t').append(m.get("id"));
                for (Map.Entry<String, String> e : m.entrySet()) {
                    if (!e.getKey().equals("syncid") && !e.getKey().equals("id")) {
                        sb.append('\t').append(e.getKey()).append('=')
                                .append(e.getValue().replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n"));
                    }
                }
                sb.append('\n');
            }
            File f = pimFile(type);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        }

        /** Tells the client which types the account holds items of, so it syncs them. */
        void pimSummary() throws Exception {
            StringBuilder sb = new StringBuilder();
            for (String type : new String[] { "contact", "calendar", "task", "note", "group" }) {
                if (pimFile(type).isFile()) {
                    sb.append("<item type=\"").append(type).append("\"/>");
                }
            }
            if (sb.length() > 0) {
                send("<ssu>" + sb + "</ssu>");
            }
        }

        /**
         * The items changed after the client's sync id, oldest first, at most PIM_BATCH of them: all
         * as Add on a first sync (deleted ones left out), else Update or Del. The answer's syncid is
         * the last item's, and mr counts the items still to come.
         */
        synchronized String pimDownload(String rid, String type, String since) throws Exception {
            long from = 0;
            try {
                from = Long.parseLong(since);
            } catch (Exception e) {
            }
            java.util.List<Map<String, String>> changed = new java.util.ArrayList<>();
            for (Map<String, String> m : readPim(type)) {
                if (Long.parseLong(m.get("syncid")) > from && !(from == 0 && m.containsKey("del"))) {
                    changed.add(m);
                }
            }
            StringBuilder sb = new StringBuilder();
            String syncid = String.valueOf(from);
            int n = Math.min(changed.size(), PIM_BATCH);
            for (int i = 0; i < n; i++) {
                Map<String, String> m = changed.get(i);
                syncid = m.get("syncid");
                boolean del = m.containsKey("del");
                sb.append("<item act=\"").append(del ? "Del" : from == 0 ? "Add" : "Update").append("\" id=\"").append(esc(m.get("id")))
                        .append("\" tag=\"").append(esc(m.getOrDefault("tag", ""))).append("\">");
                for (String field : pimFields(type)) {
                    String v = m.getOrDefault(field, "");
                    if (del && !("group".equals(type) && field.equals("nm"))) {
                        continue;
                    }
                    if (v.isEmpty()) {
                        sb.append('<').append(field).append("/>");
                    } else if (pimPlain(type, field)) {
                        sb.append('<').append(field).append('>').append(esc(v)).append("</").append(field).append('>');
                    } else {
                        String b64 = java.util.Base64.getEncoder().encodeToString(v.getBytes(StandardCharsets.UTF_8));
                        sb.append('<').append(field).append(" cs=\"").append(b64.length()).append("\">").append(b64).append("</").append(field).append('>');
                    }
                }
                sb.append("</item>");
            }
            return "<siu id=\"" + esc(rid) + "\" type=\"" + esc(type) + "\" syncid=\"" + syncid + "\" mr=\"" + (changed.size() - n) + "\">" + sb + "</siu>";
        }

        /** The client's acknowledgement of a download it has stored. */
        void pimAck(String rid) {
            pimAcked.add(rid);
            log("siu " + rid + " acknowledged");
        }

        /**
         * Applies an upload: Add and Update store the item's fields under a new sync id, Delete
         * marks it deleted. Each item is confirmed with rc 0 and its id.
         */
        synchronized String pimUpload(String rid, String type, String xml) throws Exception {
            java.util.List<Map<String, String>> items = readPim(type);
            long next = 0;
            for (Map<String, String> m : items) {
                next = Math.max(next, Long.parseLong(m.get("syncid")));
            }
            StringBuilder reply = new StringBuilder();
            XmlParserImpl p = new XmlParserImpl();
            p.setInput(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "UTF-8");
            Map<String, String> up = null;
            String field = null;
            boolean b64 = false;
            for (int t; (t = p.next()) != 1; ) {
                if (t == 2 && p.getDepth() == 2 && "item".equals(p.getName())) {
                    up = new java.util.LinkedHashMap<>();
                    up.put("act", p.getAttributeValue("act"));
                    up.put("id", p.getAttributeValue("id"));
                    up.put("tag", p.getAttributeValue("tag") == null ? "" : p.getAttributeValue("tag"));
                } else if (t == 2 && p.getDepth() == 3 && up != null) {
                    field = p.getName();
                    b64 = p.getAttributeValue("cs") != null;
                    up.put(field, "");
                } else if (t == 4 && field != null) {
                    String v = p.getText();
                    up.put(field, up.get(field) + (b64 ? new String(java.util.Base64.getDecoder().decode(v.trim()), StandardCharsets.UTF_8) : v));
                } else if (t == 3 && p.getDepth() == 3) {
                    field = null;
                } else if (t == 3 && p.getDepth() == 2 && up != null) {
                    String id = up.get("id");
                    Map<String, String> stored = new java.util.LinkedHashMap<>();
                    stored.put("syncid", String.valueOf(++next));
                    stored.put("id", id);
                    if ("Delete".equals(up.get("act"))) {
                        stored.put("del", "1");
                    } else {
                        for (Map.Entry<String, String> e : up.entrySet()) {
                            if (!e.getKey().equals("act") && !e.getKey().equals("id") && !e.getValue().isEmpty()) {
                                stored.put(e.getKey(), e.getValue());
                            }
                        }
                    }
                    items.removeIf(m -> m.get("id").equals(id));
                    items.add(stored);
                    reply.append("<item type=\"").append(esc(type)).append("\" rc=\"0\">").append(esc(id)).append("</item>");
                    up = null;
                }
            }
            writePim(type, items);
            return "<ciu id=\"" + esc(rid) + "\">" + reply + "</ciu>";
        }

        /** The signed-in mailbox; its messages are files dataDir/mail/user/ID.txt with headers, then the body. */
        private String mailUser;
        private final java.util.Set<String> offered = new java.util.HashSet<>();
        private static final int PART = 160;

        File mailDir() {
            return new File(new File(dataDir, "mail"), mailUser);
        }

        File mailFile(String id) {
            File f = id == null || id.contains("/") || id.contains("..") ? null : new File(mailDir(), id + ".txt");
            return f != null && f.isFile() ? f : null;
        }

        /** Headers "Name: value" up to a blank line; the rest is the body, under "". */
        Map<String, String> readMail(File f) throws Exception {
            Map<String, String> m = new java.util.LinkedHashMap<>();
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace("\r\n", "\n");
            int end = text.indexOf("\n\n");
            for (String line : (end < 0 ? text : text.substring(0, end)).split("\n")) {
                int c = line.indexOf(':');
                if (c > 0) {
                    m.put(line.substring(0, c).trim(), line.substring(c + 1).trim());
                }
            }
            m.put("", end < 0 ? "" : text.substring(end + 2));
            return m;
        }

        void writeMail(File f, Map<String, String> m) throws Exception {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : m.entrySet()) {
                if (!e.getKey().isEmpty()) {
                    sb.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
                }
            }
            sb.append('\n').append(m.get(""));
            Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        }

        /** Pushes the mailbox's messages not yet acknowledged, now and then every half second. */
        void startMailPush() {
            Thread t = new Thread(() -> {
                try {
                    while (!socket.isClosed()) {
                        pushNewMail();
                        pushAds();
                        Thread.sleep(500);
                    }
                } catch (Exception e) {
                    log("mail push stopped: " + e);
                }
            });
            t.setDaemon(true);
            t.start();
        }

        /** The ad list pushed last: the names of the files in dataDir/ads/user. */
        private String adsOffered = "";

        /**
         * Pushes the account's ads as one "ads" item whenever dataDir/ads/user changes. Each ad is
         * a file ID.txt with headers Url, Image (a picture file beside it, sent as Base64) and
         * Period (seconds between ads; the first ad's counts).
         */
        synchronized void pushAds() throws Exception {
            File[] files = new File(new File(dataDir, "ads"), mailUser).listFiles((d, n) -> n.endsWith(".txt"));
            if (files == null) {
                return;
            }
            java.util.Arrays.sort(files);
            String names = java.util.Arrays.toString(files);
            if (names.equals(adsOffered)) {
                return;
            }
            adsOffered = names;
            StringBuilder ads = new StringBuilder();
            String period = "";
            for (File f : files) {
                Map<String, String> m = readMail(f);
                String image = m.getOrDefault("Image", "");
                period = period.isEmpty() ? m.getOrDefault("Period", "") : period;
                ads.append("<ad id=\"").append(esc(f.getName().substring(0, f.getName().length() - 4))).append("\" at=\"\" pt=\"\" u=\"")
                        .append(esc(m.getOrDefault("Url", ""))).append("\" fn=\"").append(esc(image)).append("\">")
                        .append(java.util.Base64.getEncoder().encodeToString(Files.readAllBytes(new File(f.getParentFile(), image).toPath())))
                        .append("</ad>");
            }
            send("<pushmsg><item type=\"ads\" cc=\"\" rp=\"" + esc(period) + "\" ts=\"\" fc=\"\" ed=\"\">" + ads + "</item></pushmsg>");
        }

        synchronized void pushNewMail() throws Exception {
            File[] files = mailDir().listFiles();
            if (files == null) {
                return;
            }
            java.util.Arrays.sort(files);
            StringBuilder items = new StringBuilder();
            for (File f : files) {
                String id = f.getName().endsWith(".txt") ? f.getName().substring(0, f.getName().length() - 4) : null;
                if (id == null || offered.contains(id)) {
                    continue;
                }
                Map<String, String> m = readMail(f);
                if ("yes".equals(m.get("Pushed"))) {
                    continue;
                }
                offered.add(id);
                String from = m.getOrDefault("From", "");
                String name = "";
                int lt = from.indexOf('<');
                if (lt >= 0) {
                    name = from.substring(0, lt).trim().replace("\"", "");
                    from = from.substring(lt + 1, from.indexOf('>', lt));
                }
                String date = m.getOrDefault("Date", "");
                String body = m.get("");
                String part = body.length() > PART ? body.substring(0, PART) : body;
                // A file with "Type: sys" goes as an admin alert: sender and info, no recipients.
                if ("sys".equals(m.get("Type"))) {
                    items.append("<item type=\"sys\"><from rc=\"0\" id=\"").append(esc(id)).append("\" sender=\"").append(esc(name)).append("\">")
                            .append(esc(from)).append("</from><info subj=\"").append(esc(m.getOrDefault("Subject", ""))).append("\" msg=\"")
                            .append(esc(body)).append("\"/></item>");
                    continue;
                }
                String base = "http://127.0.0.1:" + socket.getLocalPort() + "/m?id=" + id;
                items.append("<item type=\"mail\" st=\"\" mr=\"\" bs=\"\" mf=\"").append(body.length() > PART ? 1 : 0)
                        .append("\" pf=\"").append(esc(m.getOrDefault("Priority", ""))).append("\">")
                        .append("<from rc=\"0\" id=\"").append(esc(id)).append("\" sender=\"").append(esc(name)).append("\">")
                        .append(esc(from)).append("</from>")
                        .append("<rcpt to=\"").append(esc(m.getOrDefault("To", ""))).append("\" cc=\"").append(esc(m.getOrDefault("Cc", "")))
                        .append("\">").append(esc(base + "&s=" + sid)).append("</rcpt><p1/><p2/>")
                        .append("<info date=\"").append(date.length() >= 10 ? date.substring(0, 10) : "").append("\" zone=\"+0000\" time=\"")
                        .append(date.length() >= 19 ? date.substring(11, 19) : "").append("\" event=\"").append(esc(links(part))).append("\" subj=\"")
                        .append(esc(m.getOrDefault("Subject", ""))).append("\" hu=\"\" hs=\"\" msg=\"")
                        .append(esc(part)).append("\" size=\"")
                        .append(body.getBytes(StandardCharsets.UTF_8).length).append("\" att=\"").append(esc(attachments(id))).append("\" acc=\"").append(esc(mailUser))
                        .append("@localhost\">").append(esc(base)).append("</info></item>");
            }
            if (items.length() > 0) {
                send("<pushmsg>" + items + "</pushmsg>");
            }
        }

        String text64(String b64) throws Exception {
            return b64 == null || b64.isEmpty() ? "" : new String(Codec.decode(b64), StandardCharsets.UTF_8);
        }

        /**
         * A mail from the signed-in user: uploads named a1, a2, ... become its attachments, a reply
         * or forward with io 1 quotes the original (aid) under the text, and a forward keeps the
         * original's attachments but those at the indexes ra lists (the ones the user removed). The
         * sent copy goes to mail/user/sent/ID.txt; each recipient that is an account of this server
         * gets mail/rcpt/ID.txt; attachments sit in ID/ beside.
         */
        String sendMail(String type, Map<String, String> req) throws Exception {
            String id = "m" + System.currentTimeMillis() + UUID.randomUUID().toString().substring(0, 4);
            String to = text64(req.get("/to")), cc = text64(req.get("/cc")), bcc = text64(req.get("/bcc"));
            String body = text64(req.get("/msg"));
            Map<String, byte[]> files = new java.util.LinkedHashMap<>();
            for (int i = 1; req.containsKey("a" + i); i++) {
                String ref = text64(req.get("a" + i));
                File up = UploadServer.upload(dataDir, mailUser, ref);
                if (up != null) {
                    files.put(ref.substring(Math.max(ref.lastIndexOf('/'), ref.lastIndexOf('\t')) + 1), Files.readAllBytes(up.toPath()));
                }
            }
            File original = "qc".equals(type) ? null : mailFile(req.get("aid"));
            if (original != null) {
                Map<String, String> o = readMail(original);
                if ("1".equals(req.get("io"))) {
                    StringBuilder q = new StringBuilder(body).append("\n\n----- Original Message -----\nFrom: ").append(o.getOrDefault("From", ""))
                            .append("\nSubject: ").append(o.getOrDefault("Subject", "")).append('\n');
                    for (String line : o.get("").split("\n", -1)) {
                        q.append("> ").append(line).append('\n');
                    }
                    body = q.toString();
                }
                File[] kept = "qf".equals(type) ? attachmentFiles(req.get("aid")) : new File[0];
                java.util.List<String> ra = java.util.Arrays.asList(req.getOrDefault("ra", "").split(","));
                for (int i = 0; i < kept.length; i++) {
                    if (!ra.contains(String.valueOf(i))) {
                        files.put(kept[i].getName(), Files.readAllBytes(kept[i].toPath()));
                    }
                }
            }
            Map<String, String> m = new java.util.LinkedHashMap<>();
            m.put("From", mailUser + "@localhost");
            m.put("To", to);
            if (!cc.isEmpty()) {
                m.put("Cc", cc);
            }
            m.put("Subject", text64(req.get("/subj")));
            m.put("Date", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
            m.put("Priority", req.getOrDefault("pf", ""));
            m.put("", body);
            java.util.List<File> boxes = new java.util.ArrayList<>();
            boxes.add(new File(mailDir(), "sent"));
            Map<String, String[]> accounts = accounts();
            for (String a : (to + "," + cc + "," + bcc).split(",")) {
                java.util.regex.Matcher am = java.util.regex.Pattern.compile("([^<>@\\s\"]+)@localhost").matcher(a);
                if (am.find() && accounts.containsKey(am.group(1)) && !boxes.contains(new File(new File(dataDir, "mail"), am.group(1)))) {
                    boxes.add(new File(new File(dataDir, "mail"), am.group(1)));
                }
            }
            for (File box : boxes) {
                new File(box, id).mkdirs();
                for (Map.Entry<String, byte[]> f : files.entrySet()) {
                    Files.write(new File(new File(box, id), f.getKey()).toPath(), f.getValue());
                }
                // Written aside and moved in, so the push never reads half a mail.
                writeMail(new File(box, id + ".tmp"), m);
                Files.move(new File(box, id + ".tmp").toPath(), new File(box, id + ".txt").toPath(), java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            }
            return "<ack id=\"" + esc(req.get("id")) + "\"/>";
        }

        /** Applies read / unread / del / spam / save to the listed messages and answers rc 0. */
        String csu(Map<String, String> req) throws Exception {
            String act = req.get("/item@act");
            String list = req.get("/item") == null ? "" : req.get("/item");
            for (String id : list.split(",")) {
                File f = mailFile(id.trim());
                if (f == null) {
                    continue;
                }
                if ("del".equals(act)) {
                    Files.delete(f.toPath());
                    continue;
                }
                Map<String, String> m = readMail(f);
                m.put("Status", "unread".equals(act) ? "unread" : "read".equals(act) ? "read" : "spam".equals(act) ? "spam" : "saved");
                writeMail(f, m);
            }
            return "<csu id=\"" + esc(req.get("id")) + "\"><item rc=\"0\">" + esc(list) + "</item></csu>";
        }

        /** Part p + 1 of the body after the pushed first part; rc 1 while more parts follow. */
        String bodyPart(Map<String, String> req) throws Exception {
            File f = mailFile(req.get("aid"));
            if (f == null) {
                return "<cmr id=\"" + esc(req.get("id")) + "\" rc=\"2\" rm=\"No such message\"/>";
            }
            String body = readMail(f).get("");
            int p = Integer.parseInt(req.getOrDefault("p", "0"));
            int from = Math.min(body.length(), PART * (p + 1));
            int to = Math.min(body.length(), from + PART);
            String part = java.util.Base64.getEncoder().encodeToString(body.substring(from, to).getBytes(StandardCharsets.UTF_8));
            return "<cmr id=\"" + esc(req.get("id")) + "\" rc=\"" + (to < body.length() ? 1 : 0) + "\" np=\"" + (p + 1) + "\">" + part + "</cmr>";
        }

        /** A mail's attachments: the files of the folder dataDir/mail/user/ID/, by name. */
        File[] attachmentFiles(String id) {
            File[] files = mailFile(id) == null ? null : new File(mailDir(), id).listFiles();
            files = files == null ? new File[0] : files;
            java.util.Arrays.sort(files);
            return files;
        }

        /**
         * The att attribute: "Base64 name|mime|size in KB|address|flags" per attachment, tab-separated;
         * flag 1 offers Preview for images and text. The address is the HTTP side's (dataDir/http.txt),
         * which checks the session the client appends against dataDir/sessions/user.txt.
         */
        String attachments(String id) throws Exception {
            File[] files = attachmentFiles(id);
            if (files.length == 0) {
                return "";
            }
            File http = new File(dataDir, "http.txt");
            String base = http.isFile() ? new String(Files.readAllBytes(http.toPath()), StandardCharsets.UTF_8).trim() : "http://127.0.0.1:0";
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < files.length; i++) {
                String mime = mimeType(files[i].getName());
                String name = java.util.Base64.getEncoder().encodeToString(files[i].getName().getBytes(StandardCharsets.UTF_8));
                String url = base + "/att?u=" + java.net.URLEncoder.encode(mailUser, "UTF-8") + "&id=" + id + "&i=" + i;
                int flags = mime.startsWith("image/") || mime.startsWith("text/") ? 1 : 0;
                sb.append(i > 0 ? "\t" : "").append(name).append('|').append(mime).append('|').append((files[i].length() + 1023) / 1024)
                        .append('|').append(url).append('|').append(flags);
            }
            return sb.toString();
        }

        /**
         * <cmr type="img|txt|slide" aid idx p>: an image whole; text PART characters a page, page p,
         * with rc 1 and np while pages follow; rc -1 when the mail has no such attachment.
         */
        String previewPage(Map<String, String> req) throws Exception {
            File[] files = attachmentFiles(req.get("aid"));
            int idx = Integer.parseInt(req.getOrDefault("idx", "0"));
            String head = "<cmr id=\"" + esc(req.get("id")) + "\" rc=\"";
            if (idx < 0 || idx >= files.length) {
                return head + "-1\" rm=\"No such attachment\"/>";
            }
            byte[] data = Files.readAllBytes(files[idx].toPath());
            if (mimeType(files[idx].getName()).startsWith("image/")) {
                return head + "0\">" + java.util.Base64.getEncoder().encodeToString(data) + "</cmr>";
            }
            String text = new String(data, StandardCharsets.UTF_8);
            int p = Integer.parseInt(req.getOrDefault("p", "0"));
            int from = Math.min(text.length(), PART * p);
            int to = Math.min(text.length(), from + PART);
            String page = java.util.Base64.getEncoder().encodeToString(text.substring(from, to).getBytes(StandardCharsets.UTF_8));
            return head + (to < text.length() ? 1 : 0) + "\" np=\"" + (p + 1) + "\">" + page + "</cmr>";
        }

        /** Alert settings as lines "type push max", from <alert type><set push max/></alert>. */
        void saveAlerts(String xml) throws Exception {
            StringBuilder sb = new StringBuilder();
            java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("<alert type=\"([^\"]*)\"><set push=\"([^\"]*)\" max=\"([^\"]*)\"").matcher(xml);
            while (m.find()) {
                sb.append(m.group(1)).append(' ').append(m.group(2)).append(' ').append(m.group(3)).append('\n');
            }
            File f = new File(new File(dataDir, "alerts"), mailUser + ".txt");
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        }

        /** The account fields of <ccu>, in the order <ccr> lists them. */
        private final String[] FIELDS = { "an", "ea", "eu", "ep", "st", "ip", "is", "il", "ss", "sa", "sp", "su", "pw", "sl", "as", "ds", "sd" };

        File accountsFile() {
            return new File(new File(dataDir, "accounts"), mailUser + ".txt");
        }

        /** The user's external accounts: one a line, tab-separated URL-encoded fields in FIELDS order. */
        java.util.List<String[]> readAccounts() throws Exception {
            java.util.List<String[]> list = new java.util.ArrayList<>();
            if (accountsFile().isFile()) {
                for (String line : Files.readAllLines(accountsFile().toPath(), StandardCharsets.UTF_8)) {
                    if (line.trim().isEmpty()) {
                        continue;
                    }
                    String[] f = line.split("\t", -1);
                    String[] a = new String[FIELDS.length];
                    for (int i = 0; i < a.length; i++) {
                        a[i] = i < f.length ? java.net.URLDecoder.decode(f[i], "UTF-8") : "";
                    }
                    list.add(a);
                }
            }
            return list;
        }

        void writeAccounts(java.util.List<String[]> list) throws Exception {
            StringBuilder sb = new StringBuilder();
            for (String[] a : list) {
                for (int i = 0; i < a.length; i++) {
                    sb.append(i > 0 ? "\t" : "").append(java.net.URLEncoder.encode(a[i], "UTF-8"));
                }
                sb.append('\n');
            }
            accountsFile().getParentFile().mkdirs();
            Files.write(accountsFile().toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        }

        /** <ccr> with every stored account; passwords are not sent back. */
        String listAccounts(String id) throws Exception {
            java.util.List<String[]> list = readAccounts();
            StringBuilder sb = new StringBuilder("<ccr id=\"" + esc(id) + "\" qty=\"" + list.size() + "\" rc=\"0\">");
            for (String[] a : list) {
                sb.append("<item>");
                String st = a[4];
                boolean server = "pop".equals(st) || "imap".equals(st) || "exchange".equals(st);
                for (int i = 0; i < FIELDS.length; i++) {
                    String v = "ep".equals(FIELDS[i]) || "pw".equals(FIELDS[i]) ? "" : a[i];
                    if (i >= 5 && i <= 13 && !server) {
                        continue;
                    }
                    if (i == 0) {
                        String b = java.util.Base64.getEncoder().encodeToString(v.getBytes(StandardCharsets.UTF_8));
                        sb.append("<an cs=\"").append(b.length()).append("\">").append(b).append("</an>");
                    } else {
                        sb.append('<').append(FIELDS[i]).append('>').append(esc(v)).append("</").append(FIELDS[i]).append('>');
                    }
                }
                sb.append("</item>");
            }
            return sb.append("</ccr>").toString();
        }

        /** <ccu act="Add|Update|Del"> on the account whose address is info; rc 1 with the reason otherwise. */
        String updateAccount(Map<String, String> req) throws Exception {
            String act = req.get("act");
            String info = req.getOrDefault("info", "");
            java.util.List<String[]> list = readAccounts();
            int at = -1;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i)[1].equalsIgnoreCase(info)) {
                    at = i;
                }
            }
            String rm = null;
            if ("Add".equals(act) && at >= 0) {
                rm = "The account " + info + " already exists";
            } else if (!"Add".equals(act) && at < 0) {
                rm = "No such account " + info;
            } else if (at >= 0 && "-1".equals(list.get(at)[4])) {
                rm = "Email account modification is not allowed.";
            } else if ("Del".equals(act)) {
                list.remove(at);
            } else {
                String[] a = new String[FIELDS.length];
                for (int i = 0; i < a.length; i++) {
                    a[i] = req.getOrDefault("/" + FIELDS[i], "");
                }
                if (req.get("/an@cs") != null) {
                    a[0] = new String(java.util.Base64.getDecoder().decode(a[0]), StandardCharsets.UTF_8);
                }
                // A password not retyped (pc 0) keeps the stored one.
                if (at >= 0 && "0".equals(req.get("/ep@pc"))) {
                    a[3] = list.get(at)[3];
                }
                if (at >= 0 && "0".equals(req.get("/pw@pc"))) {
                    a[12] = list.get(at)[12];
                }
                if (at >= 0) {
                    list.set(at, a);
                } else {
                    list.add(a);
                }
            }
            if (rm != null) {
                return "<ccu id=\"" + esc(req.get("id")) + "\" rc=\"1\" rm=\"" + esc(rm) + "\"/>";
            }
            writeAccounts(list);
            return "<ccu id=\"" + esc(req.get("id")) + "\" rc=\"0\"/>";
        }

        /**
         * Smart Call, Check Rate and SMS ("cbr": type call / rate / sms, cb call-me number, o number,
         * n name, msg base64 text). Rates are lines "prefix rate" in dataDir/rates.txt, the longest
         * prefix of the number wins; a call or SMS to a number with a rate is recorded in
         * dataDir/calls/user.txt, one tab-separated line per entry: id, time, type (2 call, 1 SMS),
         * from, number, name, rc, remark, text.
         */
        String callRequest(Map<String, String> req) throws Exception {
            String type = req.getOrDefault("type", "");
            String to = req.getOrDefault("o", "");
            String rate = null;
            int best = -1;
            File rates = new File(dataDir, "rates.txt");
            for (String line : rates.isFile() ? Files.readAllLines(rates.toPath(), StandardCharsets.UTF_8) : new java.util.ArrayList<String>()) {
                String[] f = line.trim().split("\\s+", 2);
                if (f.length == 2 && !to.isEmpty() && to.startsWith(f[0]) && f[0].length() > best) {
                    best = f[0].length();
                    rate = f[1];
                }
            }
            String head = "<cbr id=\"" + esc(req.get("id")) + "\" rc=\"";
            if (rate == null) {
                return head + "8\" rm=\"No rate for " + esc(to) + "\"/>";
            }
            if ("rate".equals(type)) {
                return head + "20\" rm=\"Rate to " + esc(to) + ": " + esc(rate) + "\"/>";
            }
            boolean sms = "sms".equals(type);
            String text = req.get("msg") == null ? "" : new String(java.util.Base64.getDecoder().decode(req.get("msg")), StandardCharsets.UTF_8);
            String remark = (sms ? "SMS to " : "Call to ") + to + " at " + rate;
            File calls = new File(dataDir, "calls");
            calls.mkdirs();
            String entry = String.join("\t", UUID.randomUUID().toString(), String.valueOf(System.currentTimeMillis()), sms ? "1" : "2",
                    sms ? mailUser : req.getOrDefault("cb", ""), to, req.getOrDefault("n", ""), "1", remark,
                    text.replace('\t', ' ').replace('\n', ' ')) + "\n";
            Files.write(new File(calls, mailUser + ".txt").toPath(), entry.getBytes(StandardCharsets.UTF_8),
                    java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
            return head + "1\" rm=\"" + esc(remark) + "\"/>";
        }

        /** The signed-in user's calls and SMS from dataDir/calls/user.txt. */
        String callHistory(Map<String, String> req) throws Exception {
            StringBuilder sb = new StringBuilder("<cbq id=\"" + esc(req.get("id")) + "\">");
            File f = new File(new File(dataDir, "calls"), mailUser + ".txt");
            for (String line : f.isFile() ? Files.readAllLines(f.toPath(), StandardCharsets.UTF_8) : new java.util.ArrayList<String>()) {
                String[] e = line.split("\t", -1);
                if (e.length < 9) {
                    continue;
                }
                sb.append("<item hid=\"").append(esc(e[0])).append("\" t=\"").append(esc(e[1])).append("\" type=\"").append(esc(e[2]))
                        .append("\" from=\"").append(esc(e[3])).append("\" o=\"").append(esc(e[4])).append("\" n=\"").append(esc(e[5]))
                        .append("\" rc=\"").append(esc(e[6])).append("\" rm=\"").append(esc(e[7])).append("\" msg=\"").append(esc(e[8])).append("\"/>");
            }
            return sb.append("</cbq>").toString();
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
            synchronized (UploadServer.class) {
                UploadServer.sessions.put(sid, user.trim());
            }
            File session = new File(new File(dataDir, "sessions"), user.trim() + ".txt");
            session.getParentFile().mkdirs();
            Files.write(session.toPath(), sid.getBytes(StandardCharsets.UTF_8));
            String base = "http://127.0.0.1:" + socket.getLocalPort();
            String u = esc(user.trim());
            // esv lists the mail services offered when adding an external account: the lines
            // "name|code" of dataDir/services.txt, tab-separated; none without the file. fu is the
            // upload receiver of this data dir (the app appends the session).
            File services = new File(dataDir, "services.txt");
            String esv = services.isFile() ? String.join("&#9;", Files.readAllLines(services.toPath(), StandardCharsets.UTF_8)).trim() : "";
            return "<login sid=\"" + sid + "\" code=\"0\" msg=\"Welcome " + u + "\" uname=\"" + u + "\" ip=\"127.0.0.1\""
                    + " acc=\"" + u + "@localhost\" eqty=\"1\" accs=\"" + u + "@localhost\" esv=\"" + esv + "\""
                    + " agm=\"Terms of use of the test server.\" mea=\"5\" mua=\"5\" maa=\"5\" pc=\"1,1,1,1,1,1,1,1,1\" tz=\"+0000\">"
                    + "<murl dyn=\"0\">" + base + "/m</murl><help dyn=\"0\">" + base + "/help</help>"
                    + "<fu sl=\"2048\" dyn=\"1\">" + UploadServer.url(dataDir) + "</fu></login>";
        }

        /*
         * Points ledger in the data dir: points.txt "user balance expiry"; points-history.txt lines
         * "seq TAB user TAB aid TAB type TAB other TAB points TAB date TAB title", the seq being the
         * sync id; vouchers.txt "code points" lists the vouchers paid for (only a test writes it).
         */
        File pointsFile(String name) {
            return new File(dataDir, name);
        }

        java.util.List<String> lines(String name) throws Exception {
            File f = pointsFile(name);
            return f.isFile() ? Files.readAllLines(f.toPath(), StandardCharsets.UTF_8) : new java.util.ArrayList<String>();
        }

        /** {balance, expiry} of the account; 0 and "" when it has none. */
        String[] pointAccount(String user) throws Exception {
            synchronized (PushServer.class) {
                for (String line : lines("points.txt")) {
                    String[] f = line.trim().split("\\s+");
                    if (f[0].equals(user)) {
                        return new String[] { f[1], f.length > 2 ? f[2] : "" };
                    }
                }
                return new String[] { "0", "" };
            }
        }

        void setBalance(String user, int balance) throws Exception {
            java.util.List<String> out = new java.util.ArrayList<>();
            String expiry = pointAccount(user)[1];
            for (String line : lines("points.txt")) {
                if (!line.trim().split("\\s+")[0].equals(user)) {
                    out.add(line);
                }
            }
            out.add(user + " " + balance + " " + expiry);
            Files.write(pointsFile("points.txt").toPath(), out, StandardCharsets.UTF_8);
        }

        void addHistory(String user, String type, String other, int points, String title) throws Exception {
            java.util.List<String> all = lines("points-history.txt");
            String dt = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
            String line = (all.size() + 1) + "\t" + user + "\t" + UUID.randomUUID() + "\t" + type + "\t" + other + "\t" + points + "\t" + dt + "\t" + title;
            Files.write(pointsFile("points-history.txt").toPath(), java.util.Collections.singletonList(line), StandardCharsets.UTF_8,
                    java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        }

        /** V checks a voucher, T redeems it, O moves points to another account of the server. */
        String pointTransaction(Map<String, String> req) throws Exception {
            synchronized (PushServer.class) {
                String type = req.getOrDefault("type", "");
                String other = req.getOrDefault("o", "").trim();
                int balance = Integer.parseInt(pointAccount(mailUser)[0]);
                String head = "<ctr id=\"" + esc(req.get("id")) + "\" rc=\"";
                int points;
                if ("O".equals(type)) {
                    try {
                        points = Integer.parseInt(req.getOrDefault("p", "").trim());
                    } catch (NumberFormatException e) {
                        points = 0;
                    }
                    if (!accounts().containsKey(other) || other.equals(mailUser)) {
                        return head + "1\" rm=\"No such account: " + esc(other) + "\"/>";
                    }
                    if (points <= 0 || points > balance) {
                        return head + "1\" rm=\"Not enough points\"/>";
                    }
                    setBalance(mailUser, balance - points);
                    setBalance(other, Integer.parseInt(pointAccount(other)[0]) + points);
                    addHistory(mailUser, "O", other, points, "Transfer to " + other);
                    addHistory(other, "I", mailUser, points, "Transfer from " + mailUser);
                    balance -= points;
                } else if ("V".equals(type) || "T".equals(type)) {
                    String paid = null;
                    java.util.List<String> vouchers = lines("vouchers.txt");
                    for (String line : vouchers) {
                        if (line.trim().split("\\s+")[0].equals(other)) {
                            paid = line;
                        }
                    }
                    if (paid == null) {
                        return head + "1\" rm=\"Voucher " + esc(other) + " is not paid\"/>";
                    }
                    points = Integer.parseInt(paid.trim().split("\\s+")[1]);
                    balance += points;
                    if ("T".equals(type)) {
                        vouchers.remove(paid);
                        Files.write(pointsFile("vouchers.txt").toPath(), vouchers, StandardCharsets.UTF_8);
                        setBalance(mailUser, balance);
                        addHistory(mailUser, "T", other, points, "Top-up " + other);
                    }
                } else {
                    return head + "1\" rm=\"Unknown transaction\"/>";
                }
                return head + "0\" p=\"" + points + "\" nb=\"" + balance + "\" ne=\"" + esc(pointAccount(mailUser)[1]) + "\"/>";
            }
        }

        /** The account's history entries after the sync id, and the new sync id. */
        String pointHistory(String id, String syncId) throws Exception {
            synchronized (PushServer.class) {
                int since;
                try {
                    since = Integer.parseInt(syncId);
                } catch (Exception e) {
                    since = 0;
                }
                StringBuilder items = new StringBuilder();
                int last = since;
                for (String line : lines("points-history.txt")) {
                    String[] f = line.split("\t", -1);
                    int seq = Integer.parseInt(f[0]);
                    last = Math.max(last, seq);
                    if (seq > since && f[1].equals(mailUser)) {
                        items.append("<tr aid=\"").append(f[2]).append("\" type=\"").append(f[3]).append("\" a=\"").append(esc(f[4]))
                                .append("\" b=\"\" bn=\"").append(esc(f[7])).append("\" p=\"").append(f[5]).append("\" msg=\"\" dt=\"")
                                .append(f[6]).append("\"/>");
                    }
                }
                return "<ctq id=\"" + esc(id) + "\" syncid=\"" + last + "\">" + items + "</ctq>";
            }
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
