/*
 * Banner view that sizes itself from the canvas content size and paints the controller's current
 * ad centred over a tiled background. Construction and event 30002 both call initialize() on the
 * shared "bc.ads" controller, which starts its polling or wakes it. Painting reads the
 * controller's currentAd each time, and event 900001 with code 200 swaps in a new banner source
 * and repaints.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Banner component that shows the current advertisement of {@link AdController}.
 */
public final class AdBannerView extends AdBanner {
    /** Banner heights per size class. */
    private static int[] heightSteps = {
        0, 20, 28, 36, 50
    };

    public AdBannerView() {
        AdController controller;
        (controller = (AdController) RuntimeUtils.getAttribute("bc.ads")).initialize();
        banner = controller.adLoader;
        setPreferredSize(0, 55);
    }

    public final Size getPreferredSize(Size s) {
        Size size = MainCanvas.getInstance().contentSize;
        // Same thresholds as AdController.chooseSlot. Example: portrait 176x208 gives class 2 and
        // height 28 + 5 = 33, while landscape 320x240 gives class 3 and height 36 + 5 = 41.
        int adSize;
        if (size.width < size.height) {
            if (size.width <= 168) {
                adSize = 1;
            }
            else if (size.width <= 216) {
                adSize = 2;
            }
            else if (size.width <= 300) {
                adSize = 3;
            }
            else adSize = 4;
        }
        else if (size.width <= 216) {
            adSize = 1;
        }
        else if (size.width <= 300) {
            adSize = 2;
        }
        else if (size.width <= 480) {
            adSize = 3;
        }
        else adSize = 4;
        preferredSize.width = 0;
        preferredSize.height = heightSteps[adSize] + 5;
        return preferredSize;
    }

    public final int handleEvent(int msgId, int mediaType, int unused2, int unused3, Object p1, Object p2, Object p3) {
        switch (msgId) {
            case 30002:
                ((AdController) RuntimeUtils.getAttribute("bc.ads")).initialize();
                MainCanvas.getInstance().schedule(this);
                return super.handleEvent(msgId, mediaType, unused2, unused3, p1, p2, p3);
            case 30003: // paint
                GraphicsWrapper context = (GraphicsWrapper) p1;
                // Non-focusable banners paint nothing and return 0.
                if (!focusable) {
                    return 0;
                }
                int count;
                CachedImage select;
                if (needsRepaint) {
                    // The tile count rounds up: width 130 gives 6 full tiles plus one for the
                    // 10-pixel remainder, so 7 tiles cover 140 pixels.
                    count = bounds.width / 20;
                    // tile 'select' across the banner width
                    select = ImageCache.loadScaled("/select.png", 20, bounds.height);
                    if (bounds.width - count * 20 > 0) {
                        count++;
                    }
                    for (int x = 0; x < count; x++) {
                        context.drawRegionAt(select.image, 0, 0, 20, bounds.height, x * 20, 0);
                    }
                    // Releases the scaled image once tiling is done.
                    select.release();
                }
                Image image = null;
                // Any failure while fetching or drawing the ad image is swallowed, so the divider
                // line is still drawn.
                try {
                    Size size = MainCanvas.getInstance().contentSize;
                    AdController ads;
                    if (((ads = (AdController) RuntimeUtils.getAttribute("bc.ads")) != null) &&
                        (ads.currentAd != null) && (
                            (image = (Image) ads.currentAd.getImage()) != null)) {
                        context.drawImage(image, bounds.width / 2, bounds.height / 2, 3);
                    }
                } catch (Exception e) {}
                context.setColor(0);
                // When the banner reaches the bottom of the content area, the black divider goes
                // on its top edge; otherwise it goes on its bottom edge.
                if (getAbsoluteBounds().y + bounds.height >= MainCanvas.getInstance().contentSize.height) {
                    context.drawLine(0, 0, bounds.width, 0);
                }
                else {
                    context.drawLine(0, bounds.height - 1, bounds.width, bounds.height - 1);
                }
                break;
            case 900001:
                switch (mediaType) {
                    case 200:
                        banner = (Beacon) p1;
                        repaint();
                        return 0;
                    default:
                        return 0;
                }
            default:
                return super.handleEvent(msgId, mediaType, unused2, unused3, p1, p2, p3);
        }
        return 0;
    }
}
