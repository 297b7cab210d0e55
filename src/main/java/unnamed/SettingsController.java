/*
 * Drives the settings flow. Event 100 loads the main Config, marks the stored font size and shows
 * the section list, which sends its commands back here as event 900000. Command 1 builds the items
 * for the chosen section and shows them in the editor form, which writes edits into the same
 * Config. Command 3 saves the Config, derives the font key and then chooses between a trim prompt,
 * a restart notice and going home. Commands 4 and 5 answer those dialogs, and the exits go through
 * returnToHome, which releases both screens.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class SettingsController extends BaseScreen
{
    /**
     * Main Config shared with the editor form through setAccount. Only event 100 assigns it, so
     * commands 1 and 3 need that event to have run first.
     */
    private Config settings;
    /**
     * Loaded once in the constructor and reused for every image label heading in the section
     * forms.
     */
    private Image labelIcon;
    /**
     * Tone file names offered as the value choices of the ringing tone items in sections 2, 3 and
     * 5.
     */
    private static final String[] ringtoneFiles;
    /**
     * Font key (9001, 9002 or 9003) stored when the list opened. Command 3 compares the newly
     * derived key with it to tell whether the size changed.
     */
    private int savedFontSize;

    public SettingsController() {
        labelIcon = ImageCache.load("/label.png").image;
    }

    /**
     * Handles event 100, which opens the settings, and event 900000 commands from the list, the
     * form and the dialogs below. Here n2 is the command, and for command 1 n3 is the section id.
     * Always returns 0.
     */
    public final int handleEvent(final int n, final int n2, final int n3, final int n4, final Object o, final Object o2, final Object o3) {
        switch (n) {
            case 100: {
                settings = (Config)RuntimeUtils.getAttribute("service.configuration.main");
                // Switching all three font toggles off first means that after the next line at
                // most one of them is on.
                settings.set(9001, 0);
                settings.set(9002, 0);
                settings.set(9003, 0);
                savedFontSize = settings.getInt(9000, 0);
                // the stored font size key doubles as the flag of the selected size entry
                settings.set(savedFontSize, 1);
                // The list gets this controller as its next handler, so its commands come back
                // here as event 900000.
                final SettingsListScreen screen = (SettingsListScreen)BaseScreen.getScreen(100, true);
                screen.setNext(this);
                MainCanvas.getInstance().showWidget(screen.getView());
                break;
            }
            case 900000: {
                switch (n2) {
                    case 1: {
                        // The form edits settings in place and hands the events it does not handle
                        // to its next handler, which is this controller, so they reach the command
                        // cases below.
                        final AccountForm accountForm = (SettingsEditorHandler)BaseScreen.getScreen(101, true);
                        accountForm.setNext(this);
                        accountForm.setAccount(settings);
                        // The title is looked up by section id, so UiStrings.settingsSections
                        // needs an entry at every id that reaches this point.
                        accountForm.setTitle(UiStrings.settingsSections[n3]);
                        // Each case fills this with the items of one section. Every keyed item is
                        // bound to the Config key given as its first argument.
                        Component[] array = null;
                        switch (n3) {
                            case 1: {
                                array = new Component[] { FormItem.createChoice(100, "Show notification", OptionSet.createIndexed("", UiStrings.notifyWhenOptions)), FormItem.createChoice(101, "Notify gesture", OptionSet.createIndexed("", UiStrings.soundModes)), FormItem.createIntField(200, "Heart-Beat interval ", 3, 2, true, 1, 60, "Heart-Beat must be within 1 to 60"), FormItem.createToggle(300, "Sync delete with server") };
                                break;
                            }
                            case 4: {
                                array = new Component[] { FormItem.createImageLabel("Contact List", labelIcon), FormItem.createChoice(7103, "Group Contact by", OptionSet.createIndexed("", UiStrings.buddyListModes)), FormItem.createChoice(7100, "Sort contact", OptionSet.createIndexed("", UiStrings.sortOrders)), FormItem.createChoice(7104, "Show Contact by", OptionSet.createIndexed("", UiStrings.displayNames)), FormItem.createToggle(7101, "Group offline contact"), FormItem.createToggle(7102, "Hide empty group"), FormItem.createImageLabel("Chat", labelIcon), FormItem.createToggle(7400, "Show time (hh:mm)"), FormItem.createToggle(7401, "Show id as arrow"), FormItem.createToggle(7200, "Enable Notification"), FormItem.createToggle(7201, "Enable Buzzers"), FormItem.createChoice(7301, "Ringing Tone", OptionSet.createIndexed("", UiStrings.notifyWhenOptions)), FormItem.createChoice(7300, "Ringing Tone", OptionSet.createIndexed("", UiStrings.notifyWhenOptions)), FormItem.createChoice(7302, "Ringing Volume", OptionSet.createIndexed("", UiStrings.volumeLevels)), FormItem.createIntField(7500, "Max Chat Log Lines", 3, 2, true, 1, 50, "Value must be within {0} to {1}"), FormItem.createIntField(7502, "Max Recent Chat", 3, 2, true, 1, 10, "Value must be within {0} to {1}"), FormItem.createImageLabel("Other", labelIcon), FormItem.createChoice(7700, "Contact Status Update", OptionSet.createIndexed("", UiStrings.statusAlertModes)), FormItem.createToggle(7600, "Show IM Status in email"), FormItem.createToggle(7601, "Show email Status in IM"), FormItem.createToggle(7602, "Service Alert Popup"), FormItem.createIntField(7501, "Request List Max Items", 3, 2, true, 1, 100, "Value must be within {0} to {1}") };
                                break;
                            }
                            case 5: {
                                array = new Component[] { FormItem.createToggle(3000, "Receive Alert"), FormItem.createIntField(3001, "Max latest alert", 3, 2, true, 1, 50, "Max latest alert must be within 1 to 50"), FormItem.createIntField(402, "Max Items", 3, 2, true, 1, 500, "Max items mush be within 1 to 100"), FormItem.createChoice(3100, "Ringing Tone", OptionSet.createValued("", ringtoneFiles)), FormItem.createChoice(3101, "Ringing Volume", OptionSet.createIndexed("", UiStrings.volumeLevels)) };
                                break;
                            }
                            case 3: {
                                array = new Component[] { FormItem.createToggle(2000, "Receive Alert"), FormItem.createIntField(2001, "Max latest alert", 3, 2, true, 1, 50, "Max latest alert must be within 1 to 50"), FormItem.createIntField(401, "Max Items", 3, 2, true, 1, 500, "Max items mush be within 1 to 100"), FormItem.createChoice(2100, "Ringing Tone", OptionSet.createValued("", ringtoneFiles)), FormItem.createChoice(2101, "Ringing Volume", OptionSet.createIndexed("", UiStrings.volumeLevels)) };
                                break;
                            }
                            case 2: {
                                array = new Component[] { FormItem.createToggle(1000, "Receive Alert"), FormItem.createIntField(1001, "Max latest alert", 3, 2, true, 1, 50, "Max latest alert must be within 1 to 50"), FormItem.createIntField(400, "Max Items", 3, 2, true, 1, 500, "Max items mush be within 1 to 100"), FormItem.createChoice(1100, "Ringing Tone", OptionSet.createValued("", ringtoneFiles)), FormItem.createChoice(1101, "Ringing Volume", OptionSet.createIndexed("", UiStrings.volumeLevels)), FormItem.createIntField(403, "Max Draft Items", 3, 2, true, 1, 500, "Max items mush be within 1 to 100"), FormItem.createIntField(404, "Max Sent Items", 3, 2, true, 1, 500, "Max items mush be within 1 to 100") };
                                break;
                            }
                            case 6: {
                                array = new Component[] { FormItem.createToggle(5000, "Organizer Synchronization"), FormItem.createChoice(6000, "Calendar Reminder (mins)", OptionSet.createValued("Calendar Reminder (mins)", UiStrings.refreshIntervals)), FormItem.createChoice(6100, "Ringing Tone", OptionSet.createIndexed("", UiStrings.notifyWhenOptions)), FormItem.createChoice(6101, "Ringing Volume", OptionSet.createIndexed("", UiStrings.volumeLevels)) };
                                break;
                            }
                            case 7: {
                                // The status heading shows the silent span from start hour to end
                                // hour, wrapping past midnight. Start 22 and end 6 give 6 - 22 =
                                // -16, plus 24 is 8, so it reads Silent for 8 hour(s). Equal hours
                                // give 0, which becomes 24 and reads Always notify.
                                final int startHour = settings.getInt(4200, 0);
                                int silentHours = settings.getInt(4201, 0) - startHour;
                                if (silentHours <= 0) {
                                    silentHours += 24;
                                }
                                String label = "Status: ";
                                if (silentHours == 24) {
                                    label = new StringBuffer().append(label).append("Always notify").toString();
                                }
                                else {
                                    label = new StringBuffer().append(label).append(MessageFormat.format("Silent for {0} hour(s)", String.valueOf(silentHours))).toString();
                                }
                                // Item order matters: the editor updates index 1 (the repeat days)
                                // and index 4 (this heading) by position.
                                array = new Component[] { FormItem.createToggle(4000, "Enable Smart Silence"), FormItem.createChoice(10000, "Repeat Silent", OptionSet.createIndexed("None", new String[] { "" })), FormItem.createChoice(4200, "Silent Start Hour", OptionSet.createIndexed("Silent Start Hour", UiStrings.timeLabels)), FormItem.createChoice(4201, "Silent End Hour", OptionSet.createIndexed("Silent End Hour", UiStrings.timeLabels)), FormItem.createHeading(label) };
                                final StringBuffer sb = new StringBuffer();
                                final ItemList itemList = new ItemList();
                                // Stays 1 only if every weekday flag, stored under key 4100
                                // onward, is set.
                                int everyDay = 1;
                                // Each weekday is read from key 4100 plus its index. Each marked
                                // day appends ', ' and its short name.
                                for (int i = 0; i < UiStrings.weekdayNames.length; i++) {
                                    final Tag tag = new Tag(i + 1, UiStrings.weekdayNames[i]);
                                    tag.marked = settings.getBoolean(i + 4100, false);
                                    itemList.items.addElement(tag);
                                    if (tag.marked) {
                                        sb.append(MessageFormat.format(", {0}", UiStrings.shortWeekdayNames[i]));
                                    }
                                    else {
                                        everyDay = 0;
                                    }
                                }
                                // Drops the leading ', ' of the first entry, so two marked days A
                                // and B give 'A, B'.
                                if (sb.length() > 0) {
                                    sb.delete(0, 2);
                                }
                                final FormItem repeatItem = (FormItem)array[1];
                                // The repeat choice shows the day summary as its fallback label.
                                // It reads Everyday when all days are marked, the listed days when
                                // only some are, and Repeat Silent when none are.
                                if (everyDay != 0) {
                                    repeatItem.options.fallbackLabel = "Everyday";
                                }
                                else {
                                    if (sb.length() == 0) {
                                        sb.append("Repeat Silent");
                                    }
                                    repeatItem.options.fallbackLabel = sb.toString();
                                }
                                ((FormItem)array[1]).disabled = true;
                                break;
                            }
                            case 8: {
                                // The three font toggles act as one choice, because the editor
                                // switches the other two off when one is picked. Each toggle is
                                // drawn in the plain MIDP size it stands for: 16 is SIZE_LARGE for
                                // 9003, 0 is SIZE_MEDIUM for 9002 and 8 is SIZE_SMALL for 9001.
                                array = new Component[] { FormItem.createToggle(20000, "Change minimize to logout."), FormItem.createImageLabel("Application Font size", labelIcon), FormItem.createToggle(9003, UiStrings.sizeNames[2]), FormItem.createToggle(9002, UiStrings.sizeNames[1]), FormItem.createToggle(9001, UiStrings.sizeNames[0]) };
                                ((FormItem)array[2]).setFont(Font.getFont(FontCache.plainFont.getFace(), 0, 16));
                                ((FormItem)array[3]).setFont(Font.getFont(FontCache.plainFont.getFace(), 0, 0));
                                ((FormItem)array[4]).setFont(Font.getFont(FontCache.plainFont.getFace(), 0, 8));
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        accountForm.setItems(array);
                        MainCanvas.getInstance().showWidget(accountForm.getView());
                        break;
                    }
                    case 2: {
                        // Command 2 shows the section list again without saving anything.
                        final SettingsListScreen screen = (SettingsListScreen)BaseScreen.getScreen(100, true);
                        screen.setNext(this);
                        MainCanvas.getInstance().showWidget(screen.getView());
                        break;
                    }
                    case 3: {
                        ((HomeScreen)BaseScreen.getScreen(3, true)).refreshMenu();
                        // Command 3 first refreshes the home menu, then derives the font key from
                        // the toggles, with the largest size winning. It checks 9003 first, then
                        // 9002, and uses 9001 when neither is on, even if 9001 itself is off.
                        int n6;
                        if (settings.getInt(9003, 0) != 0) {
                            n6 = 9003;
                        }
                        else if (settings.getInt(9002, 0) != 0) {
                            n6 = 9002;
                        }
                        else {
                            n6 = 9001;
                        }
                        // Stored before the save so that key 9000 is written with the rest of the
                        // Config.
                        settings.set(9000, n6);
                        // A failed save is only printed, and the flow continues with the values
                        // held in settings.
                        try {
                            final SettingsStore settingsStore = (SettingsStore)RuntimeUtils.getAttribute("service.configuration");
                            settingsStore.saveSetting(2, settings);
                        }
                        catch (LoadException ex) {
                            ex.printStackTrace();
                        }
                        // Four outcomes follow. Overflow alone shows the trim prompt, and overflow
                        // with a font change stacks both dialogs. A font change alone returns home
                        // and then pushes the notice, and with neither the flow returns home at
                        // once.
                        final PushService pushService = (PushService)RuntimeUtils.getAttribute("service.push");
                        if (pushService.hasOverflow()) {
                            final ListPanel info2 = new ListPanel("Info");
                            info2.setText(MessageFormat.format("{0} will delete existing oldest items base on new quantity. Proceed?", "Windows Live"));
                            // The Ok entry carries command 4, which runs trimOverflow before going
                            // home.
                            info2.attachRoot(new RecordData(2, this, 3, "Ok", 4, "", 0, "Cancel", 0, null, 1));
                            MainCanvas.getInstance().pushWidget(info2);
                        }
                        else if (savedFontSize != settings.getInt(9000, 0)) {
                            returnToHome();
                        }
                        // This compares against the size read when the list opened. If the
                        // overflow prompt was also pushed, both dialogs stack, and the font one
                        // carries command 5, which leaves the trim to the prompt's own answer.
                        if (savedFontSize != settings.getInt(9000, 0)) {
                            final ListPanel info3 = new ListPanel("Info");
                            info3.setText("You have changed the font size, please restart the application for effects.");
                            info3.attachRoot(new RecordData(2, this, 1, "Ok", 5, "", 0, "Cancel", 0, null, 1));
                            MainCanvas.getInstance().pushWidget(info3);
                            // Breaking here leaves going home either to the notice's command 5 or
                            // to the returnToHome call already made above.
                            break;
                        }
                        if (!pushService.hasOverflow()) {
                            returnToHome();
                        }
                        break;
                    }
                    // Command 4 answers the trim prompt: the push service trims its overflow, then
                    // the flow goes home.
                    case 4: {
                        ((PushService)RuntimeUtils.getAttribute("service.push")).trimOverflow();
                        returnToHome();
                        break;
                    }
                    // Command 5 goes home without trimming.
                    case 5: {
                        returnToHome();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        return 0;
    }
    
    /**
     * Ends the settings flow. It releases the editor form scene (101) and the section list scene
     * (100) that this class opened with getScreen, releases activity 100, then sends command 1 to
     * the midlet.
     */
    private static void returnToHome() {
        final SceneManager sceneManager = (SceneManager)RuntimeUtils.getAttribute("context.ui");
        sceneManager.releaseScene(101);
        sceneManager.releaseScene(100);
        ((ActivityRegistry)RuntimeUtils.getAttribute("context.act")).release(100);
        GameMidlet.getInstance().command(1, null);
    }
    
    static {
        // Eleven file names, used in this order as the values of the ringing tone option sets.
        ringtoneFiles = new String[] { "admin.mid", "chat.mid", "mail.mid", "re1.mid", "re2.mid", "re3.mid", "re4.mid", "re5.mid", "re6.mid", "re6.mid", "user.mid" };
    }
}
