/*
 * Lays out and paints a vertical list of rows that an ItemSource supplies and a RecordSource
 * renderer draws. The current row is headerSize tall and every other row is itemSize tall, each
 * followed by a one-pixel gap. Count, row sizes, current row and scroll offset live in a shared
 * PageLayout. Most paths change currentPage or scrollOffset, call updateLayout on it, then repaint
 * all or part of the component. Key and pointer input arrive through handleEvent and go to indexAt
 * and dragOffset, which move the current row through scrollToPage and notify the listener.
 */
package unnamed;

public final class ListViewLayout extends Component implements ScrollModel {
	/**
	 * Item last made current; reload uses it to find that item's new index after rows are added.
	 */
	private Object selectedItem;

	public PageLayout viewState;
	/**
	 * -1 means no fixed row count; any other value makes getPreferredSize ask for that many rows
	 * of itemSize plus gap.
	 */
	private int customRowHeight = -1;
	
	public ItemSource adapter;
	protected RecordSource rowRenderer;
	
	/**
	 * setAdapter runs before viewState exists, so registering with the adapter cannot touch the
	 * layout; the row count is then taken from the adapter's reply, or 0 without an adapter.
	 */
	public ListViewLayout(ItemSource recordSource, RecordSource recordRenderer, int itemSizeX, int headerSizeY) {
		super();

		setAdapter(recordSource);
		this.rowRenderer = recordRenderer;
		
		viewState = new PageLayout();
		viewState.count = (recordSource != null) ? recordSource.handleEvent(90006, 100, 0, 0, null, null, null) : 0;
		viewState.itemSize = itemSizeX;
		viewState.headerSize = headerSizeY;
	}

	/**
	 * Registers this list with the adapter by passing itself as o1; a null adapter is stored
	 * without any call.
	 */
	public final void setAdapter(ItemSource recordSource)
	{
		this.adapter = recordSource;
		if(adapter != null)
		adapter.handleEvent(90006, 102, 0, 0, this, null, null);
	}
	
	/**
	 * Example: customRowHeight 4 and itemSize 20 give a preferred height of 4 * 21 = 84.
	 */
	public final Size getPreferredSize(Size sizeHint) {
		if (preferredSize != null)
			return preferredSize;
		else
			return new Size(bounds.width, (customRowHeight == -1) ? bounds.height : customRowHeight * (viewState.itemSize + 1));
	}

	/**
	 * Rows sit itemSize + 1 apart from pageOffset, counted from firstPage; pageOffset 0, firstPage
	 * 3, pos 5 and itemSize 20 give y = 42. With equal row heights only that row's band is
	 * repainted, otherwise everything from y to the bottom, since a taller current row shifts the
	 * rows below it. Any exception just skips the repaint.
	 */
	public final void repaintRow(int pos) {
		try {
			
			int y = viewState.pageOffset + (pos - viewState.firstPage) * (viewState.itemSize + 1);
			new Rect(0, y,bounds.width, (viewState.headerSize == viewState.itemSize) ? (viewState.headerSize + 1) : (bounds.height - y));
			this.repaint(0, y, bounds.width, (viewState.headerSize == viewState.itemSize) ? (viewState.headerSize + 1) : (bounds.height - y));
		} catch (Exception exc) {
			return;
		}
	}

