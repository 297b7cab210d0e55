package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The second test starts on the answer dialog the first leaves open, so the two work only in this
 * name order, never alone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RenewalTest {
    @Test
    public void aInactiveAccountReachesRenewalWhichIsRefused() throws Exception {
        GameMidlet midlet = Emulator.start();
        File accounts = Emulator.startServers("bob hunter2 0\n");
        Emulator.signIn("bob", "hunter2");
        assertEquals("Your account is not active", Emulator.text(Emulator.dialog()));
        // Ok: build.prop 500 is P, the renewal by HTTP with a renewal code.
        Emulator.press(-6);
        Emulator.waitForActivity(8002);
        Config form = (Config) Emulator.field(midlet.activities.getActivity(8002), "formData");
        form.putString(18, "RC-1234");
        form.putString(17, "bob");
        Emulator.press(-6);
        assertEquals("The renewal code is not valid", Emulator.answer("Please wait"));
        // The file is unchanged and still flagged 0: a refused renewal writes nothing.
        assertEquals("bob hunter2 0\n", new String(Files.readAllBytes(accounts.toPath()), "UTF-8"));
    }

    @Test
    public void bBackOnTheFormReturnsToSignIn() throws Exception {
        // Ok on the answer, then Back on the form; signing in runs again from there.
        Emulator.press(-6);
        Emulator.press(-7);
        Emulator.waitForActivity(9000);
        Emulator.signIn("bob", "hunter2");
        Emulator.waitForActivity(5);
        assertEquals("Your account is not active", Emulator.text(Emulator.dialog()));
        // Ok opens a new form, without the code typed before.
        Emulator.press(-6);
        Emulator.waitForActivity(8002);
        // The default "" also covers an unset key 18, so this passes whether the code was cleared
        // or never stored.
        assertEquals("", ((Config) Emulator.field(GameMidlet.getInstance().activities.getActivity(8002), "formData")).getString(18, ""));
    }
}
