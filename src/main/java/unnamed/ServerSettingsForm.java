/*
 * Edit form for the primary and secondary server hosts and ports, bound to a Config passed in
 * through setSettings; field ids 10, 11, 20 and 21 are given with each FormItem, and ports are
 * limited to 1 to 65535. The RecordData pairs Save with 10 and Cancel with 11, the event ids
 * ServiceConfigHandler handles. handleEvent passes every 900000 event to the next handler, which
 * ServiceConfigHandler sets to itself.
 */
package unnamed;

public class ServerSettingsForm extends Scene {
    private DataForm serverList;
    private Container form;

    public ServerSettingsForm() {
        ItemLayoutPanel menuHeader = ScreenBuilder.buildScreen(this);

        ListLayout l = new ListLayout();
        l.margins = new Insets(20, 20, 20, 20);
        serverList = new DataForm(l);
        
        // A blank Config keeps the form bound to data until setSettings supplies the stored one.
        serverList.setData(new Config());
        
        serverList.addFormItem(FormItem.createTextField(10, "Primary Server", 50, 0));
        serverList.addFormItem(FormItem.createIntField(11, "Primary Server Port", 6, 2, true, 1, 65535,
                "Port Number must be within 1 to 65535"));
        serverList.addFormItem(FormItem.createTextField(20, "Secondary Server", 50, 0));
        serverList.addFormItem(FormItem.createIntField(21, "Secondary Server Port", 6, 2, true, 1, 65535,
                "Port Number must be within 1 to 65535"));

        ScrollList container = new ScrollList(serverList);
        form = new Container(new StackLayout());

        form.insertChild(menuHeader, "", 0);
        form.insertChild(container, "", 1);
        form.focus(container);

        form.root = new RecordData(1, this, 7, "Save", 10, "Edit", -1,
                "Cancel", 11, null, 2);
    }

    public final Component getView() {
        return form;
    }

    public final int handleEvent(int eventTag, int eventId, int x, int y, Object objA,
                                 Object objB, Object objC) {
        switch (eventTag) {
            case 900000:
                return next.handleEvent(eventTag, eventId, x, y, objA, objB, objC);
            default:
                return 0;
        }
    }

    public final void setSettings(Config settings) {
        serverList.setData(settings);
    }
}
