/*
 * Robolectric tests of a player working on their own registration: each test registers the
 * signed-in user as a player in a fresh event, then drives the form that "My Registration" opens
 * from EventActivity's drawer. Outcomes are checked through toasts and through Parse rows read
 * back with RosterFixtures.row. Storage permission is granted in setUp; a test that needs the
 * prompt calls denyStorage first, then allowStorage after the screen has asked, so the pending
 * upload or download carries on. Opening a list is checked by PDFActivity being started with the
 * list's location as a sticky String on EventBus.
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
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Spinner;

import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The player's side: editing one's own registration, uploading and downloading one's list. */
@RunWith(RobolectricTestRunner.class)
public class PlayerListTest {

    /**
     * The event each test starts from; recreated per test with a unique name.
     */
    private FullEvent event;
    /**
     * The current user's own Player record; its objectId is how the tests read back the stored
     * row.
     */
    private Player me;

    @Before
    public void setUp() {
        // The viewer's location is read as a sticky String later, so one left over by an earlier
        // test must not be there to compare against.
        EventBus.getDefault().removeAllStickyEvents();
        User user = TestSupport.newUser("Player");
        // The event data gets "passwords" set, and the first test later expects a passwordHash on
        // the Player row after saving a PIN.
        event = TestSupport.newEvent(TestSupport.unique("Mine "), 1, 3, data -> data.put("passwords", true));
        TestSupport.Box<Player> box = new TestSupport.Box<>();
        // Registration reports through a callback; the Box carries its player or error out to
        // box.get below.
        Player.createNewPlayer(user.firstName, user.lastName, user.email, "", "", null, event.eventId, null, null, true,
                new BCPPlayerCallback<Player>() {
                    @Override
                    public void done(Player player, Exception e) {
                        box.set(player, e);
                    }
                });
        me = box.get("register myself");
        // Storage is allowed by default; tests that need the permission prompt deny it again
        // before opening the screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    // "My Registration" in the event's drawer opens the user's own form; Save stores the
    // faction and PIN, "Submit Typed List" uploads the list as a PDF to S3 once storage is
    // allowed, "View" opens it.
    @Test
    public void editMyRegistrationAndUploadList() {
        denyStorage();
        EventList host = myRegistration(open(event));
        View v = content(host).getView();
        Spinner faction = v.findViewById(R.id.factionSpinner);
        // Picks the spinner's last entry and keeps its label, which is compared later with the
        // name of the Army row the Player points at.
        int pick = faction.getCount() - 1;
        faction.setSelection(pick);
        String army = faction.getItemAtPosition(pick).toString();
        type(v, R.id.eventPassword, "4321");
        v.findViewById(R.id.playerEditSaveButton).performClick();
        toast("Save successful.");
        JSONObject row = row("Player", me.parseSelf.getObjectId());
        // Only the presence of a hash is checked, not its value.
        assertTrue(row.has("passwordHash"));

        type(v, R.id.armyList, "HQ: Captain\nTroops: 10 Intercessors");
        v.findViewById(R.id.armyListManualButton).performClick();
        // The upload toast is expected only after this grant, so the upload is held until the
        // permission result arrives.
        allowStorage(host);
        toast("Upload Successful.");
        row = row("Player", me.parseSelf.getObjectId());
        String url = row.optString("armyList");
        // The stored URL must lie inside the army-list bucket of the local S3 endpoint the tests
        // talk to.
        assertTrue(url, url.startsWith("http://127.0.0.1:4569/bcp-army-lists/"));
        assertEquals("HQ: Captain\nTroops: 10 Intercessors", row.optString("armyListText"));
        // Follows the Player's "army" pointer to its Army row and checks that row's name against
        // the faction picked above.
        assertEquals(army, row("Army", row.optJSONObject("army").optString("objectId")).optString("name"));

        v.findViewById(R.id.viewList).performClick();
        ListsTest.startedScreen(host, PDFActivity.class);
        // The viewer gets the same URL that was stored on the Player row.
        assertEquals(url, EventBus.getDefault().getStickyEvent(String.class));
    }

    // A list from picked images is put together as one PDF and uploaded (native graphics,
    // whose bitmaps have pixels).
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void listFromImagesUploadedAsPdf() throws Exception {
        // Sets up Picasso's content provider, which gives Picasso its context in the test
        // application for the image flow.
        Robolectric.setupContentProvider(PicassoProvider.class);
        EventList host = myRegistration(open(event));
        View v = content(host).getView();
        v.findViewById(R.id.armyListImageButton).performClick();
        // Item 1 of the source choice must lead to a document pick; openDocument fails the test if
        // none was started.
        pick("Select Images From?", 1);
        Intent open = openDocument(host);
        assertEquals("image/*", open.getType());
        // Hands the PNG back to the host as if the picker had returned it.
        shadowOf(host).receiveResult(open, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image())));
        alert("Add more images?");
        // Gives the image handling time to finish before the follow-up prompt is answered.
        TestSupport.settle(1000);
        pick("Add more images?", 1);
        toast("Upload Successful.");
        String url = row("Player", me.parseSelf.getObjectId()).optString("armyList");
        // ISO-8859-1 maps every byte to one char, so the binary PDF can be searched as text
        // without decoding errors.
        String pdf = new String(java.nio.file.Files.readAllBytes(download(url).toPath()), StandardCharsets.ISO_8859_1);
        // A "%PDF" header plus an image XObject shows the picture was embedded, not just a blank
        // PDF.
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("/Subtype /Image"));
    }

    // Rules: viewing before any list was submitted only says so; once round 2 has begun no
    // way of submitting a list is open.
    @Test
    public void noListYetAndSubmissionClosedAfterRoundOne() {
        // Kept so the drawer can be used a second time after the round changes.
        EventActivity activity = open(event);
        EventList host = myRegistration(activity);
        View v = content(host).getView();
        v.findViewById(R.id.viewList).performClick();
        toast("You have not submitted a list.");
        // showedToast matches any toast shown so far, so clearing here makes the next check depend
        // on the download button alone.
        ShadowToast.reset();
        v.findViewById(R.id.downloadList).performClick();
        toast("You have not submitted a list.");
        // With no list, the download button leaves the form in place instead of moving to the
        // download screen.
        assertTrue(content(host) instanceof PlayerEdit);

        // Reopening the form after this update makes it read the event in round 2.
        update("Event", event.parseSelf.getObjectId(), json("currentRound", 2, "started", true));
        EventList later = myRegistration(activity);
        View w = content(later).getView();
        // Each of the three ways to submit must be refused; the toast record is cleared before
        // each so every button is checked on its own.
        for (int button : new int[]{R.id.armyListManualButton, R.id.armyListFileButton, R.id.armyListImageButton}) {
            ShadowToast.reset();
            w.findViewById(button).performClick();
            toast("Unfortunately, list submission closes after round 1 is finished.");
        }
        // Drains every started intent; none may be a document pick.
        for (Intent i = shadowOf(later).getNextStartedActivity(); i != null; i = shadowOf(later).getNextStartedActivity()) {
            assertFalse(Intent.ACTION_OPEN_DOCUMENT.equals(i.getAction()));
        }
        assertFalse(row("Player", me.parseSelf.getObjectId()).has("armyList"));
    }

    // "Download Submitted List" fetches the list from S3 into the list cache
    // (ListDownloadFragment) once storage is allowed, and opens it in PDFActivity.
    @Test
    public void downloadMyListFromS3() throws Exception {
        denyStorage();
        String url = ListsTest.upload(ListsTest.pdf(2));
        // The cache file is named by the URL's last path segment, e.g. ".../abc.pdf" gives
        // "abc.pdf".
        String key = url.substring(url.lastIndexOf('/') + 1);
        update("Player", me.parseSelf.getObjectId(), json("armyList", url));
        EventList host = myRegistration(open(event));
        content(host).getView().findViewById(R.id.downloadList).performClick();
        // The permission request comes from the download screen, so the grant must wait until that
        // screen is shown.
        TestSupport.waitUntil("download screen", () -> content(host) instanceof ListDownloadFragment);
        allowStorage(host);
        ListsTest.startedScreen(host, PDFActivity.class);
        File cached = new File(host.getFilesDir(), "Lists/" + key);
        assertTrue(cached.exists());
        // For a downloaded list the viewer is given the local cache path, not the remote URL.
        assertEquals(cached.getPath(), EventBus.getDefault().getStickyEvent(String.class));
        // Same length as the uploaded PDF shows the whole file was fetched.
        assertEquals(ListsTest.pdf(2).length(), cached.length());
    }

    // Rules: a list already in the cache opens without a download; a key the store does not
    // have reports "Download failed.".
    @Test
    public void cachedListOpensAndMissingListFails() throws Exception {
        // A random key keeps this cache file apart from any file left by other tests.
        String key = java.util.UUID.randomUUID() + ".pdf";
        File lists = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Lists");
        lists.mkdirs();
        // The list is placed straight into the cache and never uploaded, so opening it shows the
        // cache was used.
        java.nio.file.Files.copy(ListsTest.pdf(1).toPath(), new File(lists, key).toPath());
        update("Player", me.parseSelf.getObjectId(), json("armyList", AmazonUtil.getListUrl(key)));
        EventActivity activity = open(event);
        EventList host = myRegistration(activity);
        content(host).getView().findViewById(R.id.downloadList).performClick();
        ListsTest.startedScreen(host, PDFActivity.class);

        // The "missing-" key is neither in the store nor in the cache.
        update("Player", me.parseSelf.getObjectId(), json("armyList", AmazonUtil.getListUrl("missing-" + key)));
        EventList again = myRegistration(activity);
        content(again).getView().findViewById(R.id.downloadList).performClick();
        toast("Download failed.");
        // Either no file or an empty file is accepted after the failed download.
        assertFalse(new File(lists, "missing-" + key).exists() && new File(lists, "missing-" + key).length() > 0);
    }

    private static void denyStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** "Allow" on the storage request the screen made last (Android grants read and write together). */
    private static void allowStorage(Activity host) {
        // Must be called after the screen asked; with no request on record the request would be
        // null.
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // One PERMISSION_GRANTED per requested permission, in the order requested, as
        // onRequestPermissionsResult expects.
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // The result is passed to the activity directly, as the system would after "Allow".
        host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
    }

    /** The document pick the screen started (other started intents skipped). */
    static Intent openDocument(Activity from) {
        // Started intents are consumed from the queue as they are read, so the ones skipped here
        // cannot be read again.
        for (Intent i = shadowOf(from).getNextStartedActivity(); i != null; i = shadowOf(from).getNextStartedActivity()) {
            if (Intent.ACTION_OPEN_DOCUMENT.equals(i.getAction())) {
                return i;
            }
        }
        throw new AssertionError("no document pick started");
    }

    /** A photo of a list, as a PNG file. */
    static File image() throws Exception {
        // A plain 60x80 blue bitmap; under native graphics it has real pixels, so the PNG holds
        // image data.
        Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = File.createTempFile("photo", ".png");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static File download(String url) throws Exception {
        File file = File.createTempFile("got", ".pdf");
        file.deleteOnExit();
        try (InputStream in = new URL(url).openStream()) {
            // createTempFile has already created the file, so without REPLACE_EXISTING the copy
            // would fail because the target exists.
            java.nio.file.Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /** Drawer "My Registration" of EventActivity; waits for the form in the EventList it starts. */
    static EventList myRegistration(EventActivity activity) {
        // The drawer item starts an EventList intent, which nextStarted takes and the next line
        // builds.
        drawer(activity, R.id.nav_MyRegistration);
        EventList host = Robolectric.buildActivity(EventList.class, nextStarted(activity)).setup().get();
        // Waits for both the PlayerEdit fragment and its view, since the tests find buttons
        // through the view.
        TestSupport.waitUntil("form", () -> content(host) instanceof PlayerEdit && content(host).getView() != null);
        // The form loads behind a dialog; tests click only after it has closed.
        TestSupport.latestDialogClosed("my registration loaded");
        return host;
    }
}
