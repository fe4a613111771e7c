/*
 * Robolectric tests that drive MainActivity through its dialogs and document-picker results to
 * write settings to a file, read them back after a simulated restart, and check the install and
 * removal history. The export and import helpers open the dialogs, click through them, and answer
 * the ACTION_CREATE_DOCUMENT or ACTION_OPEN_DOCUMENT request with a file in the temporary folder.
 * They then wait for a toast or a new dialog before the test goes on. HistoryStore's static fields
 * and NoteStore's notes outlive a test, so setUp and tearDown reset them around every test. The
 * last two tests call HistoryStore.update and KeyDerivation.deriveKey directly, without any UI.
 */
package io.github.xtratter.appshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.shelf.Account;
import app.shelf.ActionRunner;
import app.shelf.AppRow;
import app.shelf.BackupMenuAction;
import app.shelf.HistoryRecord;
import app.shelf.HistoryStore;
import app.shelf.KeyDerivation;
import app.shelf.NoteStore;
import app.shelf.ThemePreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/** Settings files (export and import, with and without passphrase) and the install history. */
@RunWith(RobolectricTestRunner.class)
public class SettingsHistoryTest {
    /**
     * Eleven characters long, so it passes the length check that rejects "short" in the
     * new-passphrase dialog; the export and import helpers reuse it.
     */
    private static final String PASS = "open sesame";

    /**
     * Every exported file and every hand-written input file lives here; the JUnit rule deletes the
     * folder after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        // history.json is read once per process; each test starts as a new process would.
        HistoryStore.cache = null;
        // Both static fields are reset, not only the cache, so no test begins with events carried
        // over from an earlier one.
        HistoryStore.events = Collections.emptyList();
    }

    /** The process-wide history and notes outlive a test; later tests get them empty again. */
    @After
    public void tearDown() {
        // Every note is overwritten with an empty string; the set of packages comes from load, so
        // notes saved by any test are covered.
        HistoryStore.cache = null;
        Context ctx = RuntimeEnvironment.getApplication();
        for (String pkg : NoteStore.instance.load(ctx).keySet()) {
            NoteStore.instance.saveNote(ctx, pkg, "");
        }
    }

    @Test
    public void settingsFileRoundTripsOnAFreshStart() throws Exception {
        // Maps is hidden and Notes is pinned, so the file has to carry both sets. The password
        // must stay out of the plain file and read back empty after import.
        Phone.install("org.example.notes", "Notes", false);
        Phone.install("org.example.maps", "Maps", false);
        ActivityController<MainActivity> c = Phone.launch();
        MainActivity a = c.get();
        Account account = a.getAccount();
        account.setFolderName("t8-settings");
        account.setKeepCopies(7);
        account.setWifiOnly(true);
        account.setSourcesUrl("http://127.0.0.1:1/sources.json");
        account.setPassword("shelfpass");
        account.setTheme(ThemePreference.GRAPHITE);
        a.setHidden(new LinkedHashSet<>(Arrays.asList("org.example.maps")));
        a.setPinned(new LinkedHashSet<>(Arrays.asList("org.example.notes")));
        NoteStore.instance.saveNote(a, "org.example.notes", "shopping list");

        // A null passphrase leaves the checkbox unchecked, which writes the file without a
        // passphrase.
        File file = exportSettings(a, null);
        assertEquals(a.getString(R.string.saved_to, file.getName()), ShadowToast.getTextOfLatestToast());
        assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("shelfpass"));

