/*
 * Robolectric tests that drive MainActivity's uninstall, APK install and update paths against the
 * shadow package installer and package manager. Each test launches the activity through Phone,
 * starts an action with a task object, an UpdateManager call or a dialog button, and then plays
 * the phone's side: it reads the status IntentSender the app registered and sends results back
 * through report or uninstalled. It then asserts on toasts, dialogs, installer sessions, list
 * labels and the static UpdateQueue counters. apk builds real APK files with aapt, and cached
 * copies them into the app's APK cache so the install code can parse them. Toast text and a
 * session's status receiver are read from shadow internals by reflection.
 */
package io.github.xtratter.appshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.widget.ListView;
import android.widget.Toast;

import app.shelf.ActionRunner;
import app.shelf.AppActionTask;
import app.shelf.AppInfo;
import app.shelf.AppRow;
import app.shelf.BackgroundTask;
import app.shelf.ConfirmUpdateAllTask;
import app.shelf.Link;
import app.shelf.NoteStore;
import app.shelf.ShelfUtilKt;
import app.shelf.UpdateItem;
import app.shelf.UpdateManager;
import app.shelf.UpdateQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Installs, Update all and uninstalls, with Robolectric's package installer and package manager as the phone's. */
@RunWith(RobolectricTestRunner.class)
public class InstallTest {
    /** Nothing listens here: a download from it fails like every download does while the URL pattern is blank. */
    private static final String URL = "http://127.0.0.1:9/app.apk";

    /**
     * Notes and Maps are selected and Camera is not, so the check at the end shows that only the
     * selection was removed.
     */
    @Test
    public void batchUninstallGoesThroughBothSelectedAppsAndTheListFollows() throws Exception {
        Phone.install("org.example.notes", "Notes", false);
        Phone.install("org.example.maps", "Maps", false);
        Phone.install("org.example.camera", "Camera", false);
        MainActivity a = Phone.launch().get();
        longPress(a, "Notes");
        longPress(a, "Maps");
        // The runner opens a confirmation dialog, and accepting it empties the selection, as the
        // next lines check.
        new ActionRunner(a, 14).invoke();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Phone.settle();
        assertTrue(a.selection.isEmpty());

        ShadowPackageInstaller installer = shadowOf(a.getPackageManager().getPackageInstaller());
        // The test does not fix the order of the two uninstalls: whichever package already has a
        // status receiver is the one the app started first.
        String first = installer.getLastUninstalledStatusReceiver("org.example.maps") != null ? "org.example.maps" : "org.example.notes";
        String second = first.equals("org.example.maps") ? "org.example.notes" : "org.example.maps";
        // The second uninstall must not start until the first one's result has come back.
        assertNull("one package at a time", installer.getLastUninstalledStatusReceiver(second));
        uninstalled(installer.getLastUninstalledStatusReceiver(first), first);
        assertNotNull("the result moves the queue on", installer.getLastUninstalledStatusReceiver(second));
        assertFalse(Phone.labels(a).contains(first.equals("org.example.maps") ? "Maps" : "Notes"));
        uninstalled(installer.getLastUninstalledStatusReceiver(second), second);
        List<String> left = Phone.labels(a);
        assertTrue(left.contains("Camera"));
        assertFalse(left.contains("Notes") || left.contains("Maps"));
    }

    /**
     * No deletePackage happens before the failure report, so the package still exists when the
     * list refreshes.
     */
    @Test
    public void failedUninstallFromTheDetailsIsReportedAndTheAppStays() throws Exception {
        Phone.install("org.example.notes", "Notes", false);
        MainActivity a = Phone.launch().get();
        // The task with code 5 on Notes starts an uninstall, which the next line finds through the
        // receiver it registered for that package.
        new AppActionTask(a, app(a, "Notes"), 5).invoke();
        IntentSender result = shadowOf(a.getPackageManager().getPackageInstaller()).getLastUninstalledStatusReceiver("org.example.notes");
        report(result, PackageInstaller.STATUS_FAILURE_ABORTED, "org.example.notes", "cancelled by the user");
        // The toast joins the app's label with the status message from the failed result.
        assertEquals("Uninstall failed: Notes: cancelled by the user", toasts().get(0));
        assertTrue(Phone.labels(a).contains("Notes"));
    }

