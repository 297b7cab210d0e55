/*
 * Keeps a list of items and answers queries through handleEvent: event 90006 with subcode 100
 * returns the count, 101 returns the index of o (-1 without a list), and 102 stores o as the
 * target. notifySelection sends 90006 with 1 to that target, so a 102 call must come first.
 */
package unnamed;

public final class ItemList implements ItemSource {
    public ModCountVector items;
    private EventHandler target;
    
    public ItemList() {
        this.items = new ModCountVector();
    }
    
    @Override
    public final int handleEvent(final int n, final int n2, final int n3, final int n4, final Object o, final Object o2, final Object o3) {
        switch(n) {
            case 90006: {
                switch(n2) {
                    case 100: {
                        if(this.items != null) {
                            return this.items.size();
                        }
                        return 0;
                    }
                    case 101: {
                        if(this.items != null) {
                            return this.items.indexOf(o);
                        }
                        return -1;
                    }
                    case 102: {
                        this.target = (EventHandler)o; return 0;
                    }
                    default: {
                        return 0;
                    }
                }
            }
        }
        return 0;
    }
    
    public final Object getItem(final int n) {
        // Returns null for an empty list; otherwise n goes straight to elementAt.
        if(this.items != null && this.items.size() > 0) {
            return this.items.elementAt(n);
        }
        return null;
    }
    
    public final void notifySelection() {
        this.target.handleEvent(90006, 1, 0, 0, null, null, null);
    }
}
