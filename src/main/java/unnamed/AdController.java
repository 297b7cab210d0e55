/*
 * Runs one background polling thread that fetches ads sized for the current screen and publishes
 * the newest one in currentAd, which AdBannerView reads when painting. initialize() starts the
 * thread on its first call and afterwards only wakes it. stop() clears running, so the loop ends
 * after its current wait. Each pass of the loop posts event 900001 with code 200 and the current
 * loader to adCache.
 */
package unnamed;

/**
 * Polls the ad provider in a background thread and keeps the most recent
 * advertisement.
 */
public final class AdController implements EventHandler {

    private static int adId = 48114;

    /** Used to wake up the polling loop early. */
    private final Object lock = new Object();

    private boolean running;

    /** Fetches ads for the current size class. */
    public Beacon adLoader;

    /** The most recently fetched advertisement, displayed by {@link AdBannerView}. */
    public AdPage currentAd;

    public AdCache adCache = new AdCache();

    /** Number of ads fetched so far. */
    private int loadedCount;

    private int requestCount;

    public final void initialize() {
        if (running) {
            // Already running: wake the polling loop.
            synchronized (lock) {
                lock.notifyAll();
            }
            return;
        }
        running = true;
        RuntimeUtils.startThread("bc", this, 100, null);
    }

    public final void stop() {
        running = false;
    }

    public final int handleEvent(int msgId, int requestType, int unused2, int unused3, Object unused4, Object unused5, Object unused6) {
        switch (msgId) {
            case 1000000: // polling loop
                Size size = MainCanvas.getInstance().contentSize;
                // last seen content size
                Size size2 = new Size(size.width, size.height);
                int desiredType, currentType;
                currentType = desiredType = chooseSlot(size);
                adLoader = new Beacon(adId, currentType, GameMidlet.getInstance());
                // The value -1 makes the first pass fetch at once when the size has not changed.
                long nextPoll = -1;
                while (running) {
                    int newWidth = MainCanvas.getInstance().contentSize.width;
                    int newHeight = MainCanvas.getInstance().contentSize.height;
                    // A size change does not fetch immediately. It sets nextPoll to now and waits
                    // 1 ms, and the fetch happens on the next pass only if the size stayed the
                    // same, so a rotation settles before any request is made.
                    if (newWidth != size2.width || newHeight != size2.height) {
                        nextPoll = System.currentTimeMillis();
                        size2.width = newWidth;
                        size2.height = newHeight;
                    }
                    else {
                        try {
                            if (nextPoll < System.currentTimeMillis()) {
                                requestCount++;
                                desiredType = chooseSlot(size);
                                // A new Beacon is built only when the size class changes, e.g. a
                                // rotation from 176x208 (class 2) to 208x176 (class 1).
                                if (currentType != desiredType) {
                                    adLoader = new Beacon(adId, desiredType, GameMidlet.getInstance());
                                    currentType = desiredType;
                                }
                                AdPage result = adLoader.fetch();
                                loadedCount++;
                                currentAd = result;
                                adLoader.advance();
                                nextPoll = System.currentTimeMillis() + 15000L;
                            }
                        } catch (Exception e) {
                            e.getMessage();
                            // Failed fetches wait the same 15 seconds as successful ones before
                            // retrying.
                            nextPoll = System.currentTimeMillis() + 15000L;
                        }
                    }
                    GameMidlet.getInstance().postEvent(adCache, 900001, 200, 0, 0, adLoader, null, null);
                    // Sleeps until the next poll, for at least 1 ms; initialize() can cut the wait
                    // short through lock.
                    RuntimeUtils.waitFor(lock, Math.max(nextPoll - System.currentTimeMillis(), 1L));
                }
                break;
            default:
                break;
        }
        return 0;
    }

    /** Maps the content size to a provider-specific size class (1-4). */
    private static int chooseSlot(Size size) {
        // Portrait uses narrower thresholds than landscape: 240x320 is class 3, but 240x200 is
        // class 2.
        int result;
        if (size.width < size.height) {
            if (size.width <= 168) {
                result = 1;
            }
            else if (size.width <= 216) {
                result = 2;
            }
            else if (size.width <= 300) {
                result = 3;
            }
            else result = 4;
        }
        else if (size.width <= 216) {
            result = 1;
        }
        else if (size.width <= 300) {
            result = 2;
        }
        else if (size.width <= 480) {
            result = 3;
        }
        else result = 4;
        return result;
    }
}
