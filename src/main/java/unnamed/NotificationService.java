/*
 * Turns relay reports into on-screen alerts, sounds and popups. Relay callbacks arriving as 90005
 * are reposted through the midlet as 900001 commands 1 to 4, where the work runs: command 1 builds
 * a one-item alert or a list dialog over pending, then plays a tone or vibrates unless quiet hours
 * apply. The dialog is kept in currentDialog and pushed at once only while the midlet's current id
 * is 1 to 3; otherwise start() pushes it later. Ok on a dialog opens the item or its tab and asks
 * the relay to drop that type.
 */
package unnamed;

import java.util.Calendar;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class NotificationService
  implements EventHandler, RecordSource
{
  /**
   * Refilled from the relay's queue on commands 1 and 2; the list dialog shows these entries.
   */
  private ModCountVector pending = new ModCountVector();
  private SoftKeyBar currentDialog;
  /**
   * Midnight of the day recorded by updateDayStart, in epoch milliseconds; hours of the day are
   * measured from it.
   */
  private long lastCheckTime;
  private int dayOfWeek;
  private int quietStart;
  private int quietEnd;
  /**
   * Tab index opened for alert types 0, 1 and 2 when a notification holds several items.
   */
  private static int[] offsets = { 0, 4, 9 };

  public NotificationService()
  {
    updateDayStart();
    RuntimeUtils.setAttribute("ui.service.notification", this);
  }

  private void updateDayStart()
  {
    // Fields 7 and 11 to 14 are DAY_OF_WEEK, HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND, so the
    // shared clock is set to today's midnight; the lock guards it while it changes.
    Calendar cal = ClockCalendar.getClock();
    synchronized (cal)
    {
      this.dayOfWeek = cal.get(7);
      cal.set(11, 0);
      cal.set(12, 0);
      cal.set(13, 0);
      cal.set(14, 0);
      this.lastCheckTime = cal.getTime().getTime();
    }
  }

  public final void reset()
  {
    this.currentDialog = null;
    this.pending.removeAllElements();
  }

  public final void start() {
    // Re-shows a dialog that was built while it could not be pushed.
    if (this.currentDialog != null)
      MainCanvas.getInstance().pushWidget(this.currentDialog);
  }

  public final int handleEvent(int eventId, int command, int arg1, int arg2, Object source, Object param1, Object param2)
  {
    switch (eventId)
    {
    case 90005:
    {
      GameMidlet midlet = GameMidlet.getInstance();
      switch (command)
      {
      case 801000:
        // Relay callbacks are reposted as 900001 events so the work below runs from the midlet's
        // event queue; arg1 is the alert type, which picks the tone.
        midlet.postEvent(this, 900001, 1, arg1, 0, source, null, null);
        break;
      case 801001:
        midlet.postEvent(this, 900001, 2, 0, 0, source, null, null);
        break;
      case 801002:
        midlet.postEvent(this, 900001, 3, 0, 0, source, null, null);
        break;
      case 801003:
        midlet.postEvent(this, 900001, 4, arg1, 0, source, null, null);
        break;
      case 801004:
        Config config = (Config)source;
        // Quiet hours as hours of the day, compared with currentHour below.
        this.quietStart = config.getInt(4200, 0);
        this.quietEnd = config.getInt(4201, 0);
      }
      break;
    }
    case 90006:
      switch (command)
      {
      case 406:
        GraphicsWrapper gw = (GraphicsWrapper)source;
        Rect rect = (Rect)param1;
        Notification entry = (Notification)param2;
        gw.setColor(0);
        try
        {
          // The row text is the type's format string filled with the count, cut with an ellipsis
          // 30 pixels short of the row width.
          gw.drawStringEllipsis(MessageFormat.format(UiStrings.alertFormats[entry.type], String.valueOf(entry.count)), 20, 2, rect.width - 30);
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
      break;
    case 900001:
      switch (command)
      {
      case 1:
        // A null queue comes from the relay in state 2: only repaint.
        if (source == null) {
          MainCanvas.getInstance().refreshAll();
          return 0;
        }
        this.pending.removeAllElements();
        this.pending.appendVector((ModCountVector)source);
        int showDialog = 1;
        Notification n = null;
        Config config = (Config)RuntimeUtils.getAttribute("service.configuration.main");
        int state;
        if ((state = config.getInt(100, 0)) != 2)
        {
          GameMidlet midlet = GameMidlet.getInstance();
          Displayable cur;
          // If the app's screen is hidden, it is made current again and the midlet is asked to
          // resume, so the alert can be seen.
          if (((cur = Display.getDisplay(midlet).getCurrent()) != null) && (!cur.isShown()) && (state != 2))
          {
            if (cur != null)
              Display.getDisplay(midlet).setCurrent(cur);
            midlet.resumeRequest();
          }
          // a single notification with a single item gets its own alert instead of a list
          if ((this.pending.size() == 1) && ((n = (Notification)this.pending.elementAt(0)).count == 1))
          {
            showDialog = 0;
          }
          if (this.currentDialog != null) {
            MainCanvas.getInstance().removeWidget(this.currentDialog);
            this.currentDialog = null;
          }
          boolean playing = false;
          switch (GameMidlet.getInstance().currentId())
          {
          case 1:
          case 2:
          case 3:
            playing = true;
          }
          int canShow = 1;
          if (showDialog != 0)
          {
            ItemList list = new ItemList();
            list.items = this.pending;
            OptionDialog dialog = new OptionDialog("Notifications", list, 51001, 51002);

            // A zero answer from the dialog's source to 90006/100 keeps the dialog from being
            // stored or shown.
            if (dialog.source.handleEvent(90006, 100, 0, 0, null, null, null) == 0)
              canShow = 0;
            dialog.renderer = this;
            dialog.listener2 = this;
            if (canShow != 0)
              this.currentDialog = dialog;
          }
          else
          {
            ListPanel alert = new ListPanel("Notifications");
            alert.target = n;
            String message = MessageFormat.format("{0}\n{1}", n.args);
            if ("".equals(message.trim()))
            {
              // With no sender or subject text nothing is shown and no sound plays.
              return 0;
            }
            alert.setText(message);
            alert.attachRoot(new RecordData(2, this, 3, "Ok", 51001, "", 0, "Cancel", 51002, null, 1));
            this.currentDialog = alert;
          }

          // Outside current ids 1 to 3 the dialog waits in currentDialog for start().
          if ((playing) && (this.currentDialog != null) && (canShow != 0)) {
            MainCanvas.getInstance().pushWidget(this.currentDialog);
          }
          int direction;
          // Key 101 picks the signal: 1 tone only, 2 vibrate only, 3 silence, which also skips the
          // quiet-hours check.
          if ((direction = config.getInt(101, 0)) == 3) {
            break;
          }
          // quiet hours: stay silent between quietStart and quietEnd on the enabled days
          if (config.getInt(4000, 1) == 1)
          {
            // After more than 24 hours (86,400,000 ms) the day start is refreshed, so delta counts
            // from today's midnight.
            long delta = System.currentTimeMillis() - this.lastCheckTime;
            if (delta > 86400000L)
            {
              updateDayStart();
              delta = System.currentTimeMillis() - this.lastCheckTime;
            }
            // Config key 4100 plus the weekday turns quiet hours on for that day.
            if (config.getInt(4100 + this.dayOfWeek, 0) != 0)
            {
              // Example: at 23:30 currentHour is 23; with quietStart 22 and quietEnd 7 the
              // wrapping branch returns silently, while at 07:10 the hour 7 is not below 7 and the
              // tone plays.
              int currentHour = (int)(delta / 3600000L);
              if (this.quietStart != this.quietEnd)
              {
                if (this.quietStart < this.quietEnd) {
                  if ((this.quietStart < currentHour) && (currentHour < this.quietEnd))
                    return 0;
                }
                else if ((this.quietStart < currentHour) || (currentHour < this.quietEnd)) {
                  return 0;
                }
              }
            }
          }
          switch (direction)
          {
          case 0:
            midlet.vibrate2();
            // vibrates, then also plays the tone
          case 1:
            int soundPropertyKey = 1100;
            int volumePropertyKey = 1101;
            // Types 1 and 2 use keys 2100/2101 and 3100/3101; type 0 and any other value use
            // 1100/1101.
            switch (arg1)
            {
            case 0:
              soundPropertyKey = 1100;
              volumePropertyKey = 1101;
              break;
            case 1:
              soundPropertyKey = 2100;
              volumePropertyKey = 2101;
              break;
            case 2:
              soundPropertyKey = 3100;
              volumePropertyKey = 3101;
              break;
            }

            int level = config.getInt(volumePropertyKey, 0);
            // The volume setting is scaled by 25, so level 4 plays at 100.
            midlet.playSound("/tone/".concat(config.getString(soundPropertyKey, "")), "audio/midi", level * 25);
            break;
          case 2:
            midlet.vibrate2();
            break;
          }
        }
        break;
      case 2:
        // After the relay drops a type, the stored list follows its queue.
        this.pending.removeAllElements();
        this.pending.appendVector((ModCountVector)source);
        break;
      case 3:
        byte[] icon;
        if ((icon = (byte[])source) != null)
        {
          // Downloaded photo bytes replace image 404 in the "user" skin before everything
          // repaints.
          Skin.getSkin("user").putImage(404, Image.createImage(icon, 0, icon.length));
        }
        MainCanvas.getInstance().refreshAll();
        break;
      case 4:
        ListPanel dialog = new ListPanel("Notifications");
        dialog.attachRoot(new RecordData(2, this, 1, "Ok", 0, "", 0, "", 0, null, 1));
        String message = "";
        // arg1 1 means source describes a message or call result whose category picks a result
        // text; any other value carries the text itself. The popup closes after 10 seconds.
        switch (arg1)
        {
        case 1:
          ImageTools info = (ImageTools)source;
          String sysBundle = "";
          int index = -1;
          String messagePattern;
          if (info.type == 3)
          {
            index = KeyIndexTable.indexOfPrimaryKey(info.category);
            messagePattern = "Message to {0}\n{1}";
          }
          else
          {
            index = KeyIndexTable.indexOfSecondaryKey(info.category);
            messagePattern = "Call to {0}\n{1}";
          }

          if (index != -1)
            sysBundle = UiStrings.resultMessages[index];
          message = MessageFormat.format(messagePattern, info.name, sysBundle);
          break;
        default:
          message = (String)source;
        }

        dialog.setText(message);
        dialog.scheduleTimeout(10000);
        MainCanvas.getInstance().pushWidget(dialog);
      }
      break;
    case 900000:
      switch (command)
      {
      case 51001:
        Notification n;
        // source is the chosen row or the alert's target Notification.
        if ((n = (Notification)source) != null)
        {
          // Several items open the type's tab; a single item is looked up by type and the server
          // id kept in message, then opened as a MailRecord.
          if (n.count > 1)
          {
            switch (n.type)
            {
            case 0:
            case 1:
            case 2:
              GameMidlet target = GameMidlet.getInstance();
              int tabIndex = offsets[n.type];
              jz e = new jz(tabIndex, 1, n.type, 0, null, null, null);
              target.command(2, e);
            }
          }
          else switch (n.type)
            {
            case 0:
            case 1:
            case 2:
              int type = n.type;
              String messageId = n.message;
              PushService pushService = (PushService)RuntimeUtils.getAttribute("service.push");

              MessageItem item = pushService.findItem(type, messageId);
              MailRecord mailItem = new MailRecord();
              pushService.updateItem(item, mailItem);
              jz e2 = new jz(0, 10, 0, 0, n, null, null);
              GameMidlet.getInstance().command(3, new jz(0, 10, 0, 0, mailItem, null, null));
            }

          // Either way the relay is then asked, through the queue, to remove this type.
          NotificationRelay service = (NotificationRelay)RuntimeUtils.getAttribute("service.notification");
          int tab = n.type;
          EventQueue queue = (EventQueue)RuntimeUtils.getAttribute("service.queue");
          queue.enqueueWithTarget(service, 90005, 81001, tab, 0, null, null, null);
        }
      }
    }
    return 0;
  }
}
