/*
 * Shows a titled, scrollable list of components tied to one account Config, and passes two list
 * events on to the next handler. The constructor stacks the built screen layout, any plugins, the
 * title label and the scroll list, then gives the list focus. setItems replaces the list contents
 * and addItems appends to them. Both lay the list out again afterwards, as setAccount and refresh
 * also do.
 */
package unnamed;

public class AccountForm extends Scene {
    private LabelItem titleItem;
    public DataForm list;
    public Config account;
    public Container form;
    
    public final Component getView() {
        return form;
    }

    public final void setAccount(Config config) {
        account = config;
        // The list is rebound to the new Config and laid out again in place.
        list.setData(config);
        list.relayout();
    }
    
    public final void setTitle(String title) {
        titleItem.setText(title);
    }
    
    public final void setItems(Component[] items) {
        // Children, layout state and scroll offset are all reset before adding, so the new items
        // are laid out from the top instead of after the old ones.
        list.children.removeAllElements();
        list.layout.reset();
        list.clampOffset(0);
        for (int i = 0; i < items.length; i++) {
            list.addChild(items[i]);
        }
        list.relayout();
    }

    public final void addItems(Component[] items) {
        for (int i = 0; i < items.length; i++) {
            list.addChild(items[i]);
        }
        list.relayout();
    }
    
    public final void refresh() {
        list.relayout();
    }
    
    public AccountForm() {
        ItemLayoutPanel layout = ScreenBuilder.buildScreen(this);
        
        titleItem = new LabelItem("", 0, 0x00ffffff);
        titleItem.setDividers(false, true);
        titleItem.backgroundImage = ImageCache.load("/label.png").image;
        
        list = new DataForm(new ListLayout());
        list.setData(new Config());
        list.listener = this;
        final ScrollList scroll = new ScrollList(list);
        
        form = new Container(new StackLayout());
        form.insertChild(layout, "", 0);
        HttpTransfer.loadPlugins(form);
        form.insertChild(titleItem, "", 0);
        form.insertChild(scroll, "", 1);
        form.focus(scroll);
        form.root = new RecordData(1, this, 7, "", -1, "Edit", -1, "Back", 10001, null, 1);
    }

    public int handleEvent(int event_lo, int event_hi, int value0, int value1, Object arg0, Object arg1, Object arg2) {
        switch (event_lo) {
            case 90006:
                switch (event_hi) {
                    // Sub-event 300 is sent to the next handler as event 900000, with value0 moved
                    // into the second argument and the sub-event code into the third.
                    case 300:
                        if(next != null)
                            next.handleEvent(900000, value0, event_hi, value1, arg0, arg1, arg2);
                        break;
                    case 301:
                        // Sub-event 301 first sets key 0x7ffffffe to 1 on the current account, if
                        // there is one, and then passes the event on unchanged.
                        if(account != null)
                            account.set(0x7ffffffe, 1);
                        if(next != null)
                            next.handleEvent(event_lo, event_hi, value0, value1, arg0, arg1, arg2);
                        break;
                    default:
                        return super.handleEvent(event_lo, event_hi, value0, value1, arg0, arg1, arg2);
                }
                break;
            default:
                return super.handleEvent(event_lo, event_hi, value0, value1, arg0, arg1, arg2);
        }
        // Handled events return 0; any other event code goes to Scene.handleEvent.
        return 0;
    }
}
