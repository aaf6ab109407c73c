/*
 * Checks a remote JSON manifest for a newer build of the installed package, offers it in a dialog,
 * downloads and verifies the APK on one background thread, then opens the system installer. Flags
 * such as busy, ready, pending and dialog are changed only on the main thread; worker results come
 * back through the main Handler, and each posted block returns at once after close() has set
 * closed. The host Activity is expected to call resume(), pause() and close() from its lifecycle,
 * and resume() re-arms the automatic check runnable that pause() removes. Automatic checks repeat
 * hourly after a success and back off after failures, while check(true) skips the timing gates and
 * the "Later" deferral. At most one dialog is tracked at a time, and its dismissal re-arms a short
 * check when a foreground check is still due.
 */
package com.obnevex.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Downloads the versioned update manifest and APK, verifies identity, then hands it to Android's installer prompt. */
class AppUpdater {
    /**
     * Fetched with a 65536-byte limit; the APK link inside it must pass validate() before any
     * download.
     */
    static final String MANIFEST = "https://updates.example/downloads/android/update.json";
    /**
     * DAY is how long a "Later" answer suppresses automatic offers; MAX_APK is 40 MiB (41,943,040
     * bytes) and caps both the declared size and the bytes actually read.
     */
    static final long DAY = 24L * 60L * 60L * 1000L, MAX_APK = 40L * 1024L * 1024L;
    /**
     * A single-thread executor runs the manifest fetch and the APK download one at a time, in
     * submission order.
     */
    final Activity activity; final SharedPreferences prefs; final Handler main = new Handler(Looper.getMainLooper()); final ExecutorService work = Executors.newSingleThreadExecutor();
    /**
     * Only cancelled and closed are read by the worker thread, hence volatile. foregroundDue
     * starts true so the first automatic check ignores the hourly wait, and checkedElapsed of -1
     * means no successful check yet.
     */
    AlertDialog dialog; ProgressDialog progress; JSONObject pending; int consecutiveFailures; volatile boolean cancelled, closed; boolean busy, ready, pendingManual, resumed, waitingSettings, foregroundDue = true; long checkedElapsed = -1L;
    /**
     * Kept as one instance so removeCallbacks can find and drop it.
     */
    final Runnable automatic = () -> check(false);

