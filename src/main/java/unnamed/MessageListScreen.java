/*
 * Builds and drives the message list screen: a header used as a status line above a scrolling list
 * whose rows come from an attached ItemSource, with Open and Back soft keys and per-folder option
 * menus. Events it does not handle itself, and the Open command, are forwarded to the next handler
 * its controller sets. Two menu tables indexed by folder 0 to 7 hold the options for an empty and
 * a non-empty folder, and updateMenu chooses between them by the adapter's row count. showMenu
 * starts a row refresh task that refreshView updates and releaseView cancels, so those calls must
 * follow showMenu.
 */
package unnamed;

public class MessageListScreen extends Scene
{
    private Container mainForm;
    private ListViewLayout messageList;
    private LabelItem header;
    private Task currentView;
    private MessageListRenderer progress;
    private TreeNode[] menuItems;
    private TreeNode[] selectMenuItems;

    public MessageListScreen()
    {
        MainCanvas.getInstance();
        MainCanvas.warmUp();

        ItemLayoutPanel routeSignPanel = ScreenBuilder.buildScreen( this );

        progress = new MessageListRenderer();
        // Row height is twice the font height plus 4, for example 28 for a 12-pixel font. The
        // screen itself listens to the list's events.
        messageList = new ListViewLayout( null
                , progress
                , ( FontCache.fontHeight << 1 ) + 4
                , ( FontCache.fontHeight << 1 ) + 4 );
        ( ( Component ) messageList ).listener = this;

        header = new LabelItem( "", 0, 16777215 );
        header.setDividers( false, true );
        header.backgroundImage = ImageCache.load( "/label.png" ).image;

        ScrollList scrollList = new ScrollList( messageList );

        mainForm = new Container( new StackLayout() );
        mainForm.insertChild( routeSignPanel, "", 0 );
        HttpTransfer.loadPlugins( mainForm );
        mainForm.insertChild( header, "", 0 );
        mainForm.insertChild( scrollList, "", 1 );
        mainForm.focus( scrollList );
        mainForm.background = 16777215;
        // The root record provides the soft keys: Open sends command 1000 and Back sends command
        // 1026, both handled by the controller.
        mainForm.root = new RecordData(
                1, this, 7, "", 2, "Open", 1000, "Back", 1026, null, 1 );

        // Navigate to entries send command 2000 with what 1 for the first row and 2 for the last,
        // handled in this class.
        TreeNode nextEmail = new TreeNode( "Navigate to"
                , new TreeNode[]{
                        new TreeNode( "First item", 2000, 1, 1 ),
                        new TreeNode( "Last item", 2000, 2, 9 )
                } );

        // Folder entries send command 2001 with the folder index as what: Inbox 0, Draft 3, Sent
        // 4, Outbox 5, Saved 6 and Deleted 7.
        TreeNode folders = new TreeNode( "Folders"
                , new TreeNode[]{
                        new TreeNode( "Inbox", 2001, 0 ),
                        new TreeNode( "Draft", 2001, 3 ),
                        new TreeNode( "Outbox", 2001, 5 ),
                        new TreeNode( "Sent", 2001, 4 ),
                        new TreeNode( "Saved", 2001, 6 ),
                        new TreeNode( "Deleted", 2001, 7 )
                } );

        // Menus shown while the folder is empty.
        menuItems = new TreeNode[ 8 ];

        menuItems[ 0 ] = new TreeNode(
                "Options"
                , new TreeNode[]{
                new TreeNode( "Compose", 1200 ),
                nextEmail,
                folders
        } );

        menuItems[ 1 ] = new TreeNode(
                "Options"
                , new TreeNode[ 0 ] );

        // Entries are shared by reference, so folders 3 to 7 show the same node as folder 0, and
        // folder 2 the same as folder 1.
        menuItems[ 2 ] = menuItems[ 1 ];
        menuItems[ 3 ] = menuItems[ 0 ];
        menuItems[ 4 ] = menuItems[ 0 ];
        menuItems[ 5 ] = menuItems[ 0 ];
        menuItems[ 6 ] = menuItems[ 0 ];
        menuItems[ 7 ] = menuItems[ 0 ];

        TreeNode wapEmail = new TreeNode(
                "Open WAP"
                , 1100 );
        wapEmail.expanded = true;

        new TreeNode(
                "WAP mail"
                , new TreeNode[]{
                wapEmail,
                new TreeNode( "Compose", 1202, 0 ),
                new TreeNode( "Reply", 1202, 1 ),
                new TreeNode( "Reply All", 1202, 2 ),
                new TreeNode( "Forward", 1202, 3 )
        } );

        // Mark as entries send 1203 with what 1 for Spam, 2 for Saved, 3 for Read and 4 for
        // Unread.
        TreeNode markAs = new TreeNode( "Mark as"
                , new TreeNode[]{
                new TreeNode( "Spam", 1203, 1, 7 ),
                new TreeNode( "Saved", 1203, 2 ),
                new TreeNode( "Read", 1203, 3, 4 ),
                new TreeNode( "Unread", 1203, 4, 3 )
        } );

        TreeNode filterBy = new TreeNode( "Search"
                , new TreeNode[]{
                new TreeNode( "By Keyword", 1204, 1, 0 ),
                new TreeNode( "Email Account", 1204, 2 ),
                new TreeNode( "Has Attachment", 1204, 3 ),
                new TreeNode( "Unread Message", 1204, 4 )
        } );

        // Edit sends 1025 with what 0 for Delete and -1 for Delete All. The controller uses that
        // value to choose the confirmation text and the delete action.
        TreeNode edit = new TreeNode( "Edit"
                , new TreeNode[]{
                new TreeNode( "Delete", 1025, 0, 8 ),
                new TreeNode( "Delete All", 1025, -1, -1 )
        } );
        edit.expanded = true;

        // Menus shown while the folder has items.
        selectMenuItems = new TreeNode[ 8 ];

        selectMenuItems[ 0 ] = new TreeNode(
                "Options"
                , new TreeNode[]{
                new TreeNode( "Compose", 1200, 0, 2 ),
                new TreeNode( "Reply", 1201, 1, 4 ),
                new TreeNode( "Reply All", 1201, 2, 5 ),
                new TreeNode( "Forward", 1201, 3, 6 ),
                markAs,
                filterBy,
                edit,
                nextEmail,
                folders
        } );

        // When folders 1 and 2 have items, they offer only Edit and Navigate to.
        selectMenuItems[ 1 ] = new TreeNode(
                "Options"
                , new TreeNode[]{
                edit
                , nextEmail
        } );

        selectMenuItems[ 2 ] = selectMenuItems[ 1 ];

        // Draft
        selectMenuItems[ 3 ] = new TreeNode(
                "Options"
                , new TreeNode[]{
                new TreeNode( "Compose", 1200 ),
                edit,
                nextEmail,
                folders
        } );

        // Sent
        selectMenuItems[ 4 ] = new TreeNode(
                "Options"
                , new TreeNode[]{
                new TreeNode( "Compose", 1200, 0, 2 ),
                new TreeNode( "Reply", 1201, 1, 4 ),
                new TreeNode( "Reply All", 1201, 2, 5 ),
                new TreeNode( "Forward", 1201, 3, 6 ),
                edit,
                nextEmail,
                folders,
                filterBy
        } );

        // Outbox
        selectMenuItems[ 5 ] = new TreeNode(
                "Options"
                , new TreeNode[]{
                nextEmail,
                folders,
                filterBy
        } );

        // Saved (6) and Deleted (7) reuse the Inbox menu when they have items.
        selectMenuItems[ 6 ] = selectMenuItems[ 0 ];
        selectMenuItems[ 7 ] = selectMenuItems[ 0 ];
    }

