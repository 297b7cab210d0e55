/*
 * Collects alert events into one Notification per alert type and reports that list to listener.
 * The post methods only enqueue events addressed to this object on the shared service queue, so
 * every update happens later inside handleEvent, in queue order. Command 81000 merges an alert,
 * 81002 reports the queue, 81001 drops one type and 81003 stores profile data and may fetch a
 * photo; results go out as 801000 to 801004. listener must be set before events or applyConfig
 * run.
 */
package unnamed;

public final class NotificationRelay
  implements Plugin, EventHandler
{
  /**
   * Entries in arrival order; the 81000 search adds a new entry only when no entry of that type
   * exists. It is passed to the listener by reference.
   */
  private final ModCountVector queue = new ModCountVector();
  public EventHandler listener;
  private int state;
  private int lastType;

  public NotificationRelay()
  {
    RuntimeUtils.setAttribute("service.notification", this);
  }

  public final void postAlert(IntHashMap properties)
  {
    EventQueue queue = (EventQueue)RuntimeUtils.getAttribute("service.queue");
    queue.enqueueWithTarget(this, 90005, 81000, 0, 0, properties, null, null);
  }

  public final void postInfo(MailRecord mail)
  {
    EventQueue queue = (EventQueue)RuntimeUtils.getAttribute("service.queue");
    queue.enqueueWithTarget(this, 90005, 81003, 0, 0, mail, null, null);
  }

  public final void finish()
  {
    EventQueue queue = (EventQueue)RuntimeUtils.getAttribute("service.queue");
    queue.enqueueWithTarget(this, 90005, 81002, 0, 0, null, null, null);
  }

  public final int handleEvent(int eventId, int command, int arg1, int arg2, Object source, Object param1, Object param2)
  {
    switch (eventId)
    {
    case 900001:
      switch (command)
      {
      case 900020:
        // Photo bytes requested in 81003 arrive here and are passed on unchanged as 801002.
        byte[] data = (byte[])source;
        this.listener.handleEvent(90005, 801002, 0, 0, data, null, null);
      }
      break;
    case 90005:
      switch (command)
      {
      case 81000:
        if (this.state != 2)
        {
          IntHashMap props = (IntHashMap)source;
          String eventName = (String)props.get(2);
          Object info = props.get(1);
          // Key 3 is an optional count parsed with -1 as default; -1 means key 1 holds one
          // MessageItem, any other value means key 1 holds the type as text.
          int value = RuntimeUtils.parseInt((String)props.get(3), -1);
          if (!"alert".intern().equals(eventName))
            return 0;

          int type;
          if (value != -1)
          {
            type = RuntimeUtils.parseInt((String)props.get(1), -1);
          }
          else {
            MessageItem item = (MessageItem)info;
            if ((item.type == 0) || (item.type == 1) || (item.type == 2))
              type = item.type;
            else
              return 0;
          }
          Notification notification = null;
          // The loop stops on the first entry of the wanted type, but with no match it leaves the
          // last entry in notification, which the next check clears.
          for (int i = 0; (i < this.queue.size()) && ((notification = (Notification)this.queue.elementAt(i)).type != type); i++);
          if ((notification != null) && (notification.type != type))
            notification = null;
          if (notification == null)
          {
            notification = new Notification();
            notification.type = type;
            this.queue.addElement(notification);
          }
          // Example: two alerts of type 1 without a count give count 2; a later alert with count 5
          // raises it to 7.
          if (value < 0)
            notification.count += 1;
          else {
            notification.count += value;
          }
          this.lastType = type;
          switch (type)
          {
          case 0:
          case 1:
          case 2:
            // A count of 0 adds nothing, so the entry keeps what it shows.
            if (value == 0)
              break;
            // Only the first single item keeps sender, subject and server id, used for a one-item
            // alert and for opening that item; any larger count clears them.
            if ((notification.count == 1) && (value < 0))
            {
              MessageItem messageItem;
              notification.args = new Object[] { (messageItem = (MessageItem)info).fromAddress, messageItem.subject };
              notification.message = messageItem.serverId;
            }
            else {
              notification.args = null;
              notification.message = null;
            }
          }
        }

        break;
      case 81001:
        // Drops the entries of type arg1, then sends what remains as 801001.
        for (int i = 0; i < this.queue.size(); i++)
        {
          Notification notification;
          if ((notification = (Notification)this.queue.elementAt(i)).type == arg1)
            this.queue.removeElementAt(i);
        }
        this.listener.handleEvent(90005, 801001, 0, 0, this.queue, null, null);
        break;
      case 81002:
        if (this.state != 2)
        {
          // In state 2 a null queue tells the listener to repaint without alerting.
          this.listener.handleEvent(90005, 801000, this.lastType, 0, this.queue, null, null);
        }
        else {
          this.listener.handleEvent(90005, 801000, 0, 0, null, null, null);
        }
        break;
      case 81003:
        MailRecord mail = (MailRecord)source;
        // Photo server id and number are stored under 1140 and 1141 and saved; a photo is fetched
        // only when key 1014 is set, replying to this object as 900001/900020.
        IntHashMap info = (Config)RuntimeUtils.getAttribute("service.info");

        String iconServerId = mail.getString(1014, "");
        String photoServerId = mail.getString(5004, "");
        String number = mail.getString(5005, "");
        info.put(1140, photoServerId);
        info.put(1141, String.valueOf(number));
        AppService service = (AppService)RuntimeUtils.getAttribute("app.serv");

        service.requestSave();
        if (!"".equals(iconServerId))
        {
          String photoSize = RuntimeUtils.getProperty("photo.size", "64x64");
          CmrRequestHandler crh = (CmrRequestHandler)RuntimeUtils.getAttribute("handler.ch");
          crh.createPhotoRequest(this, 900001, 900020, mail.getString(5003, ""), photoSize);
        }

        break;
      case 81004:
        this.listener.handleEvent(90005, 801003, arg1, arg2, source, param1, param2);
      }
      break;
    }

    return 0;
  }

  public final long getIntervalMillis()
  {
    return 0L;
  }

  public final void applyConfig(Config configuration)
  {
    // Config key 100 is the state; 2 blocks new alerts and empties the queue.
    this.state = configuration.getInt(100, 0);
    this.listener.handleEvent(90005, 801004, 0, 0, configuration, null, null);
    if (this.state == 2)
      this.queue.clear();
  }

  public final void attach(AppService manager)
  {
  }
}
