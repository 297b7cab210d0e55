/*
 * Shows one task as formatted HTML. The constructor builds a header, a "Task" label and a
 * scrolling HtmlView with a Back softkey (100155) and an Options menu: Manage, then Edit (100156)
 * and Delete (100157). showTask turns a record into markup and sets it as the view's document.
 */
package unnamed;

public class TaskScreen extends Scene {
    private HtmlView taskList;
    private Container form;

    public TaskScreen() {
        MainCanvas.getInstance();
        MainCanvas.warmUp();
        ItemLayoutPanel header = ScreenBuilder.buildScreen(this);
        taskList = new HtmlView();

        this.taskList.listener = this;

        LabelItem titleLabel;
        titleLabel = new LabelItem("Task", 0, 16777215);
        titleLabel.setDividers(false, true);
        titleLabel.backgroundImage = ImageCache.load("/label.png").image;

        ScrollList scrollList;
        scrollList = new ScrollList(this.taskList);

        form = new Container(new StackLayout());
        this.form.insertChild(header, "", 0);
        HttpTransfer.loadPlugins(this.form);
        this.form.insertChild(titleLabel, "", 0);
        this.form.insertChild(scrollList, "", 1);
        this.form.focus(scrollList);

        TreeNode deleteMenu = new TreeNode("Delete", 100157, 0, 8);
        deleteMenu.expanded = true;
        TreeNode optionsMenu = new TreeNode("Options", new TreeNode[]{new TreeNode("Manage", new TreeNode[]{(new TreeNode("Edit", 100156)),
                deleteMenu})}, true);


        this.form.root = new RecordData(1, this, 2, "", 2, "", -1, "Back", 100155, optionsMenu, 1);
    }

    public final void showTask(RecipientRecord contactData) {
        CharSource html = new CharSource();

        html.append("<div background=\"#eaeaea\" inset=\"4\">");
        String subjectLabel = "Subject: ";

        // Subject is always added, even when empty; each field below is added only when set.
        String subject = contactData.getString(30000, "");

        MessageFormat.appendField(html, subjectLabel, subject);

        String priorityLabel = "Priority: ";
        String priority = contactData.getString(30003, "");
        // The codes H, N and L become words; any other non-empty value is shown as stored.
        if (!"".equals(priority)) {
            if ("H".equals(priority)) {
                priority = "High";
            } else if ("N".equals(priority)) {
                priority = "Normal";
            } else if ("L".equals(priority)) {
                priority = "Low";
            }

            MessageFormat.appendField(html, priorityLabel, priority);
        }

        // One long is reused for every numeric field, with the int fields widened into it. For
        // each field, 0 means it is not set.
        long value = contactData.getLong(30001, 0L);
        if (value != 0) {
            MessageFormat.appendField(html, "Start Time: ", DateFormatter.format(0, value));
        }

        value = contactData.getInt(30004, 0);
        if (value != 0) {
            MessageFormat.appendField(html, "Completed: ", "Yes");
        }

        value = contactData.getInt(30005, 0);
        // Only a positive percentage is shown: 75 becomes "75%".
        if (value > 0) {
            MessageFormat.appendField(html, "Completion: ", new StringBuffer().append(value).append("%").toString());
        }

        value = contactData.getLong(30002, 0L);
        if (value != 0) {
            MessageFormat.appendField(html, "Competion Date: ", DateFormatter.format(0, value));
        }

        // The concatenation yields size="2" for both breaks. It also closes the shaded div that
        // holds the fields.
        html.append("<br size=\"" + 2 + "\"/></div><br size=\"" + 2 + "\"/>");
        String reminder = contactData.getString(30006, "");

        // The reminder text goes into its own unshaded div below the fields, even when it is
        // empty.
        html.append("<div inset=" + '\"' + "4" + '\"' + '>');
        html.append(reminder).append("\n");
        html.append("</div>\n");
        try {
            HtmlView view = this.taskList;
            HtmlDocument document = new HtmlDocument();

            document.text = html;
            view.setDocument(document);
        } catch (DataException e) {
            e.printStackTrace();
        }

    }

    public final Component getView() {
        return this.form;
    }

}