    AppUpdater(Activity activity, SharedPreferences prefs) { this.activity = activity; this.prefs = prefs; }
    /**
     * On API 28+ the long version code is cast to int; older releases use the deprecated int
     * field.
     */
    int installedCode() throws PackageManager.NameNotFoundException { PackageInfo i = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0); return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (int) i.getLongVersionCode() : i.versionCode; }
    /**
     * Removing first keeps at most one queued automatic check; a negative delay is clamped to 0,
     * and nothing is posted while paused or closed.
     */
    void scheduleAutomatic(long delay) { main.removeCallbacks(automatic); if (!closed && resumed) main.postDelayed(automatic, Math.max(0L, delay)); }
    /**
     * Resets the failure count so retryDelayMillis starts again from the 15-second step.
     */
    void foreground() { if (closed) return; foregroundDue = true; consecutiveFailures = 0; }
    /**
     * True only when the stored declined version equals this manifest's version_code and the
     * 24-hour deadline has not passed; a newer version code is offered again. The default stored
     * version 0 never matches, because validate() requires a version_code of at least 1.
     */
    boolean deferred(JSONObject manifest) { return prefs.getInt("update_later_version", 0) == manifest.optInt("version_code") && prefs.getLong("update_later_until", 0L) > System.currentTimeMillis(); }
    /**
     * The identity check keeps a late dismissal of an older dialog from clearing a newer one.
     */
    void dismissed(DialogInterface dead) { if (dialog == dead) dialog = null; if (foregroundDue) scheduleAutomatic(startupDelayMillis()); }

    /** Reconciles states that may have changed while this Activity wasn't running. */
    void resume() {
        if (closed) return;
        foreground();
        resumed = true;
        // Set by install() before it opens the settings screen, so returning here either continues
        // to the install prompt or reports that permission is still missing.
        if (waitingSettings) {
            waitingSettings = false;
            if (installAllowed()) { promptInstall(); }
            else { ready = false; toast(t("Kurulum izni verilmedi. Güncelleme kontrolünden tekrar deneyebilirsiniz.", "Installation permission was not granted. Try checking for updates again.")); }
        } else if (!ready) {
            // Shows an offer held back because the Activity was paused, busy, or another dialog
            // was open when the check finished.
            if (pending != null) offer(pending);
        } else promptInstall();
        // Runs after the dialog logic, so check() sees the current dialog state when it fires two
        // seconds later.
        scheduleAutomatic(startupDelayMillis());
    }

    /** Stops automatic checks while the Activity is paused. */
    void pause() { resumed = false; main.removeCallbacks(automatic); }

    /**
     * Manual checks skip the resumed, dialog and hourly gates below, but still respect closed and
     * busy.
     */
    void check(boolean manual) {
        if (closed) return;
        if (busy) { if (manual) toast(t("Güncelleme kontrolü zaten sürüyor.", "An update check is already running.")); return; }
        if (!manual && !resumed) return;
        // An automatic check never interrupts a pending install, a settings round trip or an open
        // dialog; it just tries again in an hour.
        if (!manual && (ready || waitingSettings || dialog != null)) { scheduleAutomatic(periodicDelayMillis()); return; }
        // Uses elapsedRealtime, which is unaffected by wall-clock changes; with no earlier check,
        // waited is Long.MAX_VALUE and passes the hourly gate.
        long waited = checkedElapsed < 0L ? Long.MAX_VALUE : SystemClock.elapsedRealtime() - checkedElapsed;
        // For example, a check 20 minutes ago gives waited = 1,200,000 ms, so the next attempt is
        // scheduled in 2,400,000 ms (40 minutes).
        if (!manual && !foregroundDue && waited >= 0L && waited < periodicDelayMillis()) { scheduleAutomatic(periodicDelayMillis() - waited); return; }
        // busy is set before work is submitted, so a second check() or download() returns early
        // until the result is posted back.
        busy = true; main.removeCallbacks(automatic); prefs.edit().putLong("update_attempted", System.currentTimeMillis()).putString("update_state", "checking").apply();
        if (manual) toast(t("Güncellemeler kontrol ediliyor…", "Checking for updates…"));
        // On failure, foregroundDue is set again and the retry delay grows with
        // consecutiveFailures: 15 s, then 60 s, then 5 minutes.
        work.execute(() -> {
            try {
                // Any failure here, such as a non-200 response, malformed JSON, a missing key or a
                // failed validation, takes the catch path.
                byte[] body = request(MANIFEST, 65536); JSONObject m = new JSONObject(new String(body, "UTF-8")); validate(m); int current = installedCode();
                main.post(() -> {
                    if (closed) return;
                    busy = false; foregroundDue = false; consecutiveFailures = 0; checkedElapsed = SystemClock.elapsedRealtime();
                    // The stored state is "current" when the manifest's version_code is at or
                    // below the installed code; a deferred result later overwrites "available"
                    // with "deferred".
                    prefs.edit().putLong("update_checked", System.currentTimeMillis()).putString("update_state", m.optInt("version_code") <= current ? "current" : "available").apply();
                    scheduleAutomatic(periodicDelayMillis());
                    if (m.optInt("version_code") <= current) { pending = null; if (manual) status(t("Uygulamanız güncel", "Your app is up to date"), t("Kullanılabilir yeni bir sürüm bulunmuyor.", "No new version is available.")); }
                    else if (!manual && deferred(m)) { pending = null; prefs.edit().putString("update_state", "deferred").apply(); }
                    else { pending = m; pendingManual = manual; if (resumed) offer(m); }
                });
            } catch (Exception e) { main.post(() -> { if (closed) return; busy = false; foregroundDue = true; consecutiveFailures++; prefs.edit().putString("update_state", "retry").apply(); if (manual) toast(t("Güncelleme bilgisi alınamadı. Bağlantınızı kontrol edip tekrar deneyin.", "Could not get update information. Check your connection and try again.")); scheduleAutomatic(retryDelayMillis(consecutiveFailures)); }); }
        });
    }

    /**
     * Missing keys make getString/getInt throw, so they are rejected like failed checks. The size
     * must lie within 1024..MAX_APK and sha256 must be 64 lowercase hex chars. The APK link must
     * use https on the fixed update host with no port, user info, query or fragment, and a file
     * path matching the pattern.
     */
    void validate(JSONObject m) throws Exception {
        URI u = new URI(m.getString("apk_url"));
        if (m.getInt("schema") != 1 || !activity.getPackageName().equals(m.getString("package_name")) || m.getInt("version_code") < 1 || m.getInt("min_sdk") < 24 || m.getInt("min_sdk") > Build.VERSION.SDK_INT || m.getString("version_name").length() > 40 || !m.getString("sha256").matches("[a-f0-9]{64}") || m.getLong("size_bytes") < 1024L || m.getLong("size_bytes") > MAX_APK || !"https".equals(u.getScheme()) || !"updates.example".equals(u.getHost()) || u.getPort() != -1 || u.getUserInfo() != null || u.getQuery() != null || u.getFragment() != null || !u.getPath().matches("/downloads/android/ObneVex-[A-Za-z0-9._-]+\\.apk")) throw new IOException("Invalid update manifest");
    }
    /**
     * Redirects are not followed, so a 3xx response reaches the caller as a non-200 code and is
     * rejected.
     */
    HttpURLConnection connection(String spec) throws IOException { HttpURLConnection c = (HttpURLConnection) new URL(spec).openConnection(); c.setConnectTimeout(10000); c.setReadTimeout(15000); c.setInstanceFollowRedirects(false); c.setUseCaches(false); c.setRequestProperty("User-Agent", "ObneVexAndroid/update"); return c; }
    /**
     * Only status 200 is accepted, and the connection is disconnected in finally even when reading
     * throws.
     */
    byte[] request(String spec, int max) throws Exception { HttpURLConnection c = connection(spec); try { if (c.getResponseCode() != 200) throw new IOException("Update unavailable"); try (InputStream in = c.getInputStream()) { return Repository.read(in, max); } } finally { c.disconnect(); } }

    void offer(JSONObject m) {
        // Runs before the closed and busy gates, so a deferred automatic result is dropped instead
        // of kept pending; pendingManual lets a manual check through.
        if (!pendingManual && deferred(m)) { pending = null; return; }
        // In these cases pending is left set so resume() can show the offer later.
        if (closed || !resumed || dialog != null || busy) return;
        pending = null;
        StringBuilder notes = new StringBuilder(t("Yeni sürüm: ", "New version: ") + m.optString("version_name") + "\n\n");
        // With notes_by_language present, the list for the current language is used, and a missing
        // language key shows no notes; otherwise the plain notes array is used.
        JSONArray selectedNotes = m.optJSONObject("notes_by_language") == null ? m.optJSONArray("notes") : m.optJSONObject("notes_by_language").optJSONArray(I18n.language(activity));
        // At most 8 notes are shown, each cut to its first 240 characters.
        if (selectedNotes != null) for (int i = 0; i < Math.min(selectedNotes.length(), 8); i++) notes.append("• ").append(selectedNotes.optString(i).substring(0, Math.min(240, selectedNotes.optString(i).length()))).append('\n');
        notes.append(t("\nGüncelleme kendi sunucumuzdan indirilir. Kaydettiğiniz fırsatlar ve tercihleriniz korunur.", "\nThe update is downloaded from our server. Your saved opportunities and preferences are preserved."));
        // Update clears dialog before dismissing, so the dismiss listener does not touch it and
        // download() starts with no dialog tracked.
        dialog = new AlertDialog.Builder(activity).setTitle(t("Yeni güncelleme hazır", "A new update is ready")).setMessage(notes.toString()).setPositiveButton(t("Güncelle", "Update"), (d, w) -> { if (dialog == d) dialog = null; d.dismiss(); download(m); }).setNegativeButton(t("Daha sonra", "Later"), (d, w) -> later(m)).create();
        // Back or outside-tap cancellation counts as Later; the dismiss listener still runs
        // afterwards.
        dialog.setOnCancelListener(d -> later(m)); dialog.setOnDismissListener(this::dismissed); dialog.show();
    }
    /**
     * pending is cleared only when it is not newer than the declined version, so a newer offer
     * already waiting survives.
     */
    void later(JSONObject m) { if (pending != null && pending.optInt("version_code") <= m.optInt("version_code")) pending = null; prefs.edit().putInt("update_later_version", m.optInt("version_code")).putLong("update_later_until", System.currentTimeMillis() + DAY).apply(); }
    void status(String title, String message) { if (closed || !resumed || dialog != null) return; dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton(t("Tamam", "OK"), null).create(); dialog.setOnDismissListener(this::dismissed); dialog.show(); }

    void download(final JSONObject m) {
        if (busy || closed) return; busy = true; cancelled = false; ready = false;
        // The dialog cannot be cancelled by back press; the Cancel button only sets cancelled,
        // which the worker sees on its next chunk.
        progress = new ProgressDialog(activity); progress.setTitle(t("Güncelleme indiriliyor", "Downloading update")); progress.setMessage(t("İndirme ve imza doğrulaması yapılıyor.", "Downloading and verifying the signature.")); progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); progress.setMax(100); progress.setCancelable(false); progress.setButton(DialogInterface.BUTTON_NEGATIVE, t("İptal", "Cancel"), (d, w) -> cancelled = true); progress.show();
        work.execute(() -> {
            // Bytes go to a separate part file that replaces the final file only after every check
            // passes.
            File out = UpdateApkProvider.file(activity), part = new File(out.getParentFile(), "update-download.apk"); boolean ok = false;
            try {
                // Revalidates the manifest on the worker thread before any network access.
                validate(m); if (!out.getParentFile().isDirectory() && !out.getParentFile().mkdirs()) throw new IOException("Storage unavailable");
                HttpURLConnection c = connection(m.getString("apk_url")); long total = m.getLong("size_bytes"); MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try {
                    // The media type before any ";" parameter must be the APK type; a null content
                    // type throws here and ends in the same failure path.
                    if (c.getResponseCode() != 200 || !"application/vnd.android.package-archive".equals(c.getContentType().split(";")[0])) throw new IOException("Invalid APK response");
                    // An unknown length (-1) is allowed; a declared length different from
                    // size_bytes is not.
                    long declared = c.getContentLengthLong(); if (declared > 0 && declared != total) throw new IOException("Size mismatch");
                    long read = 0; try (InputStream in = c.getInputStream(); FileOutputStream outStream = new FileOutputStream(part)) {
                        byte[] buffer = new byte[16384]; int n, last = -1;
                        // Progress comes from the expected size; for example, 8 MiB read of 40 MiB
                        // gives 20. A post is made only when the percentage changes.
                        while ((n = in.read(buffer)) != -1) { if (closed || cancelled || Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Cancelled"); read += n; if (read > total || read > MAX_APK) throw new IOException("Oversized APK"); digest.update(buffer, 0, n); outStream.write(buffer, 0, n); int percent = (int) (read * 100L / total); if (percent != last) { last = percent; main.post(() -> { if (!closed && progress != null) progress.setProgress(percent); }); } }
                    } if (read != total || !hex(digest.digest()).equals(m.getString("sha256"))) throw new IOException("APK integrity mismatch"); verifyArchive(part, m);
                    // Checked once more after archive verification so a late cancel or close()
                    // still discards the file.
                    if (closed || cancelled) throw new InterruptedIOException("Cancelled"); if (!part.renameTo(out)) throw new IOException("Cannot save update"); ok = true;
                } finally { c.disconnect(); }
            } catch (Exception e) { part.delete(); }
            // Every failure has already deleted the part file, and ok stays false; the copy is
            // needed because the posted lambda needs an effectively final value.
            boolean success = ok;
            // After success, ready stays set even while paused, and resume() calls
            // promptInstall().
            main.post(() -> { if (closed) return; finishProgress(); busy = false; if (success) { ready = true; if (resumed) promptInstall(); } else toast(cancelled ? t("Güncelleme indirmesi iptal edildi.", "Update download cancelled.") : t("Güncelleme doğrulanamadı veya indirilemedi. Daha sonra tekrar deneyin.", "The update could not be downloaded or verified. Try again later.")); });
        });
    }
    /**
     * Lowercase two-digit hex per byte, the same form that validate() demands for sha256.
     */
    static String hex(byte[] value) { StringBuilder out = new StringBuilder(); for (byte b : value) out.append(String.format(Locale.ROOT, "%02x", b & 255)); return out.toString(); }

    @SuppressWarnings("deprecation")
    void verifyArchive(File apk, JSONObject m) throws Exception {
        PackageManager packageManager = activity.getPackageManager();
        // API 28+ reads signingInfo; older releases read the deprecated signatures array.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo candidate = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        PackageInfo installed = packageManager.getPackageInfo(activity.getPackageName(), flags);
        if (candidate == null || !activity.getPackageName().equals(candidate.packageName)) throw new IOException("Wrong package");
        long archiveCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? candidate.getLongVersionCode() : candidate.versionCode;
        // The archive's version code must equal the manifest's and exceed the installed one, and
        // its version name and minimum SDK must also agree.
        if (archiveCode != m.getInt("version_code") || archiveCode <= installedCode() || !m.getString("version_name").equals(candidate.versionName) || candidate.applicationInfo == null || candidate.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT) throw new IOException("Invalid version");
        Signature[] signers = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? candidate.signingInfo.getApkContentsSigners() : candidate.signatures;
        Signature[] installedSigners = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? installed.signingInfo.getApkContentsSigners() : installed.signatures;
        Set<String> expected = new HashSet<>(), actual = new HashSet<>();
        // Each signer certificate is reduced to its SHA-256 hex; the archive and installed sets
        // must match exactly and the archive set must not be empty.
        for (Signature signer : signers) expected.add(hex(MessageDigest.getInstance("SHA-256").digest(signer.toByteArray())));
        for (Signature signer : installedSigners) actual.add(hex(MessageDigest.getInstance("SHA-256").digest(signer.toByteArray())));
        if (expected.isEmpty() || !expected.equals(actual)) throw new IOException("Signing certificate mismatch");
    }

    void promptInstall() {
        if (closed || !resumed || dialog != null || !ready) return;
        // Later or cancel clears ready, so resume() will not prompt again until another download
        // succeeds.
        dialog = new AlertDialog.Builder(activity).setTitle(t("Güncelleme kuruluma hazır", "Update ready to install")).setMessage(t("Dosyanın bütünlüğü ve uygulama imzası doğrulandı. Kurulum Android'in onay ekranında tamamlanacak.", "File integrity and the app signature were verified. Complete installation on the Android confirmation screen.")).setPositiveButton(t("Kurulumu başlat", "Install update"), (d, w) -> install()).setNegativeButton(t("Daha sonra", "Later"), (d, w) -> ready = false).create();
        dialog.setOnCancelListener(d -> ready = false); dialog.setOnDismissListener(this::dismissed); dialog.show();
    }

    /**
     * Without install permission, the user is sent to settings and resume() continues from
     * waitingSettings.
     */
    void install() {
        if (!installAllowed()) {
            waitingSettings = true;
            toast(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? t("ObneVex için bu kaynaktan uygulama yüklemeye izin verin. Geri dönünce kuruluma devam edebilirsiniz.", "Allow this source to install ObneVex. Return to continue installation.") : t("Güvenlik ayarlarında Bilinmeyen kaynaklar seçeneğini açıp geri dönün. Kurulumu yine siz onaylayacaksınız.", "Enable Unknown sources in Security settings, then return. You still confirm installation."));
            // On API 26+ this opens the per-app "install unknown apps" screen for this package;
            // older releases open the general security settings.
            try { activity.startActivity(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())) : new Intent(Settings.ACTION_SECURITY_SETTINGS)); }
            catch (ActivityNotFoundException e) { waitingSettings = false; ready = false; toast(t("Kurulum ayarları açılamadı.", "Could not open installation settings.")); }
            return;
        }
        // Read access to the content URI is granted both by flag and by ClipData.
        Uri uri = UpdateApkProvider.uri(activity); Intent i = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); i.setClipData(ClipData.newRawUri(t("ObneVex güncellemesi", "ObneVex update"), uri));
        // ready is cleared before launching, so a failed launch leaves nothing to re-prompt on
        // resume.
        try { ready = false; activity.startActivity(i); } catch (ActivityNotFoundException | SecurityException e) { toast(t("Android kurulum ekranı açılamadı. Güncellemeyi web sitemizden de indirebilirsiniz.", "Could not open the Android installer. You can also download the update from our website.")); }
    }

    @SuppressWarnings("deprecation")
    boolean installAllowed() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? activity.getPackageManager().canRequestPackageInstalls() : Settings.Secure.getInt(activity.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0) > 0;
    }
    /**
     * Parameters arrive Turkish first but are passed to I18n.text with the English text first.
     */
    String t(String tr, String en) { return I18n.text(activity, en, tr); }
    /**
     * Toasts are skipped while paused or closed.
     */
    void toast(String text) { if (!closed && resumed) Toast.makeText(activity, text, Toast.LENGTH_LONG).show(); }
    void finishProgress() { if (progress != null) { progress.dismiss(); progress = null; } }
    /**
     * closed is set first so already queued main-thread posts return early; shutdownNow interrupts
     * the worker, and cancelled stops the download loop at its next chunk.
     */
    void close() { closed = true; cancelled = true; main.removeCallbacksAndMessages(null); work.shutdownNow(); finishProgress(); if (dialog != null) { dialog.dismiss(); dialog = null; } }

    long periodicDelayMillis() { return 60L * 60L * 1000L; }
    /**
     * One failure waits 15 seconds, two wait 60 seconds, three or more wait 5 minutes.
     */
    long retryDelayMillis(int failures) { return failures <= 1 ? 15_000L : failures == 2 ? 60_000L : 300_000L; }
    long startupDelayMillis() { return 2_000L; }
}
