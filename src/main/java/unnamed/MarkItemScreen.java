/*
 * List dialog whose rows are Tag items with a checkbox at the right edge. Tapping the checkbox or
 * using command 1000 flips an item's marked flag. The root menu entry is relabelled Mark or
 * Un-Mark to match the focused item. Row drawing, pointer hits and focus changes arrive as
 * sub-codes of event 90006, and every other event goes to OptionDialog.
 */
package unnamed;

public final class MarkItemScreen extends OptionDialog {

    public MarkItemScreen(String title, ItemSource source, int labelRenderCmd, int dividerRenderCmd) {
        super(title, source, labelRenderCmd, dividerRenderCmd);
        root.flags = 1000;
        root.name = "Mark";
        root.level = 7;
        root.priority = 0;
    }

    public final int handleEvent(int eventCode, int arg1, int sourceId, int arg3, Object obj1, Object obj2, Object obj3) {
        int result = 0;
        switch (eventCode) {
            case 90006:
                switch (arg1) {
                    default:
                        result = super.handleEvent(eventCode, arg1, sourceId, arg3, obj1, obj2, obj3);
                        break;

                    case 9100:
                        GraphicsWrapper g1 = (GraphicsWrapper) obj1;
                        Rect r1 = (Rect) obj2;
                        // The row equal to arg3 is highlighted. Its background gets width/20+1
                        // copies of selectIcon, 20 pixels apart, e.g. width 130 gives 7 tiles up
                        // to x 120, covering the remainder.
                        if (sourceId == arg3) {
                            for (int col = 0; col < r1.width / 20 + 1; col++)
                                g1.drawImageAt(selectIcon, r1.x + col * 20, 0);

                        }
                        g1.setColor(14737632);
                        g1.drawLine(0, r1.height, r1.width, r1.height);
                        g1.setColor(0);
                        // The label starts at x 20 and is clipped to width minus 30, leaving room
                        // for the checkbox.
                        g1.drawStringEllipsis(String.valueOf(obj3), 20, 2, r1.width - 30);
                        Tag currentTag = (Tag) obj3;
                        RenderBackend backend = null;
                        // Falls back to NullRenderer when no backend is stored under awt.res.
                        if ((backend = (RenderBackend) RuntimeUtils.getAttribute("awt.res")) == null) {
                            backend = NullRenderer.getInstance();
                        }
                        // The checkbox is a fontHeight square 6 pixels from the right edge, filled
                        // according to marked.
                        backend.fillSprite(g1, r1.width - 6 - FontCache.fontHeight, 2, FontCache.fontHeight, FontCache.fontHeight, currentTag.marked);
                        if (sourceId != arg3) {
                            g1.setColor(6710886);
                            g1.drawRect(r1.width - 6 - FontCache.fontHeight, 2, FontCache.fontHeight, FontCache.fontHeight);
                        } else {
                            // The highlighted row gets a double border around the checkbox.
                            g1.setColor(4286385);
                            g1.drawRect(r1.width - 6 - FontCache.fontHeight, 2, FontCache.fontHeight + 2, FontCache.fontHeight);
                            g1.drawRect(r1.width - 6 - FontCache.fontHeight - 1, 1, FontCache.fontHeight + 2, FontCache.fontHeight + 2);
                        }
                        break;

                    case 9102:
                        Point p = (Point) obj1;
                        Point position = (Point) obj2;

                        Object object = source.getItem(sourceId);
                        // Toggles when no point is given, or when both points lie in the checkbox
                        // column; e.g. list width 240 and font height 16 place that column beyond
                        // x 216.
                        if (p == null || p.x > choiceList.bounds.width - FontCache.fontHeight - 8 && position.x > choiceList.bounds.width - FontCache.fontHeight - 8) {
                            Tag item = (Tag) object;
                            item.marked = !item.marked;
                        }
                        repaint();
                        break;

                    case 9103:
                        Tag t = (Tag) source.getItem(sourceId);
                        // On a focus change the menu label follows the newly focused item.
                        root.name = t.marked ? "Un-Mark" : "Mark";
                        MainCanvas.getInstance().markRootDirty();
                        break;
                }
                break;

            case 900000:
                switch (arg1) {
                    case 1000:
                        ListViewLayout l;
                        // Command 1000 toggles the item at the list's current page index, then
                        // refreshes the label and the screen.
                        Tag t = (Tag) source.getItem((l = choiceList).viewState.currentPage);
                        t.marked = !t.marked;
                        root.name = t.marked ? "Un-Mark" : "Mark";
                        MainCanvas.getInstance().markRootDirty();
                        repaint();
                        break;

                    default:
                        result = super.handleEvent(eventCode, arg1, sourceId, arg3, obj1, obj2, obj3);
                        break;
                }
                break;

            default:
                result = super.handleEvent(eventCode, arg1, sourceId, arg3, obj1, obj2, obj3);
                break;
        }
        return result;
    }


}
