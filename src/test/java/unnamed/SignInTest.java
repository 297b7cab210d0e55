package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SignInTest {
    @Test
    public void goodAccountReachesHome() throws Exception {
        final GameMidlet midlet = Emulator.start();
        Emulator.startServer("demo demo123 1\n");
        Emulator.signIn("demo", "demo123");
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    return Emulator.top() instanceof ListPanel;
                } catch (Exception e) {
                    return false;
                }
            }
        });
        System.out.println("top = " + Emulator.top() + " " + Emulator.text((ListPanel) Emulator.top()));
        Emulator.press(-6);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return midlet.currentId() == 1;
            }
        });
        System.out.println("top = " + Emulator.top());
    }
}
