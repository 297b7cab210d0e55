/*
 * Presents the attachment picker: a titled, scrolling list whose rows come from an ItemList model
 * drawn by AttachmentRenderer. Taps, selection changes and soft-key commands arrive here. Marking
 * is done locally, while Add and Remove are forwarded to the next handler, which the caller must
 * set before those commands arrive. The row vector passed to setItems is shared with the caller,
 * so edits made on either side appear after refresh or addItem.
 */
package unnamed;

public class AttachmentsScreen extends Scene {

    private ListViewLayout list;

    /**
     * Until setItems is called, the model holds only the two section headers, so the list shows
     * empty sections.
     */
    private ItemList model = new ItemList();

    private Container screen;

    private RecordSource renderer = new AttachmentRenderer();

    public AttachmentsScreen() {
        model.items = new ModCountVector();

        model.items.addElement(new Integer(1));
        model.items.addElement(new Integer(2));

        // Both row-height arguments are the font height plus four pixels, matching the renderer's
        // layout of a text line with a 16-pixel icon.
        list = new ListViewLayout(
                model,
                renderer,
                FontCache.fontHeight + 4,
                FontCache.fontHeight + 4
        );

        list.listener = this;

        LabelItem label;

        label = new LabelItem("Attachments", 0, 0xffffff);

        label.setDividers(false, true);

        label.backgroundImage = ImageCache.load("/label.png").image;

        ScrollList scrollList = new ScrollList(list);

        screen = new Container(new StackLayout());

        screen.insertChild(ScreenBuilder.buildScreen(this), "", 0);

        screen.insertChild(label, "", 0);

        screen.insertChild(scrollList, "", 1);

        screen.focus(scrollList);

        Component view = screen;

        TreeNode[] options = new TreeNode[3];

        TreeNode okNode = new TreeNode("Ok", 1001);

        okNode.expanded = true;

        options[0] = okNode;

        options[1] = new TreeNode("Add", 1003);

        options[2] = new TreeNode("Remove", 1004);

        // Ok sends 1001 and Cancel sends 1002; the Options menu offers Ok, Add (1003) and Remove
        // (1004). The middle key's name and command are rewritten whenever the selection changes.
        view.root = new RecordData(
                0,
                this,
                7,
                "Ok",
                1001,
                "",
                0,
                "Cancel",
                1002,
                new TreeNode("Options", options),
                1
        );
    }

    public final Component getView() {
        return screen;
    }

    public final int handleEvent(
            int type,
            int uid,
            int owner,
            int index,
            Object arg0,
            Object arg1,
            Object selection
    )

    {
        switch (type) {

            case 90006:

                switch (uid) {

                    // A tap: owner is the row index, and the two points are where the press
                    // started and ended. Both must lie right of width - fontHeight - 8; with width
                    // 240 and font height 16 that is x 216, two pixels left of the drawn check
                    // box.
                    case 9102: {

                        Point start = (Point) arg0;

                        Point end = (Point) arg1;

                        Object item = model.getItem(owner);

                        if (item instanceof AttachmentItem) {

                            AttachmentItem attachment = (AttachmentItem) item;

                            // a tap inside the check box column toggles the mark
                            if (attachment.checkable && start.x > list.bounds.width - FontCache.fontHeight - 8 && end.x > list.bounds.width - FontCache.fontHeight - 8) {

                                toggleMark(attachment);
                            }

                            break;
                        }

                        // Tapping the local header asks the next handler to add files. A tap on
                        // the only other header, the mail one, does nothing.
                        if (((Integer) item).intValue() == 2) {

                            next.handleEvent(900000, 1003, 0, 0, null, null, null);
                        }

                        break;
                    }

                    // When the selection moves to row owner, the middle soft key becomes Mark or
                    // Un-Mark (command 1005) on checkable items and Add (1003) on the local
                    // header. It is blank with command 0 on the mail header and on uncheckable
                    // items.
                    case 9103: {

                        Object item = model.getItem(owner);

                        if (item instanceof AttachmentItem) {

                            AttachmentItem attachment = (AttachmentItem) item;

                            if (attachment.checkable) {

                                screen.root.flags = 1005;

                                screen.root.name = attachment.checked ? "Un-Mark" : "Mark";
                            }
                            else {

                                screen.root.name = "";

                                screen.root.flags = 0;
                            }
                        }
                        else if (((Integer) item).intValue() == 1) {

                            screen.root.name = "";

                            screen.root.flags = 0;
                        }
                        else {

                            screen.root.name = "Add";

                            screen.root.flags = 1003;
                        }

                        MainCanvas.getInstance().markRootDirty();

                        break;
                    }

                    default:

                        break;
                }

                break;

            case 900000:

                switch (uid) {

                    case 1004: {

                        // The current row is read from viewState.currentPage. Headers are ignored,
                        // and any item is forwarded as arg0 to the next handler.
                        Object item = model.getItem(list.viewState.currentPage);

                        if (!(item instanceof Integer)) {

                            next.handleEvent(type, uid, owner, index, item, null, null);
                        }

                        break;
                    }

                    case 1005: {

                        Object item = model.getItem(list.viewState.currentPage);

                        if (item instanceof AttachmentItem && ((AttachmentItem) item).checkable) {

                            toggleMark((AttachmentItem) item);
                        }

                        break;
                    }

                    default:

                        // Other commands, like other event types, fall through to Scene.
                        return super.handleEvent(type, uid, owner, index, arg0, arg1, selection);
                }

                break;

            default:

                return super.handleEvent(type, uid, owner, index, arg0, arg1, selection);
        }

        return 0;
    }

    /**
     * Flips the mark and sets the middle key to the action that would undo it, then repaints both
     * the list and the soft keys.
     */
    private void toggleMark(AttachmentItem item) {

        item.checked = !item.checked;

        screen.root.flags = 1005;

        screen.root.name = item.checked ? "Un-Mark" : "Mark";

        list.repaint();

        MainCanvas.getInstance().markRootDirty();
    }

    /**
     * Keeps the caller's vector rather than a copy, so the caller's later edits show after
     * refresh.
     */
    public final void setItems(ModCountVector items) {

        this.model.items = items;

        this.model.notifySelection();
    }

    public final void addItem(AttachmentItem item) {

        // Appends at the end, after the local header, so new rows land in the local section.
        model.items.addElement(item);

        model.notifySelection();
    }

    public final void refresh() {

        model.notifySelection();
    }
}
