/*
 * On event 100 or 105, builds a sign-in Form prefilled from record 1 and shows it in place of the
 * canvas. The command handler either exits the MIDlet, or returns to the canvas and acts on the
 * command. Sign-in writes the typed values into record 1's Config under the login and password
 * keys and publishes it as an attribute. It then issues command 5 and passes the same values to
 * the AppService stored as "app.serv".
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Activity 9000, the sign-in form: user name and password, sign in, register (activity 8001, which
 * comes back here), server settings (activity 9001) and exit. The login is kept in "datamap.ui.login" under the
 * keys of the "user" record 1, which LoginHandler2 saves once the server accepts it.
 */
public final class LoginScreen extends BaseScreen implements ScreenRequest, CommandListener {
    /**
     * Config entries are read and written under these string hashes, so both sides must use these
     * same constants.
     */
    public static final int loginKey = "login".hashCode();
    public static final int passwordKey = "password".hashCode();
    private final Command signIn = new Command("Sign in", Command.OK, 1);
    private final Command register = new Command("Register", Command.SCREEN, 2);
    private final Command settings = new Command("Server settings", Command.SCREEN, 3);
    private final Command exit = new Command("Exit", Command.EXIT, 4);
    private Form form;
    public TextField user;
    public TextField password;

    public final int handleEvent(int event, int a, int b, int c, Object obj1, Object obj2, Object obj3) {
        if (event == 100 || event == 105) {
            // The form is rebuilt on each event, so its fields show the saved login, not text
            // typed into an earlier form.
            Config saved = HttpRequest.readRecord(1, null);
            form = new Form("Sign in");
            user = new TextField("User name", saved.getString(loginKey, ""), 64, TextField.ANY);
            password = new TextField("Password", saved.getString(passwordKey, ""), 64, TextField.PASSWORD);
            form.append(user);
            form.append(password);
            form.addCommand(signIn);
            form.addCommand(register);
            form.addCommand(settings);
            form.addCommand(exit);
            form.setCommandListener(this);
            GameMidlet.getInstance().setScreen(this);
        }
        return 0;
    }

    public final Displayable getScreen() {
        return form;
    }

    public final void commandAction(Command command, Displayable displayable) {
        GameMidlet midlet = GameMidlet.getInstance();
        if (command == exit) {
            midlet.notifyDestroyed();
            return;
        }
        // Every command except exit returns the display to the canvas before it acts.
        midlet.resumeCanvas();
        if (command == signIn) {
            Config login = HttpRequest.readRecord(1, null);
            login.putString(loginKey, user.getString());
            login.putString(passwordKey, password.getString());
            // The attribute is set first, so it is in place when command 5 and the login call run.
            RuntimeUtils.setAttribute("datamap.ui.login", login);
            midlet.command(5, null);
            ((AppService) RuntimeUtils.getAttribute("app.serv")).login(user.getString(), password.getString());
        } else if (command == register) {
            midlet.navigate(8001, null);
        } else {
            // The form carries only four commands and exit returns above, so this branch is the
            // settings command.
            midlet.command(9001, null);
        }
    }
}
