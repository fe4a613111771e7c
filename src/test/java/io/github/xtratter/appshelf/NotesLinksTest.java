/*
 * Tests the notes, tags, links and link catalog kept by NoteStore.instance, both through
 * MainActivity's detail dialogs and by calling the store directly. The store is a process-wide
 * singleton that holds loaded data in private fields. forgetStore clears those fields by
 * reflection, so the next call has to read the files again, as after a restart. serve starts an
 * HttpServer on a free port that answers every path with the bytes in served and the code in
 * status, while hits counts requests so tests can check how often the catalog was fetched. UI
 * steps find the topmost open dialog with latestView, click by text and then settle.
 */
package io.github.xtratter.appshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import app.shelf.Account;
import app.shelf.AppRow;
import app.shelf.HttpException;
import app.shelf.Link;
import app.shelf.NoteStore;
import app.shelf.ProjectLink;
import app.shelf.ShelfUtilKt;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** App details, notes, links, tags, the catalog and "export links". */
@RunWith(RobolectricTestRunner.class)
public class NotesLinksTest {
    /**
     * Package of the app used by most tests.
     */
    private static final String PKG = "org.example.notes";
    /**
     * A GitHub project address, which the link code classifies as GITHUB, as linkAddressRules
     * checks.
     */
    private static final String REPO = "https://github.com/example/notes";

    private final Context ctx = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Incremented on the server's thread and read by the test, hence atomic.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Read on every request from the server's thread, so a body set by the test applies to the
     * next request. Defaults to an empty JSON object.
     */
    private volatile byte[] served = "{}".getBytes(StandardCharsets.UTF_8);
    /**
     * Tests switch it to 404 or 500 partway through to make the next fetch fail.
     */
    private volatile int status = 200;

    @Before
    public void freshStore() throws Exception {
        // The store is a process-wide singleton; each test starts as a new process with its own files.
        forgetStore();
    }

    @After
    public void stopServer() {
        // server stays null in tests that never call serve.
        if (server != null) {
            server.stop(0);
        }
    }

    // --- Jobs ---------------------------------------------------------------------------

    @Test
    public void noteIsSavedAndShownAgainAfterRestart() throws Exception {
        Phone.install(PKG, "Notes", false);
        ActivityController<MainActivity> c = Phone.launch();
        MainActivity a = c.get();
        openDetails(a, "Notes");
        // "Add a note" is the placeholder shown while the app has no note, and clicking it opens
        // the editor.
        Phone.click(latestView(), "Add a note");
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        Phone.find(editor.getWindow().getDecorView(), EditText.class).get(0).setText("Stay on the 2.x line");
        // The positive button stores the note and refreshes the details view.
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.settle();
        assertTrue(Phone.texts(latestView()).contains("Stay on the 2.x line"));
        Phone.click(latestView(), a.getString(R.string.close));
        // Closing the details also updates the row's note field.
        assertEquals("Stay on the 2.x line", Phone.row(a, "Notes").note);

        c.pause().stop().destroy();
        // Clearing the store's memory between launches makes the second launch read the note back
        // from its file.
        forgetStore();
        a = Phone.launch().get();
        assertEquals("Stay on the 2.x line", Phone.row(a, "Notes").note);
        openDetails(a, "Notes");
        assertTrue(Phone.texts(latestView()).contains("Stay on the 2.x line"));
    }

    @Test
    public void noteCancelKeepsItAndDeleteRemovesIt() throws Exception {
        Phone.install(PKG, "Notes", false);
        MainActivity a = Phone.launch().get();
        // The note is stored before the details open, so they show it in place of the placeholder.
        NoteStore.instance.saveNote(a, PKG, "Old note");
        openDetails(a, "Notes");
        Phone.click(latestView(), "Old note");
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Old note", Phone.find(editor.getWindow().getDecorView(), EditText.class).get(0).getText().toString());
        Phone.find(editor.getWindow().getDecorView(), EditText.class).get(0).setText("Changed");
        // The negative button discards the edit and leaves the stored note as it was.
        editor.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.settle();
        assertEquals("Old note", NoteStore.instance.getNote(a, PKG));
        assertTrue(Phone.texts(latestView()).contains("Old note"));

        Phone.click(latestView(), "Old note");
        // The neutral button deletes the note, so getNote returns "" and the placeholder is back.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Phone.settle();
        assertEquals("", NoteStore.instance.getNote(a, PKG));
        assertTrue(Phone.texts(latestView()).contains("Add a note"));
    }

