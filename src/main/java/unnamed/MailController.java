/*
 * Acts as the controller of the mail folder screen. It takes events from the message list screen,
 * from the push service it observes and from notifications it reposts to itself, and turns them
 * into store calls, navigation and screen updates. Target 100 opens the screen and, when a
 * different folder is requested, resets the list view, loads that folder's slot and shows the
 * empty-folder menu. Store notifications arrive as target 900002 and are reposted as 90005, where
 * they refresh the status line, menu and rows only for the folder being shown. Menu commands under
 * target 900000 act on the selected message, which they read through the list view and the push
 * service. The folderIndex field is shared with MailListView, which reads it to rebuild the status
 * line.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public class MailController extends BaseScreen
{

    // Model
    protected int folderIndex = -1;

    // View
    private MailListView listView;

    /**
     * Supplies the URL opened by menu action 120.
     */
    private AdRotator urlBuilder = new AdRotator();

    public MailController()
    {
        // Registers this controller with the push service stored under the "service.push" runtime
        // attribute, so store notifications reach handleEvent. The list view is created afterwards
        // and starts with no folder.
        PushService pushService = ( PushService ) RuntimeUtils.getAttribute( "service.push" );
        pushService.addObserver( this );

        folderIndex = -1;
        listView = new MailListView( this );
    }

    /**
     * Dispatches on target, then on action, with what, where and data carrying the event's
     * arguments. Every path returns 0 except the folder query under target 900002, which returns 1
     * when the given store is the folder on screen. Commands that need a selected message also
     * return 0 early when there is none.
     */
    public final int handleEvent( int target, int action, int what, int where, Object data, Object arg1, Object arg2 )
    {
        switch ( target )
        {
            case 100 :
            {
                MessageListScreen screen = ( MessageListScreen )
                        BaseScreen.getScreen( 2, true );

                // When the screen's state is 1 it gets wired up. Commands it does not handle
                // itself are forwarded to this controller through setNext, and the list view
                // becomes its row adapter.
                if ( screen.state == 1 )
                {
                    screen.setNext( this );
                    screen.attachListener( listView );
                }

                if ( data != null )
                {
                    // The request carries a mode in arg1 and a folder index in arg2. Mode 1 naming
                    // a folder other than the current one switches folders.
                    jz firstEvent = ( jz )data;
                    if ( firstEvent.arg1 == 1
                            && folderIndex != firstEvent.arg2 )
                    {
                        // folderIndex is set first because the 90005 handlers below accept a
                        // notification only when its what equals it. init drops the previous
                        // folder and any filter. The status shows zero counts until the store
                        // reports the real ones.
                        folderIndex = firstEvent.arg2;
                        listView.init();

                        PushService pushService
                                = ( PushService ) RuntimeUtils.getAttribute( "service.push" );
                        pushService.loadSlot( folderIndex );

                        screen.setStatus( MessageFormat.format(
                                UiStrings.folderTitles[ folderIndex ]
                                , String.valueOf( 0 )
                                , String.valueOf( 0 ) ) );
                        screen.showMenu( folderIndex );
                    }

                    // Text in data2 starts a filter at once, using arg1 as the filter type.
                    if ( firstEvent.data2 != null )
                        listView.startFiltering( firstEvent.arg1, ( String )
                                firstEvent.data2 );
                }
                // The screen's view is shown on every target 100 event, whether or not the folder
                // changed.
                MainCanvas.getInstance().showWidget( screen.getView() );
                break;
            }
            case 105 :
            {
                // Shows the message list screen without touching the loaded folder or the filter
                // state.
                BaseScreen.showScreen( 2, true );
                break;
            }
            case 90005 :
            {
                // Notifications reposted from target 900002 land here. Their what names the folder
                // concerned, so every case ignores folders other than the one shown.
                MessageListScreen screen = ( MessageListScreen )
                        BaseScreen.getScreen( 2, true );

                switch ( action )
                {
                    case 2 :
                    {
                        if ( what == folderIndex )
                        {
                            // data is the updated store for this folder. The status fills the
                            // folder's title pattern with its unread count and lastIndex.
                            listView.folder = ( MessageStore ) data;

                            // Update UI to reflect new information.
                            screen.setStatus( MessageFormat.format(
                                    UiStrings.folderTitles[ folderIndex ]
                                    , String.valueOf( listView.folder.unreadCount )
                                    , String.valueOf( listView.folder.lastIndex ) ) );
                            screen.updateMenu( folderIndex );
                            screen.refreshView();
                        }
                        break;
                    }
                    case 3 :
                    {
                        if ( what == folderIndex )
                        {
                            listView.folder = ( MessageStore ) data;

                            // Update UI to reflect new information.
                            screen.setStatus( MessageFormat.format(
                                    UiStrings.folderTitles[ folderIndex ]
                                    , String.valueOf( listView.folder.unreadCount )
                                    , String.valueOf( listView.folder.lastIndex ) ) );
                            screen.updateMenu( folderIndex );
                            // Unlike action 2, which calls refreshView, this action calls
                            // releaseView. That cancels the screen's row refresh task and hides
                            // its spinner, ending the loading phase started by showMenu.
                            screen.releaseView();
                        }
                        break;
                    }
                    case 4 :
                    {
                        if ( what == folderIndex )
                        {
                            // While a filter result is shown, the removed item in data is also
                            // taken out of the selection, so the filtered rows stay in step with
                            // the store.
                            if ( listView.selectionMode )
                            {
                                MessageItem item = ( MessageItem ) data;
                                listView.selection.removeElement( item );
                            }

                            listView.refresh();
                            listView.list.repaint();

                            // Update UI to reflect new information.
                            screen.setStatus( MessageFormat.format(
                                    UiStrings.folderTitles[ folderIndex ]
                                    , String.valueOf( listView.folder.unreadCount )
                                    , String.valueOf( listView.folder.lastIndex ) ) );
                            screen.updateMenu( folderIndex );
                        }
                        break;
                    }
                    case 7 :
                    {
                        if ( what == folderIndex )
                        {
                            listView.refresh();
                            screen.updateMenu( folderIndex );
                        }
                        break;
                    }
                    case 8 :
                    {
                        if ( what == folderIndex )
                        {
                            // where is the item's position in the store, and the repainted row is
                            // size - 1 - where. For example, with 10 items a change at store
                            // position 2 repaints row 7.
                            screen.setStatus( MessageFormat.format(
                                    UiStrings.folderTitles[ folderIndex ]
                                    , String.valueOf( listView.folder.unreadCount )
                                    , String.valueOf( listView.folder.lastIndex ) ) );
                            // Rows are shown in reverse order of the store.
                            listView.list.repaintRow(
                                    listView.handleEvent(
                                            90006
                                            , 100
                                            , 0, 0
                                            , null, null, null )
                                    - 1 - where );
                            listView.list.reload();
                            screen.updateMenu( folderIndex );
                        }
                        break;
                    }
                    case 9 :
                    {
                        if ( what == folderIndex )
                        {
                            screen.setStatus( MessageFormat.format(
                                    UiStrings.folderTitles[ folderIndex ]
                                    , String.valueOf( listView.folder.unreadCount )
                                    , String.valueOf( listView.folder.lastIndex ) ) );

                            listView.refresh();
                            listView.list.repaint();
                        }
                        break;
                    }
                }
                break;
            }
            case 900000 :
            {
                // Command from menu.
                switch ( action )
                {
                    case 120 :
                    {
                        try
                        {
                            ( ( MIDlet ) GameMidlet.getInstance() ).platformRequest( urlBuilder.currentUrl() );
                        }
                        catch ( Exception e )
                        {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case 1000 :
                    {
                        // Open needs a selected message, copied into a MailRecord by
                        // selectedMessage. Draft (3) navigates to target 7 in mode 5 with the
                        // record. Outbox (5) does nothing, matching the screen's disabled Open key
                        // there. Every other folder issues command 3 with the record.
                        MailRecord item = selectedMessage();
                        if ( item == null )
                            return 0;

                        if ( folderIndex == 3 /* Draft */ )
                            GameMidlet.getInstance().navigate( 7, new jz( 5, 0, 0, 0, item, null, null )
                            );
                        else if ( folderIndex != 5 )
                            GameMidlet.getInstance().command( 3, new jz( 0, 10, 0, 0, item, null, null ) );

                        break;
                    }
                    case 1001 :
                    {
                        RuntimeUtils.getAttribute( "service.info" );
                        int id;

                        // The URL id depends on the folder: 2 gives 1030, Sent (4) gives 1090, and
                        // any other folder, including -1, gives 1010. The URL built from that id
                        // is issued as command -255.
                        switch ( folderIndex )
                        {
                            case 2 :
                                id = 1030;
                                break;
                            case 4 : /* Sent */
                                id = 1090;
                                break;
                            default :
                                id = 1010;
                                break;
                        }

                        AppService pushService = ( AppService )
                                RuntimeUtils.getAttribute( "app.serv" );
                        String urlFormat = pushService.buildUrl( id );
                        GameMidlet.getInstance().command( -255, urlFormat );
                        break;
                    }
                    case 1025 :
                    {
                        // what is -1 for Delete All and 0 for Delete, as the screen's Edit menu
                        // sends them. count is the list view's row count, which in filter mode is
                        // the selection size. The plural text appears only for Delete All with
                        // more than one row; for example, 4 rows gives "these 4 items".
                        ListPanel panel = new ListPanel( ( what == -1 ? "Delete All" : "Delete" ) );
                        int count = listView.handleEvent(
                                90006
                                , 100
                                , 0, 0
                                , null, null, null );

                        panel.setText( ( what == -1
                                        ? ( count > 1
                                        ? MessageFormat.format( "Are you sure you want to delete these {0} items?"
                                        , String.valueOf( count ) )
                                        : "Are you sure you want to delete this item?" )
                                        : "Are you sure you want to delete this item?" ) );

                        // The Ok key of the confirmation carries action 2003 for Delete All or
                        // 2002 for Delete, and both come back to this method. Cancel carries
                        // action 0.
                        panel.attachRoot( new RecordData( 2, this, 3, "Ok", ( what == -1 ? 2003 : 2002 ),
                                "", 0, "Cancel", 0, null, 1 ) );
                        MainCanvas.getInstance().pushWidget( panel );
                        break;
                    }
                    case 1026 :
                    {
                        // Back first leaves a filter result if one is shown. Only from the
                        // unfiltered list does it call GameMidlet.clearContext(3, 4) and issue
                        // command 1 with the current folder.
                        if ( listView.selectionMode )
                            listView.reset();
                        else
                        {
                            GameMidlet.clearContext( 3, 4 );
                            GameMidlet.getInstance()
                                    .command( 1,
                                            new jz( 0, 11, this.folderIndex, 0, null, null, null ) );

                        }
                        break;
                    }
                    case 1100 :
                    {
                        Config data2 = selectedMessage();
                        if ( data2 == null )
                            return 0;
                        // Open WAP takes the URL from field 1014 of the selected record, or an
                        // empty string when the field is absent. The app service's session id is
                        // appended before the URL is issued as command -255.
                        String urlFormat = data2.getString( 1014, "" );

                        AppService pushService = ( AppService )
                                RuntimeUtils.getAttribute( "app.serv" );
                        urlFormat = pushService.appendSessionId( urlFormat );

                        GameMidlet.getInstance().command( -255, urlFormat );
                        break;
                    }
                    case 1200 : /* Compose */
                        // Compose navigates to target 7 in mode 0 with no record and needs no
                        // selection.
                        GameMidlet.getInstance().navigate( 7, new jz( 0, 0, 0, 0, null, null, null ) );
                        break;

                    case 1201 :
                    {
                        MailRecord item = selectedMessage();

                        if ( item == null )
                            return 0;

                        // The navigation modes differ from the menu's what. what 0 gives mode 1
                        // without the record, Reply gives 2, Reply All gives 4 and Forward gives
                        // 3. A message must be selected even for what 0.
                        switch ( what )
                        {
                            case 0 :
                                GameMidlet.getInstance().navigate( 7, new jz( 1, 0, 0, 0, null, null, null ) );
                                break;
                            case 1 : /* Reply */
                                GameMidlet.getInstance().navigate( 7, new jz( 2, 0, 0, 0, item, null, null ) );
                                break;
                            case 2 : /* Reply All */
                                GameMidlet.getInstance().navigate( 7, new jz( 4, 0, 0, 0, item, null, null ) );
                                break;
                            case 3 : /* Forward */
                                GameMidlet.getInstance().navigate( 7, new jz( 3, 0, 0, 0, item, null, null ) );
                                break;
                        }
                        break;
                    }
                    case 1202 : /* Compose operations for wap mail */
                    {
                        Config data2 = selectedMessage();
                        if ( data2 == null )
                            return 0;

                        // The URL is built as field 2005 + "&func=" + name + "&id=" + field 1007;
                        // for Reply it ends in "&func=reply&id=" followed by field 1007. Compose
                        // ignores that base and issues app URL 1070 with no session id appended. A
                        // what outside 0 to 3 leaves func empty.
                        String urlFormat = data2.getString( 2005, "" );
                        urlFormat += "&func=";

                        switch ( what )
                        {
                            case 0 : /* Compose */
                            {
                                AppService pushService = ( AppService )
                                        RuntimeUtils.getAttribute( "app.serv" );
                                urlFormat = pushService.buildUrl( 1070 );
                                GameMidlet.getInstance().command( -255, urlFormat );
                                return 0;
                            }
                            case 1 : /* Reply */
                                urlFormat += "reply";
                                break;
                            case 2 : /* Reply All */
                                urlFormat += "reply_all";
                                break;
                            case 3 : /* Forward */
                                urlFormat += "forward";
                                break;
                        }
                        urlFormat += ( "&id=" + data2.getString( 1007, "" ) );

                        AppService pushService = ( AppService )
                                RuntimeUtils.getAttribute( "app.serv" );
                        urlFormat = pushService.appendSessionId( urlFormat );

                        GameMidlet.getInstance().command( -255, urlFormat );
                        break;
                    }
                    case 1203 : /* Mark as */
                    {
                        MessageListScreen screen = ( MessageListScreen )
                                BaseScreen.getScreen( 2, true );
                        // The item is the store object at the screen's selected row, read from the
                        // list view in display order.
                        MessageItem item = ( MessageItem )
                                this.listView.getItem( screen.selectedIndex() );
                        PushService pushService = ( PushService )
                                RuntimeUtils.getAttribute( "service.push" );

                        switch ( what )
                        {
                            // Spam and Saved record their change (alert 4, 5) and then hand the item
                            // on; Read and Unread change the read state.
                            case 1 : /* Spam */
                                pushService.setItemState( item, 4 );
                                pushService.insertItem( item );
                                break;
                            case 2 : /* Saved */
                                pushService.setItemState( item, 5 );
                                pushService.moveItemTo( item, 6 );
                                break;
                            case 3 : /* Read */
                                pushService.setItemType( item, 1 );
                                break;
                            case 4 : /* Unread */
                                pushService.setItemType( item, 0 );
                                break;
                        }
                        break;
                    }
                    case 1204 : /* Search options */
                    {
                        switch ( what )
                        {
                            case 1 : /* By keyword */
                            {
                                // Keyword search opens a text entry dialog with this controller as
                                // listener and 100 as its id. A keyword delivered as target
                                // 3000000, action 100 is filtered with type 1.
                                ScreenRequest request = DialogFactory.create(
                                        this, 100,
                                        "Enter Keyword", "", 0, 999, null,
                                        false, "", 0, 0, null );
                                GameMidlet.getInstance().setScreen( request );
                                break;
                            }
                            case 2 : /* By account */
                            {
                                // Account search lists the accounts held under
                                // "service.info.accounts". The dialog uses actions 2008 and 2009,
                                // which this method handles by filtering with type 2 on the chosen
                                // string in data.
                                ItemList itemList = new ItemList();
                                itemList.items =
                                        ( ModCountVector ) RuntimeUtils.getAttribute( "service.info.accounts" );
                                OptionDialog screen2 = new OptionDialog( "Select Account", itemList,
                                        2008, 2009 );
                                screen2.listener2 = this;
                                MainCanvas.getInstance().pushWidget( screen2 );

                                break;
                            }
                            case 3 : /* Has attachment */
                                listView.startFiltering( 3, "" );
                                break;
                            case 4 : /* Unread */
                                listView.startFiltering( 4, "" );
                                break;
                        }
                        break;
                    }
                    case 2001 : /* Go to folder */
                    {
                        // Unlike target 100, this only changes folderIndex and loads the slot. The
                        // list view, status and menu are not reset here; the 90005 handlers above
                        // update them when notifications for the new folder arrive.
                        this.folderIndex = what;
                        PushService pushService = ( PushService )
                                RuntimeUtils.getAttribute( "service.push" );
                        pushService.loadSlot( this.folderIndex );
                        break;
                    }
                    case 2002 : /* Delete item */
                    {
                        MessageListScreen screen = ( MessageListScreen )
                                BaseScreen.getScreen( 2, true );
                        // Inbox (0) and Saved (6) move the item to Deleted (7). Every other
                        // folder, including Deleted itself, passes it to insertItem.
                        MessageItem item = ( MessageItem )
                                this.listView.getItem( screen.selectedIndex() );
                        PushService pushService = ( PushService )
                                RuntimeUtils.getAttribute( "service.push" );
                        /* outside inbox and saved, delete right away */
                        if ( folderIndex != 0
                                && folderIndex != 6 )
                            pushService.insertItem( item );
                        else
                            pushService.moveItemTo( item, 7 );
                        break;
                    }
                    case 2003 : /* Delete all */
                    {
                        PushService pushService = ( PushService )
                                RuntimeUtils.getAttribute( "service.push" );
                        // In filter mode only the filtered messages are affected, and the filter
                        // is then left. Otherwise the whole folder is deleted, or, from Inbox and
                        // Saved, moved by store id to Deleted (7).
                        if ( listView.selectionMode )
                        {
                            if ( folderIndex != 0
                                    && folderIndex != 6 )
                                pushService.deleteItems( folderIndex, listView.selection );
                            else
                            {
                                /* from inbox and saved, move these messages to the deleted folder */
                                pushService.moveItems( listView.folder.storeId, listView.selection,
                                        7 );
                            }

                            // reset runs only after the selection has been handed to the store
                            // call, because it clears the selection.
                            listView.reset();
                        }
                        else if ( folderIndex != 0
                                && folderIndex != 6 )
                            pushService.delete( folderIndex );
                        else
                            pushService.move( listView.folder.storeId, 7 );
                        break;
                    }
                    case 2008 :
                    case 2009 :
                        // Null data leaves the list unchanged.
                        if ( data != null )
                            listView.startFiltering( 2, ( String ) data );
                        break;

                    case 2010 :
                        // 2010 is the action on the Cancel key of the filtering progress form.
                        // reset leaves filter mode and restores the folder title.
                        listView.reset();
                        break;
                } /* target : action */
                break;
            }
            case 900002 :
            {
                switch ( action )
                {
                    case 1 :
                    {
                        MessageStore store = ( MessageStore ) data;
                        // Answers whether the given store is the folder on screen: 1 if its
                        // storeId equals folderIndex, else 0.
                        if ( store.storeId == folderIndex )
                            return 1;
                        return 0;
                    }
                    default :
                        // Event to send to list view.
                        GameMidlet.getInstance().postEvent( this, 90005, action, what, where, data, arg1, arg2 );
                        break;
                }
                break;
            }
            case 3000000 :
            {
                switch ( action )
                {
                    case 100 :
                    {
                        // A string in arg1 is filtered as a keyword search, type 1.
                        String filter = ( String ) arg1;
                        listView.startFiltering( 1, filter );

                        break;
                    }
                }
                break;
            }
        } /* source */
        return 0;
    }

    /**
     * Returns the selected message as a new MailRecord that the push service fills from the store
     * item. It returns null when the list reports no rows or the selected row has no item. With no
     * folder loaded, size reports 1, so in that case the null comes from getItem.
     */
    private MailRecord selectedMessage()
    {
        MailListView listView = this.listView;
        if ( listView.size() == 0 )
            return null;

        MessageListScreen screen = ( MessageListScreen )
                BaseScreen.getScreen( 2, true );
        MessageItem item = ( MessageItem )
                this.listView.getItem( screen.selectedIndex() );
        if ( item == null )
            return null;

        PushService pushService = ( PushService )
                RuntimeUtils.getAttribute( "service.push" );
        MailRecord amContact = new MailRecord();
        pushService.updateItem( item, amContact );
        return amContact;
    }

    /**
     * Both helpers ignore their arguments and return screen id 2, which MailListView casts to
     * MessageListScreen.
     */
    static Scene screenOf( MailController navigator, int screenId, boolean graft )
    {
        return BaseScreen.getScreen( 2, true );
    }

    static Scene screenOfCurrent( MailController navigator, int screenId, boolean graft )
    {
        return BaseScreen.getScreen( 2, true );
    }
}
