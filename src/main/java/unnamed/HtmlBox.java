/*
 * Positioned layout box. finish releases its LineGroup membership, and the last member to finish
 * in a ready group triggers layoutGroup.
 */
package unnamed;

public class HtmlBox 
{

    public void finish()
    {
        if( group != null ){
            LineGroup lg = group;
            lg.count--;
            if( lg.count == 0 && lg.ready ){
                lg.layout.layoutGroup(lg);
            }
            group = null;
        }
    }

    public Rect bounds;
    public int align;
    public int descent;
    public int type;
    public Metrics metrics;
    public LineGroup group;
    public int lineId;
    
    public HtmlBox(){ bounds = new Rect(); }
}