        // freshStart wipes the "settings" preferences and the notes, so every value asserted below
        // can only come from the imported file.
        MainActivity fresh = freshStart(c);
        // The import starts only after the app list shows Maps; hiddenRows at the end then checks
        // that the list's rows carry the restored hidden flag.
        listed(fresh, "Maps");
        importSettings(fresh, file);
        assertEquals(fresh.getString(R.string.st_restored), ShadowToast.getTextOfLatestToast());
        Account restored = new Account(fresh);
        assertEquals("t8-settings", restored.getFolderName());
        assertEquals(7, restored.getKeepCopies());
        assertTrue(restored.getWifiOnly());
        assertEquals("http://127.0.0.1:1/sources.json", restored.getSourcesUrl());
        // Without a passphrase the password is not restored, so it reads back as an empty string.
        assertEquals("", restored.getPassword());
        assertEquals(ThemePreference.GRAPHITE, restored.getTheme());
        assertEquals(Collections.singleton("org.example.maps"), restored.getHidden());
        assertEquals(Collections.singleton("org.example.notes"), restored.getPinned());
        assertEquals("shopping list", NoteStore.instance.getNote(fresh, "org.example.notes"));
        assertTrue(hiddenRows(fresh).contains("org.example.maps"));
    }

    @Test
    public void passphraseFileNeedsTheRightPassphrase() throws Exception {
        // With a passphrase, the username, password and folder name must all be absent from the
        // file text, and the import must need the same phrase.
        Phone.install("org.example.notes", "Notes", false);
        ActivityController<MainActivity> c = Phone.launch();
        MainActivity a = c.get();
        Account account = a.getAccount();
        account.setUsername("shelf");
        account.setPassword("shelfpass");
        account.setFolderName("t8-secret");

        File file = exportSettings(a, PASS);
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertFalse(text.contains("shelfpass"));
        assertFalse(text.contains("t8-secret"));

        MainActivity fresh = freshStart(c);
        // This snapshot of the preferences is taken before the wrong-phrase attempt; if the two
        // maps are equal afterwards, the failed import wrote nothing.
        Map<String, ?> before = settings(fresh);
        importSettings(fresh, file);
        // Importing a passphrase file opens a prompt with a single field, where export asks for
        // the phrase twice.
        enterPassphrase("not the one");
        assertEquals(fresh.getString(R.string.st_phrase_wrong), ShadowToast.getTextOfLatestToast());
        assertEquals(before, settings(fresh));

        // A second import with the right phrase restores even the password, which the plain file
        // cannot do.
        importSettings(fresh, file);
        enterPassphrase(PASS);
        Account restored = new Account(fresh);
        assertEquals("shelf", restored.getUsername());
        assertEquals("shelfpass", restored.getPassword());
        assertEquals("t8-secret", restored.getFolderName());
    }

    @Test
    public void passphraseDialogAsksTwiceForANewPassphrase() throws Exception {
        MainActivity a = Phone.launch().get();
        a.getAccount().setPassword("shelfpass");
        new ActionRunner(a, 27).invoke();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checking the box before confirming makes the next dialog the two-field passphrase form.
        Phone.find(dialog.getWindow().getDecorView(), CheckBox.class).get(0).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.settle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> fields = Phone.find(ask.getWindow().getDecorView(), EditText.class);
        ViewGroup form = (ViewGroup) fields.get(0).getParent();
        // The error line is taken to be the last child of the layout that holds the first field.
        TextView error = (TextView) form.getChildAt(form.getChildCount() - 1);

        fields.get(0).setText("short");
        fields.get(1).setText("short");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // "short" has 5 characters, and the expected message is formatted with 6, so the length
        // check runs before the match check.
        assertEquals(a.getString(R.string.st_phrase_short, 6), error.getText().toString());
        fields.get(0).setText(PASS);
        fields.get(1).setText(PASS + "!");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(a.getString(R.string.st_phrase_mismatch), error.getText().toString());
        // Both failures keep the form open, and no document-creation request is started.
        assertTrue(ask.isShowing());
        assertEquals(null, Shadows.shadowOf(a).getNextStartedActivityForResult());
    }

    @Test
    public void notASettingsFileChangesNothing() throws Exception {
        MainActivity a = Phone.launch().get();
        File file = tmp.newFile("snapshot.json");
        // Valid JSON with an "apps" array is still not in the settings format; the import must
        // toast and leave the preferences untouched.
        Files.write(file.toPath(), "{\"apps\":[]}".getBytes(StandardCharsets.UTF_8));
        Map<String, ?> before = settings(a);
        importSettings(a, file);
        assertEquals(a.getString(R.string.st_bad_file), ShadowToast.getTextOfLatestToast());
        assertEquals(before, settings(a));
    }

    @Test
    public void removedAppShowsInHistoryAfterRestart() throws Exception {
        Phone.install("org.example.notes", "Notes", false);
        Phone.install("org.example.maps", "Maps", false);
        ActivityController<MainActivity> c = Phone.launch();
        listed(c.get(), "Maps");
        // Removing the package from the shadow package manager and then broadcasting
        // ACTION_PACKAGE_REMOVED copies what the system does when an app is uninstalled.
        Phone.packages().removePackage("org.example.maps");
        Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.example.maps"));
        RuntimeEnvironment.getApplication().sendBroadcast(removed);
        assertTrue(Phone.until(() -> !Phone.labels(c.get()).contains("Maps")));
        // Destroying the activity and clearing the cache makes the next launch rebuild the history
        // from storage, as a real restart would.
        c.pause().stop().destroy();
        HistoryStore.cache = null;

        MainActivity a = Phone.launch().get();
        new ActionRunner(a, 17).invoke();
        List<String> rows = historyRows(ShadowAlertDialog.getLatestAlertDialog());
        // Rows are in the form "title|action"; a removal's title starts with the sign given in
        // this literal, followed by the label.
        assertTrue(rows.toString(), rows.contains("− Maps|" + a.getString(R.string.hi_removed)));
        // Notes is still installed, so it must have no removal row.
        assertFalse(rows.toString(), rows.toString().contains("− Notes"));
    }

    @Test
    public void rangeTabsFilterTheHistory() throws Exception {
        // 86,400,000 ms is one day (24 × 60 × 60 × 1000). Old was installed 20 days ago and New 1
        // day ago, so only New falls inside the week tab.
        long day = 86_400_000L;
        installAt("org.example.old", "Old", System.currentTimeMillis() - 20 * day);
        installAt("org.example.new", "New", System.currentTimeMillis() - day);
        MainActivity a = Phone.launch().get();
        listed(a, "Old");
        new ActionRunner(a, 17).invoke();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Before any tab is clicked, both installs are listed.
        assertEquals(2, titles(dialog).size());

        tab(dialog, R.string.hi_week).performClick();
        assertEquals(Collections.singletonList("+ New"), titles(dialog));
        tab(dialog, R.string.hi_all).performClick();
        // The all tab lists the newest install first.
        assertEquals(Arrays.asList("+ New", "+ Old"), titles(dialog));
    }

    @Test
    public void historyMergeKeepsRemovalsAndReinstalls() {
        Map<String, HistoryRecord> before = new HashMap<>();
        // Records are listed here as label, "UNKNOWN", installedAt and removedAt. "gone" is
        // missing from the apps, "back" returns after its removal at 250, and "long.gone" was
        // already removed at 50.
        before.put("gone", new HistoryRecord("Gone", "UNKNOWN", 100L, 0L));
        before.put("back", new HistoryRecord("Back", "UNKNOWN", 100L, 250L));
        before.put("long.gone", new HistoryRecord("Long gone", "UNKNOWN", 10L, 50L));
        ArrayList<Object> apps = new ArrayList<>();
        apps.add(appInfo("back", "Back again", 120L));
        Map<?, ?> after = HistoryStore.update(before, apps, 900L);

        // An app missing from the list gets removedAt set to the update time, 900.
        assertEquals(new HistoryRecord("Gone", "UNKNOWN", 100L, 900L), after.get("gone"));
        // The reinstall time comes from the earlier removedAt, 250, not from the AppInfo's 120;
        // removedAt is cleared to 0 and the label follows the current app.
        assertEquals(250L, ((HistoryRecord) after.get("back")).installedAt);
        assertEquals(0L, ((HistoryRecord) after.get("back")).removedAt);
        assertEquals("Back again", ((HistoryRecord) after.get("back")).label);
        // An app that was already removed keeps its first removal time, 50.
        assertEquals(50L, ((HistoryRecord) after.get("long.gone")).removedAt);
        // The input map is left unchanged, so update must build its result in a new map.
        assertEquals(0L, before.get("gone").removedAt);
    }

    @Test
    public void keyIsPbkdf2HmacSha256OverTheFixedSalt() throws Exception {
        // Computed apart: Python's hashlib.pbkdf2_hmac("sha256", b"open sesame", b"AppShelf-settings", 1000, 32).
        byte[] key = KeyDerivation.deriveKey(PASS, KeyDerivation.salt, 1000).getEncoded();
        // hex turns the 32 derived bytes into 64 lowercase digits, compared against a value
        // computed separately.
        assertEquals("0663884969d95f6e671d791c30cdc2226f315092a08021d8b735643ab5160919", hex(key));
    }

    // --- Helpers --------------------------------------------------------------------------

    /** Save menu → settings → "to file" (with a passphrase when given) → the picked file. */
    private File exportSettings(MainActivity a, String passphrase) throws Exception {
        // This is the same runner call that the new-passphrase test uses to open the settings
        // dialog with the passphrase checkbox.
        new ActionRunner(a, 27).invoke();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CheckBox withPassphrase = Phone.find(dialog.getWindow().getDecorView(), CheckBox.class).get(0);
        assertTrue(withPassphrase.isEnabled());
        withPassphrase.setChecked(passphrase != null);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.settle();
        if (passphrase != null) {
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            // Every field gets the same phrase, so the match check passes and the dialog goes on
            // to the document request.
            for (EditText field : Phone.find(ask.getWindow().getDecorView(), EditText.class)) {
                field.setText(passphrase);
            }
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        // The document request is answered by hand with a file URI in the temporary folder, under
        // a fixed file name.
        ShadowActivity.IntentForResult request = Shadows.shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
        File file = new File(tmp.getRoot(), "AppShelf-settings.json");
        // The toast count is read before the result is delivered, so the wait below ends only on a
        // toast raised by the write.
        int toasts = ShadowToast.shownToastCount();
        Shadows.shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertTrue(Phone.until(() -> ShadowToast.shownToastCount() > toasts));
        return file;
    }

    /** Save/restore → settings → "from a file" → [file]. */
    private void importSettings(MainActivity a, File file) throws Exception {
        new BackupMenuAction(a, 6).invoke();
        // Item 0 of the menu dialog is picked, which must lead to an ACTION_OPEN_DOCUMENT request.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Phone.settle();
        ShadowActivity.IntentForResult request = Shadows.shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        int toasts = ShadowToast.shownToastCount();
        // The current dialog is saved first so the wait can end either on a toast (plain or
        // rejected file) or on a new dialog (the passphrase prompt).
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        Shadows.shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertTrue(Phone.until(() -> ShadowToast.shownToastCount() > toasts || ShadowAlertDialog.getLatestAlertDialog() != menu));
    }

    private void enterPassphrase(String phrase) throws Exception {
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> fields = Phone.find(ask.getWindow().getDecorView(), EditText.class);
        // Exactly one field is expected, which tells the import prompt apart from the two-field
        // export form.
        assertEquals(1, fields.size());
        fields.get(0).setText(phrase);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.settle();
    }

    /** The activity gone, its settings and notes cleared, and the app started again. */
    private MainActivity freshStart(ActivityController<MainActivity> c) throws Exception {
        MainActivity a = c.get();
        // The notes are cleared through the old activity before it is destroyed.
        for (String pkg : NoteStore.instance.load(a).keySet()) {
            NoteStore.instance.saveNote(a, pkg, "");
        }
        c.pause().stop().destroy();
        // The preferences are cleared only after destroy, so anything written while pausing or
        // stopping is removed as well.
        a.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().clear().commit();
        return Phone.launch().get();
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            // For a byte, %02x gives two unsigned digits; for example (byte) -1 gives "ff".
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }

    private static void listed(MainActivity a, String label) throws Exception {
        // The test fails here if the label never shows up in the activity's list.
        assertTrue(Phone.until(() -> Phone.labels(a).contains(label)));
    }

    private static Map<String, ?> settings(MainActivity a) {
        // The preferences are copied into a new HashMap so the snapshot stays independent and
        // later equality checks compare contents.
        return new HashMap<>(a.getSharedPreferences("settings", Context.MODE_PRIVATE).getAll());
    }

    private static List<String> hiddenRows(MainActivity a) {
        ArrayList<String> out = new ArrayList<>();
        // cachedRows holds more than one kind of object; only AppRow entries with hidden set are
        // collected.
        for (Object o : a.cachedRows) {
            if (o instanceof AppRow && ((AppRow) o).hidden) {
                out.add(((AppRow) o).app.packageName);
            }
        }
        return out;
    }

    private static void installAt(String pkg, String label, long firstInstall) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0";
        info.firstInstallTime = firstInstall;
        info.lastUpdateTime = firstInstall;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // nonLocalizedLabel gives the app a label without needing any resources.
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.enabled = true;
        Phone.packages().installPackage(info);
    }

    private static app.shelf.AppInfo appInfo(String pkg, String label, long firstInstall) {
        // firstInstall is passed for both time arguments.
        return new app.shelf.AppInfo(label, pkg, "1.0", 1L, "", "", firstInstall, firstInstall, false);
    }

    /** Each event row of the history dialog as "title|action". */
    private static List<String> historyRows(AlertDialog dialog) {
        ListView list = Phone.find(dialog.getWindow().getDecorView(), ListView.class).get(0);
        ListAdapter adapter = list.getAdapter();
        ArrayList<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            // Rows that are not a LinearLayout are skipped.
            if (row instanceof LinearLayout) {
                LinearLayout texts = (LinearLayout) ((LinearLayout) row).getChildAt(1);
                String detail = ((TextView) texts.getChildAt(1)).getText().toString();
                // The detail text is cut at the first " · ", so "X · Y" gives "title|X". A detail
                // without that separator makes indexOf return -1, and substring then throws.
                out.add(((TextView) texts.getChildAt(0)).getText() + "|" + detail.substring(0, detail.indexOf(" · ")));
            }
        }
        return out;
    }

    private static List<String> titles(AlertDialog dialog) {
        ArrayList<String> out = new ArrayList<>();
        for (String row : historyRows(dialog)) {
            // The title ends at the first '|', so a label that itself contains '|' would come out
            // shortened.
            out.add(row.substring(0, row.indexOf('|')));
        }
        return out;
    }

    private static TextView tab(AlertDialog dialog, int labelRes) {
        String label = dialog.getContext().getString(labelRes);
        for (TextView v : Phone.find(dialog.getWindow().getDecorView(), TextView.class)) {
            // The view must also have a click listener, so a plain text with the same wording is
            // not taken for the tab. If no view matches, an AssertionError is thrown.
            if (label.contentEquals(v.getText()) && v.hasOnClickListeners()) {
                return v;
            }
        }
        throw new AssertionError("no tab " + label);
    }
}
