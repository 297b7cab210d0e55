/*
 * Counts member boxes: add links each box back to this group, and each box's finish counts down
 * toward layout.
 */
package unnamed;

public final class LineGroup 
{

    public LineGroup()
    { 
        members = new ModCountVector(); 
    }

    public void add(HtmlBox item)
    {
        item.group = this;
        members.addElement(item);
        count++;
    }

    ModCountVector members;
    public LineLayout layout;
    public boolean ready;
    public int count;
    
}
