/*
 * Turns numeric-keyed settings resources into a Config and reacts to the buttons of login error
 * dialogs. When an error dialog's Ok carries action 103, handleEvent reads the Config stored as
 * the build.prop attribute and, from a mode character at key 500, either shows an Info dialog with
 * the text at key 506 or 502, or navigates straight to 8002. Action ids given to RecordData come
 * back as p1 of event 900000, so Ok on the 506 dialog returns here as 5000.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

final class BuildCheckHandler implements EventHandler {
    
    BuildCheckHandler(LoginHandler2 handler) {
    }

    /**
     * Reads a settings resource into a Config: one "key=value" a line, the key a number; lines
     * starting with "#" are comments.
     */
    static Config load(String name) {
        Config config = new Config();
        ByteBuffer data = new ByteBuffer();
        // Any exception from fill is printed and swallowed, so whatever bytes were read before it
        // are still parsed.
        InputStream in = BuildCheckHandler.class.getResourceAsStream(name);
        try {
            data.fill(in);
        } catch (Exception e) {
            e.printStackTrace();
        }
        RuntimeUtils.closeQuietly(in);
        // The text is split on '\n' only; the trim below also strips the trailing '\r' of CRLF
        // line ends.
        Vector lines = MessageFormat.split(RuntimeUtils.decodeBytes(data.toByteArray(), "UTF-8"), '\n');
        for (int i = 0; i < lines.size(); ++i) {
            String line = ((String) lines.elementAt(i)).trim();
            int eq = line.indexOf('=');
            // eq > 0 skips lines without '=' or with an empty key; e.g. "506 = Please update"
            // stores "Please update" under 506, while a non-numeric key makes parseInt throw out
            // of load.
            if (eq > 0 && !line.startsWith("#")) {
                config.putString(Integer.parseInt(line.substring(0, eq).trim()), line.substring(eq + 1).trim());
            }
        }
        return config;
    }

    public final int handleEvent(int msgType, int p1, int p2, int p3, Object context, Object data, Object extra) {
        ListPanel widget;
        RecordData rootData;
        String msg;
        
        switch(msgType) {
            case 900000:
                switch(p1) {
                    case 5000:
                        GameMidlet.getInstance().navigate(8002, new Message(1001, null));
                        return 0;
                    case 103:
                        Config config = (Config)RuntimeUtils.getAttribute("build.prop");
                        char buildProp = 500;
                        // 'A' or 'B' shows text 506 with an Ok that returns as 5000; 'D' shows
                        // text 502 with Ok action 0; anything else, including the ' ' default for
                        // a missing key 500, navigates at once.
                        char mandatory = config.getChar(buildProp, (char)' ');
                        if (mandatory == 'A' || mandatory == 'B') {
                            int index = 506;
                            String message = config.getString(index, "");
                            widget = new ListPanel("Info");
                            widget.setText(message);
                            rootData = new RecordData(2, this, 3, "Ok", 5000, "", 0, "Cancel", 0, null, 1);
                            widget.attachRoot(rootData);
                            MainCanvas.getInstance().pushWidget(widget);
                        } else {
                            if (mandatory == 'D') {
                                int msgIndex = 502;
                                msg = config.getString(msgIndex, "");
                                widget = new ListPanel("Info");
                                widget.setText(msg);
                                rootData = new RecordData(2, this, 1, "Ok", 0, "", 0, "Cancel", 0, null, 1);
                                widget.attachRoot(rootData);
                                MainCanvas.getInstance().pushWidget(widget);
                            } else {
                                GameMidlet.getInstance().navigate(8002, (Object)null);
                            }
                        }
                        return 0;
                }
                break;
        }
        return 0;
    }
}
