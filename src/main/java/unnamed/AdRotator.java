/*
 * Rotates the ads shown in banner. A list of ad locators arrives as 900001/100, and each locator's
 * image is requested through the "ads.locator" requester, decoded, and handed to the banner
 * through a posted 102 event. Event 90007 moves to the next ad, wrapping to 0, requests its image
 * and schedules a timer on the worker queue interval seconds ahead. adData must be set before
 * 90007 or currentUrl run.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class AdRotator implements EventHandler {

    /**
     * Id of the pending timer, cancelled when a new ad list arrives.
     */
    private int adTimerId;
    private AdLocatorList adData;

    /** The banner that shows the current ad; its owner's screen holds it. */
    final AdBannerItem banner = new AdBannerItem();

    public AdRotator() {

    }

    public final String currentUrl() {
        // URL of the ad at the current index.
        return (this.adData.locators[this.adData.index].url);
    }

    public final int handleEvent(int event, int id, int param, int extra,
            Object data, Object text, Object value) {
        switch (event) {
            case 90007:
                ++this.adData.index;
                if (this.adData.index >= this.adData.count) {
                    this.adData.index = 0;
                }

                AdImageRequester locator = (AdImageRequester) RuntimeUtils
                        .getAttribute("ads.locator");
                locator.requestImage(this.adData.locators[this.adData.index].lastUpdated,
                        this, 101);
                Worker worker = (Worker) RuntimeUtils
                        .getAttribute("context.worker");
                TimeKeeper timeKeeper = (TimeKeeper) RuntimeUtils
                        .getAttribute("time-keeper");
                // interval is in seconds; 30, for example, schedules the next timer 30000 ms
                // ahead.
                this.adTimerId = timeKeeper.schedule(System.currentTimeMillis() + this.adData.interval * 1000, this,
                        103, worker.queue, null);
                break;
            case 900001:
                switch (id) {
                    case 100:
                        this.adData = ((AdLocatorList) data);
                        locator = (AdImageRequester) RuntimeUtils.getAttribute("ads.locator");
                        locator.requestImage(this.adData.locators[this.adData.index].lastUpdated, this, 101);
                        timeKeeper = (TimeKeeper) RuntimeUtils.getAttribute("time-keeper");
                        // The old timer is cancelled first, and a list with only one ad gets no
                        // new timer.
                        timeKeeper.cancel(this.adTimerId);
                        if (this.adData.count > 1) {
                            worker = (Worker) RuntimeUtils.getAttribute("context.worker");
                            this.adTimerId = timeKeeper.schedule(System.currentTimeMillis() + this.adData.interval * 1000,
                                    this, 103, worker.queue, null);
                        }

                        return 0;
                    case 101:
                        ByteBuffer buffer = ((ByteBuffer) data);
                        // Empty image data is ignored, so the current logo stays.
                        if (buffer.count <= 0) {
                            return 0;
                        }
                        Image image = Image.createImage(buffer.buffer, 0, buffer.count);
                        // The decoded image is posted as 102 rather than set here, so the banner
                        // changes in the handler of the posted event.
                        GameMidlet.getInstance().postEvent(this,
                                900001, 102, 0, 0, image, null, null);
                        return 0;
                    case 102:
                        banner.logo = ((Image) data);
                        banner.repaint();
                        return 0;
                }

                break;
        }

        return 0;
    }
}
