/*
 * Drives the army-list actions on an event's roster and in PDFActivity under Robolectric, with
 * PdfRendererShadow configured so PDF pages can be rendered in the JVM. Test PDFs are written with
 * PDFWriter (pdf) and PUT into the list bucket over HTTP (upload), then stored in a Player's
 * armyList column. The roster's list icon opens an "Options" dialog whose items are picked by
 * index: 0 uploads, 1 mails a request and 2 views. PDFActivity receives its URL as a sticky String
 * on EventBus, so setUp clears sticky events first. Downloaded lists are cached under the app's
 * files directory in "Lists", named after the URL's last path segment.
 */
package com.ralvalix.toapp;

import static com.ralvalix.toapp.TestSupport.*;
import static com.ralvalix.toapp.RosterFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import crl.android.pdfwriter.PDFWriter;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.UUID;

/** Jobs of army lists on the roster: uploaded, requested by e-mail, viewed as HTML or as a PDF. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PdfRendererShadow.class, PdfRendererShadow.PageShadow.class})
public class ListsTest {

    @Before
    public void setUp() {
        EventBus.getDefault().removeAllStickyEvents();
        // Each test runs as a new organiser user.
        TestSupport.newUser("Organizer");
    }

    // The roster's list icon sends the upload request mail, adds a list from a PDF file
    // (uploaded to S3) and views the stored list in PDFActivity.
    @Test
    public void addRequestAndViewList() throws Exception {
        FullEvent event = TestSupport.newEvent(TestSupport.unique("Lists "), 1, 3, null);
        Player player = TestSupport.newPlayer(event, TestSupport.unique("Lina"), true);
        EventActivity activity = open(event);
        RosterFragment roster = roster(activity);

        listIcon(roster, player.firstName);
        // Item 1 mails the player an upload request; the outbox must then hold exactly one mail to
        // their address.
        pick("Options", 1);
        toast("Email sent.");
        TestSupport.waitUntil("upload mail", () -> TestSupport.mailTo(player.email).size() == 1);

        listIcon(roster, player.firstName);
        pick("Options", 0);
        // Upload source 0 starts a document chooser limited to PDFs, for a result.
        pick("Upload List From?", 0);
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("application/pdf", open.getType());
        // Answers the chooser as if the user picked a two-page PDF, using a file URI.
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf(2))));
        toast("Upload Successful.");
        // After the upload, the list's URL is stored in the Player's armyList column.
        String url = row("Player", player.parseSelf.getObjectId()).optString("armyList");
        assertTrue(url, url.startsWith("http://127.0.0.1:4569/bcp-army-lists/"));
        // A GET of the stored URL returns 200, so the file is really in the bucket.
        assertEquals(200, status(url));

        settled(roster);
        listIcon(roster, player.firstName);
        pick("Options", 2);
        startedScreen(activity, PDFActivity.class);
        // The URL travels to PDFActivity as a sticky EventBus String.
        assertEquals(url, EventBus.getDefault().getStickyEvent(String.class));
    }

    // Rules: a player without a list gets no "View List"; an HTML list opens in the roster's
    // screen instead of PDFActivity; a cancelled file pick uploads nothing.
    @Test
    public void listMenuFollowsTheStoredList() throws Exception {
        FullEvent event = TestSupport.newEvent(TestSupport.unique("Html "), 1, 3, null);
        Player none = TestSupport.newPlayer(event, TestSupport.unique("Nora"), true);
        Player html = TestSupport.newPlayer(event, TestSupport.unique("Hugo"), true);
        // This player has HTML and also a URL to a file that was never uploaded. Viewing must show
        // the HTML, so that URL must never be fetched.
        update("Player", html.parseSelf.getObjectId(), json("armyListHTML", "<h1>Hugo's list</h1>", "armyList", AmazonUtil.getListUrl("none.pdf")));
        EventActivity activity = open(event);
        RosterFragment roster = roster(activity);

        listIcon(roster, none.firstName);
        // Without a stored list the "Options" dialog has two items, with no "View List".
        assertEquals(2, shadowOf(alert("Options")).getItems().length);
        pick("Options", 0);
        pick("Upload List From?", 1);
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("image/*", open.getType());
        // A cancelled pick returns no data intent; after a short settle, no armyList may have been
        // written.
        shadowOf(activity).receiveResult(open, Activity.RESULT_CANCELED, null);
        TestSupport.settle(500);
        assertFalse(row("Player", none.parseSelf.getObjectId()).has("armyList"));

        listIcon(roster, html.firstName);
        pick("Options", 2);
        TestSupport.waitUntil("HTML list shown", () -> content(activity) instanceof HtmlListFragment);
    }

    // "View List" downloads the list's PDF and shows it page by page.
    @Test
    public void listPdfShownPageByPage() throws Exception {
        FullEvent event = TestSupport.newEvent(TestSupport.unique("Pdf "), 1, 3, null);
        Player player = TestSupport.newPlayer(event, TestSupport.unique("Paul"), true);
        // The three-page list is put straight into the bucket and linked to the player, without
        // going through the app's upload.
        String url = upload(pdf(3));
        update("Player", player.parseSelf.getObjectId(), json("armyList", url));
        // With the permission already granted, the screen downloads at once instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EventActivity activity = open(event);
        listIcon(roster(activity), player.firstName);
        pick("Options", 2);
        // Robolectric only records started activities, so PDFActivity is built by hand from the
        // recorded intent.
        PDFActivity pdf = Robolectric.buildActivity(PDFActivity.class, startedScreen(activity, PDFActivity.class)).setup().get();
        View next = pdf.findViewById(R.id.btn_next);
        View previous = pdf.findViewById(R.id.btn_previous);
        // On the first page "previous" is disabled and "next" is enabled.
        TestSupport.waitUntil("first page", () -> !previous.isEnabled() && next.isEnabled());
        // Two taps go from page 1 to page 3, the last of three pages, so "next" must turn
        // disabled.
        next.performClick();
        next.performClick();
        assertFalse(next.isEnabled());
        assertTrue(previous.isEnabled());
        previous.performClick();
        assertTrue(next.isEnabled());
        assertTrue(new File(pdf.getFilesDir(), "Lists/" + url.substring(url.lastIndexOf('/') + 1)).exists());
    }

    // Rules: without storage permission nothing is downloaded until it is granted; the list
    // cache keeps at most eleven files, dropping the oldest.
    @Test
    public void downloadWaitsForPermissionAndPrunesCache() throws Exception {
        TestSupport.appReady();
        String url = upload(pdf(1));
        File lists = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Lists");
        lists.mkdirs();
        // Eleven cache files get increasing timestamps: old0 at 1,000,000 ms and old10 at
        // 11,000,000 ms, so old0 is the oldest.
        for (int i = 0; i < 11; i++) {
            File old = new File(lists, "old" + i + ".pdf");
            Files.write(old.toPath(), new byte[]{1});
            old.setLastModified(1000000L * (i + 1));
        }
        // Posted before the activity is built, so the screen finds the URL as soon as it starts.
        EventBus.getDefault().postSticky(url);
        PDFActivity pdf = Robolectric.buildActivity(PDFActivity.class).setup().get();
        TestSupport.settle(500);
        // Still eleven files, so nothing was downloaded before the permission was asked for.
        assertEquals(11, lists.list().length);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(pdf).getLastRequestedPermission().requestedPermissions[0]);

        // Hands the grant straight to the screen's callback, as the system would after the
        // permission dialog.
        pdf.onRequestPermissionsResult(4, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        View next = pdf.findViewById(R.id.btn_next);
        // The download is complete once the file exists and "next" has a click listener.
        TestSupport.waitUntil("downloaded", () -> new File(lists, url.substring(url.lastIndexOf('/') + 1)).exists() && next.hasOnClickListeners());
        assertEquals(11, lists.list().length);
        // The twelfth file pushed out the oldest one, old0, leaving eleven files.
        assertFalse(new File(lists, "old0.pdf").exists());
    }

    private static void listIcon(RosterFragment roster, String name) {
        rosterRow(roster, name).findViewById(R.id.rosterArmyList).performClick();
    }

    /** Waits for the activity to start a screen of this class (other started intents skipped). */
    static Intent startedScreen(Activity from, Class<?> screen) {
        // A one-element array lets the lambda store its result, because captured locals must be
        // effectively final.
        Intent[] found = new Intent[1];
        TestSupport.waitUntil(screen.getSimpleName() + " started", () -> {
            // Each poll drains the recorded intents until a match is found. Intents for other
            // screens are consumed, so a caller that needs one of them must read it first.
            for (Intent i = shadowOf(from).getNextStartedActivity(); i != null && found[0] == null; i = shadowOf(from).getNextStartedActivity()) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** A PDF of this many pages, written with the app's PDF writer. */
    static File pdf(int pages) throws Exception {
        // 595 by 842 points is A4 page size.
        PDFWriter writer = new PDFWriter(595, 842);
        for (int i = 1; i <= pages; i++) {
            // The writer starts with one page, so newPage is called only from the second page on.
            if (i > 1) {
                writer.newPage();
            }
            writer.addText(10, 800, 16, "Page " + i);
        }
        File file = File.createTempFile("list", ".pdf");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // ISO-8859-1 maps each char to one byte, so the String form of the PDF is written out
            // byte for byte.
            out.write(writer.asString().getBytes("ISO-8859-1"));
        }
        return file;
    }

    /** Puts a file into the list bucket of the S3 stand-in (as the web upload does); its URL. */
    static String upload(File file) throws Exception {
        // A random name keeps uploads from overwriting each other.
        String url = AmazonUtil.getListUrl(UUID.randomUUID() + ".pdf");
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/pdf");
        try (OutputStream out = c.getOutputStream()) {
            out.write(Files.readAllBytes(file.toPath()));
        }
        assertEquals(200, c.getResponseCode());
        return url;
    }

    static int status(String url) throws Exception {
        // Opens a plain GET and returns only its HTTP status code.
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }
}
