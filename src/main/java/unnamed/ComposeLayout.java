/*
 * Positions the children of the compose form. The first eight fields are stacked in a column to
 * the right of their labels, followed by the message body, the included notice and the
 * original-message view. The total content height is then stored for scrolling. insertChild,
 * addChild, removeListener and reset do nothing; all the work happens when addListener runs. cells
 * records where each visible field's label belongs, so the screen's painter can draw it there.
 */
package unnamed;

import java.util.Vector;

public final class ComposeLayout implements ChildContainer {

    /**
     * One label per form-field slot; slots 6 and 7 have no label. The array length also sizes
     * cells.
     */
    public static final String[] labels = {
            "Account: ",
            "To: ",
            "Cc: ",
            "Bcc: ",
            "Subject: ",
            "Priority: ",
            null,
            null
    };

    public Point[] cells = new Point[labels.length];

    public ComposeLayout() {

        for (int i = 0; i < cells.length; ++i) {

            cells[i] = new Point();
        }
    }

    public final void insertChild(Component component, int index) {
    }

    public final void addChild(Component component) {

    }

    public final void addListener(Container parent) {
        // The field column starts four pixels past the widest label: if that label is 60 pixels
        // wide, fields sit at x 64 and are the parent's width minus 72 wide.
        int prefix = 0;

        for (int i = 0; i < labels.length; ++i) {

            if (labels[i] != null) {

                prefix = Math.max(prefix, FontCache.plainFont.stringWidth(labels[i]));
            }
        }

        int width = prefix + 4;

        Vector collection = parent.children;

        Size size = new Size(parent.bounds.width - width - 8, 0);

        int y = 2;

        AppHolder.getInstance().getStore();

        // the first eight children are the labelled form fields
        for (int i = 0; i < 8; ++i) {

            // The parent must hold at least eleven children in this order, or elementAt throws.
            Component child = (Component) collection.elementAt(i);

            if (child.visible) {

                Size cell = child.getPreferredSize(size);

                child.bounds.y = y;

                child.bounds.x = width;

                // Event 30002 hands the child its assigned width and its preferred height.
                child.handleEvent(30002, size.width, cell.height, 0, null, null, null);

                cells[i].x = 2;

                cells[i].y = y;

                y += cell.height + 3;
            }
            else {

                // A hidden field takes no vertical space, and its label cell is marked with
                // Integer.MIN_VALUE so the label is not drawn.
                cells[i].x = Integer.MIN_VALUE;
            }
        }

        size.width = parent.bounds.width - 14;

        Component body = (Component) collection.elementAt(8);

        Size cell = body.getPreferredSize(size);

        body.bounds.x = 6;

        body.bounds.y = y;

        body.handleEvent(30002, size.width, cell.height, 0, null, null, null);

        // The body gets a 15-pixel gap below it, where the other children get 3.
        y += cell.height + 15;

        size.width = parent.bounds.width;

        Component noticeLabel = (Component) collection.elementAt(9);

        cell = noticeLabel.getPreferredSize(size);

        noticeLabel.bounds.x = 0;

        noticeLabel.bounds.y = y;

        noticeLabel.handleEvent(30002, size.width, cell.height, 0, null, null, null);

        y += cell.height + 3;

        size.width = parent.bounds.width - 20;

        Component document = (Component) collection.elementAt(10);

        cell = document.getPreferredSize(size);

        document.bounds.x = 10;

        document.bounds.y = y;

        document.handleEvent(30002, size.width, cell.height, 0, null, null, null);

        // The final y, including the last gap, becomes the scroll height, so parent must be a
        // ScrollContainer.
        y += cell.height + 3;

        ((ScrollContainer) parent).contentHeight = y;
    }

    public final void removeListener(Container parent) {

    }

    public final void reset() {

    }
}