    @Test
    public void linkIsAddedEditedAndDeleted() throws Exception {
        Phone.install(PKG, "Notes", false);
        MainActivity a = Phone.launch().get();
        openDetails(a, "Notes");
        Phone.click(latestView(), "+ Add link");
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        View v = editor.getWindow().getDecorView();
        // An empty address keeps the editor open and shows lk_need_url, so nothing is saved.
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(editor.isShowing());
        assertTrue(Phone.texts(v).contains(a.getString(R.string.lk_need_url)));

        Phone.find(v, EditText.class).get(0).setText(REPO);
        // The address is classified while it is typed, showing the host type and owner/repo before
        // saving.
        assertTrue(Phone.texts(v).contains("GitHub · example/notes"));
        Phone.find(v, EditText.class).get(1).setText("Source");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.settle();
        assertFalse(editor.isShowing());
        assertEquals(Collections.singletonList(new Link(REPO, "Source")), NoteStore.instance.loadLinks(a, PKG));
        // Once saved, the details show the host type with the full address rather than the short
        // repo label.
        assertTrue(Phone.texts(latestView()).contains("GitHub · " + REPO));

        // A long press on the link's label opens it for editing with the address filled in.
        longClick(latestView(), "Source");
        editor = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(REPO, Phone.find(editor.getWindow().getDecorView(), EditText.class).get(0).getText().toString());
        Phone.find(editor.getWindow().getDecorView(), EditText.class).get(0).setText("https://codeberg.org/example/notes");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.settle();
        // Editing the address keeps the label and replaces the single stored link instead of
        // adding a second one.
        assertEquals(Collections.singletonList(new Link("https://codeberg.org/example/notes", "Source")), NoteStore.instance.loadLinks(a, PKG));
        assertTrue(Phone.texts(latestView()).contains("Codeberg · https://codeberg.org/example/notes"));

        longClick(latestView(), "Source");
        // The neutral button of the link editor deletes the link.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Phone.settle();
        assertTrue(NoteStore.instance.loadLinks(a, PKG).isEmpty());
        assertFalse(Phone.texts(latestView()).contains("Source"));
    }

    @Test
    public void linkAddedInTheDetailsDropsTheRowsNoLinksMarker() throws Exception {
        Phone.install(PKG, "Notes", false);
        Phone.packages().setInstallSourceInfo(PKG, "dev.imranr.obtainium", "dev.imranr.obtainium");
        MainActivity a = Phone.launch().get();
        String tracked = a.getString(R.string.src_tracked);
        // While the Obtainium-installed app has no link, its chip ends in " •".
        assertEquals(tracked + " •", Phone.row(a, "Notes").chipLabel);
        openDetails(a, "Notes");
        addLink(REPO);
        Phone.click(latestView(), a.getString(R.string.close));
        // After a link is added and the details are closed, the marker is gone without a reload.
        assertEquals(tracked, Phone.row(a, "Notes").chipLabel);
    }

    @Test
    public void linkMenuOpensTheBrowserAndHandsTheLinkToTheUpdater() throws Exception {
        Phone.install(PKG, "Notes", false);
        MainActivity a = Phone.launch().get();
        // The repository link ends in .git, and the other link is a plain site.
        NoteStore.instance.saveLinks(a, PKG, Arrays.asList(new Link(REPO + ".git", "Source"), new Link("https://example.org/notes", "Site")));
        openDetails(a, "Notes");
        Phone.click(latestView(), "Source");
        ShadowAlertDialog menu = Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The GitHub link opens a three-item menu, and item 1 opens the address in a browser.
        assertEquals(3, menu.getItems().length);
        menu.clickOnItem(1);
        Intent browser = lastStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(REPO + ".git", browser.getDataString());

        Phone.click(latestView(), "Source");
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent updater = lastStarted();
        assertEquals("obtainium://add/" + REPO + ".git", updater.getDataString());
        assertEquals(PKG, updater.getStringExtra(Intent.EXTRA_PACKAGE_NAME));

        // The plain site link opens straight in the browser with no menu.
        Phone.click(latestView(), "Site");
        assertEquals("https://example.org/notes", lastStarted().getDataString());
    }

