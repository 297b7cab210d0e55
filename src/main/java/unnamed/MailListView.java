/*
 * Supplies the message list's rows: either the loaded store's items in reverse order or, after a
 * filter, the result vector in its own order. MailController assigns folder and calls init,
 * refresh, reset and startFiltering. The list layout uses handleEvent target 90006 to ask for
 * sizes and indices and to attach itself. A filter runs in two steps: startFiltering shows a
 * progress form and queues a request, and the result, arriving as target 90005 action 5 or 6,
 * switches to selection mode and removes the form.
 */
package unnamed;

final class MailListView implements ItemSource
{
    /**
     * The layout fed by this source. It must be attached through target 90006, action 102, before
     * refresh, reset or a filter result runs.
     */
    protected ListViewLayout list;

    private RootLayer progressForm;

    protected MessageStore folder;
    /**
     * Filter result shown in place of the folder while selectionMode is true; null otherwise.
     */
    protected ModCountVector selection;
    protected boolean selectionMode;
    /**
     * True from startFiltering until reset or init. Filter results that arrive while it is false
     * are ignored.
     */
    private boolean filtering;

    private final MailController owner;

    MailListView( MailController owner )
    {
        this.owner = owner;
    }

    public final void init()
    {
        // Drops folder and filter state, so no store items are shown until a new store is
        // assigned.
        folder = null;
        selection = null;
        selectionMode = false;
        filtering = false;

        if ( list != null )
            list.reload();
    }

    public final Object getItem( int index )
    {
        if ( selectionMode )
            return selection.elementAt( index );

        if ( folder == null || folder.items.size() <= 0 )
            return null;

        // Items are stored in reverse order of their display index.
        int pos = folder.items.size() - 1 - index;
        // For example, with 5 stored items, display index 0 maps to position 4 and index 4 to
        // position 0. An index past the end gives a negative position and returns null.
        return ( pos >= 0
                ? folder.items.elementAt( pos )
                : null );
    }

    public final int handleEvent( int target, int action, int what, int where, Object data, Object arg1, Object arg2 )
    {
        switch ( target )
        {
            case 90005 :
            {
                switch ( action )
                {
                    case 5 :
                    case 6 :
                    {
                        if ( filtering )
                        {
                            // data is the filter result. The first row is selected only when the
                            // result is non-empty.
                            selection = ( ModCountVector ) data;
                            selectionMode = true;
                            if ( selection.size() > 0 )
                                list.setSelectedIndex( 0 );
                            list.reload();

                            MessageListScreen
                                    screen = ( MessageListScreen )
                                    MailController.screenOf( owner, 2, true );

                            // The progress form pushed by startFiltering is removed here. Action 5
                            // then refreshes the screen's view and action 6 releases it.
                            MainCanvas.getInstance().removeWidget( progressForm );
                            if ( action == 5 )
                                screen.refreshView();
                            else
                                screen.releaseView();

                            String statusTxt;
                            statusTxt = "";
                            // {0} is the filter text in arg1 and {1} the result count; a keyword
                            // "abc" with 3 results gives "(3) matches 'abc'". Cases 3 and 4 use
                            // only the count, and an unknown what clears the status.
                            switch ( what )
                            {
                                case 1 :
                                {
                                    statusTxt = MessageFormat.format( "({1}) matches '{0}'"
                                            , arg1, String.valueOf( selection.size() ) );
                                    break;
                                }
                                case 2 :
                                {
                                    statusTxt = MessageFormat.format( "{0} ({1})"
                                            , arg1, String.valueOf( selection.size() ) );
                                    break;
                                }
                                case 3 :
                                {
                                    statusTxt = MessageFormat.format( "Emails with attachment ({1})"
                                            , arg1, String.valueOf( selection.size() ) );
                                    break;
                                }
                                case 4 :
                                {
                                    statusTxt = MessageFormat.format( "Unread emails ({1})"
                                            , arg1, String.valueOf( selection.size() ) );
                                    break;
                                }
                                case 5 :
                                {
                                    statusTxt = MessageFormat.format( "({1}) emails from '{0}'"
                                            , arg1, String.valueOf( selection.size() ) );
                                    break;
                                }
                                case 6 :
                                {
                                    statusTxt = MessageFormat.format( "({1}) matches '{0}'"
                                            , arg1, String.valueOf( selection.size() ) );
                                    break;
                                }
                            }
                            screen.setStatus( statusTxt );
                        }
                        return 0;
                    }
                    default :
                        return 0;
                }
            }
            case 90006 :
            {
                switch ( action )
                {
                    case 100 :
                        return size();
                    case 101 :
                    {
                        // Returns the display index of data. In selection mode this is its
                        // position in the selection; otherwise it mirrors the store position, so
                        // position 1 of 5 gives 3. The result is -1 when data is absent or no
                        // folder is loaded.
                        if ( selectionMode )
                            return selection.indexOf( data );

                        if ( folder == null || folder.items.size() <= 0 )
                            return -1;

                        // Items are stored in reverse order of their display index.
                        int pos = folder.items.indexOf( data );
                        return ( pos != -1
                                ? folder.items.size() - 1 - folder.items.indexOf( data )
                                : -1 );
                    }
                    case 102 :
                    {
                        // data is taken as the layout this source feeds.
                        list = ( ListViewLayout ) data;
                        return 0;
                    }
                    default :
                        return 0;
                }
            }
            case 900002 :
                // Notifications are re-delivered to this view as target 90005.
                GameMidlet.getInstance().postEvent( this, 90005, action, what, where, data, arg1, arg2 );
                break;
        }
        return 0;
    }

