/*
 * Lists, writes, fetches and prunes APK backups at the destination chosen in Account. That
 * destination is either a WebDAV server, reached through UpdateManager's client, or a Storage
 * Access Framework document tree, reached through DocumentsContract. findDestination picks it, and
 * listAll, sync and download return early or throw when it is null. sync lists the existing names
 * once, then copies each app's APK, or a temporary zip of its base and splits, through copy, which
 * checks the stop flag between 64 KiB chunks. It then removes older backups of the same package.
 * Names follow "<package>-<versionCode>.apk(s)", and packageOf and versionCodeOf parse them back
 * for listAll and loadAppInfo.
 */
package app.shelf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;

import io.github.xtratter.appshelf.R;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * APK backups: one file per app, "<package>-<versionCode>.apk", or ".apks" (a zip of the base
 * and split APKs), in the document tree of the settings or in the server's "apk" folder.
 */
public final class ApkBackupStore {
    /** The server folder of the APK backups. */
    public static final String FOLDER = "apk";

    private ApkBackupStore() {
    }

    /** Where backups go, or null when none is set up. */
    public static SourceType findDestination(Account account) {
        Intrinsics.checkNotNullParameter(account, "account");
        String type = account.getStorageType();
        // A WEBDAV choice without a server URL counts as no destination, as does FOLDER without a
        // tree URI; storage_type "WEBDAV" with server_url "" gives null.
        if (type.equals(SourceType.WEBDAV.name()) && account.getServerUrl().length() > 0) {
            return SourceType.WEBDAV;
        }
        if (type.equals(SourceType.FOLDER.name()) && account.getFolderUri().length() > 0) {
            return SourceType.FOLDER;
        }
        return null;
    }

