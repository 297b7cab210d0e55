/*
 * Summarizes a LineGroup's non-zero-width boxes as up to three rectangles, then calls
 * owner.init(), so owner must be set first. firstBounds covers the first line and lastBounds runs
 * from the second line to the end. tailBounds covers only the latest line, from the third line on.
 */
package unnamed;

public final class LineLayout
{
	public LineLayout() 
	{ 

	}

    public void layoutGroup(LineGroup group)
    {
        boolean have1 = false;
        boolean have2 = false;
        int state = 0;
        int lastId = -1;
        int i = 0;
        while(i < group.members.size()) 
        {
            HtmlBox item = (HtmlBox)group.members.elementAt(i);
            if(item.bounds.width != 0)
            {
                if(!have1)
                {
                    have1 = true;
                    firstBounds = new Rect(item.bounds);
                    lastId = item.lineId;
                    i++;
                    continue;
                }
                // On each further line change, tailBounds restarts at that box, and state 1 then
                // unions the box into both lastBounds and tailBounds.
                if(item.lineId != lastId)
                {
                    if(have2)
                        tailBounds = new Rect(item.bounds);
                    else
                    {
                        have2 = true;
                        state = 1;
                        lastBounds = new Rect(item.bounds);
                        lastId = item.lineId;
                        i++;
                        continue;
                    }
                }
                switch(state)
                {
                case 0: // '\0'
                    firstBounds = firstBounds.union(item.bounds);
                    break;

                case 1: // '\001'
                    lastBounds = lastBounds.union(item.bounds);
                    if(tailBounds != null)
                        tailBounds = tailBounds.union(item.bounds);
                    break;
                }
                lastId = item.lineId;
            }
            i++;
        }
        if(tailBounds != null)
        {
            // With three 15 px lines at y 0, 15 and 30, lastBounds spans y 15 to 45 and drops to
            // 15 high, covering only the middle line. First and last then share one right edge.
            lastBounds.height = lastBounds.height - tailBounds.height;
            int maxw = Math.max(lastBounds.x + lastBounds.width, firstBounds.x + firstBounds.width);
            firstBounds.width = maxw - firstBounds.x;
            lastBounds.width = maxw - lastBounds.x;
        }
        owner.init();
    }

	public Rect 	firstBounds, lastBounds, tailBounds;
	public LinkRegion 	owner;
	public boolean finished;
    
}