	/**
	 * Order matters: the count is refreshed first, then currentPage is reset to 0 when an empty
	 * list gains rows, clamped below count, and, if rows were added, moved to wherever the adapter
	 * now reports the remembered selectedItem.
	 */
	public final void reload() {
		int oldCount = viewState.count;
		viewState.count = (adapter == null) ? 0 : adapter.handleEvent(90006, 100, 0, 0, null, null, null);

		if (oldCount == 0 && viewState.count != 0)
			viewState.currentPage = 0;

		// On an empty list this leaves currentPage at -1.
		if (viewState.currentPage >= viewState.count)
			viewState.currentPage = viewState.count - 1;

		if (oldCount < viewState.count && selectedItem != null) {
			int newIndex = adapter.handleEvent(90006, 101, 0, 0, selectedItem, null, null);
			if (newIndex != -1)
				viewState.currentPage = newIndex;
		}

		// Second clamp covers an index from the adapter that lies past the end; Math.max keeps the
		// decremented value from going negative.
		if (viewState.currentPage >= viewState.count) {
			viewState.currentPage--;
			viewState.currentPage = Math.max(0, viewState.currentPage);
			if (viewState.currentPage < 0)
				viewState.currentPage = 0;
		}
		// Only with rows present are the selection and listener refreshed; an empty list keeps the
		// previous selectedItem.
		if(viewState.count > 0) {
			selectedItem = adapter.getItem(viewState.currentPage);
			if(listener != null) listener.handleEvent(90006, 9103, viewState.currentPage, 0, adapter.getItem(viewState.currentPage), null, null);
		}
		viewState.updateLayout();
		repaint();
	}

	/**
	 * Dispatches on fn: 90006 reloads or swaps the renderer, 30003 paints, 600012 forwards a drag,
	 * 60001 to 60003 forward key steps, and anything else goes to Component.
	 */
	public final int handleEvent(int fn, int fnParam, int i1, int i2, Object o1, Object o2, Object o3) {
		switch (fn) {
		case 90006:
			{
				if(fnParam == 1) reload();
				else if(fnParam == 9101) rowRenderer = (RecordSource)o1;
			}
			return 0;
		case 30003:
			{
				GraphicsWrapper context = (GraphicsWrapper) o1;
				Rect clipBounds = new Rect();
				
				// Painting clears the whole area to white, then clips to the bounds so rows cannot
				// draw outside them.
				int currentY = viewState.pageOffset;
				context.setColor(0xffffff);
				context.fillRect(0, 0, bounds.width, bounds.height);
				context.setColor(0xff0000);
				context.clipRect(0, 0, bounds.width, bounds.height);
				context.getClipArea(clipBounds);

				RecordSource renderer = this.rowRenderer;
				// The renderer is given the ordinary and current row heights before any row is
				// drawn.
				renderer.handleEvent(90006, 1000,
						viewState.itemSize, viewState.headerSize, context, null, null);

				// If the adapter's count differs from the stored one, reload runs mid-paint so the
				// loop below uses the fresh count and currentPage.
				int currentCount = (adapter == null) ? 0 : adapter.handleEvent(90006, 100, 0, 0, null, null, null);
				if (currentCount != viewState.count)
					reload();

				if (currentCount == 0) {
					renderer.handleEvent(90006, 9105, 0, 0, context, new Rect(0, 0, bounds.width - 1, bounds.height), null);
				} else {
				// draw rows
				Rect innerBounds = new Rect(0, 0, bounds.width - 1, 0);
				// Starts at firstPage and stops at the end of the list or once a row would start
				// below the bounds; currentY advances by the height just drawn plus the one-pixel
				// gap.
				for (int i = viewState.firstPage; i >= 0 && i < viewState.count && currentY <= bounds.height; i++, currentY += innerBounds.height + 1) {
					innerBounds.height = (i == viewState.currentPage) ? viewState.headerSize : viewState.itemSize;
					// Rows outside the clip area are skipped without fetching their item.
					boolean paintClip = context.rectIntersectsClip(0, currentY, innerBounds.width, innerBounds.height);
					if (paintClip) {
						Object item = (adapter == null) ? null : adapter.getItem(i);
						// The origin is shifted to the row so the renderer draws at y 0, and
						// restored right after.
						context.translate(0, currentY);
						renderer.handleEvent(90006, 9100, i, (needsRepaint ? viewState.currentPage : -1), context, innerBounds, item);
						context.translate(0, -currentY);
						}
					}
				}
				return 0;
			}
			
		case 600012:
			dragOffset(600010, (Point) o1, (Point) o2, viewState.scrollOffset);
			return 0;
		case 60001:
		case 60002:
		case 60003:
			indexAt(viewState.scrollOffset, fn, i2);
			return 0;
		default:
			return super.handleEvent(fn, fnParam, i1, i2, o1, o2, o3);
		}
	}

