/*
 * Lays out the items of an ItemSource as a grid of equal cells, with a vertical pixel offset
 * scrollY and one focused cell, and draws them through a renderer. layoutGrid works out the column
 * count from the component width and the row count from the item count. It also sets the cell
 * size, a centring margin and a scrollY that keeps the focused row in view, but it does nothing
 * until the component is added. Drawing, focus stepping and pointer hit-tests map between a linear
 * item index and a (column, row) cell as row * columns + column, with a row pitch of
 * itemSize.height + 1. The item count is what dataSource returns for handleEvent(90006, 100, ...),
 * or 0 when dataSource is null.
 */
package unnamed;

public final class GridView extends Component implements ScrollModel {

    /**
     * Null after construction and assigned from outside; while it is null the grid has no items
     * and draws nothing.
     */
    public ItemSource dataSource;
    public Size itemSize;
    /**
     * Width is the component width shared across the columns, 4 px narrower in total when the grid
     * scrolls; height is itemSize.height + 1.
     */
    private Size cellSize;
    /**
     * width holds the column count, height holds the rows needed to hold every item.
     */
    public Size gridSize;

    /**
     * x is the focused column and y the focused row.
     */
    private Point focusCell;

    public int scrollY;
    /**
     * Left inset that centres the columns; it is dropped to 0 when it would be 2 or less.
     */
    private int marginX;
    private RecordSource cellRenderer;
    public EventHandler selectionListener;
    /**
     * Any value other than -1 replaces the focused index on the next layoutGrid, then it is reset
     * to -1. Because it is never set in the constructor, it starts at 0.
     */
    public int pendingIndex;

    public GridView(final ItemSource gridData, final RecordSource cellRenderer, final Size itemSize) {
        this.itemSize = itemSize;


        this.cellRenderer = cellRenderer;
        this.dataSource = null;
        this.focusable = true;

        this.cellSize = new Size();
        this.gridSize = new Size();
        this.focusCell = new Point();
    }

    public final int handleEvent(final int type, final int arg0, final int arg1, final int arg2, final Object o, final Object o1, final Object o2) {
        switch (type) {
            // Fills the component with the background colour, then visits cells from the first row
            // scrolled into view. It stops at the last row or the last item, whichever comes
            // first, so the final row may be partial.
            case 30003: {
                GraphicsWrapper gw = (GraphicsWrapper) o;

                gw.setColor(0xFFFFFF);
                gw.fillRect(0, 0, this.bounds.width, this.bounds.height);
                Rect clip = new Rect();
                Rect cellClip = new Rect();
                cellClip.width = (this.cellSize.width - 1);
                cellClip.height = (this.itemSize.height);
                int size = 0;
                if (this.dataSource != null) {
                    size = this.dataSource.handleEvent(90006, 100, 0, 0, null, null, null);
                }
                // Example: with a cell height of 21 and scrollY 50, firstRow is 2 and offset is
                // -8, so row 2 is drawn 8 px above the top.
                int firstRow = Math.max(0, this.scrollY / this.cellSize.height);
                int offset = -this.scrollY % this.cellSize.height;
                int index = firstRow * this.gridSize.width;
                int focusIndex = this.focusCell.y * this.gridSize.width + this.focusCell.x;
                EventHandler renderer = this.cellRenderer;
                // The renderer gets the cell clip once, before any cell. The clip is one pixel
                // narrower than a cell, which leaves a gap between columns.
                renderer.handleEvent(90006, 1000, 0, 0, cellClip, null, null);
                for (int i = firstRow; i < this.gridSize.height && index < size; i++) {
                    final int cy = offset + (i - firstRow) * this.cellSize.height;
                    for (int j = 0; j < this.gridSize.width && index < size; j++) {
                        final int cx = this.marginX + j * this.cellSize.width;
                        // Cells outside the graphics clip are skipped, but index still advances so
                        // later cells keep their item numbers.
                        if (gw.rectIntersectsClip(cx, cy, cellClip.width, cellClip.height)) {
                            Object item = null;
                            if (this.dataSource != null) {
                                item = this.dataSource.getItem(index);
                            }
                            gw.translate(cx, cy);
                            // The cell's origin is translated to (0,0) for the renderer and
                            // restored afterwards. The focused index is passed only while
                            // needsRepaint is set; otherwise -1 is passed.
                            renderer.handleEvent(90006, 9100, index, this.needsRepaint ? focusIndex : -1, gw, cellClip, item);
                            gw.translate(-cx, -cy);
                        }
                        ++index;
                    }
                }
                break;
            }
            case 90006: {
                switch (arg0) {
                    case 1: {
                        this.resetFocus();
                        break;
                    }
                }
                break;
            }
            case 701002: {
                final boolean old = this.added;
                this.added = (arg0 == 1);
                // Relayout only on the change from not added to added, because layoutGrid returns
                // early while the component is not added.
                if ((this.added != old) && this.added) {
                    this.layoutGrid();
                    break;
                }
                break;
            }
            default: {
                return super.handleEvent(type, arg0, arg1, arg2, o, o1, o2);
            }
        }
        return 0;
    }

