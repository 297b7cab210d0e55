/*
 * A timer task that, each time it runs, builds a ping URL from the Beacon's base URL, partner id
 * and client id, adds fixed v=2 and mads=1 parameters, and sends it through a Beacon connection.
 */
package unnamed;

import java.util.TimerTask;

final class PartnerPingTask extends TimerTask {

    private final Beacon connector;

    private PartnerPingTask(Beacon client, byte ignore) {
        connector = client;
    }

    public final void run() {
        try {
            Beacon.sendRequest(connector, Beacon.createConnection(
                    connector,
                    Beacon.getBaseUrl(connector)
                            + "partnerid="
                            + Beacon.getPartnerId(connector) + "&clientid="
                            + Beacon.getClientId(connector) + "&v="
                            + "2" + "&mads=1"));
        } catch (Exception e) {
            // Any failure is swallowed, so an exception never escapes run into the Timer thread.
            return;
        }
    }

    PartnerPingTask(Beacon client) {
        this(client, (byte) 0);
    }
}
