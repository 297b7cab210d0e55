/*
 * Draws a bottom bar of soft-key labels and a pop-up menu of up to two levels built from the
 * TreeNode tree held in a RecordData's child, and turns key presses and pointer events into
 * commands sent to that record's owner as event 900000. Every event enters through handleEvent,
 * which first rebuilds the digit shortcut table when the record's menu tree changes, then
 * dispatches sizing, painting, keys (through navigate) and touches. The fields selecting,
 * openSubmenu, selectedIndex and the two boxes are set when the menu opens, read by paintBar and
 * cleared by commitSelection or a cancel. layoutMenu must run before a box is positioned or
 * painted, because positionMenu, openSubmenu and paintMenu read the sizes and row offsets it
 * fills. Redraws are requested through MainCanvas markDirty and schedule.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Renders the bottom soft-key bar and its pop-up menu (a root menu plus one
 * optional submenu), handles key and touch navigation, and forwards chosen
 * commands to the owner of the current record.
 */
public final class MenuPanel extends Component {
    
    /**
     * Allocates per-level state where index 0 is the root menu and 1 the submenu; the offset
     * arrays start with 15 slots while itemCapacity starts at 10, so layoutMenu only replaces an
     * offset array once a menu has more than 10 items.
     */
    public MenuPanel() {
        bounds = new Rect();
        boxes = new Rect[] { new Rect(), new Rect() };
        // Ten slots, one per digit key '0' to '9'; navigate indexes it with keyCode - 48.
        digitShortcuts = new TreeNode[10];
        lastTouchedIndex = new int[] { 0, 0 };
        selectedIndex = new int[] { 0, 0 };
        itemCapacity = new int[] { 10, 10 };
        itemOffsets = new int[2][15];
    }
    