    public final void layoutGrid() {
        if (!this.added) {
            return;
        }
        // The focused index is taken with the old column count, so focus keeps its item when the
        // width changes the number of columns.
        int selected = this.focusCell.y * this.gridSize.width + this.focusCell.x;
        if (this.pendingIndex != -1) {
            selected = this.pendingIndex;
            this.pendingIndex = -1;
        }
        int items = 0;
        if (this.dataSource != null) {
            items = this.dataSource.handleEvent(90006, 100, 0, 0, null, null, null);
        }
        this.gridSize.width = this.bounds.width / this.itemSize.width;
        // Ceiling division. Example: width 240 and item width 50 give 4 columns; 11 items give
        // 11/4 + 1 = 3 rows.
        this.gridSize.height = items / this.gridSize.width + ((items % this.gridSize.width > 0) ? 1 : 0);
        this.focusCell.x = selected % this.gridSize.width;
        this.focusCell.y = selected / this.gridSize.width;
        int rows = this.focusCell.y;
        int columns = this.gridSize.width;
        int display = this.focusCell.x;
        this.cellSize.width = this.bounds.width / this.gridSize.width;
        this.cellSize.height = this.itemSize.height + 1;
        final int extent = this.gridSize.height * (this.itemSize.height + 1);
        // The content is taller than the view. Cells are narrowed, and scrollY moves just enough
        // to show the focused row: it aligns the row's bottom with the view bottom if the row sits
        // below, or the row's top with the view top if it sits above.
        if (extent > this.bounds.height) {
            this.cellSize.width = (this.bounds.width - 4) / this.gridSize.width;
            int sy = this.focusCell.y * this.cellSize.height;
            if (sy >= this.scrollY) {
                if (sy + this.cellSize.height - this.scrollY >= this.bounds.height) {
                    this.scrollY = sy + this.cellSize.height - this.bounds.height;
                }
            } else if (this.scrollY >= sy + this.cellSize.height) {
                this.scrollY = sy;
            }
        } else {
            // Everything fits, so there is no scrolling.
            this.scrollY = 0;
        }
        // The leftover width is split evenly, less 5 px when the grid scrolls. Example: width 240,
        // 4 columns of 60 and no scrolling give (240 - 240)/2 = 0.
        this.marginX = (this.bounds.width - this.gridSize.width * this.cellSize.width - ((this.gridSize.height * (this.itemSize.height + 1) > this.bounds.height) ? 5 : 0)) / 2;
        if (this.marginX <= 2) {
            this.marginX = 0;
        }
    }

    public final int getTotalHeight() {
        return this.gridSize.height * (this.itemSize.height + 1);
    }

    /**
     * Applies a new size, relays out, and returns scrollY as layoutGrid may have adjusted it.
     */
    public final int computeOffset(final int width, final int height) {
        this.bounds.width = width;
        this.bounds.height = height;
        this.layoutGrid();
        return this.scrollY;
    }

    /**
     * Clamps into [0, total - view height] and stores the result in scrollY; when the content is
     * shorter than the view, the lower bound wins and gives 0. Example: total 246, height 200,
     * offset 80 gives 46.
     */
    public final int clampOffset(int offset) {
        final int total = this.getTotalHeight();
        if (offset + this.bounds.height >= total) {
            offset = total - this.bounds.height;
        }
        if (offset < 0) {
            offset = 0;
        }
        this.scrollY = offset;
        return offset;
    }

    /**
     * The first argument reaches scrollToCell as the current scroll offset, and the adjusted
     * offset comes back. Actions other than 1, 2, 5 and 6 return it unchanged.
     */
    public final int indexAt(final int index, final int keyCode, final int action) {
        int newIndex = index;
        switch (action) {
            case 1: {
                newIndex = this.stepFocus(1, index);
                break;
            }
            case 2: {
                newIndex = this.stepFocus(2, index);
                break;
            }
            case 5: {
                newIndex = this.stepFocus(5, index);
                break;
            }
            case 6: {
                newIndex = this.stepFocus(6, index);
                break;
            }
        }
        return newIndex;
    }

