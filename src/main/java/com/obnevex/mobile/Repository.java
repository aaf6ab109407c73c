/*
 * Fetches JSON from one fixed origin on a two-thread pool, stores each raw response body on disk
 * under a SHA-256 name derived from the request path, and hands the result to a Callback on the
 * main thread. When the network fails, the last cached copy is served instead, unless the server
 * reported the resource as gone. If neither works, an error object is returned. Each cache write
 * also trims the directory, oldest files first. After close, get does nothing and any pending
 * callbacks are dropped.
 */
package com.obnevex.mobile;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Repository {
    static final String ORIGIN = "https://origin.example";
    // offline is true when the result did not come fresh from the network (cached copy or error)
    interface Callback { void done(JSONObject out, boolean offline); }
    final ExecutorService work = Executors.newFixedThreadPool(2); final Handler main = new Handler(Looper.getMainLooper()); final File directory; volatile boolean closed;
    Repository(File root) { directory = new File(root, "fcf-api-v1"); directory.mkdirs(); }
    static String encode(String v) { try { return URLEncoder.encode(v, "UTF-8"); } catch (Exception ignored) { return ""; } }
    static byte[] read(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int count;
        // The size check runs before each chunk is appended, so a body over the limit throws as
        // soon as the running total would exceed it, rather than being fully buffered first.
        while ((count = in.read(buffer)) != -1) { if (out.size() + count > limit) throw new IOException("Response too large"); out.write(buffer, 0, count); }
        return out.toByteArray();
    }
    /**
     * The query string is part of the hashed path, so "/api/a?p=1" and "/api/a?p=2" get separate
     * cache files.
     */
    static String key(String path) { try { return AppUpdater.hex(MessageDigest.getInstance("SHA-256").digest(path.getBytes("UTF-8"))); } catch (Exception e) { throw new IllegalStateException(e); } }

    void get(String path, Callback callback) {
        if (closed) return;
        // The path must start with "/api/" and use only these characters, so it cannot add a host
        // or scheme to ORIGIN. The rejection is thrown on the caller's thread, before any work is
        // queued.
        if (!path.matches("/api/[A-Za-z0-9/?=&%._+~-]+")) throw new IllegalArgumentException("Public API path required");
        work.execute(() -> {
            File cache = new File(directory, key(path)); JSONObject result; boolean offline = true; boolean gone = false;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(ORIGIN + path).openConnection(); byte[] data;
                try {
                    // Redirects are not followed, so a 3xx response reaches the non-200 check and
                    // is handled as a failure.
                    connection.setConnectTimeout(6000); connection.setReadTimeout(10000); connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
                    connection.setRequestProperty("Accept", "application/json"); connection.setRequestProperty("User-Agent", "ObneVexAndroid/" + BuildConfig.VERSION_NAME);
                    int status = connection.getResponseCode();
                    // a removed resource also drops its cached copy and is never served from cache
                    if (status == 404 || status == 410) { gone = true; cache.delete(); throw new IOException("Not available"); }
                    if (status != 200) throw new IOException("Unavailable");
                    try (InputStream in = connection.getInputStream()) { data = read(in, 8 * 1024 * 1024); }
                } finally { connection.disconnect(); }
                // The body is parsed before it is cached, so a response that is not JSON throws,
                // is never written, and falls through to the cached copy.
                result = parse(data);
                // A failed cache write does not change the outcome; the result still counts as
                // fresh.
                try { write(cache, data); } catch (IOException ignored) { }
                offline = false;
            } catch (Exception error) {
                try {
                    // A gone resource skips the cache even if the delete above did not remove the
                    // file.
                    if (gone || !cache.isFile()) throw new IOException();
                    try (InputStream in = new FileInputStream(cache)) { result = parse(read(in, 8 * 1024 * 1024)); }
                } catch (Exception ignored) { result = new JSONObject(); try { result.put("error", gone ? "unavailable" : "connection"); } catch (JSONException ignoredJson) {} }
            }
            // The closed flag is checked again on the main thread because close may run between
            // queuing and delivery.
            JSONObject response = result; boolean fallback = offline; main.post(() -> { if (!closed) callback.done(response, fallback); });
        });
    }
    /**
     * A top-level array is wrapped so callers always get an object; for example, "[1,2]" becomes
     * {"items":[1,2]}.
     */
    static JSONObject parse(byte[] data) throws Exception { String value = new String(data, "UTF-8").trim(); if (value.startsWith("[")) { JSONObject wrapper = new JSONObject(); wrapper.put("items", new JSONArray(value)); return wrapper; } return new JSONObject(value); }
    /**
     * Synchronized so the two pool threads do not interleave temp writes with each other's
     * eviction pass.
     */
    synchronized void write(File target, byte[] data) throws IOException {
        File temporary = new File(directory, target.getName() + ".tmp");
        try (OutputStream out = new FileOutputStream(temporary)) { out.write(data); }
        // If the rename fails, the temp file is removed and any earlier cached copy is left as it
        // was.
        if (!temporary.renameTo(target)) { //noinspection ResultOfMethodCallIgnored
            temporary.delete(); }
        File[] files = directory.listFiles(); if (files == null) return; Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long size = 0; for (File file : files) size += file.length(); int index = 0;
        // Files are removed oldest first until the total is at most 32 MiB and no more than 80
        // files remain. For example, 85 files totalling 10 MiB lose their 5 oldest.
        while (index < files.length && (size > 32L * 1024 * 1024 || files.length - index > 80)) { size -= files[index].length(); files[index].delete(); index++; }
    }
    /**
     * shutdownNow interrupts running fetches, and removing the handler's messages drops results
     * that were already posted.
     */
    void close() { closed = true; work.shutdownNow(); main.removeCallbacksAndMessages(null); }
}
