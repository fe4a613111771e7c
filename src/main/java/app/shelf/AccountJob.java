package app.shelf;

import java.net.URL;
import java.util.Map;

public final class AccountJob implements functions.Action {
   public final Account account;
   public final int kind;

   public AccountJob(Account account, int kind) {
      super();
      this.kind = kind;
      this.account = account;
   }

   @Override
   public final Object call() {
      // Kinds 0 to 3 change or probe the account and return core.Empty; any other kind returns the
      // backup group listing.
      switch (this.kind) {
         case 0: {
            Account account = this.account;
            // Storage type is stored under PROPERTIES[1], while both backup scope cases use
            // PROPERTIES[3].
            runtime.Keys folderProp = Account.PROPERTIES[1];
            account.storageType.setValue(folderProp, "WEBDAV");
            return core.Empty.INSTANCE;
         }
         case 1: {
            Account account = this.account;
            runtime.Keys folderProp = Account.PROPERTIES[3];
            account.backupScope.setValue(folderProp, "APK_ONLY");
            return core.Empty.INSTANCE;
         }
         case 2: {
            Account account = this.account;
            runtime.Keys folderProp = Account.PROPERTIES[3];
            account.backupScope.setValue(folderProp, "ALL");
            return core.Empty.INSTANCE;
         }
         case 3: {
            // checks the connection with a PROPFIND on the base URL
            Account account = this.account;
            WebDavClient file = new WebDavClient(account.getServerUrl(), account.getUsername(), account.getPassword());
            // Depth 0 limits the PROPFIND to the base URL itself, not its children.
            Map url = collections.MapUtils.mapOf(
                    new core.RepeatOption("Depth", "0"),
                    new core.RepeatOption("Content-Type", "application/xml; charset=utf-8"));
            byte[] date = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<d:propfind xmlns:d=\"DAV:\"><d:prop><d:resourcetype/><d:getlastmodified/><d:getcontentlength/></d:prop></d:propfind>".getBytes(text.Encodings.UTF_8);
            runtime.Checks.checkValue(date, "getBytes(...)");
            // The outcome is decided by ensureSuccess on the response; nothing from the response
            // is returned.
            WebDavClient.ensureSuccess(WebDavClient.request(file, "PROPFIND", (URL) file.baseUrl, url, date, null, 48));
            return core.Empty.INSTANCE;
         }
         default:
            return AppUtils.listBackupGroups(this.account);
      }
   }
}
