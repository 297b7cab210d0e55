/*
 * Runs HTTP GET or multipart POST transfers one at a time, as a chain of steps queued on the
 * "context.worker" worker. Each step is a jz carrying this handler, code 900001 and a subcode.
 * startRequest wraps the call in an HttpTransfer and queues subcode 10001 (0x2711), which adds it
 * to pending. startNext then makes the head of pending the current transfer and queues 10002,
 * which opens the connection. A POST writes its buffer in chunks under 10003; every transfer then
 * reads its response in chunks under 10004 until end of stream, reporting progress, completion or
 * failure to the transfer's listener. current is the one transfer in progress, and clearing it
 * before startNext is what lets the next transfer begin.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

// Queues HTTP transfers and runs them one at a time on the worker, following redirects.
public final class HttpWorker implements EventHandler {

    /**
     * Transfers added under 10001 wait here until current is null.
     */
    private LinkedQueue pending = new LinkedQueue();
    /**
     * The transfer being worked on; null means idle. Every step from 10002 to 10004 reads it, so
     * it must be set before those steps run.
     */
    private HttpTransfer current;

    public HttpWorker() {
        RuntimeUtils.setAttribute("context.http", this);
    }

    /**
     * Returns the transfer at once. Nothing is opened until the queued 10001 step runs and no
     * other transfer is current.
     */
    public final HttpTransfer startRequest(EventHandler listener, int x, int y, int padding, int style, String url, int retries, Object attachment, ByteBuffer buffer) {
        HttpTransfer transfer = new HttpTransfer(listener, url, x, y, 0, style, attachment, 0, buffer);
        ((Worker) RuntimeUtils.getAttribute("context.worker")).enqueue(new jz(this, 900001, 10001, 0, 0, transfer, null, null));
        return transfer;
    }

    public final int handleEvent(int code, int subCode, int value, int extra, Object data, Object extra1, Object extra2) {
        Worker worker = (Worker) RuntimeUtils.getAttribute("context.worker");
        switch (code) {
            case 900001:
                switch (subCode) {
                    // Resume signal. With value 0 and a transfer in progress, it continues writing
                    // if the transfer's state is 1 and continues reading otherwise.
                    case 1:
                        if (value == 0 && this.current != null) {
                           if(this.current.state == 1){
                            worker.enqueue(new jz(this, 900001, 10003, 0, 0, null, null, null));
                            } else{
                            worker.enqueue(new jz(this, 900001, 10004, 0, 0, null, null, null));
                        }
                        }

                        break;
                    case 0x2711:
                        HttpTransfer transfer = (HttpTransfer) data;
                        this.pending.add(transfer);
                        // A new transfer starts here only when none is current. Otherwise it waits
                        // until the current one ends and calls startNext.
                        if (this.current == null) {
                            handleEvent(900001, 0x2715, 0, 0, null, null, null);
                        }
                        break;
                    case 0x2712:
                        try {

                            this.current.connection = (HttpConnection) Connector.open(this.current.url, 3, true);


                            this.current.connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US) AppleWebKit/533.4 (KHTML, like Gecko) Chrome/5.0.375.125 Safari/533.4");

                        // A buffer means POST. The multipart content type uses the same boundary
                        // text that MultipartPart writes, and Content-Length is the buffer's
                        // count.
                        if (this.current.buffer != null) {

                            HttpConnection conn = this.current.connection;
                            ByteBuffer buffer = this.current.buffer;
                            HttpConnection connection = conn;
                            conn.setRequestMethod("POST");
                            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=----------V2ymHFg03ehbqgZCaKO6jy");
                            connection.setRequestProperty("Content-Length", new StringBuffer().append("").append(buffer.count).toString());

                        } else{

                            this.current.connection.setRequestMethod("GET");
                        }

                            // For POST, the buffer is rewound so writing starts at offset 0, and
                            // state 1 marks the upload so that a resume event picks writing again.
                            if (this.current.buffer != null) {
                                this.current.buffer.rewind();
                                this.current.state = 1;
                                this.current.out = ((OutputConnection) this.current.connection).openOutputStream();

                                worker.enqueue(new jz(this, 900001, 10003, 0, 0, null, null, null));

                            } else {

                            // For GET, the response is checked at once. Only status 200 goes on to
                            // reading into a fresh 1024-byte buffer.
                            if (checkResponse()) {
                                this.current.buffer = new ByteBuffer(1024);
                                this.current.in = ((InputConnection) this.current.connection).openInputStream();
                                worker.enqueue(new jz(this, 900001, 10004, 0, 0, null, null, null));

                            }
                        }
                        } catch (IOException e) {
                            // Any IOException ends the transfer through fail, including the
                            // exception checkResponse throws for a status that is neither 200 nor
                            // a redirect.
                            fail(e);
                        }
                        break;
                    case 0x2713:
                        // writes the request body in chunks, then switches to reading the response
                        try {
                            // done is set by subcode 10007. The listener then gets the padding
                            // value as its subcode, and current is cleared without reading
                            // further.
                            if (this.current.done) {
                                HttpTransfer finished;
                                (finished = this.current).listener.handleEvent(900001, finished.padding, 0, 0, finished, finished.attachment, null);
                                this.current = null;
                                startNext();
                            } else {
                                // flushTo writes up to 10240 bytes per step, and the listener gets
                                // offset and count as progress. A true result is taken as the end
                                // of the body: the output is flushed, state becomes 2 and the
                                // response is checked.
                                boolean more = this.current.buffer.flushTo(this.current.out, 10240);
                                this.current.listener.handleEvent(900001, this.current.width, this.current.buffer.offset, this.current.buffer.count, this.current,
                                        this.current.attachment, null);
                                if (true == more) {
                                    this.current.out.flush();
                                    this.current.state = 2;
                                    if (checkResponse()) {
                                        this.current.buffer = new ByteBuffer(1024);
                                        this.current.in = ((InputConnection) this.current.connection).openInputStream();
                                        worker.enqueue(new jz(this, 900001, 10004, 0, 0, null, null, null));
                                    }
                                } else {
                                    // More remains to write, so the next chunk is written in a
                                    // fresh 10003 step.
                                    worker.enqueue(new jz(this, 900001, 10003, 0, 0, null, null, null));
                                }
                            }
                            } catch (IOException e) {
                            fail(e);
                        }
                        break;
                    case 0x2714:  //10004
                        try {

                            if (this.current.done) {
                                HttpTransfer cancelled = this.current;
                                this.current = null;
                                close(cancelled);
                                cancelled.listener.handleEvent(900001, cancelled.padding, 0, 0, cancelled, cancelled.attachment, null);
                                startNext();
                            } else {
                                int read;
                                // readFrom appends to the buffer, and -1 marks end of stream. At
                                // that point the listener gets x as subcode and style as arg0, the
                                // connection is closed and the next transfer starts.
                                if ((read = this.current.buffer.readFrom(this.current.in)) == -1) {
                                    new String(this.current.buffer.buffer, 0, this.current.buffer.count);
                                    this.current.listener.handleEvent(900001, this.current.x, this.current.style, 0, this.current, this.current.attachment, null);
                                    close(this.current);
                                    this.current = null;
                                    startNext();
                                } else {
                                    // Progress reports buffer.count bytes read so far, together
                                    // with retries, which checkResponse set from Content-Length.
                                    this.current.listener.handleEvent(900001, this.current.height, this.current.buffer.count, this.current.retries, this.current, this.current.attachment, null);
                                    worker.enqueue(new jz(this, 900001, 10004, 0, 0, null, null, null));
                                }
                            }
                        } catch (IOException e) {
                            fail(e);
                        }
                        break;
                    case 0x2715:
                        startNext();
                        break;
                    case 0x2717:
                        // Marks the current transfer done and records value as the subcode for its
                        // final listener call. The transfer ends at its next 10003 or 10004 step.
                        if (this.current != null) {
                            this.current.padding = value;
                            this.current.done = true;
                        }
                        break;
                }

            default:
                break;
            }
        return 0;
    }



    /**
     * Returns true only for status 200, and records Content-Length along the way. A redirect
     * queues a reopen at the Location url and returns false. Any other status throws, which fails
     * the transfer.
     */
    private boolean checkResponse() throws IOException {
        int responseCode = this.current.connection.getResponseCode();
        String contentLength = null;
        try {
            contentLength = this.current.connection.getHeaderField("Content-length");
        } catch (Exception ex) {

        }
        // retries is reused to hold the Content-Length, parsed with a default of 0 when the header
        // is missing.
        this.current.retries = RuntimeUtils.parseInt(contentLength, 0);
        switch (responseCode) {
            case 200:
                return true;
            case 301:
            case 302:
            case 303:
            case 307:
                // The same transfer is reopened at the Location url by a new 10002 step.
                this.current.url = this.current.connection.getHeaderField("Location");
                ((Worker) RuntimeUtils.getAttribute("context.worker")).enqueue(new jz(this, 900001, 10002, 0, 0, null, null, null));
                return false;
            default:
                // Any other status fails the transfer, so its listener hears of it.
                throw new IOException("HTTP " + responseCode);
        }
    }

    /**
     * Does nothing while a transfer is current or when nothing is pending.
     */
    private void startNext() {
        LinkedQueue queue;
        if (this.current == null && (queue = this.pending).size != 0) {
            this.current = (HttpTransfer) this.pending.get();
            ((Worker) RuntimeUtils.getAttribute("context.worker")).enqueue(new jz(this, 900001, 10002, 0, 0, null, null, null));
        }
    }

    /**
     * Closes the input stream, then the output stream, then the connection.
     */
    private static void close(HttpTransfer transfer) {
        RuntimeUtils.closeQuietly(transfer.in);
        RuntimeUtils.closeQuietly(transfer.out);
        RuntimeUtils.closeQuietly(transfer.connection);
    }

    /**
     * Clears current before notifying and then starts the next transfer, so one failure does not
     * stall the queue. The listener gets y as subcode, style as arg1 and the exception as extra2.
     */
    private void fail(Exception e) {
        e.printStackTrace();
        HttpTransfer failed = this.current;
        this.current = null;
        close(failed);
        failed.buffer = null;
        failed.listener.handleEvent(900001, failed.y, 0, failed.style, failed, failed.attachment, e);
        startNext();
    }
}