	/**
	 * Layout is recomputed first so totalSize reflects the current count and sizes.
	 */
	public final int getTotalHeight() {
		viewState.updateLayout();

		return viewState.totalSize;
	}

	/**
	 * Stores the new size, then scrolls so the current row stays in view and returns the offset
	 * scrollToPage chose.
	 */
	public final int computeOffset(int width, int height) {
		bounds.width = width;
		bounds.height = height;
		viewState.viewSize = bounds.height;
		int result = viewState.scrollToPage(viewState.currentPage, viewState.headerSize);
		viewState.updateLayout();
		return result;
	}

	/**
	 * totalSize counts count - 1 ordinary slots plus one current slot; count 10, itemSize 20,
	 * headerSize 40 give 9 * 21 + 41 = 230, and with no current row (-1) the taller slot becomes a
	 * normal one, 230 + 21 - 41 = 210. The offset is then forced to 0 when everything fits, or
	 * pulled back so the view does not run past the end.
	 */
	public final int clampOffset(int offset) {
				
		// clamp the final position
		int scrollZoneSize = viewState.headerSize + 1;
		int scrollZoneDelta = viewState.itemSize + 1;
		viewState.totalSize = (viewState.count - 1) * scrollZoneDelta + scrollZoneSize;
		if (viewState.currentPage == -1)
			viewState.totalSize += scrollZoneDelta - scrollZoneSize;
		
		int finalSize = offset;
		if (finalSize < 0)
			finalSize = 0;

		if (viewState.totalSize < viewState.viewSize) {
			finalSize = 0;
		} else if (finalSize + viewState.viewSize > viewState.totalSize)
			finalSize = viewState.totalSize - viewState.viewSize - 1;
		
		viewState.scrollOffset = finalSize;
		viewState.updateLayout();
		
		return viewState.scrollOffset;
	}

	/**
	 * Maps the pointer y, measured from the top of the view, to a row. The content position
	 * scrollOffset + y is compared with the current row's slot, which starts at currentPage *
	 * (itemSize + 1) and is headerSize + 1 tall. Example: itemSize 20, headerSize 40, currentPage
	 * 2, scrollOffset 0, y 100; the slot spans 42 to 83, so newPage = (100 - 41) / 21 + 1 = 3.
	 */
	public final int dragOffset(int fn, Point point0, Point dragSnapshots, int i2) {
		int oldPage = viewState.currentPage;
		int oldOffset = viewState.scrollOffset;

		int dragPos = point0.y;
		int finalPos = viewState.scrollOffset;

		int scrollZoneSize = viewState.headerSize + 1;
		int scrollZoneDelta = viewState.itemSize + 1;
		
		int currentPageZoneStart = Math.max(viewState.currentPage,0) * scrollZoneDelta;			
		
		int newPage = viewState.currentPage;
		finalPos = viewState.scrollOffset + dragPos;
		// scroll to the previous page
		if (finalPos < currentPageZoneStart) 
			newPage = (viewState.scrollOffset + dragPos) / scrollZoneDelta;
		// scroll to the next page
		else if (finalPos > currentPageZoneStart + scrollZoneSize) 
			newPage = (viewState.scrollOffset - scrollZoneSize + dragPos) / scrollZoneDelta + 1;
		
		// scrollToPage applies the row and adjusts the offset; its result is what this method
		// returns.
		newPage = viewState.scrollToPage(newPage, viewState.headerSize);

		// With a listener set, an adapter must be present because the current item is passed
		// along.
		if (oldPage != viewState.currentPage) {
			if(listener != null) listener.handleEvent(90006, 9103, viewState.currentPage, 0, adapter.getItem(viewState.currentPage), null, null);
		}

		// recompute scroll page
		viewState.updateLayout();

		// check page change and pointer position in bounds
		if (oldOffset != viewState.scrollOffset)
			this.repaint();
		else {
			// With the scroll offset unchanged, only rows between the old and new current row need
			// repainting.
			if (oldPage != viewState.currentPage) {
				// Equal heights keep every row in place, so only the old and new rows are
				// repainted; indices are made relative to firstPage to turn them into y positions.
				if(viewState.headerSize == viewState.itemSize) {
					int min = oldPage;
					int max = viewState.currentPage;
					if (oldPage > viewState.currentPage) {
						min = viewState.currentPage;
						max = oldPage;
					}
					
					min = Math.max(viewState.firstPage,min);
					max = Math.max(viewState.firstPage,max);

					min -= viewState.firstPage;
					max -= viewState.firstPage;
					
					// Repaint the rows if we've just changed only the page pointer
					int beginOffset = viewState.pageOffset + min * (viewState.itemSize + 1);
					int endOffset = viewState.pageOffset + max * (viewState.itemSize + 1);
					
					repaint(0, Math.max(beginOffset,0), bounds.width, viewState.headerSize + viewState.pageOffset );
					if(endOffset < bounds.height)
					repaint(0, endOffset, bounds.width, Math.min(endOffset + viewState.headerSize, bounds.height) - endOffset + 1);										
				} else {
					// Different heights: moving the taller row shifts everything below the upper
					// of the two rows, so the repaint runs from there to the bottom.
					int start = (oldPage < viewState.firstPage) ? viewState.firstPage : oldPage;
					start = Math.min(start, viewState.currentPage);
					start -= viewState.firstPage;
					// Repaint the rows if we've just changed only the page pointer
					int y = viewState.pageOffset + start * (viewState.itemSize + 1);
					this.repaint(0, y, bounds.width, bounds.height - y);
				}
			}
		}

		return newPage;
	}