    @Test
    public void installPermissionIsAskedForAndThePendingInstallRunsOnResumeOnceAllowed() throws Exception {
        // With install permission off, downloadAndInstall asks for it before it downloads
        // anything.
        Phone.packages().setCanRequestPackageInstalls(false);
        ActivityController<MainActivity> c = Phone.launch();
        MainActivity a = c.get();

        UpdateManager.instance.downloadAndInstall(a, URL, "org.example.notes", "Notes");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Install permission", shadowOf(ask).getTitle());
        // Refusing drops the pending download: a later grant followed by a resume starts nothing,
        // so the same dialog stays the latest one.
        click(ask, DialogInterface.BUTTON_NEGATIVE);
        Phone.packages().setCanRequestPackageInstalls(true);
        c.pause().resume();
        Phone.settle();
        assertEquals("cancelled: nothing runs", ask, ShadowAlertDialog.getLatestAlertDialog());

        Phone.packages().setCanRequestPackageInstalls(false);
        UpdateManager.instance.downloadAndInstall(a, URL, "org.example.notes", "Notes");
        ask = ShadowAlertDialog.getLatestAlertDialog();
        // Accepting opens the unknown-sources settings screen for this app's own package.
        click(ask, DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        assertEquals("package:" + a.getPackageName(), settings.getDataString());
        // On return the app checks the permission again; it is still denied, so no download
        // starts, but the request is still pending.
        c.pause().resume();
        Phone.settle();
        assertEquals("not allowed yet: nothing runs", ask, ShadowAlertDialog.getLatestAlertDialog());

        // Once the permission is granted, the next resume runs the pending download. The download
        // fails because nothing listens at URL, so the progress dialog is dismissed and an
        // "Install failed" toast appears.
        Phone.packages().setCanRequestPackageInstalls(true);
        c.pause().resume();
        Phone.settle();
        AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Downloading Notes", shadowOf(download).getTitle());
        assertTrue(shadowOf(download).hasBeenDismissed());
        assertTrue(toasts().get(0).startsWith("Install failed: "));
        // A further resume must not run the same pending request again.
        c.pause().resume();
        Phone.settle();
        assertEquals("the callback runs once", 1, toasts().size());
    }

    @Test
    public void cancelledDownloadShowsNothing() throws Exception {
        Phone.packages().setCanRequestPackageInstalls(true);
        MainActivity a = Phone.launch().get();
        UpdateManager.instance.downloadAndInstall(a, URL, "org.example.notes", "Notes");
        AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
        // Cancelling the download dialog leaves no toast and removes the partly written cache
        // file.
        click(download, DialogInterface.BUTTON_NEGATIVE);
        Phone.settle();
        assertTrue(shadowOf(download).hasBeenDismissed());
        assertTrue(toasts().isEmpty());
        assertFalse(ShelfUtilKt.getApkCacheFile(a, "download.apk").exists());
    }

    @Test
    public void apkInstallsThroughASessionAndItsResultReachesTheList() throws Exception {
        MainActivity a = Phone.launch().get();
        PackageInstaller installer = a.getPackageManager().getPackageInstaller();

        // Three bytes that are not an APK are rejected with a toast, and no installer session is
        // opened.
        File notApk = ShelfUtilKt.getApkCacheFile(a, "download.apk");
        Files.write(notApk.toPath(), new byte[] {1, 2, 3});
        UpdateManager.instance.installApk(a, notApk, "org.example.notes", "Notes");
        assertEquals(Arrays.asList("The file is not an APK"), toasts());
        assertTrue(installer.getAllSessions().isEmpty());

        File apk = cached(a, apk("org.example.notes"), "download.apk");
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // The APK holds the expected package, so no confirmation dialog appears. The cache file is
        // deleted once the session has it.
        UpdateManager.instance.installApk(a, apk, "org.example.notes", "Notes");
        assertEquals("same package: no question", before, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(apk.exists());
        assertEquals(1, installer.getAllSessions().size());
        IntentSender result = lastSession(a);

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // PENDING_USER_ACTION carries the confirm intent, and the app starts it from the
        // application context with FLAG_ACTIVITY_NEW_TASK.
        report(result, PackageInstaller.STATUS_PENDING_USER_ACTION, "org.example.notes", null, confirm);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The package is installed before the success result arrives, so the list refresh
        // triggered by that result finds it.
        Phone.install("org.example.notes", "Notes", false);
        report(result, PackageInstaller.STATUS_SUCCESS, "org.example.notes", null);
        assertTrue(Phone.labels(a).contains("Notes"));
        // Only the earlier "not an APK" toast exists, so neither the pending result nor the
        // success result adds a toast.
        assertEquals(1, toasts().size());
    }

    @Test
    public void apkOfAnotherPackageWaitsForTheUser() throws Exception {
        MainActivity a = Phone.launch().get();
        PackageInstaller installer = a.getPackageManager().getPackageInstaller();
        File apk = cached(a, apk("org.example.other"), "download.apk");
        UpdateManager.instance.installApk(a, apk, "org.example.notes", "Notes");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // A mismatched package name leads to a question that names both the package in the file
        // and the expected one.
        assertEquals("Notes: the file holds org.example.other, not org.example.notes.", shadowOf(ask).getMessage().toString());
        // Declining deletes the file and opens no session; accepting on the second try installs
        // anyway and still deletes the file.
        click(ask, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(apk.exists());
        assertTrue(installer.getAllSessions().isEmpty());

        apk = cached(a, apk("org.example.other"), "download.apk");
        UpdateManager.instance.installApk(a, apk, "org.example.notes", "Notes");
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(apk.exists());
        assertEquals(1, installer.getAllSessions().size());
    }

    @Test
    public void updateAllInstallStepCountsEachSessionResult() throws Exception {
        Phone.install("org.example.notes", "Notes", false);
        MainActivity a = Phone.launch().get();
        PackageInstaller installer = a.getPackageManager().getPackageInstaller();
        // UpdateQueue's counters are static and may carry values from earlier work, so they are
        // captured here and compared as deltas.
        int done = UpdateQueue.done;
        int failed = UpdateQueue.failed;

        // The step after an Update-all download (BackgroundTask 5 → 6), which the blank URL pattern keeps from running.
        new BackgroundTask(a, cached(a, apk("org.example.notes"), "update.apk"), null, "Notes", "org.example.notes").run();
        report(lastSession(a), PackageInstaller.STATUS_SUCCESS, "org.example.notes", null);
        assertEquals(done + 1, UpdateQueue.done);

        new BackgroundTask(a, cached(a, apk("org.example.notes"), "update.apk"), null, "Notes", "org.example.notes").run();
        // The failure toast shows the installer's status message without the app label.
        report(lastSession(a), PackageInstaller.STATUS_FAILURE_STORAGE, "org.example.notes", "no space");
        assertEquals(failed + 1, UpdateQueue.failed);
        assertEquals(Arrays.asList("Install failed: no space"), toasts());

        int sessions = installer.getAllSessions().size();
        // Another name: the host's asset manager keeps an APK it has read by its path.
        new BackgroundTask(a, cached(a, apk("org.example.other"), "other.apk"), null, "Notes", "org.example.notes").run();
        // A file holding another package counts as one more failure, toasts with the label, opens
        // no new session and leaves done unchanged.
        assertEquals(failed + 2, UpdateQueue.failed);
        assertEquals("Install failed: Notes: The file is not an APK", toasts().get(1));
        assertEquals(sessions, installer.getAllSessions().size());
        assertEquals(done + 1, UpdateQueue.done);
    }

    @Test
    public void updateCheckRunsAfterTheListLoadsAndOffersNothingWhileTheRepoPatternIsBlank() throws Exception {
        Phone.install("org.example.notes", "Notes", false);
        NoteStore.instance.saveLinks(RuntimeEnvironment.getApplication(), "org.example.notes",
                Arrays.asList(new Link("https://github.com/example/notes", "")));
        MainActivity a = Phone.launch().get();
        // With a blank repo pattern the update check, which runs after the list loads, writes an
        // empty JSON object to updates.json.
        assertEquals("{}", new String(Files.readAllBytes(new File(a.getFilesDir(), "updates.json").toPath()), "UTF-8"));
        for (Object row : a.cachedRows) {
            assertFalse(row instanceof AppRow && ((AppRow) row).updateVersion != null);
        }
    }

    @Test
    public void updateAllOfTwoFailingDownloadsReportsEachAndEnds() throws Exception {
        Phone.packages().setCanRequestPackageInstalls(true);
        MainActivity a = Phone.launch().get();
        // With 0 as the first argument, a confirmation dialog counting the updates comes first.
        new ConfirmUpdateAllTask(0, a, updates()).invoke();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update 2 apps?", shadowOf(confirm).getTitle());
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update all", shadowOf(progress).getTitle());
        Phone.settle();
        List<String> toasts = toasts();
        // Each app's failed download toasts with its label, and a final summary counts the
        // successful updates against the total.
        assertEquals(3, toasts.size());
        assertTrue(toasts.get(0).startsWith("Install failed: Notes: "));
        assertTrue(toasts.get(1).startsWith("Install failed: Maps: "));
        assertEquals("Updated 0 of 2", toasts.get(2));
        assertEquals(2, UpdateQueue.failed);
        assertTrue(shadowOf(progress).hasBeenDismissed());
    }

    @Test
    public void stopEndsUpdateAllBeforeTheNextApp() throws Exception {
        Phone.packages().setCanRequestPackageInstalls(true);
        MainActivity a = Phone.launch().get();
        // With 1 as the first argument, the latest dialog is used as the progress dialog straight
        // away, with no confirmation click.
        new ConfirmUpdateAllTask(1, a, updates()).invoke();
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        // Stop is pressed before the looper settles, so no download starts and the summary still
        // reports 0 of 2.
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.settle();
        assertTrue(shadowOf(progress).hasBeenDismissed());
        assertEquals(Arrays.asList("Updated 0 of 2"), toasts());
    }

    /** A dialog button as the user presses it; the dialog's handler runs the listener. */
    private static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // performClick only posts the dialog's message, so the main looper is idled to run the
        // listener before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Both items point at URL, so every download fails. The list is mutable because the task takes
     * an ArrayList.
     */
    private static ArrayList<UpdateItem> updates() {
        return new ArrayList<>(Arrays.asList(
                new UpdateItem("org.example.notes", "Notes", URL, "1.0", "2.0"),
                new UpdateItem("org.example.maps", "Maps", URL, "1.0", "2.0")));
    }

    /** A real APK of the package, made by aapt (the build's own tool) against Debian's framework-res. */
    private static File apk(String pkg) throws Exception {
        // The manifest declares only the package and a version, and aapt resolves the android:
        // namespace through the framework-res APK given with -I.
        File dir = Files.createTempDirectory("apk").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg
                + "\" android:versionCode=\"2\" android:versionName=\"2.0\"/>").getBytes("UTF-8"));
        File out = new File(dir, "app.apk");
        Process p = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.getPath()).inheritIO().start();
        // A nonzero exit fails the test here instead of returning an APK file that was never
        // built.
        assertEquals(0, p.waitFor());
        return out;
    }

