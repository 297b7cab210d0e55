/*
 * Builds the About screen: a header, an "About" label and a scrolling HTML view stacked in one
 * container, with the view filled from a template of application name, version, platform and
 * traffic totals. The constructor fills the text once and registers a timer with the shared time
 * keeper. Event 90007 rebuilds the text, and update() cancels the timer before delegating to the
 * superclass.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Shows the application name, version, device and traffic information.
 */
public class AboutScreen extends Scene {

    private Container menu;
    private HtmlView form;
    private int timerHandle;

    public AboutScreen() {
        ItemLayoutPanel head = ScreenBuilder.buildScreen(this);
        LabelItem version = new LabelItem("About", 0, 0xffffff);
        version.setDividers(false, true);
        version.backgroundImage = ImageCache.load("/label.png").image;
        form = new HtmlView();
        form.margins = new Insets(10, 10, 10, 10);
        form.listener = this;
        ScrollList scroller = new ScrollList(form);
        menu = new Container(new StackLayout());
        menu.insertChild(head, "", 0);
        menu.insertChild(version, "", 0);
        menu.insertChild(scroller, "", 1);
        menu.root = new RecordData(1, this,
                2, "", -1, "", -1, "Back", 1000, null, 1);
        showTrafficInfo();

        Worker worker = (Worker) RuntimeUtils.getAttribute("context.worker");
        TimeKeeper timeKeeper = (TimeKeeper) RuntimeUtils.getAttribute("time-keeper");
        // The timer is first due three seconds from now, and the returned handle is kept so
        // update() can cancel it.
        long deadline = System.currentTimeMillis() + 3000;
        EventHandler handler = GameMidlet.wrap(this);
        timerHandle = timeKeeper.schedule(deadline, handler, 1000, worker.queue, null);
    }

    /**
     * Displays information about the application and its traffic.
     */
    private void showTrafficInfo() {
        // TrafficStats adds the latest connection's live counters to the stored totals, so every
        // rebuild shows current traffic.
        final TrafficStats trafficStats = (TrafficStats) RuntimeUtils.getAttribute("service.traffic");
        String templ = "{0}\nVersion {1}\nDevice:{2}\n"
                + "Traffic\n Download: {5}\n Upload: {6}";
        final String text = MessageFormat.format(templ, new Object[] {
                "Windows Live",
                ((MIDlet) GameMidlet.getInstance()).getAppProperty("AppVersion"),
                System.getProperty("microedition.platform"),
                System.getProperty("microedition.profiles"),
                System.getProperty("microedition.configuration"),
                MessageFormat.formatSize(trafficStats.getDownloadBytes()),
                MessageFormat.formatSize(trafficStats.getUploadBytes())
        });
        // If the text fails to become a document, the error is printed and the view keeps what it
        // showed before.
        try {
            HtmlDocument document = new HtmlDocument(text);
            form.setDocument(document);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final int handleEvent(int msgId, int p1, int p2, int p3, Object p4, Object p5, Object p6) {
        switch (msgId) {
            case 90007:
                showTrafficInfo();
                break;
            default:
                break;
        }
        // Every event, 90007 included, still reaches the superclass handler.
        return super.handleEvent(msgId, p1, p2, p3, p4, p5, p6);
    }

    public final void update() {
        ((TimeKeeper) RuntimeUtils.getAttribute("time-keeper")).cancel(timerHandle);
        super.update();
    }

    /**
     * Returns the same container on every call, built once in the constructor.
     */
    public final Component getView() {
        return menu;
    }
}
