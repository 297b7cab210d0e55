/*
 * Exercises a received mail's attachments end to end. Setup writes one mail holding a 40×20 PNG
 * and a long text file into the test server's mailbox, signs in, clears the new-mail notification
 * and opens the mail on the read screen. Helpers open the attachment list the way its link does,
 * pick a row and an option, and run the download question and progress dialog to their final text.
 * The tests run in name order and rely on it: earlier downloads set the counts and file names
 * later tests expect, and each test leaves the app where the next one starts.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.stub.AccountServer;

/**
 * The attachments of a received mail through the MIDlet against the stand-in: demo's mail p1 holds
 * an image and a long text; the image previews, zooms and rotates, the text previews page by page,
 * the image downloads into the app's store (a second time under a new name) and shows in Browse
 * files, where Open shows it, saving into the phone file system writes the file, and a download the
 * server no longer has shows the failure.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AttachmentsTest {
    /**
     * The running MIDlet, used to send commands and to look up activities and scenes.
     */
    static GameMidlet midlet;
    /**
     * The user's mailbox directory on the server side; the failure test deletes a file from it.
     */
    static File box;
    /**
     * The exact bytes written as the image attachment, compared against every saved or downloaded
     * copy.
     */
    static byte[] png;
    static String notes;
    /**
     * Where a save into the phone file system's root1 lands. It is deleted before and after the
     * class, so each run starts without it.
     */
    static File phoneFile = new File(System.getProperty("user.home"), ".microemulator/filesystem/root1/a-photo.png");

    @BeforeClass
    public static void signIn() throws Exception {
        // MicroEmulator provides JSR-75 but doesn't report its version, as a device does.
        System.setProperty("microedition.io.file.FileConnection.version", "1.0");
        midlet = Emulator.start();
        File dir = Files.createTempDirectory("att").toFile();
        box = new File(dir, "mail/demo");
        // Each mail is a text file of headers and body, next to a directory of the same name that
        // holds its attachments.
        new File(box, "p1").mkdirs();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A new BufferedImage is all black; only its 2:1 shape matters, for the zoom and rotate
        // checks.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", out);
        png = out.toByteArray();
        Files.write(new File(box, "p1/a-photo.png").toPath(), png);
        StringBuffer sb = new StringBuffer("First page.");
        // Appends " word 0", " word 1" and so on until there are at least 400 characters, so the
        // closing " Last words." lies past the preview's first page.
        for (int i = 0; sb.length() < 400; ++i) {
            sb.append(" word ").append(i);
        }
        notes = sb.append(" Last words.").toString();
        Files.write(new File(box, "p1/b-notes.txt").toPath(), notes.getBytes("UTF-8"));
        Files.write(new File(box, "p1.txt").toPath(), "From: Alice <alice@example.com>\nTo: demo@localhost\nSubject: Files\nDate: 2024-05-01 09:15:30\n\nTwo files.".getBytes("UTF-8"));
        new File(System.getProperty("user.home"), ".microemulator/filesystem/root1").mkdirs();
        // Removes a copy left by an earlier run, which would otherwise make the cancel test fail.
        phoneFile.delete();
        new AccountServer(dir).start(0);
        Emulator.startServer("demo demo123 1\n", dir);
        Emulator.signIn("demo", "demo123");
        Emulator.dialog();
        Emulator.press(-6);
        Emulator.waitForActivity(1);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // Waits until the push service's count in slot 0 reaches 1, and only then looks
                // for the notification dialog.
                return ((PushService) RuntimeUtils.getAttribute("service.push")).stats.slotCounts[0] == 1;
            }
        });
        final Object notifications = RuntimeUtils.getAttribute("ui.service.notification");
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    return Emulator.field(notifications, "currentDialog") != null;
                } catch (Exception e) {
                    return false;
                }
            }
        });
        // Removing the notification dialog on the UI thread keeps it from covering the screens the
        // tests drive.
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                MainCanvas.getInstance().removeWidget((Component) Emulator.field(notifications, "currentDialog"));
            }
        });
        openMail();
    }

    /** Opens the inbox from home and its one mail, p1, on the read screen. */
    static void openMail() throws Exception {
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                // Sent on the UI thread like every event here. The wait below needs activity 2 to
                // be current with exactly the one mail in its list.
                midlet.command(2, new jz(0, 1, 0, 0, null, null, null));
            }
        });
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    return midlet.currentId() == 2 && ((MailListView) Emulator.field(midlet.activities.getActivity(2), "listView")).size() == 1;
                } catch (Exception e) {
                    return false;
                }
            }
        });
        // Open, as the folder list's command delivers it, once the list has its selection.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    Emulator.onUi(new Emulator.Action() {
                        public void run() throws Exception {
                            midlet.activities.getActivity(2).handleEvent(900000, 1000, 0, 0, null, null, null);
                        }
                    });
                    Thread.sleep(200);
                } catch (Exception e) {
                }
                return midlet.currentId() == 3;
            }
        });
    }

    @AfterClass
    public static void removePhoneFile() {
        phoneFile.delete();
    }

    /** Opens the read screen's attachment list, as its Attachment link does, and picks row index, option x. */
    static void option(final int index, final int x) throws Exception {
        // All steps run in one UI action, so nothing handles keys or repaints between opening the
        // list and choosing the option. Tests pass 1 to preview a row and 0 to download or save
        // it.
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                LinkRegion link = new LinkRegion();
                link.id = "atts";
                midlet.scenes.getScene(4, false).handleEvent(90006, 300, 0, 0, link, null, null);
                OptionsScreen options = (OptionsScreen) Emulator.top();
                options.choiceList.viewState.currentPage = index;
                options.handleEvent(900000, 2051, x, 0, null, null, null);
            }
        });
    }

    /**
     * Returns null until scene 20 has been made, which the waits in the tests check for.
     */
    static PreviewScreen preview() {
        return (PreviewScreen) midlet.scenes.getScene(20, false);
    }

    /**
     * -7 leaves the current screen, and the wait confirms that the read screen, activity 3, is
     * back.
     */
    static void back() throws Exception {
        Emulator.press(-7);
        Emulator.waitForActivity(3);
    }

    /** Downloads row index to the app's store (or with a file system, "App Filesystem") and waits for the dialog's end. */
    static String download(int index) throws Exception {
        option(index, 0);
        // With JSR-75 a storage choice comes first, and event 9102 with argument 0 takes its first
        // entry; without JSR-75 the question appears at once.
        if (Features.hasFileConnection) {
            Emulator.onUi(new Emulator.Action() {
                public void run() throws Exception {
                    Emulator.top().handleEvent(90006, 9102, 0, 0, null, null, null);
                }
            });
        }
        return confirmAndWait();
    }

    static String confirmAndWait() throws Exception {
        // Waits for the "Download?" question and accepts it. It then waits until the
        // DownloadDialog no longer starts with "Downloading", which happens on both success and
        // failure, and returns that final text after closing the dialog.
        final ListPanel notice = Emulator.dialog();
        assertTrue(Emulator.text(notice).contains("Download?"));
        Emulator.press(-6);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    return Emulator.top() instanceof DownloadDialog && !Emulator.text((ListPanel) Emulator.top()).startsWith("Downloading");
                } catch (Exception e) {
                    return false;
                }
            }
        });
        String text = Emulator.text((ListPanel) Emulator.top());
        Emulator.press(-6);
        return text;
    }

    @Test
    public void a_imagePreviewsZoomsAndRotates() throws Exception {
        option(0, 1);
        Emulator.waitForActivity(20);
        // The image is decoded after the screen opens, so sizes are read only once sourceImage is
        // set.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    return preview() != null && Emulator.field(preview(), "imageView") != null
                            && Emulator.field(Emulator.field(preview(), "imageView"), "sourceImage") != null;
                } catch (Exception e) {
                    return false;
                }
            }
        });
        final ImageZoomPanel image = (ImageZoomPanel) Emulator.field(preview(), "imageView");
        final Size[] sizes = new Size[3];
        // All three sizes are taken in one UI action, with the zoom event and then the rotate
        // event between them, so no relayout can come in between.
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                sizes[0] = image.getContentSize();
                preview().handleEvent(900000, 91101, 1, 0, null, null, null);
                sizes[1] = image.getContentSize();
                preview().handleEvent(900000, 91102, 1, 0, null, null, null);
                sizes[2] = image.getContentSize();
            }
        });
        // Fitted 2:1, zoomed in by a third, rotated a quarter turn back to the fitted size.
        assertEquals(2 * sizes[0].height, sizes[0].width, 2);
        assertEquals(sizes[0].width * 4 / 3, sizes[1].width, 2);
        assertEquals(sizes[2].height, 2 * sizes[2].width, 2);
        back();
    }

    @Test
    public void aa_aSecondPreviewFromTheCacheGoesBack() throws Exception {
        // A second preview of the same image must still go back to the read screen.
        option(0, 1);
        Emulator.waitForActivity(20);
        back();
    }

    @Test
    public void b_textPreviewsPageByPage() throws Exception {
        option(1, 1);
        Emulator.waitForActivity(20);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return previewText().contains("First page.");
            }
        });
        assertTrue(!previewText().contains("Last words."));
        // Each pass follows the readmore link and waits for the text to change. The text must
        // still begin with "First page.", so the first page stays in the document. The loop stops
        // at the last words or after four follows; in the second case the assertion after the loop
        // fails.
        for (int page = 1; page < 5 && !previewText().contains("Last words."); ++page) {
            final String before = previewText();
            // Every page before the last must offer the readmore link; the page text is the
            // failure message.
            assertTrue(before, before.contains("readmore"));
            Emulator.onUi(new Emulator.Action() {
                public void run() throws Exception {
                    LinkRegion link = new LinkRegion();
                    link.id = "func";
                    link.href = "readmore";
                    preview().handleEvent(90006, 300, 0, 0, link, null, null);
                }
            });
            Emulator.waitFor(new Emulator.Condition() {
                public boolean holds() {
                    return !previewText().equals(before);
                }
            });
            assertTrue(previewText().startsWith("First page."));
        }
        // The final page shows the last words and offers no readmore link.
        assertTrue(previewText().contains("Last words.") && !previewText().contains("readmore"));
        back();
    }

    static String previewText() {
        try {
            // Any lookup failure, such as no preview yet, yields an empty string, so the waits
            // keep polling.
            return ((HtmlDocument) Emulator.field(Emulator.field(preview(), "textView"), "document")).text.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** Saves row 0 into the phone file system, up to the "Download?" question. */
    static void saveToPhone() throws Exception {
        // Fails at once on a platform without JSR-75, since the phone file system is needed.
        assertTrue("JSR-75", Features.hasFileConnection);
        option(0, 0);
        // Option 0 on row 0 puts a SaveDialog on top.
        final SaveDialog save = (SaveDialog) Emulator.top();
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                // Phone Filesystem, the root1 root, then its "[Current folder]" row and Open.
                save.handleEvent(90006, 9102, 1, 0, null, null, null);
                FileListForm files = (FileListForm) Emulator.field(save, "browser");
                // Finds the root1 entry by equality with a freshly created FileEntry and opens it.
                // It then selects the row marked inUserStorage; if several rows are marked, the
                // last one stays selected.
                files.getList().setSelectedIndex(files.items.indexOf(FileEntry.create("", "root1/")));
                files.handleEvent(90006, 9102, 0, 0, null, null, null);
                for (int i = 0; i < files.items.size(); ++i) {
                    if (((FileEntry) files.items.elementAt(i)).inUserStorage) {
                        files.getList().setSelectedIndex(i);
                    }
                }
                // Event 101 on the save dialog accepts the chosen folder, which brings up the
                // "Download?" question.
                save.handleEvent(900000, 101, 0, 0, null, null, null);
            }
        });
    }

    /**
     * Runs before the saving test, since "c_c" sorts before "c_s", so the file is still absent. -7
     * declines the question, and nothing may be written.
     */
    @Test
    public void c_cancelAtDownloadLeavesNoFile() throws Exception {
        saveToPhone();
        Emulator.dialog();
        Emulator.press(-7);
        assertTrue(!phoneFile.exists());
    }

    @Test
    public void c_savingIntoThePhoneFileSystemWritesTheFile() throws Exception {
        saveToPhone();
        assertTrue(confirmAndWait().contains("finished"));
        // The saved file must hold exactly the PNG bytes.
        assertArrayEquals(png, Files.readAllBytes(phoneFile.toPath()));
    }

    @Test
    public void d_downloadTheServerCannotFindShowsTheFailure() throws Exception {
        // With the text file gone from the server's mailbox, downloading row 1 gets a 404. The
        // final dialog must report it along with the file's name.
        new File(box, "p1/b-notes.txt").delete();
        if (Features.hasFileConnection) {
            option(1, 0);
            Emulator.onUi(new Emulator.Action() {
                public void run() throws Exception {
                    Emulator.top().handleEvent(90006, 9102, 0, 0, null, null, null);
                }
            });
        } else {
            option(1, 0);
        }
        String text = confirmAndWait();
        assertTrue(text, text.contains("Download of b-notes.txt") && text.contains("failed") && text.contains("404"));
    }

    @Test
    public void e_downloadKeepsTheBytesUnderAUniqueNameAndShowsInBrowseFiles() throws Exception {
        // Downloading the image twice into the app's store keeps both copies; the second is stored
        // as "a-photo (1).png" instead of overwriting the first.
        assertTrue(download(0).contains("finished"));
        assertTrue(download(0).contains("finished"));
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                // Command 200 opens Browse files, activity 200.
                midlet.command(200, null);
            }
        });
        Emulator.waitForActivity(200);
        FileBrowserForm browser = (FileBrowserForm) midlet.scenes.getScene(200, false);
        DownloadListScreen list = (DownloadListScreen) Emulator.field(browser, "fileList");
        ItemList files = (ItemList) Emulator.field(list, "model");
        // There are exactly two entries: the phone save and the failed download put nothing in
        // this store.
        assertEquals(2, files.items.size());
        assertEquals("a-photo.png", files.items.elementAt(0).toString());
        assertEquals("a-photo (1).png", files.items.elementAt(1).toString());
        PersistentStore store = (PersistentStore) RuntimeUtils.getAttribute("fs.download");
        // Both records hold the full PNG bytes.
        assertArrayEquals(png, store.loadValue(new RecordEntry("a-photo.png")).toByteArray());
        assertArrayEquals(png, store.loadValue(new RecordEntry("a-photo (1).png")).toByteArray());
        // Back to activity 1, where the next test starts.
        Emulator.press(-7);
        Emulator.waitForActivity(1);
    }

    @Test
    public void f_aDownloadedFileOpensFromBrowseFiles() throws Exception {
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                // Browse files in the home menu.
                midlet.scenes.getScene(3, false).handleEvent(900000, 3, 200, 0, null, null, null);
            }
        });
        Emulator.waitForActivity(200);
        // Open (the select key) on the first file, "a-photo.png".
        Emulator.press(-5);
        // Activity 201 shows the file in scene 20, the same preview scene used for attachments.
        Emulator.waitForActivity(201);
        assertEquals("a-photo.png", ((LabelItem) Emulator.field(preview(), "captionLabel")).text);
        Image image = (Image) Emulator.field(Emulator.field(preview(), "imageView"), "sourceImage");
        // The decoded image keeps the 40×20 size written in setup.
        assertEquals(40, image.getWidth());
        assertEquals(20, image.getHeight());
        Emulator.press(-7);
        Emulator.waitForActivity(200);
    }

    @Test
    public void g_aFileDownloadedAfterAVisitShowsOnTheNext() throws Exception {
        // Leaves Browse files for activity 1 before reopening the mail.
        Emulator.press(-7);
        Emulator.waitForActivity(1);
        openMail();
        assertTrue(download(0).contains("finished"));
        // Two back presses pass through activity 2 to activity 1.
        Emulator.press(-7);
        Emulator.waitForActivity(2);
        Emulator.press(-7);
        Emulator.waitForActivity(1);
        Emulator.onUi(new Emulator.Action() {
            public void run() throws Exception {
                midlet.scenes.getScene(3, false).handleEvent(900000, 3, 200, 0, null, null, null);
            }
        });
        Emulator.waitForActivity(200);
        // There are three files now, so Browse files reads the store again on this visit.
        assertEquals(3, ((ItemList) Emulator.field(Emulator.field(midlet.scenes.getScene(200, false), "fileList"), "model")).items.size());
    }

    @Test
    public void h_afterSigningInAgainAnEarlierMailsAttachmentDownloads() throws Exception {
        Emulator.press(-7);
        Emulator.waitForActivity(1);
        // Signs out and in again before reopening the same mail.
        Emulator.signOut();
        Emulator.signIn("demo", "demo123");
        Emulator.waitForActivity(1);
        openMail();
        String text = download(0);
        assertTrue(text, text.contains("finished"));
        PersistentStore store = (PersistentStore) RuntimeUtils.getAttribute("fs.download");
        // The fourth copy is named "a-photo (3).png": the store kept the three earlier files
        // across the new sign-in, and the numbering carries on from them.
        assertArrayEquals(png, store.loadValue(new RecordEntry("a-photo (3).png")).toByteArray());
    }
}