    /**
     * The installed user apps the scope covers: APK_ONLY the ones that are a single APK, ALL also
     * those with split APKs.
     */
    public static List<AppInfo> collect(Context ctx, SyncScope scope) {
        PackageManager pm = ctx.getPackageManager();
        ArrayList<AppInfo> apps = new ArrayList<>();
        // Apps flagged as system are skipped, so only user apps are offered for backup.
        for (AppInfo app : ShelfUtilKt.loadApps(ctx, null)) {
            if (app.system) {
                continue;
            }
            ApplicationInfo info;
            try {
                info = pm.getApplicationInfo(app.packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                // A package removed since the list was loaded is left out.
                continue;
            }
            // Only an APK that can be read can be backed up.
            if (info.sourceDir == null || !new File(info.sourceDir).isFile() || (scope == SyncScope.APK_ONLY && hasSplits(info))) {
                continue;
            }
            apps.add(app);
        }
        return apps;
    }

    /** The names of the backups at the destination; empty without one. */
    public static Collection<String> listAll(Context ctx) throws IOException {
        Account account = new Account(ctx);
        SourceType destination = findDestination(account);
        if (destination == null) {
            return new ArrayList<>();
        }
        ArrayList<String> backups = new ArrayList<>();
        for (String name : names(ctx, account, destination)) {
            // Only files named like a backup are returned; "notes.txt" or "app-1.2.apk" in the
            // same folder are ignored.
            if (packageOf(name) != null) {
                backups.add(name);
            }
        }
        return backups;
    }

    /**
     * Backs up apps, skipping the ones whose backup of this version is there already. A new
     * backup replaces the older ones of its app. stop is checked between and during copies.
     */
    public static SyncStats sync(Context ctx, List<AppInfo> apps, AtomicBoolean stop, BackupProgress progress) {
        Account account = new Account(ctx);
        SourceType destination = findDestination(account);
        if (destination == null) {
            // With no destination, every app counts as failed and the message becomes the error.
            return new SyncStats(0, 0, apps.size(), ctx.getString(R.string.bk_no_dest));
        }
        List<String> existing;
        try {
            // Listed once before the loop; the skip test and the pruning below both use this
            // listing, not the state after each write.
            existing = names(ctx, account, destination);
        } catch (Exception e) {
            // A failed listing counts every app as failed and writes nothing.
            return new SyncStats(0, 0, apps.size(), UpdateManager.instance.describeError(ctx, e));
        }
        PackageManager pm = ctx.getPackageManager();
        int total = apps.size();
        int done = 0;
        int backedUp = 0;
        int unchanged = 0;
        int failed = 0;
        String error = null;
        for (AppInfo app : apps) {
            if (stop.get()) {
                break;
            }
            // Reported before each app, so done is the number already finished.
            progress.onProgress(done, total, app.label);
            try {
                ApplicationInfo info = pm.getApplicationInfo(app.packageName, 0);
                boolean bundle = hasSplits(info);
                // Package com.example.app at version 42 with splits becomes
                // "com.example.app-42.apks"; the app is skipped only when that exact name is
                // already listed.
                String name = app.packageName + "-" + app.versionCode + (bundle ? ".apks" : ".apk");
                if (existing.contains(name)) {
                    unchanged++;
                } else {
                    if (bundle) {
                        // The zip is built in the cache directory and deleted in the finally,
                        // whether or not the write worked.
                        File zip = new File(ctx.getCacheDir(), name);
                        try {
                            zipApks(info, zip, stop);
                            write(ctx, account, destination, name, zip, stop);
                        } finally {
                            zip.delete();
                        }
                    } else {
                        write(ctx, account, destination, name, new File(info.sourceDir), stop);
                    }
                    backedUp++;
                    // Only names whose package matches exactly are removed, so backing up
                    // "com.a.b" leaves "com.a-3.apk" alone, because packageOf gives "com.a" for
                    // it.
                    for (String old : existing) {
                        if (!old.equals(name) && app.packageName.equals(packageOf(old))) {
                            try {
                                delete(ctx, account, destination, old);
                            } catch (Exception e) {
                                // The older backup stays; the new one is written.
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Stopped in the middle of a copy: the partial file is gone already.
                if (stop.get() && e instanceof InterruptedIOException) {
                    // The app stopped mid-copy is counted neither as done nor as failed.
                    break;
                }
                // Other errors, including ones raised after stop was set, count as failures; error
                // keeps only the message of the last one.
                failed++;
                error = UpdateManager.instance.describeError(ctx, e);
            }
            // Done also counts apps that were skipped as unchanged or that failed.
            done++;
        }
        // Final report with an empty phase, both after the last app and after a stop.
        progress.onProgress(done, total, "");
        return new SyncStats(backedUp, unchanged, failed, error);
    }

    /** Fetches the backup name into out; progress gets the bytes so far. */
    public static void download(Context ctx, String name, File out, Function1 progress) throws IOException {
        Account account = new Account(ctx);
        SourceType destination = findDestination(account);
        if (destination == null) {
            throw new FileNotFoundException(name);
        }
        if (destination == SourceType.WEBDAV) {
            UpdateManager.instance.davClient(account).download(FOLDER + "/" + name, out, progress);
            return;
        }
        // In a document tree the backup is found by display name among the tree root's children.
        Uri document = findDocument(ctx, account, name);
        if (document == null) {
            throw new FileNotFoundException(name);
        }
        InputStream in = ctx.getContentResolver().openInputStream(document);
        if (in == null) {
            throw new FileNotFoundException(name);
        }
        WebDavClient.save(in, out, progress);
    }

    /** Package name → the newest backup of it (highest version code) at the destination. */
    public static Map<String, String> loadAppInfo(Context ctx) throws IOException {
        HashMap<String, String> newest = new HashMap<>();
        HashMap<String, Long> codes = new HashMap<>();
        for (String name : listAll(ctx)) {
            String pkg = packageOf(name);
            long code = versionCodeOf(name);
            Long known = codes.get(pkg);
            // Only a strictly higher code replaces the kept name, so with equal codes the first
            // name listed stays; "app-9.apk" then "app-12.apks" gives "app-12.apks".
            if (known == null || known.longValue() < code) {
                codes.put(pkg, Long.valueOf(code));
                newest.put(pkg, name);
            }
        }
        return newest;
    }

    /** "<package>-<versionCode>.apk(s)" → the package, or null for any other name. */
    static String packageOf(String name) {
        String base = name.endsWith(".apks") ? name.substring(0, name.length() - 5)
                : name.endsWith(".apk") ? name.substring(0, name.length() - 4) : null;
        if (base == null) {
            return null;
        }
        int dash = base.lastIndexOf('-');
        // The dash needs a package before it and something after it, so "-12.apk" and "app-.apk"
        // give null.
        if (dash <= 0 || dash == base.length() - 1) {
            return null;
        }
        // Everything after the last dash must be digits: "org.foo-bar-12.apk" gives "org.foo-bar",
        // while "app-1.2.apk" gives null.
        for (int i = dash + 1; i < base.length(); i++) {
            if (!Character.isDigit(base.charAt(i))) {
                return null;
            }
        }
        return base.substring(0, dash);
    }

    /**
     * Callers pass only names that packageOf accepted, so a dot and a dash are present;
     * "app-42.apks" gives 42, and digits too long for a long give 0.
     */
    private static long versionCodeOf(String name) {
        String base = name.substring(0, name.lastIndexOf('.'));
        try {
            return Long.parseLong(base.substring(base.lastIndexOf('-') + 1));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private static boolean hasSplits(ApplicationInfo info) {
        // True when the app is installed as a base APK plus at least one split.
        return info.splitSourceDirs != null && info.splitSourceDirs.length > 0;
    }

    /** The base APK as base.apk, then the split APKs under their own names. */
    private static void zipApks(ApplicationInfo info, File zip, AtomicBoolean stop) throws IOException {
        // Closing the stream in the finally also finishes the zip; after an exception the partial
        // file is deleted by sync's finally.
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        try {
            addEntry(out, "base.apk", new File(info.sourceDir), stop);
            // The splits follow base.apk in the order splitSourceDirs lists them, each under its
            // own file name.
            for (String split : info.splitSourceDirs) {
                File file = new File(split);
                addEntry(out, file.getName(), file, stop);
            }
        } finally {
            out.close();
        }
    }

    private static void addEntry(ZipOutputStream out, String name, File file, AtomicBoolean stop) throws IOException {
        // Each entry is opened, filled and closed in turn; after an interrupt the exception
        // reaches zipApks with the entry still open.
        out.putNextEntry(new ZipEntry(name));
        InputStream in = new FileInputStream(file);
        try {
            copy(in, out, stop);
        } finally {
            in.close();
        }
        out.closeEntry();
    }

    static void copy(InputStream in, OutputStream out, AtomicBoolean stop) throws IOException {
        // The stop flag is checked after each read and before its bytes are written, so a stop
        // discards the chunk just read and ends the copy.
        byte[] buffer = new byte[65536];
        int read;
        // Loops until read returns -1 at end of stream; this method neither flushes nor closes
        // either stream, which stay with the callers.
        while ((read = in.read(buffer)) >= 0) {
            if (stop.get()) {
                throw new InterruptedIOException();
            }
            out.write(buffer, 0, read);
        }
    }

    private static List<String> names(Context ctx, Account account, SourceType destination) throws IOException {
        ArrayList<String> names = new ArrayList<>();
        if (destination == SourceType.WEBDAV) {
            try {
                // Only files directly in the "apk" folder count; subfolders are left out.
                for (FileEntry entry : UpdateManager.instance.davClient(account).list(FOLDER)) {
                    if (!entry.dir) {
                        names.add(entry.name);
                    }
                }
            } catch (HttpException e) {
                // No folder yet means no backups yet.
                if (e.code != 404) {
                    throw e;
                }
            }
            return names;
        }
        // Columns 1 and 2 are the display name and MIME type, in the order query's projection asks
        // for them; the indices here depend on that order.
        Cursor cursor = query(ctx, account);
        try {
            while (cursor.moveToNext()) {
                if (!DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(2))) {
                    names.add(cursor.getString(1));
                }
            }
        } finally {
            cursor.close();
        }
        return names;
    }

    private static void write(Context ctx, Account account, SourceType destination, String name, File file, AtomicBoolean stop) throws IOException {
        // The WebDAV upload gets no stop flag, so on that path this is the only check of stop.
        if (stop.get()) {
            throw new InterruptedIOException();
        }
        if (destination == SourceType.WEBDAV) {
            UpdateManager.instance.davClient(account).put(FOLDER + "/" + name, file);
            return;
        }
        ContentResolver resolver = ctx.getContentResolver();
        Uri tree = Uri.parse(account.getFolderUri());
        // Backups are created directly under the tree's root document, never in subfolders.
        Uri parent = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
        // octet-stream keeps the name as given; a zip type would get ".zip" added.
        String mime = name.endsWith(".apks") ? "application/octet-stream" : "application/vnd.android.package-archive";
        Uri document = DocumentsContract.createDocument(resolver, parent, mime, name);
        if (document == null) {
            throw new IOException("cannot create " + name);
        }
        try {
            OutputStream out = resolver.openOutputStream(document, "w");
            if (out == null) {
                throw new FileNotFoundException(name);
            }
            try {
                InputStream in = new FileInputStream(file);
                try {
                    copy(in, out, stop);
                } finally {
                    in.close();
                }
            } finally {
                out.close();
            }
        } catch (IOException | RuntimeException e) {
            // Any failure after the document is created, including a stop inside copy, deletes the
            // half-written document before rethrowing, which sync's catch relies on.
            DocumentsContract.deleteDocument(resolver, document);
            throw e;
        }
    }

    private static void delete(Context ctx, Account account, SourceType destination, String name) throws IOException {
        if (destination == SourceType.WEBDAV) {
            UpdateManager.instance.davClient(account).delete(FOLDER + "/" + name);
            return;
        }
        Uri document = findDocument(ctx, account, name);
        // A name that is not in the tree is treated as already gone.
        if (document != null) {
            DocumentsContract.deleteDocument(ctx.getContentResolver(), document);
        }
    }

    private static Uri findDocument(Context ctx, Account account, String name) throws IOException {
        Uri tree = Uri.parse(account.getFolderUri());
        Cursor cursor = query(ctx, account);
        try {
            while (cursor.moveToNext()) {
                if (name.equals(cursor.getString(1))) {
                    // The first child whose display name matches wins; column 0 is the document id
                    // from query's projection.
                    return DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(0));
                }
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    /** The documents of the backup tree: id, display name, MIME type. */
    private static Cursor query(Context ctx, Account account) throws IOException {
        Uri tree = Uri.parse(account.getFolderUri());
        // Only the direct children of the tree root are listed.
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
        Cursor cursor = ctx.getContentResolver().query(children, new String[]{
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE}, (Bundle) null, null);
        if (cursor == null) {
            // A null cursor is reported as FileNotFoundException with the tree URI.
            throw new FileNotFoundException(tree.toString());
        }
        return cursor;
    }
}
