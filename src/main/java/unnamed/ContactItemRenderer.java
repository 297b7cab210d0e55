/*
 * Paints one contact row: the selection background, the contact's text, a tag icon picked by
 * status code, and status icons at the right edge. When the row drawn (x) matches y, up to two
 * extra lines show the email and a labelled display name. Both icon strips load when the renderer
 * is built and are freed in release.
 */
package unnamed;

public final class ContactItemRenderer extends SelectionRenderer {
    private CachedImage tagIcon  = ImageCache.load("/pim.tag.png");
    private CachedImage contactIcon = ImageCache.load("/pimc.png");

    public final int handleEvent(int cm, int translatedKey, int x, int y,
        Object gfx, Object region, Object data) {
        switch (cm) {
        // Only event 90006 with key 9100 draws. Other keys of 90006 go to the superclass, and any
        // other event returns 0.
        case 90006: {
            switch (translatedKey) {
            case 9100: {
                final GraphicsWrapper painter;
                final Rect size;
                final int srcKey;
                final EmailAccount account;

                painter = (GraphicsWrapper)gfx;
                size = (Rect)region;
                srcKey = x;
                drawSelection(painter, size, x, y);
                painter.setColor(0);
                account = (EmailAccount)data;
                painter.drawStringEllipsis(account.getText(), 24, 2, size.width - 70);
                // Subtraction binds tighter than the shift, so the source x is (statusCode - 1) <<
                // 4. Status 1 uses the column at 0, and status 3 uses the 16-pixel column at 32.
                painter.drawRegionAt(tagIcon.image, account.statusCode - 1 << 4, 0, 16, 16, 3, 3 + FontCache.plainFont.getBaselinePosition() - 15);

                // Detail lines start one font height below the title. rowY moves down only when a
                // line is drawn, so with no email the display name takes the first detail line.
                int rowY = 2 + FontCache.fontHeight;
                if (srcKey == y) {
                    if (!"".equals(account.email)) {
                        painter.drawStringEllipsis(MessageFormat.format("Email: {0}", account.email), 24, rowY, size.width - 30);
                        rowY = rowY + FontCache.fontHeight;
                    }

                    if (RuntimeUtils.isNotEmpty(account.displayName)) {
                        // Label slot from displayNameId: 10006 gives 1, 10007 and 10008 give 2,
                        // 10009 gives 3, and any other id keeps 0.
                        int idx = 0;
                        switch (account.displayNameId) {
                        case 10006:
                            idx = 1;
                            break;
                        case 10007:
                        case 10008:
                            idx = 2;
                            break;
                        case 10009:
                            idx = 3;
                            break;
                        }
                        painter.drawStringEllipsis(MessageFormat.format(UiStrings.contactLabels[idx], account.displayName), 24, rowY, size.width - 30);
                    }
                }

                // The icon sheet is a 16-pixel grid: column 0 for email, 16 for name, 32 for a
                // nonzero mode. Row 16 is painted only on the matching row, and row 0 is then
                // drawn over it.
                if (account.hasEmail) {
                    if (srcKey == y) {
                        painter.drawRegionAt(contactIcon.image, 0, 16, 16, 16, size.width - 24, 3 + FontCache.plainFont.getBaselinePosition() - 15);
                    }
                    painter.drawRegionAt(contactIcon.image, 0, 0, 16, 16, size.width - 24, 3 + FontCache.plainFont.getBaselinePosition() - 15);
                }

                if (account.hasName) {
                    if (srcKey == y) {
                        painter.drawRegionAt(contactIcon.image, 16, 16, 16, 16, size.width - 24 - 20, 3 + FontCache.plainFont.getBaselinePosition() - 15);
                    }
                    painter.drawRegionAt(contactIcon.image,  16, 0, 16, 16, size.width - 24 - 20, 3 + FontCache.plainFont.getBaselinePosition() - 15);
                }

                // This icon uses the same x as the email icon, so when both apply it is painted on
                // top.
                if (account.mode != 0) {
                    if (srcKey == y) {
                        painter.drawRegionAt(contactIcon.image,  32, 16, 16, 16, size.width - 24, 3 + FontCache.plainFont.getBaselinePosition() - 15);
                    }
                    painter.drawRegionAt(contactIcon.image,  32, 0, 16, 16, size.width - 24, 3 + FontCache.plainFont.getBaselinePosition() - 15);
                }

                break;
            }
            default: {
                return super.handleEvent(cm, translatedKey, x, y, gfx, region, data);
            }
            }

            break;
        }
        }

        return 0;
    }

    /**
     * Frees the superclass resources first, then each icon strip that was loaded.
     */
    public final void release() {
        super.release();
        if (tagIcon != null) {
            tagIcon.release();
        }
        if (contactIcon != null) {
            contactIcon.release();
        }
    }
}
