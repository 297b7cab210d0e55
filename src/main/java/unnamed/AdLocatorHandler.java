/*
 * Keeps ad data in two record stores, one for the ad configuration and one for image bytes, and
 * serves both through handleEvent on event 900001. Action 50100 saves a newly received
 * configuration after moving each ad's encoded image into the image store. Action 50102 loads that
 * configuration into an AdLocatorList. Action 50103 reads one image and replies to the caller.
 * requestImage does no reading itself; it queues a 50103 event on the shared worker. Each step
 * opens its own storage object and closes it in a finally block.
 */
package unnamed;

public final class AdLocatorHandler implements AdImageRequester
{
    public AdLocatorHandler() {
        // Registering under "ads.locator" when constructed lets other code find this handler
        // through RuntimeUtils.
        RuntimeUtils.setAttribute("ads.locator", this);
    }
    
    public final void requestImage(final long recordId, final EventHandler eventHandler, final int code) {
        final Worker worker = (Worker)RuntimeUtils.getAttribute("context.worker");
        // The long id is narrowed to int, so only ids within int range arrive intact. 101 travels
        // as the reply code and comes back as the action of the answer in case 50103; eventHandler
        // rides along as the object argument.
        worker.queue.enqueueWithTarget(this, 900001, 50103, (int)recordId, 101, eventHandler, null, null);
    }
    
    public final int handleEvent(final int event, final int action, final int recordId, final int replyCode, final Object o, final Object o2, final Object o3) {
        switch (event) {
            case 900001: {
                switch (action) {
                    case 50102: {
                        final AdLocatorList list = (AdLocatorList)o;
                        final RecordStorage openStore = openStore();
                        Config config = null;
                        try {
                            openStore.open("ads_locator");
                            // An empty store leaves config null, which falls through to an empty
                            // locator array below; read failures are only printed.
                            if (openStore.size() != 0) {
                                config = new Config();
                                openStore.read(1L, config);
                            }
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        finally {
                            openStore.close();
                        }
                        if (config != null) {
                            config.getInt(4, 16711680);
                            list.interval = config.getInt(2, 30);
                            list.count = config.getInt(1000, 0);
                            list.locators = new AdLocator[list.count];
                            for (int i = 0; i < list.count; ++i) {
                                list.locators[i] = new AdLocator();
                                // Ad i, counted from zero, uses keys from 100 + i * 100, so the
                                // first ad's url is at 103 and its +5 value at 105. Key +5 holds
                                // the image record id that case 50100 stored, or -1.
                                list.locators[i].url = config.getString(100 + i * 100 + 3, "");
                                list.locators[i].lastUpdated = config.getLong(100 + i * 100 + 5, -1L);
                            }
                            break;
                        }
                        list.locators = new AdLocator[0];
                        break;
                    }
                    case 50100: {
                        final Config config2 = (Config)o;
                        final RecordStorage openStore2 = openStore();
                        try {
                            openStore2.open("ads_image");
                            // A LoadException while compacting is ignored, so the image writes
                            // below still run.
                            openStore2.compact();
                        }
                        catch (LoadException ex2) {}
                        finally {
                            openStore2.close();
                        }
                        try {
                            openStore2.open("ads_image");
                            // replace each ad's encoded image by the id of the stored image
                            for (int count = config2.getInt(1000, 0), i = 0; i < count; ++i) {
                                // Only ads flagged 1 at their base key have their key +5 replaced.
                                if (config2.getInt(100 + i * 100, 0) == 1) {
                                    final String string = config2.getString(100 + i * 100 + 5, null);
                                    try {
                                        final byte[] decode = Codec.decode(string);
                                        config2.putLong(100 + i * 100 + 5, openStore2.writeBytes(-1L, decode, 0, decode.length));
                                    }
                                    catch (Exception ex3) {
                                        // A failed decode or write stores -1, which case 50102
                                        // then reads back in place of an id.
                                        config2.putLong(100 + i * 100 + 5, -1L);
                                    }
                                }
                            }
                        }
                        catch (LoadException ex4) {
                            ex4.printStackTrace();
                        }
                        finally {
                            openStore2.close();
                        }
                        final RecordStorage openStore3 = openStore();
                        try {
                            openStore3.open("ads_locator");
                            // Passes record 1 when the store already holds records and -1 when it
                            // is empty; 1 is the record case 50102 reads.
                            openStore3.readInto((openStore3.size() == 0) ? -1 : 1, config2);
                        }
                        catch (Exception ex5) {
                            ex5.printStackTrace();
                        }
                        finally {
                            openStore3.close();
                        }
                        ((AppService)RuntimeUtils.getAttribute("app.serv")).handleEvent(900002, 50101, 0, 0, null, null, null);
                        break;
                    }
                    case 50103: {
                        final EventHandler eventHandler = (EventHandler)o;
                        final ByteBuffer byteBuffer = new ByteBuffer();
                        final RecordStorage openStore4 = openStore();
                        try {
                            openStore4.open("ads_image");
                            byteBuffer.setData(openStore4.readBytes(recordId));
                        }
                        catch (LoadException ex6) {
                            ex6.printStackTrace();
                            // After a failed read the buffer is reset and the reply still goes
                            // out, so the requester gets an answer.
                            byteBuffer.reset();
                        }
                        finally {
                            openStore4.close();
                        }
                        eventHandler.handleEvent(900001, replyCode, recordId, 0, byteBuffer, null, null);
                        break;
                    }
                }
                break;
            }
        }
        return 0;
    }
    
    private static RecordStorage openStore() {
        // Builds a new storage object on each call from the class named by the
        // "recordstore.common" property.
        return (RecordStorage)RuntimeUtils.newInstanceByName(RuntimeUtils.getProperty("recordstore.common", ""));
    }
}
