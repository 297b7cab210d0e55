/*
 * Reads and writes client settings in a record store named "cli_conf", whose class is created by
 * reflection from the recordstore.common property. Every method makes and opens its own store
 * instance and closes it in a finally block, so no open store is kept between calls. On an empty
 * store, the constructor seeds a server record, a settings record and an empty record, in that
 * order. saveSetting tells the dispatcher about a change before it writes. loadSetting returns a
 * freshly read Config. appendEscaped is a separate helper that escapes text for XML output.
 */
package unnamed;

import java.io.IOException;

public class SettingsStore {
    /**
     * Set only by the constructor that takes a handler. saveSetting calls it before each write.
     */
    public EventHandler dispatcher;

    public SettingsStore() {}

    // Appends s to out with &, <, > and " escaped as XML entities.
    public static CharSource appendEscaped(CharSource out, String s) {
        // Text from start up to the next special character is copied in one piece; start then
        // skips past the replaced character. For "a<b" that gives "a", "&lt;", "b".
        int start = 0;
        int length = s.length();
        for (int i = 0; i < length; i++) {
            char ch;
            if ((ch = s.charAt(i)) == '&') {
                // The text before i is written out before the entity, so characters keep their
                // order.
                out.append(s.substring(start, i));
                out.append("&amp;");
                start = i + 1;
            } else if (ch == '<') {
                out.append(s.substring(start, i));
                out.append("&lt;");
                start = i + 1;
            } else if (ch == '>') {
                out.append(s.substring(start, i));
                out.append("&gt;");
                start = i + 1;
            } else if (ch == '"') {
                out.append(s.substring(start, i));
                out.append("&quot;");
                start = i + 1;
            }
        }
        // This writes out any text after the last special character. If s ends in a special
        // character, or s is empty, start equals length and nothing is added. For "a>" the output
        // is just "a" followed by "&gt;".
        if (start < length) {
            out.append(s.substring(start, length));
        }
        // out is returned so that calls can be chained.
        return out;
    }