    @Test
    public void tagSetOnTwoSelectedAppsFiltersTheList() throws Exception {
        Phone.install(PKG, "Notes", false);
        Phone.install("org.example.maps", "Maps", false);
        Phone.install("org.example.camera", "Camera", false);
        MainActivity a = Phone.launch().get();
        // Two long presses select Notes and Maps.
        longClickRow(a, "Notes");
        longClickRow(a, "Maps");
        Phone.click(a.getWindow().getDecorView(), a.getString(R.string.tags_title));
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        // "#work, fun, work, " yields work and fun in that order. The # goes, parts are trimmed,
        // and the repeated work and the empty last part are dropped.
        Phone.find(editor.getWindow().getDecorView(), EditText.class).get(0).setText("#work, fun, work, ");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.settle();
        assertEquals(Arrays.asList("work", "fun"), NoteStore.instance.getTags(a, PKG));
        assertEquals(Arrays.asList("work", "fun"), NoteStore.instance.getTags(a, "org.example.maps"));
        assertTrue(NoteStore.instance.getTags(a, "org.example.camera").isEmpty());

        Phone.click(a.getWindow().getDecorView(), "☐");
        assertTrue(a.selection.isEmpty());
        Phone.click(a.getWindow().getDecorView(), a.getString(R.string.filter));
        // The filter menu lists each tag as a chip. Picking #work sets tagFilter and leaves only
        // the two tagged apps.
        Phone.click(latestView(), "#work");
        Phone.settle();
        assertEquals("work", a.tagFilter);
        List<String> shown = Phone.labels(a);
        assertEquals(2, shown.size());
        assertTrue(shown.containsAll(Arrays.asList("Notes", "Maps")));

        openDetails(a, "Maps");
        // The details show an app's tags as # words separated by two spaces.
        assertTrue(Phone.texts(latestView()).contains("#work  #fun"));
        Phone.click(latestView(), a.getString(R.string.close));
        // The header chip "#work ✕" clears the tag filter.
        Phone.click(a.getWindow().getDecorView(), "#work ✕");
        assertNull(a.tagFilter);
        assertTrue(Phone.labels(a).containsAll(Arrays.asList("Notes", "Maps", "Camera")));

        openDetails(a, "Camera");
        // det_tags_add in the details edits the tags of that one app only, so Maps keeps work and
        // fun.
        Phone.click(latestView(), a.getString(R.string.det_tags_add));
        editor = ShadowAlertDialog.getLatestAlertDialog();
        Phone.find(editor.getWindow().getDecorView(), EditText.class).get(0).setText("solo");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.settle();
        assertEquals(Collections.singletonList("solo"), NoteStore.instance.getTags(a, "org.example.camera"));
        assertEquals(Arrays.asList("work", "fun"), NoteStore.instance.getTags(a, "org.example.maps"));
    }

    @Test
    public void detailsActionsHideCopyAndOpenTheStore() throws Exception {
        Phone.install(PKG, "Notes", false);
        MainActivity a = Phone.launch().get();
        openDetails(a, "Notes");
        // The details header starts with the version name, which is 1.0 for these fake packages.
        assertTrue(Phone.texts(latestView()).toString(), Phone.texts(latestView()).stream().anyMatch(t -> t.startsWith("Version 1.0 · ")));
        // The actions sit behind a "▸" expander that is opened again each time the details are
        // shown.
        Phone.click(latestView(), "▸ " + a.getString(R.string.det_actions));
        // Hide puts the package into Account's hidden set, and unhide below takes it out again.
        Phone.click(latestView(), a.getString(R.string.act_hide));
        Phone.settle();
        assertTrue(a.getAccount().getHidden().contains(PKG));

        openDetails(a, "Notes");
        Phone.click(latestView(), "▸ " + a.getString(R.string.det_actions));
        Phone.click(latestView(), a.getString(R.string.act_unhide));
        assertFalse(a.getAccount().getHidden().contains(PKG));

        openDetails(a, "Notes");
        Phone.click(latestView(), "▸ " + a.getString(R.string.det_actions));
        // Copy puts the package name on the clipboard.
        Phone.click(latestView(), a.getString(R.string.act_copy));
        ClipboardManager clip = a.getSystemService(ClipboardManager.class);
        assertEquals(PKG, clip.getPrimaryClip().getItemAt(0).getText().toString());

        openDetails(a, "Notes");
        Phone.click(latestView(), "▸ " + a.getString(R.string.det_actions));
        Phone.click(latestView(), a.getString(R.string.act_store));
        assertEquals("market://details?id=" + PKG, lastStarted().getDataString());
    }

