/*
 * Builds and runs the compose-email screen. It is a scrolling DataForm of account, recipient,
 * subject, priority, attach and include-original fields, above a message field, an
 * included-message notice and an HTML view of the original text, all laid out by ComposeLayout.
 * setDraft binds a SessionBuilder draft, picks which optional parts are visible from its mode and
 * stored values, and fills in the attach button's summary. Events paint the form background and
 * labels, react to field presses and toggles, and handle the Cc/Bcc, priority and attach commands.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ComposeScreen extends Scene implements RecordSource {

    private boolean firstRun = true;

    private Container screen;

    public DataForm fieldList;

    public FormItem toField;

    private ComposeLayout layout;

    private HtmlView bodyEditor;

    public FormItem messageField;

    private FormItem ccField;

    private FormItem bccField;

    private FormItem attachButton;

    private FormItem priorityField;

    private FormItem includeOriginalCheck;

    private Image includeIcon = ImageTools.createImage("/include16.png");

    private LabelItem includedNotice;

    /**
     * The notice's left padding in pixels while the original is included. The painter also
     * compares the padding against this value to decide whether to draw the include icon.
     */
    private int includedValue;

    private SessionBuilder draft;

    public ComposeScreen() {

        // create internal editor widget

        CharSource text = new CharSource();

        ImageTools.escapeXml(text, "");

        HtmlDocument html = new HtmlDocument();

        html.text = text;

        bodyEditor = new HtmlView();
        bodyEditor.listener = this;

        // An empty document is set at construction; if DataException is thrown, the editor is left
        // as it was.
        try {
            bodyEditor.setDocument(html);
        }
        catch (DataException unused) {
        }

        // create form layout manager

        layout = new ComposeLayout();

        toField = FormItem.createFormField(200, "", 999,
                3, 0, "Enter recipient", AbstractItemModel.TYPE_STRING);

        toField.disabled = true;

        ccField = FormItem.createFormField(201, "", 50,
                3, 0, "Enter recipient", AbstractItemModel.TYPE_STRING);

        ccField.disabled = true;
        // Cc and Bcc start hidden. They appear through the Add Cc/Bcc command, or when the draft
        // holds values under keys 201 and 202.
        ccField.visible = false;

        bccField = FormItem.createFormField(202, "", 50,
                3, 0, "Enter recipient", AbstractItemModel.TYPE_STRING);

        bccField.disabled = true;
        bccField.visible = false;

        attachButton = FormItem.createCommand(204, "Attach Items");

        // The displayed priorities map to stored values 2, 1 and 0, the same values the Set
        // Priority submenu sends.
        priorityField = FormItem.createChoice(
                400,
                "",
                OptionSet.createMapped(
                        "Select Priority",
                        new String[]{
                                "High",
                                "Normal",
                                "Low"
                        },
                        new Object[]{
                                "2",
                                "1",
                                "0"
                        }
                )
        );

        priorityField.visible = false;

        includeOriginalCheck = FormItem.createToggle(401, "Include Original");

        includedValue = 20;

        includedNotice = new LabelItem("Message Included", 0,
                0xc0c0c0, 0, includedValue, 0, 0);

        // The notice's painter is this screen; the 90006 event with uid 200 draws its background
        // and icon.
        includedNotice.painter = this;

        messageField = FormItem.createFormField(500, "", 999,
                Integer.MAX_VALUE, 0, "Enter message\n\n\n", AbstractItemModel.TYPE_STRING);

        // The message field itself does not take focus.
        messageField.model.setFocusable(false);

        fieldList = new DataForm(layout);
        fieldList.listener = this;
        fieldList.handler = this;

        // add child components for each of the form's user interactive fields

        Vector stores = (ModCountVector) RuntimeUtils.getAttribute("service.info.accounts");

        // The accounts attribute must be a vector of Strings, or copyInto throws
        // ArrayStoreException; if the attribute is absent, size() throws NullPointerException.
        String[] accounts = new String[stores.size()];

        stores.copyInto(accounts);

        // The order of these calls lines up with ComposeLayout's labels: Account, To, Cc, Bcc,
        // Subject and Priority, then the unlabelled attach button and toggle, then the message
        // field at index 8.
        fieldList.addFormItem(
                FormItem.createChoice(
                        100,
                        "",
                        OptionSet.createValued(
                                "Select Account",
                                accounts
                        )
                )
        );
        fieldList.addFormItem(toField);

        fieldList.addFormItem(ccField);
        fieldList.addFormItem(bccField);

        fieldList.addFormItem(
                FormItem.createFormField(
                        301,
                        "",
                        999,
                        3,
                        0,
                        "Enter subject",
                        AbstractItemModel.TYPE_STRING
                )
        );

        fieldList.addFormItem(priorityField);

        fieldList.addFormItem(attachButton);

        fieldList.addFormItem(includeOriginalCheck);

        fieldList.addFormItem(messageField);

        // add children placed by the layout below the form fields

        fieldList.addChild(includedNotice);

        // The notice and the body editor follow the form items, in the tenth and eleventh places
        // the layout reads.
        fieldList.addChild(bodyEditor);

        fieldList.refreshAll();

        // add layout wrapper

        ScrollList scrollList = new ScrollList(fieldList);

        // create layout root

        screen = new Container(new StackLayout());

        screen.insertChild(ScreenBuilder.buildScreen(this), "", 0);

        LabelItem label = new LabelItem("Compose New Email", 0, 0xffffff);

        label.setDividers(false, true);

        label.backgroundImage = ImageCache.load("/label.png").image;

        HttpTransfer.loadPlugins(screen);

        screen.insertChild(label, "", 0);

        screen.insertChild(scrollList, "", 1);

        screen.focus(scrollList);

        // Send sends 201 and Save to Draft 206, Add Cc/Bcc sends 202, each Set Priority entry
        // sends 203 with a value of 2, 1 or 0, and Attach Items sends 204.
        TreeNode[] options = new TreeNode[5];

        options[0] = new TreeNode("Send Email", 201);

        TreeNode saveNode = new TreeNode("Save to Draft", 206);

        saveNode.expanded = true;

        options[1] = saveNode;

        options[2] = new TreeNode("Add Cc/Bcc", 202);

        options[3] = new TreeNode(
                "Set Priority",
                new TreeNode[]{
                        new TreeNode("High", 203, 2),
                        new TreeNode("Normal", 203, 1),
                        new TreeNode("Low", 203, 0)
                }
        );

        options[4] = new TreeNode("Attach Items", 204);

        TreeNode optionsNode = new TreeNode("Options", options);

        // The Edit label and the empty label both carry command -1, while Back sends 205.
        screen.root = new RecordData(1, this, 7, "", -1, "Edit", -1, "Back", 205, optionsNode, 1);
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
    ) {

        switch (type) {

            // Background painter for the scroll container, which arrives as arg1. Content
            // positions become screen positions by subtracting scrollY.
            case 30003: {

                // paint the header background, field labels and the message frame

                GraphicsWrapper graphics = (GraphicsWrapper) arg0;

                graphics.setFont(FontCache.plainFont);

                AppHolder.getInstance().getStore();

                ScrollContainer panel = (ScrollContainer) arg1;

                int top = -panel.scrollY;

                graphics.setColor(0xdddddd);

                // Light grey fills from the content top down to the message field, behind the
                // header fields.
                graphics.fillRect(0, top, panel.bounds.width, messageField.bounds.y);

                graphics.setColor(0);

                // Labels are drawn at the cells recorded by the last layout pass. Unlabelled slots
                // are skipped, as are hidden fields marked Integer.MIN_VALUE.
                for (int index2 = 0; index2 < layout.cells.length; ++index2) {

                    if (ComposeLayout.labels[index2] != null) {

                        Point cell = layout.cells[index2];

                        if (cell.x != Integer.MIN_VALUE) {

                            graphics.drawString(
                                    ComposeLayout.labels[index2],
                                    cell.x,
                                    top + cell.y + FontCache.fontHeight - FontCache.plainFont.getBaselinePosition() - 2,
                                    Graphics.TOP | Graphics.LEFT
                            );
                        }
                    }
                }

                RenderBackend renderer = (RenderBackend) RuntimeUtils.getAttribute("awt.res");

                if (renderer == null) {

                    renderer = NullRenderer.getInstance();
                }

                int y = messageField.bounds.y - panel.scrollY + 1;

                int width = panel.bounds.width;

                int height = messageField.bounds.height;

                // The separator is blue while focus is on form item 8, the message field, and grey
                // otherwise.
                boolean focus = fieldList.focusIndex == 8;

                renderer.drawFrame(graphics, 0, y, width, height);

                graphics.setColor(focus ? 0x4167b1 : 0x666666);

                // Three one-pixel lines at y-1, y and y+1 form a three-pixel rule across the top
                // of the message field.
                graphics.drawLine(0, messageField.bounds.y - panel.scrollY - 1, panel.bounds.width, messageField.bounds.y - panel.scrollY - 1);

                graphics.drawLine(0, messageField.bounds.y - panel.scrollY, panel.bounds.width, messageField.bounds.y - panel.scrollY);

                graphics.drawLine(0, messageField.bounds.y - panel.scrollY + 1, panel.bounds.width, messageField.bounds.y - panel.scrollY + 1);

                break;
            }

            case 90006:

                switch (uid) {

                    case 200: {

                        GraphicsWrapper graphics = (GraphicsWrapper) arg0;

                        LabelItem label = (LabelItem) arg1;

                        graphics.setColor(label.background);

                        graphics.fillRect(0, 0, label.bounds.width, label.bounds.height);

                        // The icon is drawn only while the notice's left padding equals
                        // includedValue, which the include toggle sets; padding 0 means no icon.
                        if (label.padding.left == includedValue) {

                            graphics.drawImageAt(includeIcon, 4, 1 + FontCache.fontHeight - FontCache.plainFont.getBaselinePosition());
                        }

                        break;
                    }

                    case 300: {

                        // A press on item 204, the attach button, calls sendEvent(204). A press on
                        // any other field asks the next handler for event 900001/4001, passing the
                        // field's data key.
                        if (owner == 204) {

                            sendEvent(204);

                            break;
                        }

                        FormItem formItem = (FormItem) arg0;

                        super.next.handleEvent(900001, 4001, formItem.dataKey, 0, null, null, null);

                        break;
                    }

                    case 301:

                        switch (owner) {

                            case 401:

                                // The toggle reports its new value as arg1, and "1" means checked;
                                // the padding is set along with the text so the icon follows.
                                if ("1".equals(arg1)) {

                                    includedNotice.setText("Message Included");

                                    includedNotice.padding.left = includedValue;

                                    break;
                                }

                                includedNotice.setText("Message Not Included");

                                includedNotice.padding.left = 0;

                                break;

                            default:

                                break;
                        }

                        break;

                    case 1002:

                        if (firstRun && bodyEditor.added) {

                            firstRun = false;
                        }

                        break;

                    case 9002:

                        // A repaint is needed only when owner or index is 8, because the colour of
                        // the message frame depends on whether item 8 has focus.
                        if (owner != 8 && index != 8) {

                            break;
                        }

                        fieldList.repaint();

                        break;

                    default:

                        break;
                }

                break;

            case 900000:

                switch (uid) {

                    case 202:

                        // relayout recalculates positions after a visibility change, and repaint
                        // then shows them.
                        ccField.visible = true;

                        bccField.visible = true;

                        fieldList.relayout();

                        fieldList.repaint();

                        break;

                    case 203:

                        // The next handler processes the priority command first, and the field is
                        // shown afterwards.
                        super.next.handleEvent(type, uid, owner, index, arg0, arg1, selection);

                        priorityField.visible = true;

                        fieldList.relayout();

                        fieldList.repaint();

                        break;

                    case 204:

                        attachButton.visible = true;

                        fieldList.relayout();

                        fieldList.repaint();

                        // Passes the draft, wrapped in a Message, to context 11.
                        // AttachmentController's opening event reads a SessionBuilder from
                        // objects[0] of such a Message.
                        GameMidlet.getInstance().navigate(11, new Message(0, draft));

                        break;

                    default:

                        return super.handleEvent(type, uid, owner, index, arg0, arg1, selection);
                }

                break;

            default:

                break;
        }

        return 0;
    }

    /**
     * Must run before the attach command or updateAttachments, since both read draft.
     */
    public final void setDraft(SessionBuilder draft) {

        this.draft = draft;

        // A non-null ownerId replaces the editor's document with the escaped text. If
        // DataException is thrown, the previous document stays.
        if (this.draft.ownerId != null) {

            try {

                CharSource text = new CharSource();

                ImageTools.escapeXml(text, this.draft.ownerId);

                HtmlDocument html = new HtmlDocument();

                html.text = text;

                bodyEditor.setDocument(html);
            }
            catch (DataException unused) {
            }
        }

        includeOriginalCheck.visible = true;

        includedNotice.visible = true;

        bodyEditor.visible = true;

        // Modes 2, 3 and 4 show the include toggle, the notice and the original text; any other
        // mode hides all three.
        switch (this.draft.mode) {

            case 3:

                ccField.visible = true;
                break;

            case 2:
            case 4:

                break;

            default:

                includeOriginalCheck.visible = false;

                includedNotice.visible = false;

                bodyEditor.visible = false;

                break;
        }

        // Form values are bound first. Cc, Bcc and priority are then shown only when keys 201, 202
        // and 400 hold non-empty strings, and these assignments come after the mode switch.
        fieldList.data = this.draft.attributes;

        ccField.visible = !"".equals(fieldList.data.getString(201, ""));

        bccField.visible = !"".equals(fieldList.data.getString(202, ""));

        priorityField.visible = !"".equals(fieldList.data.getString(400, ""));

        updateAttachments();

        // Layout runs after all visibility changes, and then the fields reload from the bound
        // data.
        fieldList.relayout();

        fieldList.refreshAll();
    }

    public final void refreshFields() {

        fieldList.refreshAll();
    }

    public final void showCcField(boolean pass) {

        // Shows the field and recomputes the layout; no repaint is done here.
        ccField.visible = true;

        fieldList.relayout();
    }

    public final void showBccField(boolean pass) {

        bccField.visible = true;

        fieldList.relayout();
    }

    /**
     * Sums the attachment sizes in bytes and sets the attach button's hint to a count and size
     * summary.
     */
    public final void updateAttachments() {

        int total = 0;

        for (int i = 0; i < draft.items.size(); i++) {

            Object item = draft.items.elementAt(i);

            if (item instanceof MailEntry) {

                // MailEntry sizes are shifted left by 10, so they count as kilobytes: a size of 3
                // adds 3072. NamedEntry items add nothing.
                total += ((MailEntry) item).size << 10;
            }
            else if (item instanceof FileEntry) {

                total += ((FileEntry) item).size();
            }
            else if (item instanceof RecordEntry) {

                total += ((RecordEntry) item).secondaryId;
            }
            else if (item instanceof NamedEntry) {

            }
        }

        attachButton.setIndent2(AbstractItemModel.TYPE_INDEX);

        // An empty draft shows the plain "Attach Items" hint and skips the summary.
        if (draft.items.size() == 0) {

            attachButton.setHintText2("Attach Items");

            return;
        }

        // Argument 0 is the item count as a string and argument 1 the formatted byte total; the
        // count also drives the {0,p,,s} placeholder.
        attachButton.setHintText2(MessageFormat.format("{0} file{0,p,,s}, {1}", String.valueOf(draft.items.size()), MessageFormat.formatSize(total)));
    }
}