    /**
     * Works on a copy of focusCell. Action 1 moves up a row and action 6 moves down; at the top or
     * bottom row they hand focus to the parent instead. Action 6 wraps to row 0 when there is no
     * parent. Actions 2 and 5 move left and right, wrapping across row ends.
     */
    private int stepFocus(final int direction, final int currentIndex) {
        Point position = this.focusCell.copy();
        switch (direction) {
            case 1: {
                if (position.y - 1 < 0) {
                    if (super.parent != null) {
                        super.parent.moveFocusBack();
                    }
                    break;
                }
                --position.y;
                if (position.y < 0) {
                    position.y = this.gridSize.height - 1;
                }
                break;
            }
            case 2: {
                --position.x;
                if (position.x < 0) {
                    position.x = this.gridSize.width - 1;
                    --position.y;
                }
                break;
            }
            case 5: {
                ++position.x;
                if (position.x >= this.gridSize.width) {
                    position.x = 0;
                    ++position.y;
                }
                break;
            }
            case 6: {
                ++position.y;
                if (position.y >= this.gridSize.height) {
                    if (super.parent != null) {
                        super.parent.moveFocusForward();
                        break;
                    }
                    position.y = 0;
                    break;
                }
                break;
            }
        }
        final int linearIndex = position.y * this.gridSize.width + position.x;
        int count = 0;
        if (this.dataSource != null) {
            count = this.dataSource.handleEvent(90006, 100, 0, 0, null, null, null);
        }
        // The step landed past the last item. Moving right wraps to the first item, and every
        // other step stops on the last item. Example: 4 columns, 11 items, step 5 from index 10
        // reaches 11, so focus goes to (0,0).
        if (linearIndex >= count) {
            if (direction == 5) {
                position.x = 0;
                position.y = 0;
            } else {
                final int last = count - 1;
                position.x = last % this.gridSize.width;
                position.y = last / this.gridSize.width;
            }
        } else if (linearIndex < 0 && direction == 2) {
            final int last = count - 1;
            position.x = last % this.gridSize.width;
            position.y = last / this.gridSize.width;
        }
        return this.scrollToCell(currentIndex, position);
    }

    /**
     * Moves the offset just enough that the row lies inside the view, then stores the focus and
     * repaints. It returns the offset without writing scrollY. Example: pitch 41, row 5, offset 0,
     * height 200 gives 0 + 246 - 200 = 46.
     */
    public int scrollToCell(int currentScroll, final Point position) {
        int posy;
        if ((posy = (position.y * (this.itemSize.height + 1))) - currentScroll < 0) {
            currentScroll = posy;
        }
        if (posy + (this.itemSize.height + 1) > currentScroll + this.bounds.height) {
            currentScroll = currentScroll + (posy + (this.itemSize.height + 1)) - (currentScroll + this.bounds.height);
        }
        this.focusCell = position;
        this.repaint();
        return currentScroll;
    }

    /**
     * Hit-tests the start point against the grid by removing the margin, adding the scroll offset
     * and dividing by cell width and pitch. The cell is focused only if it holds an item. Java
     * division truncates toward zero, so a point up to one cell left of the margin maps to column
     * 0.
     */
    public final int dragOffset(final int anchorY, final Point start, final Point end, final int currentOffset) {
        Point pos = this.focusCell.copy();
        int size = 0;
        if (this.dataSource != null) {
            size = this.dataSource.handleEvent(90006, 100, 0, 0, null, null, null);
        }
        final int relX = start.x - this.marginX;
        final int relY = start.y + currentOffset;
        pos.x = relX / this.cellSize.width;
        pos.y = relY / (this.itemSize.height + 1);
        final int idx = pos.y * this.gridSize.width + pos.x;
        if (idx >= 0 && idx < size) {
            return this.scrollToCell(currentOffset, pos);
        }
        return currentOffset;
    }

    public final void attach(final Component parent) {
        this.parent = parent;
    }

    /**
     * Sends 9102 with the focused index only when the start point lands on the cell that is
     * already focused. It hit-tests with scrollY rather than a passed offset.
     */
    public final void notifyRelease(final Point start, final Point end) {
        if (this.selectionListener != null) {
            final int relX = start.x - this.marginX;
            final int relY = start.y + this.scrollY;
            final Point pos = new Point();
            pos.x = relX / this.cellSize.width;
            pos.y = relY / (this.itemSize.height + 1);
            final int idx = this.focusCell.y * this.gridSize.width + this.focusCell.x;
            final int nidx = pos.y * this.gridSize.width + pos.x;
            if (nidx == idx) {
                this.selectionListener.handleEvent(90006, 9102, idx, 0, null, null, null);
            }
        }
    }

    /**
     * layoutGrid then recomputes scrollY for the first row.
     */
    public final void resetFocus() {
        this.focusCell.x = 0;
        this.focusCell.y = 0;
        this.layoutGrid();
        this.repaint();
    }

    public final int getFocusIndex() {
        return this.focusCell.y * this.gridSize.width + this.focusCell.x;
    }
}
