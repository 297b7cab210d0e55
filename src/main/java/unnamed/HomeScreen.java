/*
 * Builds the home scene: a header panel with image strips, an avatar and two text rows, above a
 * scrolled grid of menu entries, plus an options menu tree held as the screen root. Grid selection
 * and menu events are passed on to the next handler as event 900000. A resize event sets the grid
 * cell size. Header text is filled through event 91000, keyed by each item's weight. Push and
 * account events queue a RefreshTask, which lays out the header again and repaints the canvas.
 */
package unnamed;

public class HomeScreen extends Scene {
	private Container screen;
	private GridView listView;
	private ItemLayoutPanel rootContainer;

	public HomeScreen() {
		AccountPointHandler als = (AccountPointHandler) RuntimeUtils.getAttribute("handler.account_point");
		als.setListener(this);
		// Store changes (such as a pushed mail) refresh the header's unread count.
		((PushService) RuntimeUtils.getAttribute("service.push")).addObserver(this);
				
		// The grid has no data source until setDataSource runs, and its 64x64 cell size is
		// replaced when event 30002 arrives.
		listView = new GridView(null, new ItemPainter(), new Size(64, 64));
		listView.selectionListener = this;
		
		
		
		ItemLayoutPanel lay = new ItemLayoutPanel();
		lay.listener = this;
		lay.listener4 = this;
		lay.imageBundle = "user";
		// The header height is a title row (font height plus 4), an avatar block of two font
		// heights, and 3 pixels; a 12-pixel font gives 16+24+3 = 43.
		lay.setPreferredSize(0, FontCache.fontHeight + 4 + FontCache.fontHeight * 2 + 3);
		
		LayoutItem item = new LayoutItem();
		item.margins.left = 0;
		item.margins.right = 0;
		item.size.height = FontCache.fontHeight + 4;
		item.content = new ImageSpec(400, new Rect(0, 0, 40, 20), 1);
		lay.items.addElement(item);
		
		item = new LayoutItem();
		item.margins.left = 28;
		// This centers a 16-pixel image in the title row: a 20-pixel font gives (24-16)/2 = 4, and
		// a 12-pixel font gives 0.
		item.margins.top = (FontCache.fontHeight + 4 - 16) / 2;
		item.content = new ImageSpec(401);
		lay.items.addElement(item);
		
		// selectLay is kept so that the two text rows below can use it as their parent.
		LayoutItem selectLay = item = new LayoutItem();
		item.margins.left = 0;
		item.margins.right = 0;
		item.margins.top = FontCache.fontHeight + 4;
		item.margins.bottom = 0;
		item.content = new ImageSpec(400, new Rect(0, 20, 40, 40), 1);
		lay.items.addElement(item);
		
		item = new LayoutItem();
		item.margins.left = 1;
		item.margins.top = FontCache.fontHeight + 4 + 1;
		// The avatar is a square with sides of two font heights, placed one pixel below the title
		// row.
		item.size.width = FontCache.fontHeight * 2;
		item.size.height = FontCache.fontHeight * 2;
		item.content = new ImageSpec(404, 2);
		
		item.handler = this;
		lay.items.addElement(item);
		
		item = new LayoutItem();
		// The text starts two font heights plus four pixels from the left, which clears the avatar
		// and leaves a gap.
		item.margins.left = FontCache.fontHeight * 2 + 4;
		item.margins.right = 0;
		item.margins.top = 1;
		item.parent = selectLay;
		item.size.height = FontCache.fontHeight;
		
		// The weight tags this row for the 91000 branch of handleEvent: weight 1 gets the name and
		// presence text. The "user" content is only initial text.
		item.weight = 1;
		
		item.hasHandler = true;
		
		item.content = "user";
		item.color = 0;
		lay.items.addElement(item);
		
		item = new LayoutItem();
		item.margins.left = FontCache.fontHeight * 2 + 4;
		item.margins.right = 0;
		item.margins.bottom = 1;
		item.parent = selectLay;
		item.size.height = FontCache.fontHeight;
		
		// Weight 2 falls to the else branch of 91000, which writes the unread total.
		item.weight = 2;
		
		item.hasHandler = true;
		
		item.content = "alert";
		item.color = 0;
		lay.items.addElement(item);
		
		item = new LayoutItem();
		item.margins.left = 0;
		item.margins.right = 0;
		item.margins.bottom = 0;
		// A one-pixel filled line in color 0 under the header.
		item.size.height = 1;
		item.color = 0;
		item.filled = true;
		lay.items.addElement(item);
		
		this.rootContainer = lay;
		
		ScrollList scroll = new ScrollList(listView);
		
		this.screen = new Container(new StackLayout());
		this.screen.handler = this;
		
		// The header goes in at index 0 and the grid's scroll list at index 1, after the plugins
		// have been loaded into the same container.
		this.screen.insertChild(this.rootContainer, "", 0);
		
		HttpTransfer.loadPlugins(this.screen);
		
		this.screen.insertChild(scroll, "", 1);
		
		this.screen.focus(scroll);
		
		TreeNode node1 = new TreeNode("Open", 7);
		node1.expanded = true;
		
		TreeNode node2 = new TreeNode("Profile", 4, 1140);
		
		TreeNode node3 = new TreeNode("Browse files ", 3, 200);
		node3.expanded = true;
		
		TreeNode node4 = new TreeNode("Points System", 93, 5000);
		node4.expanded = true;
		
		TreeNode node5 = new TreeNode("Settings", new TreeNode[] {
				new TreeNode("General", 3, 100),
				new TreeNode("Accounts", 3, 300)});
		
		TreeNode node6 = new TreeNode("Help", 4, 1040);
		
		TreeNode node7 = new TreeNode("About", 93, 8000);
		node7.expanded = true;
		
		TreeNode node9 = new TreeNode("Minimize", 5);
		TreeNode node10 = new TreeNode("Logout", 6);
		TreeNode node8 = new TreeNode("Options", new TreeNode[] {
				node1, node2, node3, node4, node5, node6, node7, node9, node10}, true);
		
		RuntimeUtils.getAttribute("service.info.plugins");
		// Hides Profile and Help in the options menu, whose ids nothing opens; create() must run
		// after visibility changes to apply them.
		node8.original[1].visible = false;
		node8.original[5].visible = false;
		node8.create();
		
		RecordData data = new RecordData(1, this, 7, "", 2, "Open", 7, "Minimize", 5, node8, 1);
		this.screen.root = data;
		// The root is adjusted right away, so the menu reflects the current setting when the
		// screen is built.
		this.refreshMenu();
	}