    public final int handleEvent( int target, int action, int what, int where, Object data, Object arg1, Object arg2 )
    {
        switch ( target )
        {
            case 90006 :
            {
                switch ( action )
                {
                    case 9102 :
                    {
                        // Action 9102 is turned into an Open command only when the adapter reports
                        // at least one row.
                        if ( messageList.adapter.handleEvent( 90006, 100, 0, 0, null, null, null ) > 0 )
                        {
                            // Treat this as an Open command.
                            super.next.handleEvent( 900000, 1000, what, where, data, arg1, arg2 );
                        }

                        break;
                    }
                    default :
                        return super.next.handleEvent( target, action, what, where, data, arg1, arg2 );
                }

                break;
            }
            case 900000 :
            {
                switch ( action )
                {
                    case 1000 :
                    {
                        return super.next.handleEvent( target, action, what, where, data, arg1, arg2 );
                    }
                    case 2000 :
                    {
                        switch ( what )
                        {
                            case 1 :
                            {
                                messageList.setSelectedIndex( 0 );
                                break;
                            }
                            case 2 :
                            {
                                // Last item selects size - 1, for example row 9 of 10.
                                messageList.setSelectedIndex(
                                        messageList.adapter.handleEvent( 90006, 100, 0, 0, null, null, null ) - 1 );
                                break;
                            }
                        }
                        break;
                    }
                    case 999910 :
                    {
                        // 999910 is forwarded as action 120, which the controller handles by
                        // opening the URL from its AdRotator.
                        super.next.handleEvent( target, 120, what, where, data, arg1, arg2 );
                        break;
                    }
                    default :
                        return super.next.handleEvent( target, action, what, where, data, arg1, arg2 );
                }

                break;
            }
        } /* target : action */
        return 0;
    }

