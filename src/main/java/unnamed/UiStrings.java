/*
 * Shared tables of UI labels looked up by index. All fields are implicitly public static final and
 * are set in declaration order when the interface is initialised, so entryHints runs
 * initEntryHints and, last, tablesReady runs initTables during that step. Several tables keep an
 * empty string at index 0, namely transactionTypes, taskStatuses, resultMessages and
 * settingsSections, so their real labels start at 1; priorityLevels keeps its empty entry in the
 * middle, between Low and High.
 */
package unnamed;

/**
 * folderTitles hold {0} and {1} placeholders and contactLabels one {0}. timeLabels has 24 entries
 * indexed by hour of day, e.g. 0 gives "12:00 AM" and 13 gives "01:00 PM". weekdayNames and
 * shortWeekdayNames start at Sunday, so a Calendar.DAY_OF_WEEK value, where SUNDAY is 1, needs 1
 * subtracted before use. refreshIntervals are numbers kept as strings. resultMessages has 20
 * entries, the last being "Other error".
 */
public interface UiStrings {
   
    // Folder titles
    String[] folderTitles = {
        "Inbox ({0}/{1})",
        "Feed ({0}/{1})",
        "Admin ({0}/{1})",
        "Draft ({0}/{1})",
        "Sent ({0}/{1})",
        "Outbox ({0}/{1})",
        "Saved ({0}/{1})",
        "Deleted ({0}/{1})"
    };

    // Service names
    String[] serviceNames = {
        "Mail",
        "Mobile IM",
        "Call",
        "SMS",
        "Feeds",
        "Contact",
        "Calendar",
        "Task",
        "Note",
        "Admin",
        "Points",
        "Groups"
    };

    // Presence statuses
    String[] presenceStatuses = {
        "Offline",
        "Disconnecting",
        "Connecting",
        "Connected",
        "Online"
    };

    // Request status messages
    String[] requestStatusMessages = {
        "Checking connection status",
        "Sending request",
        "Your request will be sent shortly after reconnection",
        "Request success",
        "Request failed"
    };

    // Priority levels
    String[] priorityLevels = {
        "Low",
        "",
        "High"
    };

    // Entry hints
    String[] entryHints = initEntryHints();

    // Search hints
    String[] searchHints = {
        "Enter phone number",
        "Contacts search", 
        "Global List Search"
    };

    // Notify when options
    String[] notifyWhenOptions = {
        "Always",
        "Only in application",
        "Disabled"
    };

    // Sound modes
    String[] soundModes = {
        "Sound and vibrate",
        "Sound only",
        "Vibrate only",
        "Silent"
    };

    // Refresh intervals
    String[] refreshIntervals = {
        "5",
        "10", 
        "15",
        "30",
        "60",
        "120",
        "180",
        "300"
    };

    // Buddy list modes
    String[] buddyListModes = {
        "Online/Offline",
        "Group"
    };

    // Sort orders
    String[] sortOrders = {
        "By Status",
        "Alphabetically",
        "By Service"
    };

    // Display names
    String[] displayNames = {
        "ID",
        "Nickname"
    };

    // Status alert modes
    String[] statusAlertModes = {
        "Online/Offline",
        "All Status Changes"
    };

    // Settings sections
    String[] settingsSections = {
        "",
        "General Settings",
        "Email Settings",
        "Feeds Settings", 
        "IM Settings",
        "Admin Settings",
        "Organizer Settings",
        "Smart Silent Settings",
        "Other Settings"
    };

    // Weekdays (full names)
    String[] weekdayNames = {
        "Sunday",
        "Monday",
        "Tuesday",
        "Wednesday",
        "Thursday", 
        "Friday",
        "Saturday"
    };

    // Weekdays (short names)
    String[] shortWeekdayNames = {
        "Sun",
        "Mon",
        "Tue",
        "Wed", 
        "Thu",
        "Fri",
        "Sat"
    };

    // Volume levels
    String[] volumeLevels = {
        "Silent",
        "Discreet",
        "Normal",
        "Loud", 
        "Maximum"
    };

