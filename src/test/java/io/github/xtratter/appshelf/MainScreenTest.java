package io.github.xtratter.appshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.shelf.Account;
import app.shelf.AppInfo;
import app.shelf.AppRow;
import app.shelf.IconCache;
import app.shelf.Link;
import app.shelf.NoteStore;
import app.shelf.UpdateManager;
import app.shelf.WebDavClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The main screen through MainActivity: start, search, filters, selection, reloads, layout and results. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Three user apps plus System UI, whose true flag makes it a system app. The first test
     * expects it in installedPackages and apps.json but not in the default list or in
     * history.json.
     */
    @Before
    public void apps() {
        Phone.install("org.example.notes", "Notes", false);
        Phone.install("org.example.maps", "Maps", false);
        Phone.install("org.example.camera", "Camera", false);
        Phone.install("android.systemui", "System UI", true);
    }

    @Test
    public void startShowsTheAppsWithIconsCachesThemAndMergesTheHistory() throws Exception {
        // Only Gallery gets an icon, a solid red ColorDrawable, so its cached bitmap can be
        // checked by a single pixel. Notes has no icon and is expected in IconCache.failed.
        Phone.install("org.example.gallery", "Gallery", false);
        Phone.packages().setApplicationIcon("org.example.gallery", new ColorDrawable(Color.RED));
        MainActivity a = Phone.launch().get();
        List<String> labels = Phone.labels(a);
        assertTrue(labels.containsAll(Arrays.asList("Notes", "Maps", "Camera")));
        assertFalse(labels.contains("System UI"));
        // installedPackages keeps hidden system apps; only the shown rows leave them out.
        assertTrue(a.installedPackages.contains("android.systemui"));
        String cached = Phone.read(new File(a.getCacheDir(), "apps.json"));
        assertTrue(cached.contains("org.example.notes") && cached.contains("android.systemui"));
        String history = Phone.read(new File(a.getFilesDir(), "history.json"));
        assertTrue(history.contains("org.example.maps"));
        assertFalse(history.contains("android.systemui"));
        // cachedRows mixes section header strings with rows, and apps with no known installer fall
        // under the src_unknown header.
        assertTrue(a.cachedRows.contains(a.getString(R.string.src_unknown)));

        // Drawing the activity to a file makes the list render its rows, which is how the icons
        // get requested; settle then runs the queued loads before the cache is read.
        Phone.screenshot(a, File.createTempFile("rows", ".png"));
        Phone.settle();
        // The icon side is 44 dp in pixels, truncated. At density 1.0 that is 44 and the sampled
        // centre pixel is (22, 22); at 2.75 it is 121 and the centre is (60, 60).
        int size = (int) (44 * a.getResources().getDisplayMetrics().density);
        Bitmap icon = (Bitmap) IconCache.cache.get("org.example.gallery");
        assertEquals(size, icon.getWidth());
        assertEquals(Color.RED, icon.getPixel(size / 2, size / 2));
        assertTrue(IconCache.failed.contains("org.example.notes"));
    }

    @Test
    public void nextStartTakesUnchangedAppsFromTheCacheOfTheSameLocaleAndBuild() throws Exception {
        ActivityController<MainActivity> c = Phone.launch();
        File cache = c.get().getCacheDir();
        c.pause().stop().destroy();
        File apps = new File(cache, "apps.json");
        // Only the label text inside apps.json changes and the package set stays the same, so the
        // second launch should trust the cached entry and show the edited label instead of asking
        // the package manager.
        Files.write(apps.toPath(), Phone.read(apps).replace("\"Notes\"", "\"Cached notes\"").getBytes(StandardCharsets.UTF_8));
        c = Phone.launch();
        assertTrue(Phone.labels(c.get()).contains("Cached notes"));
        c.pause().stop().destroy();

        // apps.stamp is overwritten with a locale and build that match neither current value. The
        // test expects such a stamp to make the next launch rebuild labels from the package
        // manager, so Notes returns and the edited label is gone.
        Files.write(new File(cache, "apps.stamp").toPath(), "xx|other-build".getBytes(StandardCharsets.UTF_8));
        List<String> labels = Phone.labels(Phone.launch().get());
        assertTrue(labels.contains("Notes"));
        assertFalse(labels.contains("Cached notes"));
    }

    @Test
    public void appInfoNamesTheNewestBackupOfEachApp() throws Exception {
        String url = "http://127.0.0.1:18080/dav/MainScreenTest/";
        // A client at the server root prepares the MainScreenTest/apk path before the per-test
        // client uploads into it.
        new WebDavClient("http://127.0.0.1:18080/dav/", "shelf", "shelfpass").makeParents("MainScreenTest/apk/x");
        WebDavClient dav = new WebDavClient(url, "shelf", "shelfpass");
        // There are two backups of Notes plus a file that is not an APK. Version 12 must win over
        // 3, which a plain string comparison would get wrong because "3" sorts after "12", and
        // notes.txt must not be picked.
        List<String> names = Arrays.asList("org.example.notes-3.apk", "org.example.notes-12.apk", "notes.txt");
        for (String name : names) {
            dav.put("apk/" + name, new byte[]{1});
        }
        Account account = new Account(RuntimeEnvironment.getApplication());
        account.setServerUrl(url);
        account.setUsername("shelf");
        account.setPassword("shelfpass");
        account.setStorageType("WEBDAV");
        try {
            MainActivity a = Phone.launch().get();
            assertEquals("org.example.notes-12.apk", a.infoFor(app(a, "org.example.notes")));
            // Maps has no backup file, so its info is the empty string rather than null.
            assertEquals("", a.infoFor(app(a, "org.example.maps")));
        } finally {
            // The uploads are removed even when an assertion fails, so the server folder does not
            // keep them for the next run.
            for (String name : names) {
                dav.delete("apk/" + name);
            }
        }
    }

    @Test
    public void searchNarrowsTheListAndClosingItShowsAllAgain() throws Exception {
        MainActivity a = Phone.launch().get();
        Phone.click(a.topBar, "⌕");
        assertEquals(View.VISIBLE, a.searchBox.getVisibility());
        EditText field = Phone.find(a.searchBox, EditText.class).get(0);
        // Surrounding spaces and letter case are ignored, so " MAP " narrows the list to Maps
        // alone.
        field.setText(" MAP ");
        assertEquals(Collections.singletonList("Maps"), Phone.labels(a));
        // The close button both hides the box and clears query, so the full list is back.
        Phone.click(a.searchBox, "✕");
        assertEquals(View.GONE, a.searchBox.getVisibility());
        assertEquals("", a.query);
        assertTrue(Phone.labels(a).containsAll(Arrays.asList("Notes", "Maps", "Camera")));
    }

    @Test
    public void hideSystemAndHideDisabledFilterTheListAndClearBringsThemBack() throws Exception {
        // Showing system apps lets System UI into the list, so the hide-system filter has
        // something to remove.
        new Account(RuntimeEnvironment.getApplication()).setShowSystem(true);
        Phone.install("org.example.old", "Old", false);
        // 2 is PackageManager.COMPONENT_ENABLED_STATE_DISABLED, which marks Old as a disabled app
        // for the hide-disabled filter.
        RuntimeEnvironment.getApplication().getPackageManager().setApplicationEnabledSetting("org.example.old", 2, 0);
        MainActivity a = Phone.launch().get();
        assertTrue(Phone.labels(a).containsAll(Arrays.asList("System UI", "Old")));

        Phone.click(a.headerBox, a.getString(R.string.filter));
        // The menu stays open while its boxes are ticked, and each tick refilters the list at
        // once.
        View menu = Phone.dialogView();
        check(menu, R.string.f_hide_system);
        assertFalse(Phone.labels(a).contains("System UI"));
        check(menu, R.string.f_hide_disabled);
        assertFalse(Phone.labels(a).contains("Old"));
        assertTrue(Phone.labels(a).contains("Notes"));

        // The positive button of the filter menu clears both filters, which brings System UI and
        // Old back.
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(Phone.labels(a).containsAll(Arrays.asList("System UI", "Old")));
        assertFalse(a.hideSystem || a.hideDisabled);
    }

    @Test
    public void sourceChipTagFilterAndCompactLayout() throws Exception {
        Phone.install("org.example.reader", "Reader", false);
        // With the F-Droid client as installer, Reader falls under the src_fdroid source. The
        // header chip for that source shows its name followed by the app count, 1 here.
        Phone.packages().setInstallSourceInfo("org.example.reader", "org.fdroid.fdroid", "org.fdroid.fdroid");
        NoteStore.instance.setTags(RuntimeEnvironment.getApplication(), "org.example.camera", Collections.singletonList("photo"));
        try {
            MainActivity a = Phone.launch().get();
            String fdroid = a.getString(R.string.src_fdroid);
            Phone.click(a.headerBox, fdroid + " 1");
            assertEquals(Collections.singletonList("Reader"), Phone.labels(a));
            // ⊘ in the top bar drops the source filter.
            Phone.click(a.topBar, "⊘");
            assertNull(a.sourceFilter);
            assertTrue(Phone.labels(a).containsAll(Arrays.asList("Reader", "Notes")));

            Phone.click(a.headerBox, a.getString(R.string.filter));
            // The filter menu offers a chip for each known tag. Choosing #photo limits the list to
            // Camera, the only tagged app.
            Phone.click(Phone.dialogView(), "#photo");
            assertEquals(Collections.singletonList("Camera"), Phone.labels(a));
            // The active tag shows in the header as "#photo ✕", and clicking it removes the
            // filter.
            Phone.click(a.headerBox, "#photo ✕");
            assertTrue(Phone.labels(a).containsAll(Arrays.asList("Reader", "Notes")));

            // In the default layout the rows are grouped under source headers. After compact is
            // ticked, every entry in cachedRows is an AppRow, so no headers remain.
            assertTrue(a.cachedRows.contains(fdroid));
            Phone.click(a.headerBox, a.getString(R.string.filter));
            check(Phone.dialogView(), R.string.f_compact);
            for (Object row : a.cachedRows) {
                assertTrue(row instanceof AppRow);
            }
        } finally {
            NoteStore.instance.setTags(RuntimeEnvironment.getApplication(), "org.example.camera", Collections.emptyList());
        }
    }

    @Test
    public void longListShowsOnePageAndLoadMoreShowsTheRest() throws Exception {
        // The 100 extra apps plus Notes, Maps and Camera make 103 visible rows, which is more than
        // the first page holds.
        for (int i = 0; i < 100; i++) {
            Phone.install("org.example.bulk" + i, "Bulk " + i, false);
        }
        MainActivity a = Phone.launch().get();
        // Only 100 labels appear at first, so a page holds 100 rows.
        assertEquals(100, Phone.labels(a).size());
        // The last adapter position is the footer rather than an app row, and its first TextView
        // is the load-more link.
        View footer = a.list.getAdapter().getView(a.list.getCount() - 1, null, a.list);
        TextView more = Phone.find(footer, TextView.class).get(0);
        assertEquals(View.VISIBLE, more.getVisibility());
        Phone.click(footer, a.getString(R.string.load_more));
        // After load more, all 103 rows show and the footer link is hidden.
        assertTrue(a.visible.size() > 100);
        assertEquals(a.visible.size(), Phone.labels(a).size());
        assertEquals(View.GONE, more.getVisibility());
    }

    @Test
    public void selectingTwoAppsAndSharingPutsBothInTheShareText() throws Exception {
        MainActivity a = Phone.launch().get();
        // The long press starts selection mode, after which plain taps toggle rows. Camera is
        // tapped twice and so ends up unselected.
        longPress(a, "Notes");
        tap(a, "Maps");
        tap(a, "Camera");
        tap(a, "Camera");
        // selection keeps the order in which apps were picked: Notes, then Maps.
        assertEquals(Arrays.asList("org.example.notes", "org.example.maps"), new ArrayList<>(a.selection));

        Phone.click(a.headerBox, a.getString(R.string.tags_title));
        // The text "#trip, maps" becomes the tags trip and maps. The leading # is dropped, the
        // parts are split on commas and trimmed, and both selected apps get the same list.
        Phone.find(Phone.dialogView(), EditText.class).get(0).setText("#trip, maps");
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        try {
            assertEquals(Arrays.asList("trip", "maps"), NoteStore.instance.getTags(a, "org.example.notes"));
            assertEquals(Arrays.asList("trip", "maps"), NoteStore.instance.getTags(a, "org.example.maps"));

            Phone.click(a.headerBox, a.getString(R.string.sel_share));
            Intent chooser = Shadows.shadowOf(a).getNextStartedActivity();
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            String text = send.getStringExtra(Intent.EXTRA_TEXT);
            String installed = a.getString(R.string.st_installed);
            // Maps comes before Notes even though Notes was picked first. Each line joins the
            // label, package, install state and # tags with " — ".
            assertEquals("• Maps — org.example.maps — " + installed + " — #trip #maps\n"
                    + "• Notes — org.example.notes — " + installed + " — #trip #maps", text);
        } finally {
            // The tags are removed in finally so that a failed assertion does not leave them for
            // later tests.
            NoteStore.instance.setTags(a, "org.example.notes", Collections.emptyList());
            NoteStore.instance.setTags(a, "org.example.maps", Collections.emptyList());
        }

        // Pinning the selection puts a pinned section header first, with Maps and then Notes right
        // after it.
        Phone.click(a.headerBox, a.getString(R.string.sel_pin));
        assertEquals(a.getString(R.string.sec_pinned), a.cachedRows.get(0));
        assertEquals(Arrays.asList("Maps", "Notes"), Phone.labels(a).subList(0, 2));
        // Pressing pin again with the same selection unpins both apps, leaving the pinned set
        // empty.
        Phone.click(a.headerBox, a.getString(R.string.sel_pin));
        assertTrue(a.getAccount().getPinned().isEmpty());

        // Select all takes every visible row, and ☐ in the top bar clears the selection.
        Phone.click(a.headerBox, a.getString(R.string.sel_all));
        assertEquals(a.visible.size(), a.selection.size());
        Phone.click(a.topBar, "☐");
        assertTrue(a.selection.isEmpty());
    }

    @Test
    public void packageChangesReloadTheList() throws Exception {
        MainActivity a = Phone.launch().get();
        Phone.install("org.example.fresh", "Fresh", false);
        // The activity reloads on package broadcasts, and settle lets the reload finish before the
        // labels are read.
        a.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.fresh")));
        Phone.settle();
        assertTrue(Phone.labels(a).contains("Fresh"));

        Phone.packages().deletePackage("org.example.maps");
        a.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.example.maps")));
        Phone.settle();
        assertFalse(Phone.labels(a).contains("Maps"));
        // On removal the package also leaves installedPackages, not only the shown rows.
        assertFalse(a.installedPackages.contains("org.example.maps"));
    }

    @Test
    public void catalogCheckAtStartRefreshesTheRowMarkers() throws Exception {
        Phone.install("org.example.tracked", "Tracked", false);
        // With Obtainium as installer, Tracked becomes a tracked-source row whose chip carries a "
        // •" marker while no link for it is known.
        Phone.packages().setInstallSourceInfo("org.example.tracked", "dev.imranr.obtainium", "dev.imranr.obtainium");
        // The handler blocks on this latch, so the catalog check made at start stays in flight
        // until the test releases it.
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system choose a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sources.json", exchange -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = "{\"apps\": {\"org.example.tracked\": [\"http://127.0.0.1:9/tracked\"]}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Account account = new Account(RuntimeEnvironment.getApplication());
        account.setSourcesUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/sources.json");
        try {
            MainActivity a = Phone.launch().get();
            String tracked = a.getString(R.string.src_tracked);
            // Before the catalog answers, the chip still carries the no-link marker.
            assertEquals(tracked + " •", row(a, "Tracked").chipLabel);
            release.countDown();
            Phone.settle();
            // Once the catalog supplies a link for the package, the marker is dropped.
            assertEquals(tracked, row(a, "Tracked").chipLabel);
        } finally {
            // A second countDown has no effect if the latch is already open. If an assertion
            // failed first, it frees a handler that is still waiting.
            release.countDown();
            server.stop(0);
            account.setSourcesUrl("");
            NoteStore.instance.checkUpdates(RuntimeEnvironment.getApplication(), 0L);
        }
    }

    @Test
    public void insetsPadTheBarsAndTheHeaderClearsTheTopBar() throws Exception {
        MainActivity a = Phone.launch().get();
        View root = a.list.getRootView();
        View content = a.findViewById(android.R.id.content);
        ((ViewGroup) content).getChildAt(0).dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 60, 0, 40)).build());
        assertEquals(40, a.bottomInset);
        int dp8 = (int) (8 * a.getResources().getDisplayMetrics().density);
        // The top bar is padded by the bar inset plus 8 dp, which at density 1.0 is 60 + 8 = 68.
        assertEquals(60 + dp8, a.topBar.getPaddingTop());
        for (int i = 0; i < 2; i++) {
            // Two rounds of exact 1080×2200 measure and layout, with settle after each, let the
            // header padding follow the top bar height produced by the first round.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2200, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 2200);
            Phone.settle();
        }
        assertTrue(a.topBar.getHeight() > 60);
        // The header is padded by exactly the top bar height, so its content starts below the bar.
        assertEquals(a.topBar.getHeight(), a.headerBox.getPaddingTop());
        assertTrue(a.list.getPaddingBottom() > 40);
    }

    @Test
    public void pendingInstallRunsOnResumeOnlyOnceInstallsAreAllowed() throws Exception {
        int[] runs = new int[1];
        // The callback is a Kotlin function, so the Java lambda returns kotlin.Unit.INSTANCE, and
        // runs counts how often it fires.
        UpdateManager.pendingInstallCallback = () -> {
            runs[0]++;
            return kotlin.Unit.INSTANCE;
        };
        Phone.packages().setCanRequestPackageInstalls(false);
        try {
            ActivityController<MainActivity> c = Phone.launch();
            // While the app may not request installs, launching leaves the pending install
            // waiting.
            assertEquals(0, runs[0]);
            Phone.packages().setCanRequestPackageInstalls(true);
            // After permission is granted, two pause/resume rounds run the callback only once, and
            // the static slot is then cleared.
            c.pause().resume();
            c.pause().resume();
            assertEquals(1, runs[0]);
            assertNull(UpdateManager.pendingInstallCallback);
        } finally {
            // The static callback is cleared in finally so that it cannot fire in another test.
            UpdateManager.pendingInstallCallback = null;
        }
    }

    @Test
    public void activityResultsHandTheFileToTheirJobs() throws Exception {
        MainActivity a = Phone.launch().get();
        File dir = Files.createTempDirectory("mainscreen").toFile();
        File saved = new File(dir, "list.json");
        // Request code 1 with a chosen file writes the app list there as JSON, as the camera
        // package found in the file shows.
        a.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
        Phone.settle();
        assertTrue(Phone.read(saved).contains("org.example.camera"));

        File auto = new File(dir, "auto.json");
        // The autosave request stores the file's address in Account and also writes the list to
        // it.
        a.onActivityResult(MainActivity.REQUEST_AUTOSAVE, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(auto)));
        Phone.settle();
        assertEquals(Uri.fromFile(auto).toString(), a.getAccount().getAutosaveUri());
        assertTrue(Phone.read(auto).contains("org.example.notes"));

        // A server address is set before the settings export. It is then cleared, and request code
        // 7 with the exported file brings it back.
        a.getAccount().setServerUrl("http://127.0.0.1:9/dav/");
        File settings = new File(dir, "settings.json");
        a.onActivityResult(MainActivity.REQUEST_SETTINGS_EXPORT, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(settings)));
        Phone.settle();
        a.getAccount().setServerUrl("");
        a.onActivityResult(7, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(settings)));
        Phone.settle();
        assertEquals("http://127.0.0.1:9/dav/", a.getAccount().getServerUrl());
        // A cancelled export drops any passphrase held for it.
        a.exportPassphrase = "secret";
        a.onActivityResult(MainActivity.REQUEST_SETTINGS_EXPORT, Activity.RESULT_CANCELED, null);
        assertNull(a.exportPassphrase);

        // With a link saved for Notes, request code 4 writes a sources file that contains the
        // link's host. The link is removed again in finally.
        NoteStore.instance.saveLinks(a, "org.example.notes", Collections.singletonList(new Link("https://example.org/notes", "")));
        File sources = new File(dir, "sources.json");
        try {
            a.onActivityResult(4, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(sources)));
            Phone.settle();
        } finally {
            NoteStore.instance.saveLinks(a, "org.example.notes", Collections.emptyList());
        }
        assertTrue(Phone.read(sources).contains("example.org"));

        // Picking a folder with request code 5 stores it, switches storage to FOLDER and opens the
        // backup dialog.
        a.onActivityResult(5, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(dir)));
        Phone.settle();
        assertEquals(Uri.fromFile(dir).toString(), a.getAccount().getFolderUri());
        assertEquals("FOLDER", a.getAccount().getStorageType());
        assertTrue(Phone.texts(Phone.dialogView()).contains(a.getString(R.string.bk_title)));

        // Maps and Camera are removed from the device but are still in the list saved at the
        // start. Reopening that list with request code 3 therefore shows 2 missing apps, under a
        // missing section placed first.
        Phone.packages().deletePackage("org.example.maps");
        Phone.packages().deletePackage("org.example.camera");
        a.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.example.maps")));
        Phone.settle();
        a.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
        Phone.settle();
        assertNotNull(a.openedSnapshot);
        assertEquals(Integer.valueOf(2), a.missingCount());
        assertEquals(a.getString(R.string.sec_missing), a.cachedRows.get(0));
        // In the opened list a missing row can be long-pressed to select it, but a long press on
        // the installed Notes row is not consumed.
        longPress(a, "Maps");
        int notes = position(a, "Notes");
        assertFalse(a.list.getOnItemLongClickListener().onItemLongClick(a.list, null, notes, 0));
        // sel_missing selects exactly the missing packages, and back_to_mine then closes the
        // opened list.
        Phone.click(a.headerBox, a.getString(R.string.sel_missing));
        assertEquals(new java.util.HashSet<>(Arrays.asList("org.example.maps", "org.example.camera")), a.selection);
        Phone.click(a.headerBox, a.getString(R.string.back_to_mine));
        assertNull(a.openedSnapshot);
    }

    // --- helpers -------------------------------------------------------------------------------

    private static void check(View root, int text) throws Exception {
        // Clicks the view whose text is the given string resource, such as a box in the filter
        // menu.
        Phone.click(root, root.getContext().getString(text));
    }

    /**
     * Looks up the loaded AppInfo by package and fails the test when it is absent.
     */
    private static AppInfo app(MainActivity a, String pkg) {
        for (AppInfo app : a.installedApps) {
            if (app.packageName.equals(pkg)) {
                return app;
            }
        }
        throw new AssertionError("no app " + pkg);
    }

    private static AppRow row(MainActivity a, String label) {
        // position only returns positions holding an AppRow, so the cast holds.
        return (AppRow) a.list.getItemAtPosition(position(a, label));
    }

    private static int position(MainActivity a, String label) {
        ListView list = a.list;
        // Items that are not AppRow, such as header strings, are skipped, and the first row with
        // the label wins.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof AppRow && ((AppRow) item).app.label.equals(label)) {
                return i;
            }
        }
        throw new AssertionError("no row " + label);
    }

    private static void tap(MainActivity a, String label) throws Exception {
        int i = position(a, label);
        // The tap goes through performItemClick with the row's id, so the list's click listener
        // runs as it would for a touch.
        a.list.performItemClick(null, i, a.list.getItemIdAtPosition(i));
        Phone.settle();
    }

    private static void longPress(MainActivity a, String label) throws Exception {
        int i = position(a, label);
        // Calls the long-click listener directly, asserts that it consumed the press, then runs
        // queued work.
        assertTrue(a.list.getOnItemLongClickListener().onItemLongClick(a.list, null, i, a.list.getItemIdAtPosition(i)));
        Phone.settle();
    }
}
