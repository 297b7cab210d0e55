package unnamed;

import java.io.IOException;

import javax.microedition.rms.RecordStoreException;

/**
 * Stand-in for the ad SDK's client, which can't be had: it makes no network calls and keeps the ad
 * it holds.
 */
public final class Beacon {
    private final GameMidlet midlet;
    private final String partnerId;
    public String clientId = "";
    public String baseUrl = "";
    public String url;
    public String phoneNumber;
    public final AdPage page = new AdPage();

    public Beacon(int adId, int sizeClass, GameMidlet midlet) {
        this.midlet = midlet;
        this.partnerId = String.valueOf(adId);
    }

    public final AdPage fetch() {
        return page;
    }

    public final void advance() {
    }

    public final void activate() {
        if (url != null) {
            new LinkCommandListener(this).commandAction(null, null);
        } else if (phoneNumber != null) {
            new PhoneCallListener(this).commandAction(null, null);
        }
    }

    public final void click() {
        activate();
    }

    static GameMidlet getMidlet(Beacon b) {
        return b.midlet;
    }

    static String getUrl(Beacon b) {
        return b.url;
    }

    static String getPhoneNumber(Beacon b) {
        return b.phoneNumber;
    }

    static String getBaseUrl(Beacon b) {
        return b.baseUrl;
    }

    static String getPartnerId(Beacon b) {
        return b.partnerId;
    }

    static String getClientId(Beacon b) {
        return b.clientId;
    }

    static String createConnection(Beacon b, String url) {
        return url;
    }

    static void sendRequest(Beacon b, String request) {
    }

    static boolean isDue(Beacon b) {
        return false;
    }

    static void flush(Beacon b) throws IOException {
    }

    static void saveState(Beacon b) throws RecordStoreException {
    }

    static void scheduleNext(Beacon b) {
    }
}
