/*
 * Runs in name order on the shared emulator, and the second test needs the first. The a test
 * starts the emulator and signs in through a server whose account line names a second server. It
 * then checks that address in the app config. The b test takes the app service and session the a
 * test left and hands LoginHandler a code 4 reply directly. It listens for the event the reply
 * raises.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The login reply's other branches: a redirect, and code 4.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginReplyTest {
    @Test
    public void aRedirectSignsInAtTheNewAddressAndKeepsIt() throws Exception {
        Emulator.start();
        // The second server is started with serve, which leaves the saved server setting alone, so
        // its port can be written into carol's line on the first server.
        int second = Emulator.serve("carol pass 1\n");
        Emulator.startServer("carol pass 1 127.0.0.1:" + second + "\n");
        Emulator.signIn("carol", "pass");
        Emulator.dialog();
        Emulator.press(-6);
        Emulator.waitForActivity(1);
        Config config = ((AppService) RuntimeUtils.getAttribute("app.serv")).getConfig();
        assertEquals("127.0.0.1", config.getString(1700));
        assertEquals(second, config.getInt(1701, 0));
    }

    @Test
    public void bCode4StopsTheSessionWithNoMessage() throws Exception {
        AppService app = (AppService) RuntimeUtils.getAttribute("app.serv");
        final Object[] seen = new Object[2];
        app.addListener(new EventHandler() {
            public int handleEvent(int event, int a, int b, int c, Object o1, Object o2, Object o3) {
                // Only event 900002 with first argument 10001 is recorded; seen[1] keeps the first
                // object argument, which must be null because code 4 shows no message.
                if (event == 900002 && a == 10001) {
                    seen[0] = "10001";
                    seen[1] = o1;
                }
                return 0;
            }
        });
        XmlParserImpl parser = new XmlParserImpl();
        parser.setInput(new ByteArrayInputStream("<login sid=\"7\" code=\"4\" msg=\"x\"/>".getBytes("UTF-8")), "UTF-8");
        new LoginHandler(app.session).handleResponse(new XmlReplyReader(parser));
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return seen[0] != null;
            }
        });
        assertNull(seen[1]);
        assertEquals(0, app.session.getState());
    }
}