	/**
	 * When config key 20000 is 1, the Minimize node (original[7]) is hidden and the root becomes
	 * "Logout" with id 6; otherwise Minimize shows and the root is "Minimize" with id 5. create()
	 * runs after the visibility change so that it applies.
	 */
	public final void refreshMenu() {
		Config config = (Config) RuntimeUtils.getAttribute("service.configuration.main");
		boolean state = (config.getInt(20000, 0) == 1);
		this.screen.root.child.original[7].visible = !state;
		this.screen.root.child.create();
		this.screen.root.label = state ? "Logout" : "Minimize";
		this.screen.root.rank = state ? 6 : 5;
	}

	public final void setDataSource(ItemSource ds) {
		GridView v = this.listView;
		v.dataSource = ds;
		// The new source gets event 90006/102 with the grid as source before focus resets, so it
		// can bind to the view.
		v.dataSource.handleEvent(90006, 102, 0, 0, v, null, null);
		v.resetFocus();
	}

	/**
	 * This maps a flat index to a grid cell and scrolls to it. For a grid 4 wide, index 6 gives
	 * column 2 and row 1. Before layout (width 0) the index is kept in pendingIndex and cell (0,0)
	 * is used. The offset reaches the parent only when that parent is a ScrollList.
	 */
	public final void selectItem(int index) {
		GridView v = this.listView;
		
		Point pt = new Point();
		if (v.gridSize.width != 0) {
			pt.x = index % v.gridSize.width;
			pt.y = index / v.gridSize.width;
			v.pendingIndex = -1;
		} else {
			v.pendingIndex = index;
		}
		
		int offset = v.scrollToCell(v.scrollY, pt);
		if ((v.parent != null) && (v.parent instanceof ScrollList)) {
			ScrollList sm = (ScrollList) v.parent;
			sm.setOffset(offset);
		}
	}

