/*
 * Builds a Form holding one DateField set to the given value, and returns itself as the
 * ScreenRequest whose screen is that form. Either command returns to the canvas and posts event
 * 3000000 to the handler with the request id, the payload and the result text.
 */
package unnamed;

import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Date entry on a Form in place of the canvas; the value is in milliseconds, 0 for none. It comes
 * back like DialogFactory's text, as 3000000/id with the payload and the milliseconds as a String
 * (null on cancel).
 */
public final class NumberEditRequest implements ScreenRequest, CommandListener {
    private final Command ok = new Command("OK", Command.OK, 1);
    private final Command cancel = new Command("Cancel", Command.CANCEL, 2);
    private EventHandler handler;
    private int id;
    private Form form;
    private DateField field;
    private Object payload;

    public static ScreenRequest create(EventHandler handler, int id, String title, long value, String rangeMessage, boolean multiline, String hint, int min, int max, Object payload) {
        NumberEditRequest request = new NumberEditRequest();
        request.handler = handler;
        request.id = id;
        request.payload = payload;
        request.field = new DateField(title, DateField.DATE);
        // A value of 0 opens the picker on the current time instead of the epoch.
        request.field.setDate(new Date(value == 0 ? System.currentTimeMillis() : value));
        request.form = new Form(title);
        request.form.append(request.field);
        request.form.addCommand(request.ok);
        request.form.addCommand(request.cancel);
        request.form.setCommandListener(request);
        return request;
    }

    public final Displayable getScreen() {
        return form;
    }

    public final void commandAction(Command command, Displayable displayable) {
        String text = null;
        // Milliseconds are sent only for OK with a date set, so OK with an empty field also sends
        // null text. For example, a date whose getTime is 86400000 arrives as "86400000".
        if (command == ok && field.getDate() != null) {
            text = String.valueOf(field.getDate().getTime());
        }
        GameMidlet midlet = GameMidlet.getInstance();
        // The canvas is resumed before the event is posted, so the handler runs with the canvas
        // showing.
        midlet.resumeCanvas();
        midlet.postEvent(handler, 3000000, id, 0, 0, payload, text, null);
    }
}
