/*
 * Downloads one file from the account's WebDAV server, decodes and parses it as a snapshot, and
 * hands the outcome with the title to the activity on the UI thread. Server URL and credentials
 * are read from the account only when run() executes.
 */
package app.shelf;

import kotlin.Result;
import kotlin.text.Charsets;

import io.github.xtratter.appshelf.MainActivity;

import java.nio.charset.Charset;

public final class FetchTask implements Runnable {
   public final Account account;
   public final MainActivity activity;
   public final String path;
   public final String title;

   public FetchTask(MainActivity activity, Account account, String path, String title) {
      this.activity = activity;
      this.account = account;
      this.path = path;
      this.title = title;
   }

   @Override
   public final void run() {
      Account account = this.account;
      String path = this.path;
      Object result;

      // Any Throwable from setup, download or parsing becomes a Result.Failure, so a result is
      // always posted back.
      try {
         String url = account.getServerUrl();
         String username = account.getUsername();
         String password = account.getPassword();
         WebDavClient client = new WebDavClient(url, username, password);
         byte[] data = client.download(path);
         // Downloaded bytes are decoded as UTF-8 before SnapshotCodec sees them.
         Charset charset = Charsets.UTF_8;
         result = SnapshotCodec.parseSnapshot(new String(data, charset));
      } catch (Throwable e) {
         result = new Result.Failure(e);
      }

      String title = this.title;
      MainActivity activity = this.activity;
      // ResultPost gets either the parsed snapshot or a Result.Failure in the same slot, so it has
      // to tell the two apart itself.
      ShelfUtilKt.runOnUi(activity, new ResultPost(result, activity, title, 4));
   }
}
