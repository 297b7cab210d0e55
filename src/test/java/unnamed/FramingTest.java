/*
 * Checks the framing without the emulator, and the two tests share no state. The first has two
 * NonceSigner instances, built alike, sign each other's nonces and compare the resulting keys. The
 * second writes one XML payload through EncodingOutputStream and undoes each layer by hand: strip
 * the tag, Base64-decode, decrypt in padded CBC, and inflate with the JDK. It then feeds the same
 * body to TransformInputStream as a server line and expects the XML back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.InflaterInputStream;

import org.junit.Test;

/**
 * The session's framing: deflate, encrypt, Base64 inside <x> on the way out; the reverse on the
 * way in; and the key agreement both ends share.
 */
public class FramingTest {
    private static final String XML = "<login sid=\"1\"><name>demo &amp; co</name></login>";

    @Test
    public void bothEndsAgreeOnTheKey() {
        NonceSigner client = new NonceSigner("phone");
        NonceSigner server = new NonceSigner("phone");
        String[] c = client.generateNonces();
        String[] s = server.generateNonces();
        ByteBuffer a = new ByteBuffer();
        ByteBuffer b = new ByteBuffer();
        // Each side signs the other side's three nonces, and only the first 16 bytes of each key
        // are compared, as strings.
        a.write(client.sign(s[0], s[1], s[2]).key, 0, 16);
        b.write(server.sign(c[0], c[1], c[2]).key, 0, 16);
        assertEquals(new String(b.toByteArray()), new String(a.toByteArray()));
    }

    @Test
    public void aClientFrameIsZlibInsideCipherInsideBase64() throws Exception {
        RuntimeUtils.setAttribute("service.traffic", new TrafficStats());
        KeyHolder key = new KeyHolder("0123456789abcdef0123456789abcdef".getBytes(), 16, 16);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        // XML is plain ASCII, so its char length equals the UTF-8 byte count that write is told to
        // take.
        new EncodingOutputStream(new PushConnection(1), wire, null, key).write(XML.getBytes("UTF-8"), 0, XML.length());
        String frame = wire.toString("UTF-8");
        assertTrue(frame.startsWith("<x>") && frame.endsWith("</x> \n"));
        // substring(3, length - 6) drops the 3 characters of "<x>" and the 6 of "</x> \n", leaving
        // only the Base64 body.
        byte[] packed = Codec.decode(frame.substring(3, frame.length() - 6));
        PaddedCipher cipher = new PaddedCipher(new CbcMode(new BlockCipher()));
        cipher.init(false, key);
        // Padded CBC plaintext is never longer than its ciphertext, so one spare 16-byte block
        // leaves room for processBytes and doFinal, whose counts n adds up.
        byte[] plain = new byte[packed.length + 16];
        int n = cipher.processBytes(packed, 0, packed.length, plain, 0);
        n += cipher.doFinal(plain, n);
        // The JDK's own zlib reads what the client deflated.
        InflaterInputStream z = new InflaterInputStream(new ByteArrayInputStream(plain, 0, n));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int r; (r = z.read()) >= 0; ) {
            out.write(r);
        }
        assertEquals(XML, out.toString("UTF-8"));

        // The same payload, as a server line, reads back through the client's input side.
        String line = frame.substring(3, frame.length() - 6) + "\n";
        TransformInputStream in = new TransformInputStream(new PushConnection(2), new ByteArrayInputStream(line.getBytes("UTF-8")), null, key);
        byte[] back = new byte[256];
        // One read is expected to return the whole payload, which fits well within 256 bytes.
        int m = in.read(back, 0, back.length);
        assertEquals(XML, new String(back, 0, m, "UTF-8"));
    }
}
