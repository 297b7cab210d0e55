/*
 * Runs one timer tick for a Beacon. When Beacon.isDue reports true, it flushes and saves state,
 * then schedules the next run. An IO or record-store failure skips rescheduling and is ignored.
 */
package unnamed;

import java.io.IOException;
import java.util.TimerTask;

import javax.microedition.rms.RecordStoreException;

final class CacheFlushTask extends TimerTask {
	private final Beacon beacon;

	private CacheFlushTask(Beacon beacon, byte unused) {
		this.beacon = beacon;
	}

	public final void run() {
		try {
			if (Beacon.isDue(this.beacon)) {
				Beacon.flush(this.beacon);
				Beacon.saveState(this.beacon);
			}

			Beacon.scheduleNext(this.beacon);
		} catch (IOException e) {
		} catch (RecordStoreException e) {
		}

	}

	CacheFlushTask(Beacon beacon) {
		this(beacon, (byte) 0);
	}
}