	public final void repaintScreen() {
		this.screen.repaint();
	}

	public final int handleEvent(int msg, int p1, int p2, int p3, Object src, Object ctx, Object state) {
		switch(msg) {
			case 900000:
				switch(p1) {
					case 7:
						// When needsRepaint is set, the focused item is forwarded as the event
						// source; otherwise the event is sent on as code 10 with the original
						// source.
						if (this.listView.needsRepaint) {
							int index = this.listView.getFocusIndex();
							next.handleEvent(msg, p1, p2, p3, this.listView.dataSource.getItem(index), ctx, state);
						} else {
							next.handleEvent(msg, 10, p2, p3, src, ctx, state);
						}
						break;
					case 999910:
						next.handleEvent(msg, 10, p2, p3, src, ctx, state);
						break;
					default:
						return super.handleEvent(msg, p1, p2, p3, src, ctx, state);
				}
				break;
			case 30002:
				Size size = new Size();
				// A p1 of up to 320 gives cells 72 wide, and anything larger gives 80. The height
				// is 40 plus the font height plus 4, so a 12-pixel font gives 56.
				if (p1 <= 320) {
					size.width = 72;
				} else {
					size.width = 80;
				}
				
				size.height = 40 + FontCache.fontHeight + 4;
				this.listView.itemSize = size;
				this.listView.layoutGrid();
				break;
			case 90006:
				switch(p1) {
					case 9102:
						int index = this.listView.getFocusIndex();
						// Confirming in the grid becomes 900000/7 with the focused item, the same
						// form as the forwarded selection above.
						next.handleEvent(900000, 7, p2, p3, this.listView.dataSource.getItem(index), ctx, state);
						break;
					case 91001:
						GraphicsWrapper g = (GraphicsWrapper)src;
						Rect r = (Rect)ctx;
						
						g.setColor(0);
						// The border is one pixel inside the rectangle, hence width and height
						// minus one.
						g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
						break;
					case 91000:
						LayoutItem item = (LayoutItem) src;
						Config config = (Config) RuntimeUtils.getAttribute("service.info");
						// Without the "service.info" config, the item's content is left unchanged.
						if (config != null) {
							if (item.weight == 1) {
								AppService service = (AppService) RuntimeUtils.getAttribute("app.serv");
								// The session config value is used as an index into the presence
								// status names.
								item.content = MessageFormat.format("{0} ({1})", config.getString(104, ""), UiStrings.presenceStatuses[service.session.getConfig()]);
							} else if (item.weight == 3) {
								AccountPointHandler als = (AccountPointHandler) RuntimeUtils.getAttribute("handler.account_point");
								item.content = MessageFormat.format("Points: {0}", String.valueOf(als.pointBalance));
							} else {
								PushService service2 = (PushService) RuntimeUtils.getAttribute("service.push");
								SlotCounters stats = service2.stats;
								int sum = 0;
								// The unread count is the sum of all slot totals, so an empty
								// array gives "0 unread".
								for (int i = 0; i < stats.slotTotals.length; i++) {
									sum += stats.slotTotals[i];
								}
								
								item.content = MessageFormat.format("{0} unread", String.valueOf(sum));
							}
						}
						break;
				}
				break;
			case 900002:
				// Relayout and repaint are not done here; they are queued as a RefreshTask through
				// callSerially.
				GameMidlet.getInstance().callSerially(new RefreshTask(this));
				break;
			case 900001:
				switch(p1) {
					case 437461234:
						GameMidlet.getInstance().callSerially(new RefreshTask(this));
		    }
		}
		
		return 0;
	}

	public final Component getView() {
		return this.screen;
	}

	/**
	 * Static accessor that lets RefreshTask reach the private header panel.
	 */
	static ItemLayoutPanel getRoot(HomeScreen param) {
		return param.rootContainer;
	}
}
