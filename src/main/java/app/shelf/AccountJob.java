package app.shelf;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import java.io.IOException;
import java.util.Map;

public final class AccountJob implements Function0 {
   public final Account account;
   public final int kind;

   public AccountJob(Account account, int kind) {
      super();
      this.kind = kind;
      this.account = account;
   }

   @Override
   public final Object invoke() {
      // Kinds 0 to 3 change or probe the account and return Unit; any other kind returns the
      // backup group listing.
      switch (this.kind) {
         case 0: {
            // Storage type is stored in Account.storageType, while both backup scope cases use
            // Account.backupScope.
            this.account.setStorageType("WEBDAV");
            return Unit.INSTANCE;
         }
         case 1: {
            this.account.setBackupScope("APK_ONLY");
            return Unit.INSTANCE;
         }
         case 2: {
            this.account.setBackupScope("ALL");
            return Unit.INSTANCE;
         }
         case 3: {
            // checks the connection with a PROPFIND on the base URL
            Account account = this.account;
            WebDavClient client = new WebDavClient(account.getServerUrl(), account.getUsername(), account.getPassword());
            // Depth 0 limits the PROPFIND to the base URL itself, not its children.
            Map headers = MapsKt.mapOf(
                    new Pair("Depth", "0"),
                    new Pair("Content-Type", "application/xml; charset=utf-8"));
            byte[] body = WebDavClient.PROPFIND_BODY.getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(body, "getBytes(...)");
            // The outcome is decided by ensureSuccess on the response; nothing from the response
            // is returned.
            try {
               WebDavClient.ensureSuccess(client.request("PROPFIND", client.baseUrl, headers, body));
            } catch (IOException e) {
               throw WebDavClient.undeclared(e);
            }
            return Unit.INSTANCE;
         }
         default:
            return ShelfUtilKt.listBackupGroups(this.account);
      }
   }
}
