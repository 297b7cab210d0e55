/*
 * Keeps a socket to the push server on its own loop: open sends a start frame with nonces, reads
 * one newline-ended key line, derives a key, wraps both streams with it and starts login. read
 * posts each burst of bytes to the service queue; handleEvent takes it back and dispatch hands it
 * to the login handler while state is 3, afterwards to the CommandHandler registered under the
 * reply's element name. close drops the socket so read ends; run then reports, waits and retries.
 * The runs counter lets only the newest loop keep going, and state is exposed through getConfig
 * and getState.
 */
package unnamed;

import java.io.IOException;
import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * The push connection: socket, key agreement, framed XML both ways, login and reconnects.
 */
public final class Session implements EventHandler {
    /**
     * Looked up by dispatch with the reply element's name.
     */
    public Hashtable handlers = new Hashtable();
    public LoginInfo account;
    private AppService service;
    private LoginHandler login;
    /**
     * Slots 0 and 1 are the servers, slot 2 the redirect; run uses slot 2 only while its port is
     * positive.
     */
    private String[] hosts = new String[3];
    private int[] ports = new int[3];
    private String user;
    private String password;
    private PushConnection connection;
    private EncodingOutputStream out;
    private boolean running;
    /**
     * Same values as getConfig returns.
     */
    private int state;
    /**
     * Connection tries since the last reset; run gives up once it reaches 3. Reset by login,
     * reconnect and a successful sign-in.
     */
    private int attempts;
    private int ids;
    /**
     * Loop generation: each login that starts a loop bumps it, and run keeps looping only while
     * its own number matches.
     */
    private int runs;
    private Timer heartbeat;

    public Session(AppService service) {
        this.service = service;
        login = new LoginHandler(this);
        login.setSession(service);
    }

    public final void addChannel(CommandHandler channel) {
        channel.register(this);
    }

    /**
     * Route 2 is the redirect address; a null host keeps the one held.
     */
    public final void setCredentials(String host0, int port0, String host1, int port1, String host2, int port2) {
        String[] h = { host0, host1, host2 };
        int[] p = { port0, port1, port2 };
        for (int i = 0; i < 3; i++) {
            if (h[i] != null) {
                hosts[i] = h[i];
                ports[i] = p[i];
            }
        }
    }

    /**
     * Synchronized so two calls cannot both start a loop; if one is running, only the credentials
     * change and the next open uses them.
     */
    public final synchronized void login(String user, String password) {
        this.user = user;
        this.password = password;
        attempts = 0;
        if (!running) {
            running = true;
            // handleEvent's 1000000 case with arg1 1 runs run with this Integer as its generation
            // number.
            RuntimeUtils.startThread("session", this, 1, new Integer(++runs));
        }
    }

    public final void stop() {
        // running is cleared before closing so run leaves its loop instead of retrying.
        running = false;
        close();
    }

    /**
     * Closes the socket; the connection thread then reconnects unless stopped.
     */
    public final void close() {
        // Read once, since the loop may replace connection while this runs.
        PushConnection c = connection;
        state = 0;
        if (c != null) {
            c.closeStreams();
        }
    }

    public final void reconnect() {
        // A fresh count gives the loop three new tries after the socket drops.
        attempts = 0;
        close();
    }

    /**
     * 0 offline, 2 connecting, 3 connected, 4 signed in.
     */
    public final int getConfig() {
        return state;
    }

    /**
     * 1 once signed in.
     */
    public final int getState() {
        return state == 4 ? 1 : 0;
    }

    public final int checkStatus(int priority) {
        return getState();
    }

    /**
     * Any earlier timer is cancelled first; seconds must be positive, as Timer.schedule throws
     * IllegalArgumentException for a period of 0.
     */
    public final void setHeartbeat(int seconds) {
        if (heartbeat != null) {
            heartbeat.cancel();
        }
        heartbeat = new Timer();
        heartbeat.schedule(new ScheduledTask(this, 0, 2, null), seconds * 1000L, seconds * 1000L);
    }

    public final void send(ByteBuffer xml) {
        EncodingOutputStream o = out;
        try {
            // Synchronized with the keep-alive write so the two never interleave; a failed write
            // closes the socket and lets the loop reconnect.
            synchronized (this) {
                o.write(xml.buffer, 0, xml.count);
            }
        } catch (Exception e) {
            close();
        }
    }

    public final void postEvent(int code, int arg1, int arg2, int arg3, Object data, Object data2, Object data3) {
        service.queue.postWithTarget(this, code, arg1, arg2, arg3, data, data2, data3);
    }

    public final int handleEvent(int code, int arg1, int arg2, int arg3, Object data, Object data2, Object data3) {
        switch (code) {
            case 1000000:
                // Runs the connection loop on the delivering thread, blocking it until the loop
                // ends; any other arg1 sends a keep-alive line while signed in.
                if (arg1 == 1) {
                    run(((Integer) data).intValue());
                } else if (state == 4) {
                    try {
                        synchronized (this) {
                            out.writeRaw(" \n".getBytes());
                        }
                    } catch (Exception e) {
                        close();
                    }
                }
                break;

            case 900001:
                switch (arg1) {
                    case 1000:
                        // Frames from an older connection are dropped by comparing the connection
                        // they were read from.
                        if (data2 == connection) {
                            dispatch((ByteBuffer) data);
                        }
                        break;

                    case 1002:
                        // Sign-in done: keep the account, mark state 4, reset the retry count and
                        // tell the service.
                        account = (LoginInfo) data2;
                        state = 4;
                        attempts = 0;
                        service.queue.postEvent(1003, 0, 0, 0, data, null, null);
                        service.handleEvent(900001, 2002, 0, 0, null, null, null);
                        break;

                    case 1003:
                        attempts = 0;
                        break;
                }
                break;
        }
        return 0;
    }

