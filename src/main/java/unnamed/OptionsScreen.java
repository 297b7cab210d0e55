/*
 * Lists mail entries in an option dialog that draws its own rows and has an Options menu. Preview,
 * Slideshow and Save To Organizer are shown only when the current entry's flag bits 1, 2 and 4 are
 * set, and Download is always shown. Row height and painting requests arrive as 90006 events. A
 * 900000 soft-key choice removes the dialog, then sends listener2 the selected item for id 2051 or
 * null for 2052, along with target.
 */
package unnamed;

public final class OptionsScreen extends OptionDialog
{
    private TreeNode optionsMenu;
    
    public OptionsScreen(String caption, ItemSource src)
    {
        super(caption, src);
        this.renderer = this;
        this.optionsMenu = new TreeNode("Options", new TreeNode[] { 
            new TreeNode("Preview", 2051, 1), 
            new TreeNode("Slideshow", 2051, 2), 
            new TreeNode("Save To Organizer", 2051, 4), 
            new TreeNode("Download", 2051, 0) }, true);
        // Ok and Open both map to 2051, so either one forwards the selected item, while Cancel
        // maps to 2052.
        this.root = new RecordData(3, this, 3, "Ok", 2051, "Open", 2051, "Cancel", 2052, optionsMenu, 1);
    }
    
    public final int handleEvent(int type, int id, int parm1, int parm2, Object parm3, Object parm4, Object parm5)
    {
        switch (type)
        {
        case 90006: 
            switch (id)
            {
            case 406: 
                GraphicsWrapper g = (GraphicsWrapper)parm3;
                Rect r = (Rect)parm4;
                MailEntry item = (MailEntry)parm5;
                g.setColor(0);
                // The name starts at x 20, leaving room for the 16-pixel icon at x 2, and is cut
                // with an ellipsis at r.width - 30.
                g.drawStringEllipsis(item.name, 20, 2, r.width - 30);
                Skin s = Skin.getSkin("user");
                int typ = MailEntry.mimeToType(item.mimeType);
                // The icon sheet holds 16x16 cells side by side, so type 3 is read from x 48. The
                // icon's bottom lines up with the font baseline.
                g.drawRegionAt(s.getImage(406), typ << 4, 0, 16, 16, 2, 
                    2 + FontCache.plainFont.getBaselinePosition() - 16);
                // The size line is drawn only when parm2 is 1, which fits the two-line height
                // returned for 405.
                if (parm2 == 1) {
                    g.drawStringEllipsis(item.sizeText, 20, 2 + FontCache.fontHeight, r.width - 30);
                }
                return 0;
            case 405: 
                // This is two font heights plus 4 pixels, room for the name and size lines, while
                // 404 gives room for one line.
                return 4 + (FontCache.fontHeight << 1);
            case 404: 
                return FontCache.fontHeight + 4;
            case 9103: 
                MailEntry item2 = (MailEntry)parm3;
                
                // Only offer the options the entry supports
                this.optionsMenu.original[0].visible = ((item2.flags & 0x1) == 1);
                this.optionsMenu.original[1].visible = ((item2.flags & 0x2) == 2);
                this.optionsMenu.original[2].visible = ((item2.flags & 0x4) == 4);
                this.optionsMenu.create();
                break;
            case 9102: 
                // This replays the event as choosing 2051 with parm1 1, which is the same path as
                // Ok or Open.
                handleEvent(900000, 2051, 1, 0, null, null, null);
                break;
            default: 
                return super.handleEvent(type, id, parm1, parm2, parm3, parm4, parm5);
            }
            break;
        case 900000: 
            // The dialog is removed before the listener is called, and for any id other than 2051
            // or 2052 it is simply closed.
            MainCanvas.getInstance().removeWidget(this);
            
            // currentPage is used as the row index of the selected item.
            int idx = super.choiceList.viewState.currentPage;
            if (id == 2051) {
                this.listener2.handleEvent(900000, id, parm1, parm2, super.choiceList.adapter.getItem(idx), this, this.target);
            } else if (id == 2052) {
                this.listener2.handleEvent(900000, id, parm1, parm2, null, this, this.target);
            }
            break;
        case 4000131: 
            idx = super.choiceList.viewState.currentPage;
            // This applies the same visibility rules as 9103, but to the item at the cursor, read
            // from source, and it returns 1 instead of 0.
            MailEntry item3 = (MailEntry)this.source.getItem(idx);
            this.optionsMenu.original[0].visible = ((item3.flags & 0x1) == 1);
            this.optionsMenu.original[1].visible = ((item3.flags & 0x2) == 2);
            this.optionsMenu.original[2].visible = ((item3.flags & 0x4) == 4);
            this.optionsMenu.create();
            return 1;
        default: 
            return super.handleEvent(type, id, parm1, parm2, parm3, parm4, parm5);
        }
        return 0;
    }
}