    @Test
    public void linksExportedToSourcesJsonComeBackAsTheCatalog() throws Exception {
        Phone.install(PKG, "Notes", false);
        Phone.packages().setInstallSourceInfo(PKG, "dev.imranr.obtainium", "dev.imranr.obtainium");
        MainActivity a = Phone.launch().get();
        // ⇅ opens the save/load menu, and sv_save opens the list of save options.
        Phone.click(a.getWindow().getDecorView(), "⇅");
        Phone.click(latestView(), a.getString(R.string.sv_save));
        // With no links saved, links_export is not offered.
        assertFalse(Arrays.asList(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).contains(a.getString(R.string.links_export)));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        NoteStore.instance.saveLinks(a, PKG, Collections.singletonList(new Link(REPO, "Source")));
        Phone.click(a.getWindow().getDecorView(), "⇅");
        Phone.click(latestView(), a.getString(R.string.sv_save));
        ShadowAlertDialog saveMenu = Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The export item is found by its text because its position depends on which options are
        // offered.
        saveMenu.clickOnItem(Arrays.asList(saveMenu.getItems()).indexOf(a.getString(R.string.links_export)));
        ShadowActivity.IntentForResult request = Shadows.shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
        assertEquals("sources.json", request.intent.getStringExtra(Intent.EXTRA_TITLE));
        // Request code 4 is the one whose result the activity turns into the links export.
        assertEquals(4, request.requestCode);

        File file = new File(a.getCacheDir(), "sources.json");
        // The first result points below cacheDir/sources.json, which does not exist as a folder,
        // so the write fails and a save_failed toast appears. Formatting save_failed with "" gives
        // the prefix any such toast starts with.
        Shadows.shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(file, "no-dir/sources.json"))));
        Phone.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(a.getString(R.string.save_failed, "")));
        Shadows.shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Waiting for the "Saved" prefix skips past the failure toast, which is still the latest
        // one.
        Phone.until(() -> ShadowToast.getTextOfLatestToast().startsWith("Saved"));
        assertEquals(a.getString(R.string.saved_to, "sources.json"), ShadowToast.getTextOfLatestToast());

        // The saved links are wiped, so the link now reaches the app only through the exported
        // file, which is served as the catalog.
        NoteStore.instance.saveLinks(a, PKG, Collections.<Link>emptyList());
        serve(Files.readAllBytes(file.toPath()));
        Phone.click(a.getWindow().getDecorView(), "⋮");
        Phone.click(latestView(), a.getString(R.string.catalog_title));
        AlertDialog catalog = ShadowAlertDialog.getLatestAlertDialog();
        View v = catalog.getWindow().getDecorView();
        // With no address set, the dialog reports catalog_off.
        assertTrue(Phone.texts(v).contains(a.getString(R.string.catalog_off)));
        Phone.find(v, EditText.class).get(0).setText(url());
        Phone.click(v, a.getString(R.string.catalog_refresh));
        // Refresh fetches once and reports "1 apps · loaded …", and the row's chip loses its
        // no-link marker right away.
        Phone.until(() -> Phone.texts(v).stream().anyMatch(t -> t.startsWith("1 apps · loaded ")));
        assertEquals(1, hits.get());
        assertTrue(Phone.texts(v).toString(), Phone.texts(v).stream().anyMatch(t -> t.startsWith("1 apps · loaded ")));
        assertEquals(a.getString(R.string.src_tracked), Phone.row(a, "Notes").chipLabel);
        // Confirming stores the address. hits stays at 1, so confirming after a refresh does not
        // fetch again.
        catalog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.settle();
        assertFalse(catalog.isShowing());
        assertEquals(url(), a.getAccount().getSourcesUrl());
        assertEquals(1, hits.get());

        openDetails(a, "Notes");
        // Catalog links are shown with a "catalog · " prefix that sets them apart from the app's
        // own links.
        assertTrue(Phone.texts(latestView()).contains("catalog · GitHub · " + REPO));
    }

    @Test
    public void catalogIsCheckedAtStartOnceADayAndTurnedOffByAnEmptyUrl() throws Exception {
        // This catalog maps the package to a list of plain address strings.
        serve(("{\"apps\": {\"" + PKG + "\": [\"" + REPO + "\"]}}").getBytes(StandardCharsets.UTF_8));
        Phone.install(PKG, "Notes", false);
        new Account(ctx).setSourcesUrl(url());
        ActivityController<MainActivity> c = Phone.launch();
        // Launching with an address set fetches the catalog at start, and until waits for that
        // background fetch.
        Phone.until(() -> NoteStore.instance.catalogSize(ctx) == 1);
        assertEquals(1, hits.get());
        assertEquals(1, NoteStore.instance.catalogSize(ctx));
        c.pause().stop().destroy();
        // A second launch right after does not fetch again, so hits stays at 1.
        MainActivity a = Phone.launch().get();
        assertEquals(1, hits.get());

        Phone.click(a.getWindow().getDecorView(), "⋮");
        Phone.click(latestView(), a.getString(R.string.catalog_title));
        AlertDialog catalog = ShadowAlertDialog.getLatestAlertDialog();
        View v = catalog.getWindow().getDecorView();
        // A 404 on refresh shows dav_e404 and keeps the catalog already held.
        status = 404;
        Phone.click(v, a.getString(R.string.catalog_refresh));
        Phone.until(() -> Phone.texts(v).contains(a.getString(R.string.dav_e404)));
        assertTrue(Phone.texts(v).contains(a.getString(R.string.dav_e404)));
        assertEquals(1, NoteStore.instance.catalogSize(ctx));
        status = 200;
        // catalog_default fills in the built-in address.
        Phone.click(v, a.getString(R.string.catalog_default));
        assertEquals("https://appshelf-sources.example/main/sources.json", Phone.find(v, EditText.class).get(0).getText().toString());
        // An address that is not http(s) keeps the dialog open with lk_need_url.
        Phone.find(v, EditText.class).get(0).setText("not a url");
        catalog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(catalog.isShowing());
        assertTrue(Phone.texts(v).contains(a.getString(R.string.lk_need_url)));
        // An empty address is accepted: it clears the stored address and empties the catalog. hits
        // ends at 2, from the fetch at start and the failed refresh.
        Phone.find(v, EditText.class).get(0).setText("");
        catalog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.until(() -> NoteStore.instance.catalogSize(ctx) == 0);
        assertEquals("", a.getAccount().getSourcesUrl());
        assertEquals(0, NoteStore.instance.catalogSize(ctx));
        assertEquals(2, hits.get());
    }

    @Test
    public void catalogOfferIsAskedOnceAndDeclined() throws Exception {
        Phone.install(PKG, "Notes", false);
        ActivityController<MainActivity> c = Phone.launch();
        // With no catalog address set, the first launch asks whether to use the catalog.
        Phone.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(c.get().getString(R.string.catalog_ask), Shadows.shadowOf(ask).getMessage().toString());
        // Declining leaves the address empty.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("", new Account(ctx).getSourcesUrl());
        c.pause().stop().destroy();
        // The reset means the check below sees only dialogs from the second launch.
        ShadowAlertDialog.reset();
        MainActivity a = Phone.launch().get();
        // Waiting until the apps are loaded gives the start-up logic time to ask. No dialog
        // appearing shows the offer is not repeated.
        Phone.until(() -> a.installedApps != null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    // --- Rules the jobs rest on -----------------------------------------------------------

    @Test
    public void linkAddressRules() {
        // isHttpUrl trims spaces, then accepts only http or https addresses that have a host and
        // no inner spaces.
        assertTrue(ShelfUtilKt.isHttpUrl("  https://example.org/a  "));
        assertFalse(ShelfUtilKt.isHttpUrl("ftp://example.org/a"));
        assertFalse(ShelfUtilKt.isHttpUrl("https://"));
        assertFalse(ShelfUtilKt.isHttpUrl("https://example.org/a b"));
        assertFalse(ShelfUtilKt.isHttpUrl("example.org"));

        assertTrue(ShelfUtilKt.sameUrl("http://www.GitHub.com/example/notes/", REPO + ".git"));
        assertFalse(ShelfUtilKt.sameUrl(REPO, REPO + "-pro"));

        // getSourceType goes by host, including a GitLab host such as gitlab.gnome.org, as well as
        // F-Droid and t.me.
        assertEquals(ProjectLink.GITHUB, ShelfUtilKt.getSourceType("https://www.github.com/a/b"));
        assertEquals(ProjectLink.GITLAB, ShelfUtilKt.getSourceType("https://gitlab.gnome.org/a/b"));
        assertEquals(ProjectLink.FDROID, ShelfUtilKt.getSourceType("https://f-droid.org/packages/a"));
        assertEquals(ProjectLink.TELEGRAM, ShelfUtilKt.getSourceType("https://t.me/a"));
        // A path ending in .apk counts in any letter case and with a query after it. A path
        // segment named apk with no extension is just a site.
        assertEquals(ProjectLink.APK, ShelfUtilKt.getSourceType("https://example.org/files/app.APK?x=1"));
        assertEquals(ProjectLink.SITE, ShelfUtilKt.getSourceType("https://example.org/apk"));

        assertEquals("example/notes", ShelfUtilKt.repoLabel(REPO + ".git"));
        assertEquals("example.org/a/b", ShelfUtilKt.repoLabel("https://www.example.org/a/b"));
        // releasesUrl cuts a GitHub address down to https owner/repo plus /releases, dropping .git
        // and the /tree/main tail. GitLab gets /-/releases, and a GitHub address without a repo
        // comes back unchanged.
        assertEquals(REPO + "/releases", ShelfUtilKt.releasesUrl("http://github.com/example/notes.git/tree/main"));
        assertEquals("https://gitlab.com/a/b/-/releases", ShelfUtilKt.releasesUrl("https://gitlab.com/a/b"));
        assertEquals("https://github.com/a", ShelfUtilKt.releasesUrl("https://github.com/a"));
        assertEquals("https://repo.example.org/fdroid", ShelfUtilKt.toBrowserUrl("fdroidrepos://repo.example.org/fdroid"));
        assertEquals("https://example.org", ShelfUtilKt.toBrowserUrl("example.org"));
    }

    @Test
    public void savingALinkKeepsOneCopyPerAddressAndAnEditedCatalogLinkBecomesOwn() throws Exception {
        // Catalog entries can also be objects with a url and a label.
        serve(("{\"apps\": {\"" + PKG + "\": [{\"url\": \"" + REPO + "\", \"label\": \"Upstream\"}]}}").getBytes(StandardCharsets.UTF_8));
        new Account(ctx).setSourcesUrl(url());
        Phone.install(PKG, "Notes", false);
        MainActivity a = Phone.launch().get();
        Phone.until(() -> NoteStore.instance.catalogSize(ctx) == 1);
        // The own link points to example.org/notes, which the address added below matches under
        // the sameUrl rules.
        NoteStore.instance.saveLinks(a, PKG, Collections.singletonList(new Link("https://example.org/notes", "Site")));
        openDetails(a, "Notes");
        assertTrue(Phone.texts(latestView()).contains("catalog · GitHub · " + REPO));

        addLink("http://www.example.org/notes/");
        assertEquals(1, NoteStore.instance.loadLinks(a, PKG).size());

        longClick(latestView(), "Upstream");
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        // Catalog links cannot be deleted from the editor, so its neutral button is hidden.
        assertEquals(View.GONE, editor.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        Phone.find(editor.getWindow().getDecorView(), EditText.class).get(1).setText("Mine");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.settle();
        // Saving an edited catalog link adds it, with the new label, to the own links after the
        // existing one.
        assertEquals(Arrays.asList(new Link("https://example.org/notes", "Site"), new Link(REPO, "Mine")), NoteStore.instance.loadLinks(a, PKG));
        List<String> shown = Phone.texts(latestView());
        assertTrue(shown.contains("GitHub · " + REPO));
        // The catalog copy of the same address is then no longer listed.
        assertFalse(shown.contains("catalog · GitHub · " + REPO));
    }

    @Test
    public void labelThatIsAnAddressIsRefused() throws Exception {
        Phone.install(PKG, "Notes", false);
        MainActivity a = Phone.launch().get();
        openDetails(a, "Notes");
        Phone.click(latestView(), "+ Add link");
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        View v = editor.getWindow().getDecorView();
        Phone.find(v, EditText.class).get(0).setText("ftp://example.org");
        // An ftp address is refused while it is typed.
        assertTrue(Phone.texts(v).contains(a.getString(R.string.lk_need_url)));
        Phone.find(v, EditText.class).get(0).setText(REPO);
        Phone.find(v, EditText.class).get(1).setText(REPO);
        // A label that is itself an address shows lk_label_is_url.
        assertTrue(Phone.texts(v).contains(a.getString(R.string.lk_label_is_url)));
        // Saving is refused: the editor stays open and nothing is stored.
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(editor.isShowing());
        assertTrue(NoteStore.instance.loadLinks(a, PKG).isEmpty());
    }

    @Test
    public void catalogFetchRules() throws Exception {
        // This body uses another layout, with packages at the top level and each holding a links
        // array of strings or url objects. The ftp address and "not a url" are dropped, and
        // org.example.none, left with no valid link, does not count, so catalogSize is 1.
        serve(("{\"" + PKG + "\": {\"links\": [\"" + REPO + "\", \"ftp://example.org/x\", {\"url\": \"https://t.me/notes\"}]},"
                + " \"org.example.none\": [\"not a url\"]}").getBytes(StandardCharsets.UTF_8));
        new Account(ctx).setSourcesUrl(url());
        NoteStore store = NoteStore.instance;
        // The first check fetches the catalog and returns true.
        assertTrue(store.checkUpdates(ctx, 0L));
        assertEquals(1, store.catalogSize(ctx));
        List<String> urls = new ArrayList<>();
        // findLinks pairs each link with true, marking it as a catalog link, and keeps the
        // catalog's order.
        for (kotlin.Pair<Link, Boolean> found : store.findLinks(ctx, PKG)) {
            urls.add(found.getFirst().url);
            assertTrue(found.getSecond());
        }
        assertEquals(Arrays.asList(REPO, "https://t.me/notes"), urls);
        // With 86_400_000 ms, one day, as the second argument, the check returns false and makes
        // no request.
        assertFalse(store.checkUpdates(ctx, 86_400_000L));
        assertEquals(1, hits.get());

        forgetStore();
        // After the memory is cleared, the catalog is read back from disk with its one app, and
        // the one-day check still makes no request.
        assertEquals(1, store.catalogSize(ctx));
        assertFalse(store.checkUpdates(ctx, 86_400_000L));
        assertEquals(1, hits.get());
        assertFalse(store.checkUpdates(ctx, 0L));
        assertEquals(1, store.catalogSize(ctx));

        // A 500 surfaces as an HttpException carrying that code, and the stored catalog survives
        // the failure.
        status = 500;
        try {
            store.checkUpdates(ctx, 0L);
            throw new AssertionError("a server error must be thrown");
        } catch (Exception e) {
            assertEquals(500, ((HttpException) e).code);
        }
        assertEquals(1, store.catalogSize(ctx));
    }

    @Test
    public void notesFileRules() throws Exception {
        NoteStore store = NoteStore.instance;
        // Tags are trimmed and stripped of #, empty ones are dropped, and "Work" after "#Work"
        // counts as a repeat, leaving Work and alpha.
        store.setTags(ctx, PKG, Arrays.asList(" #Work ", "", "Work", "alpha"));
        store.setTags(ctx, "org.example.maps", Collections.singletonList("Beta"));
        // The note is stored trimmed, as "a note".
        store.saveNote(ctx, PKG, "  a note  ");
        store.saveLinks(ctx, PKG, Collections.singletonList(new Link(REPO, "")));
        assertEquals(Arrays.asList("Work", "alpha"), store.getTags(ctx, PKG));
        // These writes set Account's notesDirty flag.
        assertTrue(new Account(ctx).getNotesDirty());

        forgetStore();
        assertEquals("a note", store.getNote(ctx, PKG));
        assertEquals(Arrays.asList("Work", "alpha"), store.getTags(ctx, PKG));
        assertEquals(Collections.singletonList(new Link(REPO, "")), store.loadLinks(ctx, PKG));
        // Markers come from the stored links, so one GitHub link gives the GITHUB marker.
        assertEquals(Collections.singleton(ProjectLink.GITHUB), store.getMarkers(ctx, PKG));

        File notes = new File(ctx.getFilesDir(), "notes.json");
        // An unparseable notes.json reads as empty: getNote returns "" and load returns an empty
        // map without throwing.
        Files.write(notes.toPath(), "{broken".getBytes(StandardCharsets.UTF_8));
        forgetStore();
        assertEquals("", store.getNote(ctx, PKG));
        Map<String, ?> all = store.load(ctx);
        assertTrue(all.isEmpty());
    }

    // --- Helpers --------------------------------------------------------------------------

    private static void forgetStore() throws Exception {
        // The names must match NoteStore's private fields, or getDeclaredField throws
        // NoSuchFieldException and the test fails in setup.
        NoteStore store = NoteStore.instance;
        for (String name : new String[] {"loadedNotes", "loadedCatalog"}) {
            field(name).set(store, null);
        }
        ((Map<?, ?>) field("tags").get(store)).clear();
        field("catalogFrom").set(store, "");
        field("catalogFetched").setLong(store, 0L);
    }

    private static Field field(String name) throws Exception {
        // setAccessible is needed because the fields are private.
        Field f = NoteStore.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private void serve(byte[] body) throws Exception {
        served = body;
        // Port 0 lets the system pick a free port, which url reads back. The handler reads served
        // and status anew on each request.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            exchange.sendResponseHeaders(status, served.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(served);
            }
            exchange.close();
        });
        server.start();
    }

    private String url() {
        // Valid only after serve has started a server.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/sources.json";
    }

    private static int position(MainActivity a, String label) {
        // The row is found through Phone.row and its position by identity, so another row with
        // equal fields cannot match.
        AppRow row = Phone.row(a, label);
        for (int i = 0; i < a.list.getCount(); i++) {
            if (a.list.getItemAtPosition(i) == row) {
                return i;
            }
        }
        throw new AssertionError("row " + label + " not in the list");
    }

    private static void openDetails(MainActivity a, String label) throws Exception {
        int at = position(a, label);
        // Calls the click listener directly, with the position doubling as the id.
        a.list.getOnItemClickListener().onItemClick(a.list, null, at, at);
        Phone.settle();
    }

    /** Adds a link through the "+ Add link" editor of the open details. */
    private static void addLink(String url) throws Exception {
        Phone.click(latestView(), "+ Add link");
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        Phone.find(editor.getWindow().getDecorView(), EditText.class).get(0).setText(url);
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.settle();
    }

    private static void longClickRow(MainActivity a, String label) throws Exception {
        int at = position(a, label);
        // Asserts that the long press was consumed, which starts or extends the selection.
        assertTrue(a.list.getOnItemLongClickListener().onItemLongClick(a.list, null, at, at));
        Phone.settle();
    }

    /** The window of the dialog shown last that is still open. */
    private static View latestView() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks back from the newest shown dialog and skips dismissed ones, so a closed editor
        // never hides the details underneath.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i).getWindow().getDecorView();
            }
        }
        throw new AssertionError("no dialog open");
    }

    private static void longClick(View root, String text) throws Exception {
        View v = Phone.withText(root, text);
        // The text view itself may not take long presses, so the loop climbs to the first ancestor
        // that does.
        while (!v.isLongClickable()) {
            v = (View) v.getParent();
        }
        v.performLongClick();
        Phone.settle();
    }

    private static Intent lastStarted() {
        Intent last = null;
        // Drains every started activity and keeps the last, so intents from earlier steps cannot
        // be taken for this one. The test fails when none was started.
        for (Intent i; (i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            last = i;
        }
        assertNotNull(last);
        return last;
    }
}
