/*
 * Holds a Font, a LineGroup and two ActivityStack objects, start and end, created by the
 * constructor.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class TextSlot  {
    
    public TextSlot(){
        start = new ActivityStack();
        end = new ActivityStack();
    }

    public Font font;
	public ActivityStack start;
    public ActivityStack end;
    public LineGroup group;
}
