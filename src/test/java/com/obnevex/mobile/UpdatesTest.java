package com.obnevex.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.provider.Settings;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
  static AlertDialog dialog(final MainActivity activity, final String title) throws Exception {
    // Host.await keeps idling the main looper for up to ten seconds; on a timeout, the assertion
    // message names the title that never appeared.
    assertTrue(title, Host.await(() -> activity.updater.dialog != null && title.contentEquals(shadowOf(activity.updater.dialog).getTitle())));
    return activity.updater.dialog;
  }

  /**
   * An always-true condition idles the main looper once, so that work the click posts runs before
   * the test goes on.
   */
  static void press(final AlertDialog dialog, final int button) throws Exception { dialog.getButton(button).performClick(); Host.await(() -> true); }

  @Test public void checkOfferDownloadVerifyAndInstall() throws Exception {
    final ActivityController<MainActivity> controller = Ui.launch("en"); final MainActivity activity = controller.get();
    Ui.tap(activity, "Settings"); Ui.tap(activity, "Check for updates");
    final AlertDialog offer = dialog(activity, "A new update is ready");
    assertTrue(shadowOf(offer).getMessage().toString().startsWith("New version: 1.3.2\n\n• Notices open faster.\n"));
    press(offer, AlertDialog.BUTTON_POSITIVE);
    press(dialog(activity, "Update ready to install"), AlertDialog.BUTTON_POSITIVE);
    // The first press on install leads to the unknown-sources settings screen, because the package
    // manager does not yet let the app request installs.
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    // Pausing and resuming lets the updater notice the new permission and offer the install again.
    controller.pause().resume();
    press(dialog(activity, "Update ready to install"), AlertDialog.BUTTON_POSITIVE);
    final Intent install = shadowOf(activity).getNextStartedActivity();
    // The install intent points at the provider's URI for the APK and carries the APK MIME type
    // and a read grant for the installer.
    assertEquals(Intent.ACTION_VIEW, install.getAction()); assertEquals(UpdateApkProvider.uri(activity), install.getData());
    assertEquals(UpdateApkProvider.MIME, install.getType()); assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    final ContentResolver resolver = activity.getContentResolver();
    try (InputStream in = resolver.openInputStream(install.getData())) { assertArrayEquals(Files.readAllBytes(Paths.get("target/update.apk")), in.readAllBytes()); }
    try (Cursor row = resolver.query(install.getData(), null, null, null, null)) {
      // Column 0 is the fixed display name and column 1 is the file's size in bytes.
      assertTrue(row.moveToFirst()); assertEquals("ObneVex-update.apk", row.getString(0)); assertEquals(Files.size(Paths.get("target/update.apk")), row.getLong(1));
    }
  }

  @Test public void upToDateAndLaterDefersTheVersionForADay() throws Exception {
    final MainActivity activity = Ui.launch("en").get();
    // With installed version code 7 equal to the manifest's 7, no update is offered; at 6, the
    // next check offers one.
    shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).setLongVersionCode(7);
    activity.updater.check(true);
    press(dialog(activity, "Your app is up to date"), AlertDialog.BUTTON_POSITIVE);
    shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).setLongVersionCode(6);
    activity.updater.check(true);
    // The negative button is Later, which closes the dialog and defers this version.
    press(dialog(activity, "A new update is ready"), AlertDialog.BUTTON_NEGATIVE);
    Host.await(() -> activity.updater.dialog == null);
    // A check that is not manual, made after the app comes to the foreground, records the deferred
    // state and shows no dialog.
    activity.updater.foreground(); activity.updater.check(false);
    assertTrue(Host.await(() -> "deferred".equals(activity.prefs.getString("update_state", ""))));
    assertNull(activity.updater.dialog);
  }

  @Test public void validateRefusesAManifestOffInAnyField() throws Exception {
    final MainActivity activity = Ui.launch("en").get();
    final JSONObject good = Ui.server.manifest();
    // The unchanged manifest must pass; otherwise the exception ends the test here.
    activity.updater.validate(good);
    // Each pair changes a single field: wrong schema, package or version code; min_sdk 23 and 99
    // against the accepted 24; a 41-character version name; an upper-case digest; sizes of 1023
    // and one byte over MAX_APK; and URLs that use http, another host, a port, user info, a query,
    // a fragment or another path.
    final Object[][] cases = {{"schema", 2}, {"package_name", "com.other"}, {"version_code", 0}, {"min_sdk", 23}, {"min_sdk", 99},
        {"version_name", "1234567890123456789012345678901234567890x"}, {"sha256", good.getString("sha256").toUpperCase()}, {"size_bytes", 1023},
        {"size_bytes", AppUpdater.MAX_APK + 1}, {"apk_url", "http://updates.example/downloads/android/ObneVex-1.apk"},
        {"apk_url", "https://other.example/downloads/android/ObneVex-1.apk"}, {"apk_url", "https://updates.example:8443/downloads/android/ObneVex-1.apk"},
        {"apk_url", "https://u@updates.example/downloads/android/ObneVex-1.apk"}, {"apk_url", "https://updates.example/downloads/android/ObneVex-1.apk?x=1"},
        {"apk_url", "https://updates.example/downloads/android/ObneVex-1.apk#x"}, {"apk_url", "https://updates.example/downloads/other.apk"}};
    for (final Object[] change : cases) {
      // Copying through toString makes each case start from the untouched manifest rather than
      // pile up changes.
      try { activity.updater.validate(new JSONObject(good.toString()).put((String) change[0], change[1])); fail(change[0] + "=" + change[1]); }
      catch (IOException expected) { }
    }
  }

  @Test public void aDigestMismatchFailsTheDownload() throws Exception {
    final MainActivity activity = Ui.launch("en").get();
    // A digest that differs from the served APK's makes the downloaded file fail verification.
    activity.updater.download(Ui.server.manifest().put("sha256", "0000000000000000000000000000000000000000000000000000000000000000"));
    assertTrue(Host.await(() -> !activity.updater.busy));
    // After a failed download, the updater is not ready to install and leaves no APK for the
    // provider.
    assertFalse(activity.updater.ready); assertFalse(UpdateApkProvider.file(activity).exists());
    assertEquals("The update could not be downloaded or verified. Try again later.", ShadowToast.getTextOfLatestToast());
  }

  @Test public void theProviderServesOnlyItsOneFileReadOnly() throws Exception {
    final UpdateApkProvider provider = Robolectric.setupContentProvider(UpdateApkProvider.class, "com.obnevex.mobile.updates");
    // The second URI uses .. to try to step out of the provider's apk path.
    final Uri uri = UpdateApkProvider.uri(provider.getContext()), other = Uri.parse("content://com.obnevex.mobile.updates/apk/../vault.xml");
    // The APK's directory may not exist yet in a fresh test, so it is created before the file is
    // written.
    UpdateApkProvider.file(provider.getContext()).getParentFile().mkdirs();
    Files.write(UpdateApkProvider.file(provider.getContext()).toPath(), new byte[2048]);
    provider.openFile(uri, "r").close();
    // A read of any other path, and a write or read-write open of its own file, must all be
    // refused.
    for (final Object[] refused : new Object[][] {{other, "r"}, {uri, "w"}, {uri, "rw"}}) {
      try { provider.openFile((Uri) refused[0], (String) refused[1]); fail(refused[0] + " " + refused[1]); } catch (FileNotFoundException expected) { }
    }
    // For an unknown URI, query gives null and getType throws, while delete is never supported.
    assertNull(provider.query(other, null, null, null, null));
    try { provider.getType(other); fail(); } catch (IllegalArgumentException expected) { }
    try { provider.delete(uri, null, null); fail(); } catch (UnsupportedOperationException expected) { }
  }
}
