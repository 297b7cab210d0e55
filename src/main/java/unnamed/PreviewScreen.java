/*
 * Shows one preview in a stacked form: a command bar and caption label, then, once content
 * arrives, a view inserted at position 1. That view is either a zoomable image in a scroll pane or
 * an HTML text view in a scroll list. showImage and showText each replace the Options menu under
 * the soft keys and mark the root dirty. showText escapes the text and may add a "Read more" link,
 * and tapping it sends 900000/1002 to next. Menu commands for moving, zooming, rotating and
 * fullscreen arrive as 900000 events, and a status label can be inserted at the top and removed
 * again.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class PreviewScreen extends Scene
{
    private Container form;
    private LabelItem captionLabel;
    private ImageZoomPanel imageView;
    private HtmlView textView;
    private Component contentView;
    private ItemLayoutPanel commandBar;
    private LabelItem statusLabel = new LabelItem(UiStrings.requestStatusMessages[1], 0, 16777215);
    
    public PreviewScreen()
    {
        this.statusLabel.setDividers(true, false);
        this.statusLabel.backgroundImage = ImageCache.load("/label.png").image;
        
        this.commandBar = ScreenBuilder.buildScreen(this);
        this.captionLabel = new LabelItem("", 0, 16777215);
        this.captionLabel.setDividers(false, true);
        this.captionLabel.backgroundImage = ImageCache.load("/label.png").image;
        this.form = new Container(new StackLayout());
        this.form.insertChild(this.commandBar, "", 0);
        this.form.insertChild(this.captionLabel, "", 0);
        HttpTransfer.loadPlugins(this.form);
        this.form.root = new RecordData(1, this, 7, "", 2, "", -1, "Back", 1001, null, 1);
    }
    
    public final void setCaption(String text)
    {
        this.captionLabel.setText(text);
    }
    
    public final void showImage(Object image)
    {
        // The Zoom and Rotate items share ids 91101 and 91102 and differ only by parm1, where 1
        // means in or left and 2 means out or right.
        TreeNode[] items = new TreeNode[5];
        items[0] = new TreeNode("Zoom In", 91101, 1);
        TreeNode zoomOut = new TreeNode("Zoom Out", 91101, 2);
        zoomOut.expanded = true;
        items[1] = zoomOut;
        items[2] = new TreeNode("Rotate Left", 91102, 1);
        TreeNode rotateRight = new TreeNode("Rotate Right", 91102, 2);
        rotateRight.expanded = true;
        items[3] = rotateRight;
        items[4] = new TreeNode("Toggle Fullscreen", 91103);
        TreeNode menu = new TreeNode("Options", items);
        RecordData sk = this.form.root;
        sk.child = menu;
        MainCanvas.getInstance().markRootDirty();
        // The image view is built and focused once, and later calls only swap the image.
        if (this.imageView == null)
        {
            this.imageView = new ImageZoomPanel();
            this.contentView = new ScrollPane(this.imageView);
            this.form.insertChild(this.contentView, "", 1);
            this.form.focus(this.contentView);
        }
        this.imageView.setImage((Image)image);
    }
    
    public final void showText(String text, boolean more)
    {
        TreeNode move = new TreeNode("Navigate to", new TreeNode[] { 
            new TreeNode("Top of the page", 2001, 10, 1), 
            new TreeNode("Bottom of the page", 2001, 11, 9) });
        if (more)
        {
            TreeNode menu = new TreeNode("Options", new TreeNode[] { 
                new TreeNode("Read more", 1002), 
                move });
            RecordData sk = this.form.root;
            sk.child = menu;
        }
        else
        {
            TreeNode menu = new TreeNode("Options", new TreeNode[] { move });
            RecordData sk = this.form.root;
            sk.child = menu;
        }
        MainCanvas.getInstance().markRootDirty();
        try
        {
            if (this.textView == null)
            {
                this.textView = new HtmlView();
                this.textView.listener = this;
                this.contentView = new ScrollList(this.textView);
                this.form.insertChild(this.contentView, "", 1);
                this.form.focus(this.contentView);
            }
            CharSource txt = new CharSource();
            // Escaping keeps characters such as < and & in the text from being parsed as markup,
            // while the link added below is real markup.
            ImageTools.escapeXml(txt, text);
            if (more) {
                // The id "func" and href "readmore" are the exact values that handleEvent 300
                // matches.
                txt.append("<br size=\"5\"/><a id=\"func\" href=\"readmore\">").append("Read more").append("</a><br size=\"10\"/>\n");
            }
            HtmlDocument doc = new HtmlDocument();
            doc.text = txt;
            this.textView.setDocument(doc);
        }
        catch (DataException e)
        {
            e.printStackTrace();
        }
    }
    
    public final Component getView()
    {
        return this.form;
    }
    
    public final int handleEvent(int type, int id, int parm1, int parm2, Object parm3, Object parm4, Object parm5)
    {
        switch (type)
        {
        case 90006: 
            switch (id)
            {
            case 300: 
                if ((parm3 instanceof LinkRegion))
                {
                    LinkRegion ar = (LinkRegion)parm3;
                    if ("func".equals(ar.id)) {
                        if ("readmore".equals(ar.href)) {
                            // Read more is passed to next, the handler the controller set, as
                            // soft-key id 1002.
                            super.next.handleEvent(900000, 1002, 0, 0, null, null, null);
                        }
                    }
                }
                break;
            default: 
                return super.handleEvent(type, id, parm1, parm2, parm3, parm4, parm5);
            }
            break;
        case 900000: 
            switch (id)
            {
            case 2001: 
                switch (parm1)
                {
                case 10: 
                    // Top of the page scrolls to position 0, and Bottom of the page scrolls to the
                    // text view's content height.
                    this.contentView.handleEvent(3001232, 0, 0, 0, null, null, null);
                    break;
                case 11: 
                    this.contentView.handleEvent(3001232, this.textView.contentHeight, 0, 0, null, null, null);
                }
                break;
                
            case 91101: 
                if (parm1 == 1) {
                    this.imageView.zoomIn();
                } else {
                    this.imageView.zoomOut();
                }
                break;
            case 91102: 
                if (parm1 == 1) {
                    this.imageView.rotateLeft();
                } else {
                    this.imageView.rotateRight();
                }
                break;
            case 91103: 
                // Fullscreen shows or hides the caption and command bar together, and relayout
                // resizes the content view to fit.
                this.captionLabel.visible = (!this.captionLabel.visible);
                this.commandBar.visible = (!this.commandBar.visible);
                
                this.form.relayout();
                break;
            default: 
                return super.handleEvent(type, id, parm1, parm2, parm3, parm4, parm5);
            }
            break;
        default: 
            return super.handleEvent(type, id, parm1, parm2, parm3, parm4, parm5);
        }
        return 0;
    }
    
    public final void showStatus()
    {
        // This guard stops the label from being inserted twice when several requests start in a
        // row.
        if (this.form.children.indexOf(this.statusLabel) == -1) {
            this.form.insertChild(this.statusLabel, "", 0);
        }
    }
    
    public final void hideStatus()
    {
        this.form.removeChild(this.statusLabel);
    }
    
    public final void setStatus(String status)
    {
        this.statusLabel.setText(status);
    }
}
