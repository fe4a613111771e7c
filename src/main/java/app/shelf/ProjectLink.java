/*
 * Kinds of project link, each with a label string resource and a flag that is true only for
 * GITHUB, GITLAB and CODEBERG, the three forge hosts.
 */
package app.shelf;

import io.github.xtratter.appshelf.R;

public enum ProjectLink {
    GITHUB(R.string.lk_github, true),
    GITLAB(R.string.lk_gitlab, true),
    CODEBERG(R.string.lk_codeberg, true),
    FDROID(R.string.lk_fdroid, false),
    TELEGRAM(R.string.lk_telegram, false),
    FOURPDA(R.string.lk_4pda, false),
    APK(R.string.lk_apk, false),
    SITE(R.string.lk_site, false);

    public final int labelRes;
    public final boolean isForge;

    ProjectLink(int labelRes, boolean isForge) {
        this.labelRes = labelRes;
        this.isForge = isForge;
    }
}
