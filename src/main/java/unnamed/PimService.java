/*
 * Keeps a persistent Config of strings and flags and runs list searches on the service queue. The
 * constructor registers the instance as "locator.pim" and loads sync slot 1; putString writes the
 * slot back on each call, while putBoolean only changes memory. requestSearch and
 * requestSearchList queue event 900001 back to this object. handleEvent, run later from the queue,
 * filters items with ListItem.matches and reports the hits to the requesting handler as sub 1002.
 */
package unnamed;

import java.util.Vector;

public final class PimService implements Plugin, EventHandler
{
    public Config state;
    public boolean enabled;

    public PimService()
    {
        state = new Config();
        RuntimeUtils.setAttribute("locator.pim", this);
        RecordCache.readSyncState(1, state);
    }

    public final String getString(int p_param_1)
    {
        return state.getString(p_param_1, "");
    }

    public final void putString(int p_param_1, String p_param_2)
    {
        state.putString(p_param_1, p_param_2);
        RecordCache.writeSyncState(1, state);
    }

    public final void putBoolean(int p_param_1, boolean p_param_2)
    {
        // Flags share the Config with strings, offset by 100, so flag 5 is stored at key 105; the
        // change is not saved until the next putString.
        state.set(p_param_1 + 100, p_param_2 ? 1 : 0);
    }

    public final boolean getBoolean(int p_param_1)
    {
        // enabled is false until applyConfig sets it, so every flag reads false before then.
        return enabled && state.getInt(p_param_1 + 100, 0) == 1 ? true : false;
    }

    public final void requestSearch(EventHandler p_params_handler, int p_request_code,
                                    RecipientList p_items, String p_field)
    {
        EventQueue serviceQueue = (EventQueue)RuntimeUtils.getAttribute("service.queue");
        // The event carries the list, the query and the handler to call back; the request code
        // travels as the first int.
        serviceQueue.enqueueWithTarget(this, 900001, 1001, p_request_code, 0, p_items, p_field,
                                       p_params_handler);
    }

    public final void requestSearchList(EventHandler p_params_handler, int p_request_code,
                                        ModCountVector p_items, String p_field)
    {
        EventQueue serviceQueue = (EventQueue)RuntimeUtils.getAttribute("service.queue");
        // The code slot is fixed at 7 here, and sub 1003 takes a plain vector instead of a
        // RecipientList.
        serviceQueue.enqueueWithTarget(this, 900001, 1003, 7, 0, p_items, p_field, p_params_handler);
    }

    public final int handleEvent(int event, int sub, int p_param_2, int p_param_3,
                                   Object p_params_1, Object p_params_2, Object p_params_3)
    {
        switch (event) {
            case 900001: {
                switch (sub) {
                    case 1001: {
                        RecipientList items = (RecipientList)p_params_1;
                        // The query is lowercased once here, so each matches call receives it
                        // already lowercased.
                        String field = ((String)p_params_2).toLowerCase();
                        ModCountVector matches = new ModCountVector();

                        for (int i = 0; i < items.items.size(); ++i) {
                            ListItem item = (ListItem)items.items.elementAt(i);
                            if (item.matches(field))
                                matches.addElement(item);
                        }

                        EventHandler source = (EventHandler)p_params_3;
                        // The callback gets the original query and the new vector; a search with
                        // no hits still calls back, with an empty vector.
                        source.handleEvent(900001, 1002, 0, 0, matches, p_params_2, null);
                        return 0;
                    }
                    case 1003: {
                        Vector items = (ModCountVector)p_params_1;
                        String field = ((String)p_params_2).toLowerCase();
                        ModCountVector matches = new ModCountVector();

                        for (int i = 0; i < items.size(); ++i) {
                            ListItem item = (ListItem)items.elementAt(i);
                            if (item.matches(field))
                                matches.addElement(item);
                        }

                        EventHandler source = (EventHandler)p_params_3;
                        source.handleEvent(900001, 1002, 0, 0, matches, p_params_2, null);
                        return 0;
                    }
                }

                return 0;
            }
        }

        return 0;
    }

    public final void attach(AppService context)
    {

    }

    public final void applyConfig(Config p_params)
    {
        enabled = p_params.getBoolean(5000, true);
    }

    public final long getIntervalMillis()
    {
        return 0;
    }

    public final void resetState()
    {
        // Only resets memory; sync slot 1 keeps its data until the next putString.
        state = new Config();
    }
}
