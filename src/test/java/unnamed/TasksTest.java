/*
 * Drives a running emulator through the task screens and checks each change against the demo
 * account's task file on the server side. The five tests share one session and the static pim
 * directory. NAME_ASCENDING sorting puts them in source order, so each starts where the last one
 * stopped: six seeded tasks, one deleted, one added, one removed by the server, a search, then an
 * edit. Each UI step is a key press or a sendEvent call run on the UI thread. Each check polls
 * with Emulator.waitFor, because syncing and screen updates arrive asynchronously.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The task list kept in sync with the push server stand-in, in this order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TasksTest {
    /**
     * Directory with the demo account's server-side files. Only the first test sets it, and every
     * later test reads it, so a later test run alone finds it null.
     */
    static File pim;

    /**
     * The cast assumes scene 1121 is a ContactsScreen3; waitForTitle checks the result for null
     * before reading it.
     */
    static ContactsScreen3 tasks() {
        return (ContactsScreen3) GameMidlet.getInstance().scenes.getScene(1121, false);
    }

    static void waitForTitle(final String title) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    // Any exception, such as the scene or its label not being there yet, counts as
                    // false, so the wait keeps polling instead of failing.
                    return tasks() != null && title.equals(((LabelItem) Emulator.field(tasks(), "titleLabel")).text);
                } catch (Exception e) {
                    return false;
                }
            }
        });
    }

    @Test
    public void theServersTasksShowAndATaskOpensAndDeletes() throws Exception {
        Emulator.start();
        File accounts = Emulator.startServers("demo demo123 1\n");
        // The task file lives beside the accounts file under pim/demo, and mkdirs creates that
        // directory before the write below.
        pim = new File(accounts.getParentFile(), "pim/demo");
        pim.mkdirs();
        // Each line is tab-separated: a number, a UUID, then key=value fields. The six lines give
        // the "Tasks (6)" title waited for below.
        Files.write(new File(pim, "task.txt").toPath(), ("1\t00000000-0000-0000-0000-000000000001\tsj=Buy milk\tpr=H\n"
                + "2\t00000000-0000-0000-0000-000000000002\tsj=Call Ann\tpr=L\n"
                // Four more, so the download comes in two batches: five items with mr="1", then the rest from
                // the sync id of the fifth.
                + "3\t00000000-0000-0000-0000-000000000003\tsj=Task 3\tpr=L\n" + "4\t00000000-0000-0000-0000-000000000004\tsj=Task 4\tpr=L\n"
                + "5\t00000000-0000-0000-0000-000000000005\tsj=Task 5\tpr=L\ted=1767225600\ttag=Y\n" + "6\t00000000-0000-0000-0000-000000000006\tsj=Task 6\tpr=L\n").getBytes("UTF-8"));
        Emulator.signIn("demo", "demo123");
        Emulator.dialog();
        Emulator.press(-6);
        Emulator.waitForActivity(1);
        // The home grid's Task entry: right until it has the focus, then Open.
        final GridView grid = (GridView) Emulator.field(GameMidlet.getInstance().scenes.getScene(3, false), "listView");
        // Presses right at most four times and stops once the focused grid entry has rank 1111.
        // That is also the number later tests pass to command() to open the list directly.
        for (int i = 0; i < 4 && ((SortableEntry) grid.dataSource.getItem(grid.getFocusIndex())).rank != 1111; i++) {
            Emulator.press(-4);
        }
        Emulator.press(-5);
        waitForTitle("Tasks (6)");
        // Open the task under the cursor.
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                tasks().sendEvent(71015);
            }
        });
        Emulator.waitForActivity(1112);
        final TaskScreen task = (TaskScreen) GameMidlet.getInstance().scenes.getScene(1122, false);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    // Waits for the Priority label because the subject is cut out up to that label
                    // below.
                    return String.valueOf(((HtmlDocument) Emulator.field(Emulator.field(task, "taskList"), "document")).text).indexOf("Priority: ") >= 0;
                } catch (Exception e) {
                    return false;
                }
            }
        });
        String shown = String.valueOf(((HtmlDocument) Emulator.field(Emulator.field(task, "taskList"), "document")).text);
        assertTrue(shown, shown.indexOf("Subject: ") >= 0);
        // Takes the text between the labels and strips tags. For example, "Subject: <b>Buy
        // milk</b><br>Priority: High" gives "<b>Buy milk</b><br>" after the 9-character label,
        // then "Buy milk".
        final String deleted = shown.substring(shown.indexOf("Subject: ") + 9, shown.indexOf("Priority: ")).replaceAll("<[^>]*>", "").trim();
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                task.sendEvent(100157);
            }
        });
        assertEquals("Are you sure you want to delete this item?", Emulator.text(Emulator.dialog()));
        Emulator.press(-6);
        // The count drops from 6 to 5 on the device before anything is uploaded.
        waitForTitle("Tasks (5)");
        // Leaving the list uploads the deletion.
        Emulator.press(-7);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    String held = new String(Files.readAllBytes(new File(pim, "task.txt").toPath()), "UTF-8");
                    // Passes only once the server file marks some record deleted and holds the
                    // removed subject nowhere.
                    return held.contains("del=1") && !held.contains(deleted);
                } catch (Exception e) {
                    return false;
                }
            }
        });
    }

    @Test
    public void thenANewTaskReachesTheServer() throws Exception {
        // Waits for activity 1, which the previous test reached when it left the list.
        Emulator.waitForActivity(1);
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                GameMidlet.getInstance().command(1111, null);
            }
        });
        waitForTitle("Tasks (5)");
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                tasks().sendEvent(71017);
            }
        });
        Emulator.waitForActivity(1113);
        // The subject field, then Save.
        Emulator.press(-5);
        Emulator.type("Pay rent");
        Emulator.press(-6);
        // Six again: the five left after the deletion, plus the new task.
        waitForTitle("Tasks (6)");
        // Leaving the list uploads the new task.
        Emulator.press(-7);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    return new String(Files.readAllBytes(new File(pim, "task.txt").toPath()), "UTF-8").contains("sj=Pay rent");
                } catch (Exception e) {
                    return false;
                }
            }
        });
    }

    @Test
    public void thenATaskTheServerDeletesLeavesTheList() throws Exception {
        Emulator.waitForActivity(1);
        // The server deletes Pay rent under a new sync id.
        File file = new File(pim, "task.txt");
        String held = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // Rewrites only the first line holding that subject, keeping the tab and UUID captured in
        // $1. For example, "7\t<uuid>\tsj=Pay rent\tpr=L" becomes "100\t<uuid>\tdel=1".
        Files.write(file.toPath(), held.replaceFirst("(?m)^\\d+(\t\\S+)\t.*sj=Pay rent.*$", "100$1\tdel=1").getBytes("UTF-8"));
        // Saving a setting sends the alert settings, after which the server asks for a sync:
        // Options > Settings > General; Receive Alert off; Back; Back saves.
        int down = MainCanvas.getInstance().getKeyCode(Canvas.DOWN);
        for (int key : new int[] { -6, down, down, down, -5, -5 }) {
            Emulator.press(key);
        }
        // Splits the key presses in two so the second batch goes to activity 100 only once it is
        // showing.
        Emulator.waitForActivity(100);
        for (int key : new int[] { down, -6, -5, -7, -7 }) {
            Emulator.press(key);
        }
        Emulator.waitForActivity(1);
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                GameMidlet.getInstance().command(1111, null);
            }
        });
        // Five, because the server's deletion removed Pay rent from the six.
        waitForTitle("Tasks (5)");
    }

    @Test
    public void thenSearchFindsTasksByAWordOfTheirSubject() throws Exception {
        // In the task list: Search, a word of some subjects.
        waitForTitle("Tasks (5)");
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                tasks().sendEvent(71016);
            }
        });
        Emulator.type("Task");
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    // Only the title's ending is checked, so this holds whatever count the search
                    // reports.
                    return ((LabelItem) Emulator.field(tasks(), "titleLabel")).text.endsWith("'Task'");
                } catch (Exception e) {
                    return false;
                }
            }
        });
    }

    @Test
    public void thenTheEndDateOfAnEditedTaskStaysOnTheServer() throws Exception {
        // In the search results: open Task 5, Edit, a new subject, Save. Its tag "Y" goes back too.
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                tasks().sendEvent(71015);
            }
        });
        Emulator.waitForActivity(1112);
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                GameMidlet.getInstance().scenes.getScene(1122, false).sendEvent(100156);
            }
        });
        Emulator.waitForActivity(1113);
        // As in the new-task test, the first press moves to the subject field before typing.
        Emulator.press(-5);
        Emulator.type("Task 5 done");
        Emulator.press(-6);
        Emulator.waitForActivity(1112);
        // Back to the results, Back to all tasks, Back uploads the change.
        for (int key : new int[] { -7, -7, -7 }) {
            Emulator.press(key);
        }
        // The first wait only shows that the new subject arrived. The full line is checked after
        // it.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    return new String(Files.readAllBytes(new File(pim, "task.txt").toPath()), "UTF-8").contains("sj=Task 5 done");
                } catch (Exception e) {
                    return false;
                }
            }
        });
        String held = new String(Files.readAllBytes(new File(pim, "task.txt").toPath()), "UTF-8");
        // (?s) lets .* cross lines, and [^\n]* keeps ed on the same record. For example,
        // "6\t<uuid>\ttag=Y\tsj=Task 5 done\tpr=L\ted=1767225600" matches, so the edit kept both
        // the tag and the end date from the seed.
        assertTrue(held, held.matches("(?s).*\\ttag=Y\\tsj=Task 5 done[^\\n]*\\ted=1767225600.*"));
    }
}
