/*
 * Keeps the account session (token, user and expiry) in the shared state of a NoticeClient, and
 * runs every network call on one background thread that posts results back to the main thread.
 * Each local sign-in or sign-out bumps auth_generation under NoticeClient.LOCK. Background work
 * compares that value with the one it started with before writing, so a late response cannot
 * overwrite a newer session. Tokens that are replaced or signed out go into the auth_revocations
 * queue, which revokePending drains through the logout call before login, refresh and logout go
 * on. close stops the executor and drops queued posts, so callbacks stop arriving.
 */
package com.obnevex.mobile;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AccountClient {
    /**
     * On success error is null; on failure result is null and error holds a code from
     * error(Exception). logout never reports a failure.
     */
    interface Callback { void done(JSONObject result, String error); }

    final NoticeClient vault;
    /**
     * A single thread runs jobs in submission order, so a login queued after a logout starts only
     * once the logout's revocation drain has finished.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    final Handler main = new Handler(Looper.getMainLooper());
    volatile boolean closed;
    /**
     * Set by refresh on the calling thread and cleared in its finally block, so a second refresh
     * is ignored while one is in flight.
     */
    volatile boolean refreshing;

    AccountClient(Context context) { vault = new NoticeClient(context); }

    /**
     * Ignores expiry, unlike signedIn, so refresh still asks the server about a token that has
     * expired locally.
     */
    boolean hasToken() {
        return !vault.state().optString("account_token").isEmpty();
    }

    boolean signedIn() {
        JSONObject data = vault.state();
        // account_expires is in epoch seconds: with expiry 1000 and the clock at 999 s the user is
        // signed in; at 1000 s they are not.
        return !data.optString("account_token").isEmpty()
                && data.optLong("account_expires") > System.currentTimeMillis() / 1000L;
    }

    JSONObject user() {
        if (signedIn()) return vault.state().optJSONObject("account_user");
        return null;
    }

    long expires() {
        return vault.state().optLong("account_expires");
    }

    boolean offline() {
        return vault.prefs.getBoolean("account_offline", false);
    }

    /** Counter bumped on every local sign-in or sign-out so stale responses are dropped. */
    long generation() {
        return vault.state().optLong("auth_generation");
    }

    void callback(Callback callback, JSONObject result, String error) {
        // The closed check runs when the post executes, so results that land after close are
        // dropped.
        main.post(() -> {
            if (!closed) callback.done(result, error);
        });
    }

    /** Remembers a token for server-side sign-out; the queue holds at most 30 entries. */
    void queueRevocation(JSONObject data, String token) throws JSONException {
        // With no current session the token is empty and nothing is queued.
        if (token.isEmpty()) return;
        JSONArray tokens = data.optJSONArray("auth_revocations");
        if (tokens == null) tokens = new JSONArray();
        for (int i = 0; i < tokens.length(); i++) {
            if (token.equals(tokens.optString(i))) return;
        }
        // Once 30 tokens are waiting, further ones are silently not added, but the array is still
        // written back. The caller must save data.
        if (tokens.length() < 30) tokens.put(token);
        data.put("auth_revocations", tokens);
    }

    void clearCurrent(String token) {
        synchronized (NoticeClient.LOCK) {
            JSONObject data = vault.state();
            // A null token clears unconditionally. Otherwise the session is cleared only if it
            // still holds that token, so a late failure for an old session cannot sign out a newer
            // one.
            if (token != null && !token.equals(data.optString("account_token"))) return;
            data.remove("account_token");
            data.remove("account_user");
            data.remove("account_expires");
            // Bumping the generation makes any in-flight login or refresh discard its result.
            try { data.put("auth_generation", data.optLong("auth_generation") + 1); }
            catch (JSONException ignored) { }
            vault.save(data);
        }
    }

    void revokePending() throws Exception {
        // Read without the lock, so tokens queued while the loop runs wait for a later drain.
        JSONArray queue = vault.state().optJSONArray("auth_revocations");
        if (queue == null) return;
        for (int i = 0; i < queue.length(); i++) {
            // Walks a snapshot. If a logout call fails to connect or the server errs (5xx), the
            // loop stops and the remaining tokens stay queued for the next attempt. A token the
            // server rejects (e.g. already expired) can't be revoked any more and is dropped.
            String token = queue.optString(i);
            try { vault.call("logout", NoticeClient.json("account_token", token)); }
            catch (NoticeClient.ApiException rejected) { if (rejected.status >= 500) throw rejected; }
            // Removes the token by value from a fresh read rather than by index, so entries queued
            // meanwhile survive.
            synchronized (NoticeClient.LOCK) {
                JSONObject data = vault.state();
                JSONArray current = data.optJSONArray("auth_revocations");
                JSONArray remaining = new JSONArray();
                for (int j = 0; current != null && j < current.length(); j++) {
                    if (!token.equals(current.optString(j))) remaining.put(current.optString(j));
                }
                data.put("auth_revocations", remaining);
                vault.save(data);
            }
        }
    }

    /** Maps a failure to an error code; anything other than an API error counts as a connection failure. */
    String error(Exception e) {
        if (e instanceof NoticeClient.ApiException) {
            String code = ((NoticeClient.ApiException) e).code;
            // Only "mobile_session_expired" is renamed, to "session_expired"; every other server
            // code passes through unchanged.
            return code.equals("mobile_session_expired") ? "session_expired" : code;
        }
        return "connection";
    }

    void login(String username, String password, Callback callback) {
        if (closed) return;
        final long generation;
        // The old token is queued and the session cleared before the request is sent, and the new
        // generation is captured for the check after the response.
        synchronized (NoticeClient.LOCK) {
            JSONObject data = vault.state();
            try {
                queueRevocation(data, data.optString("account_token"));
                data.remove("account_token");
                data.remove("account_user");
                data.remove("account_expires");
                generation = data.optLong("auth_generation") + 1;
                data.put("auth_generation", generation);
                vault.save(data);
            } catch (JSONException error) { throw new IllegalStateException(error); }
        }
        io.execute(() -> {
            try {
                vault.syncNow();
                revokePending();
                JSONObject response = vault.call("login", NoticeClient.json(
                        "username", username, "password", password));
                String token = response.getString("account_token");
                // The token must be exactly 64 lowercase hex characters. Anything else raises an
                // IOException, which error() reports as "connection".
                if (!token.matches("[a-f0-9]{64}")) throw new IOException("Invalid response");
                boolean current;
                synchronized (NoticeClient.LOCK) {
                    JSONObject data = vault.state();
                    // If another sign-in or sign-out happened meanwhile, the fresh token is not
                    // stored but queued for revocation instead.
                    current = data.optLong("auth_generation") == generation;
                    if (current) {
                        data.put("account_token", token);
                        data.put("account_user", response.getJSONObject("user"));
                        data.put("account_expires", response.getLong("expires_epoch"));
                    } else queueRevocation(data, token);
                    vault.save(data);
                }
                // A superseded login revokes its own token at once and never calls back.
                if (!current) {
                    revokePending();
                    return;
                }
                vault.prefs.edit().putBoolean("account_offline", false).apply();
                callback(callback, response, null);
            } catch (Exception ex) {
                callback(callback, null, error(ex));
            }
        });
    }

    void refresh(Callback callback) {
        if (closed || refreshing) return;
        // With no token there is nothing to check. The queue is drained only if it exists, and no
        // callback is made.
        if (!hasToken()) {
            io.execute(() -> {
                try {
                    if (vault.state().optJSONArray("auth_revocations") == null) return;
                    vault.syncNow(); revokePending();
                } catch (Exception ignored) { }
            });
            return;
        }
        refreshing = true;
        // Token and generation are captured on the calling thread so the response can be matched
        // against the session that asked.
        JSONObject initial = vault.state();
        String startedToken = initial.optString("account_token");
        long startedGeneration = initial.optLong("auth_generation");
        io.execute(() -> {
            try {
                vault.syncNow();
                revokePending();
                JSONObject response = vault.call("account", NoticeClient.json(
                        "account_token", startedToken));
                synchronized (NoticeClient.LOCK) {
                    JSONObject data = vault.state();
                    // Returning here skips the callback; finally still resets refreshing.
                    if (data.optLong("auth_generation") != startedGeneration ||
                            !startedToken.equals(data.optString("account_token"))) return;
                    data.put("account_user", response.getJSONObject("user"));
                    data.put("account_expires", response.getLong("expires_epoch"));
                    vault.save(data);
                }
                vault.prefs.edit().putBoolean("account_offline", false).apply();
                callback(callback, response, null);
            } catch (Exception e) {
                String code = error(e);
                // A 401 ends only the session that made the request. Every other failure,
                // including 5xx, marks the account offline while keeping it.
                if (e instanceof NoticeClient.ApiException &&
                        ((NoticeClient.ApiException) e).status == 401) clearCurrent(startedToken);
                else vault.prefs.edit().putBoolean("account_offline", true).apply();
                callback(callback, null, code);
            } finally {
                refreshing = false;
            }
        });
    }

    void logout(Callback callback) {
        if (closed) return;
        // Queueing the token and clearing the session happen under one lock hold, so no other
        // thread sees the token cleared but not queued. clearCurrent re-enters the same lock.
        synchronized (NoticeClient.LOCK) {
            JSONObject data = vault.state();
            try { queueRevocation(data, data.optString("account_token")); vault.save(data); }
            catch (JSONException ignored) { }
            clearCurrent(null);
        }
        io.execute(() -> {
            try {
                vault.syncNow(); revokePending();
                callback(callback, NoticeClient.json("ok", true), null);
            } catch (Exception ignored) {
                // Local sign-out has already happened, so failure is still reported as ok and only
                // flags the server revocation as pending.
                callback(callback, NoticeClient.json("ok", true, "revocation_pending", true), null);
            }
        });
    }

    void publicRequest(String path, JSONObject body, Callback callback) {
        if (closed) return;
        io.execute(() -> {
            try {
                // No account token is attached, and no generation check is made on the response.
                vault.syncNow();
                callback(callback, vault.call(path, body), null);
            } catch (Exception e) {
                callback(callback, null, error(e));
            }
        });
    }

    void changePassword(String current, String next, Callback callback) {
        if (closed) return;
        String token = vault.state().optString("account_token");
        io.execute(() -> {
            try {
                JSONObject response = vault.call("change-password", NoticeClient.json(
                        "account_token", token, "current_password", current, "password", next));
                // A changed password ends the local session, so the user must sign in again.
                clearCurrent(token);
                callback(callback, response, null);
            } catch (Exception e) {
                String code = error(e);
                // An expired session is cleared too; other errors keep it.
                if ("session_expired".equals(code)) clearCurrent(token);
                callback(callback, null, code);
            }
        });
    }

    void close() {
        closed = true;
        io.shutdown();
        // Removes callbacks already posted but not yet run.
        main.removeCallbacksAndMessages(null);
    }
}