    private void dispatch(ByteBuffer frame) {
        // Each frame gets its own parser, since frames are posted as separate buffers.
        XmlParserImpl parser = new XmlParserImpl();
        parser.setInput(new ByteArrayInputStream(frame.buffer, 0, frame.count), "UTF-8");
        XmlReplyReader reply = new XmlReplyReader(parser);
        // While connected but not signed in, every frame goes to the login handler without moving
        // to its root element.
        if (state == 3) {
            login.handleResponse(reply);
            return;
        }
        reply.init();
        // A missing name becomes the key "null" through String.valueOf.
        CommandHandler handler = (CommandHandler) handlers.get(String.valueOf(reply.getName()));
        if (handler != null) {
            handler.handleResponse(reply);
        }
    }

    /**
     * Tries the redirect address, then the two servers, three times in all before giving up.
     */
    private void run(int run) {
        while (running && run == runs) {
            // With a redirect, attempts 0, 1, 2 use slots 2, 0, 1; without one, slots 0, 1, 0.
            int[] order = ports[2] > 0 ? new int[] { 2, 0, 1 } : new int[] { 0, 1 };
            int route = order[attempts % order.length];
            attempts++;
            boolean online = false;
            try {
                open(hosts[route], ports[route]);
                online = true;
                read();
            } catch (Exception e) {
                Log.logInfoArg("handler", "stream closed " + e, null);
            }
            close();
            if (!running || run != runs) {
                break;
            }
            // A live connection that had signed in was lost, so the account is cleared and the
            // service told.
            if (online && account != null) {
                account = null;
                service.queue.enqueueWithTarget(service, 900001, 2003, 0, 0, null, null, null);
            }
            // Remaining tries are reported to the service; at 0 the loop stops and running is
            // cleared so a later login can start a new one.
            int left = 3 - attempts;
            service.queue.enqueueWithTarget(service, 900002, 10005, 25, left, null, null, null);
            if (left <= 0) {
                running = false;
                break;
            }
            if (attempts > 0) {
                // Waits 1 s after the first failure and 2 s after the second.
                RuntimeUtils.waitFor(this, 1000L * attempts);
            }
        }
    }

    private void open(String host, int port) throws IOException {
        PushConnection c = new PushConnection(++ids);
        SocketConnection socket = (SocketConnection) Connector.open("socket://" + host + ":" + port);
        c.config = socket;
        c.worker = Thread.currentThread();
        c.out = new CountingOutputStream(socket.openOutputStream(), c);
        c.in = new LineInputStream(socket.openInputStream(), c);
        connection = c;
        // State 2 marks the socket open with the handshake not yet done.
        state = 2;
        service.queue.enqueueWithTarget(service, 900002, 10005, 26, 0, null, null, null);

        NonceSigner signer = new NonceSigner(RuntimeUtils.getProperty("microedition.platform", ""));
        c.session = signer;
        ByteBuffer start = XmlRequests.buildStart(RuntimeUtils.getProperty("microedition.platform", ""), "j2me", 1, signer.generateNonces());
        c.out.write(start.append("\n").toByteArray());
        c.out.flush();

        ByteBuffer line = new ByteBuffer();
        byte[] chunk = new byte[256];
        int n;
        // Reads until a chunk ends in a newline; end of stream before that fails the connection.
        do {
            if ((n = c.in.read(chunk, 0, chunk.length)) < 0) {
                throw new IOException("no key");
            }
            line.write(chunk, 0, n);
        } while (chunk[n - 1] != '\n');
        XmlParserImpl parser = new XmlParserImpl();
        parser.setInput(new ByteArrayInputStream(line.buffer, 0, line.count), "UTF-8");
        XmlReplyReader reply = new XmlReplyReader(parser);
        reply.init();
        // The three dh attributes of the key line default to "0" when missing.
        KeyHolder key = signer.sign(reply.getAttribute("dh1", "0"), reply.getAttribute("dh2", "0"), reply.getAttribute("dh3", "0"));
        // From here both streams go through the key; out is also kept for send.
        c.in = new TransformInputStream(c, c.in, this, key);
        out = new EncodingOutputStream(c, c.out, this, key);
        c.out = out;
        c.state = 3;
        // State 3 before login so dispatch routes the replies to the login handler.
        state = 3;
        account = null;
        login.login(user, password);
    }

    private void read() throws IOException {
        PushConnection c = connection;
        ByteBuffer frame = new ByteBuffer();
        byte[] chunk = new byte[1024];
        // Bytes collect until the stream has nothing more available, and that burst is posted as
        // one frame tagged with its connection; end of stream returns to run.
        for (int n; (n = c.in.read(chunk, 0, chunk.length)) != -1; ) {
            frame.write(chunk, 0, n);
            if (c.in.available() == 0) {
                service.queue.enqueueWithTarget(this, 900001, 1000, 0, 0, frame, c, null);
                frame = new ByteBuffer();
            }
        }
    }
}
