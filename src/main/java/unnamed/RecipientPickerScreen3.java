/*
 * The controller runs one recipient-picking session. The start event (from 100) gives it the
 * result handler, the initial recipients and the mode flags. With no initial recipients it opens
 * the editor screen (7000) in mode 1, where the first addition finishes at once. Otherwise it
 * shows the list screen (7001) in mode 2. Commands come back from both screens under 900000,
 * contact results under 105, text-dialog replies under 3000000, and peer-cache replies under
 * 900002, which are reposted as 900001. finish passes the non-header entries to the handler and
 * goes back. The SmsUtil.acquire in the constructor is paired with the release sent under 101.
 */
package unnamed;

import java.util.Vector;

public class RecipientPickerScreen3 extends BaseScreen {
  private EventHandler result;
  /**
   * Starts with a header entry. In mode 1 it is replaced by an empty vector without a header.
   */
  private ModCountVector recipients;
  /**
   * 1 means editor-only with an immediate finish; 2 means changes return to the list screen.
   */
  private int mode;
  private int port;
  private boolean multiple;
  /**
   * When true, named peers are left out of the editor's list.
   */
  private boolean singleSelect;

  public RecipientPickerScreen3() {
    SmsUtil.acquire();
    recipients = new ModCountVector();
    RecipientEntry r = new RecipientEntry();
    r.label = "Add Recipients";
    r.isHeader = true;
    recipients.addElement(r);
    // port comes from the second comma-separated part of service.info setting 1401, and every
    // typed or picked address is parsed with it.
    Config cfg = (Config)RuntimeUtils.getAttribute("service.info");
    String str = cfg.getString(1401, "");
    String[] values = MessageFormat.split(str, ',', 2);
    int port = RuntimeUtils.parseInt(values[1], 65);
    this.port = port;
  }

  public final int handleEvent(int from, int action, int index, int extra, Object data1, Object data2, Object data3) {
    int i;
    switch (from) {
      case 100:
        boolean stop = true;
        // result, the initial recipients and both flags are read from the start event. Without it
        // the session starts empty in editor mode.
        if (data1 != null && data1 instanceof jz) {
          jz event = (jz)data1;
          result = (EventHandler) event.data2;
          ModCountVector v = (ModCountVector) event.data;
          if (v != null) {
            recipients.appendVector(v);
            // A missing or empty vector sets mode 1 and discards the header vector built in the
            // constructor.
            stop = v.size() == 0;
          }
          multiple = event.arg1 == 0;
          singleSelect = event.arg2 == 1;
          System.err.println(new StringBuffer().append("multiple = ").append(multiple).toString());
        }
        mode = stop ? 1 : 2;
        if (stop) {
          recipients = new ModCountVector();
          showEditor();
        } else {
          // Sorting keeps the header first before the shared vector is handed to the list screen.
          recipients.sortSimple();
          RecipientListScreen sc2 = (RecipientListScreen) BaseScreen.showScreen(7001, true);
          sc2.setMultiple(false);
          sc2.setRecipients(recipients);
          sc2.setNext(this);
        }
        break;
      case 101:
        SmsUtil.release();
        break;
      case 105:
        switch (action) {
          // Each contact's description is parsed as an address, and a nonzero level marks it
          // named. Entries equal to one already listed are skipped, and the session then finishes.
          // An empty result reopens the editor.
          case 1500:
            Vector v = (ModCountVector)data1;
            if (data1 == null || v.size() <= 0) {
              showEditor();
            } else {
              for (i = 0; i < v.size(); ++i) {
                ScreenBuilder sb = (ScreenBuilder)v.elementAt(i);
                Recipient recipient = SmsUtil.parseRecipient(sb.description, port);
                recipient.name = sb.name;
                recipient.isNamed = sb.level != 0;
                RecipientEntry entry = new RecipientEntry(recipient);
                if (recipients.indexOf(entry) == -1) {
                  recipients.addElement(entry);
                }
              }
              finish();
            }}
        break;
      case 900000:
        switch (action) {
          case 4000:
            // Selected editor entries are rewrapped in new RecipientEntry objects so their
            // selected flags are not shared with the editor rows. Recipients already present are
            // skipped.
            RecipientEditorScreen sc = (RecipientEditorScreen)BaseScreen.getScreen(7000, true);
            for (i = 0; i < sc.model.items.size(); ++i) {
              Object o = sc.model.items.elementAt(i);
              if (o instanceof RecipientEntry) {
                RecipientEntry entry = (RecipientEntry)o;
                if (!entry.selected) continue;
                RecipientEntry second = new RecipientEntry(entry.recipient);
                if (recipients.indexOf(second) != -1) continue;
                recipients.addElement(second);
              }
            }
            if (mode == 1) {
              finish();
            } else {
              showPicker();
            }
            break;
          case 4001:
            if (mode == 1) {
              finish();
            } else {
              showPicker();
            }
            break;
          case 4002:
            // Index 0 opens the phone-number dialog, whose reply arrives under 3000000 action 3.
            // Index 1 navigates to 1500 with 6 in multiple mode and 10 otherwise.
            switch (index) {
              case 0:
                ScreenRequest dlgReq = DialogFactory.create(this, 3, UiStrings.searchHints[0],
                       "", 3,999, null, true, "Please enter phone number", 0, 0, null);
                GameMidlet.getInstance().setScreen(dlgReq);
                break;
              case 1:
                i = 6;
                if (!multiple) {
                  i = 10;
                }
                GameMidlet.getInstance().navigate(1500, new Message(0, i, null));
            }
            break;
          case 4003:
            finish();
            break;
          case 4004:
            // Cancel on the list: with recipients null, finish sends an empty vector.
            recipients = null;
            finish();
            break;
          case 4005:
            RecipientListScreen sc2 = (RecipientListScreen)BaseScreen.getScreen(7001, true);
            // The index is the list screen's focused row. Removing through sc2.model.items works
            // because setRecipients shared this same vector.
            RecipientEntry entry = (RecipientEntry)recipients.elementAt(index);
            if (entry.isHeader) break;
            sc2.model.items.removeElementAt(index);
            sc2.model.notifySelection();
            break;
          case 4006:
            showEditor();
            break;
          case 4007:
            entry = (RecipientEntry)data1;
            // The entry goes in as the last argument, and the action-4 reply branch below reads an
            // entry from data1.
            ScreenRequest dlgReq2 = DialogFactory.create(this, 4, UiStrings.searchHints[0],
                 entry.recipient.address, 3, 999, null, false, "", 0, 0, entry);
            GameMidlet.getInstance().setScreen(dlgReq2);}
        break;
      case 900001:
        switch (action) {
          case 40010:
            ModCountVector records = (ModCountVector)data1;
            if (data1 == null) break;
            ModCountVector peers = new ModCountVector();
            int count = records.size();
            for (i = 0; i < count; ++i) {
              PeerRecord peer = (PeerRecord)records.elementAt(i);
              // In single-select sessions, peers with named set are skipped.
              if (singleSelect && peer.named) continue;
              peers.addElement(peer);
            }
            RecipientEditorScreen sc = (RecipientEditorScreen)BaseScreen.getScreen(7000, true);
            sc.addRecipients(peers);
        }
        break;
      case 900002:
        // Replies to the queueRefresh request in showEditor are reposted through
        // GameMidlet.postEvent so that the 40010 branch handles them.
        GameMidlet.getInstance().postEvent(this, 900001, action, index, extra, data1, data2, data3);
        break;
      case 3000000:
        switch (action) {
          case 3: {
            String s = (String)data2;
            // A null text leaves the list unchanged and stays on the current screen.
            if (data2 == null) break;
            RecipientEntry entry = new RecipientEntry(makeRecipient(null, s));
            if (recipients.indexOf(entry) == -1) {
              recipients.addElement(entry);
            }
            if (mode == 1) {
              finish();
            } else {
              showPicker();
            }
            break;
          }
          case 4: {
            RecipientEntry r = (RecipientEntry)data1;
            String text = (String)data2;
            if (data2 == null) break;
            // Blank input shows an error panel and keeps the old recipient.
            if (text.trim().equals("")) {
              ListPanel panel = new ListPanel("Error");
              ListPanel dlg = panel;
              panel.setText("Please enter a valid phone number");
              RecordData softKeys = new RecordData(2, this, 1, "Ok", 0, "", 0, "", 0, null, 1);
              dlg.attachRoot(softKeys);
              MainCanvas.getInstance().pushWidget(dlg);
              break;
            }
            r.recipient = makeRecipient(null, text);
            // Clearing the cached label makes getLabel rebuild it from the new address.
            r.label = null;
            r.getLabel();
            showPicker();}
        }
        break;
    }
    return 0;
  }

