/*
 * Lays out a ScrollContainer's children top to bottom; cont must be a ScrollContainer because of
 * the cast. addListener does the work: consecutive FormItems with the same index, set by
 * insertChild, form a row laid out side by side. Single items stack vertically, with spacing
 * chosen by their type. The pass then stores the content height on the container and as its
 * preferred height, and removeListener reruns it.
 */
package unnamed;

/* vertical layout */

public final class ListLayout implements ChildContainer
{

    public Insets margins = new Insets(5, 10, 5, 10);
    
    
    public void insertChild(Component child, int constraints)
    {
        if(child instanceof FormItem) {
            FormItem comp = (FormItem)child;
            comp.index = constraints;
        }
    }
    
    public void addChild(Component child)
    {
    }
       
    public void addListener(Container cont)
    {
        ScrollContainer scrollContainer = (ScrollContainer) cont;
        AppHolder.getInstance().getStore();
        int lastGroup = 0;
        int lastIndex = -1;
        // Each child starts at most one group, so children.size() slots always suffice.
        int groupSz[] = new int[cont.children.size()];
        int groupCnt = -1;
        int y = margins.top;
        // Indexes 0, 0, 1 give groups of sizes 2 and 1. A non-FormItem child always forms its own
        // group.
        for(int i = 0; i < cont.children.size(); i++)
        {
            Object childO = cont.children.elementAt(i);
            if(childO instanceof FormItem)
            {
                FormItem comp = (FormItem)childO;
                if(lastIndex != comp.index)
                {
                    lastIndex = comp.index;
                    groupCnt++;
                }
                groupSz[groupCnt]++;
                continue;
            } else
            {
                groupCnt++;
                groupSz[groupCnt] = groupSz[groupCnt] + 1;
                continue;
            }
        }
        // Turns the last used slot index into the group count.
        groupCnt++;
        for(int i = 0; i < groupCnt; i++)
        {
            if(groupSz[i] == 1)
            {
                // lastGroup is the position in children of the current group's first child.
                FormItem comp = (FormItem)cont.children.elementAt(lastGroup++);
                int y1 = y;
                // Hidden items are skipped without moving y, but lastGroup has already advanced
                // past them.
                if(!comp.visible)
                    continue;
                Size ms = comp.getPreferredSize(new Size(cont.bounds.width, cont.bounds.height));
                switch(comp.getType())
                {
                case 2: // '\002'
                    comp.bounds.x = margins.left;
                    comp.bounds.y = y1;
                    comp.handleEvent(30002, ms.width, ms.height, 0, null, null, null);
                    break;

                case 10: // '\n'
                    // The first group, if it is type 10, sits at y 0 above the top margin; later
                    // ones get half a font height of extra space.
                    if(i != 0)
                        y += FontCache.fontHeight / 2;
                    else
                        y = 0;
                    comp.bounds.x = 0;
                    comp.bounds.y = y;
                    comp.handleEvent(30002, cont.bounds.width, ms.height, 0, null, null, null);
                    break;

                case 6: // '\006'
                    comp.bounds.x = margins.left;
                    comp.bounds.y = y;
                    comp.handleEvent(30002, cont.bounds.width, ms.height, 0, null, null, null);
                    break;

                case 4: // '\004'
                    y += 8;
                    if( comp.displayMode == 0 )
                    {
                        comp.bounds.x = margins.left;
                        comp.bounds.y = y;
                        comp.handleEvent(30002, ms.width, ms.height, 0, null, null, null);
                        break;
                    }
                    if( comp.displayMode == 3 ){
                        // Display mode 3 takes half the content width at the right margin: width
                        // 240 with margins of 10 gives an item 110 wide at x 120. Other nonzero
                        // modes keep their current x.
                        ms.width = (cont.bounds.width - margins.right - margins.left) / 2;
                        comp.bounds.x = cont.bounds.width - margins.right - ms.width;
                    }
                    comp.bounds.y = y;
                    comp.handleEvent(30002, ms.width, ms.height, 0, null, null, null);
                    break;

                default:
                    if(comp.isEditable())
                        y += FontCache.fontHeight + 2;
                    comp.bounds.x = margins.left;
                    comp.bounds.y = y;
                    comp.handleEvent(30002, cont.bounds.width - (margins.left + margins.right), ms.height, 0, null, null, null);
                    break;
                }
                // Uses the height the item holds after handling event 30002, plus a 4 px gap.
                y += comp.bounds.height + 4;
                continue;
            }
            // row
            boolean fits = true;
            // Equal share after the 3 px gaps: width 240, margins of 10 and three items give (220
            // - 6) / 3 = 71.
            int sw = (cont.bounds.width - margins.right - margins.left - (groupSz[i] - 1) * 3) / groupSz[i];
            int totalWidth = 0;
            for(int j = 0; j < groupSz[i]; j++)
            {
                FormItem comp = (FormItem)cont.children.elementAt(lastGroup + j);
                comp.bounds.width = comp.getPreferredSize(null).width;
                comp.bounds.height = comp.getPreferredSize(null).height;
                if(comp.bounds.width + 10 > sw)
                    fits = false;
                totalWidth += comp.bounds.width;
            }

            int maxH = 0;
            if(!fits)
                sw = (cont.bounds.width - margins.right - margins.left - totalWidth - (groupSz[i] - 1) * 3) / groupSz[i];
            int ofs = 0;
            for(int j = 0; j < groupSz[i]; j++)
            {
                FormItem comp = (FormItem)cont.children.elementAt(lastGroup + j);
                if(fits)
                {
                    comp.bounds.x = margins.left + ofs;
                    comp.bounds.y = y;
                    comp.handleEvent(30002, sw, comp.bounds.height, 0, null, null, null);
                } else
                {
                    comp.bounds.x = margins.left + ofs;
                    comp.bounds.y = y;
                    comp.handleEvent(30002, comp.bounds.width + sw, comp.bounds.height, 0, null, null, null);
                }
                // Offsets use each item's width after the event, so items sit 3 px apart.
                ofs += comp.bounds.width + 3;
                maxH = Math.max(maxH, comp.bounds.height);
            }

            lastGroup += groupSz[i];
            y += maxH + 4;
        }

        scrollContainer.contentHeight = y + margins.bottom;
        // When content is shorter than the container and the first child is type 7, that child's
        // height becomes one tenth of the slack and every other child moves down by it. A 300-tall
        // container with 200 of content gives 10.
        if(scrollContainer.contentHeight < cont.bounds.height && cont.children.size() > 0)
        {
            FormItem comp = (FormItem)cont.children.elementAt(0);
            if(comp.getType() == 7)
            {
                int sH = (cont.bounds.height - scrollContainer.contentHeight) / 10;
                comp.bounds.height = sH;
                for(int i = 1; i < cont.children.size(); i++)
                {
                    comp = (FormItem)cont.children.elementAt(i);
                    comp.bounds.y += sH;
                }

                // Moves focus from index 0 to index 1 when it rests on that first child.
                if(scrollContainer.focusIndex == 0)
                    scrollContainer.focusIndex++;
            }
        }
        cont.setPreferredSize(-1, scrollContainer.contentHeight);
    }

    public void removeListener(Container cont)
    {
        addListener(cont);
    }

    public void reset()
    {
    }
}