    // Hour labels
    String[] timeLabels = {
        "12:00 AM","01:00 AM","02:00 AM","03:00 AM",
        "04:00 AM","05:00 AM","06:00 AM","07:00 AM",
        "08:00 AM","09:00 AM","10:00 AM","11:00 AM",
        "12:00 PM","01:00 PM","02:00 PM","03:00 PM",
        "04:00 PM","05:00 PM","06:00 PM","07:00 PM",
        "08:00 PM","09:00 PM","10:00 PM","11:00 PM"
    };

    // Alert message formats
    String[] alertFormats = {
        "{0} new email alert{0,p,,s}",
        "{0} new feed alert{0,p,,s}",
        "{0} new admin alert{0,p,,s}"
    };

    // Mail protocols
    String[] mailProtocols = {
        "POP3",
        "POP3 (SSL)",
        "IMAP",
        "IMAP (SSL)"
    };

    // Encryption types
    String[] encryptionTypes = {
        "No",
        "SSL",
        "TLS"
    };

    // Auth methods
    String[] authMethods = {
        "No Auth Required",
        "Same with POP/IMAP",
        "Enter Manually"
    };

    // Contact field labels
    String[] contactLabels = {
        "Mobile: {0}",
        "Home: {0}",
        "Office: {0}",
        "Fax: {0}",
        "Email: {0}"
    };

    // Transaction types
    String[] transactionTypes = {
        "",
        "Transaction: Top Up",
        "Transaction: Transfer Out",
        "Transaction: Transfer In"
    };

    // Response result messages
    String[] resultMessages = {
        "",
        "Service unavailable",
        "Delivered",
        "Success",
        "SMS Sent",
        "Call initiated",
        "Invalid sender number",
        "Invalid caller number",
        "Invalid destination number",
        "Insufficient balance",
        "Invalid account",
        "Destination number is busy",
        "Destination number no answer",
        "Account in use",
        "Caller hangup",
        "Unable to reach destination number",
        "Unable to reach caller number",
        "Destination number did not answer",
        "Account is not active",
        "Other error"
    };

    // Size categories
    String[] sizeNames = {
        "Small",
        "Medium",
        "Large"
    };

    // Task statuses
    String[] taskStatuses = {
        "",
        "Not Started",
        "In Progress", 
        "Waiting",
        "Deferred",
        "Completed"
    };
    
    // Month names, indexed by Calendar.MONTH
    String[] monthNames = {
        "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
    };

    // Initialize tables
    boolean tablesReady = initTables();

    /**
     * Returns the same three hints as searchHints except the first, which asks for an email
     * address instead of a phone number.
     */
    static String[] initEntryHints() {
        // Unused tables, built during initialization only
        String[] connectionStages = {"Preparing", "Disconnecting", "Connecting", "Signing In", "Online"};
        // Ordered so index 0 is No and 1 is Yes, matching a false or true flag.
        String[] yesNoLabels = {"No", "Yes"};
        return new String[] {
            "Enter email address",
            "Contacts search",
            "Global List Search"
        };
    }
    
    /**
     * Builds three label tables as local arrays and returns true, so tablesReady is true once
     * UiStrings is initialised; no field above is changed here.
     */
    static boolean initTables() {
        // This will be called when the interface is initialized
        String[] imServiceNames = {"Pocketline IM", "Windows Live Messenger", "Yahoo! Messenger", "Google Talk", "Facebook",
                "MySpace IM", "AOL Instant Messenger", "ICQ", "Lotus Sametime", "I'M QQ (\u03b1)"};
        // Pairs entry by entry with imServiceNames; both hold ten entries, so index i gives the
        // account label for service i.
        String[] imAccountLabels = {"Username", "Windows Live ID", "Yahoo! ID", "Google Account", "Your email address in Facebook",
                "Your email address in MySpace", "Screen Name", "ICQ Number", "Sametime ID", "QQ#"};
        // Nine presence labels; "Away" appears at both 2 and 5, and index 6 is empty.
        String[] imPresenceLabels = {"Offline", "Available", "Away", "Free for chat", "Do not disturb", "Away", "", "Signing in",
                "Signing out"};
        return true;
    }
}
