/*
 * Drives the app under Robolectric through its snapshot flows: saving the installed list as JSON,
 * Markdown or CSV through the document picker, sharing it, autosave, opening a snapshot file and
 * restoring the apps it lists that are missing here. Each test installs fake packages with Phone,
 * launches MainActivity, clicks dialogs or invokes menu actions, then answers the activity's
 * pending start-for-result through answer with a file in the temporary folder. It then checks
 * toasts, account state, screen rows and file contents. The helpers call Phone.settle after each
 * picked list item, picker answer and install broadcast so the app's follow-up work has run before
 * anything is asserted.
 */
package io.github.xtratter.appshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import app.shelf.ActionRunner;
import app.shelf.AppInfo;
import app.shelf.AppRow;
import app.shelf.BackupMenuAction;
import app.shelf.ExportFormat;
import app.shelf.Link;
import app.shelf.MenuClickListener;
import app.shelf.NoteStore;
import app.shelf.SnapshotCodec;
import app.shelf.Snapshot;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/** Snapshots: saved to a file and shared, autosave, a snapshot opened again, and the restore of its missing apps. */
@RunWith(RobolectricTestRunner.class)
public class SnapshotTest {
    /**
     * Snapshot text as another device would hold it, with four apps; the tests that open it
     * install only Notes, so three of them count as missing.
     */
    private static final String OTHER_PHONE = "{\"created\":1700000000000,\"device\":\"pixel\",\"apps\":["
            + "{\"label\":\"Notes\",\"package\":\"org.example.notes\"},{\"label\":\"Camera\",\"package\":\"org.example.camera\"},"
            + "{\"label\":\"Maps\",\"package\":\"org.example.maps\"},{\"label\":\"Radio\",\"package\":\"org.example.radio\"}]}";

    /**
     * A fresh folder for each test holds the files the app writes or reads, and JUnit deletes it
     * afterwards.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Round trip: the saved file's created time must equal the account's last save time, and
     * opening the file again must give the same app set and links with nothing missing.
     */
    @Test
    public void listSavedAsJsonOpensAgainWithTheSameApps() throws Exception {
        Phone.install("org.example.notes", "Notes", false);
        Phone.install("org.example.maps", "Maps", false);
        MainActivity a = Phone.launch().get();
        List<Link> links = Collections.singletonList(new Link("https://github.com/example/notes", "Notes"));
        NoteStore.instance.saveLinks(a, "org.example.notes", links);
        File file = dir.newFile("list.json");

        // After the save button two item lists follow, and index 0 in each leads to a JSON save
        // under request code 1, as the intent type checks.
        new MenuClickListener(a, 4).onClick(null);
        Phone.click(Phone.dialogView(), a.getString(R.string.sv_save));
        pick(0);
        pick(0);
        Intent create = answer(a, 1, file);
        assertEquals("application/json", create.getType());
        // The regex accepts any mix of digits, underscores and dashes between the prefix and the
        // extension, so the exact date layout is not pinned.
        assertTrue(create.getStringExtra(Intent.EXTRA_TITLE).matches("AppShelf-[0-9_-]+\\.json"));
        assertEquals(a.getString(R.string.saved_to, "list.json"), ShadowToast.getTextOfLatestToast());
        assertEquals("list.json", a.getAccount().getLastSaveName());
        assertEquals(a.getAccount().getLastSaveAt(), SnapshotCodec.parseSnapshot(Phone.read(file)).created);

        // Reopening the dialog shows the stored last save name, which proves the name was kept.
        new MenuClickListener(a, 4).onClick(null);
        assertNotNull(Phone.find(Phone.dialogView(), "list.json"));
        Phone.click(Phone.dialogView(), a.getString(R.string.sv_restore));
        pick(0);
        answer(a, 3, file);
        // Compared as sets, so the order of apps in the file does not matter.
        assertEquals(new HashSet<>(a.installedApps), new HashSet<>(a.openedSnapshot.apps));
        assertEquals(links, a.openedSnapshot.links.get("org.example.notes"));
        assertEquals(Integer.valueOf(0), a.missingCount());
        // Leaving the snapshot view must clear openedSnapshot.
        Phone.click(a.headerBox, a.getString(R.string.back_to_mine));
        assertNull(a.openedSnapshot);
    }

