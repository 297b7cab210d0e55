/*
 * Lays out boxes in lines around floats. Items join the current line through addItem, and endLine
 * gives each of them the line's tallest height plus its deepest descent, stamps a static line
 * serial and moves the cursor down. computeSlot narrows the free horizontal span around floats
 * that cover the cursor's row. newChild and newIndentedChild open a nested block at the cursor.
 * The child's finish aligns it, adds it to its parent's floats and items, and grows the parent's
 * bounds.
 */
package unnamed;

public final class FlowBlock extends HtmlBox 
{

    private FlowBlock(Rect region) 
    {
        floats = new ModCountVector();
        lineItems = new ModCountVector();
        allItems = new ModCountVector();
        margins = new Insets();
        slot = new Rect();
        maxWidth = 0;
        lineHeight = 0;
        lineDescent = 0;
        bounds = new Rect(region);
        cursor = new Point(bounds.x + margins.left, bounds.y + margins.top);
    }

    public FlowBlock() {
        floats = new ModCountVector();
        lineItems = new ModCountVector();
        allItems = new ModCountVector();
        margins = new Insets();
        slot = new Rect();
        cursor = new Point();
    }
    
    /**
     * Like newChild, but the indent also becomes the child's margin and shifts its slot and cursor
     * right.
     */
    public FlowBlock newIndentedChild(int align, int width, int indent)
    {
        slot = computeSlot();
        // Starts the child no further left than the cursor, so it follows content already on the
        // line.
        slot.x = Math.max(slot.x, cursor.x);
        slot.y = cursor.y;
        if(width == -1)
            slot.width = (bounds.x + bounds.width - margins.right) - slot.x;
        else
            slot.width = width;
        FlowBlock child = new FlowBlock(slot);
        child.align = align;
        child.parent = this;
        child.margins.setMargin(indent);
        child.slot.x += indent;
        child.cursor.x += indent;
        return child;
    }
    
    public FlowBlock newChild(int align, int width)
    {
        slot = computeSlot();
        slot.x = Math.max(slot.x, cursor.x);
        slot.y = cursor.y;
        // A width of -1 runs the child to the parent's right content edge: bounds.x 0, width 200,
        // right margin 10 and slot.x 30 give 160.
        if(width == -1)
            slot.width = (bounds.x + bounds.width - margins.right) - slot.x;
        else
            slot.width = width;
        FlowBlock child = new FlowBlock(slot);
        child.align = align;
        child.parent = this;
        return child;
    }

    /**
     * Call only on a block made by newChild or newIndentedChild, because the parent's lists and
     * bounds are used without a null check.
     */
    public void finish()
    {
        if(cursor.y > bounds.y + bounds.height)
            bounds.height = cursor.y - bounds.y;
        if(listener != null)
            listener.handleEvent(90006, 123, 0, 0, this, null, null);
        bounds.width = maxWidth;
        FlowBlock parentBlock = parent;
        FlowBlock block = this;
        if(block.align == 2)
        {
            Rect slot = parentBlock.computeSlot();
            // Align 2 right-aligns the block: a parent slot at x 10 with width 200 and a block at
            // x 10 with width 50 give a change of 150.
            int change = (slot.x + slot.width) - block.bounds.width - block.bounds.x;
            block.bounds.x += change;
            for(int i = 0; i < block.allItems.size(); i++)
            {
                HtmlBox item = (HtmlBox)block.allItems.elementAt(i);
                item.bounds.x += change;
            }

        } else
        if(block.align == 3)
        {
            Rect slot = parentBlock.computeSlot();
            // Align 3 centers the block in the parent slot, plus two thirds of a space's width.
            // With the same slot, a 50-wide block and a 6 px space, the change is 79. TagHandler
            // metrics are shifted too.
            int change = slot.x + (slot.width - block.bounds.width) / 2 + (FontCache.plainFont.charWidth(' ') << 1) / 3 - block.bounds.x;
            block.bounds.x += change;
            for(int i = 0; i < block.allItems.size(); i++)
            {
                HtmlBox item = (HtmlBox)block.allItems.elementAt(i);
                if(item.metrics instanceof TagHandler)
                {
                    TagHandler code = (TagHandler)item.metrics;
                    code.shift(change);
                }
                item.bounds.x += change;
            }

        }
        parentBlock.floats.addElement(block);
        parentBlock.allItems.addElement(block);
        parentBlock.bounds = parentBlock.bounds.union(block.bounds);
        // Moves the parent's cursor to its recomputed slot so that later content flows beside the
        // new float.
        parent.computeSlot();
        parent.cursor.x = parent.slot.x;
    }

