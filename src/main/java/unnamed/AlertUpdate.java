/*
 * Carries one alert update (id, text, type) that round-trips through Config keys 1 to 3. Each new
 * instance takes the next value of a static serial counter, and equality compares serials only.
 * copyFrom also copies the serial and marks the source consumed, so afterwards the two objects are
 * equal.
 */
package unnamed;

public final class AlertUpdate implements Identifier {
	public int serial;
	public boolean consumed;
	public int alertId;
	public String text;
	public int type;

	private static int nextSerial;

	{
		text = "";
	}

	{
		this.serial = nextSerial++;
	}

	public final void copyFrom(AlertUpdate alertUpdate) {
		this.alertId = alertUpdate.alertId;
		this.type = alertUpdate.type;
		this.text = alertUpdate.text;
		this.serial = alertUpdate.serial;
		alertUpdate.consumed = true;
	}

	public final boolean equals(Object object) {
		AlertUpdate alertUpdate = (AlertUpdate) object;
		if (alertUpdate.serial == this.serial) {
			return true;
		}
		return false;
	}

	public final void readFrom(Config config) {
		this.alertId = config.getInt(1, this.alertId);
		this.text = config.getString(2, this.text);
		this.type = config.getInt(3, this.type);
	}

	public final void writeTo(Config config) {
		config.set(1, this.alertId);
		config.setString(2, this.text);
		config.set(3, this.type);
	}
}
