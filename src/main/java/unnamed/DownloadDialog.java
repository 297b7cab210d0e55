/*
 * Runs a dialog that downloads one attachment over HTTP and reports how it ended. startDownload
 * builds the request URL with the session id and starts a transfer. Its success and failure ids,
 * 7799001 and 7799002, come back to handleEvent as type 900001 events. On success the bytes go
 * either into the download store under a unique name or through a FileEntry, and a 90005 event
 * with id 2001 or 2002 then updates the text and soft keys. startDownload must run before any of
 * these events arrive, because every handler reads the download field it sets.
 */
package unnamed;

public final class DownloadDialog extends ListPanel
{
    private HttpTransfer transfer;
    private XmlWriter download;
    
    public DownloadDialog()
    {
        super("Download");
        // The first soft keys bind Cancel to 1001, which handleEvent turns into a transfer cancel
        // followed by closing the dialog.
        attachRoot(new RecordData(2, this, 2, "Ok", 0, "", 0, "Cancel", 1001, null, 1));
    }
    
    public final void startDownload(XmlWriter attach)
    {
        this.download = attach;
        setText(MessageFormat.format("Downloading {0} ({1})", attach.owner.name, attach.owner.sizeText));
        HttpWorker hw = (HttpWorker)RuntimeUtils.getAttribute("context.http");
        String url = attach.owner.path;
        if (!url.startsWith("http")) {
            url = "http://" + url;
        }
        AppService ms = (AppService)RuntimeUtils.getAttribute("app.serv");
        // The transfer reports success as 7799001 and failure as 7799002 back to this dialog, and
        // it carries attach.value as its attachment, which later decides where the bytes are
        // stored.
        this.transfer = hw.startRequest(this, 7799001, 7799002, 0, 7799003, url + "&asid=" + ms.session.account.sessionId, 0, attach.value, null);
    }
    
    public final int handleEvent(int type, int id, int parm1, int parm2, Object parm3, Object parm4, Object parm5)
    {
        switch (type)
        {
        case 90005: 
            switch (id)
            {
            case 2001: 
                // Both outcomes replace the keys with a single Ok bound to 1002, so the only
                // choice left is to close the dialog.
                setText(MessageFormat.format("Download of {0} ({1}) finished", this.download.owner.name, this.download.owner.sizeText));
                attachRoot(new RecordData(2, this, 1, "Ok", 1002, "", 0, "", 0, null, 1));
                MainCanvas.getInstance().refreshAll();
                break;
            case 2002:
                // parm3 is the exception that the failure branch posted as parm5, and its message
                // is added on a new line.
                setText(MessageFormat.format("Download of {0} ({1}) failed", this.download.owner.name, this.download.owner.sizeText) + "\n" + ((Exception)parm3).getMessage());
                attachRoot(new RecordData(2, this, 1, "Ok", 1002, "", 0, "", 0, null, 1));
                MainCanvas.getInstance().refreshAll();
            }
            break;
        case 900001: 
            switch (id)
            {
            case 7799002: 
                // The transfer failed: no connection, or the server answered other than 200.
                GameMidlet.getInstance().postEvent(this, 90005, 2002, 0, 0, parm5, null, null);
                break;
            case 7799001: 
                try
                {
                    // parm3 is the finished transfer, and its attachment is the object that
                    // startDownload passed in as attach.value.
                    HttpTransfer hx = (HttpTransfer)parm3;
                    Object att = hx.attachment;
                    ByteBuffer bb = hx.buffer;
                    if ((att instanceof RecordEntry))
                    {
                        RecordEntry record = (RecordEntry)att;
                        
                        // The split is made at the last dot, so "a.b.jpg" gives base "a.b" and
                        // extension ".jpg", and a name with no dot keeps an empty extension.
                        int baseIdx = record.name.lastIndexOf('.');
                        String baseName;
                        String nameExt;
                        if (baseIdx != -1)
                        {
                            baseName = record.name.substring(0, baseIdx);
                            nameExt = record.name.substring(baseIdx);
                        }
                        else
                        {
                            baseName = record.name;
                            nameExt = "";
                        }
                        PersistentStore store = (PersistentStore)RuntimeUtils.getAttribute("fs.download");
                        CacheIndex index = store.getData();
                        
                        // Pick a free name by numbering duplicates
                        int counter = 1;
                        // The lookup uses the name's hash, and each retry builds a new entry with
                        // a higher counter: if "photo.jpg" and "photo (1).jpg" are both taken, the
                        // result is "photo (2).jpg".
                        while (index.index.get(record.name.hashCode()) != null) {
                            record = new RecordEntry(baseName + " (" + counter++ + ")" + nameExt);
                        }
                        // The buffer's byte count is stored in secondaryId and the save time in
                        // size.
                        record.secondaryId = bb.count;
                        record.size = System.currentTimeMillis();
                        index.put(record, bb);
                        store.release();
                    }
                    else if ((att instanceof FileEntry))
                    {
                        FileEntry fe = (FileEntry)att;
                        fe.write(bb);
                    }
                    // Success is posted as an event rather than shown here, so the text and keys
                    // change only when the midlet dispatches it.
                    GameMidlet.getInstance().postEvent(this, 90005, 2001, 0, 0, null, null, null);
                }
                catch (Exception e)
                {
                    // The target path is found only when download.value is a FileEntry; otherwise
                    // the cast fails, the failure is printed, and the log shows a null path.
                    String path = null;
                    try
                    {
                        FileEntry fe = (FileEntry)this.download.value;
                        path = fe.path;
                    }
                    catch (Exception e2)
                    {
                        e2.printStackTrace();
                    }
                    Log.logInfoArgs2("fs", "exception during open {0}, {1} " + path, e.getClass().toString(), e.getMessage());
                    
                    // The error goes in a separate dialog pushed on top, and this download dialog
                    // stays open beneath it.
                    ListPanel dlg = new ListPanel("Error");
                    dlg.setText("Cannot Open File\n" + e.getMessage());
                    dlg.attachRoot(new RecordData(2, this, 1, "Ok", 0, "", 0, "", 0, null, 1));
                    MainCanvas.getInstance().pushWidget(dlg);
                }
            }
            break;
        case 900000: 
            switch (id)
            {
            case 1001: 
                // Cancel the running transfer on the worker thread
                HttpWorker hw = (HttpWorker)RuntimeUtils.getAttribute("context.http");
                Worker worker = (Worker)RuntimeUtils.getAttribute("context.worker");
                // No break follows, so control falls into 1002 and the dialog is removed after the
                // cancel is queued.
                worker.enqueue(new jz(hw, 900001, 10007, 7799004, 0, this.transfer, null, null));
            case 1002: 
                MainCanvas.getInstance().removeWidget(this);
            }
            break;
        default: 
            return super.handleEvent(type, id, parm1, parm2, parm3, parm4, parm5);
        }
        return 0;
    }
}