    /**
     * Returns the shared slot Rect. It starts from the content width and narrows for each float
     * whose vertical span contains cursor.y.
     */
    public Rect computeSlot()
    {
        slot.x = bounds.x + margins.left;
        slot.width = (bounds.width - margins.left) - margins.right;
        ModCountVector temp = new ModCountVector(floats);
        for(VectorCursor it = temp.newCursor(); it.hasNext();)
        {
            HtmlBox float1 = (HtmlBox)it.next();
            if((float1.bounds.y <= cursor.y) && (cursor.y < float1.bounds.y + float1.bounds.height))
                if(float1.align == 1)
                {
                    // A float with align 1 pushes the left edge 2 px past its right edge: a float
                    // at x 0, 50 wide, in a 200-wide block gives slot.x 52 and width 148.
                    slot.x = Math.max(slot.x, float1.bounds.x + float1.bounds.width) + 2;
                    slot.width = (bounds.x + bounds.width - margins.right) - slot.x;
                }
                else
                {
                    int x = slot.x + slot.width;
                    slot.width = Math.min(x, float1.bounds.x) - slot.x;
                }
            else
                it.remove();
        }

        return slot;
    }

    public void addItem(HtmlBox item2)
    {
        lineHeight = Math.max(item2.bounds.height, lineHeight);
        lineDescent = Math.max(item2.descent, lineDescent);
        lineItems.addElement(item2);
        allItems.addElement(item2);
    }

    public void raiseLineHeight(int h)
    {
        lineHeight = Math.max(h, lineHeight);
    }

    public void endLine()
    {
        // Measured before the cursor resets, so it records this line's extent from the block's
        // left edge.
        maxWidth = Math.max(maxWidth, cursor.x - bounds.x);
        Rect lineBounds = null;
        for(int i = 0; i < lineItems.size(); i++)
        {
            HtmlBox item2 = (HtmlBox)lineItems.elementAt(i);
            item2.lineId = lineSerial;
            // With lineHeight 12 and lineDescent 3, each item becomes 15 tall and the cursor drops
            // 15.
            item2.bounds.height = lineHeight + lineDescent;
            item2.descent = lineDescent;
            // Zero-width items still get the line id and height but stay out of the line's bounds.
            if(item2.bounds.width != 0)
                if(lineBounds == null)
                    lineBounds = item2.bounds;
                else
                    lineBounds = lineBounds.union(item2.bounds);
            // Releases the item from its LineGroup, which may run that group's LineLayout.
            item2.finish();
        }

        lineSerial++;
        cursor.x = parent == null ? bounds.x : parent.bounds.x;
        cursor.y += lineHeight + lineDescent;
        if(lineBounds != null)
            bounds = bounds.union(lineBounds);
        if(cursor.y > bounds.y + bounds.height)
            bounds.height = cursor.y - bounds.y;
        lineItems.removeAllElements();
        lineHeight = 0;
        lineDescent = 0;
    }

    public void newLine(int increment)
    {
        // Puts the cursor below the lowest item bottom so far, descent included, plus increment.
        // With no items the cursor goes to y = increment.
        int maxy = 0;
        for(int i = 0; i < allItems.size(); i++)
        {
            HtmlBox item = (HtmlBox)allItems.elementAt(i);
            maxy = Math.max(maxy, item.bounds.y + item.bounds.height + item.descent);
        }

        floats.removeAllElements();
        cursor.x = (parent == null ? bounds.x : parent.bounds.x) + margins.left;
        cursor.y = maxy + increment;
    }

    public ModCountVector floats;
    private ModCountVector lineItems;
    private ModCountVector allItems;
    private int maxWidth;
    private int lineHeight;
    private int lineDescent;
    public Insets margins;
    public Point cursor;
    public int spacing;
    private Rect slot;
    public String text;
    public EventHandler listener;
    private FlowBlock parent;
    private static int lineSerial = 0;


}
