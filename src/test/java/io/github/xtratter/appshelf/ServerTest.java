/*
 * Drives the app's WebDAV features end to end against a live local server: the connection test,
 * menu uploads, dated-copy pruning, alarm- and job-driven syncs, the schedule card, install
 * history, comparing and restoring other phones' snapshots, and passphrase-protected settings.
 * Each test starts from an emptied ServerTest folder with two installed apps and seeds the server
 * through WebDavClient. It acts through the app's dialogs using Phone and Robolectric shadows. It
 * then checks Account preferences, toasts, alarms, jobs and the files on the server. Background
 * work is awaited with Phone.until, which settles repeatedly until a condition holds.
 */
package io.github.xtratter.appshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import app.shelf.Account;
import app.shelf.ActionRunner;
import app.shelf.AppInfo;
import app.shelf.BackupMenuAction;
import app.shelf.DefaultValueFactory;
import app.shelf.FileEntry;
import app.shelf.HistoryEvent;
import app.shelf.HttpException;
import app.shelf.MenuClickListener;
import app.shelf.RepeatMode;
import app.shelf.SnapshotCodec;
import app.shelf.Snapshot;
import app.shelf.UpdateManager;
import app.shelf.WebDavClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/** The WebDAV jobs against the real server that webdav/start.sh runs; everything lives under dav/ServerTest/. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    private static final String ROOT = "http://127.0.0.1:18080/dav/";
    private static final String BASE = ROOT + "ServerTest/";

    private Context ctx;
    private WebDavClient dav;

    /**
     * Deletes and recreates the test folder so each test sees it empty. An HttpException from the
     * delete is taken to mean the folder did not exist yet. makeParents on a child path creates
     * ServerTest/ itself, and a later test expects names("") to be empty there. Notes and Maps are
     * installed so the app's snapshots have rows to upload.
     */
    @Before
    public void emptyServerFolder() throws IOException {
        WebDavClient root = new WebDavClient(ROOT, "shelf", "shelfpass");
        try {
            root.delete("ServerTest");
        } catch (HttpException absent) {
            // first run
        }
        root.makeParents("ServerTest/x");
        dav = new WebDavClient(BASE, "shelf", "shelfpass");
        ctx = RuntimeEnvironment.getApplication();
        Phone.install("org.example.notes", "Notes", false);
        Phone.install("org.example.maps", "Maps", false);
    }

    @Test
    public void connectionTestPassesWithTheRightPasswordAndShows401WithAWrongOne() throws Exception {
        MainActivity a = Phone.launch().get();
        // Menu action 6 opens the dialog with server, user, password and folder fields, which are
        // found below by their hints.
        new MenuClickListener(a, 6).onClick(null);
        View d = Phone.dialogView();
        input(d, a.getString(R.string.dav_url_hint)).setText(BASE);
        input(d, a.getString(R.string.dav_user_hint)).setText("shelf");
        input(d, a.getString(R.string.dav_pass_hint)).setText("shelfpass");
        input(d, a.getString(R.string.dav_folder_hint)).setText("phone");
        // The test button works in the background. until waits for the success text, and the
        // asserts show that the entered URL and folder were saved to Account by then.
        Phone.withText(d, a.getString(R.string.dav_test)).performClick();
        Phone.until(() -> Phone.find(d, a.getString(R.string.dav_check_ok)) != null);
        assertNotNull(Phone.find(d, a.getString(R.string.dav_check_ok)));
        assertEquals(BASE, new Account(ctx).getServerUrl());
        assertEquals("phone", new Account(ctx).getFolderName());

        // In the same dialog, a wrong password makes the server's refusal appear as the 401
        // message.
        input(d, a.getString(R.string.dav_pass_hint)).setText("not-the-password");
        Phone.withText(d, a.getString(R.string.dav_test)).performClick();
        Phone.until(() -> Phone.find(d, a.getString(R.string.dav_e401)) != null);
        assertNotNull(Phone.find(d, a.getString(R.string.dav_e401)));
    }

    @Test
    public void syncFromTheSaveMenuPutsTheSnapshotInThisPhonesFolder() throws Exception {
        account("shelfpass");
        MainActivity a = Phone.launch().get();
        // Action 22 opens a list dialog whose server item uploads. With no copy count set, the
        // file gets the fixed name AppShelf.json inside the phone's folder.
        new ActionRunner(a, 22).invoke();
        clickItem(a.getString(R.string.sv_m_server));
        String sent = a.getString(R.string.sv_sent, "phone/AppShelf.json");
        Phone.until(() -> sent.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(sent, ShadowToast.getTextOfLatestToast());
        // The uploaded JSON is parsed back and must list both apps installed in @Before.
        assertTrue(labels(SnapshotCodec.parseSnapshot(read("phone/AppShelf.json"))).containsAll(Arrays.asList("Notes", "Maps")));
    }

    @Test
    public void syncFromTheServerDialogKeepsDatedCopiesAndPrunesTheOldest() throws Exception {
        // Keeps 2 copies and seeds three older dated copies plus an unrelated file. After the sync
        // the folder should hold the new dated copy and the newest old one (2022). The 2020 and
        // 2021 copies are pruned, while notes.txt, which does not match the copy name pattern,
        // stays.
        account("shelfpass").setKeepCopies(2);
        String snapshot = snapshotJson(1_600_000_000_000L, "phone", "Notes");
        for (String old : Arrays.asList("AppShelf-2020-01-01_10-00-00.json", "AppShelf-2021-01-01_10-00-00.json", "AppShelf-2022-01-01_10-00-00.json")) {
            dav.put("phone/" + old, snapshot.getBytes(StandardCharsets.UTF_8));
        }
        dav.put("phone/notes.txt", "mine".getBytes(StandardCharsets.UTF_8));
        MainActivity a = Phone.launch().get();
        // Action 4 opens a list. The view two levels above the server title is clicked, which
        // opens the server dialog.
        new MenuClickListener(a, 4).onClick(null);
        ((View) Phone.withText(Phone.dialogView(), a.getString(R.string.dav_title)).getParent().getParent()).performClick();
        Phone.settle();
        View d = Phone.dialogView();
        Phone.withText(d, a.getString(R.string.sv_m_server)).performClick();
        // Waits for both a recorded sync time and the new path appearing, as part of a longer
        // text, in the still-open dialog.
        Phone.until(() -> new Account(ctx).getLastSyncAt() > 0 && Phone.find(d, new Account(ctx).getLastSyncPath(), true) != null);

        String path = new Account(ctx).getLastSyncPath();
        assertTrue(path, path.matches("phone/AppShelf-\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}\\.json"));
        assertNotNull(Phone.find(d, path, true));
        // substring(6) strips "phone/" (6 characters) to compare with the bare file names from the
        // listing.
        assertEquals(new HashSet<>(Arrays.asList(path.substring(6), "AppShelf-2022-01-01_10-00-00.json", "notes.txt")), names("phone"));
    }

    @Test
    public void theAlarmBroadcastRunsTheSyncAndNotifies() throws Exception {
        // The repeat mode is written straight into preferences. scheduleSyncNow then sets an alarm
        // at the next sync time it stores in Account, which must lie in the future.
        Account acct = account("shelfpass");
        acct.setNotifyOnSync(true);
        acct.prefs.edit().putString("sync_repeat", "DAILY").apply();
        UpdateManager.instance.scheduleSyncNow(ctx);
        ShadowAlarmManager alarms = shadowOf(ctx.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(acct.getNextSyncAt(), alarm.getTriggerAtMs());
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());

        // Firing the alarm runs the sync in the background. With notify on, exactly one
        // notification is posted.
        alarms.fireAlarm(alarm);
        Phone.until(() -> new Account(ctx).getLastSyncAt() > 0);
        assertEquals("phone/AppShelf.json", new Account(ctx).getLastSyncPath());
        assertTrue(labels(SnapshotCodec.parseSnapshot(read("phone/AppShelf.json"))).contains("Maps"));
        assertEquals(1, shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications().size());
    }

    @Test
    public void aWifiOnlyAlarmOnAMeteredNetworkLeavesTheSyncToAJobThatWaitsForWifi() throws Exception {
        // The network is made metered by clearing its capabilities and adding back only INTERNET,
        // so NOT_METERED is absent. A Wi-Fi-only alarm then defers the sync. Jobs 1 and 2 both
        // require an unmetered network, the sync is flagged pending, and no attempt time is
        // recorded. The empty listing shows nothing was uploaded.
        Account acct = account("shelfpass");
        acct.setWifiOnly(true);
        acct.prefs.edit().putString("sync_repeat", "DAILY").apply();
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        NetworkCapabilities metered = ShadowNetworkCapabilities.newInstance();
        shadowOf(metered).clearCapabilities();
        shadowOf(metered).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), metered);
        UpdateManager.instance.scheduleSyncNow(ctx);
        ShadowAlarmManager alarms = shadowOf(ctx.getSystemService(AlarmManager.class));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        JobScheduler jobs = ctx.getSystemService(JobScheduler.class);
        Phone.until(() -> jobs.getPendingJob(1) != null);
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, jobs.getPendingJob(1).getNetworkType());
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, jobs.getPendingJob(2).getNetworkType());
        assertTrue(new Account(ctx).getSyncPending());
        assertEquals(0L, new Account(ctx).getLastAttemptAt());
        assertTrue(names("").isEmpty());
    }

    @Test
    public void scheduledJobsSyncWhenDueAndAskForARetryWhenTheServerIsUnreachable() throws Exception {
        Account acct = account("shelfpass");
        acct.prefs.edit().putString("sync_repeat", "DAILY").apply();
        // A next-sync time a minute in the past makes job 2 due. It syncs and moves the next time
        // forward.
        acct.setNextSyncAt(System.currentTimeMillis() - 60_000L);
        SyncJob periodic = Robolectric.setupService(SyncJob.class);
        periodic.onStartJob(job(2));
        Phone.until(() -> shadowOf(periodic).getIsJobFinished());
        assertEquals("phone/AppShelf.json", new Account(ctx).getLastSyncPath());
        assertTrue(names("phone").contains("AppShelf.json"));
        assertTrue(new Account(ctx).getNextSyncAt() > System.currentTimeMillis());

        // With an unreachable server URL, job 1 must finish asking for a reschedule and record a
        // failed attempt with the timeout message.
        acct.setServerUrl("http://127.0.0.1:1/dav/");
        SyncJob retry = Robolectric.setupService(SyncJob.class);
        retry.onStartJob(job(1));
        Phone.until(() -> shadowOf(retry).getIsJobFinished());
        assertTrue(shadowOf(retry).getIsRescheduleNeeded());
        assertFalse(new Account(ctx).getLastAttemptOk());
        assertEquals(ctx.getString(R.string.dav_e_timeout), new Account(ctx).getLastAttemptMessage());
    }

    @Test
    public void theScheduleCardPreviewAndSaveKeepTheSavedEveryNDaysAnchor() throws Exception {
        Account acct = account("shelfpass");
        // The anchor is yesterday at this hour and minute, with seconds and milliseconds zeroed so
        // it equals the stored clock time exactly. Every 3 days, the run due is the anchor plus 3
        // days, which is two days from now.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -1);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        acct.prefs.edit().putString("sync_repeat", "EVERY_N").putInt("sync_every", 3)
                .putInt("sync_hour", start.get(Calendar.HOUR_OF_DAY)).putInt("sync_minute", start.get(Calendar.MINUTE))
                .putLong("sync_anchor", start.getTimeInMillis()).apply();
        // Calendar.add keeps the clock time across a daylight-saving change, as the every-N rule
        // does.
        start.add(Calendar.DAY_OF_MONTH, 3);
        long due = start.getTimeInMillis();
        MainActivity a = Phone.launch().get();
        new MenuClickListener(a, 6).onClick(null);
        // DefaultValueFactory(5) yields the date format used for the next-run text. The card must
        // show the due time computed from the saved anchor.
        SimpleDateFormat format = (SimpleDateFormat) new DefaultValueFactory(5).invoke();
        assertNotNull(Phone.find(Phone.dialogView(), a.getString(R.string.dav_next, format.format(new Date(due)))));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After Save (the positive button), the stored next time and the alarm still equal due, so
        // saving did not re-anchor the schedule to today.
        Phone.settle();
        assertEquals(due, new Account(ctx).getNextSyncAt());
        assertEquals(due, shadowOf(ctx.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void turningTheScheduleOffInTheCardCancelsTheAlarmAndTheJob() throws Exception {
        // An alarm exists before the card opens, so its absence afterwards shows that it was
        // cancelled.
        account("shelfpass").prefs.edit().putString("sync_repeat", "DAILY").apply();
        UpdateManager.instance.scheduleSyncNow(ctx);
        ShadowAlarmManager alarms = shadowOf(ctx.getSystemService(AlarmManager.class));
        assertNotNull(alarms.peekNextScheduledAlarm());
        MainActivity a = Phone.launch().get();
        new MenuClickListener(a, 6).onClick(null);
        // Choosing Off shows the schedule-off text at once. Saving stores OFF, cancels the alarm
        // and job 2, and clears the next sync time to 0.
        Phone.withText(Phone.dialogView(), a.getString(R.string.rep_off)).performClick();
        assertNotNull(Phone.find(Phone.dialogView(), a.getString(R.string.dav_sched_off)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.settle();
        assertEquals(RepeatMode.OFF, new Account(ctx).getSyncSchedule().repeat);
        assertNull(alarms.peekNextScheduledAlarm());
        assertNull(ctx.getSystemService(JobScheduler.class).getPendingJob(2));
        assertEquals(0L, new Account(ctx).getNextSyncAt());
    }

    @Test
    public void theInstallHistoryIsBuiltFromThisPhonesSnapshotsOnTheServer() throws Exception {
        account("shelfpass");
        // Seeds two of this phone's dated snapshots, from two days (172,800,000 ms) and one day
        // (86,400,000 ms) ago: first Notes and Camera, then Notes and Maps.
        long now = System.currentTimeMillis();
        dav.put("phone/AppShelf-2024-01-01_10-00-00.json", snapshotJson(now - 172_800_000L, "phone", "Notes", "Camera").getBytes(StandardCharsets.UTF_8));
        dav.put("phone/AppShelf-2024-01-02_10-00-00.json", snapshotJson(now - 86_400_000L, "phone", "Notes", "Maps").getBytes(StandardCharsets.UTF_8));
        MainActivity a = Phone.launch().get();
        // Action 17 opens the history dialog, and loading from the server must report 2 snapshots
        // read.
        new ActionRunner(a, 17).invoke();
        View d = Phone.dialogView();
        Phone.withText(d, a.getString(R.string.hi_from_server)).performClick();
        Phone.until(() -> Phone.find(d, a.getString(R.string.hi_loaded, 2)) != null);
        assertNotNull(Phone.find(d, a.getString(R.string.hi_loaded, 2)));
        ListView list = Phone.find(d, ListView.class).get(0);
        List<String> shown = new ArrayList<>();
        // Events are encoded as +label@time or -label@time, and list items that are not
        // HistoryEvent are skipped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof HistoryEvent) {
                HistoryEvent e = (HistoryEvent) list.getAdapter().getItem(i);
                shown.add((e.installed ? "+" : "-") + e.label + "@" + e.time);
            }
        }
        // At the newer snapshot's time, Camera is gone and Maps has arrived. Notes is in both
        // snapshots, so it gets no install event then.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("-Camera@" + (now - 86_400_000L), "+Maps@" + (now - 86_400_000L))));
        assertFalse(shown.toString(), shown.contains("+Notes@" + (now - 86_400_000L)));
    }

    @Test
    public void anotherPhonesSnapshotIsListedComparedAndOpened() throws Exception {
        account("shelfpass");
        // Seeds this phone's folder and a tablet's, sharing Notes. The neutral button lists the
        // other phones' folders, so only tablet appears.
        dav.put("phone/AppShelf.json", snapshotJson(1_700_000_000_000L, "phone", "Notes", "Maps").getBytes(StandardCharsets.UTF_8));
        dav.put("tablet/AppShelf.json", snapshotJson(1_700_000_000_000L, "tablet", "Notes", "Camera").getBytes(StandardCharsets.UTF_8));
        MainActivity a = Phone.launch().get();
        new ActionRunner(a, 17).invoke();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Phone.until(() -> items().contains("tablet"));
        assertEquals(Arrays.asList("tablet"), items());
        clickItem("tablet");
        Phone.until(() -> Phone.find(Phone.latestDialog().getWindow().getDecorView(), a.getString(R.string.hi_compare_title, "tablet")) != null);
        View d = Phone.dialogView();
        // The comparison counts 1 app found only on the tablet. It lists the differing apps both
        // ways (Camera, Maps) and leaves out the shared Notes.
        assertNotNull(Phone.find(d, a.getString(R.string.hi_only_there, "tablet", 1)));
        assertNotNull(Phone.find(d, "• Camera"));
        assertNotNull(Phone.find(d, "• Maps"));
        assertNull(Phone.find(d, "• Notes"));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button opens the tablet's snapshot in the main list.
        Phone.settle();
        assertEquals("tablet", a.openedSnapshot.device);
        assertTrue(Phone.labels(a).contains("Camera"));
    }

    @Test
    public void aSnapshotIsRestoredFromTheServerDialogsPhoneAndVersionPickers() throws Exception {
        account("shelfpass");
        dav.put("phone/AppShelf.json", snapshotJson(1_700_000_000_000L, "phone", "Notes").getBytes(StandardCharsets.UTF_8));
        // Seeds a folder name containing a space, with two dated versions of the tablet's
        // snapshot.
        dav.put("my tablet/AppShelf-2024-01-01_10-00-00.json", snapshotJson(1_700_000_000_000L, "tablet", "Camera").getBytes(StandardCharsets.UTF_8));
        dav.put("my tablet/AppShelf-2024-02-01_10-00-00.json", snapshotJson(1_710_000_000_000L, "tablet", "Camera", "Clock").getBytes(StandardCharsets.UTF_8));
        MainActivity a = Phone.launch().get();
        new MenuClickListener(a, 6).onClick(null);
        Dialog server = ShadowDialog.getLatestDialog();
        Phone.withText(Phone.dialogView(), a.getString(R.string.sv_r_list_server)).performClick();
        // Waits until the phone list replaces the server dialog as the latest one. The tablet's
        // item is matched by its prefix.
        Phone.until(() -> ShadowDialog.getLatestDialog() != server);
        String tablet = null;
        for (String item : items()) {
            tablet = item.startsWith("my tablet") ? item : tablet;
        }
        clickItem(tablet);
        Phone.settle();
        // The version list puts the newer February copy first. Picking it loads Camera and Clock
        // and closes the server dialog.
        assertTrue(items().get(0), items().get(0).endsWith("AppShelf-2024-02-01_10-00-00.json"));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Phone.until(() -> a.openedSnapshot != null);
        assertEquals("tablet", a.openedSnapshot.device);
        assertEquals(Arrays.asList("Camera", "Clock"), labels(a.openedSnapshot));
        assertFalse(server.isShowing());
    }

    @Test
    public void settingsGoToTheServerUnderAPassphraseAndComeBackAsAnotherPhones() throws Exception {
        Account acct = account("shelfpass");
        // A non-default copy count and sources URL let the restore below be seen bringing them
        // back.
        acct.setKeepCopies(4);
        acct.setSourcesUrl("http://127.0.0.1/sources.json");
        MainActivity a = Phone.launch().get();
        new ActionRunner(a, 27).invoke();
        AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) Phone.withText(Phone.dialogView(), a.getString(R.string.st_with_pass))).setChecked(true);
        // Checking the passphrase box and pressing the neutral button asks for the phrase twice
        // before uploading.
        save.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Phone.settle();
        View p = Phone.dialogView();
        input(p, a.getString(R.string.st_phrase_title)).setText("secret1");
        input(p, a.getString(R.string.st_phrase_repeat)).setText("secret1");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String uploaded = a.getString(R.string.st_uploaded, "phone");
        Phone.until(() -> uploaded.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(uploaded, ShadowToast.getTextOfLatestToast());
        String file = read("phone/settings.json");
        // The stored file has a data field, and the sources URL does not appear in it as plain
        // text.
        assertTrue(file.contains("\"data\""));
        assertFalse(file.contains("sources.json"));

        // The local values are changed, then the settings are opened from the phone folder under a
        // different local folder name, as another phone would.
        acct.setFolderName("other-phone");
        acct.setKeepCopies(1);
        acct.setSourcesUrl("");
        new BackupMenuAction(a, 6).invoke();
        clickItem(a.getString(R.string.open_from_server));
        Phone.until(() -> items().contains("phone"));
        clickItem("phone");
        Phone.until(() -> Phone.find(Phone.latestDialog().getWindow().getDecorView(), a.getString(R.string.st_phrase_title)) != null);
        input(Phone.dialogView(), a.getString(R.string.st_phrase_title)).setText("secret1");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.settle();
        assertEquals(a.getString(R.string.st_restored), ShadowToast.getTextOfLatestToast());
        // The restored values replace the local ones, including the folder name.
        assertEquals("phone", new Account(ctx).getFolderName());
        assertEquals(4, new Account(ctx).getKeepCopies());
        assertEquals("http://127.0.0.1/sources.json", new Account(ctx).getSourcesUrl());
    }

    @Test
    public void failedServerLoadsShowTheirErrorInsteadOfCrashing() throws Exception {
        // A wrong password makes each load fail with 401. Both the other-phones button (a toast)
        // and the history load (text in the dialog) must show it.
        account("wrong-password");
        MainActivity a = Phone.launch().get();
        String e401 = a.getString(R.string.dav_e401);
        new ActionRunner(a, 17).invoke();
        View d = Phone.dialogView();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Phone.until(() -> e401.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(e401, ShadowToast.getTextOfLatestToast());

        Phone.withText(d, a.getString(R.string.hi_from_server)).performClick();
        Phone.until(() -> Phone.find(d, e401) != null);
        assertNotNull(Phone.find(d, e401));
    }

    // --- helpers ---------------------------------------------------------------------------

    private Account account(String password) {
        // Writes the server, user, password and folder to the app's preferences and returns the
        // Account for further settings.
        Account acct = new Account(ctx);
        acct.setServerUrl(BASE);
        acct.setUsername("shelf");
        acct.setPassword(password);
        acct.setFolderName("phone");
        return acct;
    }

    private static String snapshotJson(long created, String device, String... labels) {
        StringBuilder apps = new StringBuilder();
        for (String label : labels) {
            apps.append(apps.length() == 0 ? "" : ",").append("{\"label\":\"").append(label)
                    .append("\",\"package\":\"org.example.").append(label.toLowerCase()).append("\",\"versionName\":\"1.0\",\"versionCode\":1}");
        }
        return "{\"app\":\"AppShelf\",\"version\":1,\"created\":" + created + ",\"device\":\"" + device + "\",\"apps\":[" + apps + "],\"links\":{}}";
    }

    private String read(String path) throws IOException {
        return new String(dav.download(path), StandardCharsets.UTF_8);
    }

    /**
     * Returns the file names in a folder relative to BASE. An empty folder string lists BASE
     * itself.
     */
    private HashSet<String> names(String folder) throws IOException {
        HashSet<String> out = new HashSet<>();
        for (FileEntry e : dav.list(folder)) {
            out.add(e.name);
        }
        return out;
    }

    private static List<String> labels(Snapshot s) {
        List<String> out = new ArrayList<>();
        for (Object o : s.apps) {
            out.add(((AppInfo) o).label);
        }
        return out;
    }

    /**
     * Only the job id matters to these tests. 1 is the job named retry and 2 the one named
     * periodic, as the tests name them.
     */
    private static JobParameters job(int id) {
        return new JobParameters(null, null, id, new PersistableBundle(), new Bundle(), null, 0, false, false, false, null, null, null);
    }

    /**
     * Returns the item texts of the latest dialog's list, or an empty list when that dialog is not
     * an AlertDialog with a list. This lets until() conditions poll it without failing before the
     * dialog appears.
     */
    private static List<String> items() {
        Dialog d = ShadowDialog.getLatestDialog();
        List<String> out = new ArrayList<>();
        if (d instanceof AlertDialog && ((AlertDialog) d).getListView() != null) {
            for (CharSequence c : shadowOf((AlertDialog) d).getItems()) {
                out.add(c.toString());
            }
        }
        return out;
    }

    /**
     * Fails with the current items when the label is absent, otherwise clicks it by index.
     */
    private static void clickItem(String label) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        int i = items().indexOf(label);
        assertTrue(label + " in " + items(), i >= 0);
        shadowOf(d).clickOnItem(i);
    }

    /**
     * Fields are found by hint, since Phone.find also matches an EditText whose hint equals the
     * text.
     */
    private static EditText input(View v, String hint) {
        return (EditText) Phone.withText(v, hint);
    }
}
