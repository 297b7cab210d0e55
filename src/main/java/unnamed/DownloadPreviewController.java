package unnamed;

/**
 * Opens a file of the download store ("fs.download"), as the file browser hands it on (a Message
 * holding its RecordEntry), on the preview screen (20): an image when its name says so, otherwise
 * the text. Back returns to the browser.
 */
public class DownloadPreviewController extends BaseScreen
{
    public final int handleEvent(int type, int id, int parm1, int parm2, Object parm3, Object parm4, Object parm5)
    {
        switch (type)
        {
        case 100:
            {
                PreviewScreen ctx = (PreviewScreen)BaseScreen.getScreen(20, true);
                if (ctx.state == 1) {
                    ctx.setNext(this);
                }
                MainCanvas.getInstance().showWidget(ctx.getView());
                // Activated as when a dialog over it closes, so that its ad banner holds the soft
                // keys and hands them back when the content below takes the focus.
                ctx.getView().activate();
                
                // Without a message the screen opens with no caption or content set here.
                if (parm3 != null)
                {
                    RecordEntry record = (RecordEntry)((Message)parm3).objects[0];
                    ctx.setCaption(record.name);
                    
                    PersistentStore store = (PersistentStore)RuntimeUtils.getAttribute("fs.download");
                    // The file is read whole before the store is released.
                    ByteBuffer data = store.getData().get(record);
                    store.release();
                    // The name's type is the one the attachment list shows; 2 is an image.
                    if (new AttachmentItem(record).type == 2) {
                        ctx.showImage(ImageTools.createImageFromBytes(data.toByteArray()));
                    } else {
                        // Everything that is not an image is decoded as UTF-8 text.
                        ctx.showText(RuntimeUtils.decodeBytes(data.toByteArray(), "UTF-8"), false);
                    }
                }
                break;
            }
        case 900000: 
            // Only 1001 is handled; other command ids do nothing.
            switch (id)
            {
            case 1001: 
                // Back, then frees the preview scene and this activity, as the mail preview does.
                GameMidlet.getInstance().back(null);
                GameMidlet.clearContext(201, 20);
            }
            break;
        }
        return 0;
    }
}