	/**
	 * Sets currentPage directly without range checks, notifies the listener and remembers the
	 * item; scrolling and repaint are skipped until the component has been added.
	 */
	public final void setSelectedIndex(int index) {
		int oldPage = viewState.currentPage;
		viewState.currentPage = index;
		
		if(listener != null) listener.handleEvent(90006, 9103, viewState.currentPage, 0, adapter.getItem(viewState.currentPage), null, null);
		selectedItem = adapter.getItem(viewState.currentPage);
		
		if(!added) return;
		
				int oldOffset = viewState.scrollOffset;
				int newOffset = viewState.scrollOffset = viewState.scrollToPage(viewState.currentPage,
						viewState.headerSize);
				viewState.updateLayout();

				// The parent is handed the new offset through its handleEvent.
				if (parent != null)
					parent.handleEvent(3001232, newOffset, 0, 0, null,
							null, null);

				// Same repaint choice as in dragOffset: a full repaint when scrolled, otherwise
				// only the affected rows.
				if (oldOffset != newOffset)
					this.repaint();
				else {
					if(viewState.headerSize == viewState.itemSize) { // both offsets are the same so repaint in a same way
						int min = oldPage;
						int max = viewState.currentPage;
						if (oldPage > viewState.currentPage) {
							min = viewState.currentPage;
							max = oldPage;
						}
						
						min = Math.max(viewState.firstPage,min);
						max = Math.max(viewState.firstPage,max);

						min -= viewState.firstPage;
						max -= viewState.firstPage;
						
						// Repaint the rows if we've just changed only the page pointer
						int beginOffset = viewState.pageOffset + min * (viewState.itemSize + 1);
						int endOffset = viewState.pageOffset + max * (viewState.itemSize + 1);
						
						repaint(0, Math.max(beginOffset,0), bounds.width, viewState.headerSize + viewState.pageOffset );
						if(endOffset < bounds.height)
						repaint(0, endOffset, bounds.width, Math.min(endOffset + viewState.headerSize, bounds.height) - endOffset + 1);										
					} else {
						int start = (oldPage < viewState.firstPage) ? viewState.firstPage : oldPage;
						start = Math.min(start, viewState.currentPage);
						start -= viewState.firstPage;
						// Repaint the rows if we've just changed only the page pointer
						int y = viewState.pageOffset + start * (viewState.itemSize + 1);
						this.repaint(0, y, bounds.width, bounds.height - y);
							}
		}
	}