    /**
     * Labels with special characters: the underscore must be escaped with a backslash in Markdown,
     * and the comma and quotes force CSV quoting with doubled inner quotes.
     */
    @Test
    public void markdownAndCsvFilesHoldEachApp() throws Exception {
        Phone.install("org.example.notes", "Notes_pro", false);
        Phone.install("org.example.maps", "Maps, \"offline\"", false);
        MainActivity a = Phone.launch().get();
        // With an empty link title the Markdown line shows owner/repo taken from the GitHub URL,
        // as checked below.
        NoteStore.instance.saveLinks(a, "org.example.notes", Collections.singletonList(new Link("https://github.com/example/notes", "")));
        File md = dir.newFile("list.md");
        File csv = dir.newFile("list.csv");

        // The item index picks the format: index 1 gives a .md title and index 2 gives the
        // text/csv type.
        new ActionRunner(a, 23).invoke();
        pick(1);
        assertTrue(answer(a, 1, md).getStringExtra(Intent.EXTRA_TITLE).endsWith(".md"));
        new ActionRunner(a, 23).invoke();
        pick(2);
        assertEquals("text/csv", answer(a, 1, csv).getType());

        String markdown = Phone.read(md);
        assertTrue(markdown, markdown.contains("- **Notes\\_pro** — `org.example.notes` · 1.0 · "));
        assertTrue(markdown, markdown.contains("\n  • [example/notes](https://github.com/example/notes)\n"));
        assertTrue(markdown, markdown.contains("- **Maps, \"offline\"** — `org.example.maps` · 1.0 · "));
        // CSV rows end in CRLF, so splitting on it puts the header first.
        List<String> rows = Arrays.asList(Phone.read(csv).split("\r\n"));
        assertEquals("label,package,version,versionCode,source,installer,installed,updated,system,links", rows.get(0));
        // The label is wrapped in quotes because of its comma, and each quote inside it is
        // doubled.
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.startsWith("\"Maps, \"\"offline\"\"\",org.example.maps,1.0,")));
        // Notes_pro needs no quoting in CSV, and the link URL is the last column.
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.startsWith("Notes_pro,org.example.notes,1.0,") && r.endsWith(",https://github.com/example/notes")));
    }

    /**
     * The picked target is a directory, so writing to it fails; the toast must start with the
     * save_failed text and the last save name and time must stay at their empty defaults.
     */
    @Test
    public void aSaveThatFailsSaysSoAndKeepsTheLastSave() throws Exception {
        Phone.install("org.example.notes", "Notes", false);
        MainActivity a = Phone.launch().get();
        File folder = dir.newFolder("list.json");

        new ActionRunner(a, 23).invoke();
        pick(0);
        answer(a, 1, folder);
        // save_failed is formatted with an empty argument to get its fixed prefix; whatever
        // follows it is not checked.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(a.getString(R.string.save_failed, "")));
        assertEquals("", a.getAccount().getLastSaveName());
        assertEquals(0L, a.getAccount().getLastSaveAt());
    }

    /**
     * Share goes through a chooser whose wrapped send intent carries the subject and a Markdown
     * body headed by that subject.
     */
    @Test
    public void shareSendsTheListAsMarkdownUnderItsDate() throws Exception {
        Phone.install("org.example.notes", "Notes", false);
        MainActivity a = Phone.launch().get();

        new ActionRunner(a, 24).invoke();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String subject = send.getStringExtra(Intent.EXTRA_SUBJECT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(subject, subject.startsWith("AppShelf — "));
        assertTrue(text, text.startsWith("# " + subject + "\n"));
        assertTrue(text, text.contains("- **Notes** — `org.example.notes`"));
    }

    /**
     * One of two apps is selected, so the entry reads select_sub with 1 of installedApps.size();
     * clicking it closes this dialog and shows a new one.
     */
    @Test
    public void saveRestoreDialogCountsTheSelectionAndItsCardOpensItAgain() throws Exception {
        Phone.install("org.example.notes", "Notes", false);
        Phone.install("org.example.maps", "Maps", false);
        MainActivity a = Phone.launch().get();
        a.selection.add("org.example.maps");

        new MenuClickListener(a, 4).onClick(null);
        AlertDialog first = Phone.latestDialog();
        Phone.click(first.getWindow().getDecorView(), a.getString(R.string.select_sub, 1, a.installedApps.size()));
        assertFalse(first.isShowing());
        assertTrue(Phone.latestDialog() != first && Phone.latestDialog().isShowing());
    }

    /**
     * Autosave gets its file under REQUEST_AUTOSAVE and writes at once; each package-added
     * broadcast rewrites it, and once the path is a directory the next write fails, clearing the
     * autosave URI and its header line.
     */
    @Test
    public void autosaveWritesAfterARefreshAndTurnsOffWhenItsFileFails() throws Exception {
        Phone.install("org.example.notes", "Notes", false);
        MainActivity a = Phone.launch().get();
        File file = dir.newFile("auto.json");

        new BackupMenuAction(a, 0).invoke();
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        answer(a, MainActivity.REQUEST_AUTOSAVE, file);
        assertEquals(a.getString(R.string.autosave_enabled, "auto.json"), ShadowToast.getTextOfLatestToast());
        assertNotNull(Phone.find(a.headerBox, a.getString(R.string.autosave) + ": auto.json"));
        // packagesIn filters on the prefix and sorts, so other packages in the file and their
        // order do not affect the check.
        assertEquals(Arrays.asList("org.example.notes"), packagesIn(file, "org.example."));

        installAndAnnounce("org.example.maps", "Maps");
        assertEquals(Arrays.asList("org.example.maps", "org.example.notes"), packagesIn(file, "org.example."));

        // Replacing the file with a directory of the same name makes the next autosave write fail.
        assertTrue(file.delete() && file.mkdir());
        installAndAnnounce("org.example.camera", "Camera");
        assertEquals("", a.getAccount().getAutosaveUri());
        assertEquals(a.getString(R.string.autosave_failed), ShadowToast.getTextOfLatestToast());
        assertNull(Phone.find(a.headerBox, a.getString(R.string.autosave) + ": auto.json"));
    }

    /**
     * With autosave on, the dialog entry shows its file name; confirming turns autosave off while
     * the separate folder URI stays as set.
     */
    @Test
    public void disableTurnsAutosaveOffAndKeepsTheBackupFolder() throws Exception {
        MainActivity a = Phone.launch().get();
        String folder = "content://com.android.externalstorage.documents/tree/primary%3ABackups";
        a.getAccount().setAutosaveUri(Uri.fromFile(dir.newFile("auto.json")).toString());
        a.getAccount().setFolderUri(folder);

        new MenuClickListener(a, 4).onClick(null);
        Phone.click(Phone.dialogView(), a.getString(R.string.autosave_sub_on, "auto.json"));
        assertEquals(a.getString(R.string.autosave_is_on, "auto.json"), shadowOf(Phone.latestDialog()).getMessage().toString());
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("", a.getAccount().getAutosaveUri());
        assertEquals(folder, a.getAccount().getFolderUri());
    }

    /**
     * Only Notes is installed, so Camera, Maps and Radio are missing; the missing section comes
     * before the installed one, and the header shows device, formatted date and a plural count of
     * 3.
     */
    @Test
    public void openedSnapshotMarksTheAppsMissingHere() throws Exception {
        Phone.install("org.example.notes", "Notes", false);
        MainActivity a = Phone.launch().get();

        open(a, OTHER_PHONE);
        assertEquals(Integer.valueOf(3), a.missingCount());
        // Section headers are not AppRow objects, so rows() puts their string form in the list
        // between the labels.
        assertEquals(Arrays.asList(a.getString(R.string.sec_missing), "Camera", "Maps", "Radio", a.getString(R.string.sec_installed), "Notes"), rows(a));
        assertEquals(Boolean.FALSE, Phone.row(a, "Radio").installed);
        assertEquals(Boolean.TRUE, Phone.row(a, "Notes").installed);
        assertNotNull(Phone.find(a.headerBox, "pixel · " + SnapshotCodec.formatDate(1700000000000L) + " · "
                + a.getResources().getQuantityString(R.plurals.snap_missing, 3, 3)));
    }

    /**
     * CSV text fails to parse and raises the open_failed toast; JSON with an empty app list opens
     * nothing either.
     */
    @Test
    public void aFileThatIsNoSnapshotIsNotOpened() throws Exception {
        Phone.install("org.example.notes", "Notes", false);
        MainActivity a = Phone.launch().get();

        open(a, "label,package\r\nNotes,org.example.notes\r\n");
        assertEquals(a.getString(R.string.open_failed), ShadowToast.getTextOfLatestToast());
        assertNull(a.openedSnapshot);
        open(a, "{\"apps\":[]}");
        assertNull(a.openedSnapshot);
    }

    /**
     * Restore picker: all three missing apps start selected, unticking Radio leaves two, and the
     * queue then walks them one by one, moving on with each install.
     */
    @Test
    public void restoreQueueMovesOnOnceAnAppIsInstalled() throws Exception {
        Phone.install("org.example.notes", "Notes", false);
        MainActivity a = Phone.launch().get();
        open(a, OTHER_PHONE);

        Phone.click(a.headerBox, a.getString(R.string.restore_missing));
        AlertDialog picker = Phone.latestDialog();
        Phone.find(picker.getWindow().getDecorView(), EditText.class).get(0).setText("radio");
        shadowOf(Phone.find(picker.getWindow().getDecorView(), ListView.class).get(0)).performItemClick(0);
        // Unticking Radio leaves select_sub with 2 of 3.
        assertNotNull(Phone.find(picker.getWindow().getDecorView(), a.getString(R.string.select_sub, 2, 3)));
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        // The unchosen app ends up in the hidden set.
        assertTrue(a.getAccount().getHidden().contains("org.example.radio"));
        Phone.press(AlertDialog.BUTTON_POSITIVE);

        View screen = a.getWindow().getDecorView();
        assertNotNull(Phone.find(screen, "1/2 · Camera"));
        Phone.click(screen, a.getString(R.string.queue_get));
        // The get button opens the store page through a market URI for the queued package.
        assertEquals("market://details?id=org.example.camera", shadowOf(a).getNextStartedActivity().getDataString());
        installAndAnnounce("org.example.camera", "Camera");
        assertNotNull(Phone.find(screen, "2/2 · Maps"));
        installAndAnnounce("org.example.maps", "Maps");
        assertTrue(a.installQueue.isEmpty());
        assertNotNull(Phone.find(screen, a.getString(R.string.restored_text, 2)));
        // Radio, left out of the queue, is still missing.
        assertEquals(Integer.valueOf(1), a.missingCount());
    }

    /**
     * When the only missing app arrives, a restored dialog appears with a count of 1, and
     * accepting it closes the snapshot.
     */
    @Test
    public void installingTheLastMissingAppOffersTheWayBack() throws Exception {
        Phone.install("org.example.notes", "Notes", false);
        MainActivity a = Phone.launch().get();
        open(a, "{\"created\":1,\"device\":\"\",\"apps\":[{\"label\":\"Notes\",\"package\":\"org.example.notes\"},{\"label\":\"Radio\",\"package\":\"org.example.radio\"}]}");

        installAndAnnounce("org.example.radio", "Radio");
        assertEquals(a.getString(R.string.restored_title), shadowOf(Phone.latestDialog()).getTitle().toString());
        assertEquals(a.getString(R.string.restored_text, 1), shadowOf(Phone.latestDialog()).getMessage().toString());
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        assertNull(a.openedSnapshot);
    }

    /**
     * pruneNames returns the names to delete: of three dated names it keeps the newest keep-count
     * and returns the rest newest first, and the undated names appear in neither result.
     */
    @Test
    public void pruningLeavesTheNewestDatedSnapshotsAndOtherFiles() {
        // One day in milliseconds, so the three names are a day apart.
        long day = 86_400_000L;
        String oldest = SnapshotCodec.fileNameFor(1_700_000_000_000L);
        String older = SnapshotCodec.fileNameFor(1_700_000_000_000L + day);
        String newest = SnapshotCodec.fileNameFor(1_700_000_000_000L + 2 * day);
        List<String> names = Arrays.asList(older, "settings.json", newest, "AppShelf.json", oldest);
        assertEquals(Arrays.asList(oldest), list(SnapshotCodec.pruneNames(names, 2)));
        assertEquals(Arrays.asList(older, oldest), list(SnapshotCodec.pruneNames(names, 1)));
    }

    /**
     * Every AppInfo field, quotes in the label and an empty link title must survive serializing
     * and parsing, compared with Snapshot equality.
     */
    @Test
    public void jsonKeepsEveryFieldAndLink() {
        AppInfo app = new AppInfo("Notes \"beta\"", "org.example.notes", "2.1", 21L, "org.fdroid.fdroid", "com.android.shell", 1000L, 2000L, true);
        HashMap<String, List<Link>> links = new HashMap<>();
        links.put("org.example.notes", Arrays.asList(new Link("https://github.com/example/notes", "Notes"), new Link("https://example.org", "")));
        Snapshot snapshot = new Snapshot(1_700_000_000_000L, "pixel", Collections.singletonList(app), links);
        String json = SnapshotCodec.serializeSnapshot(snapshot, ExportFormat.JSON, ref -> ref.name());
        assertEquals(snapshot, SnapshotCodec.parseSnapshot(json));
    }

    // --- helpers ---------------------------------------------------------------------------

    private static void pick(int item) throws InterruptedException {
        // Taps the item at that index in the newest dialog's list, then lets the app's follow-up
        // work run.
        shadowOf(Phone.latestDialog()).clickOnItem(item);
        Phone.settle();
    }

    /** Answers the document picker the app started under [code] with [file]; gives the app's request. */
    private static Intent answer(MainActivity a, int code, File file) throws InterruptedException {
        // Fails if the app started nothing for a result or used another request code.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(code, started.requestCode);
        // The reply carries a file URI to the test file as the picked document.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Phone.settle();
        // Returns the request intent so callers can check its type and suggested title.
        return started.intent;
    }

    /** Opens [text] as a snapshot file through "open a list from a file". */
    private void open(MainActivity a, String text) throws Exception {
        // An unnamed temporary file, so opening does not depend on the file name.
        File file = dir.newFile();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // The open flow answers under request code 3, the same code as the restore in the
        // round-trip test.
        new BackupMenuAction(a, 4).invoke();
        answer(a, 3, file);
    }

    /** The system's part of an install: the package appears and the broadcast goes out. */
    private static void installAndAnnounce(String pkg, String label) throws InterruptedException {
        Phone.install(pkg, label, false);
        // Installing alone does not notify the app; the ACTION_PACKAGE_ADDED broadcast with a
        // package URI is what its receivers react to.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        Phone.settle();
    }

    private static List<String> packagesIn(File file, String prefix) throws Exception {
        ArrayList<String> out = new ArrayList<>();
        // apps is walked as plain Objects and cast, since this helper only needs packageName.
        for (Object app : SnapshotCodec.parseSnapshot(Phone.read(file)).apps) {
            String pkg = ((AppInfo) app).packageName;
            if (pkg.startsWith(prefix)) {
                out.add(pkg);
            }
        }
        // Sorted so the assertions do not depend on the order in the file.
        Collections.sort(out);
        return out;
    }

    private static List<String> rows(MainActivity a) {
        ArrayList<String> out = new ArrayList<>();
        // cachedRows mixes AppRow entries with section header objects.
        for (Object row : (Collection<?>) a.cachedRows) {
            out.add(row instanceof AppRow ? ((AppRow) row).app.label : String.valueOf(row));
        }
        return out;
    }

    private static List<String> list(Iterable<String> names) {
        ArrayList<String> out = new ArrayList<>();
        // Copies any Iterable into a list so assertEquals can compare it.
        names.forEach(out::add);
        return out;
    }
}
