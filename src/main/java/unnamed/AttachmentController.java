/*
 * Drives the attachment picker for a mail draft. On opening, it fills a list with a mail section
 * of pre-checked entries and a local section holding the draft's other items, then reacts to
 * commands forwarded from the screen. The same ModCountVector is handed to AttachmentsScreen
 * through setItems, so rows added through the screen and rows removed here change one list, and
 * refresh only has to renotify. Ok returns the kept sources to the previous context, while Cancel
 * and 1006 return null; in every case contexts 11 and 10 are cleared afterwards.
 */
package unnamed;

public class AttachmentController extends BaseScreen {

    /**
     * Rows in display order: Integer 1 and 2 are section headers and everything else is an
     * AttachmentItem. After setItems the screen's model holds this same instance, so it must not
     * be replaced.
     */
    private ModCountVector selected = new ModCountVector();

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

            case 100: {

                AttachmentsScreen screen = (AttachmentsScreen) BaseScreen.showScreen(10, true);

                // The list is filled only when the screen reports state 1. setNext makes this
                // controller the receiver of the Add and Remove commands that the screen forwards.
                if (screen.state == 1) {

                    screen.setNext(this);

                    Message message = (Message) arg0;

                    SessionBuilder draft = (SessionBuilder) message.objects[0];

                    // mail attachments first, then local files
                    selected.addElement(new Integer(1));

                    // Two passes split the draft by type: for items [MailEntry a, FileEntry b,
                    // MailEntry c] the list becomes 1, a, c, 2, b.
                    for (int i = 0; i < draft.items.size(); ++i) {

                        Object value = draft.items.elementAt(i);

                        if (value instanceof MailEntry) {

                            AttachmentItem item = new AttachmentItem(value);
                            // Mail attachments start checked, so Ok keeps them unless the user
                            // unmarks them.
                            item.checked = true;

                            selected.addElement(item);
                        }
                    }

                    selected.addElement(new Integer(2));

                    for (int i = 0; i < draft.items.size(); ++i) {

                        Object value = draft.items.elementAt(i);

                        if (!(value instanceof MailEntry)) {

                            selected.addElement(new AttachmentItem(value));
                        }
                    }

                    screen.setItems(selected);
                }

                break;
            }

            case 90006:

                // A null arg0 adds nothing. A non-null one is wrapped and appended at the end of
                // the shared list, below the local header.
                if (arg0 != null) {

                    AttachmentsScreen screen = (AttachmentsScreen) BaseScreen.getScreen(10, false);

                    screen.addItem(new AttachmentItem(arg0));
                }

                break;

            case 900000:

                switch (uid) {

                    case 1001: {

                        ModCountVector picked = new ModCountVector();

                        // Headers are skipped. An entry is kept when it is checked or when it
                        // cannot be checked at all, so only unmarked mail attachments are dropped.
                        for (int i1 = 0; i1 < selected.size(); i1++) {

                            Object item = selected.elementAt(i1);

                            if (item instanceof AttachmentItem) {

                                AttachmentItem entry = (AttachmentItem) item;

                                if (entry.checkable && entry.checked) {

                                    picked.addElement(entry.source);
                                }
                                else if (!entry.checkable) {

                                    picked.addElement(entry.source);
                                }
                            }
                        }

                        // The picked vector holds the raw source objects, not the AttachmentItem
                        // wrappers; back runs before the contexts are cleared.
                        GameMidlet.getInstance().back(picked);

                        GameMidlet.clearContext(11, 10);

                        break;
                    }

                    case 1002:

                        GameMidlet.getInstance().back(null);

                        GameMidlet.clearContext(11, 10);

                        break;

                    case 1003: {

                        RootLayer form;

                        (form = new RootSelectForm("Select Attachment")).listener = this;

                        // The form keeps arg0 as its target and reports back to this controller as
                        // its listener.
                        form.target = arg0;

                        MainCanvas.getInstance().pushWidget(form);

                        break;
                    }

                    case 1004: {

                        ListPanel widget;

                        (widget = new ListPanel("Info")).target = arg0;

                        widget.setText("Remove selected file from attachment?");
                        // The dialog's Yes key carries command 1007 and No carries command 0.
                        // arg0, the item the screen forwarded, is kept as the dialog's target.
                        widget.attachRoot(
                                new RecordData(
                                        2,
                                        this,
                                        3,
                                        "Yes",
                                        1007,
                                        "",
                                        0,
                                        "No",
                                        0,
                                        null,
                                        1
                                )
                        );

                        MainCanvas.getInstance().pushWidget(widget);

                        break;
                    }

                    case 1006:

                        GameMidlet.getInstance().back(null);

                        GameMidlet.clearContext(11, 10);

                        break;

                    case 1007: {

                        // AttachmentItem does not override equals, so the removal matches by
                        // identity. Because the screen's model shares this vector, a refresh is
                        // enough to redraw it.
                        selected.removeElement(arg0);

                        AttachmentsScreen screen = (AttachmentsScreen) BaseScreen.getScreen(10, false);

                        screen.refresh();

                        break;
                    }

                    default:

                        break;
                }

                break;

            default:

                break;
        }

        return 0;
    }
}