  private void showEditor() {
    RecipientEditorScreen sc = (RecipientEditorScreen) BaseScreen.getScreen(7000, true);
    // This resets the editor to its two Integer rows; the peers requested next arrive later
    // through 40010.
    sc.setMultiple(multiple);
    RecentContactStore cache = (RecentContactStore)RuntimeUtils.getAttribute("locator.recipient");
    // The reply comes back here with from 900002 and action 40010.
    cache.queueRefresh(this, 900002, 40010, 2);
    sc.setNext(this);
    Component view = sc.getView();
    MainCanvas util = MainCanvas.getInstance();
    util.showWidget(view);
  }

  private void showPicker() {
    // The list screen sees this vector only if it was shared through setRecipients in the start
    // branch.
    recipients.sortSimple();
    RecipientListScreen sc = (RecipientListScreen) BaseScreen.getScreen(7001, true);
    sc.model.notifySelection();
    sc.setMultiple(false);
    Component view = sc.getView();
    MainCanvas util = MainCanvas.getInstance();
    util.showWidget(view);
  }

  private void finish() {
    ModCountVector selected = new ModCountVector();
    if (recipients != null) {
      for (int i = 0; i < recipients.size(); ++i) {
        RecipientEntry r = (RecipientEntry) recipients.elementAt(i);
        if (r.isHeader) continue;
        selected.addElement(r);
      }
    }
    // The mode is reported as 2000 for mode 1 and 2001 for mode 2.
    int s = mode == 1 ? 2000 : 2001;
    // result is set only in the start branch, so finish needs that event to have carried a
    // handler.
    result.handleEvent(4000132, 7000, s, 0, selected, null, null);
    GameMidlet.getInstance().back(null);
    SceneManager mgr = (SceneManager) RuntimeUtils.getAttribute("context.ui");
    mgr.releaseScene(7000);
    mgr.releaseScene(7000);
    ActivityRegistry reg = (ActivityRegistry) RuntimeUtils.getAttribute("context.act");
    reg.release(7000);
  }

  private Recipient makeRecipient(String name, String address) {
    Recipient recipient = SmsUtil.parseRecipient(address, port);
    // With the name cleared, getAddress and getLabel fall back to the parsed address.
    recipient.name = null;
    return recipient;
  }
}