    /** Handles resize, paint, key and touch events for the bar and its menu;
     * returns non-zero when the event is consumed */
    public final int handleEvent(final int event, final int type, final int timestamp,
            final int flags, final Object container, final Object ctx, final Object context) {
        // Every event carrying a RecordData first syncs the shortcut table; it is rebuilt only
        // when the record's root menu is a different node from currentMenu, so repeated events for
        // the same menu skip the scan.
        if (ctx instanceof RecordData) {
            final RecordData recordData = (RecordData) ctx;
            if (currentMenu != recordData.child) {
                final TreeNode mainMenu = recordData.child;
                MenuPanel menuPanel = this;
                // Clearing first keeps shortcuts from a previous menu from firing when the new
                // menu does not bind that digit.
                for (int i = 0; i < menuPanel.digitShortcuts.length; ++i) {
                    menuPanel.digitShortcuts[i] = null;
                }
                if (mainMenu != null) {
                    for (int i = 0; i < mainMenu.children.length; ++i) {
                        final TreeNode menuItem;
                        if ((menuItem = mainMenu.children[i]) != null) {
                            // A node's index picks both its digit key here and its icon tile in
                            // paintMenu; -1 means no shortcut and 10 is skipped, so any other
                            // index must lie in 0..9 to fit the ten slots. For example index 3
                            // binds key '3' (code 51).
                            if (menuItem.index != -1 && menuItem.index != 10) {
                                menuPanel.digitShortcuts[menuItem.index] = menuItem;
                            }
                            // Second-level items get shortcuts too, filled after their parent, so
                            // when two items share a digit the one scanned last wins.
                            if (menuItem.children != null) {
                                for (int j = 0; j < menuItem.children.length; ++j) {
                                    final TreeNode shortcut;
                                    if ((shortcut = menuItem.children[j]) != null && shortcut.index != -1) {
                                        if (shortcut.index != 10) {
                                            menuPanel.digitShortcuts[shortcut.index] = shortcut;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Recorded after the scan so the comparison above detects the next menu change.
            currentMenu = recordData.child;
        }
        switch (event) {
            case 30002: {
                // Stores the new size from the second and third arguments; the bar and both menus
                // are laid out against these bounds, with the bar taking the bottom barHeight
                // rows.
                bounds.width = type;
                bounds.height = timestamp;
                break;
            }
            case 30003: {
                final GraphicsWrapper graphicsWrapper = (GraphicsWrapper) container;
                final RecordData recordData2;
                // With no record there are no labels or menu, so only the blank white bar strip is
                // painted.
                if ((recordData2 = (RecordData) ctx) == null) {
                    graphicsWrapper.setFont(FontCache.plainFont);
                    graphicsWrapper.setColor(16777215);
                    graphicsWrapper.fillRect(0, bounds.height - barHeight, bounds.width, barHeight);
                    break;
                }
                paintBar(graphicsWrapper, recordData2);
                break;
            }
            case 60001:
            case 60003: {
                // Key events go to navigate with the key code taken from the third argument and
                // the game action from the fourth.
                return navigate((RecordData) ctx, timestamp, flags);
            }
            case 60002: {
                // While the menu is open this event is consumed so it does not reach the content
                // underneath; otherwise it is left for others.
                if (selecting) {
                    return 1;
                }
                return 0;
            }
            case 600010:
            case 600011:
            case 600012: {
                final Point point = (Point) container;
                final RecordData recordData3 = (RecordData) ctx;
                // Touches at or below the bar's top edge belong to the bar; everything above is
                // checked against the open menus.
                final int barTop = bounds.height - barHeight;
                if (point.y >= barTop) {
                    // Tap on the soft-key bar: left, middle or right label
                    if (event == 600012) {
                        // Labels split the width in halves, or thirds when level bit 0x4 adds a
                        // middle label; with width 240 and bit 0x4 set, x below 80 is left, below
                        // 160 middle, else right. Only the release event acts, replayed as a key
                        // event through handleEvent.
                        int labelWidth = bounds.width / 2;
                        if ((recordData3.level & 0x4) == 0x4) {
                            labelWidth = bounds.width / 3;
                        }
                        if (point.x < labelWidth) {
                            // Key code 57345 is mapped by navigate to action 14, the same path as
                            // the left soft key.
                            handleEvent(60001, 0, 57345, 0, null, recordData3, null);
                        }
                        else if (point.x < labelWidth << 1 && (recordData3.level & 0x4) == 0x4) {
                            // Key code -11 with game action 8 is mapped by navigate to the select
                            // action, which handleSoftKey runs for the middle label.
                            handleEvent(60001, 0, -11, 8, null, recordData3, null);
                        }
                        else if ((recordData3.level & 0x2) == 0x2) {
                            // Key code 57346 maps to action 13, which opens or cancels the menu;
                            // it is sent only when bit 0x2 marks a right label.
                            handleEvent(60001, 0, 57346, 0, null, recordData3, null);
                        }
                    }
                    // Every touch on the bar is consumed, including presses and moves that trigger
                    // nothing.
                    return 1;
                }
                if (selecting) {
                    // The submenu is tested before the root box because it can overlap the root
                    // box and is painted on top of it.
                    if (openSubmenu != null && boxes[1].contains(point.x, point.y)) {
                        final int offsetY = point.y - boxes[1].y;
                        final int previous = selectedIndex[1];
                        int i = 0;
                        while (i < openSubmenu.size()) {
                            // A row matches when offsetY lies between its offset and offset plus
                            // rowHeight, both inclusive, so a point on a shared boundary picks the
                            // upper row; if no row matches, the selection stays unchanged.
                            if (itemOffsets[1][i] > offsetY || offsetY > itemOffsets[1][i] + rowHeight) {
                                i++;
                                continue;
                            }
                            selectedIndex[1] = i;
                            // A press (600010) records the row and sets pressState 2; a release
                            // (600012) on that same submenu row then commits it, so press and
                            // release on one row choose it, while a drag to another row only moves
                            // the highlight.
                            if (lastTouchedIndex[1] == i && event == 600012 && lastTouchedLevel == 1) {
                                if (pressState == 2) {
                                    commitSelection(recordData3);
                                    return 1;
                                }
                                pressState = 2;
                            }
                            if (event == 600010) {
                                lastTouchedLevel = 1;
                                lastTouchedIndex[1] = i;
                                pressState = 2;
                            }
                            break;
                        }
                        // Only the old and new highlighted rows are redrawn, using the offsets
                        // from the last layout.
                        if (previous != selectedIndex[1]) {
                            MainCanvas.getInstance().markDirty(null, boxes[1].x, boxes[1].y + itemOffsets[1][previous], boxes[1].width, rowHeight);
                            MainCanvas.getInstance().markDirty(null, boxes[1].x, boxes[1].y + itemOffsets[1][selectedIndex[1]], boxes[1].width, rowHeight);
                            MainCanvas.getInstance().schedule(this);
                        }
                        return 1;
                    }
                    if (boxes[0].contains(point.x, point.y)) {
                        final int previous = selectedIndex[0];
                        final int offsetY = point.y - boxes[0].y;
                        int i = 0;
                        while (i < recordData3.child.size()) {
                            if (itemOffsets[0][i] > offsetY || offsetY > itemOffsets[0][i] + rowHeight) {
                                i++;
                                continue;
                            }
                            selectedIndex[0] = i;
                            int needsRefresh = 0;
                            // Moving to a different root row while a submenu is shown erases the
                            // old submenu area, including its 3-pixel frame.
                            if (openSubmenu != null && previous != selectedIndex[0]) {
                                MainCanvas.getInstance().markDirty(null, boxes[1].x - 3, boxes[1].y - 3, boxes[1].width + 6, boxes[1].height + 6);
                                MainCanvas.getInstance().schedule(this);
                                needsRefresh = 1;
                            }
                            // The submenu is dropped and reopened for the new row if that row has
                            // children, so touching such a row shows its submenu instead of
                            // committing.
                            openSubmenu = null;
                            if (recordData3.child.children[selectedIndex[0]].children != null) {
                                openSubmenu(recordData3);
                                needsRefresh = 1;
                            }
                            // Commit on touch happens only for a leaf row: the release must land
                            // on the row pressed at level 0 while pressState is 2, after which the
                            // menu closes and both selections reset.
                            if (openSubmenu == null && event == 600012 && lastTouchedIndex[0] == i && lastTouchedLevel == 0) {
                                if (pressState == 2) {
                                    commitSelection(recordData3);
                                    selecting = false;
                                    openSubmenu = null;
                                    selectedIndex[0] = 0;
                                    selectedIndex[1] = 0;
                                }
                                else {
                                    pressState = 2;
                                }
                            }
                            if (event == 600010) {
                                lastTouchedIndex[0] = i;
                                lastTouchedLevel = 0;
                                pressState = 2;
                            }
                            if (previous != selectedIndex[0]) {
                                MainCanvas.getInstance().markDirty(null, boxes[0].x, boxes[0].y + itemOffsets[0][previous], boxes[0].width, rowHeight);
                                MainCanvas.getInstance().markDirty(null, boxes[0].x, boxes[0].y + itemOffsets[0][selectedIndex[0]], boxes[0].width, rowHeight);
                                MainCanvas.getInstance().schedule(this);
                            }
                            // refreshAll is used when a submenu appeared or vanished, since that
                            // changes more than the two rows.
                            if (needsRefresh != 0) {
                                MainCanvas.getInstance().refreshAll();
                            }
                            break;
                        }
                        return 1;
                    }
                    // Of the three touch events only the press reaches here; it closes the menu
                    // when pressState is above 0 and sets 3 so the matching release is swallowed
                    // below.
                    if (event != 600011 && event != 600012) {
                        // Press outside the menu closes it
                        if (pressState > 0) {
                            MainCanvas.getInstance().markDirty(null, boxes[0].x - 3, boxes[0].y - 3, boxes[0].width + 6, boxes[0].height + 6);
                            if (openSubmenu != null) {
                                MainCanvas.getInstance().markDirty(null, boxes[1].x - 3, boxes[1].y - 3, boxes[1].width + 6, boxes[1].height + 6);
                            }
                            selecting = false;
                            openSubmenu = null;
                            selectedIndex[0] = 0;
                            selectedIndex[1] = 0;
                            MainCanvas.getInstance().markDirty(null, boxes[0].x - 3, boxes[0].y - 3, boxes[0].width + 6, boxes[0].height + 6);
                            MainCanvas.getInstance().schedule(this);
                            repaintNeeded = true;
                            MainCanvas.getInstance().refreshAll();
                            pressState = 3;
                        }
                        return 1;
                    }
                    // Moves and releases outside the menu are consumed as well, so nothing behind
                    // an open menu receives touch input.
                    return 1;
                }
                // After an outside press closed the menu, its release arrives with selecting
                // false; it is consumed and pressState returns to 0.
                if (pressState >= 3 && event == 600012) {
                    pressState = 0;
                    return 1;
                }
                return 0;
            }
            case 600013: {
                final Point point2 = (Point) container;
                final RecordData recordData4 = (RecordData) ctx;
                // This event opens the root menu at the touch point, clamped by positionMenu, when
                // there is a menu tree and it is not already open.
                if (!selecting && recordData4.child != null) {
                    // The owner gets event 4000131 before the menu opens; a result of 1 triggers
                    // an extra layout of the root tree.
                    if (recordData4.owner.handleEvent(4000131, 0, 0, 0, null, null, null) == 1) {
                        layoutMenu(0, recordData4.child);
                    }
                    selecting = true;
                    // pressState 1 lets a later press outside the menu close it.
                    pressState = 1;
                    // Layout must come before positionMenu, which clamps using the box size.
                    layoutMenu(0, recordData4.child);
                    positionMenu(point2.x, point2.y);
                    MainCanvas.getInstance().markDirty(null, boxes[0].x - 3, boxes[0].y - 3, boxes[0].width + 6, boxes[0].height + 6);
                    repaintNeeded = true;
                    MainCanvas.getInstance().schedule(this);
                    return 1;
                }
                return 0;
            }
            default: {
                break;
            }
        }
        return 0;
    }
    
    /** Handles a key press: moves the selection, opens or closes submenus,
     * commits choices, runs digit shortcuts, or passes soft-key actions to the
     * owner; returns 0 when the key was not handled, otherwise 1 or 3 */
    private int navigate(final RecordData ctx, final int keyCode, int gameAction) {
        // Any redraw requested below sets dirty, and the finally block schedules one repaint on
        // every exit path, including the early returns.
        int dirty = 0;
        try {
            // While the menu is open, game action 1 moves up, 6 moves down, 2 closes the submenu
            // and 5 opens it, each returning 1; other actions fall through to the key-code mapping
            // below, and digit and star keys are ignored.
            if (selecting) {
                switch (gameAction) {
                    case 1: {
                        if (openSubmenu == null) {
                            final int selectedIndex2 = selectedIndex[0];
                            // Moving up wraps: with 4 root items, index 0 becomes -1 and then 3.
                            --selectedIndex[0];
                            if (selectedIndex[0] < 0) {
                                selectedIndex[0] = ctx.child.size() - 1;
                            }
                            MainCanvas.getInstance().markDirty(null, boxes[0].x, boxes[0].y + itemOffsets[0][selectedIndex2], boxes[0].width, rowHeight);
                            MainCanvas.getInstance().markDirty(null, boxes[0].x, boxes[0].y + itemOffsets[0][selectedIndex[0]], boxes[0].width, rowHeight);
                            dirty = 1;
                            return 1;
                        }
                        final int selectedIndex3 = selectedIndex[1];
                        --selectedIndex[1];
                        if (selectedIndex[1] < 0) {
                            // In the submenu the wrap bound is the child count of the selected
                            // root row.
                            selectedIndex[1] = ctx.child.children[selectedIndex[0]].size() - 1;
                        }
                        MainCanvas.getInstance().markDirty(null, boxes[1].x, boxes[1].y + itemOffsets[1][selectedIndex3], boxes[1].width, rowHeight);
                        MainCanvas.getInstance().markDirty(null, boxes[1].x, boxes[1].y + itemOffsets[1][selectedIndex[1]], boxes[1].width, rowHeight);
                        dirty = 1;
                        return 1;
                    }
                    case 2: {
                        if (openSubmenu != null) {
                            openSubmenu = null;
                            selectedIndex[1] = 0;
                            MainCanvas.getInstance().markDirty(null, boxes[1].x - 3, boxes[1].y - 3, boxes[1].width + 6, boxes[1].height + 6);
                            MainCanvas.getInstance().refreshAll();
                            dirty = 1;
                        }
                        return 1;
                    }
                    case 5: {
                        if (ctx.child.children[selectedIndex[0]].children != null) {
                            // Only a newly opened submenu forces a repaint; if one was already
                            // shown, openSubmenu keeps its layout and resets its selection.
                            dirty = ((openSubmenu == null) ? 1 : 0);
                            openSubmenu(ctx);
                        }
                        return 1;
                    }
                    case 6: {
                        if (openSubmenu == null) {
                            final int selectedIndex4 = selectedIndex[0];
                            ++selectedIndex[0];
                            // Moving down past the last row wraps to 0.
                            if (selectedIndex[0] >= ctx.child.size()) {
                                selectedIndex[0] = 0;
                            }
                            MainCanvas.getInstance().markDirty(null, boxes[0].x, boxes[0].y + itemOffsets[0][selectedIndex4], boxes[0].width, rowHeight);
                            MainCanvas.getInstance().markDirty(null, boxes[0].x, boxes[0].y + itemOffsets[0][selectedIndex[0]], boxes[0].width, rowHeight);
                            dirty = 1;
                            return 1;
                        }
                        final int selectedIndex5 = selectedIndex[1];
                        ++selectedIndex[1];
                        if (selectedIndex[1] >= ctx.child.children[selectedIndex[0]].size()) {
                            selectedIndex[1] = 0;
                        }
                        MainCanvas.getInstance().markDirty(null, boxes[1].x, boxes[1].y + itemOffsets[1][selectedIndex5], boxes[1].width, rowHeight);
                        MainCanvas.getInstance().markDirty(null, boxes[1].x, boxes[1].y + itemOffsets[1][selectedIndex[1]], boxes[1].width, rowHeight);
                        dirty = 1;
                        return 1;
                    }
                    default: {
                        break;
                    }
                }
            }
            else if (keyCode == 42) {
                // Key code 42, the lcdui star key, calls the midlet's navigate with 65535 and
                // null, but only while the menu is closed.
                GameMidlet.getInstance().navigate(65535, (Object) null);
            }
            else if (48 <= keyCode && keyCode <= 57) {
                final TreeNode shortcut;
                // Digits '0' to '9' (codes 48 to 57) send the bound item's code and group to the
                // owner as command 900000 without opening the menu; key 51 looks up slot 3.
                if ((shortcut = digitShortcuts[keyCode - 48]) != null) {
                    ctx.owner.handleEvent(900000, shortcut.code, shortcut.group, 0, null, null, null);
                    dirty = 1;
                    return 3;
                }
            }
            // Only game actions 0 and 8 continue to the key-code mapping; every other action is
            // reported as unhandled.
            if (gameAction != 0 && gameAction != 8) {
                return 0;
            }
            // Map soft-key and select key codes to soft-key actions
            switch (keyCode) {
                case -22:
                case -19:
                case -7:
                case 57346: {
                    gameAction = 13;
                    break;
                }
                case -21:
                case -10:
                case -6:
                case 57345: {
                    gameAction = 14;
                    break;
                }
                case -11:
                case -5: {
                    gameAction = 8;
                    break;
                }
                default: {
                    break;
                }
            }
            // An unmapped key is swallowed (3) while the menu is open, so it cannot reach the
            // content behind it, and reported unhandled otherwise.
            if (gameAction == 0) {
                if (!selecting) {
                    return 0;
                }
                return 3;
            }
            // Without a menu tree the soft keys act directly through handleSoftKey on the label
            // commands.
            if (ctx.child == null) {
                if (handleSoftKey(ctx, gameAction)) {
                    return 3;
                }
                return 0;
            }
            // With the menu open, action 13 cancels it and resets the selection; action 14 and
            // select both commit the highlighted row, which may instead open its submenu.
            if (selecting) {
                if (gameAction == 13) {
                    selecting = false;
                    MainCanvas.getInstance().markDirty(null, boxes[0].x - 3, boxes[0].y - 3, boxes[0].width + 6, boxes[0].height + 6);
                    if (openSubmenu != null) {
                        MainCanvas.getInstance().markDirty(null, boxes[1].x - 3, boxes[1].y - 3, boxes[1].width + 6, boxes[1].height + 6);
                    }
                    repaintNeeded = true;
                    MainCanvas.getInstance().refreshAll();
                    dirty = 1;
                    openSubmenu = null;
                    selectedIndex[0] = 0;
                    selectedIndex[1] = 0;
                }
                else {
                    commitSelection(ctx);
                }
                dirty = 1;
                return 3;
            }
            // When extra is 1 the menu belongs to the left soft key (action 14), matching the
            // Options label paintBar draws on the left; other actions go to handleSoftKey.
            if (ctx.extra == 1) {
                if (gameAction == 14) {
                    if (ctx.owner.handleEvent(4000131, 0, 0, 0, null, null, null) == 1) {
                        layoutMenu(0, ctx.child);
                    }
                    selecting = true;
                    pressState = 1;
                    openSubmenu = null;
                    selectedIndex[0] = 0;
                    selectedIndex[1] = 0;
                    layoutMenu(0, ctx.child);
                    // The left menu starts at x 3 and at the label's text top; positionMenu moves
                    // it above that point when it would overflow the bottom.
                    positionMenu(3, bounds.height - 1 - FontCache.fontHeight);
                    MainCanvas.getInstance().markDirty(null, boxes[0].x - 3, boxes[0].y - 3, boxes[0].width + 6, boxes[0].height + 6);
                    repaintNeeded = true;
                    dirty = 1;
                    return 3;
                }
                if (handleSoftKey(ctx, gameAction)) {
                    return 3;
                }
                return 0;
            }
            // Otherwise the right soft key (action 13) opens the menu, while action 14 and select
            // go to handleSoftKey.
            if (gameAction != 13) {
                if (handleSoftKey(ctx, gameAction)) {
                    return 3;
                }
                return 0;
            }
            if (ctx.owner.handleEvent(4000131, 0, 0, 0, null, null, null) == 1) {
                layoutMenu(0, ctx.child);
            }
            selecting = true;
            pressState = 1;
            openSubmenu = null;
            selectedIndex[0] = 0;
            selectedIndex[1] = 0;
            layoutMenu(0, ctx.child);
            // Passing the full width always triggers the right-edge clamp, so the menu ends
            // right-aligned with a 3-pixel margin.
            positionMenu(bounds.width, bounds.height - 1 - FontCache.fontHeight);
            MainCanvas.getInstance().markDirty(null, boxes[0].x - 3, boxes[0].y - 3, boxes[0].width + 6, boxes[0].height + 6);
            repaintNeeded = true;
            dirty = 1;
            return 3;
        }
        finally {
            if (dirty != 0) {
                MainCanvas.getInstance().schedule(this);
            }
        }
    }
    
    /** Commits the focused menu row: opens its submenu if it has one, otherwise
     * closes the menu, sends the row's command to the owner and refreshes */
    private void commitSelection(final RecordData ctx) {
        // A root row with children is never sent as a command; it opens its submenu and leaves the
        // menu open.
        if (openSubmenu == null && ctx.child.children[selectedIndex[0]].children != null) {
            openSubmenu(ctx);
            return;
        }
        // selecting is cleared before calling the owner, so events the owner triggers see the menu
        // as closed.
        selecting = false;
        if (openSubmenu != null) {
            // With a submenu open the submenu row's code and group are sent; both selectedIndex
            // values must be valid for the current trees.
            ctx.owner.handleEvent(900000, ctx.child.children[selectedIndex[0]].children[selectedIndex[1]].code, ctx.child.children[selectedIndex[0]].children[selectedIndex[1]].group, 0, null, null, null);
        }
        else {
            ctx.owner.handleEvent(900000, ctx.child.children[selectedIndex[0]].code, ctx.child.children[selectedIndex[0]].group, 0, null, null, null);
        }
        // Invalidating both boxes with their 3-pixel frames erases the closed menu before
        // refreshAll.
        MainCanvas.getInstance().markDirty(null, boxes[0].x - 3, boxes[0].y - 3, boxes[0].width + 6, boxes[0].height + 6);
        if (openSubmenu != null) {
            MainCanvas.getInstance().markDirty(null, boxes[1].x - 3, boxes[1].y - 3, boxes[1].width + 6, boxes[1].height + 6);
        }
        MainCanvas.getInstance().markDirty(null, boxes[0].x - 3, boxes[0].y - 3, boxes[0].width + 6, boxes[0].height + 6);
        repaintNeeded = true;
        MainCanvas.getInstance().refreshAll();
        // openSubmenu is cleared only after the redraw marks, since the submenu check above needs
        // it.
        openSubmenu = null;
        selectedIndex[0] = 0;
        selectedIndex[1] = 0;
    }
    
    /** Lays out and positions the sub-menu beside the highlighted parent row so
     * it stays onscreen then marks its region for redraw */
    private void openSubmenu(final RecordData ctx) {
        // Layout is skipped when the same submenu is already open, keeping its computed sizes and
        // offsets.
        if (openSubmenu != ctx.child.children[selectedIndex[0]]) {
            layoutMenu(1, ctx.child.children[selectedIndex[0]]);
        }
        openSubmenu = ctx.child.children[selectedIndex[0]];
        selectedIndex[1] = 0;
        // Default placement puts the submenu against the root box's right edge, top-aligned with
        // the selected row.
        int x = boxes[0].x + boxes[0].width;
        int y = boxes[0].y + itemOffsets[0][selectedIndex[0]];
        // If it would not fit on the right, it flips to the left of the root box when the root's
        // left edge exceeds the space right of the root's centre, else it is pinned to the right
        // edge. Example: width 240, root x 150 and width 80, submenu width 70 gives x 230; 230+73
        // >= 240 and 150 > 50, so x becomes 80.
        if (x + boxes[1].width + 3 >= bounds.width) {
            if (boxes[0].x > bounds.width - boxes[0].x - boxes[0].width / 2) {
                x = boxes[0].x - boxes[1].width;
            }
            else {
                x = bounds.width - boxes[1].width - 3;
            }
        }
        // If it would overflow the bottom, the submenu's bottom is aligned with the bottom of the
        // selected row instead.
        if (y + boxes[1].height + 3 >= bounds.height) {
            y = boxes[0].y + itemOffsets[0][selectedIndex[0]] + rowHeight - boxes[1].height;
        }
        // Both coordinates are clamped to at least 3, leaving room for the 3-pixel frame.
        boxes[1].x = Math.max(x, 3);
        boxes[1].y = Math.max(y, 3);
        MainCanvas.getInstance().markDirty(null, boxes[1].x - 3, boxes[1].y - 3, boxes[1].width + 6, boxes[1].height + 6);
    }
    
    /** Sends the command bound to the given soft-key action to the owner;
     * returns true when the action was consumed */
    private static boolean handleSoftKey(final RecordData recordData, final int n) {
        // Action 8 runs the middle command (flags) when level bit 0x4 is set, otherwise priority
        // or rank for depth 1 or 2. Action 13 runs rank when bit 0x2 is set and 14 runs priority
        // when bit 0x1 is set, but both report true even when nothing is sent. Every command goes
        // out as 900000 with group -1.
        switch (n) {
            case 8: {
                if ((recordData.level & 0x4) == 0x4) {
                    // A flags value of -1 means no middle command, so the action is reported
                    // unhandled.
                    if (recordData.flags != -1) {
                        recordData.owner.handleEvent(900000, recordData.flags, -1, 0, null, null, null);
                        return true;
                    }
                    break;
                }
                if (recordData.depth == 1) {
                    recordData.owner.handleEvent(900000, recordData.priority, -1, 0, null, null, null);
                    return true;
                }
                if (recordData.depth == 2) {
                    recordData.owner.handleEvent(900000, recordData.rank, -1, 0, null, null, null);
                    return true;
                }
                break;
            }
            case 13: {
                if ((recordData.level & 0x2) == 0x2) {
                    recordData.owner.handleEvent(900000, recordData.rank, -1, 0, null, null, null);
                }
                return true;
            }
            case 14: {
                if ((recordData.level & 0x1) == 0x1) {
                    recordData.owner.handleEvent(900000, recordData.priority, -1, 0, null, null, null);
                }
                return true;
            }
            default: {
                break;
            }
        }
        return false;
    }
    
    /** Reads the skin colors, loads the icon strip, recomputes bar and row
     * metrics and the widest digit, and loads the selection image once */
    public final void invalidate() {
        // Reads two colour strings from the user skin, each with a hex default, and parses them
        // with ColorUtil.
        final Skin skin = Skin.getSkin("user");
        ColorUtil.parseColor(skin.getString(10001, "ccff00"), 13434624);
        ColorUtil.parseColor(skin.getString(10002, "b8e500"), 12117248);
        // Image 3000 from the default skin supplies the 16-pixel icon tiles; paintMenu skips icons
        // when it is null.
        iconStrip = Skin.getSkin("default").getImage(3000);
        // The bar is one font line plus 2 pixels; with a 12-pixel font it is 14 high.
        barHeight = FontCache.fontHeight + 2;
        rowHeight = FontCache.fontHeight + 4;
        maxDigitWidth = 0;
        // Measures the characters '0' to '9' (48 + i) to find the widest glyph.
        for (int i = 0; i < 10; ++i) {
            maxDigitWidth = Math.max(maxDigitWidth, FontCache.plainFont.charWidth((char) (i + 48)));
        }
        // The highlight image is scaled to 20 pixels wide and the current row height only on the
        // first call, so later font changes keep the first size; paintMenu tiles it in 20-pixel
        // steps.
        if (selectIcon == null) {
            selectIcon = ImageCache.loadScaled("/select.png", 20, rowHeight).image;
        }
    }
    
    /** Paints the soft-key bar with its labels and, while selecting, the open
     * menu and submenu */
    private void paintBar(final GraphicsWrapper graphicsWrapper, final RecordData recordData) {
        // Root layout is refreshed on every paint so the box sizes match the current tree and
        // font.
        layoutMenu(0, recordData.child);
        final int n = barHeight;
        graphicsWrapper.setFont(FontCache.plainFont);
        graphicsWrapper.setColor(16777215);
        // White background over the bar area, with a black line along its top edge.
        graphicsWrapper.fillRect(0, bounds.height - n, bounds.width, n);
        graphicsWrapper.setColor(0);
        graphicsWrapper.drawLine(0, bounds.height - n, bounds.width, bounds.height - n);
        Skin.getSkin("default");
        // All labels share one text top, one font height above the last pixel row.
        final int textY = bounds.height - 1 - FontCache.fontHeight;
        if (recordData.child != null) {
            // While the menu is open the soft keys read Select and Cancel and the menus are drawn;
            // the submenu is painted after the root so it overlaps it.
            if (selecting) {
                graphicsWrapper.drawStringAt("Select", 2, textY);
                // Anchor 24 is the lcdui TOP|RIGHT value, so the text ends 2 pixels from the right
                // edge; 17 below is TOP|HCENTER.
                graphicsWrapper.drawString("Cancel", bounds.width - 2, textY, 24);
                paintMenu(graphicsWrapper, recordData.child, 0);
                if (openSubmenu != null) {
                    layoutMenu(1, openSubmenu);
                    paintMenu(graphicsWrapper, openSubmenu, 1);
                }
            }
            else {
                // Matches navigate: extra 1 puts Options over the left soft key, otherwise over
                // the right one.
                if (recordData.extra == 1) {
                    graphicsWrapper.drawStringAt("Options", 2, textY);
                    graphicsWrapper.drawString(recordData.label, bounds.width - 2, textY, 24);
                }
                else {
                    graphicsWrapper.drawStringAt(recordData.title, 2, textY);
                    graphicsWrapper.drawString("Options", bounds.width - 2, textY, 24);
                }
                if ((recordData.level & 0x4) == 0x4) {
                    graphicsWrapper.drawString(recordData.name, bounds.width / 2, textY, 17);
                }
            }
        }
        else {
            // Without a menu, level bits 0x1, 0x4 and 0x2 choose which of the left, middle and
            // right labels appear, matching the commands handleSoftKey sends.
            graphicsWrapper.getClipArea(new Rect());
            if ((recordData.level & 0x1) == 0x1) {
                graphicsWrapper.drawStringAt(recordData.title, 2, textY);
            }
            if ((recordData.level & 0x4) == 0x4) {
                graphicsWrapper.drawString(recordData.name, bounds.width / 2, textY, 17);
            }
            if ((recordData.level & 0x2) == 0x2) {
                graphicsWrapper.drawString(recordData.label, bounds.width - 2, textY, 24);
            }
        }
    }
    
    /** Moves the root menu box near the given coordinates, clamping it inside
     * the screen bounds with a three-pixel margin */
    private void positionMenu(int x, int y) {
        // A box reaching the right margin is moved so its right edge sits 3 pixels inside the
        // screen.
        if (x + boxes[0].width + 3 >= bounds.width) {
            x = bounds.width - boxes[0].width - 3;
        }
        // The subtraction only runs when the box would overflow the bottom; the box then sits
        // above y with a 3-pixel gap, or at 3 if that goes too high. Example: height 320, box
        // height 100, y 301 gives 404 >= 320, so y becomes 198.
        if (y + boxes[0].height + 3 >= bounds.height && (y -= boxes[0].height + 3) <= 3) {
            y = 3;
        }
        boxes[0].x = x;
        boxes[0].y = y;
    }
    
    /** Measures labels, computes row offsets and total width/height (growing the
     * offset array as needed) so the menu box fits the items and font height */
    private void layoutMenu(final int n, final TreeNode treeNode) {
        // Every layout resets rowHeight to the font height, overriding the value set in
        // invalidate; offsets, highlights and arrows all use this value.
        rowHeight = FontCache.fontHeight;
        boxes[n].width = 0;
        boxes[n].height = 0;
        // The offset array is replaced with two spare slots when the tree outgrows it; old offsets
        // are lost but all are recomputed below.
        if (treeNode != null && itemCapacity[n] < treeNode.size()) {
            itemCapacity[n] = treeNode.size() + 2;
            itemOffsets[n] = new int[itemCapacity[n]];
        }
        if (treeNode != null) {
            for (int i = 0; i < treeNode.size(); ++i) {
                // Box width follows the widest label; each row adds rowHeight plus a 1-pixel gap,
                // and 3 more pixels for an expanded item whose separator line sits in that space.
                boxes[n].width = Math.max(boxes[n].width, FontCache.plainFont.stringWidth(treeNode.children[i].label));
                itemOffsets[n][i] = boxes[n].height;
                boxes[n].height += rowHeight;
                if (treeNode.children[i].expanded) {
                    boxes[n].height += 3;
                }
                final Rect rect = boxes[n];
                ++rect.height;
            }
        }
        final Rect rect2 = boxes[n];
        // The trailing gap is removed. With a 12-pixel font and three items, the second expanded,
        // offsets are 0, 13 and 29 and the height is 41; an empty or null tree gives height -1.
        --rect2.height;
        // The 35 extra pixels leave room for the label inset, the icon tile and the submenu arrow
        // at the right.
        boxes[n].width += 35;
    }
    
    /** Draws the framed white menu box with the selection highlight, labels,
     * icons, separators under expanded items and arrows for items with a submenu */
    private void paintMenu(final GraphicsWrapper graphicsWrapper, final TreeNode treeNode, final int n) {
        final Rect rect = boxes[n];
        graphicsWrapper.setColor(16777215);
        // The white fill covers a 3-pixel margin around the box; a black frame 2 pixels out and a
        // white frame 3 pixels out follow.
        graphicsWrapper.fillRect(rect.x - 3, rect.y - 3, rect.width + 6, rect.height + 6);
        graphicsWrapper.setColor(15658734);
        graphicsWrapper.setColor(0);
        graphicsWrapper.drawRect(rect.x - 2, rect.y - 2, rect.width + 4, rect.height + 4);
        graphicsWrapper.setColor(0);
        graphicsWrapper.setColor(16777215);
        graphicsWrapper.drawRect(rect.x - 3, rect.y - 3, rect.width + 6, rect.height + 6);
        final Rect rect2Clip = new Rect();
        // The current clip is saved so it can be restored after clipping to the highlighted row.
        graphicsWrapper.getClipArea(rect2Clip);
        for (int i = 0; i < treeNode.size(); ++i) {
            final TreeNode treeNode2 = treeNode.children[i];
            final int rowY = boxes[n].y + itemOffsets[n][i];
            if (i == selectedIndex[n]) {
                graphicsWrapper.clipRect(boxes[n].x, rowY, boxes[n].width + 1, rowHeight + 1);
                // The highlight image is tiled in 20-pixel steps, width/20 + 1 tiles, enough to
                // cover the row, and the clip cuts the last tile; a width of 95 uses 5 tiles.
                for (int tileCount = boxes[n].width / 20 + 1, j = 0; j < tileCount; ++j) {
                    graphicsWrapper.drawImageAt(selectIcon, boxes[n].x + j * 20, rowY);
                }
                graphicsWrapper.setClipArea(rect2Clip);
                graphicsWrapper.setColor(8695005);
                graphicsWrapper.drawRoundRect(boxes[n].x, rowY, boxes[n].width, rowHeight, 4, 4);
            }
            // Expanded items get a grey separator 2 pixels below the row, inside the 3 extra
            // pixels layoutMenu added.
            if (treeNode2.expanded) {
                graphicsWrapper.setColor(12303291);
                graphicsWrapper.drawLine(boxes[n].x, rowY + rowHeight + 2, boxes[n].x + boxes[n].width, rowY + rowHeight + 2);
            }
            graphicsWrapper.setColor(0);
            graphicsWrapper.drawStringAt(treeNode2.label, boxes[n].x + 4, rowY + 1);
            if (iconStrip != null && treeNode2.index != -1) {
                // The item's index picks the 16-pixel tile at x index*16 in the strip; anchor 36
                // (BOTTOM|LEFT) puts its bottom at least 17 pixels below the row top and its left
                // edge 18 pixels inside the box's right edge.
                graphicsWrapper.drawRegion(iconStrip, treeNode2.index << 4, 0, 16, 16, 0, boxes[n].x + boxes[n].width - 18, Math.max(rowY + 2 + FontCache.plainFont.getBaselinePosition() + 1, rowY + 17), 36);
            }
            if (treeNode2.children != null) {
                // Items with children get a right-pointing triangle 4 pixels wide near the right
                // edge, inset by a third of the row; with rowHeight 12 its points lie at rows 4, 6
                // and 8.
                final int inset = rowHeight / 3;
                final int x2 = boxes[n].x + boxes[n].width - 10;
                final int y2 = rowY + inset;
                final int x3 = boxes[n].x + boxes[n].width - 6;
                final int y3 = rowY + rowHeight / 2;
                final int x4 = boxes[n].x + boxes[n].width - 10;
                final int y4 = rowY + rowHeight - inset;
                graphicsWrapper.graphics.fillTriangle(x2, y2, x3, y3, x4, y4);
            }
        }
    }
    
    /** The two menu rectangles: boxes[0] is the root menu and boxes[1] the
     * optional sub-menu that opens beside it */
    private Rect[] boxes;
    
    /** Submenu that currently opens alongside the active row, or null if none */
    public TreeNode openSubmenu;
    
    /** Selected row index for each open menu level: [0] root, [1] sub menu */
    public int[] selectedIndex;
    
    /** Rendered pixel width of the widest digit glyph in the menu font */
    private int maxDigitWidth;
    
    /** True while the pop-up menu is open and being navigated */
    public boolean selecting;
    
    /** Last row index touched by the pointer, per open menu level */
    private int[] lastTouchedIndex;
    
    /** Level at which the pointer last touched a row: 0 root, 1 submenu */
    private int lastTouchedLevel;
    
    /** Touch press progress state for the current menu interaction */
    private int pressState;
    
    /** Horizontal strip bitmap of menu item icons (16px tiles indexed by item index) */
    private Image iconStrip;
    
    /** Menu item bound to each digit key 0-9 */
    private TreeNode[] digitShortcuts;
    
    /** Set whenever the menu is opened or closed */
    public boolean repaintNeeded = true;
    
    /** Selection highlight image scaled to the menu row height */
    private Image selectIcon;
    
    /** Root menu tree currently loaded into the bar */
    private TreeNode currentMenu;
    
    /** Per-level capacity of the item offset array, grown when menus are laid out */
    private int[] itemCapacity;
    
    /** Pixel height of the soft-key bar at the bottom of the screen */
    private int barHeight = FontCache.fontHeight + 2;
    
    /** Per-level arrays of row offsets for each menu item */
    private int[][] itemOffsets;
    
    /** Height of one menu row in pixels */
    private int rowHeight;
}
