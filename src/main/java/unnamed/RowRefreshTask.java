/*
 * Periodically refreshes a chosen set of rows in a ListViewLayout. For each row index in rows, it
 * asks the owner's renderer to update that row's item and repaints that row's band. It then asks
 * to run again after interval milliseconds, 1000 / 30, about 33.
 */
package unnamed;

public final class RowRefreshTask implements Task {
	/**
	 * Holds Integer row indices and must be set before nextDelay runs.
	 */
	public ModCountVector rows;

	private ListViewLayout owner;
	private int interval = 1000 / 30;
	
	public RowRefreshTask(ListViewLayout owner) {
		this(owner,1000/30);
	}
	
	private RowRefreshTask(ListViewLayout owner, int intervalSec) {
		this.owner = owner;
	}
	
	public final long nextDelay() {
		for (int c = 0; c < rows.size(); c++) {
			Integer integ = (Integer) rows.elementAt(c);
			this.owner.rowRenderer.handleEvent(90006, 1001, integ.intValue(), 0, this.owner.adapter.getItem(integ.intValue()), null, null);
			int y = integ.intValue() * (this.owner.viewState.itemSize + 1) - this.owner.viewState.pageOffset;
			this.owner.repaint(0, y, this.owner.bounds.width, this.owner.viewState.itemSize + 1);
		}
		return interval;
	}
}
