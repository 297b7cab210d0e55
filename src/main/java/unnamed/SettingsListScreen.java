/*
 * Builds the settings section list, a header label above a scrolling list of five tagged sections,
 * and relays its commands to the next handler. Command 1 is forwarded with the focused section's
 * tag id in place of the third argument, and the controller uses that id to choose the form to
 * build. Other commands pass through unchanged.
 */
package unnamed;

public class SettingsListScreen extends Scene
{
    private ListViewLayout list;
    private Container panel;
    
    public SettingsListScreen() {
        final RecordSource renderer = (RecordSource)RuntimeUtils.getAttribute("default.renderer.list");
        final ItemLayoutPanel screen = ScreenBuilder.buildScreen(this);
        final LabelItem labelItem;
        (labelItem = new LabelItem("Settings", 0, 16777215)).setDividers(false, true);
        labelItem.backgroundImage = ImageCache.load("/label.png").image;
        final ItemList source = new ItemList();
        // Tag ids are the section ids that the controller switches on, not list positions, so the
        // third entry is 5 and the fourth is 7.
        source.items.addElement(new Tag(1, "General"));
        source.items.addElement(new Tag(2, "Mail"));
        source.items.addElement(new Tag(5, "Admin"));
        source.items.addElement(new Tag(7, "Smart Silent"));
        source.items.addElement(new Tag(8, "Other"));
        // Both row heights are the font height plus 4.
        this.list = new ListViewLayout(source, renderer, FontCache.fontHeight + 4, FontCache.fontHeight + 4);
        this.list.listener = this;
        final ScrollList list = new ScrollList(this.list);
        (this.panel = new Container(new StackLayout())).insertChild(screen, "", 0);
        this.panel.insertChild(labelItem, "", 0);
        this.panel.insertChild(list, "", 1);
        this.panel.focus(list);
        // The Open entry carries command 1, which the handler below turns into a section pick.
        this.panel.root = new RecordData(1, this, 3, "Open", 1, "Edit", -1, "Back", 3, null, 1);
    }
    
    public final int handleEvent(final int n, final int command, final int n2, final int n3, final Object o, final Object o2, final Object o3) {
        switch (n) {
            case 90006: {
                switch (command) {
                    // 9102 from the list becomes event 1 sent through this scene, and every other
                    // command under 90006 is dropped.
                    case 9102: {
                        sendEvent(1);
                        return 0;
                    }
                    default: {
                        return 0;
                    }
                }
            }
            case 900000: {
                switch (command) {
                    case 1: {
                        // pass the id of the focused section instead of the raw argument
                        final Tag tag = (Tag)list.adapter.getItem(list.viewState.currentPage);
                        return next.handleEvent(n, command, tag.id, n3, o, o2, o3);
                    }
                    default: {
                        return next.handleEvent(n, command, n2, n3, o, o2, o3);
                    }
                }
            }
            default: {
                break;
            }
        }
        return 0;
    }
    
    public final Component getView() {
        return this.panel;
    }
}
