/*
 * Puts a placeholder command onto the root component's record while the banner holds it, and
 * restores the saved command later. It also routes events: its own command id schedules a
 * ControlTask, other command ids go to the record's previous owner, and some key codes move focus
 * or click the banner. Construction registers the banner with the shared ad controller, and
 * dispose unregisters it. requestRepaint must run before redraw, since redraw writes back whatever
 * requestRepaint saved.
 */
package unnamed;

public class AdBanner extends Component {
    
    /**
     * The saved fields hold the record's values under shifted names: commandId keeps flags, flags
     * keeps level and level keeps depth, and redraw writes them back with that same mapping.
     */
    private int commandId;
    private int flags;
    private int savedCmd;
    private int level;
    private String label="";
    private EventHandler savedTarget;
    Beacon banner;
    /** Creates a new instance of AdBanner */
    public AdBanner() {
        // Casts whatever runtime attribute "bc.ads" holds to AdController, so another type there
        // throws a ClassCastException.
        AdController adc = (AdController) RuntimeUtils.getAttribute("bc.ads");
        adc.adCache.addListener(this);
        adc.initialize();
        this.visible=true;
        this.focusable=true;
    }
    public final void dispose(){  
        AdController adc = (AdController) RuntimeUtils.getAttribute("bc.ads");
        adc.adCache.removeListener(this);
        // initialize runs again after the listener is removed, as it does in the constructor after
        // adding it.
        adc.initialize();
        super.dispose();
    }
    // Puts the root's saved command back in place.
    public final void redraw() {
        try
        {
            Component p = getRootComponent();
            if(p==null) return;
            RecordData rd = p.getRoot();
            if(rd!=null)
            {
                rd.name=label;
                rd.flags=commandId;
                rd.level=flags;
                rd.depth=level;
                // A null savedTarget leaves the current owner, possibly this banner, in place.
                if(savedTarget!=null){
                    rd.owner=savedTarget;
                }
                MainCanvas.getInstance().markRootDirty();
            }
        }catch(Exception e){e.printStackTrace();}
    }
    
    // Saves the root's command and replaces it with the banner's own.
    public final void requestRepaint(){
        try
        {
            Component p = getRootComponent();
            if(p==null) return;
            RecordData rd = p.getRoot();
            if(rd!=null)
            {
                // Saving only when another owner holds the record keeps a second call from
                // overwriting the saved values with the banner's own; calling twice still leaves
                // the original name in label.
                if(rd.owner!=this){
                    commandId=rd.flags;
                    label=rd.name;
                    flags=rd.level;
                    level=rd.depth;
                    rd.flags=999910;
                    rd.name="Open in WAP";
                    // ORs in the value 4 without clearing the level's other bits.
                    rd.level = rd.level | 4;
                    rd.depth=4;
                    savedTarget= rd.owner;
                    rd.owner=this;
                MainCanvas.getInstance().markRootDirty();
                }
            }
        }catch(Exception e){e.printStackTrace();}
    }
    
    public int handleEvent(int type, int param, int state0,int state1,Object state2,Object state3,Object state4){
        switch(type){
            // Handled as a selection of the banner's own command, but only when the root has a
            // record.
            case 600012:
                
                Component p = getRootComponent();
                if(p==null) break;
                RecordData rd = p.getRoot();
                if(rd!=null)
                {
                    handleEvent(900000,999910,0,0,null,null,null);
                }
                break;
            case 900000:
                switch(param){
                    case 999910:
                        Log.logInfo("session", "id banner = "+banner,null);
                        if(banner!=null)
                        {
                            GameMidlet.getInstance().callSerially(new ControlTask(this));
                            Log.logInfo("session", "id clicked",null);
                        }
                        break;
                    default:
                        // Other commands go to the record's previous owner, so its commands keep
                        // working while the banner holds the record.
                        if(savedTarget!=null){
                            savedTarget.handleEvent( type,  param,  state0, state1, state2, state3, state4);
                        }
                        break;
                }
                break;
                
            case 900001:
                switch(param){
                    // Only param 200 schedules a repaint; any other param is ignored and returns
                    // 0.
                    case 200:
                        GameMidlet.getInstance().callSerially(new RepaintTask(this));
                        break;
                }
                break;
            case 60002:
                try
                {
                    switch(state0)
                    {
                        // state0 1 and 6 step focus back or forward, and 8 clicks the banner at
                        // once instead of through a ControlTask passed to callSerially.
                        case 1:
                            if(parent!=null)
                               parent.moveFocusBack();
                            break;
                        case 6:
                            if(parent!=null)
                               parent.moveFocusForward();
                            break;
                        case 8:
                            Log.logInfo("session", "banner = "+banner,null);
                            if(banner!=null)
                            {
                                banner.click();
                                Log.logInfo("session", "clicked",null);
                            }
                            break;
                    }
                }
                catch(Exception e){e.printStackTrace();}
                break;
            default:
                // Unhandled types go to Component's handler, while handled ones return 0.
                return super.handleEvent( type,  param,  state0, state1, state2, state3, state4);
        }
        return 0;
    }
}
