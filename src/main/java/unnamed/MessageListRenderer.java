/*
 * Answers list events of type 90006. Code 1001 marks the row that shows the loading text and
 * advances its frame, 9100 paints one row and 9105 paints the empty-list text. Other codes go to
 * SelectionRenderer.
 */
package unnamed;

/**
 * Draws one mail row (sender and time, then subject) and a loading marker on the row RowRefreshTask ticks with 1001.
 */
public final class MessageListRenderer extends SelectionRenderer
{
    private boolean spinnerVisible;
    private int spinnerRow = -1;
    private int frame;

    public final void setSpinnerVisible(boolean visible)
    {
        spinnerVisible = visible;
        // Resetting frame restarts the dots animation with no dots.
        frame = 0;
    }

    public final int handleEvent(int eventType, int eventCode, int index, int selected, Object graphicsObj, Object rectObj, Object itemObj)
    {
        switch (eventType)
        {
        case 90006:
            switch (eventCode)
            {
            case 1001:
                spinnerRow = index;
                // frame wraps at 120 and the dot count is frame / 10 % 4, so one dot is added
                // every ten ticks. For example, frame 25 gives 2 dots, "..", and the 0 to 3 cycle
                // runs three times per wrap.
                frame = (frame + 1) % 120;
                return 0;

            case 9100:
            {
                GraphicsWrapper g = (GraphicsWrapper)graphicsObj;
                Rect rect = (Rect)rectObj;
                drawSelection(g, rect, index, selected);
                g.setColor(0);
                int right = rect.width - 6;
                if (spinnerVisible && index == spinnerRow)
                {
                    String dots = "...".substring(0, frame / 10 % 4);
                    g.drawString("Loading" + dots, right, 2 + FontCache.fontHeight, 24);
                    // The loading text sits on the subject's line, so the subject's width shrinks
                    // by that text's width plus 4.
                    right -= FontCache.plainFont.stringWidth("Loading...") + 4;
                }
                MessageItem item = (MessageItem)itemObj;
                // A row with no item still gets its selection background and any loading text.
                if (item == null)
                    return 0;
                item.ensureFormatted();
                // Anchor 24 is TOP|RIGHT, so the time ends 6 px from the right edge. The sender
                // gets the width left after the time and 12 px of margin.
                g.drawString(item.timeLabel, rect.width - 6, 2, 24);
                int width = rect.width - 12 - FontCache.plainFont.stringWidth(item.timeLabel);
                // Rows with state 0 draw the sender with a shadow, and all others draw it plain.
                if (item.state == 0)
                    g.drawStringEllipsisShadow(item.fromAddress, 4, 2, width);
                else
                    g.drawStringEllipsis(item.fromAddress, 4, 2, width);
                g.drawStringEllipsis(item.subject, 4, 2 + FontCache.fontHeight, right - 8);
                return 0;
            }

            case 9105:
            {
                GraphicsWrapper g = (GraphicsWrapper)graphicsObj;
                Rect rect = (Rect)rectObj;
                g.setColor(0);
                g.setFont(FontCache.plainFont);
                // Anchor 17 is TOP|HCENTER, which centres the text.
                g.drawString(spinnerVisible ? "Loading..." : "(Empty)", rect.width / 2, FontCache.fontHeight, 17);
                return 0;
            }

            default:
                return super.handleEvent(eventType, eventCode, index, selected, graphicsObj, rectObj, itemObj);
            }

        default:
            break;
        }
        return 0;
    }
}
