/*
 * Updates, Installer, AutoUpdate and ApkProvider against the stub server: the newer version shown
 * in Settings and on the main screen's bar, the download through the bar up to the installer
 * intent (with the install permission asked first), the automatic offer and the version history;
 * then version comparison, the once-a-day check and ApkProvider's refusals.
 */
package fr.ixtedor.contacts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The stub server supplies the latest version, the APK and the history. Each test pairs first
 * where it needs the server.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends Harness {

    /** Settings opened on its 4th card (sync and version). */
    private Activity settings() {
        // The "open" extra is a zero-based card index, so 3 opens the 4th card.
        return Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class).putExtra("open", 3)).setup().get();
    }

    /**
     * Returns null while no update bar is shown, which newerVersionShownInSettingsAndMainBar
     * relies on.
     */
    private static TextView bar(Activity main) {
        return (TextView) find(main.getWindow().getDecorView(), S.t(R.string.s_nouvelle_version_disponible));
    }

    /**
     * With 1.17.0 as the latest version the main screen shows no bar and Settings says up to date.
     * After raising it to 1.18.0 and a manual check, both screens show 1.18.0.
     */
    @Test public void newerVersionShownInSettingsAndMainBar() throws Exception {
        server.setLatestVersion("1.17.0");
        pair("Anne Martin");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(bar(main.get()));
        // The main screen starts its own check. Waiting for the "checked" key keeps that check
        // from overlapping the Settings one.
        until(() -> Updates.sp(app).contains("checked"));   // the main screen's own check is over
        Activity s = settings();
        TextView state = (TextView) find(s.getWindow().getDecorView(), S.t(R.string.s_version_installee));
        assertTrue(state.getText().toString().endsWith(S.t(R.string.s_a_jour)));

        // Only a manual check from Settings picks up the new latest version. The test then waits
        // for the state line to name 1.18.0.
        server.setLatestVersion("1.18.0");
        find(s.getWindow().getDecorView(), S.t(R.string.s_rechercher_une_mise_a_jour)).performClick();
        until(() -> state.getText().toString().contains(S.t(R.string.s_version) + "1.18.0"
                + S.t(R.string.s_disponible_touchez_le_bandeau_de)));
        // The bar is built again when the main screen resumes, which is why pause and resume are
        // needed before reading it.
        main.pause().resume();
        assertEquals(S.t(R.string.s_nouvelle_version_disponible) + "1.18.0" + S.t(R.string.s_mettre_a_jour),
                bar(main.get()).getText().toString());
    }

    /**
     * The test sets no version here, so the downloaded file carries 1.18.0 in its name.
     */
    @Test public void barDownloadsAndHandsApkToInstaller() throws Exception {
        pair("Anne Martin");
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        bar(main.get()).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button stays disabled until the download has finished. The APK file then
        // exists in Installer.dir.
        until(() -> d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        File apk = new File(Installer.dir(app), "ixtedor-contacts-1.18.0.apk");
        assertTrue(apk.isFile());

        // No install permission: the system screen is asked for first, then onResume carries on.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The first activity started is the unknown-sources settings page for this package, not
        // the installer.
        Intent ask = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.getAction());
        assertEquals("package:" + app.getPackageName(), ask.getDataString());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        main.pause().resume();
        Intent it = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals("application/vnd.android.package-archive", it.getType());
        // The installer gets a content URI from Installer.AUTHORITY plus the file name, with a
        // read grant flag so it can open the file.
        assertEquals(Uri.parse("content://" + Installer.AUTHORITY + "/" + apk.getName()), it.getData());
        assertTrue((it.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Querying that URI returns one row whose display name and size match the file on disk.
        try (Cursor c = app.getContentResolver().query(it.getData(), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(apk.getName(), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(apk.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }

        // A download that is not an APK is refused and not kept.
        server.serveApkAsText(true);
        // A second download through the bar now gets a non-APK body.
        bar(main.get()).performClick();
        AlertDialog bad = ShadowAlertDialog.getLatestAlertDialog();
        until(() -> find(bad.getWindow().getDecorView(), S.t(R.string.upd_invalid)) != null);
        assertFalse(bad.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // The file name is the same as the earlier good download. The refused download must leave
        // no file under it, and the install button stays disabled.
        assertFalse(apk.exists());
    }

    /**
     * Switching auto-update off suppresses the offer. Switching it on again shows the offer once,
     * even across a second resume. The history lists versions newest first and marks only the
     * installed one.
     */
    @Test public void autoUpdateOfferOnceSwitchAndHistory() throws Exception {
        pair("Anne Martin");
        Activity s = settings();
        Switch sw = (Switch) find(s.getWindow().getDecorView(), S.t(R.string.au_switch));
        assertTrue(sw.isChecked());
        sw.performClick();
        // A freshly built Settings activity reads the switch as off, so the click was stored, not
        // just drawn.
        assertFalse(((Switch) find(settings().getWindow().getDecorView(), S.t(R.string.au_switch))).isChecked());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        sw.performClick();
        main.pause().resume();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(S.t(R.string.au_title), shadowOf(offer).getTitle().toString());
        assertEquals(S.t(R.string.au_msg) + "1.18.0", shadowOf(offer).getMessage().toString());
        main.pause().resume();
        // A second resume must not raise a new dialog: the latest dialog is still the same offer
        // object.
        assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());

        find(s.getWindow().getDecorView(), S.t(R.string.au_history_btn)).performClick();
        AlertDialog h = ShadowAlertDialog.getLatestAlertDialog();
        // The history loads asynchronously. 1.16.2 appearing signals that the list is complete.
        until(() -> find(h.getWindow().getDecorView(), "1.16.2") != null);
        String text = ((TextView) find(h.getWindow().getDecorView(), "1.16.2")).getText().toString();
        // The text starts with 1.18.0, the newest entry. The installed marker follows 1.17.0 and
        // not 1.18.0.
        assertTrue(text, text.startsWith("1.18.0"));
        assertTrue(text, text.contains("1.17.0" + S.t(R.string.au_installed)));
        assertFalse(text, text.contains("1.18.0" + S.t(R.string.au_installed)));
    }

    @Test public void versionRulesAndDailyCheck() throws Exception {
        // Versions compare by number per part. 9 < 10 puts 1.9 below 1.10, and 1.10.0 is above
        // 1.9.9. A missing part counts like 0, so 1.17 equals 1.17.0.
        assertTrue(Updates.compare("1.9", "1.10") < 0);
        assertTrue(Updates.compare("1.10.0", "1.9.9") > 0);
        assertEquals(0, Updates.compare("1.17", "1.17.0"));
        // A stored version that is older than, or equal to, Updates.INSTALLED gives no newer
        // version.
        Updates.store(app, new JSONObject().put("version", "1.9.0"));
        assertNull(Updates.newerVersion(app));
        Updates.store(app, new JSONObject().put("version", Updates.INSTALLED));
        assertNull(Updates.newerVersion(app));

        // The first check of the day runs and stores 1.18.0. A second call the same day returns
        // false and does not fetch 1.19.0.
        assertTrue(Updates.checkIfDue(app));
        assertEquals("1.18.0", Updates.newerVersion(app));
        server.setLatestVersion("1.19.0");
        assertFalse(Updates.checkIfDue(app));
        assertEquals("1.18.0", Updates.newerVersion(app));
    }

    /**
     * Only .apk files lying directly in Installer.dir are served.
     */
    @Test public void apkProviderServesOnlyApksOfItsFolder() throws Exception {
        File dir = Installer.dir(app);
        Files.write(new File(dir, "ok.apk").toPath(), new byte[] {1, 2, 3});
        Files.write(new File(dir, "notes.txt").toPath(), new byte[] {1});
        File out = new File(dir.getParentFile(), "out.apk");
        Files.write(out.toPath(), new byte[] {1});
        // The symlink lies inside the folder but points to out.apk in the parent folder, outside
        // it.
        Files.createSymbolicLink(new File(dir, "link.apk").toPath(), out.toPath());
        String base = "content://" + Installer.AUTHORITY + "/";
        try (Cursor c = app.getContentResolver().query(Uri.parse(base + "ok.apk"), null, null, null, null)) {
            assertNotNull(c);
        }
        // An encoded "../" path, the symlink, a non-APK and a missing name must each give a null
        // query and a FileNotFoundException on open.
        for (String name : new String[] {"..%2Fout.apk", "link.apk", "notes.txt", "missing.apk"}) {
            Uri u = Uri.parse(base + name);
            assertNull(name, app.getContentResolver().query(u, null, null, null, null));
            assertThrows(name, FileNotFoundException.class, () -> app.getContentResolver().openFileDescriptor(u, "r"));
        }
    }
}
