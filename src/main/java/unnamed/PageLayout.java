/*
 * Lays out a vertical list in which the entry at currentPage is headerSize high and each other
 * entry is itemSize high, with one pixel between entries. updateLayout clamps scrollOffset, then
 * finds the first visible entry and how far its top sits above the view. scrollToPage picks a new
 * current entry and returns a scroll offset that brings it into view.
 */
package unnamed;

public final class PageLayout {
	public int currentPage;
	public int count;
	public int totalSize;
	public int viewSize;
	public int firstPage;
	public int scrollOffset;
	public int pageOffset;
	public int itemSize;
	public int headerSize;

	public void updateLayout() {
		if (scrollOffset < 0) {
			scrollOffset = 0;
		}

		int stride = itemSize + 1;
		// For example, with count 5, itemSize 20, headerSize 40 and currentPage 2, the stride is
		// 21, lastSize is 41 and totalSize is 4*21+41 = 125.
		int lastSize = (currentPage == -1 ? itemSize : headerSize) + 1;

		totalSize = (count - 1) * stride + lastSize;
		if (currentPage == -1) {
			totalSize += stride - lastSize;
		}

		if (totalSize <= viewSize) {
			firstPage = 0;
			scrollOffset = 0;
		}

		int pageStart;

		if (totalSize - scrollOffset < viewSize) {
			if (totalSize < viewSize) {
				scrollOffset = 0;
			}
			else {
				scrollOffset = totalSize - viewSize - 1;
			}
		}

		if (scrollOffset == 0) {
			firstPage = 0;
			pageOffset = 0;
			return;
		}

		// Handles three cases: the view starts before the current entry, inside it, or after it.
		// In the same example, scrollOffset 50 falls inside entry 2 (42 to 83), so pageOffset is
		// -8.
		if ((pageStart = (currentPage * stride)) >= scrollOffset) {
			firstPage = scrollOffset / stride;
			pageOffset = firstPage * stride - scrollOffset;
		}
		else if (scrollOffset < pageStart + lastSize) {
			firstPage = currentPage;
			pageOffset = pageStart - scrollOffset;
		}
		else {
			firstPage = currentPage + 1 + (scrollOffset - (pageStart + lastSize)) / stride;
			pageOffset = ((firstPage - 1) * stride + lastSize) - scrollOffset;
		}
	}

	/**
	 * The page is clamped to 0 through count-1, and scrollOffset itself is left unchanged. For
	 * example, page 10, pad 20, stride 21, offset 0 and viewSize 100 give 210+21 >= 100, so the
	 * method returns 131.
	 */
	public int scrollToPage(int page, int pad) {
		int lead = pad + 1;
		int stride = itemSize + 1;

		if (page < 0) {
			page = 0;
		}
		else if (page >= count) {
			page = count - 1;
		}

		int prevPage = currentPage;
		currentPage = page;

		int offset = scrollOffset;
		int pageStart = currentPage * stride;

		if (currentPage == 0) {
			offset = 0;
		}
		else if (currentPage == -1 || offset <= pageStart) {
			// cursor is already visible
			if (pageStart + lead - offset < viewSize) {
			}
			else {
				offset = pageStart + lead - viewSize;
			}
		}
		else {
			offset = currentPage * stride;
		}

		return offset;
	}
}