	/**
	 * fnParam picks the action and any other value returns scrollOffset unchanged; at the first or
	 * last row a step hands focus to the parent instead of moving.
	 */
	public final int indexAt(int i1, int fn, int fnParam) {
		int oldPage = viewState.currentPage;
		int oldOffset = viewState.scrollOffset;
		int oldHeaderSize = viewState.headerSize;
		int newPage = i1;

		// 1 steps to the previous row, 6 to the next, 8 on event 60002 confirms the selection
		if (fnParam == 1) {
			if (viewState.currentPage - 1 < 0) {
				if (parent != null)
					parent.moveFocusBack();
			}
			else
			{
				int pos = Math.max(viewState.currentPage - 1,0);
				// The listener hears about the target row before scrollToPage moves there.
				if(listener != null) listener.handleEvent(90006, 9104, pos, 0, adapter.getItem(pos), null, null);
				newPage = viewState.scrollToPage(viewState.currentPage - 1,
					viewState.headerSize);
			}
				
		} else if (fnParam == 6) {
			if (viewState.currentPage + 1 >= viewState.count) {
				if (parent != null)
					parent.moveFocusForward();
			}
			else
			{
				int pos = Math.min(viewState.currentPage + 1,viewState.count - 1);
				if(listener != null) listener.handleEvent(90006, 9104, pos, 0, adapter.getItem(pos), null, null);
				newPage = viewState.scrollToPage(viewState.currentPage + 1,
						viewState.headerSize);
			}
		} else if (fnParam == 8 && fn == 60002)
		{
			if(listener != null) listener.handleEvent(90006, 9102, viewState.currentPage, 0, null, null, null);
		}
		else 
			return viewState.scrollOffset;

		if (oldPage != viewState.currentPage) {
			if(listener != null) listener.handleEvent(90006, 9103, viewState.currentPage, 0, adapter.getItem(viewState.currentPage), null, null);
		}


		// recompute scroll page
		viewState.updateLayout();
		// check page change and pointer position in bounds
		if (oldOffset != newPage || oldHeaderSize != viewState.headerSize)
			this.repaint();
		else
		{
			// newPage is scrollToPage's result, or the incoming i1 when no step happened; if it or
			// headerSize changed, everything was repainted above. Otherwise the repaint starts at
			// the upper of the two rows and covers two slots when heights are equal, or runs to
			// the bottom.
			int start = (oldPage < viewState.firstPage) ? viewState.currentPage : oldPage;
			start = Math.min(start, viewState.currentPage);
			start -= viewState.firstPage;
				// Repaint the rows if we've just changed only the page pointer
			if (oldPage != viewState.currentPage) {
				int y = viewState.pageOffset + start * (viewState.itemSize + 1);
				this.repaint(0, y, bounds.width, (viewState.headerSize == viewState.itemSize) ? (2 * (viewState.headerSize + 1)) : (bounds.height - y));
			}
		}
		return newPage;
	}
	
	/**
	 * Only sets parent, which indexAt and setSelectedIndex use for focus moves and offset reports.
	 */
	public final void attach( Component par ) {
		this.parent = par;
	}
	
	/**
	 * Repaints the current row's area, then passes both pointer points to the listener as o1 and
	 * o2.
	 */
	public final void notifyRelease(Point point0,Point dragSnapshots) {
		int y = viewState.pageOffset + viewState.currentPage * (viewState.itemSize + 1);
		this.repaint(0, y, bounds.width, (viewState.headerSize == viewState.itemSize) ? (2 * (viewState.headerSize + 1)) : (bounds.height - y));
		if(listener != null) listener.handleEvent(90006, 9102, viewState.currentPage, 0, point0, dragSnapshots, null);
	}

}