    int size()
    {
        if ( selectionMode )
            return selection.size();

        if ( folder != null )
            return folder.items.size();

        // With no folder and no filter, one row is reported rather than zero, and getItem returns
        // null for it.
        return 1;
    }

    public final void refresh()
    {
        // Asks the list layout, through its own event 90006 action 1, to refresh its rows.
        this.list.handleEvent( 90006, 1, 0, 0, null, null, null );
    }

    public final void reset()
    {
        selection = null;
        filtering = false;
        selectionMode = false;

        // Selects the first row and restores the folder title. This needs a loaded folder and an
        // owner.folderIndex within the title array.
        list.setSelectedIndex( 0 );
        list.reload();

        MessageListScreen
                screen = ( MessageListScreen )
                MailController.screenOfCurrent( owner, 2, true );
        screen.setStatus( MessageFormat.format(
                UiStrings.folderTitles[ owner.folderIndex ]
                , String.valueOf( folder.unreadCount )
                , String.valueOf( folder.lastIndex ) ) );
    }

    public final void startFiltering( int type, String text )
    {
        progressForm = new RootLayer( new BorderLayout( 0 ) );
        // Cancel on the progress form carries action 2010, which MailController handles by calling
        // reset.
        progressForm.attachRoot( new RecordData(
                2, this, 2, "", 1, "", 0, "Cancel", 2010, null, 1 ) );

        // Add a label item (title).
        LabelItem label = new LabelItem( "Info", 0
                , 4210752
                , 0, 0, 1, 0 );
        label.setDividers( true, true );
        label.backgroundImage = ImageCache.load( "/label.png" ).image;
        progressForm.insertChild(
                label
                , ""
                , 1 );

        // Add a label item (status).
        SpriteLabel status = new SpriteLabel();
        status.label = "Filtering your emails";
        progressForm.insertChild(
                status
                , ""
                , 0 );

        MainCanvas.getInstance().pushWidget( progressForm );
        // filtering is set before the request is queued, because results are dropped while it is
        // false.
        filtering = true;

        // Only trigger a filter operation, the rest will be handled when operation completes.
        MessageStore store = folder;
        EventQueue eventQueue = ( EventQueue )
                RuntimeUtils.getAttribute( "service.queue" );
        // The request carries the current store, the filter type and text, and this view. Its
        // result is handled by handleEvent target 90005, action 5 or 6.
        eventQueue.addEvent( new jz(
                store, 90005, type, 0, 0
                , this, text, null ) );
    }
}
