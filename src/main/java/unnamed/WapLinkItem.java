/*
 * Focusable component that borrows the root record's label and command. requestRepaint saves the
 * label and swaps in "Open in WAP", redraw puts the saved one back, and event 600012 runs the
 * record's command.
 */
package unnamed;

public class WapLinkItem extends Component {

    /**
     * Label saved by requestRepaint; it is null until that has run, and redraw writes back
     * whatever is held here.
     */
    private String savedLabel;

    public WapLinkItem() {
        this.focusable = true;
    }

    public final void redraw() {
        Component cnt = this.getRootComponent();
        if (cnt != null) {
            RecordData record = cnt.getRoot();
            if (record != null) {
                record.name = this.savedLabel;
                MainCanvas.getInstance().markRootDirty();
                return;
            }
        }

    }

    public final void requestRepaint() {
        Component cnt = this.getRootComponent();
        if (cnt != null) {
            RecordData rr = cnt.getRoot();
            if (rr != null) {
                this.savedLabel = rr.name;
                rr.name = "Open in WAP";
                MainCanvas.getInstance().markRootDirty();
                return;
            }
        }

    }

    public int handleEvent(int event, int id, int param, int extra, Object data,
            Object text, Object value) {
        switch (event) {
            case 600012: {
                Component cnt;
                RecordData record;
                if ((cnt = this.getRootComponent()) != null && (record = cnt.getRoot()) != null) {
                    RecordData data2 = record;
                    // The record's flags value is sent to its owner as a 900000 command id.
                    data2.owner.handleEvent(900000, data2.flags, 0, 0, null,
                            null, null);
                }

                return 0;
            }
            case 60002: {
                // param 1 moves focus back and 6 moves it forward; every 60002 event is consumed
                // here and never reaches Component.
                switch (param) {
                    case 1: {
                        if (this.parent != null) {
                            this.parent.moveFocusBack();
                        }

                        return 0;
                    }
                    case 6: {
                        if (this.parent != null) {
                            this.parent.moveFocusForward();
                        }
                    }
                }

                return 0;
            }

            default: {
                break;
            }
        }

        return super.handleEvent(event, id, param, extra, data,
                text, value);
    }
}