    public final Component getView()
    {
        return mainForm;
    }

    public final void attachListener( ItemSource listener )
    {
        // The adapter is set before reload, so the list reads its rows from the new source.
        messageList.setAdapter( listener );
        messageList.reload();
    }

    public final void showMenu( int folderIndex )
    {
        progress.setSpinnerVisible( true );

        // A new refresh task starts with a single row index of 0. refreshView later replaces that
        // index with the last row, and releaseView cancels the task.
        RowRefreshTask r = new RowRefreshTask( messageList );
        r.rows = new ModCountVector();
        r.rows.addElement( new Integer( 0 ) );

        RecordData cmds;
        cmds = mainForm.root;

        // The empty-folder menu is installed here; updateMenu later replaces it according to the
        // row count.
        TreeNode options = menuItems[ folderIndex ];
        cmds.child = options;

        // Outbox items cannot be opened.
        if ( folderIndex == 5 )
        {
            mainForm.root.flags = -1;
            mainForm.root.name = "";
        }
        else
        {
            mainForm.root.flags = 1000;
            mainForm.root.name = "Open";
        }

        MainCanvas.getInstance().markRootDirty();
        this.currentView = r;
        // The task is kept in currentView so refreshView and releaseView can reach it.
        MainCanvas.getInstance().post( this.currentView );
    }

    public final void updateMenu( int folderIndex )
    {
        if ( folderIndex == 5 )
        {
            mainForm.root.flags = -1;
            mainForm.root.name = "";
        }
        else
        {
            mainForm.root.flags = 1000;
            mainForm.root.name = "Open";
        }

        TreeNode itemInfo = menuItems[ folderIndex ];
        // With rows, the folder's non-empty menu is used. Without rows, Open is disabled and
        // folder 2 gets no menu at all. For example, Sent (4) with 3 rows uses selectMenuItems[4],
        // while empty it falls back to menuItems[4], the entry shared with folder 0.
        if ( messageList.adapter.handleEvent( 90006, 100, 0, 0, null, null, null ) > 0 )
            itemInfo = selectMenuItems[ folderIndex ];
        else
        {
            if ( folderIndex == 2 )
                itemInfo = null;

            mainForm.root.flags = -1;
            mainForm.root.name = "";
        }

        mainForm.root.child = itemInfo;
        MainCanvas.getInstance().markRootDirty();
    }

    public final void refreshView()
    {
        messageList.reload();
        mainForm.repaint();

        // Requires showMenu to have run, since currentView must be its RowRefreshTask. The task's
        // only row becomes the adapter's last index, for example 9 for 10 rows.
        RowRefreshTask refreshAll = ( RowRefreshTask ) currentView;
        refreshAll.rows.setElementAt( new Integer(
                messageList.adapter.handleEvent( 90006, 100, 0, 0, null, null, null ) - 1 ), 0 );
    }

    public final void releaseView()
    {
        // Cancelling the task and hiding the spinner ends the loading that showMenu started.
        MainCanvas.getInstance().cancel( currentView );
        progress.setSpinnerVisible( false );

        messageList.reload();
    }

    public final void setStatus( String textBuffer )
    {
        header.text = textBuffer;
        header.repaint();
    }

    public final int selectedIndex()
    {
        // The list's current page serves as the selected row index, which callers pass to the
        // adapter's getItem as a display index.
        return messageList.viewState.currentPage;
    }
}