    /**
     * REPLACE_EXISTING is needed because tests reuse names such as download.apk, and the install
     * path deletes files it has taken.
     */
    private static File cached(MainActivity a, File apk, String name) throws Exception {
        File to = ShelfUtilKt.getApkCacheFile(a, name);
        Files.copy(apk.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return to;
    }

    /** The status receiver the app gave the session it committed last. */
    private static IntentSender lastSession(MainActivity a) throws Exception {
        PackageInstaller installer = a.getPackageManager().getPackageInstaller();
        // Session ids are taken to grow with each new session, so the highest id is the session
        // committed last.
        int id = 0;
        for (PackageInstaller.SessionInfo info : installer.getAllSessions()) {
            id = Math.max(id, info.getSessionId());
        }
        // The shadow session keeps the receiver given at commit in a private field, read here by
        // reflection.
        return ReflectionHelpers.getField(Shadow.extract(installer.openSession(id)), "statusReceiver");
    }

    /** The phone's part of an uninstall: the package goes, then the result comes. */
    private static void uninstalled(IntentSender result, String pkg) throws Exception {
        // The package is deleted first so that the list refresh run by the success result no
        // longer finds it.
        Phone.packages().deletePackage(pkg);
        report(result, PackageInstaller.STATUS_SUCCESS, pkg, null);
    }

    private static void report(IntentSender result, int status, String pkg, String message, Intent... confirm) throws Exception {
        // The fill-in intent carries the same extras the platform installer would send: the
        // status, the package and, if given, the message and the confirm intent.
        Intent fill = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, pkg);
        if (message != null) {
            fill.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
        }
        if (confirm.length > 0) {
            fill.putExtra(Intent.EXTRA_INTENT, confirm[0]);
        }
        // Sending through the app's own IntentSender delivers the result to the receiver it
        // registered; settling afterwards lets the posted handling and any list refresh finish.
        result.sendIntent(RuntimeEnvironment.getApplication(), 0, fill, null, null);
        Phone.settle();
    }

    private static void longPress(MainActivity a, String label) throws Exception {
        ListView list = a.list;
        // Only AppRow items are compared, so other kinds of row in the list are skipped.
        for (int i = 0; i < list.getCount(); i++) {
            Object row = list.getItemAtPosition(i);
            if (row instanceof AppRow && ((AppRow) row).app.label.equals(label)) {
                // The listener is called directly with a null view and the position as the id,
                // which the app's handler accepts.
                list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
                Phone.settle();
                return;
            }
        }
        throw new AssertionError(label + " not in the list");
    }

    private static AppInfo app(MainActivity a, String label) {
        // Searches the activity's installed app list by exact label and throws if the label is
        // missing.
        for (AppInfo app : a.installedApps) {
            if (app.label.equals(label)) {
                return app;
            }
        }
        throw new AssertionError(label);
    }

    private static List<String> toasts() {
        ArrayList<String> out = new ArrayList<>();
        // The texts come back in the order the toasts were shown, taken from the shadow's private
        // text field.
        for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            out.add(ReflectionHelpers.getField(Shadow.extract(t), "text"));
        }
        return out;
    }
}
