package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Text entry on a TextBox in place of the canvas; flags are the TextField constraints. The text
 * comes back as 3000000/id with the payload and the text; Cancel sends nothing. A numeric entry
 * with min below max is checked against that range, and rangeMessage ({0} min, {1} max) is shown
 * when it is outside.
 */
public final class DialogFactory implements ScreenRequest, CommandListener {
    private final Command ok = new Command("OK", Command.OK, 1);
    private final Command cancel = new Command("Cancel", Command.CANCEL, 2);
    private EventHandler handler;
    private int id;
    private TextBox box;
    private Object rangeMessage;
    private int min;
    private int max;
    private Object payload;

    public static ScreenRequest create(EventHandler handler, int id, String title, String text, int flags, int maxSize, Object rangeMessage, boolean multiline, String hint, int min, int max, Object payload) {
        DialogFactory dialog = new DialogFactory();
        dialog.handler = handler;
        dialog.id = id;
        dialog.rangeMessage = rangeMessage;
        dialog.min = min;
        dialog.max = max;
        dialog.payload = payload;
        dialog.box = new TextBox(title, null, maxSize, flags);
        // Text over the box's maximum would make setString throw, so the box starts empty instead.
        if (text != null && text.length() <= dialog.box.getMaxSize()) {
            dialog.box.setString(text);
        }
        dialog.box.addCommand(dialog.ok);
        dialog.box.addCommand(dialog.cancel);
        dialog.box.setCommandListener(dialog);
        return dialog;
    }

    public final Displayable getScreen() {
        return box;
    }

    public final void commandAction(Command command, Displayable displayable) {
        String text = null;
        if (command == ok) {
            text = box.getString();
            // Checked only for numeric entries and min < max; equal bounds turn the check off.
            if ((box.getConstraints() & TextField.CONSTRAINT_MASK) == TextField.NUMERIC && min < max) {
                // The default min - 1 is below the range, so if it comes back the entry is
                // refused.
                int value = RuntimeUtils.parseInt(text, min - 1);
                if (value < min || value > max) {
                    Alert alert = new Alert("Error", MessageFormat.format(String.valueOf(rangeMessage), String.valueOf(min), String.valueOf(max)), null, AlertType.ERROR);
                    // Shows the error over the box and returns to it; no event is posted.
                    Display.getDisplay(GameMidlet.getInstance()).setCurrent(alert, box);
                    return;
                }
            }
        }
        GameMidlet midlet = GameMidlet.getInstance();
        // The canvas comes back on OK and Cancel alike; text is null only when OK was not pressed.
        midlet.resumeCanvas();
        if (text != null) {
            midlet.postEvent(handler, 3000000, id, 0, 0, payload, text, null);
        }
    }
}
