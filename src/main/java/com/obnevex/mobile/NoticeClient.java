/*
 * Keeps a device's notice settings and inbox in one JSON state, encrypted with an AES-GCM key from
 * the Android keystore and stored in shared preferences, and keeps the server in step with it.
 * Preference changes, FCM tokens, pushed messages and polled inbox items all go through state()
 * and save() under the shared LOCK, and sync() or poll() then send or fetch data over HTTPS
 * through call(). Network work runs on the single IO thread, so queued syncs and polls run one at
 * a time in order. Badge updates and fetch callbacks are posted back to the main thread. accept()
 * merges each incoming item into the inbox and decides whether display() shows it.
 */
package com.obnevex.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NoticeClient {
    /**
     * Single worker thread shared by the client, the job and the messaging service, so syncs and
     * polls queued on it run one at a time in the order they were queued.
     */
    static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Guards every read-modify-write of the stored state; Java monitors are reentrant, so methods
     * holding it can still call state() and save(), which take it again.
     */
    static final Object LOCK = new Object();
    /**
     * Activity refreshed by changed(); held weakly so a closed activity can still be collected.
     */
    static WeakReference<MainActivity> visible = new WeakReference<>(null);

    /**
     * Thrown by call() for any non-200 reply; code is the server's error field, or mobile_http_
     * plus the status.
     */
    static final class ApiException extends IOException {
        final int status;
        final String code;

        ApiException(int status, String code) { super(code); this.status = status; this.code = code; }
    }

    final Context context;
    final SharedPreferences prefs;
    final Handler main = new Handler(Looper.getMainLooper());
    boolean resumed;

    NoticeClient(Context value) {
        // The application context is kept so instances built from a service or job do not hold on
        // to that component.
        context = value.getApplicationContext();
        prefs = context.getSharedPreferences("fcf-notices-v1", Context.MODE_PRIVATE);
        // Channels must exist before display() posts to them; creating an existing channel again
        // does not reset the user's changes to it.
        channels();
    }

    /**
     * Builds an object from alternating key and value arguments, e.g. json("a", 1, "b", true)
     * gives {"a":1,"b":true}. An odd count fails with an index error, a non-String key fails with
     * a cast error, and a JSONException becomes IllegalArgumentException.
     */
    static JSONObject json(Object... values) {
        JSONObject object = new JSONObject();
        try {
            for (int index = 0; index < values.length; index += 2) object.put((String) values[index], values[index + 1]);
            return object;
        } catch (JSONException exception) {
            throw new IllegalArgumentException(exception);
        }
    }

    /**
     * Returns the keystore AES key under the alias, creating a GCM key with no padding on first
     * use; the vault can only be decrypted with this key.
     */
    SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias("fcf-notices-v1")) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder("fcf-notices-v1", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey("fcf-notices-v1", null);
    }

    /**
     * Decrypts the vault: Base64 text whose first 12 bytes are the GCM IV and whose rest is the
     * ciphertext with its 128-bit tag.
     */
    JSONObject state() {
        synchronized (LOCK) {
            try {
                String text = prefs.getString("vault", "");
                if (!text.isEmpty()) {
                    byte[] raw = Base64.decode(text, Base64.NO_WRAP);
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Arrays.copyOfRange(raw, 0, 12)));
                    return new JSONObject(new String(cipher.doFinal(Arrays.copyOfRange(raw, 12, raw.length)), StandardCharsets.UTF_8));
                }
            } catch (Exception ignored) {}
            // Reached when the vault is empty or any decrypt or parse step failed. A fresh UUID
            // device id and a random 32-byte secret, hex-encoded, replace any old identity, with
            // all notices off and an empty inbox, and are saved at once.
            byte[] secret = new byte[32];
            new SecureRandom().nextBytes(secret);
            JSONObject created = json("device_id", UUID.randomUUID().toString(), "secret", AppUpdater.hex(secret),
                    "enabled", false, "new", false, "admin", false, "inbox", new JSONArray(), "pending_read", new JSONArray());
            save(created);
            return created;
        }
    }

    /**
     * Encrypts the whole state with a fresh IV chosen by the cipher, then commits synchronously so
     * the data is stored before returning. Any failure, including a false commit, surfaces as
     * IllegalStateException, which state() does not catch.
     */
    void save(JSONObject value) {
        synchronized (LOCK) {
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, key());
                byte[] cipherText = cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8));
                byte[] iv = cipher.getIV();
                // Stored as the IV followed by the ciphertext
                byte[] data = new byte[iv.length + cipherText.length];
                System.arraycopy(iv, 0, data, 0, iv.length);
                System.arraycopy(cipherText, 0, data, iv.length, cipherText.length);
                if (!prefs.edit().putString("vault", Base64.encodeToString(data, Base64.NO_WRAP)).commit()) throw new IOException("Cannot save preferences");
            } catch (Exception exception) {
                throw new IllegalStateException("Bildirim tercihleri kaydedilemedi", exception);
            }
        }
    }

    String language() { return I18n.language(context); }
    boolean english() { return language().equals("en"); }

    /**
     * Creates one channel per notice kind; the ids are "fcf-" plus the kind, which
     * channelAllowed() and display() rebuild from an item's kind.
     */
    void channels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.createNotificationChannel(new NotificationChannel("fcf-new", I18n.text(context, "New opportunities", "Yeni fırsatlar"), NotificationManager.IMPORTANCE_DEFAULT));
                manager.createNotificationChannel(new NotificationChannel("fcf-admin", I18n.text(context, "Administrator messages", "Yönetici mesajları"), NotificationManager.IMPORTANCE_DEFAULT));
    }

    /**
     * True when the app's notifications are on and, from Android 13, the POST_NOTIFICATIONS
     * runtime permission is granted.
     */
    boolean systemAllowed() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return manager.areNotificationsEnabled() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * A channel the user set to no importance blocks its kind; a missing channel, or Android
     * before 8.0, counts as allowed.
     */
    boolean channelAllowed(String kind) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        NotificationChannel channel = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("fcf-" + kind);
        return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * A kind passes only if the master switch, the state flag named after the kind ("new" or
     * "admin"), the system setting and the channel all agree; any other kind gives false because
     * its flag is absent.
     */
    boolean allowed(String kind) {
        JSONObject state = state();
        return state.optBoolean("enabled") && state.optBoolean(kind) && systemAllowed() && channelAllowed(kind);
    }

    /**
     * Saves the three switches, then removes shown notifications of kinds now off, pushes the
     * change to the server and starts or stops the periodic job. The lock is released before those
     * steps, which read state again themselves.
     */
    void preferences(boolean enabled, boolean supply, boolean admin) {
        synchronized (LOCK) {
            JSONObject state = state();
            try { state.put("enabled", enabled); state.put("new", supply); state.put("admin", admin); save(state); } catch (JSONException ignored) {}
        }
        cancelDisabled();
        sync();
        schedule();
    }

    void cancelDisabled() {
        JSONArray inbox = state().optJSONArray("inbox");
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int index = 0; inbox != null && index < inbox.length(); index += 1) {
            JSONObject item = inbox.optJSONObject(index);
            // Inbox ids are longs, but notifications are posted under their int value, so optInt
            // matches the id display() used.
            if (!allowed(item.optString("kind"))) manager.cancel(item.optInt("id"));
        }
    }

    /**
     * POSTs body plus this device's id to the named endpoint, with the stored secret as a bearer
     * token, and returns the parsed JSON reply. The caller's body object is modified in place.
     */
    JSONObject call(String action, JSONObject body) throws Exception {
        JSONObject state = state();
        body.put("device_id", state.getString("device_id"));
        HttpURLConnection connection = (HttpURLConnection) new URL("https://notices.example/api/mobile/" + action).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(10000);
            // Redirects are not followed, so a 3xx reply arrives as a non-200 status and becomes
            // an ApiException.
            connection.setInstanceFollowRedirects(false);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Authorization", "Bearer " + state.getString("secret"));
            connection.setRequestProperty("User-Agent", "ObneVexAndroid/" + BuildConfig.VERSION_NAME);
            try (OutputStream stream = connection.getOutputStream()) { stream.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                String code = "mobile_http_" + status;
                try {
                    // The error body, read with a 65536-byte limit, may name the failure in its
                    // error field; if that is absent or unparsable, the status-based code stays.
                    InputStream stream = connection.getErrorStream();
                    if (stream != null) try (InputStream input = stream) { code = new JSONObject(new String(Repository.read(input, 65536), StandardCharsets.UTF_8)).optString("error", code); }
                } catch (Exception ignored) {}
                throw new ApiException(status, code);
            }
            // Success replies are read with a 512 KiB limit; a reply that is not a JSON object
            // throws JSONException.
            try (InputStream stream = connection.getInputStream()) { return new JSONObject(new String(Repository.read(stream, 512 * 1024), StandardCharsets.UTF_8)); }
        } finally { connection.disconnect(); }
    }

    /**
     * Registers the device with its token, language and effective topic flags, each user switch
     * ANDed with the system or channel state, then acknowledges queued reads. Any call failure
     * propagates, so sync_ok becomes true only after every call succeeds.
     */
    void syncNow() throws Exception {
        JSONObject state = state();
        call("device", json("fcm_token", state.optString("fcm_token"), "enabled", state.optBoolean("enabled") && systemAllowed(),
                "topic_new", state.optBoolean("new") && channelAllowed("new"), "topic_admin", state.optBoolean("admin") && channelAllowed("admin"), "language", language()));
        JSONArray read = state.optJSONArray("pending_read");
        if (read != null && read.length() > 0) {
            call("read", json("ids", read));
            // State is re-read after the network call because read() may have queued more ids
            // meanwhile; only the ids actually sent are removed, e.g. sent [5, 7] with current [5,
            // 7, 9] leaves [9].
            synchronized (LOCK) {
                JSONObject latest = state();
                JSONArray current = latest.optJSONArray("pending_read");
                JSONArray remaining = new JSONArray();
                HashSet<Long> done = new HashSet<>();
                for (int index = 0; index < read.length(); index += 1) done.add(read.optLong(index));
                for (int index = 0; current != null && index < current.length(); index += 1) if (!done.contains(current.optLong(index))) remaining.put(current.optLong(index));
                latest.put("pending_read", remaining);
                save(latest);
            }
        }
        prefs.edit().putBoolean("sync_ok", true).apply();
    }

    void sync() {
        // Failures only clear sync_ok, and the badge refresh runs either way. requestToken() runs
        // on the calling thread without waiting for the sync.
        IO.execute(() -> { try { syncNow(); } catch (Exception ignored) { prefs.edit().putBoolean("sync_ok", false).apply(); } changed(); });
        requestToken();
    }

    void requestToken() {
        JSONObject state = state();
        // No token is requested unless notices are on, the system allows them and at least one
        // topic is chosen.
        if (!state.optBoolean("enabled") || !systemAllowed() || (!state.optBoolean("new") && !state.optBoolean("admin"))) return;
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(this::token).addOnFailureListener(exception -> { prefs.edit().putBoolean("token_ready", false).apply(); changed(); });
    }

    /**
     * Stores an FCM token and re-registers only when it differs from the saved one; a null or
     * empty token is ignored.
     */
    void token(String value) {
        if (value == null || value.isEmpty()) return;
        boolean unchanged;
        synchronized (LOCK) {
            JSONObject state = state();
            unchanged = value.equals(state.optString("fcm_token"));
            try { state.put("fcm_token", value); save(state); } catch (JSONException ignored) {}
        }
        prefs.edit().putBoolean("token_ready", true).apply();
        if (!unchanged) IO.execute(() -> { try { syncNow(); } catch (Exception ignored) { prefs.edit().putBoolean("sync_ok", false).apply(); } changed(); });
    }

    /**
     * Fetches the server inbox and merges each item. Items are accepted last to first because
     * accept() puts each at the front, so for items [A, B, C] the inbox ends as [A, B, C, older
     * entries]. With notify false nothing is shown.
     */
    void poll(boolean notify) throws Exception {
        JSONArray items = call("inbox", new JSONObject()).optJSONArray("items");
        if (items == null) return;
        for (int index = items.length() - 1; index >= 0; index -= 1) accept(items.optJSONObject(index), notify);
        changed();
    }

    /**
     * Syncs and polls without notifying, then posts done to the main thread even if either step
     * failed.
     */
    void fetch(Runnable done) {
        IO.execute(() -> {
            try { syncNow(); poll(false); } catch (Exception exception) { prefs.edit().putBoolean("sync_ok", false).apply(); }
            main.post(done);
        });
    }

    /**
     * Merges one notice into the inbox. An item needs a positive id, kind new or admin, and a path
     * safePath() accepts; any other item is dropped silently.
     */
    void accept(JSONObject source, boolean notify) {
        if (source == null || source.optLong("id") < 1 || !Arrays.asList("new", "admin").contains(source.optString("kind")) || !safePath(source.optString("path"))) return;
        JSONObject item;
        // A copy, so later puts do not change the caller's object.
        try { item = new JSONObject(source.toString()); } catch (JSONException exception) { return; }
        boolean display = false;
        synchronized (LOCK) {
            JSONObject state = state();
            JSONArray old = state.optJSONArray("inbox");
            JSONArray next = new JSONArray();
            JSONObject previous = null;
            for (int index = 0; old != null && index < old.length(); index += 1) if (old.optJSONObject(index).optLong("id") == item.optLong("id")) previous = old.optJSONObject(index);
            try {
                // A repeat of a known id keeps its notified flag and read time, so a message seen
                // again is neither shown twice nor marked unread.
                if (previous != null) {
                    if (previous.optBoolean("notified")) item.put("notified", true);
                    if (!previous.isNull("read_at") && previous.has("read_at")) item.put("read_at", previous.opt("read_at"));
                }
                // Shows a notification at most once per id, only for unread items, and only when
                // the kind is allowed at this moment.
                if (notify && !item.optBoolean("notified") && item.isNull("read_at") && allowed(item.optString("kind"))) { display = true; item.put("notified", true); }
                next.put(item);
                // Keeps at most 100 entries: the new item first, then the older ones without its
                // id in their order; with 100 other entries stored, the last one is dropped.
                for (int index = 0; old != null && index < old.length() && next.length() < 100; index += 1) if (old.optJSONObject(index).optLong("id") != item.optLong("id")) next.put(old.optJSONObject(index));
                state.put("inbox", next);
                save(state);
            } catch (JSONException ignored) {}
        }
        // Posted outside the lock so building the notification does not hold up other state
        // access.
        if (display) display(item);
        changed();
    }

    /**
     * Turns a push payload into an inbox item. Title and body go under the sender's language key,
     * or under _en when that language is not valid, so localized() can find them. A bad or missing
     * message_id ends the call with no change.
     */
    void receive(Map<String, String> data) {
        if (!allowed(data.get("kind"))) return;
        try {
            String language = data.get("language");
            accept(json("id", Long.parseLong(data.get("message_id")), "kind", data.get("kind"), "path", data.get("path"),
                    "created_at", data.get("created_at"), "read_at", JSONObject.NULL,
                    "title_" + (I18n.valid(language) ? language : "en"), data.get("title"),
                    "body_" + (I18n.valid(language) ? language : "en"), data.get("body")), true);
        } catch (Exception ignored) {}
    }

    /**
     * Falls back from the current language to English. An empty title becomes "ObneVex"; an
     * empty body stays empty.
     */
    String localized(JSONObject item, String prefix) {
        String value = item.optString(prefix + "_" + language());
        if (!value.isEmpty()) return value;
        value = item.optString(prefix + "_en");
        return value.isEmpty() && prefix.equals("title") ? "ObneVex" : value;
    }

    /**
     * Builds a notification that opens the main activity at the item's path, with the notice id as
     * an extra. The id is both the PendingIntent request code and the notification id, so each
     * notice gets its own intent and a repeat replaces its earlier notification.
     */
    void display(JSONObject item) {
        if (!allowed(item.optString("kind"))) return;
        Intent intent = new Intent(context, MainActivity.class)
                .setData(Uri.parse("https://notices.example" + item.optString("path")))
                .putExtra("fcf_notice_id", item.optLong("id")).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent open = PendingIntent.getActivity(context, item.optInt("id"), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(context, "fcf-" + item.optString("kind")) : new Notification.Builder(context);
        String title = localized(item, "title");
        String body = localized(item, "body");
        builder.setSmallIcon(R.drawable.ic_notification).setColor(0xffb87913).setContentTitle(title).setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body)).setContentIntent(open).setAutoCancel(true).setOnlyAlertOnce(true);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(item.optInt("id"), builder.build());
    }

    /**
     * Counts entries whose read_at is null or missing.
     */
    int unread() {
        JSONArray inbox = state().optJSONArray("inbox");
        int count = 0;
        for (int index = 0; inbox != null && index < inbox.length(); index += 1) if (inbox.optJSONObject(index).isNull("read_at")) count += 1;
        return count;
    }

    /**
     * Marks a notice read locally with the marker "local" and queues its id for the server,
     * skipping duplicates and stopping at 100 queued. It then cancels the notification and starts
     * a sync so syncNow() sends the queue.
     */
    void read(long id) {
        synchronized (LOCK) {
            JSONObject state = state();
            JSONArray inbox = state.optJSONArray("inbox");
            JSONArray pending = state.optJSONArray("pending_read");
            if (pending == null) pending = new JSONArray();
            boolean exists = false;
            for (int index = 0; index < pending.length(); index += 1) if (pending.optLong(index) == id) exists = true;
            try {
                for (int index = 0; inbox != null && index < inbox.length(); index += 1) if (inbox.optJSONObject(index).optLong("id") == id) inbox.optJSONObject(index).put("read_at", "local");
                if (!exists && pending.length() < 100) pending.put(id);
                state.put("pending_read", pending);
                save(state);
            } catch (JSONException ignored) {}
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel((int) id);
        sync();
        changed();
    }

    /**
     * Accepts a language prefix of tr, en, es, fr or de, optionally followed by calendar, sources
     * or campaign/ with an id of 1 to 9 digits not starting with 0, and an optional trailing
     * slash: "/en/campaign/42/" passes, "/en/campaign/0" fails.
     */
    static boolean safePath(String value) {
        return value != null && value.matches("/(tr|en|es|fr|de)(/(calendar|sources|campaign/[1-9][0-9]{0,8}))?/?");
    }

    /**
     * Refreshes the badge on the main thread only if a live activity is registered.
     */
    void changed() {
        main.post(() -> { MainActivity active = visible.get(); if (active != null && !active.isFinishing()) active.updateNoticeBadge(); });
    }

    /**
     * Keeps one periodic NoticeJob under job id 6101 while notices can arrive, and cancels it
     * otherwise; scheduling again with the same id replaces the existing job. 15 minutes is the
     * shortest period JobScheduler allows.
     */
    void schedule() {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JSONObject state = state();
        if (!state.optBoolean("enabled") || (!state.optBoolean("new") && !state.optBoolean("admin")) || !systemAllowed()) {
            scheduler.cancel(6101);
            return;
        }
        scheduler.schedule(new JobInfo.Builder(6101, new ComponentName(context, NoticeJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(15 * 60 * 1000).setPersisted(true).build());
    }

    void resume() {
        resumed = true;
        sync();
        schedule();
        // IO runs tasks in order, so the syncNow() queued by sync() finishes before this poll,
        // which then fetches the inbox with notifications on.
        IO.execute(() -> { try { poll(true); } catch (Exception ignored) {} });
    }

    void pause() { resumed = false; }
}
