package unnamed;

import java.io.ByteArrayInputStream;

/**
 * Queues XML requests for processing and parses their responses.
 * Registers itself in {@link RuntimeUtils} under its class name.
 */
public abstract class XmlRequestHandler implements EventHandler {

    public static final String CLASS_NAME = XmlRequestHandler.class.getName();

    public XmlRequestHandler() {
        // Constructing another handler replaces the earlier registration under the same key.
        RuntimeUtils.setAttribute(CLASS_NAME, this);
    }

    /**
     * Queues a request to be processed by {@link #process}.
     */
    public final void enqueue(String url, RequestHandler handler, ByteBuffer body) {
        EventQueue queue = (EventQueue) RuntimeUtils.getAttribute("service.queue");
        // Processing is deferred to the service queue thread through message 900001 with code
        // 1001, which handleMessage routes to process().
        queue.enqueueWithTarget(this, 900001, 1001, 0, 0, url, handler, body);
    }

    public int handleEvent(int msgId, int requestCode, int p1, int p2, Object url, Object handler, Object body) {
        switch (msgId) {
            case 900001:
                switch (requestCode) {
                    case 1001:
                        process((String) url, (RequestHandler) handler, (ByteBuffer) body);
                        return 0;
                    default:
                        return 0;
                }
            default:
                break;
        }
        return 0;
    }

    /**
     * Performs the work for the specific request.
     */
    protected abstract void process(String url, RequestHandler handler,
                                    ByteBuffer body);

    /**
     * Parses the response received from the server and passes it to the
     * specified handler.
     */
    public static void parseResult(RequestHandler handler, ByteBuffer result) {
        try {
            XmlParserImpl parser = new XmlParserImpl();
            // Only the first count bytes are parsed, because the backing array may be larger.
            parser.setInput(new ByteArrayInputStream(result.buffer, 0, result.count), "UTF-8");
            XmlReplyReader request = new XmlReplyReader(parser);
            request.init();
            handler.handleResponse(request);
        } catch (Exception e) {
            System.out.println("e = " + e);
            System.out.println("e.getMessage() = " + e.getMessage());
            e.printStackTrace();
            sendErrorResponse(handler);
        }
    }

    /**
     * Passes an error response to the handler.
     */
    public static void sendErrorResponse(RequestHandler handler) {
        try {
            XmlParserImpl xpp3 = new XmlParserImpl();
            // A synthetic "<error/>" document lets handlers use one parsing path for both success
            // and failure.
            xpp3.setInput(new ByteArrayInputStream("<error/>".getBytes()),
                          "UTF-8");
            XmlReplyReader result = new XmlReplyReader(xpp3);
            result.init();
            handler.handleResponse(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