    public SettingsStore(EventHandler dispatcher) throws LoadException {
        this.dispatcher = dispatcher;
        RecordStorage recordStore = (RecordStorage) RuntimeUtils.newInstanceByName(RuntimeUtils.getProperty("recordstore.common", ""));
        try {
            recordStore.open("cli_conf");
            // An empty store is seeded with the default server and settings records.
            if (recordStore.size() == 0) {
                Config serverConfig;
                (serverConfig = new Config()).set(1, 0);
                serverConfig.set(2, 50);
                serverConfig.setString(10, RuntimeUtils.getProperty("server.0.host", "203.0.113.20"));
                serverConfig.setString(11, RuntimeUtils.getProperty("server.0.port", "2948"));
                serverConfig.setString(20, RuntimeUtils.getProperty("server.1.host", "203.0.113.20"));
                serverConfig.setString(21, RuntimeUtils.getProperty("server.1.port", "2948"));
                recordStore.readInto(-1L, serverConfig);
                Config settingsConfig = new Config();
                // A property value that is not a number throws NumberFormatException here. The
                // catch below wraps it as a LoadException.
                int maxFolder = Integer.parseInt(RuntimeUtils.getProperty("settings.main.max_folder", "100"));
                int maxPush = Integer.parseInt(RuntimeUtils.getProperty("settings.main.max_push", "50"));
                settingsConfig.set(100, 0);
                settingsConfig.set(101, 0);
                settingsConfig.set(20000, 0);
                settingsConfig.set(20001, 0);
                settingsConfig.set(200, 5);
                settingsConfig.set(300, 1);
                // The same maxFolder value fills all eight keys from 400 to 407. maxPush likewise
                // fills 1001, 2001 and 3001.
                settingsConfig.set(400, maxFolder);
                settingsConfig.set(401, maxFolder);
                settingsConfig.set(402, maxFolder);
                settingsConfig.set(403, maxFolder);
                settingsConfig.set(404, maxFolder);
                settingsConfig.set(405, maxFolder);
                settingsConfig.set(406, maxFolder);
                settingsConfig.set(407, maxFolder);
                settingsConfig.set(1000, 1);
                settingsConfig.set(1001, maxPush);
                settingsConfig.set(2000, 1);
                settingsConfig.set(2001, maxPush);
                settingsConfig.set(3000, 1);
                settingsConfig.set(3001, maxPush);
                settingsConfig.setString(1100, "mail.mid");
                settingsConfig.set(1101, 1);
                settingsConfig.setString(2100, "user.mid");
                settingsConfig.set(2101, 1);
                settingsConfig.setString(3100, "admin.mid");
                settingsConfig.set(3101, 1);
                settingsConfig.set(4000, 0);
                settingsConfig.setString(4100, "");
                settingsConfig.setString(4101, "");
                settingsConfig.setString(4102, "");
                settingsConfig.setString(4103, "");
                settingsConfig.setString(4104, "");
                settingsConfig.setString(4105, "");
                settingsConfig.setString(4106, "");
                settingsConfig.set(4200, 0);
                settingsConfig.set(4201, 0);
                settingsConfig.set(5000, 1);
                settingsConfig.set(6000, 15);
                settingsConfig.setString(6100, "");
                settingsConfig.set(6101, 1);
                settingsConfig.set(7100, 0);
                settingsConfig.set(7101, 1);
                settingsConfig.set(7102, 1);
                settingsConfig.set(7103, 0);
                settingsConfig.set(7104, 1);
                settingsConfig.set(7200, 1);
                settingsConfig.set(7201, 1);
                settingsConfig.setString(7300, "");
                settingsConfig.setString(7301, "");
                settingsConfig.set(7302, 1);
                settingsConfig.set(7400, 0);
                settingsConfig.set(7401, 1);
                settingsConfig.set(7500, 10);
                settingsConfig.set(7502, 3);
                settingsConfig.set(7501, 100);
                settingsConfig.set(7600, 1);
                settingsConfig.set(7601, 1);
                settingsConfig.set(7602, 1);
                settingsConfig.set(7700, 1);
                settingsConfig.set(9000, 9001);
                // The settings record is passed after the server record and before the empty one.
                // The same -1L argument is used for all three.
                recordStore.readInto(-1L, settingsConfig);
                recordStore.readInto(-1L, new Config());
            }
        } catch (Exception e) {
            throw new LoadException(e);
        } finally {
            RuntimeUtils.closeQuietly(recordStore);
        }
    }

    public void saveSetting(int key, Config config) throws LoadException {
        RecordStorage recordStore = (RecordStorage) RuntimeUtils.newInstanceByName(RuntimeUtils.getProperty("recordstore.common", ""));
        try {
            // The dispatcher sees event 10004, with the key and the new config, before the store
            // is even opened. It is therefore notified even if the write then fails.
            this.dispatcher.handleEvent(900001, 10004, key, 0, config, null, null);
            recordStore.open("cli_conf");
            recordStore.readInto(key, config);
        } catch (IOException e) {
            // Only IOException is turned into LoadException, and the original cause is dropped.
            // Runtime exceptions pass through unchanged.
            throw new LoadException();
        } finally {
            RuntimeUtils.closeQuietly(recordStore);
        }
    }

    public static Config loadSetting(int key) {
        try {
            RecordStorage recordStore = (RecordStorage) RuntimeUtils.newInstanceByName(RuntimeUtils.getProperty("recordstore.common", ""));
            try {
                Config config = new Config();
                recordStore.open("cli_conf");
                recordStore.read(key, config);
                switch (key) {
                    case 2:
                        // For key 2, field 30000 is forced to 0 in the returned copy only. The
                        // stored record keeps its value.
                        config.set(30000, 0);
                        break;
                }
                return config;
            } catch (IOException e) {
                throw new LoadException();
            } finally {
                RuntimeUtils.closeQuietly(recordStore);
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns normally. The outer throw only meets Java's rule that the
            // method must end in a return or a throw, and it lets LoadException escape without a
            // throws clause.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, and the cast is erased at run time.
        // The original throwable is therefore thrown as it is, without wrapping.
        throw (T) thrown;
    }
}
