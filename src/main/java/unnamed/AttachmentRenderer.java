/*
 * Paints rows of the attachment picker list. For draw requests with uid 9100 it paints the
 * selection background first. It then draws either a section header for Integer rows, or an item
 * row with its name, type icon and, for checkable items, a check box. Uid 9105 paints the
 * empty-list placeholder, and every other uid goes to SelectionRenderer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AttachmentRenderer extends SelectionRenderer {

    public final int handleEvent(
            int type,
            int uid,
            int owner,
            int index,
            Object surface,
            Object clip,
            Object pivot
    ) {
        switch (type) {

            case 90006:

                switch (uid) {

                    case 9100: {

                        GraphicsWrapper graphics = (GraphicsWrapper) surface;

                        Rect boundary = (Rect) clip;

                        // The selection background is drawn first so that text and icons land on
                        // top of it.
                        drawSelection(graphics, boundary, owner, index);

                        // Integer rows are headers: 1 is the mail section and 2 the local one. The
                        // break leaves the uid switch, so no item drawing follows.
                        if (pivot instanceof Integer) {

                            graphics.setColor(0);

                            switch (((Integer) pivot).intValue()) {

                                case 1:

                                    graphics.drawStringEllipsis("Email Attachments-", 20, 2, boundary.width - 30);

                                    break;

                                case 2:

                                    graphics.drawStringEllipsis("Local Attachments-", 20, 2, boundary.width - 30);

                                    break;

                                default:

                                    break;
                            }

                            break;
                        }

                        AttachmentItem item = (AttachmentItem) pivot;

                        graphics.setColor(0);

                        graphics.setColor(0);

                        // Besides a 30-pixel margin, the text width also subtracts the font
                        // height, which is the width of the check box drawn at the right.
                        graphics.drawStringEllipsis(item.name, 20, 2, boundary.width - 30 - FontCache.fontHeight);

                        Skin skin = Skin.getSkin("user");

                        int typeIndex = item.type;

                        // The icon strip holds 16x16 cells side by side, so the source x is type
                        // times 16: type 12 gives x 192. The cell is bottom-anchored at y 2 plus
                        // the larger of 16 and the font baseline, so with a 13-pixel baseline it
                        // spans y 2 to 18.
                        graphics.drawRegion(
                                skin.getImage(406),
                                typeIndex << 4,
                                0,
                                16,
                                16,
                                0,
                                2,
                                2 + Math.max(16, FontCache.plainFont.getBaselinePosition()),
                                Graphics.BOTTOM | Graphics.LEFT
                        );

                        if (item.checkable) {

                            // The check box painter is read from the runtime attribute awt.res,
                            // with NullRenderer as the fallback when none is registered.
                            RenderBackend renderer = (RenderBackend) RuntimeUtils.getAttribute("awt.res");

                            if (renderer == null) {

                                renderer = NullRenderer.getInstance();
                            }

                            // The box sits six pixels in from the right edge and is one pixel
                            // taller than it is wide. With width 240 and font height 16 it covers
                            // x 218 to 234 and y 1 to 18; the screen's tap test starts two pixels
                            // further left, at 216.
                            int x = boundary.width - 6 - FontCache.fontHeight;

                            int y = 1;

                            int width = FontCache.fontHeight;

                            int height = width + 1;

                            boolean checked = item.checked;

                            renderer.fillSprite(graphics, x, y, width, height, checked);

                            // The outline is blue when index is non-zero and owner equals uid, and
                            // grey otherwise. It uses the same rectangle as the fill, so it frames
                            // the box.
                            if (index != 0 && uid == owner) {

                                graphics.setColor(0x4167b1);

                                x = boundary.width - 6 - FontCache.fontHeight;

                                y = 1;

                                width = FontCache.fontHeight;

                                height = width + 1;

                                graphics.drawRect(x, y, width, height);
                            }
                            else {

                                graphics.setColor(0x666666);

                                x = boundary.width - 6 - FontCache.fontHeight;

                                y = 1;

                                width = FontCache.fontHeight;

                                height = width + 1;

                                graphics.drawRect(x, y, width, height);
                            }
                        }

                        break;
                    }

                    case 9105: {

                        GraphicsWrapper graphics = (GraphicsWrapper) surface;

                        Rect boundary = (Rect) clip;

                        graphics.setColor(0);

                        graphics.setFont(FontCache.plainFont);

                        // The placeholder is centred horizontally, with its top one font height
                        // below the row top.
                        graphics.drawString("(Empty)", boundary.width / 2, FontCache.fontHeight, Graphics.TOP | Graphics.HCENTER);

                        break;
                    }

                    default:

                        // Unhandled uids return the base renderer's result; all handled cases
                        // return 0.
                        return super.handleEvent(type, uid, owner, index, surface, clip, pivot);
                }

                break;

            default:

                break;
        }

        return 0;
    }
}
