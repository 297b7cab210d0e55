/*
 * Fetches previews of mail entries and shows them in PreviewScreen (scene 20), caching the bytes
 * in the "preview" store. A type-100 message with code 100 either loads cached bytes, keyed by the
 * owner's string 1007 plus the entry name, or requests a slide and shows a request dialog that can
 * be cancelled. Replies arrive as 90005/91001. They are cached, with text pages added to the
 * earlier ones, and recorded on the owner under keys 1000000+index and 2000000+index. They are
 * then posted again as 900001/101001, which draws an image or text if the entry is still current.
 * Events of type 900002 are posted again as 90005, and Read more (1002) asks for the next text
 * page.
 */
package unnamed;

import java.io.IOException;

public class PreviewController extends BaseScreen
{
    private MailEntry currentItem;
    private PersistentStore previewStore;
    /**
     * This is the next text page to request. It is set to the stored state minus 100 when that
     * state is above 100, and sent with Read more requests.
     */
    private int pageCount = 0;
    private int cacheRevision = 0;
    
    public PreviewController()
    {
        previewStore = new PersistentStore("preview");
    }
    
    public final int handleEvent(int type, int id, int parm1, int parm2, Object parm3, Object parm4, Object parm5)
    {
        switch (type)
        {
        case 100:
            {
                PreviewScreen ctx = (PreviewScreen)BaseScreen.getScreen(20, true);
                // When the scene's state is 1, the controller becomes the screen's next handler,
                // which is where the screen sends its Read more link.
                if (ctx.state == 1) {
                    ctx.setNext(this);
                }
                
                if (parm3 != null)
                {
                    Message msg = (Message)parm3;
                    this.currentItem = ((MailEntry)msg.objects[0]);
                    switch (msg.code)
                    {
                    case 100:
                        ctx.setCaption(this.currentItem.name);
                        
                        MailRecord owner = this.currentItem.owner;
                        // The owner's string at 1000000+index holds the cache record name once a
                        // preview has been stored, and empty means nothing has been cached.
                        String hasIndex = owner.getString(1000000 + this.currentItem.index, "");
                        boolean requestData = "".equals(hasIndex);
                        
                        if (!requestData)
                        {
                            CacheIndex index = previewStore.getData();
                            ByteBuffer data = index.get(new RecordEntry(owner.getString(1007, "") + this.currentItem.name));
                            if (data != null) {
                                // Cached bytes go through the same 101001 display path as freshly
                                // downloaded ones.
                                GameMidlet.getInstance().postEvent(this, 900001, 101001, 0, 0, this.currentItem, data.toByteArray(), null);
                            } else {
                                // Cached entry is gone: reset the state and fetch it again
                                owner.set(2000000 + this.currentItem.index, 0);
                                PushService ds = (PushService)RuntimeUtils.getAttribute("service.push");
                                ds.deleteNewItem(owner);
                                requestData = true;
                            }
                        }
                        
                        if (requestData)
                        {
                            CmrRequestHandler ch = (CmrRequestHandler)RuntimeUtils.getAttribute("handler.ch");
                            // The requested size is twice the longer screen side, so a 240x320
                            // screen asks for 640x640.
                            int size2 = 2 * Math.max(MainCanvas.getInstance().screenSize.width, MainCanvas.getInstance().screenSize.height);
                            PushTask pi = ch.createSlideRequest(this, 90005, 91001, this.currentItem, 0, size2 + "x" + size2, 0);
                            RequestScreen dlg = new RequestScreen(pi, "Info");
                            // Both keys map to 1001, so closing the request dialog either way
                            // leaves the preview.
                            dlg.attachRoot(new RecordData(2, this, 2, "", 1001, "", 0, "Cancel", 1001, null, 1));
                            MainCanvas.getInstance().pushWidget(dlg);
                        }
                    }
                }
                MainCanvas.getInstance().showWidget(ctx.getView());
                // Activated as DownloadPreviewController does: with no request dialog to close over
                // it, a cached preview's ad banner would otherwise never hold the soft keys.
                ctx.getView().activate();
                break;
            }
        case 90005:
            switch (id)
            {
            case 9000:
                {
                    PreviewScreen ctx = (PreviewScreen)BaseScreen.getScreen(20, true);
                    // parm1 picks the status message, and in states 3 and 4 the task's payload is
                    // dropped.
                    ctx.setStatus(UiStrings.requestStatusMessages[parm1]);
                    switch (parm1)
                    {
                    case 3:
                    case 4:
                        PushTask pi = (PushTask)parm3;
                        pi.payload = null;
                        break;
                    }
                    break;
                }
            case 91001:
                byte[] data = (byte[])parm3;
                // Null data marks a failed request, and in that case parm4 holds the error text
                // shown below.
                if (parm3 != null)
                {
                    MailEntry item = (MailEntry)parm5;
                    int type2 = classifyMedia(item);
                    if (type2 == 1000)
                    {
                        CacheIndex index = previewStore.getData();
                        RecordEntry record = CacheIndex.newRecord();
                        record.name = (item.owner.getString(1007, "") + item.name);
                        ByteBuffer bb = index.get(record);
                        try
                        {
                            // Text arrives in pages: append the new page to what is cached
                            if (bb != null)
                            {
                                // The new page is added to the cached buffer and the whole buffer
                                // is read back, so data then holds every page so far. If the write
                                // fails, data keeps only the new page.
                                bb.write(data);
                                data = bb.toByteArray();
                            }
                        }
                        catch (IOException ioex)
                        {
                            ioex.printStackTrace();
                        }
                        ByteBuffer bb2 = new ByteBuffer(data);
                        index.owner.save(record, bb2);
                        previewStore.release();
                        
                        MailRecord owner = item.owner;
                        owner.setString(1000000 + item.index, record.name);
                        // The entry's state is stored at 2000000+index and read later to decide
                        // whether more pages exist.
                        owner.set(2000000 + item.index, item.state);
                        PushService ds = (PushService)RuntimeUtils.getAttribute("service.push");
                        ds.deleteNewItem(owner);
                    }
                    else
                    {
                        CacheIndex index = previewStore.getData();
                        RecordEntry record = CacheIndex.newRecord();
                        record.name = (item.owner.getString(1007, "") + item.name);
                        // Images are stored whole with put, with no appending.
                        index.put(record, new ByteBuffer(data));
                        previewStore.release();
                        
                        MailRecord owner = item.owner;
                        owner.setString(1000000 + item.index, record.name);
                        PushService ds = (PushService)RuntimeUtils.getAttribute("service.push");
                        ds.deleteNewItem(owner);
                    }
                    // For text, data here is the full set of pages gathered so far, so the screen
                    // shows all of them.
                    GameMidlet.getInstance().postEvent(this, 900001, 101001, 0, 0, item, data, null);
                }
                else
                {
                    ListPanel dlg = new ListPanel("Error");
                    dlg.setText((String)parm4);
                    dlg.attachRoot(new RecordData(2, this, 1, "Ok", 1001, "", 0, "Cancel", 0, null, 1));
                    MainCanvas.getInstance().pushWidget(dlg);
                }
                PreviewScreen ctx = (PreviewScreen)BaseScreen.getScreen(20, true);
                ctx.hideStatus();
                break;
                
            }
            break;
        case 900001:
            switch (id)
            {
            case 101001:
                MailEntry item = (MailEntry)parm3;
                // The reference check drops replies for an entry that is no longer the one being
                // previewed.
                if (this.currentItem == item)
                {
                    PreviewScreen ctx = (PreviewScreen)BaseScreen.getScreen(20, false);
                    if (ctx != null) {
                        if ((this.currentItem.owner.get(1007).equals(item.owner.get(1007))) && 
                            (this.currentItem.index == item.index))
                        {
                            int type2 = classifyMedia(item);
                            if (type2 == 1001)
                            {
                                Object img = ImageTools.createImageFromBytes((byte[])parm4);
                                ctx.showImage(img);
                            }
                            else
                            {
                                String text = RuntimeUtils.decodeBytes((byte[])parm4, "UTF-8");
                                int state = item.owner.getInt(2000000 + item.index, 0);
                                // State 1 means no more pages. State 103 sets pageCount to 3, and
                                // states from 2 to 100 leave pageCount unchanged.
                                if ((state != 1) && (state > 100)) {
                                    this.pageCount = (state - 100);
                                }
                                // Read more is offered whenever the state is not 1.
                                ctx.showText(text, state != 1);
                            }
                        }
                    }
                }
                break;
            }
            break;
        case 900000: 
            switch (id)
            {
            case 1001: 
                // After going back, scene 20 is released from both the scene manager and the
                // activity registry.
                GameMidlet.getInstance().back(null);
                
                SceneManager sctx = (SceneManager)RuntimeUtils.getAttribute("context.ui");
                sctx.releaseScene(20);
                ActivityRegistry rctx = (ActivityRegistry)RuntimeUtils.getAttribute("context.act");
                rctx.release(20);
                
                break;
            case 1002: 
                CmrRequestHandler ch = (CmrRequestHandler)RuntimeUtils.getAttribute("handler.ch");
                // This follow-up request sends pageCount and no size, and instead of a dialog it
                // only shows the screen's status label.
                PushTask pi = ch.createSlideRequest(this, 90005, 91001, this.currentItem, this.pageCount, "", 0);
                pi.queue.removeListener(this);
                
                PreviewScreen ctx = (PreviewScreen)BaseScreen.getScreen(20, true);
                ctx.showStatus();
            }
            break;
        case 900002: 
            // Events of type 900002 are posted again as 90005 with the same id and parameters, so
            // status reports (9000) and replies (91001) reach the branch above.
            GameMidlet.getInstance().postEvent(this, 90005, id, parm1, parm2, parm3, parm4, parm5);
            break;
        }
        return 0;
    }
    
    private static int classifyMedia(MailEntry mi)
    {
        // Any MIME type starting with "image" counts as an image (1001), and every other type is
        // handled as text (1000).
        if (mi.mimeType.startsWith("image")) {
            return 1001;
        }
        return 1000;
    }
}
